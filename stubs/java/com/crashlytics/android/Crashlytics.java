// Stand-in for the Crashlytics SDK (com.crashlytics.android.Crashlytics): logs instead of reporting.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user id " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email " + email);
    }
}
