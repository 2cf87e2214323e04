// Stand-in for the Answers analytics SDK (com.crashlytics.android.answers.Answers): logs the events.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    /**
     * Built when the class loads, so getInstance works here without setup; the Answers SDK expects
     * Fabric to have been initialized with the Answers kit first.
     */
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.i(TAG, event.toString());
    }
}
