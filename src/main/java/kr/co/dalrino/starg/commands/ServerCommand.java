/*
 * Checks the server's status for this app build and, when needed, refreshes resource data before
 * reporting completion. execute posts the device type, store and installed version code to
 * etc/server, and the reply's status picks a maintenance alert, an update prompt, a terminated
 * alert, or a direct move to the resource check. The resource check compares the server's resource
 * version with the stored one and fetches etc/resource only when they differ. Fire follows on each
 * handled path, some only after the user taps a dialog button, and isNeedFinish tells the caller
 * whether to close.
 */
package kr.co.dalrino.starg.commands;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.pattern.SimpleCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.ResourceInfo;

import org.json.JSONObject;

public class ServerCommand extends SimpleCommand implements Command.OnCommandCompletedListener {

    JSONCommand command;
    String errorMsg;
    /**
     * Set to true before Fire on the maintenance, accepted-update and terminated paths; nothing
     * here sets it back to false.
     */
    boolean needFinish;
    boolean isNetworkError;
    /**
     * Resource version from the server reply, kept between the two requests so checkResourceUpdate
     * and handleResourceCommand can use it.
     */
    int resVersion;
    BaseActivity activity;

    final int CID_SERVER = 1;
    final int CID_RESOURCE = 2;

    public ServerCommand(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        // Falls back to "0" when the app's own package info cannot be read, so the request is
        // still sent.
        String appVersion = "0";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        command = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("etc/server"));
        command.addPostBodyVariable("device", Constants.DEVICE_TYPE);
        command.addPostBodyVariable("store", Constants.getStore());
        command.addPostBodyVariable("version", appVersion);
        command.setOnCommandResult(this);
        command.setTag(CID_SERVER);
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
        int tag = command.getTag();
        switch (tag) {
            case CID_SERVER:
                handleServerCommand((JSONCommand) command);
                break;

            case CID_RESOURCE:
                handleResourceCommand((JSONCommand) command);
                break;
        }
    }

    void handleServerCommand(JSONCommand command) {
        errorCode = command.getErrorCode();
        errorMsg = command.getErrorMsg();
        isNetworkError = command.isNetworkError();
        if (errorCode == 0) {
            JSONObject serverObj = JSONUtil.getJsonObject(command.getBody(), "server");

            String status = JSONUtil.getJsonString(serverObj, "status");

            // A missing beta field defaults to 0, which turns beta mode off.
            MyProfile.getInstance().setBeta(JSONUtil.getJsonInt(serverObj, "beta", 0) != 0);
            final String appUrl = JSONUtil.getJsonString(serverObj, "url");
            // A missing resource field gives 0; if the stored version is also 0, no resource
            // request is made.
            this.resVersion = JSONUtil.getJsonInt(serverObj, "resource", 0);

            Context context = AppInfo.getInstance().getContext();
            if ("maintenance".equals(status)) {
                String message = context.getString(R.string.MAINTENANCE);
                // Fire is called only from this OK handler, after needFinish is set, so completion
                // waits for the user's tap.
                AlertUtil.showAlertOK(activity, false, message, context.getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        needFinish = true;
                        Fire();
                    }

                });

            } else if ("update".equals(status)) {
                String message = context.getString(R.string.UPDATE);
                // Accepting opens the store link and finishes; declining carries on with the
                // resource check as if the status were normal.
                AlertUtil.showAlertConfirm(activity, true, message, context.getString(R.string.OK), context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMarket(appUrl);
                        needFinish = true;
                        Fire();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkResourceUpdate();
                    }
                });

            } else if ("terminated".equals(status)) {
                String message = AppInfo.getInstance().getContext().getString(R.string.TERMINATED);
                AlertUtil.showAlertOK(activity, false, message, context.getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMarket(appUrl);
                        needFinish = true;
                        Fire();
                    }
                });

            } else {
                // Any other status, including a missing one, goes straight to the resource check.
                checkResourceUpdate();
            }
        } else {
            Fire();
        }
    }

    void startMarket(String url) {
        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
        marketLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        marketLaunch.setData(Uri.parse(url));
        // Launch failures, such as no app able to handle the URL, are logged and swallowed so the
        // caller still reaches Fire.
        try {
            activity.startActivity(marketLaunch);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void handleResourceCommand(JSONCommand command) {
        errorCode = command.getErrorCode();
        errorMsg = command.getErrorMsg();
        isNetworkError = command.isNetworkError();

        if (errorCode == 0) {
            // The server's version is handed over with the body; on an error the stored resources
            // are left unchanged and Fire still runs.
            ResourceInfo.getInstance().updateResourceData(activity, resVersion, command.getBody());
        }

        Fire();
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    void sendResourceRequest() {
        command = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("etc/resource"));
        command.addPostBodyVariable("version", "2");
        command.setOnCommandResult(this);
        command.setTag(CID_RESOURCE);
        command.execute();
    }

    public boolean isNetworkError() {
        return isNetworkError;
    }

    void checkResourceUpdate() {
        int currentResVersion = ResourceInfo.getInstance().getResVersion();
        // Any difference triggers a download, newer or older: stored 3 with server 5 fetches, and
        // so does stored 5 with server 3; equal versions go straight to Fire.
        if (currentResVersion != resVersion) {
            sendResourceRequest();
        } else {
            Fire();
        }
    }

    public boolean isNeedFinish() {
        return needFinish;
    }
}
