// Stand-in for the Facebook SDK's LoginManager: a login signs in the account a test set with
// FacebookSdk.setTestAccount and answers the callback registered last; with no account it is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Unlike the Facebook SDK, this opens no login screen and ignores the activity, the
     * permissions and the CallbackManager; the result is posted straight to the last registered
     * callback.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject account = FacebookSdk.getTestAccount();
                if (account == null) {
                    if (target != null)
                        target.onCancel();
                    return;
                }
                String id = account.optString("id");
                AccessToken token = new AccessToken("fbtoken-" + id, id);
                AccessToken.setCurrentAccessToken(token);
                if (target != null)
                    target.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
