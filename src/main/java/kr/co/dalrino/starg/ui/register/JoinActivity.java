/*
 * Runs the sign-up screen: it collects email, password, username, gender, birthday and region,
 * checks them on the device, then posts member/join. Later server calls are chained through
 * onCommandCompleted, which routes each finished command by its tag. For email sign-up the chain
 * is join, then login, then the screen closes with RESULT_OK. For Facebook sign-up the form is
 * prefilled from the Graph profile and the access token replaces the password. After login the
 * Facebook path fetches, downloads and uploads the profile photo, then loads the member profile
 * into MyProfile before closing. init must run before anything reads mLoginType, and mBirthDate,
 * mLat, mLng and mCountry hold the picker and region results until submission.
 */
package kr.co.dalrino.starg.ui.register;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoginCommand;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.ButtonEditText;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.LocationActivity;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Acts as the click listener for the close button, the sign-up button, and the birthday and region
 * fields, and as the single command-result listener. Each request carries one of the CID values so
 * onCommandCompleted can tell the results apart.
 */
public class JoinActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener {
    @Override
    protected String getScreenName() {
        return "회원가입";
    }

    /**
     * Tags set on outgoing commands and matched in onCommandCompleted; each must stay distinct or
     * a result would be routed to the wrong handler.
     */
    final int CID_JOIN = 1;
    final int CID_LOGIN = 2;
    final int CID_ADD_PHOTO = 3;
    final int CID_PROFILE = 4;

    /**
     * Email or Facebook, read from the launching intent in init; it decides which fields are
     * shown, which checks run, and whether the token or the password is sent.
     */
    MyProfile.LoginType mLoginType;

    EditText mEditEmail;
    EditText mEditPassword;
    EditText mEditConfirmPassword;
    ButtonEditText mEditBirthday;
    /**
     * Chosen birthday, set by the date picker or from the Facebook profile; null means none was
     * chosen, which blocks submission and makes the picker open 25 years back.
     */
    DateTime mBirthDate;
    ButtonEditText mEditRegion;
    /**
     * Country string returned by LocationActivity and sent unchanged as the country field; it
     * stays null until a region is picked.
     */
    String mCountry;
    EditText mEditUsername;


    RadioButton mRadioMale, mRadioFemale;
    CheckBox mCheckAgree;

