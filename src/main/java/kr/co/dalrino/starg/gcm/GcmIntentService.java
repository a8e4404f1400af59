package kr.co.dalrino.starg.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles, on a worker thread, a dismissed notification (clears its count if it was the latest of
 * its key) and an incoming push message (shown through PushNotiManager).
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to act on, so it is ignored.
        if (intent == null)
            return;

        // Dismissals come from the notification's delete action. Anything else must be a GCM data
        // message, so send-error and deleted-messages notices are dropped.
        if (PushNotiManager.ACTION_DELETE_NOTIFICATION.equals(intent.getAction())) {
            // key, cmd and idx are read as sent; any that is missing arrives as null.
            PushNotiManager.removeNotificationCount(this, intent.getStringExtra("key"), intent.getStringExtra("cmd"), intent.getStringExtra("idx"));

        } else if (intent.getExtras() != null
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(this).getMessageType(intent))) {
            PushNotiManager.newProcessPushNotiMessage(this, intent);
        }
    }
}
