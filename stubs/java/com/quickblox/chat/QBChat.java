// Stand-in for the QuickBlox SDK: what private and group chats share (send, read marks, typing, listeners).
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBHttp;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class QBChat {
    final Set<QBMessageListener> messageListeners = new CopyOnWriteArraySet<>();
    final Set<QBIsTypingListener> typingListeners = new CopyOnWriteArraySet<>();

    public abstract String getDialogId();

    /** Adds the addressee (recipient or room) to a stanza. */
    abstract void address(JsonObject stanza);

    /** Queued; a failure reaches the message listeners' processError. */
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        // The message goes through QBChatService.send on the /chat/message path rather than over
        // the library's XMPP connection.
        QBChatService service = QBChatService.connected();
        message.setSenderId(service.getUser().getId());
        if (message.getDateSent() == 0) {
            message.setDateSent(System.currentTimeMillis() / 1000);
        }
        JsonObject stanza = QBHttp.GSON.toJsonTree(message).getAsJsonObject();
        address(stanza);
        service.send("/chat/message", stanza, this, message);
    }

    public void readMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        JsonObject stanza = new JsonObject();
        stanza.addProperty("message_id", message.getId());
        QBChatService.connected().send("/chat/read", stanza, null, null);
    }

    public void sendIsTypingNotification() throws XMPPException, SmackException.NotConnectedException {
        typing(true);
    }

    public void sendStopTypingNotification() throws XMPPException, SmackException.NotConnectedException {
        typing(false);
    }

    private void typing(boolean on) throws SmackException.NotConnectedException {
        JsonObject stanza = new JsonObject();
        stanza.addProperty("typing", on);
        address(stanza);
        QBChatService.connected().send("/chat/typing", stanza, null, null);
    }

    @SuppressWarnings("unchecked")
    void deliver(QBChatMessage message) {
        for (QBMessageListener l : messageListeners) {
            l.processMessage(this, message);
        }
    }

    @SuppressWarnings("unchecked")
    void fail(QBChatException error, QBChatMessage message) {
        for (QBMessageListener l : messageListeners) {
            l.processError(this, error, message);
        }
    }

    @SuppressWarnings("unchecked")
    void typing(Integer userId, boolean on) {
        for (QBIsTypingListener l : typingListeners) {
            if (on) {
                l.processUserIsTyping(this, userId);
            } else {
                l.processUserStopTyping(this, userId);
            }
        }
    }
}
