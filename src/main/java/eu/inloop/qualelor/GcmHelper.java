/*
 * Registers the app for push messages once, keeps the registration id and hands it on.
 */
package eu.inloop.qualelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmHelper {

    private static final String PREFS_NAME = "qualelor_gcm";
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * In the background registers when no registration id is stored yet, stores the new id, and
     * hands the id to the application's {@link GcmListener}, so each new session gets it.
     */
    public static void init(Activity activity) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String registrationId = getRegistrationId(context);
                    if (registrationId.isEmpty()) {
                        String senderId = context.getString(qualelor.R.string.qualelor_sender_id);
                        registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
                        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
                    }
                    ((GcmListener) context).sendRegistrationIdToBackend(registrationId);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "GCM registration").start();
    }

    /**
     * @return the stored registration id, or an empty string when there is none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
