package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;

/**
 * Full-screen overlay over the activity. show() builds the content (getContentView) and pushes the
 * view on the controller's stack; dismiss() removes it and fires UICMD_CLOSE_POPUP. A tap on the
 * dimmed area outside the content is a background cancel.
 */
public abstract class LightPopupView extends FrameLayout
{
	protected LightPopupViewController controller;
	protected View contentView;
	protected boolean isCancellable = true;
	protected UICommandIntf uiCommandListener;
	boolean isShowing, downOutside;

	public LightPopupView(Context context, LightPopupViewController controller)
	{
		super(context);
		this.controller = controller;
		// The default dim; subclasses may replace it.
		setBackgroundColor(0x99000000);
	}

	protected abstract View getContentView();

	public void show()
	{
		if(isShowing)
			return;

		isShowing = true;
		View v = getContentView();
		// With no content the whole overlay counts as outside, so any tap cancels a cancellable
		// popup.
		if(v != null)
		{
			contentView = v;
			addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		// Handed to the controller only after the content is attached.
		controller.addPopupView(this);
	}

	/**
	 * Safe to call more than once; only the first call after show() removes the view and fires.
	 */
	public void dismiss()
	{
		if(!isShowing)
			return;

		// Cleared before the controller and listener run, so a nested dismiss() returns early.
		isShowing = false;
		controller.dismissPopupView(this);
		fireUICommand(Constants.UICMD_CLOSE_POPUP);
	}

	public void handleBackgroundCancel()
	{
		// Non-cancellable popups ignore background taps; dismiss() still closes them.
		if(isCancellable)
			dismiss();
	}

	public boolean isCancellable()
	{
		return isCancellable;
	}

	public void setCancellable(boolean cancellable)
	{
		isCancellable = cancellable;
	}

	public void setUiCommandListener(UICommandIntf listener)
	{
		uiCommandListener = listener;
	}

	protected void fireUICommand(int commandId)
	{
		fireUICommand(commandId, null, 0, 0);
	}

	protected void fireUICommand(int commandId, Object obj)
	{
		fireUICommand(commandId, obj, 0, 0);
	}

	protected void fireUICommand(int commandId, int param1)
	{
		fireUICommand(commandId, null, param1, 0);
	}

	protected void fireUICommand(int commandId, Object obj, int param1, int param2)
	{
		if(uiCommandListener != null)
			uiCommandListener.onUICommand(commandId, obj, param1, param2);
	}

	/**
	 * Touches the content does not take end here and are all swallowed, so nothing under the
	 * overlay receives them; a tap that starts and ends outside the content cancels.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Remembering where the press started keeps a drag from the content to the outside
			// from cancelling.
			downOutside = isOutsideContent(event);
			break;

		case MotionEvent.ACTION_UP:
			if(downOutside && isOutsideContent(event))
				handleBackgroundCancel();
			downOutside = false;
			break;

		case MotionEvent.ACTION_CANCEL:
			downOutside = false;
			break;
		}
		// Always true, so this view gets the rest of every gesture it sees.
		return true;
	}

	boolean isOutsideContent(MotionEvent event)
	{
		if(contentView == null)
			return true;

		Rect r = new Rect();
		// The hit rect is in this view's coordinates, the same as event.getX() and getY() here.
		contentView.getHitRect(r);
		return !r.contains((int)event.getX(), (int)event.getY());
	}
}
