/*
 * Lets the user change their account email, with the field prefilled from the cached member info.
 * The Done button or the keyboard's done/enter action runs sendChangeEmailRequest. It checks the
 * address locally and then starts an asynchronous JSONCommand to the profile-edit API. The result
 * returns through onCommandCompleted, which routes it by tag to handleChangeEmailCommand. On
 * success the cached profile is updated and the screen closes; on failure it stays open with the
 * server's message.
 */
package kr.co.dalrino.starg.ui.etc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.Logger;
import app.util.TextUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;

import org.json.JSONObject;

public class ChangeEmailActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, TextView.OnEditorActionListener {
    /**
     * Tag carried by the request so onCommandCompleted can route its result; it only has to differ
     * from other tags this activity uses.
     */
    final int CID_CHANGE_EMAIL = 1;

    EditText mEditEmail;

    @Override
    protected String getScreenName() {
        // A fixed literal rather than a string resource, so the screen name passed to BaseActivity
        // does not change with the device language.
        return "이메일 변경";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        
        // init must run after setContentView because every lookup in it reads views from the
        // inflated layout.
        init();
    }

    public void init() {
        mEditEmail = findViewById(R.id.edit_email);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);

        ((Button)findViewById(R.id.btn_right)).setText(getResources().getString(R.string.DONE));
        ((TextView)findViewById(R.id.text_title)).setText(getString(R.string.CHANGE_EMAIL));
        
        // Reads the "info" object of the member info; when it has no "email" key the default ""
        // leaves the field empty.
        JSONObject info = JSONUtil.getJsonObject(MyProfile.getInstance().getMemberInfo(), "info");
        mEditEmail.setText(JSONUtil.getJsonString(info, "email", ""));
        // Only this field is registered, so the keyboard's done action submits exactly as the Done
        // button does.
        mEditEmail.setOnEditorActionListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_right:
            sendChangeEmailRequest();
            break;
        default:
            break;
        }
    }
    
    private void sendChangeEmailRequest() {
        String email = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();
        if (email.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_EMAIL));
        } else if (!TextUtil.isEmail(email)) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.INVALID_EMAIL));
        } else {
            // Shown before the request starts; it is hidden again at the top of
            // onCommandCompleted.
            AlertUtil.showProgress(this);
            JSONCommand jsonCommand = new JSONCommand(this, Constants.getAPIUrl("member/edit.profile"));
            jsonCommand.addPostBodyVariable("email", email);
            jsonCommand.setTag(CID_CHANGE_EMAIL);
            jsonCommand.setOnCommandResult(this);
            jsonCommand.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden before the tag check so it disappears on both the success and the error path.
        AlertUtil.hideProgress();

        int tag = command.getTag();
        switch(tag) {
        case CID_CHANGE_EMAIL:
            handleChangeEmailCommand((JSONCommand)command);
            break;
        }
    }
    
    private void handleChangeEmailCommand(JSONCommand command) {
        // Any nonzero code counts as failure; the server's message is shown and the screen stays
        // open so the user can edit and resend.
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            MyProfile myProfile = MyProfile.getInstance();
            // The saved login pair is rewritten only for email-type logins, and it keeps the
            // password already stored.
            if (myProfile.getLoginType() == MyProfile.LoginType.Email) {
                // This reads the field again, trimmed as it was sent.
                myProfile.setLoginInfo(mEditEmail.getText().toString().trim(), myProfile.getPassword());
            }
            JSONObject memberInfo = myProfile.getMemberInfo();
            // The new address is put into the cached "info" object, and the merged member info is
            // stored back through setMemberInfo.
            JSONObject info = JSONUtil.putString(JSONUtil.getJsonObject(memberInfo, "info"), "email", mEditEmail.getText().toString().trim());
            myProfile.setMemberInfo(JSONUtil.putJsonObject(memberInfo, "info", info));
            Logger.writeLog("test : " + myProfile.getMemberInfo().toString());
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId()) {
        case R.id.edit_email:
            // Either the soft keyboard's done action or an enter key event submits; event is null
            // when the action did not come from a key, so it is checked before use.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                sendChangeEmailRequest();
            }
        }
        // Returning false leaves the action unconsumed, so the platform's default handling for it
        // still runs.
        return false;
    }    
}