    // -1000 means no region has been selected yet
    Double mLat = -1000.0, mLng = -1000.0;

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_join);
        init();

        // Placed after init because init is where mLoginType is read from the intent; the profile
        // request then fills the form asynchronously.
        if (mLoginType == MyProfile.LoginType.Facebook) {
            getFacebookProfile();
        }
    }

    private void init() {
        View buttonClose = findViewById(R.id.btn_close);
        buttonClose.setOnClickListener(this);

        Intent data = getIntent();
        // Falls back to Email when the extra is absent; valueOf throws if the extra holds a name
        // that is not a LoginType constant.
        mLoginType = MyProfile.LoginType.valueOf(data.getExtras().getString(Constants.INTENT_LOGIN_TYPE, "Email"));

        mEditEmail = findViewById(R.id.edit_email);
        mEditPassword = findViewById(R.id.edit_password);
        mEditConfirmPassword = findViewById(R.id.edit_confirm_password);
        mEditUsername = findViewById(R.id.edit_username);
        mEditBirthday = findViewById(R.id.edit_birthday);
        mEditRegion = findViewById(R.id.edit_region);

        mRadioMale = findViewById(R.id.radio_male);
        mRadioFemale = findViewById(R.id.radio_female);
        mCheckAgree = findViewById(R.id.check_agree);

        mEditBirthday.setOnButtonClickListener(this);
        mEditBirthday.setOnClickListener(this);
        mEditRegion.setOnButtonClickListener(this);
        mEditRegion.setOnClickListener(this);

        View buttonSignUp = findViewById(R.id.btn_sign_up);
        buttonSignUp.setOnClickListener(this);

        // Facebook sign-up authenticates with the access token, so the password fields are hidden
        // and their checks in sendJoinRequest are skipped.
        if (mLoginType == MyProfile.LoginType.Facebook) {
            mEditPassword.setVisibility(View.GONE);
            mEditConfirmPassword.setVisibility(View.GONE);
        }


        TextView textAgree = findViewById(R.id.text_agree);
        // Returning an empty string makes Linkify append nothing to the scheme, so each link's
        // target is exactly the starg webview string built below, whatever text matched.
        Linkify.TransformFilter transform = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String url) {
                return "";
            }
        };
        // The localized title of the terms is used as the match pattern, so that phrase inside the
        // agreement text becomes the tappable link.
        Pattern pattern = Pattern.compile(getResources().getString(R.string.TERMS_OF_SERVICE), Pattern.CASE_INSENSITIVE);
        // The policy URL is encoded so its own ? and & survive as a single url parameter of the
        // starg link.
        String url = URLEncoder.encode("https://" + Constants.getServerDomain() + "policy.php?type=service&hl=" + Constants.getLanguageCode());
        Linkify.addLinks(textAgree, pattern, "starg://webview?url=" + url, null, transform);
        pattern = Pattern.compile(getResources().getString(R.string.PRIVACY_POLICY), Pattern.CASE_INSENSITIVE);
        url = URLEncoder.encode("https://" + Constants.getServerDomain() + "policy.php?type=privacy&hl=" + Constants.getLanguageCode());
        Linkify.addLinks(textAgree, pattern, "starg://webview?url=" + url, null, transform);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_birthday:
                showBirthdayDatePicker();
                break;
            case R.id.edit_region:
                startLocationActivity();
                break;
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_sign_up:
                sendJoinRequest();
                break;
        }
    }

    private void startLocationActivity() {
        Intent intent = new Intent(this, LocationActivity.class);
        // The chosen place comes back through onActivityResult under Constants.REQ_REGION.
        startActivityForResult(intent, Constants.REQ_REGION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellations and other request codes are ignored, so a previously chosen region stays
        // in place.
        if (requestCode == Constants.REQ_REGION && resultCode == RESULT_OK) {
            // Missing extras default to -1000, the same no-region marker, so sendJoinRequest still
            // rejects the form.
            mLat = data.getDoubleExtra("lat", -1000.0);
            mLng = data.getDoubleExtra("lng", -1000.0);
            mEditRegion.setText(data.getStringExtra("place"));
            mEditRegion.setTextColor(getResources().getColor(R.color.text_default));
            mCountry = data.getStringExtra("country");
        }
    }

    private void showBirthdayDatePicker() {
        DateTime dt = new DateTime();
        DatePickerDialog.OnDateSetListener dateSetListener =
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Starts from now and overwrites year, month and day, so the time of day
                        // stays at the moment of picking. The picker's month is zero-based, hence
                        // the +1 for Joda's 1-based month.
                        mBirthDate = new DateTime();
                        mBirthDate = mBirthDate.year().setCopy(year);
                        mBirthDate = mBirthDate.monthOfYear().setCopy(monthOfYear + 1);
                        mBirthDate = mBirthDate.dayOfMonth().setCopy(dayOfMonth);

                        DateTimeFormatter formatter = DateTimeFormat.longDate();
                        mEditBirthday.setText(mBirthDate.toString(formatter));
                        mEditBirthday.setTextColor(getResources().getColor(R.color.text_default));
                    }
                };

        DatePickerDialog datePickerDialog;
        // DatePickerDialog takes a zero-based month, so Joda's 1-based month is reduced by one.
        // With no birthday yet, the picker starts 25 years before today.
        if (mBirthDate == null)
            datePickerDialog = new DatePickerDialog
                    (this, R.style.DatePickerDialogTheme, dateSetListener, dt.getYear() - 25, dt.getMonthOfYear() - 1, dt.getDayOfMonth());
        else
            datePickerDialog = new DatePickerDialog
                    (this, R.style.DatePickerDialogTheme, dateSetListener, mBirthDate.getYear(), mBirthDate.getMonthOfYear() - 1, mBirthDate.getDayOfMonth());

        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });


        // In year Y the cap lands on 31 December of Y-19 at the current time of day, so every day
        // of year Y-19 and earlier stays selectable.
        dt = dt.year().addToCopy(-19).monthOfYear().setCopy(12).dayOfMonth().setCopy(31);  // 올해 기준 19년 전 연도 이하 출생만 선택 가능
        datePickerDialog.getDatePicker().setMaxDate(dt.getMillis());

        // Reuses dt from the cap and rewrites only year, month and day, so the floor is the first
        // day of 1900 at the current time of day.
        dt = dt.year().setCopy(1900).monthOfYear().setCopy(1).dayOfMonth().setCopy(1);
        datePickerDialog.getDatePicker().setMinDate(dt.getMillis());

        datePickerDialog.setTitle(R.string.BIRTHDAY);
        datePickerDialog.show();
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one alert. Only
     * when all pass is the progress dialog shown and member/join posted, with the result handled
     * by handleJoinCommand.
     */
    private void sendJoinRequest() {
        String email = mEditEmail.getText().toString().trim();
        String password = mEditPassword.getText().toString().trim();
        String confirmPass = mEditConfirmPassword.getText().toString().trim();
        String username = mEditUsername.getText().toString().trim();
        // The radio buttons (set by the user or by the Facebook profile) give the gender.
        String gender = mRadioFemale.isChecked() ? "female" : "male";

        if (email.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_EMAIL));
            return;
        }
        if (!TextUtil.isEmail(email)) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.INVALID_EMAIL));
            return;
        }

        // Password rules apply only to email sign-up: the password must be non-empty, at least 4
        // characters after trimming, and equal to the trimmed confirmation; for example "abc"
        // fails with SERVER_CODE_112.
        if (mLoginType == MyProfile.LoginType.Email && password.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_PASSWORD));
            return;
        }
        if (mLoginType == MyProfile.LoginType.Email && password.length() < 4) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.SERVER_CODE_112));
            return;
        }
        if (mLoginType == MyProfile.LoginType.Email && !password.equals(confirmPass)) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.CONFIRM_PASSWORD_MISMATCH));
            return;
        }


        if (username.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_USERNAME));
            return;
        }
        // A two-character username such as "ab" stops here; the pattern check in
        // TextUtil.isUsername runs only once the length check passes.
        if (username.length() < 3) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.SERVER_CODE_149));
            return;
        }
        if (!TextUtil.isUsername(username)) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.INVALID_USERNAME));
            return;
        }


        if (mBirthDate == null) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_BIRTHDAY));
            return;
        }
        // Sent to the server as year-month-day with zero padding, so month 3 becomes 03.
        String birthday = mBirthDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));

        if (birthday.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_BIRTHDAY));
            return;
        }

        // Either coordinate still at the -1000 marker means LocationActivity never returned a
        // result.
        if (mLat == -1000 || mLng == -1000) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.JOIN_SELECT_REGION));
            return;
        }

        if (!mCheckAgree.isChecked()) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.JOIN_AGREE_TERMS));
            return;
        }


        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("member/join"));
        command.addPostBodyVariable("email", email);
        // Facebook members send the current access token in place of a password.
        if (mLoginType == MyProfile.LoginType.Facebook)
            command.addPostBodyVariable("facebook_token", AccessToken.getCurrentAccessToken().getToken());
        else
            command.addPostBodyVariable("password", password);
        command.addPostBodyVariable("gender", gender);
        command.addPostBodyVariable("username", username);
        command.addPostBodyVariable("birthday", birthday);
        // String concatenation writes the coordinates as Double's decimal text.
        command.addPostBodyVariable("latitude", "" + mLat);
        command.addPostBodyVariable("longitude", "" + mLng);
        // The place name is taken from the region field text that onActivityResult set.
        command.addPostBodyVariable("place", mEditRegion.getText().toString());
        command.addPostBodyVariable("country", mCountry);
        command.addPostBodyVariable("store", Constants.getStore());
        command.setTag(CID_JOIN);
        command.setOnCommandResult(this);
        command.execute();
    }

    void sendLoginRequest() {
        AlertUtil.showProgress(this);
        // The flag tells LoginCommand whether this is an email login. The matching setLoginData
        // overload supplies either the email and password or the login type and token.
        LoginCommand command = new LoginCommand(mLoginType == MyProfile.LoginType.Email);
        if (mLoginType == MyProfile.LoginType.Email)
            command.setLoginData(mEditEmail.getText().toString().trim(), mEditPassword.getText().toString().trim());
        else
            command.setLoginData(mLoginType, AccessToken.getCurrentAccessToken().getToken());
        command.setTag(CID_LOGIN);
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Dispatches on the tag set when each command was created; a tag not listed here is
        // ignored.
        switch (command.getTag()) {
            case CID_JOIN:
                handleJoinCommand((JSONCommand) command);
                break;
            case CID_LOGIN:
                handleLoginCommand((LoginCommand) command);
                break;
            case CID_ADD_PHOTO:
                handleAddPhotoCommand((JSONCommand) command);
                break;
            case CID_PROFILE:
                handleProfileCommand((JSONCommand) command);
                break;
        }
    }

    private void handleJoinCommand(JSONCommand command) {
        // On error the progress dialog is closed and the server's message is shown, leaving the
        // form open for another try.
        if (command.getErrorCode() != 0) {
            AlertUtil.hideProgress();
            AlertUtil.showAlertOK(JoinActivity.this, command.getErrorMsg());
        } else {
            // The credentials are stored in MyProfile before logging in. The progress dialog is
            // left up because sendLoginRequest continues the chain.
            if (mLoginType == MyProfile.LoginType.Email)
                MyProfile.getInstance().setLoginInfo(mEditEmail.getText().toString().trim(), mEditPassword.getText().toString().trim());
            else
                MyProfile.getInstance().setLoginInfo(mLoginType, AccessToken.getCurrentAccessToken().getToken());

            sendLoginRequest();
        }
    }

    private void handleLoginCommand(LoginCommand command) {
        if (command.getErrorCode() != 0) {
            AlertUtil.hideProgress();
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            // Only Facebook sign-ups go on to the photo and profile steps; email sign-ups close
            // here with RESULT_OK.
            if (mLoginType == MyProfile.LoginType.Facebook) {
                loadFacebookPhoto();
            } else {
                AlertUtil.hideProgress();

                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a cancelled result to the launching activity before the default back handling
        // finishes the screen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }


    /**
     * Fetches the Graph me object with the fields set below and fills the form. If the response
     * object is null, a confirm dialog lets OK retry the request, while Cancel leaves the form for
     * manual entry.
     */
    void getFacebookProfile() {
        AlertUtil.showProgress(this);
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        AlertUtil.hideProgress();
                        if (object == null) {
                            AlertUtil.showAlertConfirm(JoinActivity.this, false, getString(R.string.FACEBOOK_DATA_LOADING_HAS_FAILED),
                                    getString(R.string.OK), getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getFacebookProfile();
                                        }
                                    }, null);
                            return;
                        }

                        String mail = JSONUtil.getJsonString(object, "email");
                        if (!TextUtils.isEmpty(mail))
                            mEditEmail.setText(mail);
                        String gender = JSONUtil.getJsonString(object, "gender");
                        if (!TextUtils.isEmpty(gender)) {
                            // Any gender value other than male checks the female button.
                            boolean male = gender.equals("male");
                            mRadioMale.setChecked(male);
                            mRadioFemale.setChecked(!male);
                        }
                        String birthday = JSONUtil.getJsonString(object, "birthday");
                        // The birthday is read as month/day/year: items[0] is the month, items[1]
                        // the day and items[2] the year. Values with fewer than three parts are
                        // ignored.
                        if (!TextUtils.isEmpty(birthday) && (birthday.split("/").length >= 3)) {
                            String[] items = birthday.split("/");
                            mBirthDate = new DateTime();
                            // The String setCopy overloads parse the year and day text, while the
                            // month goes through Integer.parseInt.
                            mBirthDate = mBirthDate.year().setCopy(items[2]);
                            mBirthDate = mBirthDate.monthOfYear().setCopy(Integer.parseInt(items[0]));
                            mBirthDate = mBirthDate.dayOfMonth().setCopy(items[1]);

                            DateTimeFormatter formatter = DateTimeFormat.longDate();
                            mEditBirthday.setText(mBirthDate.toString(formatter));
                            mEditBirthday.setTextColor(getResources().getColor(R.color.text_default));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,birthday,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * URL from the Graph picture lookup, kept in a field so a retry of downloadFacebookImage
     * reuses it without a new Graph call.
     */
    String mImageDownloadUrl;
    /**
     * Asks Graph for a picture of height 1024 and reads its address from picture.data.url before
     * starting the download. On a null response, OK repeats this lookup.
     */
    void loadFacebookPhoto(){
        AlertUtil.showProgress(this);
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback(){
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if(object == null){
                            AlertUtil.hideProgress();
                            AlertUtil.showAlertConfirm(JoinActivity.this, false, getString(R.string.FACEBOOK_PHOTO_LOADING_HAS_FAILED),
                                    getString(R.string.OK), getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loadFacebookPhoto();
                                        }
                                    }, null);
                            return;
                        }

                        JSONObject photo = JSONUtil.getJsonObject(object, "picture");
                        photo = JSONUtil.getJsonObject(photo, "data");
                        mImageDownloadUrl = JSONUtil.getJsonString(photo, "url");
                        downloadFacebookImage();
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "picture.height(1024)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Downloads the image off the main thread, then uploads it from onPostExecute; on failure, OK
     * retries the download with the same URL.
     */
    void downloadFacebookImage(){
        // With no URL the photo is skipped and the chain goes on with the profile load.
        if(TextUtils.isEmpty(mImageDownloadUrl)) {
            sendProfileRequest();
            return;
        }
        AlertUtil.showProgress(this);

        AsyncTask<String, Void, byte[]> task = new AsyncTask<String, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(String... params) {
                InputStream is = null;
                byte[] retBytes = null;
                int len;
                try {
                    URL page = new URL(params[0]);
                    URLConnection connection = page.openConnection();
                    // The whole body is read into an array sized from the Content-Length header.
                    len = connection.getContentLength();
                    retBytes = new byte[len];
                    is = connection.getInputStream();
                    int readSize = 0;
                    // read may return fewer bytes than asked, so the loop keeps filling from
                    // readSize until len bytes arrive or the stream ends with -1.
                    while (readSize < len) {
                        int newSize = is.read(retBytes, readSize, len - readSize);
                        if (newSize == -1)
                            break;
                        readSize += newSize;
                    }
                    is.close();
                    is = null;
                    // Decoding here only checks that the bytes form an image. A null bitmap turns
                    // the result into null, which onPostExecute treats as a failure.
                    Bitmap bm = BitmapFactory.decodeByteArray(retBytes, 0, retBytes.length);
                    if (bm == null)
                        retBytes = null;
                } catch (Throwable e) {
                    try {
                        if (is != null)
                            is.close();
                    } catch (Throwable e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                    retBytes = null;
                }
                return retBytes;
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);

                if(bytes == null){
                    AlertUtil.hideProgress();
                    AlertUtil.showAlertConfirm(JoinActivity.this, false, getString(R.string.DOWNLOADING_PHOTO_HAS_FAILED),
                            getString(R.string.OK), getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadFacebookImage();
                                }
                            }, null);
                }else{
                    // Runs on the main thread; the bytes are decoded again because only the array
                    // is passed back from the background task.
                    Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    sendAddPhotoRequest(bm);
                }
            }
        };
        task.execute(mImageDownloadUrl);
    }

    void sendAddPhotoRequest(Bitmap bitmap){
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("member/add.photo"));
        command.setTag(CID_ADD_PHOTO);
        command.setOnCommandResult(this);
        // The bitmap is sent as a JPEG under the form field name file.
        command.addJPGBitmapVariable("file", bitmap);
        command.execute();
    }

    void handleAddPhotoCommand(JSONCommand command){

        // The upload's error code is not inspected; the profile request follows either way.
        sendProfileRequest();
    }

    void sendProfileRequest(){
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("member/profile"));
        // Requests version 2 of the profile data; the reply is handled in handleProfileCommand.
        command.addPostBodyVariable("version", "2");
        command.setTag(CID_PROFILE);
        command.setOnCommandResult(this);
        command.execute();
    }

    void handleProfileCommand(JSONCommand command){
        // On a profile error the progress dialog is hidden and the activity stays open, as on
        // login errors.
        if (command.getErrorCode() != 0) {
            AlertUtil.hideProgress();
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            // Stores the returned body as the member info before the screen closes with RESULT_OK.
            MyProfile.getInstance().setMemberInfo(command.getBody());
            AlertUtil.hideProgress();

            setResult(RESULT_OK);
            finish();
        }
    }
}
