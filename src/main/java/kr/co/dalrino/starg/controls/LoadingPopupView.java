package kr.co.dalrino.starg.controls;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Busy overlay shown by AlertUtil.showProgress around server requests: a spinner on a light dim.
 */
public class LoadingPopupView extends LightPopupView
{
	public LoadingPopupView(Context context, LightPopupViewController popupViewController, boolean cancellable)
	{
		super(context, popupViewController);
		// When false, background taps never close the spinner; only dismiss() does.
		setCancellable(cancellable);
		// Replaces the default dim set by LightPopupView.
		setBackgroundColor(0x33000000);
	}

	@Override
	protected View getContentView()
	{
		ProgressBar progress = new ProgressBar(getContext());
		progress.setIndeterminate(true);
		return progress;
	}
}
