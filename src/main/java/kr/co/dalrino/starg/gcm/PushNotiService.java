/*
 * Shows a short-lived panel as a window drawn over other apps. The first start inflates the
 * layout, adds it to WindowManager and fades it in over 200 ms by updating alpha in the layout
 * params. Starts that arrive while it is shown only rewrite the texts and photo and restart the
 * 2-second hide timer. The timer, a tap on the panel, or onDestroy all lead to hidePanel, which
 * fades the panel out and removes it.
 */
package kr.co.dalrino.starg.gcm;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.dalrino.starg.R;

public class PushNotiService extends Service implements View.OnClickListener
{
	final int MSG_HIDE = 1;
	
	/**
	 * Shared by every instance. Each MSG_HIDE carries its service in msg.obj, and
	 * removeMessages(MSG_HIDE) clears all pending hides, whichever service queued them.
	 */
	static Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				PushNotiService service = (PushNotiService) msg.obj;
				service.hidePanel();
			}
		};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only ACTION_VIEW intents show a panel; a null intent, as when the system restarts the
		// service, is ignored.
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
		{
				showPanel(getApplicationContext(), intent);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		hidePanel();

		super.onDestroy();
	}

	@SuppressLint("InflateParams")
	void showPanel(Context context, Intent intent)
	{
		// Cancelling first stops a hide queued for an earlier push from removing the panel that is
		// being refreshed.
		cancelHide();

		boolean isRunning = false;

		Object photoObject = intent.getExtras().get("photoImage");
		photoImage = photoObject instanceof Bitmap ? (Bitmap)photoObject : null;
		
		final float density = context.getResources().getDisplayMetrics().density;
		// 100 dp: a density of 2.625 gives a margin of 262 px.
		final int viewHeight = (int) (density * 100);

		// A null currentPanel means nothing is attached yet. The new view is added at alpha 0 and
		// then animated in. When a panel already exists, the fade-in is skipped so the visible
		// panel is not faded in again.
		if (currentPanel == null)
		{
			isRunning = false;

			currentPanel = LayoutInflater.from(context).inflate(R.layout.layout_push_noti, null);

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			windowManager.addView(currentPanel, getLayoutParams(viewHeight, 0f));
		}
		else
		{
			isRunning = true;
		}

		View rootView = currentPanel.findViewById(R.id.root_view);
		rootView.setClickable(true);
		rootView.setOnClickListener(this);
		
		String title = intent.getStringExtra("title");
		if (title == null || title.length() == 0)
		{
			title = getString(R.string.app_name);
		}
		TextView tvTitle = rootView.findViewById(R.id.tv_pushnoti_title);
		tvTitle.setText(title);

		String message = intent.getStringExtra("message");
		TextView tvContent = rootView.findViewById(R.id.tv_pushnoti_message);
		tvContent.setText(message);
		
		// Without a bitmap, the image view keeps what it already shows.
		if (photoImage != null)
		{
			ImageView photoImageLarge = rootView.findViewById(R.id.image_photo);
			photoImageLarge.setImageBitmap(photoImage);						
		}
		

		if (!isRunning)
		{
			MyAnimator anim = new MyAnimator();
			anim.setDuration(200);
			anim.panel = currentPanel;
			anim.setFloatValues(0f, 1f);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{

				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					MyAnimator anim = (MyAnimator) animation;

					WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

					windowManager.updateViewLayout(anim.panel, getLayoutParams(viewHeight, (Float) animation.getAnimatedValue()));
				}
			});

			anim.start();
		}

		// The panel hides 2000 ms after the latest update, because each push cancels the previous
		// timer.
		setHide(2000);
	}

	/**
	 * A TYPE_PHONE window draws above other apps. FLAG_NOT_FOCUSABLE leaves input with the app
	 * below. The lock-screen, turn-screen-on and dismiss-keyguard flags let the panel appear while
	 * the device is locked. y is the gap from the top edge, since gravity is TOP.
	 */
	WindowManager.LayoutParams getLayoutParams(int topMargin, float alpha)
	{
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP;
		params.x = 0;
		params.y = topMargin;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		params.format = PixelFormat.TRANSLUCENT;
		params.alpha = alpha;

		return params;
	}

	View currentPanel;
	String type;
	String idx;
	Bitmap photoImage;

	/**
	 * Does nothing when no panel is attached.
	 */
	void hidePanel()
	{
		if (currentPanel != null)
		{
			cancelHide();

			Context context = getApplicationContext();

			final float density = context.getResources().getDisplayMetrics().density;
			final int viewHeight = (int) density * 100;

			MyAnimator anim = new MyAnimator();
			anim.setDuration(200);
			anim.setFloatValues(1f, 0f);
			anim.panel = currentPanel;
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					
					MyAnimator anim = (MyAnimator) animation;
					windowManager.updateViewLayout(anim.panel, getLayoutParams(viewHeight, (Float) animation.getAnimatedValue()));
				}
			});

			// The view is removed on both end and cancel, so it is detached either way.
			anim.addListener(new Animator.AnimatorListener()
			{
				
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					
					MyAnimator anim = (MyAnimator) animation;
					windowManager.removeView(anim.panel);					
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
					WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					
					MyAnimator anim = (MyAnimator) animation;
					windowManager.removeView(anim.panel);					
				}
			});
			
			anim.start();

			// The field is cleared at once while the fade-out still holds the view in anim.panel. A
			// new showPanel during those 200 ms adds a fresh panel instead of reusing the fading
			// one.
			currentPanel = null;
		}
	}

	/**
	 * Queues a MSG_HIDE carrying this service, to run after delay milliseconds.
	 */
	void setHide(int delay)
	{
		Message msg = handler.obtainMessage(MSG_HIDE);
		msg.obj = this;
		handler.sendMessageDelayed(msg, delay);
	}

	void cancelHide()
	{
		handler.removeMessages(MSG_HIDE);
	}

	@Override
	public void onClick(View v)
	{
		hidePanel();
	}

	/**
	 * Holds the view the animation started with, so the listeners update and remove that view even
	 * after currentPanel changes.
	 */
	class MyAnimator extends ValueAnimator
	{
		public View panel;
	}
}
