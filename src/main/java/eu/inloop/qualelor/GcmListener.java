/*
 * Callbacks for a new registration id and for each incoming message with its wake lock handle.
 */
package eu.inloop.qualelor;

import android.os.Bundle;

/**
 * Interface for communicating about received message and registrationId.
 */
public interface GcmListener {

    void sendRegistrationIdToBackend(String registrationId);

    void onMessage(String messageType, Bundle data, WakeLockRelease wakeLock);
}
