// Stand-in for GCM's delivery receiver: takes a com.google.android.c2dm.intent.RECEIVE broadcast
// and starts the app's service that declares that action with the push's action and extras (GCM's
// category stays behind: the service's filter names none).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction()).putExtras(intent);
        service.setPackage(context.getPackageName());
        // No wake lock is held while the service starts, unlike GCM's receiver, which is a
        // WakefulBroadcastReceiver.
        context.startService(service);
    }
}
