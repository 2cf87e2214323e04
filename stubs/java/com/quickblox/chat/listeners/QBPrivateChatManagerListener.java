// Stand-in for the QuickBlox SDK: a private chat was made, here (createChat) or by an incoming message.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {
    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
