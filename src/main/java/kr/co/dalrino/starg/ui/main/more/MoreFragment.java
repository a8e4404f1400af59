/*
 * Builds the "more" screen: it wires the header, the menu rows, the notification checkbox and the
 * profile photo, then keeps the profile area in step with MyProfile. Each onResume calls reload,
 * which fills the username from cached member info right away and starts a MemberCommand tagged
 * CID_MEMBER. When that command reports back, onCommandCompleted refreshes the profile again, this
 * time also loading the first photo. Menu rows open other activities, and the rate row clears the
 * review badge before opening the store. The checkbox stores the inverse of its state in MyProfile
 * as a notification-blocked flag.
 */
package kr.co.dalrino.starg.ui.main.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.util.JSONUtil;
import app.util.Logger;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.commands.MemberCommand;
import kr.co.dalrino.starg.controls.BaseFragment;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.GuideActivity;
import kr.co.dalrino.starg.ui.profile.EditProfileActivity;
import kr.co.dalrino.starg.ui.settings.AccountSettingActivity;
import kr.co.dalrino.starg.ui.settings.FaqActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreFragment extends BaseFragment
implements
	View.OnClickListener,
	CompoundButton.OnCheckedChangeListener,
	Command.OnCommandCompletedListener,
	UICommandIntf,
	EventDispatcher.OnEventDispatchedListener {

	CircularImageView		mImagePhoto;
	ImageView				mImageReviewNew;

	TextView				mTextUsername;
	TextView				mTextAppVersion;

	/**
	 * Tag set on the MemberCommand so onCommandCompleted can tell its result apart from any other
	 * command reporting to this listener.
	 */
	final int				CID_MEMBER = 1;

	@Override
	protected String getScreenName() {
		return "더보기";
	}

	/**
	 * Shows the name at once with updateProfile(false), without a photo; the photo is loaded only
	 * in the second pass, after the member command completes and calls onCommandCompleted.
	 */
	@Override
	public void reload() {
		updateProfile(false);

		MemberCommand memberCommand = new MemberCommand();
		memberCommand.setTag(CID_MEMBER);
		memberCommand.setOnCommandResult(this);
		memberCommand.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);

		initControls(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The header's back and right buttons use INVISIBLE, so they keep their space in the layout.
	 * The checkbox gets its initial state before its listener is attached, so setting it here does
	 * not fire onCheckedChanged and write the flag back to MyProfile.
	 */
	void initControls(View rootView) {
		rootView.findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

		((TextView)rootView.findViewById(R.id.text_title)).setText(R.string.MORE);

		mImagePhoto = rootView.findViewById(R.id.image_photo);
		mImagePhoto.setOnClickListener(this);

		mImageReviewNew = rootView.findViewById(R.id.image_review_new);

		mTextUsername = rootView.findViewById(R.id.text_username);

		mTextAppVersion = rootView.findViewById(R.id.text_tin_version);

		rootView.findViewById(R.id.layout_setting).setOnClickListener(this);
		rootView.findViewById(R.id.layout_guide).setOnClickListener(this);
		rootView.findViewById(R.id.layout_help).setOnClickListener(this);
		rootView.findViewById(R.id.layout_rate_tin).setOnClickListener(this);

		((CheckBox)rootView.findViewById(R.id.check_notifications)).setChecked( ! MyProfile.getInstance().isNotificationBlocked());
		((CheckBox)rootView.findViewById(R.id.check_notifications)).setOnCheckedChangeListener(this);

		// The review badge shows only while needNewVersionReview is true; openMarket hides it
		// again.
		mTextAppVersion.setText(getString(R.string.CURRENT_VERSION, AppInfo.getInstance().getVersionName()));
		mImageReviewNew.setVisibility(MyProfile.getInstance().needNewVersionReview() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Runs on every resume, including a return from EditProfileActivity, so edits to the name or
	 * photo show up without recreating the view.
	 */
	@Override
	public void onResume() {
		super.onResume();

		reload();
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed fall through and do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_photo:
				startEditProfileActivity();
				break;
			case R.id.layout_setting:
				startAccountSettingActivity();
				break;
			case R.id.layout_guide:
				startGuideActivity();
				break;
			case R.id.layout_help:
				startHelpActivity();
				break;
			case R.id.layout_rate_tin:
				openMarket();
				break;
		}
	}

	/**
	 * A ticked box means notifications are on, so the stored flag is the negation: unticking
	 * writes blocked = true, ticking writes blocked = false.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Logger.writeLog("updateNotificationBlocked : " + ! isChecked);
		MyProfile.getInstance().updateNotificationBlocked( ! isChecked);
	}

	/**
	 * Only CID_MEMBER is handled; a command with any other tag is ignored.
	 */
	@Override
	public void onCommandCompleted(Command c) {
		switch (c.getTag()) {
			case CID_MEMBER:
				updateProfile(true);
				break;
		}
	}

	/**
	 * Event and UI-command callbacks have empty bodies, so those signals are not acted on here.
	 */
	@Override
	public void onEventDispatched(int eventId, Object objParam) {
	}

	@Override
	public void onUICommand(int uiCommandId, Object objParam, int param1, int param2) {
	}

	void startEditProfileActivity() {
		Intent intent = new Intent(getBaseActivity(), EditProfileActivity.class);
		startActivity(intent);
	}

	void startAccountSettingActivity() {
		Intent intent = new Intent(getBaseActivity(), AccountSettingActivity.class);
		startActivity(intent);
	}

	void startGuideActivity() {
		Intent intent = new Intent(getBaseActivity(), GuideActivity.class);
		startActivity(intent);
	}

	void startHelpActivity() {
		Intent intent = new Intent(getBaseActivity(), FaqActivity.class);
		startActivity(intent);
	}

	/**
	 * Reads the name from memberInfo.info.username. The photo URL is built from element 0 of
	 * memberInfo.photo through Constants.getPhotoUrl. With isLoadPhoto false or an empty photo
	 * array, the current image is left as it is.
	 */
	void updateProfile(boolean isLoadPhoto) {
		JSONObject memberInfo = MyProfile.getInstance().getMemberInfo();

		JSONObject info = JSONUtil.getJsonObject(memberInfo, "info");
		mTextUsername.setText(JSONUtil.getJsonString(info, "username"));

		JSONArray photos = JSONUtil.getJsonArray(memberInfo, "photo");

		if (isLoadPhoto && photos.length() > 0) {
			String photoUrl =  Constants.getPhotoUrl(JSONUtil.getJsonString(photos, 0));
			new LoadImageCommand(photoUrl, mImagePhoto, R.drawable.photo_none).execute();
		}
	}

	/**
	 * The badge is hidden and the review result saved before the store is launched. Both stay in
	 * place even when no app handles the URI and the ActivityNotFoundException is only printed.
	 */
	void openMarket() {
		mImageReviewNew.setVisibility(View.INVISIBLE);
		MyProfile.getInstance().updateReviewAlertResult(true);

		// This market: URI needs a store app that can handle it; without one nothing opens.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URL));
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
