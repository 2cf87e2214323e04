// Stand-in for the QuickBlox SDK: the current user's contact list with the contacts' presence.
package com.quickblox.chat;

import com.google.gson.JsonObject;
import com.quickblox.chat.listeners.QBRosterListener;
import com.quickblox.chat.model.QBPresence;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBRoster {
    final Map<Integer, QBPresence> entries = new ConcurrentHashMap<>();
    private final Set<QBRosterListener> listeners = new CopyOnWriteArraySet<>();

    /** Null for a user who is not in the roster. */
    public QBPresence getPresence(int userId) {
        return entries.get(userId);
    }

    public boolean contains(int userId) {
        return entries.containsKey(userId);
    }

    /** Asks the backend for the user's presence again. */
    public void subscribe(int userId) throws SmackException.NotConnectedException {
        add(userId);
    }

    /**
     * groups is ignored by this stub; in Smack's roster the groups name the roster groups that the
     * new entry is put in.
     */
    public void createEntry(int userId, String[] groups) throws XMPPException, SmackException.NotLoggedInException,
            SmackException.NoResponseException, SmackException.NotConnectedException {
        if (!entries.containsKey(userId)) {
            entries.put(userId, new QBPresence(userId, QBPresence.Type.offline));
            for (QBRosterListener l : listeners) {
                l.entriesAdded(Collections.singleton(userId));
            }
        }
        add(userId);
    }

    private void add(int userId) throws SmackException.NotConnectedException {
        JsonObject stanza = new JsonObject();
        stanza.addProperty("user_id", userId);
        QBChatService.connected().send("/chat/roster", stanza, null, null);
    }

    public void addRosterListener(QBRosterListener listener) {
        listeners.add(listener);
    }

    public void removeRosterListener(QBRosterListener listener) {
        listeners.remove(listener);
    }

    void update(QBPresence presence) {
        entries.put(presence.getUserId(), presence);
        for (QBRosterListener l : listeners) {
            l.presenceChanged(presence);
        }
    }
}
