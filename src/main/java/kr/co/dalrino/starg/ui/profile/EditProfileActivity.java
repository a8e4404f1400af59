/*
 * Lets the signed-in member change the name, company, school, height and region on their profile
 * and fill empty photo slots, up to five. A tap on a row opens an edit dialog, the region map or
 * an album/camera chooser. The answer comes back through onAlertEditResult or onActivityResult,
 * and each of these posts one request. onCommandCompleted then sends a MemberCommand reload after
 * any request that succeeded. Only when that reload ends does it hide the progress and call
 * updateProfile, so the screen is redrawn from MyProfile's member info and not from the typed
 * value.
 */
package kr.co.dalrino.starg.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ImageUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import java.io.File;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.commands.MemberCommand;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.EditDialogPopupView;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.LocationActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits the member's own profile. Each change is sent on its own (member/edit.profile for a field
 * or the region, member/add.photo for a new photo), and the profile is then reloaded so this
 * screen and the cached member info show what the server stored.
 */
public class EditProfileActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, AlertUtil.OnAlertEditResult {
    /**
     * Tags that tell onCommandCompleted which request finished. The edit and photo requests share
     * one follow-up, the reload, and CID_PROFILE ends the chain.
     */
    final int CID_EDIT_PROFILE = 1;
    final int CID_ADD_PHOTO = 2;
    final int CID_PROFILE = 3;

    /**
     * Number of photo slots. The layout must hold views with the ids photo_0 through photo_4,
     * because init finds them by name.
     */
    static final int PHOTO_COUNT = 5;

    EditProfilePhotoView[] mPhotoViews = new EditProfilePhotoView[PHOTO_COUNT];
    /**
     * The file the camera is told to write to. onActivityResult reads it back from here for
     * REQ_UPLOAD_PHOTO instead of taking a Uri from the result intent.
     */
    Uri mCaptureUri;

    @Override
    protected String getScreenName() {
        return "프로필 편집";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView runs before init because init looks up every view by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        init();
    }

    public void init() {
        ((TextView) findViewById(R.id.text_title)).setText(R.string.EDIT_PROFILE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.layout_username).setOnClickListener(this);
        findViewById(R.id.layout_company).setOnClickListener(this);
        findViewById(R.id.layout_school).setOnClickListener(this);
        findViewById(R.id.layout_height).setOnClickListener(this);
        findViewById(R.id.layout_region).setOnClickListener(this);

        for (int i = 0; i < PHOTO_COUNT; i++) {
            // getIdentifier builds the id name at run time; for example, i = 2 resolves "photo_2"
            // to R.id.photo_2.
            mPhotoViews[i] = findViewById(getResources().getIdentifier("photo_" + i, "id", getPackageName()));
            // All five camera buttons share the id btn_camera, so onClick cannot tell them apart
            // and every slot starts the same add-photo flow.
            mPhotoViews[i].getCameraButton().setOnClickListener(this);
            // No request removes a photo, so photos can only be added here.
            mPhotoViews[i].getDeleteButton().setVisibility(View.GONE);
        }
        updateProfile();
    }

