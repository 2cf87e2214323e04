// Stand-in for the QuickBlox SDK: hands delivered and read marks of sent messages to its listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageStatusListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class QBMessageStatusesManager {
    private final Set<QBMessageStatusListener> listeners = new CopyOnWriteArraySet<>();

    public void addMessageStatusListener(QBMessageStatusListener listener) {
        listeners.add(listener);
    }

    void fire(boolean read, String messageId, String dialogId, Integer userId) {
        for (QBMessageStatusListener l : listeners) {
            if (read) {
                l.processMessageRead(messageId, dialogId, userId);
            } else {
                l.processMessageDelivered(messageId, dialogId, userId);
            }
        }
    }
}
