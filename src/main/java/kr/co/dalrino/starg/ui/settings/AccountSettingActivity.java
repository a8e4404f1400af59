/*
 * Shows the account settings screen, where rows open the email or password change screens, and
 * logout or account deletion each go through a confirm dialog before a server request. Both
 * requests are JSONCommands tagged with a command id and reported back to onCommandCompleted,
 * which hides the progress indicator and dispatches by tag to the matching handler. To finish, the
 * handler logs out the local profile, starts MainActivity as a fresh task and closes this screen.
 * The logout handler goes straight to that step, while deletion first checks the error code and
 * shows the server's message on failure.
 */
package kr.co.dalrino.starg.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.etc.ChangeEmailActivity;
import kr.co.dalrino.starg.ui.etc.ChangePasswordActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;

public class AccountSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Command.OnCommandCompletedListener, UICommandIntf, EventDispatcher.OnEventDispatchedListener {

	/**
	 * Tags that route a finished command back to its handler in onCommandCompleted, so the two
	 * values must stay distinct.
	 */
	final int CID_LOGOUT = 1;
	final int CID_LEAVE = 2;
	
	@Override
	protected String getScreenName() {
		return "계정설정";
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
		
		initControls();
	}
	
	void initControls() {

		((TextView)findViewById(R.id.text_title)).setText(R.string.ACCOUNT_SETTING);
		// The shared title bar's right button has no use here; INVISIBLE hides it but keeps its
		// space in the layout.
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_back).setOnClickListener(this);

		findViewById(R.id.layout_change_email).setOnClickListener(this);
		findViewById(R.id.layout_change_password).setOnClickListener(this);
		findViewById(R.id.layout_logout).setOnClickListener(this);
		findViewById(R.id.layout_delete_account).setOnClickListener(this);
		
		
		// 소셜 계정의 경우 비밀번호 변경 항목을 표시하지 않는다.
		if (MyProfile.getInstance().getLoginType() != MyProfile.LoginType.Email) {
			findViewById(R.id.layout_change_password).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; any id not listed does nothing.
		switch (v.getId()) {
		case R.id.layout_change_email:
			startChangeEmailActivity();
			break;
		case R.id.layout_change_password:
			startChangePasswordActivity();
			break;
		case R.id.layout_logout:
			handleLogout();
			break;
		case R.id.layout_delete_account:
			handleDeleteAccount();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
	@Override
	public void onCommandCompleted(Command command) {
		// Hides the progress shown by sendLogoutRequest or sendLeaveRequest, for every tag, before
		// the result is handled.
		AlertUtil.hideProgress();
		
		// getTag returns the value given to setTag when the request was built; an unknown tag is
		// ignored.
		switch (command.getTag()) {
		case CID_LOGOUT:
			handleLogoutCommand((JSONCommand) command);
			break;
		case CID_LEAVE:
			handleLeaveCommand((JSONCommand) command);
			break;
		}
	}
	@Override
	public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2) {
		
	}

	void startChangeEmailActivity() {
		Intent intent = new Intent(this, ChangeEmailActivity.class);
		startActivity(intent);
	}

	void startChangePasswordActivity() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}

	///////////////////////////////////////////////////////////////////////////////
	/// 로그아웃 처리 
	void handleLogout() {
		// Only the positive button sends the request; the cancel listener is null, so cancelling
		// sends nothing.
		AlertUtil.showAlertConfirm(this, true, getString(R.string.LOGOUT), getString(R.string.LOGOUT_ALERT_TEXT), getString(R.string.OK), getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendLogoutRequest();
					}
				}, null);
	}

	void sendLogoutRequest() {
		AlertUtil.showProgress(this);
		// Posts the device type and this device's token, and names this activity as the receiver
		// of the result.
		String url = Constants.getAPIUrl("member/logout");
		JSONCommand command = new JSONCommand(this, url);
		command.setTag(CID_LOGOUT);
		command.setOnCommandResult(this);
		command.addPostBodyVariable("type", Constants.DEVICE_TYPE);
		command.addPostBodyVariable("token", AppInfo.getInstance().getDeviceToken());
		command.execute();
	}

	void handleLogoutCommand(JSONCommand command) {
		// Clears the stored profile first, then launches MainActivity in a new task and finishes
		// this screen.
		MyProfile.getInstance().logout();
		startMainActivity();
		finish();
	}

	///////////////////////////////////////////////////////////////////////////////
	/// 계정삭제 처리 
	void handleDeleteAccount() {
		AlertUtil.showAlertConfirm(this, true, getString(R.string.DELETE_ACCOUNT), getString(R.string.DELETE_ACCOUNT_ALERT_TEXT), getString(R.string.DELETE), getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendLeaveRequest();
					}
				}, null);
	}
	
	/**
	 * Unlike logout, the leave request sends no body variables.
	 */
	void sendLeaveRequest() {
		AlertUtil.showProgress(this);
		String url = Constants.getAPIUrl("member/leave");
		JSONCommand command = new JSONCommand(this, url);
		command.setTag(CID_LEAVE);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	void handleLeaveCommand(JSONCommand command) {
		// A nonzero error code is a failure: the server's message is shown and the user stays
		// logged in.
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
		} else {
			// Logout and navigation wait until the user dismisses the confirmation alert.
			AlertUtil.showAlertOK(this, getString(R.string.ACCOUNT_HAS_BEEN_DELETED), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyProfile.getInstance().logout();
					startMainActivity();
					finish();
				}
			});
		}
	}
	
	void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK with NEW_TASK drops the existing task, so Back cannot return to this screen
		// after logout or deletion.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	@Override
	public void onEventDispatched(int eventId, Object param) {
		
	}
}
