/*
 * Base for fragments. It sends a screen view to the analytics app tracker under the subclass's
 * screen name each time it resumes, so returning to a fragment is counted again.
 */
package kr.co.dalrino.starg.controls;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import kr.co.dalrino.starg.global.AppInfo;

public abstract class BaseFragment extends Fragment
{
	protected abstract String getScreenName();

	public abstract void reload();

	public void reportScreenView()
	{
		Tracker t = AppInfo.getInstance().getTracker(AppInfo.TrackerName.APP_TRACKER);
		t.setScreenName(getScreenName());
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Throws ClassCastException if the host activity is not a BaseActivity.
	 */
	protected BaseActivity getBaseActivity()
	{
		return (BaseActivity)getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		reportScreenView();
	}
}
