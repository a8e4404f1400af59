package kr.co.dalrino.starg.controls;

import android.app.Activity;

/**
 * Keeps the popup stack of one activity; BasePopupController is the implementation.
 */
public interface LightPopupViewController
{
	/**
	 * LightPopupView.show() calls addPopupView after its content is attached, and dismiss() calls
	 * dismissPopupView once per show.
	 */
	public void addPopupView(LightPopupView view);
	public void dismissPopupView(LightPopupView view);
	public void dismissAllPopupView();
	public boolean dismissTopPopupView();
	public boolean hasPopupView();
	public Activity getActivity();
}
