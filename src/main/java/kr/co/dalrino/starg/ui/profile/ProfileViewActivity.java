/*
 * Shows another member's profile, parsed from a JSON string in the launching intent: a swipeable
 * photo pager, the name and age, the place, details, and a title. The title is either the username
 * or a countdown to an expiry time that refreshes each second. The profile_type extra ("lounge" by
 * default, or "rating") decides which action controls show and which report menu opens. Popups
 * report back through onUICommand; most commands close the screen and are forwarded to the static
 * mUICommandIntf. Report and delete are sent to the server, and their success is turned into a
 * reload command.
 */
package kr.co.dalrino.starg.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ControlUtil;
import app.util.JSONUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.CirclePageIndicator;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.GalleryActivity;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.popup.ChatPopup;
import kr.co.dalrino.starg.ui.popup.ChatReportMenuPopup;
import kr.co.dalrino.starg.ui.popup.IncompletePopup;
import kr.co.dalrino.starg.ui.popup.LikeBackPopup;
import kr.co.dalrino.starg.ui.popup.LikePopup;
import kr.co.dalrino.starg.ui.popup.ProfileMenuPopup;
import kr.co.dalrino.starg.ui.popup.ProfileReportPopup;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileViewActivity extends BaseActivity implements View.OnClickListener,
        Command.OnCommandCompletedListener, UICommandIntf, EventDispatcher.OnEventDispatchedListener {

    /**
     * Assigned from outside and shared by every instance. Commands that close this screen are
     * passed on to it, and when it is null they are dropped.
     */
    public static UICommandIntf mUICommandIntf;

    ViewPager mViewPager;

    TextView mTextTitle;
    TextView mTextUsername;
    TextView mTextPlace;
    TextView mTextDetail;

    Button mBtnLike;
    Button mBtnLikeBack;
    Button mBtnChatNow;

    RatingBar mRatingBar;

    LinearLayout mLayoutLikeBack;
    LinearLayout mLayoutChatNow;
    LinearLayout mLayoutRating;

    /**
     * Photo names from the profile's "photo" array; the pager adapter reads this for its page
     * count and for each page's image.
     */
    JSONArray mPhotos;
    JSONObject mProfile;

    /**
     * Compared against "lounge" and "rating" to choose the action buttons, the more menu, and the
     * report target.
     */
    String mProfileType;
    /**
     * Countdown timer, created only when the profile has expiry_time and cancelled in onDestroy.
     */
    Timer mUpdateTimer;

    /**
     * Tags set on server commands so onCommandCompleted can route each result to the matching
     * handler.
     */
    final int CID_REPORT = 1;
    final int CID_DELETE = 2;

    @Override
    protected String getScreenName() { return "프로필 상세"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // init must run first because it fills the view fields that updateProfile writes to.
        // updateProfile in turn sets mProfile and mProfileType, which updateActionButton reads.
        init();

        updateProfile();

        updateActionButton();

        // The gallery reports its last page (EVTID_PHOTO_INDEX) while this screen waits under it.
        EventDispatcher.getInstance().registerObserver(Constants.EVTID_PHOTO_INDEX, this);
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_PHOTO_INDEX, this);
        // Cancelling stops the timer thread from posting title updates to a destroyed activity.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
        super.onDestroy();
    }

    void init() {

        mTextTitle = findViewById(R.id.text_title);
        mTextUsername = findViewById(R.id.text_profile_username);
        mTextPlace = findViewById(R.id.text_profile_place);
        mTextDetail = findViewById(R.id.text_profile_detail);

        mBtnLike = findViewById(R.id.btn_like);
        mBtnLikeBack = findViewById(R.id.btn_like_back);
        mBtnChatNow = findViewById(R.id.btn_chat_now);

        mRatingBar = findViewById(R.id.rating);

        mLayoutLikeBack = findViewById(R.id.layout_like_back);
        mLayoutChatNow = findViewById(R.id.layout_chat_now);
        mLayoutRating = findViewById(R.id.layout_rating);

        mViewPager = findViewById(R.id.pager_photo);

        // All five buttons share onClick, which switches on the view id.
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        mBtnLike.setOnClickListener(this);
        mBtnLikeBack.setOnClickListener(this);
        mBtnChatNow.setOnClickListener(this);
    }

    void updateProfile() {
        Intent data = getIntent();
        if (!data.hasExtra("profile")) finish();
        mProfile = JSONUtil.parseJSONString(data.getStringExtra("profile"));
        mPhotos = JSONUtil.getJsonArray(mProfile, "photo");
        mProfileType = data.getExtras().getString("profile_type", "lounge");

        CirclePageIndicator indicator = findViewById(R.id.page_indicator);
        // The adapter uses the context only to obtain a LayoutInflater. The indicator is bound
        // after the adapter is set so that it sees the photo count.
        mViewPager.setAdapter(new PhotoPagerAdapter(this.getApplicationContext()));
        indicator.setViewPager(mViewPager);
        indicator.setFillColor(Color.parseColor("#00c4bf"));
        indicator.setPageColor(Color.parseColor("#D4D4D4"));
        indicator.setStrokeColor(Color.parseColor("#00000000"));

        JSONObject info = JSONUtil.getJsonObject(mProfile, "info");
        JSONObject location = JSONUtil.getJsonObject(info, "location");
        // A missing coordinate defaults to -100.0, which lies outside the valid latitude range of
        // -90 to 90.
        double lat = JSONUtil.getJsonDouble(location, "latitude", -100.0);
        double lng = JSONUtil.getJsonDouble(location, "longitude", -100.0);

        // A missing age shows as 0, for example "name, 0".
        mTextUsername.setText(JSONUtil.getJsonString(info, "username") + ", "+ JSONUtil.getJsonInt(info, "age", 0));

        // result[1] comes first. result[0] is appended after a comma only when it is non-empty and
        // differs from the viewer's own country. For example, {"KR", "Seoul"} shows "Seoul" to a
        // viewer whose country is "KR" and "Seoul, KR" to one whose country is "US".
        String[] result = MyProfile.getInstance().getPlace(lat, lng);
        if (result != null) {
            JSONObject myInfo = JSONUtil.getJsonObject(MyProfile.getInstance().getMemberInfo(), "info");
            String myCountry = JSONUtil.getJsonString(myInfo, "country", "");

            String place = result[1];
            place += ((result[0] != null && !result[0].equals("")) ? ((!result[0].equals(myCountry)) ? ", "+result[0] : "") : "");
            mTextPlace.setText(place);
        }

        // Hides the place line when nothing was set, which includes the case where getPlace
        // returned null.
        if( mTextPlace.getText().toString().equals("") )
            mTextPlace.setVisibility(View.GONE);

        // Details are collected in the order company, school, height, and only when present; they
        // are then joined with ", ".
        ArrayList<String> details = new ArrayList<String>();

        if(info.has("company"))
            details.add(JSONUtil.getJsonString(info, "company"));
        if(info.has("school"))
            details.add(JSONUtil.getJsonString(info, "school"));
        if(info.has("height"))
        {
            // Adding 0.5 makes the truncating casts round to the nearest inch. For height 175: 175
            // / 2.54 = 68.9, plus 0.5 gives 69.4. Then 69.4 / 12 = 5.78 becomes 5 feet, and 69 %
            // 12 = 9 inches, giving 5’9”.
            double inch = JSONUtil.getJsonDouble(info, "height", 0.0) / 2.54  + 0.5;
            String centimeter = String.format("%dcm", JSONUtil.getJsonInt(info, "height", 0));
            String feetInch = String.format("%d’%d”", (int)(inch / 12.0), (int)inch % 12);

            // Metric locales show "175cm(5’9”)"; others show "5’9”(175cm)".
            if(Constants.useMetricLocale(Locale.getDefault()))
                details.add(String.format("%s(%s)", centimeter, feetInch));
            else
                details.add(String.format("%s(%s)", feetInch, centimeter));
        }

        mTextDetail.setText(arrayListToString(details, ", "));

        // When expiry_time is present the countdown replaces the username as the title. Its first
        // tick runs at once on the timer thread.
        if (mProfile.has("expiry_time")) {
            updateTimer();
        } else {
            mTextTitle.setText(JSONUtil.getJsonString(info, "username"));
        }
    }

    void updateActionButton() {

        // Lounge profiles have three exclusive button states. Not related and not liked shows
        // Like. Related but not liked shows like-back. Liked but not related shows chat-now.
        // Related and liked shows none.
        if( mProfileType.equals("lounge") ) {
            boolean related = JSONUtil.getJsonInt(mProfile, "related", 0) == 1;
            boolean like = JSONUtil.getJsonInt(mProfile, "like", 0) == 1;

            mBtnLike.setVisibility(( !related && !like ) ? View.VISIBLE : View.GONE);
            mLayoutLikeBack.setVisibility((related && !like) ? View.VISIBLE : View.GONE);
            mLayoutChatNow.setVisibility(( !related && like) ? View.VISIBLE : View.GONE);
            mLayoutRating.setVisibility(View.GONE);
        }
        else {
            // Every non-lounge type hides all four controls first; the rating branch below then
            // re-shows only the rating row.
            mBtnLike.setVisibility(View.GONE);
            mLayoutLikeBack.setVisibility(View.GONE);
            mLayoutChatNow.setVisibility(View.GONE);
            mLayoutRating.setVisibility(View.GONE);
        }

        if( mProfileType.equals("rating") ) {
            mLayoutRating.setVisibility(View.VISIBLE);

            // An existing score is shown read-only; with no score the bar stays editable and the
            // first positive rating is sent as UICMD_RATING, which closes the screen.
            if( mProfile.has("score") ) {
                mRatingBar.setRating(JSONUtil.getJsonInt(mProfile, "score", 0));
                mRatingBar.setIsIndicator(true);
            }
            else {
                // Only a positive value fires UICMD_RATING, with the rating truncated to whole
                // stars (3.5 becomes 3). Through onUICommand this finishes the screen and forwards
                // the value.
                mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        if (rating > 0) {
                            ratingBar.setIsIndicator(false);
                            fireUICommand(Constants.UICMD_RATING, (int) rating);
                        }
                    }
                });
            }
        }
    }

    /**
     * Puts the delimiter between elements only, never at the ends. An empty list gives "", and
     * ["A", "B"] with ", " gives "A, B". Each element is appended through its string form.
     */
    public String arrayListToString(ArrayList arrayList, String delimiter) {
        StringBuilder builder = new StringBuilder();
        if(arrayList.size() > 0)
        {
            builder.append(arrayList.get(0));
            for (int i = 1; i < arrayList.size(); ++i) {
                builder.append(delimiter).append(arrayList.get(i));
            }
        }
        return builder.toString();
    }

    public void updateTimer() {
        // Any earlier timer is cancelled so only one countdown runs. Delay 0 and period 1000 ms
        // fire the first tick immediately, then one per second on the Timer's own thread.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new UpdateTimerTask(), 0, 1000);
    }

    class UpdateTimerTask extends TimerTask {

        /**
         * Bound to the main looper because run() executes on the Timer thread, and the title view
         * may only be changed on the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            if (mProfile == null) {
                return;
            }

            DateTime now = new DateTime();
            // getMillis() / 1000 is long division, so the current time is whole epoch seconds,
            // matching how expiry_time is compared. A missing expiry_time defaults to -1, which
            // clamps to 0 and shows EXPIRED.
            double currentTime = now.getMillis() / 1000;

            double expiry_time = JSONUtil.getJsonDouble(mProfile, "expiry_time", -1);
            double timeLeft = expiry_time - currentTime;

            timeLeft = (timeLeft >= 0) ? timeLeft : 0;

            int seconds = (int)timeLeft;

            String s;

            if (seconds <= 0) {
                s = getResources().getString(R.string.EXPIRED);
            } else {
                // For 9000 s: minutes is 150 and hours is 2, leaving 30 minutes, so
                // HOUR_MINUTE_LEFT(2, 30). For 7200 s the minutes are 0, giving HOUR_LEFT(2).
                // Under an hour, for example 59 s, gives MINUTE_LEFT(0).
                int minutes = seconds / 60;
                int hours = minutes / 60;
                minutes -= hours * 60;

                if (hours > 0) {
                    if (minutes > 0) {
                        s = getResources().getString(R.string.HOUR_MINUTE_LEFT, hours, minutes);
                    } else {
                        s = getResources().getString(R.string.HOUR_LEFT, hours);
                    }
                } else {
                    s = getResources().getString(R.string.MINUTE_LEFT, minutes);
                }
            }

            final String newText = s;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    mTextTitle.setText(newText);
                }
            });
        }
    }

    void handleLike() {
        JSONObject info = MyProfile.getInstance().getMemberInfo();
        // The incomplete-profile popup appears only when the viewer's member info exists and has
        // no photos. When member info is null, the like popup opens.
        if( info != null && JSONUtil.getJsonArray(info, "photo").length() < 1 )
            new IncompletePopup(this, popupController, this).show();
        else
            new LikePopup(this, popupController, this).show();
    }

    void handleChatNow() {
        // Each popup gets this activity as its command receiver, so the user's choice comes back
        // through onUICommand.
        new ChatPopup(this, popupController, this).show();
    }

    void handleMore(){

        // Lounge profiles get the profile menu; every other type goes straight to the report
        // popup.
        if( mProfileType.equals("lounge") ) {
            new ProfileMenuPopup(this, popupController, this).show();
        }
        else {
            new ProfileReportPopup(this, popupController, this).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_more:
                handleMore();
                break;
            case R.id.btn_like:
                handleLike();
                break;
            case R.id.btn_chat_now:
                handleChatNow();
                break;
            case R.id.btn_like_back:
                new LikeBackPopup(this, popupController, this).show();
                break;
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Both server requests show progress before executing, so it is hidden here before either
        // result is handled.
        AlertUtil.hideProgress();
        switch (command.getTag()) {
            case CID_REPORT:
                handleReportCommand((JSONCommand) command);
                break;
            case CID_DELETE:
                handleDeleteCommand((JSONCommand) command);
                break;
        }
    }

    @Override
    public void onEventDispatched(int eventId, Object param) {
        switch (eventId) {
            // gallery page changed
            case Constants.EVTID_PHOTO_INDEX:
                // The param is the gallery's page index. false jumps there without the scroll
                // animation.
                mViewPager.setCurrentItem((Integer) param, false);
                break;
        }
    }

    @Override
    public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2) {
        switch (uiCommandId) {
            // close this screen and forward the command to the caller
            case Constants.UICMD_LIKE:
            case Constants.UICMD_LIKE_BACK:
            case Constants.UICMD_LIKE_CHAT_NOW:
            case Constants.UICMD_CHAT_NOW:
            case Constants.UICMD_RATING:
            case Constants.UICMD_RELOAD:
                finish();
                if (mUICommandIntf != null) mUICommandIntf.onUICommand(uiCommandId, objParam, intParam1, intParam2);
                break;
            case Constants.UICMD_EDIT_PROFILE:
                startEditProfileActivity();
                break;
            case Constants.UICMD_LACK_CREDIT:
                // Confirming opens the store; the negative button only closes the dialog.
                AlertUtil.showAlertConfirm(this, getResources().getString(R.string.STORE)
                        , getResources().getString(R.string.SERVER_CODE_60)
                        , new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleStore();
                            }
                        }
                        , new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        });
                break;
            case Constants.UICMD_CHAT_REPORT:
                // intParam1 carries the id of the report button the user tapped.
                sendReportRequest(intParam1);
                break;
            case Constants.UICMD_DELETE_PROFILE:
                // The delete request is sent only after the user confirms in this dialog.
                AlertUtil.showAlertConfirm(
                        this, true,
                        getString(R.string.DELETE_PROFILE), getString(R.string.DELETE_PROFILE_TEXT),
                        getString(R.string.DELETE), getString(R.string.NO),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                sendDeleteRequest();
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                break;
            case Constants.UICMD_PROFILE_REPORT_MENU:
                new ChatReportMenuPopup(this, popupController, this).show();
                break;
        }
    }

    void startEditProfileActivity() {
        Intent intent = new Intent(this, EditProfileActivity.class);
        startActivity(intent);
    }

    void handleStore() {
        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    void sendReportRequest(int ctrlId) {
        AlertUtil.showProgress(this);

        // Maps the tapped button id to a report type; any other id leaves type null. The target is
        // "rating" for rating profiles and "profile" otherwise, and a missing idx is sent as "0".
        String type = null;
        switch(ctrlId) {
            case R.id.btn_report_bad_photo: type = "photo"; break;
            case R.id.btn_report_spam: type = "spam"; break;
            case R.id.btn_report_etc: type = "etc"; break;
        }

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("lounge/report"));
        command.setTag(CID_REPORT);
        command.addPostBodyVariable("target", mProfileType.equals("rating") ? "rating" : "profile");
        command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(mProfile, "idx", 0));
        command.addPostBodyVariable("type", type);
        command.setOnCommandResult(this);
        command.execute();
    }

    void sendDeleteRequest() {
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("lounge/delete"));
        command.setTag(CID_DELETE);
        command.addPostBodyVariable("idx", "" + JSONUtil.getJsonInt(mProfile, "idx", 0));
        command.setOnCommandResult(this);
        command.execute();
    }

    void handleDeleteCommand(JSONCommand command) {

        // On success a reload command closes this screen and forwards the reload to the caller. On
        // error the server message is shown and the screen stays open.
        if( command.getErrorCode() != 0 )
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        else
            fireUICommand(Constants.UICMD_RELOAD, 0);
    }

    void handleReportCommand(JSONCommand command) {

        // Handled the same way as delete: success becomes a reload, and an error shows the server
        // message.
        if( command.getErrorCode() != 0 )
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        else
            fireUICommand(Constants.UICMD_RELOAD, 0);
    }

    public void fireUICommand(int uiCommandId, int intParam) {
        // Shorthand for onUICommand with a null object and 0 as the second int.
        onUICommand(uiCommandId, null, intParam, 0);
    }

    // --------------------------------------------
    // 갤러리
    // --------------------------------------------

    public class PhotoPagerAdapter extends PagerAdapter {

        /**
         * Pages the profile's photos and opens the full gallery at the tapped photo.
         */
        LayoutInflater mInflater;

        public PhotoPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A profile with no photo array gives zero pages.
            return mPhotos == null ? 0 : mPhotos.length();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View convertView = mInflater.inflate(R.layout.layout_profile_view_photo, null);

            final SimpleDraweeView iv = convertView.findViewById(R.id.image_photo);
            // Each page loads the photo name stored at its own position in mPhotos.
            String photoUrl = Constants.getPhotoUrl(JSONUtil.getJsonString(mPhotos, position));
            ControlUtil.setPhotoImageView(iv, photoUrl);

            // The position is kept in the tag so the click handler knows which photo to open. The
            // gallery receives the whole profile plus that starting index.
            iv.setTag(position);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx = (Integer)v.getTag();

                    Intent intent = new Intent(ProfileViewActivity.this, GalleryActivity.class);
                    intent.putExtra("profile", mProfile.toString());
                    intent.putExtra("photo_position", idx);
                    startActivity(intent);
                }
            });

            view.addView(convertView);
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page's root view doubles as its key object, so identity comparison is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping
            // existing ones.
            return POSITION_NONE;
        }
    }
}
