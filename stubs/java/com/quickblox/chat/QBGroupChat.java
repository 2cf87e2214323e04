// Stand-in for the QuickBlox SDK: a group dialog's room; joined, it receives the room's messages, its own ones too (same id).
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.listeners.QBIsTypingListener;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;
import com.quickblox.core.exception.QBResponseException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;

import java.util.concurrent.Callable;

public class QBGroupChat extends QBChat {
    private final String roomJid;
    volatile boolean joined;

    QBGroupChat(String roomJid) {
        this.roomJid = roomJid;
    }

    /** The dialog id inside the room address "<app>_<dialog id>@<muc host>". */
    @Override
    public String getDialogId() {
        int from = roomJid.indexOf('_'), to = roomJid.indexOf('@');
        return from >= 0 && to > from ? roomJid.substring(from + 1, to) : null;
    }

    @Override
    void address(JsonObject stanza) {
        stanza.addProperty("dialog_id", getDialogId());
        stanza.addProperty("room_jid", roomJid);
    }

    public boolean isJoined() {
        return joined;
    }

    /** Past messages are never replayed (history comes from QBChatService.getDialogMessages). */
    public void join(final DiscussionHistory history, QBEntityCallback callback) {
        QBHttp.async(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                join(history);
                return null;
            }
        }, callback, false);
    }

    /**
     * This overload also ignores history, whereas in Smack's multi-user chat a DiscussionHistory
     * sets how many past messages the room sends on join.
     */
    public void join(DiscussionHistory history) throws XMPPException, SmackException {
        QBChatService.connected();
        JsonObject stanza = new JsonObject();
        address(stanza);
        try {
            QBHttp.call("POST", "/chat/join", stanza, JsonObject.class);
        } catch (QBResponseException e) {
            throw new SmackException(e.getMessage());
        }
        joined = true;
    }

    public void leave() throws XMPPException, SmackException.NotConnectedException {
        QBChatService service = QBChatService.connected();
        joined = false;
        JsonObject stanza = new JsonObject();
        address(stanza);
        service.send("/chat/leave", stanza, null, null);
    }

    public void addMessageListener(QBMessageListener<QBGroupChat> listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(QBMessageListener<QBGroupChat> listener) {
        messageListeners.remove(listener);
    }

    public void addIsTypingListener(QBIsTypingListener<QBGroupChat> listener) {
        typingListeners.add(listener);
    }

    public void removeIsTypingListener(QBIsTypingListener<QBGroupChat> listener) {
        typingListeners.remove(listener);
    }
}
