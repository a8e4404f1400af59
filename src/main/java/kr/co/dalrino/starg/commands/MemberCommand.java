/*
 * Fetches the member's profile from the member/profile endpoint and, on success, stores the
 * response body in the MyProfile singleton before calling Fire. The error code, message and
 * network flag are copied from the JSON request so listeners, such as LoginCommand, can read them
 * after completion.
 */
package kr.co.dalrino.starg.commands;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.pattern.SimpleCommand;

import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;

public class MemberCommand extends SimpleCommand implements Command.OnCommandCompletedListener {

    JSONCommand command;
    String errorMsg;
    boolean isNetworkError;

    public MemberCommand() {

    }

    @Override
    public void execute() {
        command = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("member/profile"));
        command.addPostBodyVariable("version", "2");
        command.setOnCommandResult(this);
        command.execute();
    }

    @Override
    public void cancel() {
        if (command != null) {
            command.cancel();
        }

        command = null;
    }

    @Override
    public void onCommandCompleted(Command command) {
        JSONCommand cmd = (JSONCommand) command;
        errorCode = cmd.getErrorCode();
        errorMsg = cmd.getErrorMsg();
        isNetworkError = cmd.isNetworkError();

        // Profile data is stored only when errorCode is 0, but Fire is called either way, so
        // listeners must check the error fields themselves.
        if (errorCode == 0) {
            MyProfile.getInstance().setMemberInfo(cmd.getBody());
        }

        Fire();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }
}
