/*
 * Runs once at process start to set up global singletons and SDKs before any activity opens. App
 * info and logging come first, then the HTTP user agent, image loading, profile and resource data,
 * a temp-folder wipe, the Facebook SDK and the message manager.
 */
package kr.co.dalrino.starg;

import android.app.Application;

import app.pattern.HttpCommand;
import app.util.Logger;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.global.ResourceInfo;

public class AprilApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.getInstance().init(this);
        Logger.init(this, false);
        HttpCommand.setUserAgent(Constants.getUserAgent());

        Fresco.initialize(this);

        MyProfile.getInstance().init(this);
        ResourceInfo.getInstance().init(this);
        Constants.clearTempFolder();

        FacebookSdk.sdkInitialize(getApplicationContext());
        MessageMngr.getInstance().init();
    }

}
