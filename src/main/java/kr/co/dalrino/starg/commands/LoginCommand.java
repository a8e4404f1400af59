/*
 * Logs a member in by posting credentials and device details to the member/login endpoint,
 * optionally chaining a profile request before reporting completion. Callers fill the credentials
 * with a setLoginData overload or setLoginDataWithAutoLogin, then call execute, and the class
 * listens to its own sub-commands, telling them apart by tag. On a successful login the
 * credentials and response body are stored in the MyProfile singleton. The error code, message and
 * network flag seen by listeners come from whichever sub-command finished last.
 */
package kr.co.dalrino.starg.commands;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.pattern.SimpleCommand;
import app.util.TextUtil;

import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;

public class LoginCommand extends SimpleCommand implements Command.OnCommandCompletedListener {

    /**
     * The sub-command in flight: first the login request, later the profile request, so cancel
     * always reaches whichever one is running.
     */
    SimpleCommand command;

    String email;
    /**
     * Holds the password for Email login or the access token for any other login type.
     */
    String passwordOrToken;
    String errorMsg;
    MyProfile.LoginType loginType;
    boolean isNetworkError;

    boolean includeProfileRequest;


    /**
     * Tags set on the sub-commands so onCommandCompleted can route each result; the two values
     * must stay different.
     */
    final int CID_LOGIN = 1;
    final int CID_PROFILE = 2;

    public LoginCommand(boolean includeProfileRequest) {
        this.includeProfileRequest = includeProfileRequest;
    }

    public void setLoginData(String email, String password) {
        loginType = MyProfile.LoginType.Email;
        this.email = email;
        this.passwordOrToken = password;
    }

    /**
     * Only the type and token are stored; email keeps any earlier value but execute does not send
     * it for non-Email types.
     */
    public void setLoginData(MyProfile.LoginType loginType, String accessToken) {
        this.loginType = loginType;
        this.passwordOrToken = accessToken;
    }

    /**
     * Returns false and changes nothing when auto-login is off; otherwise copies the saved type
     * and credentials from MyProfile and returns true.
     */
    public boolean setLoginDataWithAutoLogin() {
        if (!MyProfile.getInstance().isAutoLoginEnabled())
            return false;

        MyProfile.LoginType loginType = MyProfile.getInstance().getLoginType();
        if (loginType == MyProfile.LoginType.Email) {
            setLoginData(MyProfile.getInstance().getEmail(), MyProfile.getInstance().getPassword());
        } else {
            setLoginData(MyProfile.getInstance().getLoginType(), MyProfile.getInstance().getToken());
        }

        return true;
    }

    @Override
    public void execute() {
        JSONCommand jsonCommand = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("member/login"));
        // Every non-Email type sends its token as facebook_token; a null loginType also lands in
        // this branch.
        if(loginType==MyProfile.LoginType.Email) {
            jsonCommand.addPostBodyVariable("email", email);
            jsonCommand.addPostBodyVariable("password", passwordOrToken);
        } else {
            jsonCommand.addPostBodyVariable("facebook_token", passwordOrToken);
        }
        jsonCommand.addPostBodyVariable("device_type", Constants.DEVICE_TYPE);
        // The device_token field is left out when no device token has been recorded.
        if(!TextUtil.isEmpty(AppInfo.getInstance().getDeviceToken()))
            jsonCommand.addPostBodyVariable("device_token", AppInfo.getInstance().getDeviceToken());
        jsonCommand.addPostBodyVariable("device_country", Constants.getCountryCode());
        jsonCommand.addPostBodyVariable("device_lang", Constants.getLanguageCode());
        jsonCommand.setOnCommandResult(this);
        jsonCommand.setTag(CID_LOGIN);
        jsonCommand.execute();

        command = jsonCommand;
    }

    @Override
    public void cancel() {
        if (command != null)
            command.cancel();

        command = null;
    }

    @Override
    public void onCommandCompleted(Command command) {
        // A tag other than the two known ids is ignored, and in that case Fire is not called.
        int tag = command.getTag();
        switch (tag) {
            case CID_LOGIN: {
                handleLoginCommand((JSONCommand)command);
            } break;
            case CID_PROFILE: {
                handleProfileCommand((MemberCommand)command);
            } break;
        }
    }

    void handleLoginCommand(JSONCommand command) {
        errorCode = command.getErrorCode();
        errorMsg = command.getErrorMsg();
        isNetworkError = command.isNetworkError();

        // Credentials are saved only when errorCode is 0, i.e. after the server accepted them.
        if (errorCode == 0) {
            if (loginType == MyProfile.LoginType.Email) {
                MyProfile.getInstance().setLoginInfo(email, passwordOrToken);
            } else {
                MyProfile.getInstance().setLoginInfo(loginType, passwordOrToken);
            }
            MyProfile.getInstance().setLoginData(command.getBody());

            // With includeProfileRequest set, completion waits for the profile request, whose
            // error fields then replace the login's.
            if (!includeProfileRequest) {
                Fire();
            } else {
                sendProfileRequest();
            }
        } else {
            Fire();
        }
    }

    @Override
    public void Fire() {
        super.Fire();

        // Because Fire is overridden, every completion path, login-only or after the profile
        // request, reloads messages when errorCode is 0; super.Fire is called before the reload.
        if (errorCode == 0) {
            MessageMngr.getInstance().reload(AppInfo.getInstance().getContext());
        }
    }

    void handleProfileCommand(MemberCommand command) {
        errorCode = command.getErrorCode();
        errorMsg = command.getErrorMsg();
        isNetworkError = command.isNetworkError();

        Fire();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Replacing command here lets cancel stop the profile request rather than the finished login
     * request.
     */
    void sendProfileRequest() {
        command = new MemberCommand();
        command.setOnCommandResult(this);
        command.setTag(CID_PROFILE);
        command.execute();
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }
}
