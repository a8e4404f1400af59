/*
 * Offers the choices shown before the main screen (email login, email sign-up and SNS login) and
 * reports back to its caller through the activity result. Email login and sign-up run in
 * LoginActivity and JoinActivity under the shared REQ_LOGIN code. SNS login goes through the base
 * class, whose success callback stores the type and token and sends a LoginCommand that is
 * answered in handleLoginCommand. A successful path ends with RESULT_OK, and the back key ends
 * with RESULT_CANCELED.
 */
package kr.co.dalrino.starg.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import app.pattern.Command;
import app.util.AlertUtil;
import app.util.FacebookUtil;
import app.util.Logger;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoginCommand;
import kr.co.dalrino.starg.controls.SNSBaseActivity;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.register.JoinActivity;

public class IntroActivity extends SNSBaseActivity implements Command.OnCommandCompletedListener, View.OnClickListener {
	
	/**
	 * Tag put on the login command so onCommandCompleted can match its reply.
	 */
	final int CID_LOGIN = 1;
	
	MyProfile.LoginType mLoginType;
	String mAccessToken;
	
	@Override
	protected String getScreenName() {
		return "인트로";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);		
		init();
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	public void init() {
		// 메일로 로그인하기
		TextView tv = findViewById(R.id.text_login_email);
		// Underlines the label across its full length, 0 to length(), so it reads as a link.
		SpannableString content = new SpannableString(tv.getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tv.setText(content);
		tv.setOnClickListener(this);
		
		findViewById(R.id.layout_facebook).setOnClickListener(this);
		findViewById(R.id.layout_join).setOnClickListener(this);
	}
	
	@Override
	protected void handleSNSLoginSuccess(MyProfile.LoginType loginType, String accessToken) {
		// 로그인 타입과 토큰을 설정해놓는다.
		mLoginType = loginType;
		// Kept in fields rather than passed along, so the retry button of the network-error dialog
		// can resend the same type and token.
		mAccessToken = accessToken;
		sendLoginRequest();
	}
	
	@Override
	protected void handleSNSLoginFailed(boolean isCancel) {
		if ( isCancel ) {
			Logger.writeLog("facebook isCancel");
			
			// 취소했을때는 로그인 정보만 초기화한다
			MyProfile.getInstance().setLoginInfo(MyProfile.LoginType.Logout, null);
			
		} else {
			// On a real failure the profile is logged out only after the user confirms the alert.
			AlertUtil.showAlertOK(IntroActivity.this, getString(R.string.FACEBOOK_LOGIN_HAS_FAILED), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyProfile.getInstance().logout();
				}
			});
		}
	}
	
	@Override
	public void onCommandCompleted(Command cmd) {
		AlertUtil.hideProgress();
		
		switch (cmd.getTag()) {
		case CID_LOGIN:
			handleLoginCommand((LoginCommand)cmd);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.text_login_email:		// 이메일로 로그인하기
			startLoginActivity();
			break;
			
		case R.id.layout_join: //메일로 회원가입
			startJoinActivity(MyProfile.LoginType.Email);
			break;
			
		case R.id.layout_facebook: //페이스북으로 로그인
			// Records the SNS login type with no token yet, then starts the base class's re-login;
			// its outcome returns through handleSNSLoginSuccess or handleSNSLoginFailed.
			MyProfile.getInstance().setLoginInfo(MyProfile.LoginType.Facebook, null);
			reloginSNSAccount();
			break;	
		}
	}
	
	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivityForResult(intent, Constants.REQ_LOGIN);
	}
	
	private void startJoinActivity(MyProfile.LoginType loginType) {
		Intent intent = new Intent(this, JoinActivity.class);
		// The type travels as its enum name string, so JoinActivity gets Email from the button
		// here, or the stored mLoginType when the server replies with code 33.
		intent.putExtra(Constants.INTENT_LOGIN_TYPE, loginType.name());
		startActivityForResult(intent, Constants.REQ_LOGIN);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQ_LOGIN is shared by the login and join screens, so success from either one
		// ends this screen with RESULT_OK for the caller.
		if ( requestCode == Constants.REQ_LOGIN && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		
		} else {
			// Other results, including cancels from the login or join screens, go to the base
			// class and leave this screen open.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// 로그인 요청
	private void sendLoginRequest() {
		AlertUtil.showProgress(this);
		
		LoginCommand cmd = new LoginCommand(true);
		cmd.setLoginData(mLoginType, mAccessToken);
		cmd.setTag(CID_LOGIN);
		cmd.setOnCommandResult(this);
		cmd.execute();
	}
	
	private void handleLoginCommand(LoginCommand cmd) {
		// Network errors are checked before the error code. The end button's listener is empty, so
		// choosing it only closes the dialog and keeps this screen up.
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
			int errCode = cmd.getErrorCode();
			// Codes are handled in order: 33 opens sign-up, any other non-zero code shows the
			// server's message, and only 0 counts as success.
			if ( errCode == 33 ) {
				// 가입되지 않은 계정이면 회원가입창을 띄운다.
				startJoinActivity(mLoginType);
				
			} else if ( errCode != 0 ) {
				// 메시지 표시
				AlertUtil.showAlertOK(IntroActivity.this, cmd.getErrorMsg());
				
				// After the message, codes 30 and 31 also clear the stored access token through
				// FacebookUtil; other codes leave it in place.
				if ( errCode == 30 || errCode == 31 ) {
					// 로그인토큰이 만료되었다면 세션 토큰을 삭제한다.
					FacebookUtil.clearAccessToken();
				}
				
			} else {
				// 로그인 성공
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