    void updateProfile() {
        // Every value shown comes from this cached member info, and missing keys show as "". The
        // method runs once at start and again after each reload.
        JSONObject memberInfo = MyProfile.getInstance().getMemberInfo();
        JSONObject info = JSONUtil.getJsonObject(memberInfo, "info");
        ((TextView) findViewById(R.id.text_username)).setText(JSONUtil.getJsonString(info, "username", ""));
        ((TextView) findViewById(R.id.text_company)).setText(JSONUtil.getJsonString(info, "company", ""));
        ((TextView) findViewById(R.id.text_school)).setText(JSONUtil.getJsonString(info, "school", ""));
        ((TextView) findViewById(R.id.text_height)).setText(JSONUtil.getJsonString(info, "height", ""));
        ((TextView) findViewById(R.id.text_place)).setText(JSONUtil.getJsonString(info, "place", ""));

        // Filled slots show the photos in order; every empty slot offers the camera button.
        JSONArray photos = JSONUtil.getJsonArray(memberInfo, "photo");
        // A missing photo array counts as zero photos, so all five slots show the placeholder and
        // the camera button.
        int count = photos == null ? 0 : photos.length();
        for (int i = 0; i < PHOTO_COUNT; i++) {
            if (i < count)
                new LoadImageCommand(Constants.getPhotoUrl(JSONUtil.getJsonString(photos, i)), mPhotoViews[i].getImageView(), R.drawable.photo_none).execute();
            else
                mPhotoViews[i].getImageView().setImageResource(R.drawable.photo_none);
            // With three photos, slots 0 to 2 load their images and hide the camera, while slots 3
            // and 4 show photo_none with the camera visible.
            mPhotoViews[i].getCameraButton().setVisibility(i < count ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.layout_username:
                // The last argument is the maximum input length. It is 30 characters for the text
                // fields and 3 for height, which fits a value such as 180.
                showEditField("username", R.string.PROFILE_USERNAME, 30);
                break;
            case R.id.layout_company:
                showEditField("company", R.string.PROFILE_COMPANY, 30);
                break;
            case R.id.layout_school:
                showEditField("school", R.string.PROFILE_SCHOOL, 30);
                break;
            case R.id.layout_height:
                showEditField("height", R.string.PROFILE_HEIGHT, 3);
                break;
            case R.id.layout_region:
                startLocationActivity();
                break;
            case R.id.btn_camera:
                handleAddPhotoClick();
                break;
        }
    }

    /**
     * key is both the info field shown and the edit.profile parameter sent.
     */
    void showEditField(String key, int titleRes, int maxLength) {
        JSONObject info = JSONUtil.getJsonObject(MyProfile.getInstance().getMemberInfo(), "info");
        // The maximum length is set through a static setter, so it is set again just before each
        // dialog to match that field.
        EditDialogPopupView.setMaxTextLength(maxLength);
        // The key goes in as the dialog's data, so onAlertEditResult knows which field to send.
        // The current value fills the input.
        AlertUtil.showAlertEdit(this, getString(titleRes), null, JSONUtil.getJsonString(info, key, ""), getString(titleRes), this, 0, key, null, null);
    }

    @Override
    public void onAlertEditResult(int tag, Object data, String newString) {
        String key = (String) data;
        // The value is trimmed before it is checked and sent, so " bob " goes out as "bob".
        String value = newString.trim();
        if (key.equals("username")) {
            // A username under three characters after trimming, such as "ab", gets the
            // SERVER_CODE_149 message and nothing is sent.
            if (value.length() < 3) {
                AlertUtil.showAlertOK(this, getString(R.string.SERVER_CODE_149));
                return;
            }
            if (!TextUtil.isUsername(value)) {
                AlertUtil.showAlertOK(this, getString(R.string.INVALID_USERNAME));
                return;
            }
        } else if (key.equals("height") && !TextUtils.isDigitsOnly(value)) {
            AlertUtil.showAlertOK(this, getString(R.string.INVALID_HEIGHT));
            return;
        }
        // Company and school go out without checks. Only the one changed key is posted.
        JSONCommand command = newEditProfileCommand();
        command.addPostBodyVariable(key, value);
        command.execute();
    }

    @Override
    public void onAlertEditCancelled(int tag, Object data) {
    }

    JSONCommand newEditProfileCommand() {
        // The progress is shown here, so every edit request has it. onCommandCompleted hides it,
        // either on an error or after the reload.
        AlertUtil.showProgress(this);
        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("member/edit.profile"));
        command.setTag(CID_EDIT_PROFILE);
        command.setOnCommandResult(this);
        return command;
    }

