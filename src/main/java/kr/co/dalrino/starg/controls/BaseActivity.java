/*
 * Base for the app's activities. On creation it reports a screen view to the analytics app
 * tracker, using the subclass's screen name. It can also save and restore the shared AppInfo state
 * through the activity bundle. It owns a popup controller bound to itself, so back closes the top
 * popup before the activity handles it.
 */
package kr.co.dalrino.starg.controls;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.co.dalrino.starg.global.AppInfo;

public abstract class BaseActivity extends FragmentActivity
{
	public BasePopupController popupController = new BasePopupController()
	{
		@Override
		public Activity getActivity() {
			return BaseActivity.this;
		}
	};

	/**
	 * Subclasses return false to keep AppInfo state out of the instance bundle.
	 */
	protected boolean isStoreAppState()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// On a fresh start savedInstanceState is null, and it is passed to AppInfo as is.
		if(isStoreAppState())
			AppInfo.getInstance().restoreInstanceState(savedInstanceState);

		Tracker t = AppInfo.getInstance().getTracker(AppInfo.TrackerName.APP_TRACKER);
		t.setScreenName(getScreenName());
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	protected abstract String getScreenName();

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		if(isStoreAppState())
			AppInfo.getInstance().saveInstanceState(outState);
	}

	/**
	 * Returns true whenever any popup is open, even when the top one is not cancellable and stays
	 * open, so back is consumed either way.
	 */
	public boolean tryDismissPopupView()
	{
		boolean ret = false;

		if(popupController.hasPopupView())
		{
			if(popupController.isCancellable())
				popupController.dismissTopPopupView();

			ret = true;
		}

		return ret;
	}

	@Override
	public void onBackPressed() 
	{
		if(tryDismissPopupView() == false)
			super.onBackPressed();
	}
}
