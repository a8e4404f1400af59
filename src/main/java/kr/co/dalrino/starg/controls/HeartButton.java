/*
 * Draws three filled or outlined hearts from density-based sizes and, when hearts are missing, a
 * countdown line below, reading MyProfile on every draw. A self-reposting Runnable invalidates the
 * view once a second; attaching starts it and detaching removes it, so the timer does not keep
 * running for a detached view.
 */
package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.global.MyProfile;

/**
 * Heart (life) button: three hearts, filled up to MyProfile.heartCount(), and under them the time
 * to the next heart (hh:mm:ss, as in LifePopup) while not full. Refreshes every second while
 * attached; startHeartTimer() restarts that after new lounge data.
 */
public class HeartButton extends View
{
	static final int HEART_COLOR = 0xFFFF5A78;

	float heartSize, gap;
	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Path heartPath = new Path();

	/**
	 * Each run redraws and schedules the next run a second later; the chain stops only when
	 * removeCallbacks takes out the pending post.
	 */
	Runnable timer = new Runnable()
	{
		@Override
		public void run()
		{
			invalidate();
			postDelayed(this, 1000);
		}
	};

	public HeartButton(Context context)
	{
		this(context, null);
	}

	public HeartButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		heartSize = 16 * density;
		gap = 2 * density;
		fillPaint.setColor(HEART_COLOR);
		strokePaint.setColor(HEART_COLOR);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(1.5f * density);
		textPaint.setColor(getResources().getColor(R.color.text_default));
		textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	/**
	 * Redraws now and restarts the one-second refresh; calling it again never stacks timers.
	 */
	public void startHeartTimer()
	{
		removeCallbacks(timer);
		// Run directly so the view redraws at once instead of waiting for the first tick.
		timer.run();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startHeartTimer();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removed before super so no pending redraw outlives attachment.
		removeCallbacks(timer);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float textHeight = textPaint.descent() - textPaint.ascent();
		// Width fits the wider of three hearts with two gaps and a full time text; at density 2
		// the hearts alone take 3 × 32 + 2 × 4 = 104px.
		int w = (int)Math.ceil(Math.max(3 * heartSize + 2 * gap, textPaint.measureText("00:00:00"))) + getPaddingLeft() + getPaddingRight();
		// Height always reserves the text line, even when hearts are full and no text is drawn.
		int h = (int)Math.ceil(heartSize + gap + textHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		MyProfile profile = MyProfile.getInstance();
		int count = profile.heartCount();
		boolean full = profile.isHeartFull();

		float textHeight = textPaint.descent() - textPaint.ascent();
		// When full the text line is left out, so the hearts alone are centred vertically.
		float contentHeight = heartSize + (full ? 0 : gap + textHeight);
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - contentHeight) / 2f;
		float x = cx - (3 * heartSize + 2 * gap) / 2f;

		for(int i = 0; i < 3; i++, x += heartSize + gap)
		{
			buildHeart(x, top, heartSize);
			// Hearts below count are filled and the rest outlined; a count of 3 or more fills all
			// three.
			canvas.drawPath(heartPath, i < count ? fillPaint : strokePaint);
		}

		if(!full)
		{
			// time to the next heart, folded into one six hour period like LifePopup
			int remain = (int)profile.remainLifeTime() % 21600;
			// Seconds split into hours, minutes and seconds: 3725 gives 01:02:05.
			String text = String.format("%02d:%02d:%02d", remain / 3600, (remain / 60) % 60, remain % 60);
			// ascent is negative, so subtracting it puts the top of the text one gap below the
			// hearts.
			canvas.drawText(text, cx, top + heartSize + gap - textPaint.ascent(), textPaint);
		}
	}

	void buildHeart(float x, float y, float s)
	{
		// Inset by half the stroke so an outlined heart stays inside its s by s box, as the filled
		// one does.
		float inset = strokePaint.getStrokeWidth() / 2;
		x += inset;
		y += inset;
		s -= 2 * inset;
		heartPath.reset();
		// Starts at the bottom point, draws the left lobe up to the notch at mid-width, then the
		// right lobe back down.
		heartPath.moveTo(x + s / 2, y + s * 0.95f);
		heartPath.cubicTo(x - s * 0.15f, y + s * 0.5f, x + s * 0.1f, y - s * 0.1f, x + s / 2, y + s * 0.25f);
		heartPath.cubicTo(x + s * 0.9f, y - s * 0.1f, x + s * 1.15f, y + s * 0.5f, x + s / 2, y + s * 0.95f);
		heartPath.close();
	}
}
