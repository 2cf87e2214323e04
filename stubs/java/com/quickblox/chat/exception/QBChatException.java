// Stand-in for the QuickBlox SDK: a chat message that could not be sent.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {
    public QBChatException(String message) {
        super(message);
    }
}
