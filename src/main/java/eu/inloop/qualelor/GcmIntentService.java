/*
 * Passes each push message to the application's GcmListener, which ends the wake lock.
 */
package eu.inloop.qualelor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // The name labels the worker thread on which onHandleIntent runs.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
        // Messages carrying data go to the application, which must release the wake lock through
        // WakeLockRelease.
        if (extras != null && !extras.isEmpty()) {
            ((GcmListener) getApplication()).onMessage(messageType, extras, new WakeLockRelease(intent));
        } else {
            // An empty message reaches no listener, so the wake lock taken by GcmBroadcastReceiver
            // ends here.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
