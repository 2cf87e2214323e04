/*
 * Retrofit error hook for the main API that turns any HTTP 401 into a forced logout. It logs an
 * Answers event, shows a Toast on the main thread, clears the saved token and user, logs out of
 * chat and restarts StartActivity in a fresh task. Every error, 401 or not, is returned unchanged,
 * so the caller still receives the RetrofitError.
 */
package ru.lordanix.rest.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.quickblox.users.model.QBUser;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.App;
import ru.lordanix.R;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.qb.ChatService;
import ru.lordanix.utils.Prefs;

public class CustomErrorHandler implements ErrorHandler {
    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        // Errors with no response, or with any other status, go straight to the return.
        if (r != null && r.getStatus() == 401) {
            Context ctx = App.getContext();

            QBUser user = Prefs.with(ctx).getUser();

            Answers.getInstance().logCustom(new CustomEvent("RETROFIT_401")
                    .putCustomAttribute("url", r.getUrl())
                    .putCustomAttribute("id", (user != null ? String.valueOf(user.getId()) : "null")));

            // handleError can run on the caller's background thread for blocking calls, so the
            // Toast is posted to the main looper.
            Handler refresh = new Handler(ctx.getMainLooper());
            refresh.post(new Runnable() {
                @Override
                public void run(){
                    Toast.makeText(App.getContext(), R.string.retrofit_401_error, Toast.LENGTH_LONG).show();
                }
            });
            // The token and saved user are removed and applied before the chat logout and the
            // restart of StartActivity.
            Prefs prefs = Prefs.with(ctx, true);
            prefs.remove(Prefs.TOKEN);
            prefs.saveUser(null);
            prefs.apply();
            ChatService.getInstance().logout();
            Intent intent = new Intent(App.getContext(), StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);//очищает стек
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//запуск вне activity требует новой задачи
            App.getContext().startActivity(intent);

        }
        return cause;
    }
}
