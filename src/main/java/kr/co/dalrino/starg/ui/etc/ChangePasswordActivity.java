/*
 * Lets a logged-in user change their password by entering the current one, a new one and a
 * confirmation. The Done button, or the done/enter action on the confirmation field, runs
 * sendChangePasswordRequest. It validates the three fields in order and only then posts the
 * current and new password through an asynchronous JSONCommand. The result returns through
 * onCommandCompleted, routed by tag. On success the new password is saved with the profile's email
 * as login info and the screen closes.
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

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, TextView.OnEditorActionListener {
    /**
     * Tag used to recognise this request's result in onCommandCompleted.
     */
    final int CID_CHANGE_PASSWORD = 1;

    @Override
    protected String getScreenName() {
        return "비밀번호 변경";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        
        init();
    }

    public void init() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        // Both header buttons share onClick, which tells them apart by view id.
        findViewById(R.id.btn_right).setOnClickListener(this);
        
        ((Button)findViewById(R.id.btn_right)).setText(getResources().getString(R.string.DONE));
        ((TextView)findViewById(R.id.text_title)).setText(getResources().getString(R.string.CHANGE_PASSWORD));
        
        ((EditText)findViewById(R.id.edit_confirm_new_password)).setOnEditorActionListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_right:
            sendChangePasswordRequest();
            break;
        default:
            break;
        }
    }
    
    private void sendChangePasswordRequest() {
        // All three values are trimmed, so surrounding spaces never reach the server and a value
        // of only spaces counts as empty.
        String password = ((EditText)findViewById(R.id.edit_password)).getText().toString().trim();
        String newPassword = ((EditText)findViewById(R.id.edit_new_password)).getText().toString().trim();
        String confirmNewPassword = ((EditText)findViewById(R.id.edit_confirm_new_password)).getText().toString().trim();
        // The checks stop at the first failure: empty current, empty new, new shorter than 4 (for
        // example "abc" fails and "abcd" passes), then mismatch. An empty confirmation is caught
        // only by the mismatch check.
        if (password.length() == 0) {
            AlertUtil.showAlertOK(this, getString(R.string.ENTER_CURRENT_PASSWORD));
        } else if (newPassword.length() == 0) {
            AlertUtil.showAlertOK(this, getString(R.string.ENTER_NEW_PASSWORD));
        } else if (newPassword.length() < 4) {
            AlertUtil.showAlertOK(this, getString(R.string.SERVER_CODE_112));
        } else if (!newPassword.equals(confirmNewPassword)) {
            AlertUtil.showAlertOK(this, getString(R.string.CONFIRM_PASSWORD_MISMATCH));
        } else {
            AlertUtil.showProgress(this);
            // Only the current and new password are sent; the confirmation is compared on the
            // device alone.
            JSONCommand jsonCommand = new JSONCommand(this, Constants.getAPIUrl("member/change.password"));
            jsonCommand.addPostBodyVariable("password", password);
            jsonCommand.addPostBodyVariable("new_password", newPassword);
            jsonCommand.setTag(CID_CHANGE_PASSWORD);
            jsonCommand.setOnCommandResult(this);
            jsonCommand.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden first so the progress indicator goes away whatever the outcome.
        AlertUtil.hideProgress();

        int tag = command.getTag();
        switch(tag) {
        case CID_CHANGE_PASSWORD:
            handleChangePasswordCommand((JSONCommand)command);
            break;
        }
    }
    
    private void handleChangePasswordCommand(JSONCommand command) {
        // A nonzero code shows the server's message and keeps the screen open for another attempt.
        if (command.getErrorCode() != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            // The new password is read again from its field after the reply, trimmed as when it
            // was sent, and stored with the email the profile already holds.
            String newPassword = ((EditText)findViewById(R.id.edit_new_password)).getText().toString().trim();
            MyProfile.getInstance().setLoginInfo(MyProfile.getInstance().getEmail(), newPassword);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId()) {
        case R.id.edit_confirm_new_password:
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                sendChangePasswordRequest();
            }
            break;
        }
        // Not consuming the action lets the platform's default editor handling still run.
        return false;
    }
}
