/*
 * Keeps the intent that started the wakeful work, so a message handler can end the wake lock
 * later, once its own background work is done.
 */
package eu.inloop.qualelor;

import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * When the message reaches your app, the device wakes up briefly to process the message
 * and then goes back to sleep. If your message results in longer-running work such as a
 * network request to download data from your server, you want to keep the device awake
 * until you finish processing the message. You hold onto a wake lock from the GCM receiver
 * so that the operating system doesn't turn the device off the minute that your BroadcastReceiver
 * .onReceive returns. If the onReceive handler passes the work off to a background service
 * and then returns, the system can turn the device back off while that service runs.
 */
public class WakeLockRelease {

    private final Intent mWakefulIntent;

    /**
     * Package-private, so only code in this package creates the handle and passes in the intent
     * that carries the wake lock.
     */
    WakeLockRelease(Intent wakefulIntent) {
        mWakefulIntent = wakefulIntent;
    }

    /**
     * Call this once the message has been handled, since the wake lock tied to the intent is held
     * until then.
     */
    public void release() {
        WakefulBroadcastReceiver.completeWakefulIntent(mWakefulIntent);
    }
}
