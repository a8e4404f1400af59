/*
 * Shows one candidate's profile so the user can rate it from 1 to 5 stars, and then offers a like,
 * a chat or a photo report depending on the score. onActivityCreated calls reload, which shows a
 * searching popup and posts a candidate request. Each server reply comes back through
 * onCommandCompleted and is routed by its tag to a handler. The candidate reply is cached in the
 * MyProfile singleton, and every later rate, like and report request, as well as the countdown
 * task, reads the "rating" object from that cache. A Timer started by updateTimer and cancelled in
 * onStop posts the remaining-time text to the main thread once a second.
 */
package kr.co.dalrino.starg.ui.main.rating;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;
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
import kr.co.dalrino.starg.controls.BaseFragment;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.controls.HeartButton;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.inbox.InboxActivity;
import kr.co.dalrino.starg.ui.popup.IncompletePopup;
import kr.co.dalrino.starg.ui.popup.LifePopup;
import kr.co.dalrino.starg.ui.popup.LikeOkPopup;
import kr.co.dalrino.starg.ui.popup.LikePopup;
import kr.co.dalrino.starg.ui.profile.EditProfileActivity;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its buttons, the receiver of every server reply, and the
 * UICommandIntf that popups and the profile screen call back; the event listener body is empty.
 */
public class RatingFragment extends BaseFragment implements View.OnClickListener, Command.OnCommandCompletedListener, UICommandIntf, EventDispatcher.OnEventDispatchedListener {
    View mLayoutRate;
    View mLayoutPopup;
    View mInterested;
    HeartButton mHeartButton;
    CircularImageView mImagePhoto;
    TextView mTextPopupTitle;
    TextView mTextPopupSub;
    TextView mTextUsername;
    TextView mTextTime;
    RatingBar mRating;
    RatingBar mRatingViewer;

    /**
     * Set to true by pass, report-no and a successful report, so that the next candidate request
     * adds "next"=1; cleared after a candidate loads.
     */
    boolean mIsNext;
    View mUnread;

    View mLayoutRatingLike;
    View mLayoutRatingReport;
    View mLayoutRating;
    View mLayoutRatingResult;

    TextView mTextCredit;

    /**
     * At most one timer is live; the field is null whenever no countdown is running.
     */
    Timer mUpdateTimer;

    /**
     * These tags identify which request a reply belongs to in onCommandCompleted; CID_LIKE and
     * CID_CHAT share a handler, which then branches on the tag again.
     */
    final int CID_CANDIDATE = 1;
    final int CID_RATE = 2;
    final int CID_LIKE = 3;
    final int CID_CHAT = 4;
    final int CID_REPORT = 5;

    @Override
    protected String getScreenName() {
        return "매력평가";
    }

