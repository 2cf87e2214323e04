// Stand-in for the QuickBlox SDK: typing notifications of a chat (main thread).
package com.quickblox.chat.listeners;

public interface QBIsTypingListener<T> {
    void processUserIsTyping(T chat, Integer senderId);

    void processUserStopTyping(T chat, Integer senderId);
}
