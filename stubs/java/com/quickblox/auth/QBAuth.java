// Stand-in for the QuickBlox SDK: opens a backend session; later requests carry its token.
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;

import java.util.concurrent.Callable;

public class QBAuth {
    public static void createSession(QBEntityCallback<QBSession> callback) {
        QBHttp.async(new Callable<QBSession>() {
            @Override
            public QBSession call() throws Exception {
                QBSession session = QBHttp.call("POST", "/session", null, QBSession.class);
                QBHttp.token = session.getToken();
                return session;
            }
        }, callback, true);
    }
}
