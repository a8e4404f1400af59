/*
 * Shows a translucent full-screen dialog asking the user to rate the app, and keeps static
 * counters in shared preferences that decide when to show it. checkReviewAlert first runs
 * checkNewAppVersion, which reacts to a version change by clearing the counters or scheduling a
 * reset. It then counts calls and distinct days, but only while the current version has not been
 * reviewed. Either button press records its outcome through updateReviewAlertResult, which saves
 * the reviewed version on "review" and clears the counters in both cases. The dismiss override
 * sends a close without a button press down the "later" path, so that close is recorded too.
 */
package kr.co.dalrino.starg.controls;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.util.AppUtil;
import app.util.PrefUtil;
import app.util.TimeUtils;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.global.AppInfo;

public class AppReviewDialog extends Dialog
{
	String title, message, reviewButtonTitle, laterButtonTitle;
	/**
	 * Set by both button paths before they dismiss, so the dismiss override can tell a button
	 * close from any other close.
	 */
	boolean handled = false;

	public AppReviewDialog(Context context, String title, String message, String reviewButtonTitle, String laterButtonTitle)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.message = message;
		this.reviewButtonTitle = reviewButtonTitle;
		this.laterButtonTitle = laterButtonTitle;
	}

	@Override
	public void show() 
	{
		// The layout is inflated and bound on each show, so setContentView runs before the window
		// appears.
		initControls();
		super.show();
	}

	void initControls()
	{
		View v = LayoutInflater.from(getContext()).inflate(R.layout.popup_review_dialog, null);
		setContentView(v);

		TextView textTitle = findViewById(R.id.text_title);
		textTitle.setText(title);

		TextView textMessage = findViewById(R.id.text_message);
		textMessage.setText(message);

		TextView btnReview = findViewById(R.id.btn_review);
		btnReview.setText(reviewButtonTitle);
		btnReview.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				handleReviewButtonClick();
			}
		});

		TextView btnLater = findViewById(R.id.btn_later);
		btnLater.setText(laterButtonTitle);
		btnLater.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				handleLaterButtonClick();
			}
		});
	}

	void handleReviewButtonClick()
	{
		// Must be set before dismiss() below, or the override would route this close through the
		// "later" path as well.
		handled = true;
		updateReviewAlertResult(true);

		Context context = getContext();
		// The market: URI opens the store listing for this package. If no activity handles it, the
		// exception is printed and the dialog still closes.
		String marketUrl = "market://details?id=" + context.getPackageName(); 
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)); 
		try {
			context.startActivity(market.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		dismiss();
	}

	void handleLaterButtonClick()
	{
		handled = true;
		updateReviewAlertResult(false);
		dismiss();
	}

	@Override
	public void dismiss() 
	{
		// A close with no button press, such as back, counts as "later". That path sets handled
		// and calls dismiss again, which then reaches super.
		if(handled == false)
			handleLaterButtonClick();
		else
			super.dismiss();
	}

	final static String KEY_REVIEW_VERSION = "lastReviewVersion";
	final static String KEY_REVIEW_DATE = "reviewDate";
	final static String KEY_RESET_REVIEW_DATE = "resetReviewDate";
	final static String KEY_REVIEW_CHECK_COUNT = "reviewCheckCount";
	final static String KEY_REVIEW_CHECK_DAY_COUNT = "reviewCheckDayCount";
	final static String KEY_LAST_REVIEW_CHECK_DATE = "lastReviewCheckDate";

	/**
	 * Returns true only when the current version is unreviewed and enough calls have been counted.
	 * For example, with minExecCount 3 and minDayCount 2, the first three calls raise the count to
	 * 1, 2 and 3 and return false. The fourth call returns true once two distinct dates have been
	 * counted.
	 */
	public static boolean checkReviewAlert(int minDayCount, int minExecCount)
	{
		boolean ret = false;
		
		checkNewAppVersion();
		boolean needNewReview = needNewVersionReview();
		
		if(needNewReview)
		{
			Context context = AppInfo.getInstance().getContext();
			String lastCheckDate, nowDate;

			int dayCount = PrefUtil.getIntValue(context, KEY_REVIEW_CHECK_DAY_COUNT, 0);
			lastCheckDate = PrefUtil.getStrValue(context, KEY_LAST_REVIEW_CHECK_DATE, null);
			// On the first check the stored date is null and never equals nowDate, so that call
			// counts as day 1.
			nowDate = TimeUtils.getDevDateString(System.currentTimeMillis());
			
			boolean isSameDay = nowDate.equals(lastCheckDate);
			
			if(isSameDay == false)
			{
				dayCount++;
				PrefUtil.setIntValue(context, KEY_REVIEW_CHECK_DAY_COUNT, dayCount);
				PrefUtil.setStrValue(context, KEY_LAST_REVIEW_CHECK_DATE, nowDate);
			}

			int execCount = PrefUtil.getIntValue(context, KEY_REVIEW_CHECK_COUNT, 0);

			// A call that raises the count never returns true. After the count reaches the minimum
			// it stops growing, and each later call only re-tests the day condition.
			if(execCount < minExecCount)
			{
				execCount++;
				PrefUtil.setIntValue(context, KEY_REVIEW_CHECK_COUNT, execCount);
			}
			else
			{
				// non-release builds skip the day count requirement
				if("release".contains("release") == false ||(dayCount >= minDayCount))
				{
					ret = true;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Storing the version makes needNewVersionReview false until the version changes. Clearing the
	 * counters afterwards makes a "later" answer restart the counting from zero.
	 */
	static void updateReviewAlertResult(boolean reviewed)
	{
		Context context = AppInfo.getInstance().getContext();

		if(reviewed)
		{
			PrefUtil.setStrValue(context, KEY_REVIEW_VERSION, AppUtil.getAppVersion(context));
			long date = System.currentTimeMillis();
			PrefUtil.setLongValue(context, KEY_REVIEW_DATE, date);
		}

		clearReviewInfo();
	}

	/**
	 * If the version is unchanged, the counters are cleared once a scheduled reset time has
	 * passed. On a change, a version with exactly two dot-separated parts, such as "2.0", clears
	 * them at once. Other versions, such as "2.0.1", schedule a reset 60 days ahead.
	 */
	static void checkNewAppVersion()
	{
		Context context = AppInfo.getInstance().getContext();
		String lastVersion = PrefUtil.getStrValue(context, "lastAppVersion", null);
		String currVersion = AppUtil.getAppVersion(context);

		if(currVersion.equals(lastVersion))
		{
			long resetTime = PrefUtil.getLongValue(context, KEY_RESET_REVIEW_DATE, 0L);

			// Zero means no reset is scheduled. clearReviewInfo removes this key, so the clear
			// runs once per schedule.
			if(resetTime != 0 && resetTime < System.currentTimeMillis())
				clearReviewInfo();
		}
		else
		{
			String[] parts = currVersion.split("\\.");
			boolean bigVersionUp = parts.length == 2;

			if(bigVersionUp)
				clearReviewInfo();
			else
			{
				// 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms, which exceeds int range; the 60L
				// keeps the product in long.
				final long PERIOD_60_DAYS = 60L * 24 * 60 * 60 * 1000;
				long resetDate = System.currentTimeMillis() + PERIOD_60_DAYS;
				PrefUtil.setLongValue(context, KEY_RESET_REVIEW_DATE, resetDate);
			}

			PrefUtil.setStrValue(context, "lastAppVersion", currVersion);
		}
	}

	/**
	 * True when no version has been reviewed yet (the stored value is null) or the reviewed
	 * version differs from the current one.
	 */
	public static boolean needNewVersionReview()
	{
		Context context = AppInfo.getInstance().getContext();
		String lastVersion = PrefUtil.getStrValue(context, KEY_REVIEW_VERSION, null);
		String currVersion = AppUtil.getAppVersion(context);

		return (currVersion.equals(lastVersion) == false);
	}

	/**
	 * Removes the counters and any pending reset but keeps the reviewed version and review date.
	 */
	public static void clearReviewInfo()
	{
		Context context = AppInfo.getInstance().getContext();
		PrefUtil.removeValue(context, KEY_REVIEW_CHECK_DAY_COUNT);
		PrefUtil.removeValue(context, KEY_LAST_REVIEW_CHECK_DATE);
		PrefUtil.removeValue(context, KEY_REVIEW_CHECK_COUNT);
		PrefUtil.removeValue(context, KEY_RESET_REVIEW_DATE);
	}
}
