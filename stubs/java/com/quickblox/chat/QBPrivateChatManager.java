// Stand-in for the QuickBlox SDK: private dialogs and the private chats, one per opponent.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBPrivateChatManager {
    final ConcurrentHashMap<Integer, QBPrivateChat> chats = new ConcurrentHashMap<>();
    private final Set<QBPrivateChatManagerListener> listeners = new CopyOnWriteArraySet<>();

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.add(listener);
    }

    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.remove(listener);
    }

    public QBPrivateChat getChat(int opponentId) {
        return chats.get(opponentId);
    }

    /** Fires chatCreated(chat, true), then adds listener (so the manager listeners' message listeners come first). */
    public QBPrivateChat createChat(int opponentId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = new QBPrivateChat(opponentId);
        chats.put(opponentId, chat);
        for (QBPrivateChatManagerListener l : listeners) {
            l.chatCreated(chat, true);
        }
        if (listener != null) {
            chat.addMessageListener(listener);
        }
        return chat;
    }

    /** The chat of an incoming message; a new one fires chatCreated(chat, false). */
    QBPrivateChat incoming(int opponentId) {
        QBPrivateChat chat = chats.get(opponentId);
        if (chat == null) {
            chats.put(opponentId, chat = new QBPrivateChat(opponentId));
            for (QBPrivateChatManagerListener l : listeners) {
                l.chatCreated(chat, false);
            }
        }
        return chat;
    }

    /** The existing dialog of the two users, or a new one. */
    public void createDialog(int opponentId, QBEntityCallback<QBDialog> callback) {
        final QBDialog dialog = new QBDialog();
        dialog.setType(QBDialogType.PRIVATE);
        ArrayList<Integer> occupants = new ArrayList<>();
        occupants.add(opponentId);
        dialog.setOccupantsIds(occupants);
        QBHttp.async(new Callable<QBDialog>() {
            @Override
            public QBDialog call() throws Exception {
                return QBHttp.call("POST", "/dialogs", dialog, QBDialog.class);
            }
        }, callback, true);
    }
}
