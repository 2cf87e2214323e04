// Stand-in for the QuickBlox SDK: a backend session.
package com.quickblox.auth.model;

public class QBSession {
    private String token;

    public String getToken() {
        return token;
    }
}
