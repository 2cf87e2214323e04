/*
 * Shows a Toast for a failed QuickBlox session creation. If any error mentions a bad timestamp, it
 * shows a dedicated long message; otherwise it shows the generic failure text followed by all
 * errors joined with commas.
 */
package ru.lordanix.qb;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import ru.lordanix.R;

public class QBUtils {

    public static void handleCreateSessionError(Context context, List<String> errors) {
        if (errors != null && !errors.isEmpty()) {
            for (String error : errors) {
                // The match ignores case, and the first hit returns, so only the timestamp message
                // is shown.
                if (error.toLowerCase().contains("bad timestamp")) {
                    Toast.makeText(context, R.string.qb_error_wrong_timestamp, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        String text = context.getString(R.string.qb_failed_to_create_session) + ", "
                + (errors != null ? TextUtils.join(", ", errors) : "");
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
