// Stand-in for the QuickBlox SDK: the one-to-one chat with an opponent.
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;

public class QBPrivateChat extends QBChat {
    private final int opponentId;

    QBPrivateChat(int opponentId) {
        this.opponentId = opponentId;
    }

    /** Null: one private dialog per pair of users, so messages of any dialog id are this chat's. */
    @Override
    public String getDialogId() {
        return null;
    }

    @Override
    void address(JsonObject stanza) {
        stanza.addProperty("recipient_id", opponentId);
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener<QBPrivateChat> listener) {
        messageListeners.remove(listener);
    }

    public void addIsTypingListener(QBIsTypingListener<QBPrivateChat> listener) {
        typingListeners.add(listener);
    }

    public void removeIsTypingListener(QBIsTypingListener<QBPrivateChat> listener) {
        typingListeners.remove(listener);
    }

    /** Drops the chat from its manager; an incoming message makes a new one. */
    public void close() {
        messageListeners.clear();
        typingListeners.clear();
        QBChatService.getInstance().privateChatManager.chats.remove(opponentId, this);
    }
}
