// Stand-in for the QuickBlox SDK: a failed request, with the backend's error strings.
package com.quickblox.core.exception;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class QBResponseException extends Exception {
    private final List<String> errors;

    public QBResponseException(String message) {
        this(Collections.singletonList(message));
    }

    public QBResponseException(List<String> errors) {
        super(TextUtils.join(", ", errors));
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }
}