    @Override
    public void reload() {
        // The UI is reset to the searching popup before the request goes out, so the previous
        // candidate stays hidden until the reply arrives.
        initRating();
        sendCandidateRequest();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onStop cancelled the countdown, so it is restarted here, together with a refresh of the
        // unread dot.
        updateInboxNew();
        updateTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rating, container, false);
        initControls(view);
        // Uses whatever candidate reply is already cached in MyProfile; if that reply has no
        // "member" object, the credit text is left as it is.
        updateCredit();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView's caller chain because reload touches the views
        // that initControls has just bound.
        reload();
    }

    void initControls(View view) {
        mTextCredit = view.findViewById(R.id.text_credit);
        mTextCredit.setOnClickListener(this);
        mHeartButton = view.findViewById(R.id.btn_heart);
        mHeartButton.setOnClickListener(this);
        mUnread = view.findViewById(R.id.view_unread);
        view.findViewById(R.id.btn_logo).setOnClickListener(this);

        mRating = view.findViewById(R.id.rating);
        mRatingViewer = view.findViewById(R.id.rating_viewer);
        mTextPopupTitle = view.findViewById(R.id.text_popup_title);
        mTextPopupSub = view.findViewById(R.id.text_popup_sub);
        mTextUsername = view.findViewById(R.id.text_profile_username);
        mTextTime = view.findViewById(R.id.text_rating_time);
        mLayoutPopup = view.findViewById(R.id.layout_popup);
        mLayoutRate = view.findViewById(R.id.layout_rate);
        mLayoutRating = view.findViewById(R.id.layout_rating);
        mLayoutRatingLike = view.findViewById(R.id.layout_rating_like);
        mInterested = view.findViewById(R.id.tv_interested);
        mLayoutRatingReport = view.findViewById(R.id.layout_rating_report);
        mLayoutRatingResult = view.findViewById(R.id.layout_rating_result);
        setCircleFrameLayoutParams(mLayoutPopup);
        setCircleFrameLayoutParams(view.findViewById(R.id.layer_profile_circle));

        mImagePhoto = view.findViewById(R.id.image_photo);
        mImagePhoto.setOnClickListener(this);

        view.findViewById(R.id.btn_like).setOnClickListener(this);
        view.findViewById(R.id.btn_pass).setOnClickListener(this);
        view.findViewById(R.id.btn_report_yes).setOnClickListener(this);
        view.findViewById(R.id.btn_report_no).setOnClickListener(this);

        // fromUser filters out the programmatic setRating(0) calls in initRating,
        // handleRateCommand and handleLikeCommand, and rating > 0 filters out a cleared bar.
        // Locking the bar as an indicator stops a second tap from sending another rate request
        // while the first is pending.
        mRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating > 0 && fromUser) {
                    ratingBar.setIsIndicator(true);
                    sendRateRequest((int) rating);
                }
            }
        });

        mIsNext = false;
    }

    /**
     * Makes the view a centred square at 110% of the display width, so the circle extends past
     * both screen edges; for example, 1080 px gives 1080 * 11 / 10 = 1188, so 1188 x 1188.
     */
    void setCircleFrameLayoutParams(View view) {
        int width = DisplayUtil.getDisplayWidth(getContext()) * 11 / 10 ;
        int height = width;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;
        view.setLayoutParams(lp);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the countdown when the fragment is no longer visible; updateTimer starts a new one
        // on the next resume.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    /**
     * If member info exists and its photo array is empty, IncompletePopup is shown instead of the
     * like popup. If member info is null, the check is skipped and LikePopup is shown.
     */
    void handleLike() {
        JSONObject memberInfo = MyProfile.getInstance().getMemberInfo();

        if (memberInfo != null) {
            JSONArray photo = JSONUtil.getJsonArray(memberInfo, "photo");

            if (photo.length() < 1) {
                IncompletePopup popup = new IncompletePopup(getBaseActivity(), getBaseActivity().popupController, this);
                popup.show();
                return;
            }
        }

        // This fragment is passed as the popup's UICommandIntf; onUICommand handles UICMD_LIKE and
        // UICMD_LIKE_CHAT_NOW by sending the matching like request.
        new LikePopup(getBaseActivity(), getBaseActivity().popupController, this, "rating").show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_like:
                handleLike();
                break;
            case R.id.image_photo:
                startProfileActivity();
                break;
            // Passing and declining to report both skip to the next candidate through the same
            // reload path.
            case R.id.btn_pass:
            case R.id.btn_report_no:
                mIsNext = true;
                reload();
                break;
            // Reload happens only after the server accepts the report, in the CID_REPORT branch of
            // onCommandCompleted.
            case R.id.btn_report_yes:
                sendReportRequest("photo");
                break;
            case R.id.btn_heart:
                handleHeart();
                break;
            case R.id.btn_logo:
                startInboxActivity();
                break;
            case R.id.text_credit:
                handleStore();
                break;
            default:
                break;
        }
    }

    void handleHeart() {
        new LifePopup(getBaseActivity(), getBaseActivity().popupController, null).show();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden for every reply, including candidate requests, which never show progress.
        AlertUtil.hideProgress();

        switch (command.getTag()) {
            case CID_CANDIDATE:
                handleCandidateCommand((JSONCommand) command);
                break;
            case CID_RATE:
                handleRateCommand((JSONCommand) command);
                break;
            case CID_LIKE:
            case CID_CHAT:
                handleLikeCommand((JSONCommand) command);
                break;
            case CID_REPORT:
                // On a report failure the message is shown and the current candidate stays on
                // screen.
                if (command.getErrorCode() != 0) {
                    AlertUtil.showAlertOK(getBaseActivity(), ((JSONCommand) command).getErrorMsg());
                    break;
                }
                mIsNext = true;
                reload();
                break;
            default:
                break;
        }
    }

    @Override
    public void onEventDispatched(final int eventId, final Object param) {
    }

    void startEditProfileActivity() {
        Intent intent = new Intent(getBaseActivity(), EditProfileActivity.class);

        startActivity(intent);
    }

    @Override
    public void onUICommand(final int uiCommandId, final Object objParam, int intParam1, int intParam2) {
        switch (uiCommandId) {
            case Constants.UICMD_LIKE:
                sendLikeRequest("rating-like");
                break;
            case Constants.UICMD_LIKE_CHAT_NOW:
                sendLikeRequest("rating-chat");
                break;
            case Constants.UICMD_EDIT_PROFILE:
                startEditProfileActivity();
                break;
            case Constants.UICMD_LACK_CREDIT:
                // On OK the confirm dialog opens the store; on cancel it does nothing.
                AlertUtil.showAlertConfirm(getBaseActivity(), getResources().getString(R.string.STORE), getResources().getString(R.string.SERVER_CODE_60), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleStore();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
            case Constants.UICMD_MATCH_OK: {
                // intParam1 carries the chat index; it is dispatched as a string, in the same way
                // as a successful rating-chat reply.
                int chatIdx = intParam1;
                EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_CHAT, "" + chatIdx);
                break;
            }
            case Constants.UICMD_RELOAD: {
                reload();
                break;
            }
            case Constants.UICMD_RATING: {
                // Mirrors the bar listener: the bar shows and locks the score, and the request is
                // sent directly, because this setRating is not fromUser and so does not fire the
                // listener's send.
                mRating.setRating(intParam1);
                mRating.setIsIndicator(true);
                sendRateRequest(intParam1);
                break;
            }
            default:
                break;
        }
    }

    void handleStore() {
        Logger.writeLog("store");
        Intent intent = new Intent(getBaseActivity(), StoreActivity.class);
        startActivity(intent);
    }

    void startProfileActivity() {
        Intent intent = new Intent(getBaseActivity(), ProfileViewActivity.class);
        intent.putExtra("profile_type", "rating");
        // The profile screen receives the cached "rating" object as a JSON string.
        intent.putExtra("profile", JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating").toString());
        // The profile screen calls onUICommand through this static field, which keeps a reference
        // to this fragment.
        ProfileViewActivity.mUICommandIntf = this;
        startActivity(intent);
    }

    void startInboxActivity() {
        Intent intent = new Intent(getBaseActivity(), InboxActivity.class);
        startActivity(intent);
    }

    void showPopupView(String title, String subTitle) {
        // The popup and the rating layout are exclusive: one is always hidden when the other is
        // shown.
        mLayoutRate.setVisibility(View.GONE);
        mLayoutPopup.setVisibility(View.VISIBLE);
        mTextPopupTitle.setText(title);
        mTextPopupSub.setText(subTitle);
    }

    void hidePopupView() {
        mLayoutPopup.setVisibility(View.GONE);
        mLayoutRate.setVisibility(View.VISIBLE);
    }

    void initRating() {
        showPopupView(getString(R.string.SEARCHING_RATING), "...");
        mLayoutRate.setVisibility(View.GONE);
        // Unlocks and clears the bar so the next candidate can be rated; because the change is not
        // fromUser, the listener sends nothing.
        mRating.setIsIndicator(false);
        mRating.setRating(0);
    }

    void updateRatingView() {
        mLayoutRatingResult.setVisibility(View.VISIBLE);

        // A score above 1 shows the like section; a score of 1 or less shows the report prompt.
        // For example, 2 shows like and 1 shows report.
        if (mRatingViewer.getRating() > 1) {
            mLayoutRatingLike.setVisibility(View.VISIBLE);
            mInterested.setVisibility(View.VISIBLE);
            mLayoutRating.setVisibility(View.GONE);
            mLayoutRatingReport.setVisibility(View.GONE);
        } else {
            mLayoutRatingLike.setVisibility(View.GONE);
            mInterested.setVisibility(View.INVISIBLE);
            mLayoutRating.setVisibility(View.GONE);
            mLayoutRatingReport.setVisibility(View.VISIBLE);
        }
    }

    void sendCandidateRequest() {
        // Always sends version "2". No progress dialog is shown for this request, unlike the rate,
        // like and report requests.
        JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/candidate"));

        command.setTag(CID_CANDIDATE);
        command.addPostBodyVariable("version", "2");

        if (mIsNext) {
            command.addPostBodyVariable("next", "1");
        }

        command.setOnCommandResult(this);
        command.execute();
    }

    void sendRateRequest(int score) {
        // Scores outside 1..5 return before any progress is shown or any request is sent.
        if (score < 1 || score > 5)
            return;

        AlertUtil.showProgress(getBaseActivity());

        // The candidate's idx comes from the cached "rating" object; a missing idx is sent as 0.
        JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");
        JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/rate"));

        command.setTag(CID_RATE);
        command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(candidateInfo, "idx", 0));
        command.addPostBodyVariable("score", "" + score);
        command.setOnCommandResult(this);
        command.execute();
    }

    void sendLikeRequest(String type) {
        AlertUtil.showProgress(getBaseActivity());

        JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");
        JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/like"));

        // The tag picks the handler branch: a like shows the confirmation popup, a chat sends
        // EVTID_CHAT with the chat index.
        command.setTag(type.equals("rating-like") ? CID_LIKE : CID_CHAT);
        command.addPostBodyVariable("target", "rating");
        command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(candidateInfo, "idx", 0));
        // Besides picking the tag, the type string is also sent to the server unchanged.
        command.addPostBodyVariable("type", type);
        command.setOnCommandResult(this);
        command.execute();
    }

    void sendReportRequest(String reason) {
        AlertUtil.showProgress(getBaseActivity());

        JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");
        JSONCommand command = new JSONCommand(getBaseActivity(), Constants.getAPIUrl("lounge/report"));

        command.setTag(CID_REPORT);
        command.addPostBodyVariable("target", "rating");
        command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(candidateInfo, "idx", 0));
        // The reason is sent under the key "type"; the only caller passes "photo".
        command.addPostBodyVariable("type", reason);
        command.setOnCommandResult(this);
        command.execute();
    }

    void handleCandidateCommand(JSONCommand cmd) {
        Activity activity = getActivity();

        // The reply can arrive after the fragment has left its activity, so views are not touched
        // in that case.
        if (!isAdded() || activity == null)
            return ;
        if (cmd.getErrorCode() != 0) {
            // On error only the alert is shown, and the searching popup from initRating stays
            // visible.
            AlertUtil.showAlertOK(getBaseActivity(), cmd.getErrorMsg());
        } else {
            // Replaces the cached candidate; the rate, like, report and timer code all read from
            // this cache afterwards.
            MyProfile.getInstance().setCandidateInfo(cmd.getBody());
            JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");

            if (candidateInfo == null) {
                // With no candidate this branch returns before mIsNext is cleared and before
                // credit and the unread dot are refreshed.
                showPopupView(getString(R.string.NO_RATING), getString(R.string.WAIT_FOR_RATING));
                return;
            }

            JSONArray photo = JSONUtil.getJsonArray(candidateInfo, "photo");

            // Only the first photo is loaded; the drawable is used as the placeholder.
            String photoURL = Constants.getPhotoUrl(JSONUtil.getJsonString(photo, 0));
            new LoadImageCommand(photoURL, mImagePhoto, R.drawable.b4b4b4).execute();

            JSONObject info = JSONUtil.getJsonObject(candidateInfo, "info");
            mTextUsername.setText(JSONUtil.getJsonString(info, "username") + ", " + JSONUtil.getJsonInt(info, "age", 0));

            // A "score" means the candidate was already rated. numStars is set to the score so the
            // viewer shows exactly that many full stars; for example, score 3 shows 3 of 3 stars.
            if (candidateInfo.has("score")) {
                mRatingViewer.setNumStars(JSONUtil.getJsonInt(candidateInfo, "score", 0));
                mRatingViewer.setRating(JSONUtil.getJsonInt(candidateInfo, "score", 0));
                updateRatingView();
                updateTimer();
            } else {
                // Not yet rated: only the rating bar is shown, and no countdown starts.
                mLayoutRatingLike.setVisibility(View.GONE);
                mInterested.setVisibility(View.INVISIBLE);
                mLayoutRating.setVisibility(View.VISIBLE);
                mLayoutRatingReport.setVisibility(View.GONE);
                mLayoutRatingResult.setVisibility(View.GONE);
            }

            // Cleared so a later reload that is not a pass or a report, such as UICMD_RELOAD, does
            // not send "next".
            mIsNext = false;
            updateCredit();
            updateInboxNew();

            hidePopupView();
        }
    }

    void handleRateCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            // The bar is unlocked again so this candidate can be rated once more.
            mRating.setIsIndicator(false);
            mRating.setRating(0);
            AlertUtil.showAlertOK(getBaseActivity(), cmd.getErrorMsg());
        } else {
            if (cmd.getBody().has("score")) {
                // Stores the new score and expiry into the cached candidate, then reads them back
                // from that cache to fill the viewer.
                MyProfile.getInstance().setCandidateScore(
                        JSONUtil.getJsonInt(cmd.getBody(), "score", 0),
                        JSONUtil.getJsonDouble(cmd.getBody(), "expiry_time", 0));

                JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");
                mRatingViewer.setNumStars(JSONUtil.getJsonInt(candidateInfo, "score", 0));
                mRatingViewer.setRating(JSONUtil.getJsonInt(candidateInfo, "score", 0));
            }

            // If the reply has no score, the result view uses whatever value the viewer already
            // holds.
            updateRatingView();
            updateTimer();
        }
    }

    void handleLikeCommand(JSONCommand cmd) {
        if (cmd.getErrorCode() != 0) {
            AlertUtil.showAlertOK(getBaseActivity(), cmd.getErrorMsg());
        } else {
            // Clears the bar; this is not fromUser, so no rate request follows.
            mRating.setRating(0);

            // A like opens the confirmation popup with the liked profile_idx; a chat dispatches
            // EVTID_CHAT with chat_idx.
            if (cmd.getTag() == CID_LIKE) {
                int profileIdx = JSONUtil.getJsonInt(cmd.getBody(), "profile_idx", 0);
                new LikeOkPopup(getBaseActivity(), getBaseActivity().popupController, this, profileIdx).show();
            } else {
                int chatIdx = JSONUtil.getJsonInt(cmd.getBody(), "chat_idx", 0);
                EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_CHAT, "" + chatIdx);
            }
        }
    }

    void updateCredit() {
        // Credit is read from the "member" object of the cached candidate reply; a missing value
        // (default -1) leaves the text unchanged.
        JSONObject memberInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "member");

        if (memberInfo != null) {
            int credit = JSONUtil.getJsonInt(memberInfo, "credit", -1);

            if (credit != -1) {
                // format number with grouping separators
                NumberFormat nf = NumberFormat.getInstance();
                // Values above 999999 are capped, so 1234567 shows as 999999 formatted plus "+",
                // for example "999,999+" in a locale that groups with commas; 5000 shows as
                // "5,000".
                if (credit > 999999) {
                    mTextCredit.setText(nf.format(999999) + "+");
                } else {
                    mTextCredit.setText(nf.format(credit));
                }
            }
        }
    }

    void updateInboxNew() {
        double readTime = MyProfile.getInstance().inboxReadTime();
        double latestInboxTime = JSONUtil.getJsonDouble(JSONUtil.getJsonObject(MyProfile.getInstance().loungeInfo(), "etc"), "inbox", 0);

        // The dot is shown when the lounge info's etc.inbox time is later than the stored read
        // time. A missing inbox time counts as 0, which hides the dot for any non-negative read
        // time.
        mUnread.setVisibility(readTime < latestInboxTime ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cancels any running timer first so only one task ticks at a time; the first tick runs at
     * once (delay 0), then every 1000 ms until onStop cancels it. A reply that arrives while the
     * fragment is not resumed starts none; onResume starts it again.
     */
    public void updateTimer() {
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if (!isResumed())
            return;

        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new UpdateTimerTask(), 0, 1000);
    }

    /**
     * run executes on the Timer's background thread, so the text is built there and only setText
     * is posted to the main looper through the handler.
     */
    class UpdateTimerTask extends TimerTask {

        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            JSONObject candidateInfo = JSONUtil.getJsonObject(MyProfile.getInstance().candidateInfo(), "rating");

            // With no candidate or no expiry_time the tick returns, and the previous text stays on
            // screen.
            if (candidateInfo == null)
                return ;
            if (!candidateInfo.has("expiry_time"))
                return ;
            DateTime dt = new DateTime();
            // getMillis()/1000 is long division, so the time is cut to whole seconds before being
            // compared with expiry_time as seconds.
            double now = dt.getMillis()/1000;
            double rating_timeout = JSONUtil.getJsonDouble(candidateInfo, "expiry_time", -1);
            double diff = rating_timeout - now;

            // A past expiry is clamped to 0, which selects the EXPIRED text.
            if (diff < 0)
                diff = 0;

            int seconds = (int)diff;
            String profileTimeText;
            if (seconds <= 0) {
                profileTimeText = getBaseActivity().getResources().getString(R.string.EXPIRED);
            } else {
                // Splits the seconds into hours and minutes, dropping the leftover seconds. For
                // example, 3725 gives secondLeft 5, then 62 minutes, so minuteLeft 2 and hourLeft
                // 1, which uses HOUR_MINUTE_LEFT. 3600 uses HOUR_LEFT(1). 45 uses MINUTE_LEFT(0).
                int secondLeft = seconds % 60;
                seconds = (seconds - secondLeft)/60;
                int minuteLeft = seconds % 60;
                int hourLeft = (seconds - minuteLeft)/60;

                if (hourLeft > 0) {
                    if (minuteLeft > 0) {
                        profileTimeText = getBaseActivity().getResources().getString(R.string.HOUR_MINUTE_LEFT, hourLeft, minuteLeft);
                    } else {
                        profileTimeText = getBaseActivity().getResources().getString(R.string.HOUR_LEFT, hourLeft);
                    }
                } else {
                    profileTimeText = getBaseActivity().getResources().getString(R.string.MINUTE_LEFT, minuteLeft);
                }
            }

            // The value is copied into a final local so the posted Runnable can capture it.
            final String s = profileTimeText;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mTextTime.setText(s);
                }
            });
        }
    }
}