    void startLocationActivity() {
        Intent intent = new Intent(this, LocationActivity.class);
        // The map opens on the current region when the member has one.
        JSONObject location = JSONUtil.getJsonObject(JSONUtil.getJsonObject(MyProfile.getInstance().getMemberInfo(), "info"), "location");
        // -1000 lies outside any valid latitude or longitude, so it marks a missing location. The
        // map gets a starting point only when both values are present.
        double lat = JSONUtil.getJsonDouble(location, "latitude", -1000);
        double lng = JSONUtil.getJsonDouble(location, "longitude", -1000);
        if (lat != -1000 && lng != -1000) {
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
        }
        startActivityForResult(intent, Constants.REQ_REGION);
    }

    /**
     * Album or camera, as on the feedback screen; the chosen photo is uploaded at once.
     */
    void handleAddPhotoClick() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        adapter.add(getString(R.string.UPLOAD_FROM_THE_ALBUM));
        adapter.add(getString(R.string.TAKE_A_PHOTO));
        adapter.add(getString(R.string.CANCEL));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.SELECT_A_PHOTO_TO_ATTACH);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Constants.REQ_PICK_PHOTO);
                } else if (which == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Constants.getNewPhotoFilename supplies the path, and the camera writes its
                    // image to that file.
                    mCaptureUri = Uri.fromFile(new File(Constants.getNewPhotoFilename(true)));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
                    startActivityForResult(intent, Constants.REQ_UPLOAD_PHOTO);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or map sends nothing and changes nothing.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == Constants.REQ_REGION) {
            JSONCommand command = newEditProfileCommand();
            // The coordinates are sent as strings made by concatenation, so 37.5 becomes "37.5".
            // Place and country come from the extras in LocationActivity's result.
            command.addPostBodyVariable("latitude", "" + data.getDoubleExtra("lat", -1000.0));
            command.addPostBodyVariable("longitude", "" + data.getDoubleExtra("lng", -1000.0));
            command.addPostBodyVariable("place", data.getStringExtra("place"));
            command.addPostBodyVariable("country", data.getStringExtra("country"));
            command.execute();
        } else if (requestCode == Constants.REQ_PICK_PHOTO || requestCode == Constants.REQ_UPLOAD_PHOTO) {
            // The album returns the picked Uri; the camera wrote to mCaptureUri.
            Uri uri = requestCode == Constants.REQ_PICK_PHOTO ? data.getData() : mCaptureUri;
            // The image is decoded with the limit 1024 passed to ImageUtil. A null bitmap ends the
            // flow before any progress is shown, so there is nothing to hide.
            Bitmap bitmap = ImageUtil.decodeBitmapFromUri(this, uri, 1024);
            if (bitmap == null)
                return;
            AlertUtil.showProgress(this);
            JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("member/add.photo"));
            // The bitmap is posted as a JPEG part named "file".
            command.addJPGBitmapVariable("file", bitmap);
            command.setTag(CID_ADD_PHOTO);
            command.setOnCommandResult(this);
            command.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        switch (command.getTag()) {
            case CID_EDIT_PROFILE:
            case CID_ADD_PHOTO:
                // On an error the progress is hidden, the server's message is shown and no reload
                // runs. On success the progress stays up while MemberCommand reloads.
                if (command.getErrorCode() != 0) {
                    AlertUtil.hideProgress();
                    AlertUtil.showAlertOK(this, ((JSONCommand) command).getErrorMsg());
                } else {
                    MemberCommand memberCommand = new MemberCommand();
                    memberCommand.setTag(CID_PROFILE);
                    memberCommand.setOnCommandResult(this);
                    memberCommand.execute();
                }
                break;
            case CID_PROFILE:
                AlertUtil.hideProgress();
                if (command.getErrorCode() != 0)
                    AlertUtil.showAlertOK(this, ((MemberCommand) command).getErrorMsg());
                // The screen is redrawn even when the reload fails, using whatever member info is
                // cached.
                updateProfile();
                break;
        }
    }
}
