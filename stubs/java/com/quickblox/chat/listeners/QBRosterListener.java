// Stand-in for the QuickBlox SDK: roster entries and presence changes (main thread).
package com.quickblox.chat.listeners;

import com.quickblox.chat.model.QBPresence;

import java.util.Collection;

public interface QBRosterListener {
    void entriesDeleted(Collection<Integer> userIds);

    void entriesAdded(Collection<Integer> userIds);

    void entriesUpdated(Collection<Integer> userIds);

    void presenceChanged(QBPresence presence);
}
