// Stand-in for the QuickBlox SDK: sign up, sign in, update and list users on the backend.
package com.quickblox.users;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

public class QBUsers {
    public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
        request("POST", "/users", user, callback);
    }

    /** Signs the session in by login and password. */
    public static void signIn(QBUser user, QBEntityCallback<QBUser> callback) {
        request("POST", "/login", user, callback);
    }

    /** Sets the fields that are not null. */
    public static void updateUser(QBUser user, QBEntityCallback<QBUser> callback) {
        request("PUT", "/users/" + user.getId(), user, callback);
    }

    /**
     * The params bundle is left untouched here, while the SDK fills it with paging details of the
     * answer, such as the total number of entries.
     */
    public static ArrayList<QBUser> getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder, Bundle params) throws QBResponseException {
        return QBHttp.call("GET", "/users?ids=" + TextUtils.join(",", ids) + builder.toQuery(), null,
                new TypeToken<ArrayList<QBUser>>() {}.getType());
    }

    private static void request(final String method, final String path, final QBUser user, QBEntityCallback<QBUser> callback) {
        QBHttp.async(new Callable<QBUser>() {
            @Override
            public QBUser call() throws Exception {
                return QBHttp.call(method, path, user, QBUser.class);
            }
        }, callback, true);
    }
}
