// Stand-in for the Answers analytics SDK's LoginEvent (com.crashlytics.android.answers).
package com.crashlytics.android.answers;

public class LoginEvent {
    private String method;

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    public String toString() {
        return "login method=" + method;
    }
}
