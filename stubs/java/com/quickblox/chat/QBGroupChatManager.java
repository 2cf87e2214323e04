// Stand-in for the QuickBlox SDK: group dialogs and their rooms, one per room address.
package com.quickblox.chat;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBHttp;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class QBGroupChatManager {
    final ConcurrentHashMap<String, QBGroupChat> rooms = new ConcurrentHashMap<>();

    /** The room of that address (the same object on every call). */
    public synchronized QBGroupChat createGroupChat(String roomJid) {
        QBGroupChat room = rooms.get(roomJid);
        if (room == null) {
            rooms.put(roomJid, room = new QBGroupChat(roomJid));
        }
        return room;
    }

    /** Name, photo and occupants from dialog; the current user is added to the occupants. */
    public void createDialog(final QBDialog dialog, QBEntityCallback<QBDialog> callback) {
        QBHttp.async(new Callable<QBDialog>() {
            @Override
            public QBDialog call() throws Exception {
                return QBHttp.call("POST", "/dialogs", dialog, QBDialog.class);
            }
        }, callback, true);
    }
}
