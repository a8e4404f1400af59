/*
 * Handles the broadcast for a scheduled local notification: it clears the stored record for the
 * intent's category, drops HEART alerts while isLifeCharge reports true, and otherwise shows the
 * notification built from the intent's data Bundle through PushNotiManager.
 */
package kr.co.dalrino.starg.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.co.dalrino.starg.gcm.PushNotiManager;

public class NotiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String category = intent.getStringExtra("category");
            AppInfo.getInstance().cancelNotificationWithCategory(category, false, true);

            if (category.equals("HEART") && (AppInfo.getInstance().isLifeCharge() == true)) {
                return;
            }

            Bundle data = intent.getBundleExtra("data");
            PushNotiManager.notificationWithNotiInfo(context, data);
        }
    }

}
