/*
 * Email-and-password login screen, opened for a result by the intro screen. The login button and
 * the password field's Done/Enter both call sendLoginRequest, which validates the input and sends
 * a LoginCommand. onCommandCompleted routes the reply by tag to handleLoginCommand, which shows an
 * error, offers a retry, or finishes with RESULT_OK.
 */
package kr.co.dalrino.starg.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.pattern.Command;
import app.util.AlertUtil;
import app.util.TextUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoginCommand;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.ui.etc.FindPasswordActivity;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, TextView.OnEditorActionListener {
	
	final int CID_LOGIN = 1;
	
	@Override
	protected String getScreenName() {
		return "로그인";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Replaces the default open animation with the platform's stock fade in and fade out.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
		init();
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	public void init() {
		TextView tv = findViewById(R.id.text_forgot_password);
		SpannableString content = new SpannableString(tv.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tv.setText(content);
		tv.setOnClickListener(this);
		
		findViewById(R.id.btn_close).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		
		((EditText)findViewById(R.id.edit_password)).setOnEditorActionListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.btn_close:
			// Finishing without setResult returns the default RESULT_CANCELED, the same as the
			// back key.
			finish();
			break;
			
		case R.id.btn_login:
			sendLoginRequest();
			break;
			
		case R.id.text_forgot_password:
			startFindPasswordActivity();
			break;
		}
	}
	
	private void startFindPasswordActivity() {
		Intent intent = new Intent(this, FindPasswordActivity.class);
		// Started without a result, so returning from it leaves this screen as it was.
		startActivity(intent);
	}
	
	// 로그인 요청
	private void sendLoginRequest() {
		String email = ((EditText)findViewById(R.id.edit_email)).getText().toString().trim();
		// Both fields are trimmed, so spaces around the password are dropped and a password of
		// only spaces counts as empty.
		String password = ((EditText)findViewById(R.id.edit_password)).getText().toString().trim();
		
		// Checks run in order and stop at the first problem: empty email, bad format per
		// TextUtil.isEmail, then empty password. Only input that passes all three shows the
		// progress dialog and sends.
		if ( email.length() == 0 ) {
			AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_EMAIL));
		
		} else if ( ! TextUtil.isEmail(email) ) {
			AlertUtil.showAlertOK(this, getResources().getString(R.string.INVALID_EMAIL));
		
		} else if ( password.length() == 0 ) {
			AlertUtil.showAlertOK(this, getResources().getString(R.string.ENTER_PASSWORD));
			
		} else {
			AlertUtil.showProgress(this);
			
			LoginCommand cmd = new LoginCommand(true);
			cmd.setLoginData(email, password);
			cmd.setTag(CID_LOGIN);
			cmd.setOnCommandResult(this);
			cmd.execute();
		}
	}
	
	@Override
	public void onCommandCompleted(Command cmd) {
		// Closes the progress dialog from sendLoginRequest, which is opened only when a request
		// was actually sent.
		AlertUtil.hideProgress();
		
		int cmdId = cmd.getTag();
		switch ( cmdId ) {
		case CID_LOGIN:		// 로그인
			handleLoginCommand((LoginCommand)cmd);
			break;
		}
	}
	
	private void handleLoginCommand(LoginCommand cmd) {
		// Retry runs sendLoginRequest again, which re-reads and re-validates the fields; the end
		// button's empty listener just dismisses the dialog.
		if ( cmd.isNetworkError() ) {
			// 네트워크 에러일때 재시도창 표시
			AlertUtil.showAlertConfirm(this, true, cmd.getErrorMsg(), getResources().getString(R.string.RETRY), getResources().getString(R.string.END), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendLoginRequest();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
		} else {
			// 에러가 있으면
			int errCode = cmd.getErrorCode();
			// Any non-zero code is shown as the server's message, and the screen stays open for
			// another try.
			if ( errCode != 0 ) {
				// 메시지 표시
				AlertUtil.showAlertOK(this, cmd.getErrorMsg());
				
			} else {
				// 로그인 성공
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch ( v.getId() ) {
		case R.id.edit_password:
			// Fires on the keyboard Done action or on a hardware Enter key press (not its release).
			// The event is null for soft-keyboard actions, hence the check.
			if ( actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ) {		// 완료
				sendLoginRequest();
			}
			break;
		}
		
		// Returning false leaves the editor's default action handling in place even after a login
		// was sent.
		return false;
	}
}
