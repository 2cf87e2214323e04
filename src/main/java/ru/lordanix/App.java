/*
 * Application object created before any screen. onCreate installs the shared Picasso with the
 * app's own downloader. The object also serves as the GcmListener that the push classes cast the
 * application to. It sends the registration id to the server through RestClient and turns pushed
 * messages into notifications that open MainActivity. getContext hands out the application context
 * it keeps.
 */
package ru.lordanix;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import eu.inloop.qualelor.GcmListener;
import eu.inloop.qualelor.WakeLockRelease;

import retrofit.RetrofitError;

import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.rest.RestClient;

public class App extends Application implements GcmListener {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
        // images go through the app's own downloader and its disk cache
        if (PicassoCustomDownloader.getInstance() == null) {
            // Picasso accepts only one singleton instance, so it is installed only while the
            // custom downloader has not been created yet.
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(PicassoCustomDownloader.initInstance(this)).build());
        }
    }

    @Override
    public void sendRegistrationIdToBackend(String registrationId) {
        try {
            RestClient.getApiService().updateSession(registrationId, "android");
        } catch (RetrofitError e) {
            e.printStackTrace();
        }
    }

    /**
     * A push message becomes a notification that opens the chat (or the chat with the sender).
     */
    @Override
    public void onMessage(String type, Bundle data, WakeLockRelease wakeLock) {
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(type)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String dialogId = data.getString("dialog_id");
            if (dialogId != null) {
                intent.putExtra("dialog_id", dialogId);
            } else {
                intent.putExtra("gcm_bundle", data);
            }
            // One id per dialog, or per phone number when there is no dialog, is both the
            // notification id and the request code. A new push therefore replaces that
            // conversation's notification, and FLAG_UPDATE_CURRENT refreshes its extras. With
            // neither value the text "null" is hashed.
            int id = String.valueOf(dialogId != null ? dialogId : data.getString("phone_number")).hashCode();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_chat)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(data.getString("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
        }
        // Released for every push type, because GcmIntentService leaves the wake lock to this
        // method.
        wakeLock.release();
    }
}
