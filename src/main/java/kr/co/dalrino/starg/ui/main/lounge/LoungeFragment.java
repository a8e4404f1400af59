/*
 * Fragment that shows a lounge of profiles. It posts a request to the lounge endpoint, stores the
 * JSON reply in the MyProfile singleton and feeds its "lounge" array to LoungeProfileAdapter
 * behind a ViewPager. The selected page index mPosition drives updateProfile, which chooses the
 * action buttons and the two thumbnails on each side, and a 200 ms Timer that writes the time
 * left. Clicks, popup callbacks (onUICommand) and dispatched events send new, delete, like, chat
 * and reward requests, each tagged with a CID_ value and routed back through onCommandCompleted;
 * successful ones usually end in reload(). After each lounge load, a review dialog or a chain of
 * web popups may follow.
 */
package kr.co.dalrino.starg.ui.main.lounge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.DisplayUtil;
import app.util.JSONUtil;
import app.util.Logger;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.controls.AppReviewDialog;
import kr.co.dalrino.starg.controls.BaseFragment;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.controls.HeartButton;
import kr.co.dalrino.starg.gcm.PushNotiManager;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.etc.WebViewActivity;
import kr.co.dalrino.starg.ui.inbox.InboxActivity;
import kr.co.dalrino.starg.ui.popup.ChatPopup;
import kr.co.dalrino.starg.ui.popup.IncompletePopup;
import kr.co.dalrino.starg.ui.popup.LifePopup;
import kr.co.dalrino.starg.ui.popup.LikeBackPopup;
import kr.co.dalrino.starg.ui.popup.LikeOkPopup;
import kr.co.dalrino.starg.ui.popup.LikePopup;
import kr.co.dalrino.starg.ui.popup.MatchPopup;
import kr.co.dalrino.starg.ui.popup.NewPopup;
import kr.co.dalrino.starg.ui.profile.EditProfileActivity;
import kr.co.dalrino.starg.ui.settings.FeedbackActivity;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoungeFragment extends BaseFragment implements View.OnClickListener, Command.OnCommandCompletedListener, UICommandIntf, EventDispatcher.OnEventDispatchedListener
{
	@Override
	protected String getScreenName()
	{
		return "라운지";
	}

	@Override
	public void reload()
	{
		// Clears the lounge-related notifications and then refetches. The new-profile, delete,
		// like and reward success paths and the reload UI command and event all come through here.
		removeNotification();
		sendLoungeRequest();
	}

	/**
	 * Removes pending push notifications of the three listed types, one call per type, using the
	 * current context.
	 */
	void removeNotification()
	{
		final String[] notifyTypes = {
			"LOC_LIKE",
			"ALARM_HURRY_UP",
			"ALARM_HEART_FULL"
		};
		for (String notifyType : notifyTypes)
		{
			PushNotiManager.removeNotification(getContext(), notifyType, true);
		}
	}

	/**
	 * Tags set on each JSONCommand so that onCommandCompleted can tell the replies apart. CID_LIKE
	 * and CID_CHAT share one handler, which reads the tag again to choose between a match, a like
	 * confirmation and a chat start.
	 */
	final int CID_LOUNGE = 1;
	final int CID_NEW = 2;
	final int CID_DELETE = 3;
	final int CID_LIKE = 4;
	final int CID_CHAT = 5;
	final int CID_REWARD = 6;

	TextView mTextCredit;
	HeartButton mHeartButton;

	ViewPager mPagerProfile;
	LoungeProfileAdapter mProfileAdapter;
	View mUnread;

	ImageView mImageCurrent;
	CircularImageView mImagePrev1;
	CircularImageView mImagePrev2;
	CircularImageView mImageNext1;
	CircularImageView mImageNext2;
    LinearLayout mLayoutProfileText;
	TextView mTextProfileText;
	TextView mTextProfileTime;
	LinearLayout mLayoutNewProfile;
	LinearLayout mLayoutChatNow;
	LinearLayout mLayoutLikeBack;
	Button mBtnEditProfile;
	Button mBtnLike;
	Button mBtnLikeBack;
	Button mBtnReceiveCompensation;
	Button mBtnChatNow;
	ImageButton mBtnDeleteProfile;
	ImageView mImageProfileRelated;
    ImageView mImageQmark;
	View mProfileIndicator;

	/**
	 * Null until the first lounge reply reaches updateProfiles. The delete, like and reward
	 * requests read the profile at mPosition from this array to get its "idx".
	 */
	JSONArray mProfiles;

	/**
	 * Static, so it is shared by every instance in the process: only the first lounge load of the
	 * process jumps to the second-to-last adapter page; later loads restore a page instead.
	 */
	static boolean mIsFirst = true;
	/**
	 * Static selected page, so it survives recreation of the fragment, and updateProfiles restores
	 * it with setCurrentItem(mPosition). Positions equal to or past mProfiles.length() are treated
	 * as slots without a profile.
	 */
	static int mPosition = 0;
	Timer mUpdateTimer;

	/**
	 * Index in the lounge "etc.popup" list from which showEtcPopup resumes its scan. It moves one
	 * past each URL that is opened.
	 */
	int mPopupIndex = 0;
	/**
	 * Profile idx passed in the fragment arguments as a string, with "0" meaning none.
	 * updateProfiles pages to the matching profile once and then resets it to "0".
	 */
	String mProfileIdx = "0";
	/**
	 * Set after a new profile is drawn, so that the next updateProfiles jumps to the same page as
	 * the first load and then clears it.
	 */
	boolean mIsNewProfile = false;
	/**
	 * Limits the review check to the first successful lounge load of this instance.
	 */
	boolean mIsReviewChecked = false;
	/**
	 * Becomes true once showEtcPopup finds no more URLs to open. After that, lounge loads show
	 * neither the review dialog nor web popups.
	 */
	boolean mIsPopupShow = false;

	public LoungeFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// initControls must run before updateCredit and updateInboxNew, which write to the views
		// it looks up. Both read the lounge info already held in MyProfile, which may come from an
		// earlier load.
		View view = inflater.inflate(R.layout.fragment_lounge, container, false);
		initControls(view);
		updateCredit();
		updateInboxNew();

		return view;
	}

	void initControls(View view)
	{
		mTextCredit = view.findViewById(R.id.text_credit);
		mTextCredit.setOnClickListener(this);

		mHeartButton = view.findViewById(R.id.btn_heart);
		mHeartButton.setOnClickListener(this);

		mUnread = view.findViewById(R.id.view_unread);

		view.findViewById(R.id.btn_logo).setOnClickListener(this);

		mPagerProfile = view.findViewById(R.id.pager_profile);
		// The pager is as wide as the display and 11/10 as tall, centered in its parent. Example:
		// a 1080 px wide display gives 1080 × 1188.
		mPagerProfile.setLayoutParams(getPagerLayoutParams());

		// One twentieth of the display width is used as negative padding on both sides. Example:
		// 1080 px gives padding -54 on the left and right.
		int padding = DisplayUtil.getDisplayWidth(getContext()) / 20;
		mPagerProfile.setPadding(-padding, 0, -padding, 0);

		mBtnDeleteProfile = view.findViewById(R.id.btn_delete_profile);
		mImageProfileRelated = view.findViewById(R.id.image_profile_related);
        mImageQmark = view.findViewById(R.id.image_qmark);

		mImageCurrent = view.findViewById(R.id.image_current_page);
		mImagePrev1 = view.findViewById(R.id.image_prev_page_1);
		mImagePrev2 = view.findViewById(R.id.image_prev_page_2);
		mImageNext1 = view.findViewById(R.id.image_next_page_1);
		mImageNext2 = view.findViewById(R.id.image_next_page_2);
		mProfileIndicator = view.findViewById(R.id.profile_indicator);
		// The page listener is added before the adapter, so page selections caused by
		// setCurrentItem calls later on reach onPageSelected.
		mPagerProfile.addOnPageChangeListener(mPageChangeListener);

		mProfileAdapter = new LoungeProfileAdapter(getBaseActivity(), this);
		mPagerProfile.setAdapter(mProfileAdapter);

		view.findViewById(R.id.btn_profile_list).setOnClickListener(this);
		view.findViewById(R.id.btn_new_profile).setOnClickListener(this);

		mImagePrev1.setOnClickListener(this);
		mImagePrev2.setOnClickListener(this);
		mImageNext1.setOnClickListener(this);
		mImageNext2.setOnClickListener(this);
		mBtnDeleteProfile.setOnClickListener(this);

        mLayoutProfileText = view.findViewById(R.id.layout_profile_text);
		mTextProfileText = view.findViewById(R.id.text_profile_text);
		mTextProfileTime = view.findViewById(R.id.text_profile_time);
		mLayoutNewProfile = view.findViewById(R.id.layout_new_profile);
		mLayoutChatNow = view.findViewById(R.id.layout_chat_now);
		mLayoutLikeBack = view.findViewById(R.id.layout_like_back);
		mBtnEditProfile = view.findViewById(R.id.btn_edit_profile);
		mBtnLike = view.findViewById(R.id.btn_like);
		mBtnReceiveCompensation = view.findViewById(R.id.btn_receive_compensation);
		mBtnChatNow = view.findViewById(R.id.btn_chat_now);
		mBtnLikeBack = view.findViewById(R.id.btn_like_back);

        mLayoutNewProfile.setOnClickListener(this);
		mBtnEditProfile.setOnClickListener(this);
		mBtnLike.setOnClickListener(this);
		mBtnReceiveCompensation.setOnClickListener(this);
		mBtnChatNow.setOnClickListener(this);
		mBtnLikeBack.setOnClickListener(this);
	}

	RelativeLayout.LayoutParams getPagerLayoutParams()
	{
		int width = DisplayUtil.getDisplayWidth(getContext());
		int height = width * 11 / 10;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The observers for EVTID_NEW_PROFILE, EVTID_PROFILE_VIEW_BUTTON_ACTION and
		// EVTID_RELOAD_LOUNGE are held only while the fragment is resumed.
		// onPause removes the same three.
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_NEW_PROFILE, this);
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_PROFILE_VIEW_BUTTON_ACTION, this);
		EventDispatcher.getInstance().registerObserver(Constants.EVTID_RELOAD_LOUNGE, this);

		Bundle args = getArguments();
		if (args != null)
		{
			mProfileIdx = args.getString("idx", "0");
			args.clear();
		}

		if (getActivity() != null)
		{
			Logger.writeLog("isAdded onResume()");
			reload();
		}
	}

	@Override
	public void onPause()
	{
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_NEW_PROFILE, this);
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_PROFILE_VIEW_BUTTON_ACTION, this);
		EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_RELOAD_LOUNGE, this);

		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}

		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_heart:
				handleHeart();
				break;

			case R.id.btn_logo:
				startInboxActivity();
				break;

			case R.id.text_credit:
				handleStore();
				break;

			case R.id.btn_like:
				handleLike();
				break;

			case R.id.btn_chat_now:
				handleChatNow();
				break;

			case R.id.btn_like_back:
				LikeBackPopup likeBackPopup = new LikeBackPopup(getBaseActivity(), getBaseActivity().popupController, this);
				likeBackPopup.show();
				break;

			case R.id.layout_new_profile:
				sendNewProfileRequest();
				break;

			case R.id.btn_new_profile:
			{
				NewPopup popup = new NewPopup(getBaseActivity(), getBaseActivity().popupController, this);
				popup.show();
			}
			break;

			case R.id.btn_edit_profile:
				startEditProfileActivity();
				break;

			case R.id.btn_receive_compensation:
				sendRewardRequest();
				break;

			case R.id.btn_profile_list:
				startProfileListActivity();
				break;

            case R.id.btn_delete_profile:
                handleDeleteProfile();
                break;

			case R.id.image_prev_page_1:
				// The thumbnails move the pager by one or two pages. onPageSelected then updates
				// mPosition and refreshes the view. updateProfile hides a thumbnail whose target
				// index is out of range, so it cannot be clicked.
				mPagerProfile.setCurrentItem(mPosition - 1);
				break;

			case R.id.image_prev_page_2:
				mPagerProfile.setCurrentItem(mPosition - 2);
				break;

			case R.id.image_next_page_1:
				mPagerProfile.setCurrentItem(mPosition + 1);
				break;

			case R.id.image_next_page_2:
				mPagerProfile.setCurrentItem(mPosition + 2);
				break;
		}
	}

	void handleHeart()
	{
		// No listener is passed, so this popup sends no UI command back to this fragment.
		LifePopup popup = new LifePopup(getBaseActivity(), getBaseActivity().popupController, null);
		popup.show();
	}

	void startProfileListActivity()
	{
		Intent intent = new Intent(getBaseActivity(), ProfileListActivity.class);
		// The chosen profile comes back in onActivityResult under REQ_PROFILE.
		startActivityForResult(intent, Constants.REQ_PROFILE);
	}

	void startInboxActivity()
	{
		Intent intent = new Intent(getBaseActivity(), InboxActivity.class);
		startActivity(intent);
	}

	void updateInboxNew()
	{
		// The unread dot shows when the stored inbox read time is earlier than "etc.inbox" from
		// the lounge info. A missing value counts as 0.0. Example: read time 100 and inbox time
		// 150 show the dot; 150 and 150 hide it.
		double readTime = MyProfile.getInstance().inboxReadTime();
		double latestInboxTime = JSONUtil.getJsonDouble(JSONUtil.getJsonObject(MyProfile.getInstance().loungeInfo(), "etc"), "inbox", 0.0);
		mUnread.setVisibility(readTime < latestInboxTime ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The profile list returns an int "profile_idx", where 0 means no choice. The matching
		// entry in mProfiles is selected without animation; when none matches, the page stays
		// where it is.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQ_PROFILE)
		{
			Bundle bundle = data.getExtras();

			int profileIdx = bundle.getInt("profile_idx", 0);

			if (profileIdx == 0)
			{
				return;
			}

			int size = mProfiles.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject jsonProfile = JSONUtil.getJsonObject(mProfiles, i);
				if (profileIdx == JSONUtil.getJsonInt(jsonProfile, "idx", 0))
				{
					mPagerProfile.setCurrentItem(i, false);
					break;
				}
			}
		}

        // Whatever the result code, returning from a web popup continues the popup chain from
        // mPopupIndex.
        if (requestCode == Constants.REQ_WEBVIEW) {
            showEtcPopup();
        }
	}

	@Override
	public void onCommandCompleted(Command command)
	{
		// The progress indicator is hidden for every reply before it is dispatched by tag. Every
		// send method shows it first.
		AlertUtil.hideProgress();

		switch (command.getTag())
		{
			case CID_LOUNGE:
				handleLoungeCommand((JSONCommand)command);
				break;

			case CID_NEW:
				handleNewProfileCommand((JSONCommand)command);
				break;

			case CID_DELETE:
				handleDeleteProfileCommand((JSONCommand)command);
				break;

			case CID_LIKE:
			case CID_CHAT:
				handleLikeCommand((JSONCommand)command);
				break;

			case CID_REWARD:
				handleRewardCommand((JSONCommand)command);
				break;
		}
	}

	void sendLoungeRequest()
	{
		AlertUtil.showProgress(getBaseActivity());
		
		JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/lounge"));
		command.addPostBodyVariable("version", "2");
		command.setOnCommandResult(this);
		command.setTag(CID_LOUNGE);
		command.execute();
	}

	void handleLoungeCommand(JSONCommand command)
	{
		// Lounge data is stored and the views are updated only while the fragment is attached. A
		// failed request offers a retry of the same request, also only while attached.
		if (!command.isNetworkError() && command.isSucceeded())
		{
			if (getActivity() != null)
			{
				// The body is stored in the MyProfile singleton because updateProfiles,
				// updateCredit, updateInboxNew and showEtcPopup all read it from there rather than
				// from the command.
				MyProfile.getInstance().setLoungeInfo(command.getBody());

				mHeartButton.startHeartTimer();
				updateProfiles();
				updateInboxNew();

				if (!mIsPopupShow)
				{
					if (!mIsReviewChecked)
					{
						mIsReviewChecked = true;
						// When the review check passes, the review dialog takes the place of the
						// web popups for this load. Later loads go straight to showEtcPopup.
						if (AppReviewDialog.checkReviewAlert(4, 7))
						{
							confirmReview();
						}
						else
						{
							showEtcPopup();
						}
					}
					else
					{
						showEtcPopup();
					}
				}
			}
		}
		else if (getActivity() != null)
		{
			String message = command.getErrorMsg();
			AlertUtil.showAlertConfirm(getBaseActivity(), true, message, getResources().getString(R.string.RETRY), getResources().getString(R.string.END),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sendLoungeRequest();
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}

	void sendNewProfileRequest()
	{
		// With no hearts left, the life popup is shown instead of sending the request.
		int heartCount = MyProfile.getInstance().heartCount();
		if (heartCount <= 0)
		{
			handleHeart();
		}
		else
		{
			AlertUtil.showProgress(getBaseActivity());
			JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/new"));
			command.addPostBodyVariable("version", "2");
			command.setTag(CID_NEW);
			command.setOnCommandResult(this);
			command.execute();
		}
	}

	void handleNewProfileCommand(JSONCommand command)
	{
		// Only the error code is checked here. A non-zero code shows the server message; zero
		// marks the next page jump and reloads.
		int errorCode = command.getErrorCode();

		if (errorCode != 0)
		{
			String message = command.getErrorMsg();

			AlertUtil.showAlertOK(getBaseActivity(), message);
		}
		else
		{
			mIsNewProfile = true;
			reload();
		}
	}

	void sendDeleteProfileRequest()
	{
		AlertUtil.showProgress(getBaseActivity());

		JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/delete"));
		command.setTag(CID_DELETE);
		// The idx of the profile on the current page is sent. A missing idx sends "0".
		command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(JSONUtil.getJsonObject(mProfiles, mPosition), "idx", 0));
		command.setOnCommandResult(this);
		command.execute();
	}

	void handleDeleteProfileCommand(JSONCommand command)
	{
		if (!command.isNetworkError() && command.isSucceeded())
		{
			reload();
		}
		else
		{
			String message = command.getErrorMsg();
			AlertUtil.showAlertConfirm(getBaseActivity(), true, message, getResources().getString(R.string.RETRY), getResources().getString(R.string.END),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							sendDeleteProfileRequest();
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}

	void handleLike()
	{
		JSONObject memberInfo = MyProfile.getInstance().getMemberInfo();

		// A member whose photo array is empty gets the incomplete-profile popup. A null member
		// info falls through to the like popup.
		if (memberInfo != null && JSONUtil.getJsonArray(memberInfo, "photo").length() < 1)
		{
			IncompletePopup popup = new IncompletePopup(getBaseActivity(), getBaseActivity().popupController, this);
			popup.show();
		}
		else
		{
			LikePopup popup = new LikePopup(getBaseActivity(), getBaseActivity().popupController, this);
			popup.show();
		}
	}
	
	void handleChatNow()
	{
		ChatPopup popup = new ChatPopup(getBaseActivity(), getBaseActivity().popupController, this);
		popup.show();
	}
	
	void sendLikeRequest(String type)
	{
		AlertUtil.showProgress(getBaseActivity());
		JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/like"));
		// "like" maps to CID_LIKE. "like-chat" and "chat" both map to CID_CHAT, so they never
		// produce the match popup below.
		command.setTag(type.equals("like") ? CID_LIKE : CID_CHAT);
		command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(JSONUtil.getJsonObject(mProfiles, mPosition), "idx", 0));
		command.addPostBodyVariable("target", "profile");
		command.addPostBodyVariable("type", type);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	void handleLikeCommand(JSONCommand command)
	{
		int errorCode = command.getErrorCode();
		if (errorCode != 0)
		{
			String message = command.getErrorMsg();
			AlertUtil.showAlertOK(getBaseActivity(), message);
		}
		else
		{
			// Defaults to 0 when the reply carries no "chat_idx". A non-zero value on a like means
			// a match.
			int chatIdx = JSONUtil.getJsonInt(command.getBody(), "chat_idx", 0);
			
			// 매칭 성사
			if(chatIdx != 0 && command.getTag() == CID_LIKE)
			{
				MatchPopup popup = new MatchPopup(getBaseActivity(), getBaseActivity().popupController, this);
				String myPhotoUrl = JSONUtil.getJsonString(JSONUtil.getJsonArray(MyProfile.getInstance().getMemberInfo(), "photo"), 0);
				String yourPhotoUrl = JSONUtil.getJsonString(JSONUtil.getJsonArray(JSONUtil.getJsonObject(mProfiles, mPosition), "photo"), 0);
				popup.setPhotoUrl(Constants.getPhotoUrl(myPhotoUrl), Constants.getPhotoUrl(yourPhotoUrl));
				popup.setChatIdx(chatIdx);
				popup.show();
			}
			else
			{
				// The lounge reloads before the confirmation popup or the chat event. For chat
				// requests, the chat idx is sent as a string and may be "0" when the reply lacks
				// it.
				reload();
				if (command.getTag() == CID_LIKE)
				{
					LikeOkPopup popup = new LikeOkPopup(getBaseActivity(), getBaseActivity().popupController, this);
					popup.show();
				}
				else // 채팅시작
				{
					EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_CHAT, "" + chatIdx);
				}
			}
		}
	}

	void sendRewardRequest()
	{
		AlertUtil.showProgress(getBaseActivity());

		JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/compensation"));
		command.setTag(CID_REWARD);
		// The reward is claimed for the profile at the current page, the same way delete and like
		// pick their idx.
		command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(JSONUtil.getJsonObject(mProfiles, mPosition), "idx", 0));
		command.setOnCommandResult(this);
		command.execute();
	}

	void handleRewardCommand(JSONCommand command)
	{
		int errorCode = command.getErrorCode();
		if (errorCode != 0)
		{
			String message = command.getErrorMsg();
			AlertUtil.showAlertOK(getBaseActivity(), message);
		}
		else
		{
			// Only the confirm button reloads the lounge. The other button just closes the dialog.
			AlertUtil.showAlertConfirm(getBaseActivity(),
					getString(R.string.COMPENSATION_COMPLETE),
					getString(R.string.COMPENSATION_COMPLETE_TEXT),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							reload();
						}
					},
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
		}
	}

	void updateProfiles()
	{
		if (MyProfile.getInstance().loungeInfo() != null)
		{
			// The adapter gets the new array and the member status, and is notified before any
			// page is selected, so setCurrentItem below sees the new page count.
			mProfiles = JSONUtil.getJsonArray(MyProfile.getInstance().loungeInfo(), "lounge");
			mProfileAdapter.setProfile(mProfiles);
			mProfileAdapter.setStatus(MyProfile.getInstance().getMemberStatus());
			mProfileAdapter.notifyDataSetChanged();

			// The page is chosen three ways. On the first load or after a new profile, it goes to
			// the second-to-last adapter page. When a pending idx matches an entry, it goes to
			// that entry. Otherwise it goes back to mPosition. When no entry matches, the pending
			// idx is kept.
			if (!mIsNewProfile && !mIsFirst)
			{
				if (!mProfileIdx.equals("0"))
				{
					int cnt = mProfiles.length();
					for (int i = 0; i < cnt; i++)
					{
						JSONObject jsonObject = JSONUtil.getJsonObject(mProfiles, i);
						if (mProfileIdx.equals(JSONUtil.getJsonString(jsonObject, "idx", "0")))
						{
							mPagerProfile.setCurrentItem(i);
							mProfileIdx = "0";
							break;
						}
					}
				}
				else
				{
					mPagerProfile.setCurrentItem(mPosition);
				}
			}
			else
			{
				mIsNewProfile = false;
				mIsFirst = false;
				mPagerProfile.setCurrentItem(mProfileAdapter.getCount() - 2);
			}

			// setCurrentItem fires onPageSelected only when the page changes, so the refresh below
			// also covers a reload that stays on the same page.
			updateCredit();

			// Only an "activated" member gets the timer and the profile view; any other status
			// gets the blocked layout.
			if (MyProfile.getInstance().getMemberStatus().equals("activated"))
			{
				updateTimer();
				updateProfile();
			}
			else
			{
				updateBlockedLounge();
			}
		}
	}

	void updateProfile()
	{
		// Entries that have an "info" object get the full profile view. Entries inside the array
		// without "info", and positions at or past its end, get the empty placeholder.
		JSONObject profile = JSONUtil.getJsonObject(mProfiles, mPosition);

		JSONObject info = JSONUtil.getJsonObject(profile, "info");

		if (mPosition < mProfiles.length() && info != null)
		{
			// Which single action shows depends on the related and like flags: neither shows Like,
			// related only shows Like Back, like only shows Chat Now, and both show none of the
			// three.
			boolean isRelated = JSONUtil.getJsonInt(profile, "related", 0) == 1;
			boolean isLike = JSONUtil.getJsonInt(profile, "like", 0) == 1;
			mBtnLike.setVisibility((!isRelated && !isLike) ? View.VISIBLE : View.GONE);
			mLayoutLikeBack.setVisibility((isRelated && !isLike) ? View.VISIBLE : View.GONE);
			mLayoutChatNow.setVisibility((!isRelated && isLike) ? View.VISIBLE : View.GONE);
			mBtnReceiveCompensation.setVisibility(View.GONE);

			mTextProfileText.setText(JSONUtil.getJsonString(info, "username", "") + ", " + JSONUtil.getJsonInt(info, "age", 0));
			mTextProfileText.setVisibility(View.VISIBLE);
			mTextProfileTime.setVisibility(View.VISIBLE);
            mLayoutProfileText.setVisibility(View.VISIBLE);

			String photoUrl = JSONUtil.getJsonString(JSONUtil.getJsonArray(profile, "photo"), 0);
			new LoadImageCommand(Constants.getPhotoUrl(photoUrl), mImageCurrent, R.drawable.photo_none).execute();

			mImageProfileRelated.setSelected(isRelated);
		}
		else
		{
			// Reward is offered only for an entry inside the array that has no "info" but has like
			// = 1.
			boolean isCompensation = mPosition < mProfiles.length();
			boolean isLike = JSONUtil.getJsonInt(profile, "like", 0) == 1;

			mTextProfileText.setVisibility(View.INVISIBLE);
			mTextProfileTime.setVisibility(View.INVISIBLE);
			mBtnLike.setVisibility(View.GONE);
			mLayoutLikeBack.setVisibility(View.GONE);
			mLayoutChatNow.setVisibility(View.GONE);
			mBtnReceiveCompensation.setVisibility((isCompensation && isLike) ? View.VISIBLE : View.GONE);
			mImageCurrent.setImageResource(R.drawable.b4b4b4);
			mImageProfileRelated.setSelected(false);
		}

		// Next thumbnails show for indices up to mProfiles.length(). The index equal to the length
		// gets the question-mark icon. Example: length 5 and mPosition 3 give a photo at 4 and the
		// question mark at 5; at mPosition 4, next2 (index 6) is hidden.
		mImageNext1.setVisibility((mPosition + 1 > mProfiles.length()) ? View.INVISIBLE : View.VISIBLE);
		if (mImageNext1.getVisibility() == View.VISIBLE)
		{
			if (mPosition + 1 < mProfiles.length())
			{
                String photoUrl = getPhotoUrl(mPosition + 1);
                // A profile without a first photo shows a centered exclamation icon with no
                // border. Otherwise the photo is loaded center-cropped, with a border only when
                // getRelated is true.
                if (photoUrl == null) {
                    mImageNext1.setImageResource(R.drawable.ico_exclamation_mark);
                    mImageNext1.setBorderWidth(0);
                    mImageNext1.setBorderColor(getResources().getColor(R.color.bg_profile_exclamation_mark));
                    mImageNext1.setScaleType(ImageView.ScaleType.CENTER);
                }
                else {
                    new LoadImageCommand(photoUrl, mImageNext1, R.drawable.photo_none).execute();
                    mImageNext1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mImageNext1.setBorderWidth(getRelated(mPosition + 1) ? getResources().getDimensionPixelOffset(R.dimen.lounge_profile_border) : 0);
                    mImageNext1.setBorderColor(getResources().getColor(R.color.bg_profile_border));
                }
			}
			else
			{
                mImageNext1.setImageResource(R.drawable.ico_qmark);
                mImageNext1.setScaleType(ImageView.ScaleType.CENTER);
                mImageNext1.setBorderColor(getResources().getColor(R.color.bg_profile_border));
			}
		}

		mImageNext2.setVisibility((mPosition + 2 > mProfiles.length()) ? View.INVISIBLE : View.VISIBLE);
		if (mImageNext2.getVisibility() == View.VISIBLE)
		{
			if (mPosition + 2 < mProfiles.length())
			{
                String photoUrl = getPhotoUrl(mPosition + 2);
                if (photoUrl == null) {
                    mImageNext2.setImageResource(R.drawable.ico_exclamation_mark);
                    mImageNext2.setBorderWidth(0);
                    mImageNext2.setBorderColor(getResources().getColor(R.color.bg_profile_exclamation_mark));
                    mImageNext2.setScaleType(ImageView.ScaleType.CENTER);
                }
                else {
                    new LoadImageCommand(photoUrl, mImageNext2, R.drawable.photo_none).execute();
                    mImageNext2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mImageNext2.setBorderWidth(getRelated(mPosition + 2) ? getResources().getDimensionPixelOffset(R.dimen.lounge_profile_border) : 0);
                    mImageNext2.setBorderColor(getResources().getColor(R.color.bg_profile_border));
                }
			}
			else
			{
                mImageNext2.setImageResource(R.drawable.ico_qmark);
                mImageNext2.setScaleType(ImageView.ScaleType.CENTER);
                mImageNext2.setBorderColor(getResources().getColor(R.color.bg_profile_border));
			}
		}

		// Previous thumbnails only need a lower bound, because the index stays below mPosition.
		// They are styled like the next ones, by photo presence and related flag.
		mImagePrev1.setVisibility((mPosition - 1 < 0) ? View.INVISIBLE : View.VISIBLE);
		if (mImagePrev1.getVisibility() == View.VISIBLE)
		{
            String photoUrl = getPhotoUrl(mPosition - 1);
            if (photoUrl == null) {
                mImagePrev1.setImageResource(R.drawable.ico_exclamation_mark);
                mImagePrev1.setBorderWidth(0);
                mImagePrev1.setBorderColor(getActivity().getResources().getColor(R.color.bg_profile_exclamation_mark));
                mImagePrev1.setScaleType(ImageView.ScaleType.CENTER);
            }
            else {
                new LoadImageCommand(photoUrl, mImagePrev1, R.drawable.photo_none).execute();
                mImagePrev1.setBorderWidth(getRelated(mPosition - 1) ? getActivity().getResources().getDimensionPixelOffset(R.dimen.lounge_profile_border) : 0);
                mImagePrev1.setBorderColor(getResources().getColor(R.color.bg_profile_border));
            }
		}

		mImagePrev2.setVisibility((mPosition - 2 < 0) ? View.INVISIBLE : View.VISIBLE);
		if (mImagePrev2.getVisibility() == View.VISIBLE)
		{
            String photoUrl = getPhotoUrl(mPosition - 2);
            if (photoUrl == null) {
                mImagePrev2.setImageResource(R.drawable.ico_exclamation_mark);
                mImagePrev2.setBorderWidth(0);
                mImagePrev2.setBorderColor(getActivity().getResources().getColor(R.color.bg_profile_exclamation_mark));
                mImagePrev2.setScaleType(ImageView.ScaleType.CENTER);
            }
            else {
                new LoadImageCommand(photoUrl, mImagePrev2, R.drawable.photo_none).execute();
                mImagePrev2.setBorderWidth(getRelated(mPosition - 2) ? getActivity().getResources().getDimensionPixelOffset(R.dimen.lounge_profile_border) : 0);
                mImagePrev2.setBorderColor(getResources().getColor(R.color.bg_profile_border));
            }
		}

        // The question mark and the new-profile layout replace the delete button and profile text
        // once the page is past the last entry. The new-profile layout shows only at exactly the
        // index equal to the length.
        mImageQmark.setVisibility((mPosition < mProfiles.length()) ? View.GONE : View.VISIBLE);
        mBtnDeleteProfile.setVisibility((mPosition < mProfiles.length()) ? View.VISIBLE : View.GONE);
		mBtnEditProfile.setVisibility(View.GONE);
		mLayoutNewProfile.setVisibility((mPosition == mProfiles.length()) ? View.VISIBLE : View.GONE);
		mLayoutProfileText.setVisibility((mPosition < mProfiles.length()) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the full URL of the profile's first photo, or null when none is present, so that
	 * callers can show the exclamation icon.
	 */
	String getPhotoUrl(int index) {
        JSONObject profile = JSONUtil.getJsonObject(mProfiles, index);
        String photoUrl = JSONUtil.getJsonString(JSONUtil.getJsonArray(profile, "photo"), 0);
        return photoUrl == null ? null : Constants.getPhotoUrl(photoUrl);
	}

    /**
     * The related flag counts only for entries with "info", so placeholder entries never get a
     * border.
     */
    boolean getRelated(int index) {
        JSONObject profile = JSONUtil.getJsonObject(mProfiles, index);
        return profile.has("info") ? JSONUtil.getJsonInt(profile, "related", 0) == 1 : false;
    }

	/**
	 * The blocked layout hides the indicator, the text and every action, and shows only the
	 * edit-profile button.
	 */
	void updateBlockedLounge()
	{
		mBtnEditProfile.setVisibility(View.VISIBLE);
		mProfileIndicator.setVisibility(View.INVISIBLE);
        mLayoutProfileText.setVisibility(View.INVISIBLE);
		mLayoutNewProfile.setVisibility(View.INVISIBLE);
		mLayoutChatNow.setVisibility(View.INVISIBLE);
		mLayoutLikeBack.setVisibility(View.INVISIBLE);
		mBtnLike.setVisibility(View.INVISIBLE);
		mBtnReceiveCompensation.setVisibility(View.INVISIBLE);
	}

	void updateCredit()
	{
		JSONObject member = JSONUtil.getJsonObject(MyProfile.getInstance().loungeInfo(), "member");
		if(member != null)
		{
			// -1 marks a missing credit, and the text is then left unchanged. Values above 999999
			// are capped with "+". Example: 1234567 shows as 999,999+ in a locale that groups
			// digits with commas.
			int credit = JSONUtil.getJsonInt(member, "credit", -1);
			
			if(credit != -1)
			{
				NumberFormat numberFormat = NumberFormat.getInstance();
				if (credit > 999999) {
					mTextCredit.setText(numberFormat.format(999999) + "+");
				} else {
					mTextCredit.setText(numberFormat.format(credit));
				}
			}
		}
	}

	/**
	 * Only one timer may run at a time. Any previous timer is cancelled before a new one is
	 * started. The first tick runs at once and the rest follow every 200 ms, so the text changes
	 * soon after the page changes. None is started while the fragment is paused; onResume starts
	 * it again through reload().
	 */
	public void updateTimer()
	{
		if (mUpdateTimer != null)
		{
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}

		// Guards against starting a timer after onPause, since onPause is the only other place
		// that cancels it.
		if (!isResumed())
			return;

		mUpdateTimer = new Timer();
		mUpdateTimer.schedule(new UpdateTimerTask(), 0, 200);
	}

	class UpdateTimerTask extends TimerTask
	{
		/**
		 * Timer ticks run on the Timer's own thread, so the text update is posted to the main
		 * looper, where views may be changed.
		 */
		Handler handler = new Handler(Looper.getMainLooper());
		String formatHourMinuteLeft;
		String formatHourLeft;
		String formatMinuteLeft;

		/**
		 * The format strings are read once, while the fragment has an activity. If it has none,
		 * they stay null and run() does nothing.
		 */
		protected UpdateTimerTask()
		{
			super();
			if (getBaseActivity() != null)
			{
				formatHourMinuteLeft = getString(R.string.HOUR_MINUTE_LEFT);
				formatHourLeft = getString(R.string.HOUR_LEFT);
				formatMinuteLeft = getString(R.string.MINUTE_LEFT);
			}
		}

		@Override
		public void run()
		{
			if (mProfiles != null && getBaseActivity() != null && formatHourMinuteLeft != null && formatHourLeft != null && formatMinuteLeft != null)
			{
				if (mPosition < mProfiles.length())
				{
					JSONObject profile = JSONUtil.getJsonObject(mProfiles, mPosition);

					if (profile != null)
					{
						DateTime dt = new DateTime();

						// Integer division of the epoch milliseconds gives whole seconds, which
						// are compared with "expiry_time". A missing expiry (-1) gives a negative
						// difference, clamped to 0, and shows EXPIRED.
						double miliutes = dt.getMillis() / 1000;
						double expirtyTime = JSONUtil.getJsonDouble(profile, "expiry_time", -1);

						double outputValue;

						outputValue = expirtyTime - miliutes;

						if (outputValue < 0)
						{
							outputValue = 0;
						}

						int iValue = (int)outputValue;

						final String s;
						if (iValue <= 0)
						{
							s = getResources().getString(R.string.EXPIRED);
						}
						else
						{
							// Example: 5430 s gives 90 minutes and 1 hour with 30 minutes left
							// over, so the hour-and-minute format is used. 3600 s gives 1 hour and
							// 0 minutes, so the hour format is used. 59 s gives 0 hours and 0
							// minutes, so the minute format is used with 0.
							int minute = iValue / 60;

							int hour = minute / 60;

							if (hour > 0)
							{
								minute = minute % 60;
							}

							String output = "";

							int flag = 0;

							if (hour > 0)
							{
								if (minute > 0)
								{
									flag = 1;
								}
								else
								{
									flag = 2;
								}
							}
							else
							{
								flag = 3;
							}

							switch (flag)
							{
								case 1:
									output = String.format(formatHourMinuteLeft, hour, minute);
									break;

								case 2:
									output = String.format(formatHourLeft, hour);
									break;

								case 3:
									output = String.format(formatMinuteLeft, minute);
									break;

								default:
									break;
							}
							s = output;
						}
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if(mTextProfileText != null)
								{
									mTextProfileTime.setText(s);
								}
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
    public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2)
	{
		// Popup actions arrive here by id. A new profile is drawn, a like (or like back) is sent,
		// a like with chat or a chat is sent, profile editing opens, the store is offered, a
		// match's chat idx is forwarded as EVTID_CHAT, the lounge reloads, the review result is
		// recorded and the store listing opens, or feedback opens.
		switch(uiCommandId)
		{
			case Constants.UICMD_NEW_PROFILE:
				sendNewProfileRequest();
				break;

			case Constants.UICMD_LIKE:
			case Constants.UICMD_LIKE_BACK:
				sendLikeRequest("like");
				break;

			case Constants.UICMD_LIKE_CHAT_NOW:
				sendLikeRequest("like-chat");
				break;

			case Constants.UICMD_CHAT_NOW:
				sendLikeRequest("chat");
				break;

			case Constants.UICMD_EDIT_PROFILE:
				startEditProfileActivity();
				break;

			case Constants.UICMD_LACK_CREDIT:
			{
				AlertUtil.showAlertConfirm(getBaseActivity(),
						getResources().getString(R.string.STORE),
						getResources().getString(R.string.SERVER_CODE_60),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								handleStore();
							}
						},
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
			}
			break;

			case Constants.UICMD_MATCH_OK:
				{
					// The popup must pass the chat idx as a String in objParam, because it is cast
					// without a check and forwarded as EVTID_CHAT.
					String chatIdx = (String)objParam;
					EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_CHAT, chatIdx);
				}
				break;

				case Constants.UICMD_RELOAD:
            reload();
            break;

            case Constants.UICMD_REVIEW : {
                // 선택된 사실을 알려주고 무조건 리뷰창 보냄
                MyProfile.getInstance().updateReviewAlertResult(true);
                // The review result is recorded before the store listing opens through ACTION_VIEW
                // on MARKET_URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MARKET_URL));
                startActivity(intent);
                break;
            }

            case Constants.UICMD_FEEDBACK : {
                startFeedbackActivity();
                break;
            }
		}
	}

	void handleStore()
	{
		Logger.writeLog("StoreActivity Run");

		Intent intent = new Intent(getBaseActivity(), StoreActivity.class);
		startActivity(intent);
	}

	void handleDeleteProfile() {
        // Deletion is sent only after the user confirms. The delete request reads mPosition when
        // the button is pressed, not when the dialog opened.
        AlertUtil.showAlertConfirm(getBaseActivity(),
                true,
                getString(R.string.DELETE_PROFILE),
                getString(R.string.DELETE_PROFILE_TEXT),
                getString(R.string.DELETE),
                getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDeleteProfileRequest();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

	void startEditProfileActivity()
	{
		Intent intent = new Intent(getBaseActivity(), EditProfileActivity.class);
		startActivity(intent);
	}
	
	void startFeedbackActivity()
	{
		Intent intent = new Intent(getBaseActivity(), FeedbackActivity.class);
		startActivity(intent);
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(int position)
		{
			// The static position is updated first, because updateTimer, updateProfile and the
			// timer task all read mPosition.
			mPosition = position;
			// As in updateProfiles, a member who is not activated keeps the blocked lounge.
			if (MyProfile.getInstance().getMemberStatus().equals("activated"))
			{
				updateTimer();
				updateProfile();
			}
			else
			{
				updateBlockedLounge();
			}
		}
	};

	@Override
	public void onEventDispatched(int eventId, Object param)
	{
		switch(eventId)
		{
			case Constants.EVTID_NEW_PROFILE:
			{
				// A dispatched new-profile event opens the same popup as the new-profile button.
				// The profile-view event below only logs.
				NewPopup newPopup = new NewPopup(getBaseActivity(), getBaseActivity().popupController, this);
				newPopup.show();
			}
			break;

			case Constants.EVTID_PROFILE_VIEW_BUTTON_ACTION:
			Logger.writeLog("EVTID_PROFILE_VIEW_BUTTON_ACTION");
			break;

			case Constants.EVTID_RELOAD_LOUNGE:
			reload();
			break;
		}
	}

    void confirmReview() {
        // The dialog's title, text and both button labels are read from the activity's resources,
        // so it needs the fragment to be attached.
        AppReviewDialog reviewDialog = new AppReviewDialog(getActivity(), getActivity().getString(R.string.RATE_APP), getActivity().getString(R.string.RATE_APP_CONTENTS),
                getActivity().getString(R.string.RATE_NOW), getActivity().getString(R.string.LATER));
        reviewDialog.show();
    }

    // 추가 팝업
    void showEtcPopup() {
        // Web popups from the lounge "etc.popup" list are shown one at a time. The first URL
        // allowed today is opened, and mPopupIndex moves past it. When that activity returns
        // (REQ_WEBVIEW), onActivityResult calls this again to continue from the next entry.
        if (!mIsPopupShow) {
            Logger.writeLog("mPopupIndex : " + mPopupIndex);
            JSONArray popupArray = JSONUtil.getJsonArray(JSONUtil.getJsonObject(MyProfile.getInstance().loungeInfo(), "etc"), "popup");
            if (popupArray != null) {
                if (popupArray.length() > 0) {
                    for (int i = mPopupIndex; i < popupArray.length(); i++) {
                        Logger.writeLog("index : " + i);
                        String popupUrl = JSONUtil.getJsonString(popupArray, i);
                        // Each URL is checked with canLoadToday, and the scan stops at the first
                        // allowed one, opening it for a REQ_WEBVIEW result.
                        boolean todayLoad = MyProfile.getInstance().canLoadToday(popupUrl);
                        if (todayLoad) {
                            mPopupIndex = i + 1;
                            Intent intent = new Intent(getBaseActivity(), WebViewActivity.class);
                            intent.putExtra("url", popupUrl);
                            startActivityForResult(intent, Constants.REQ_WEBVIEW);
                            return;
                        }
                    }
                }
            }

            // This is reached when there is no list, the list is empty, or nothing from
            // mPopupIndex on is allowed today. The flag then stops both popups and review checks
            // for this instance.
            mIsPopupShow = true;
        }
    }
}
