// Stand-in for the QuickBlox SDK: a user's presence.
package com.quickblox.chat.model;

public class QBPresence {
    public enum Type { online, offline }

    private Integer userId;
    private Type type;

    public QBPresence(Integer userId, Type type) {
        this.userId = userId;
        this.type = type;
    }

    public Integer getUserId() {
        return userId;
    }

    public Type getType() {
        return type;
    }
}
