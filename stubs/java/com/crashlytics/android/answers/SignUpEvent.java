// Stand-in for the Answers analytics SDK's SignUpEvent (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

public class SignUpEvent {
    @Override
    public String toString() {
        return "sign up";
    }
}
