/*
 * Requests a password-reset email for an address typed by the user. The Done button or the
 * keyboard's done/enter action runs sendFindPasswordRequest. It checks the address and posts it,
 * with a language code, through an asynchronous JSONCommand. onCommandCompleted routes the result
 * by tag to handleFindPasswordCommand, which treats network failures, server errors and success
 * differently. The screen never closes itself here; the user leaves with the back button.
 */
package kr.co.dalrino.starg.ui.etc;

import android.content.DialogInterface;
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
import app.util.TextUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, TextView.OnEditorActionListener {
    /**
     * Tag marking the reset request so its result can be routed in onCommandCompleted.
     */
    final int CID_FIND_PASSWORD = 1;

    @Override
    protected String getScreenName() {
        // Literal screen name for BaseActivity, independent of the device language.
        return "비밀번호 찾기";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        
        init();
    }

    public void init() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        
        ((Button)findViewById(R.id.btn_right)).setText(getResources().getString(R.string.DONE));
        ((TextView)findViewById(R.id.text_title)).setText(getResources().getString(R.string.FIND_PASSWORD));
        
        ((EditText)findViewById(R.id.edit_email)).setOnEditorActionListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.btn_right:
            sendFindPasswordRequest();
            break;
        default:
            break;
        }
    }
    
    private void sendFindPasswordRequest() {
        // Trimmed first, so input of only spaces counts as empty and gets the ENTER_EMAIL alert.
        String email = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();
        if (email.length() == 0) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_EMAIL));
        } else if (!TextUtil.isEmail(email)) {
            AlertUtil.showAlertOK(this, getResources().getString(R.string.INVALID_EMAIL));
        } else {
            AlertUtil.showProgress(this);
            JSONCommand jsonCommand = new JSONCommand(this, Constants.getAPIUrl("member/find.password"));
            jsonCommand.addPostBodyVariable("email", email);
            // The language code from Constants is sent alongside the address as a second body
            // field.
            jsonCommand.addPostBodyVariable("lang", Constants.getLanguageCode());
            jsonCommand.setTag(CID_FIND_PASSWORD);
            jsonCommand.setOnCommandResult(this);
            jsonCommand.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Hidden before any branching, so every result, including a network failure, removes it.
        AlertUtil.hideProgress();

        int tag = command.getTag();
        switch(tag) {
        case CID_FIND_PASSWORD:
            handleFindPasswordCommand((JSONCommand)command);
            break;
        }
    }
    
    private void handleFindPasswordCommand(JSONCommand command) {
        // Network failures are separated from server errors and get a two-button dialog instead of
        // a plain alert.
        if (command.isNetworkError()) {
            AlertUtil.showAlertConfirm(this, true, command.getErrorMsg(), getResources().getString(R.string.RETRY), getResources().getString(R.string.END), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry calls sendFindPasswordRequest again, which re-reads and re-validates
                    // the field, so any edit made meanwhile is what gets sent.
                    sendFindPasswordRequest();
                }
            }, new DialogInterface.OnClickListener() {
                
                // The END button does nothing beyond closing the dialog, leaving the user on this
                // screen.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            int errorCode = command.getErrorCode();
            String message;
            // Code 0 means the server accepted the request; the confirmation alert is shown, but
            // the activity stays open.
            if (errorCode == 0) {
                message = getResources().getString(R.string.RESET_PASSWORD_EMAIL_SENT);
            } else {
                // Any other code shows the server's own message.
                message = command.getErrorMsg();
            }
            AlertUtil.showAlertOK(this, message);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId()) {
        case R.id.edit_email:
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                sendFindPasswordRequest();
            }
            break;
        }
        // Returns false so the platform's default handling of the editor action is not suppressed.
        return false;
    }
}
