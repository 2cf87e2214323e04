/*
 * Sends the device's push registration id to the app's session endpoint on a background thread,
 * with the platform fixed to android, and records success in isOk.
 */
package ru.lordanix.qb;

import android.os.AsyncTask;

import retrofit.RetrofitError;

import ru.lordanix.rest.RestClient;

public class UploadGCMTokenTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = UploadGCMTokenTask.class.getSimpleName();

    /**
     * Stays false when the call throws RetrofitError; subclasses and classes in the same package
     * can read it after the task ends.
     */
    protected boolean isOk;
    private String registrationId;

    public UploadGCMTokenTask(String registrationId) {
        this.registrationId = registrationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            RestClient.getApiService().updateSession(registrationId, "android");
            isOk = true;
            // TODO: Сделать проверку на ошибки
        } catch (RetrofitError re) {
        }
        return null;
    }
}
