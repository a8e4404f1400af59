package kr.co.dalrino.starg.controls;

import android.content.Intent;
import android.os.Bundle;

import app.util.FacebookUtil;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import kr.co.dalrino.starg.global.MyProfile;

/**
 * Base of the screens that sign in with an SNS account (Facebook). The result goes to
 * handleSNSLoginSuccess with the access token, or to handleSNSLoginFailed.
 */
public abstract class SNSBaseActivity extends BaseActivity {

    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One manager per activity instance. onActivityResult hands the login result to it.
        callbackManager = CallbackManager.Factory.create();
    }

    protected abstract void handleSNSLoginSuccess(MyProfile.LoginType loginType, String accessToken);

    protected abstract void handleSNSLoginFailed(boolean isCancel);

    /**
     * Signs in again with the stored login type. A Facebook token still held is reused; otherwise the
     * Facebook login runs. Types with no SDK here (Kakao, Naver) fail.
     */
    protected void reloginSNSAccount() {
        // Only Facebook can be signed in here; any other stored type fails with isCancel false.
        if (MyProfile.getInstance().getLoginType() != MyProfile.LoginType.Facebook) {
            handleSNSLoginFailed(false);
            return;
        }

        // A held token that has not expired is reused without showing any login UI.
        if (FacebookUtil.isFacebookOpen() && !FacebookUtil.isAccessTokenExpired()) {
            handleSNSLoginSuccess(MyProfile.LoginType.Facebook, FacebookUtil.getAccessToken());
            return;
        }

        // Registered right before each login, so the result comes back to this screen.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Only the token string is passed on.
                handleSNSLoginSuccess(MyProfile.LoginType.Facebook, result.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                // A cancel reports isCancel true; an error reports false.
                handleSNSLoginFailed(true);
            }

            @Override
            public void onError(FacebookException error) {
                handleSNSLoginFailed(false);
            }
        });
        // The join screen asks the Graph API for email, birthday and gender.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must run for every result, so the Facebook login result reaches the callback registered
        // in reloginSNSAccount().
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Always passed on, so fragments started for a result get theirs.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
