/*
 * Maps one row of the attachments table, keyed by id and chat_id together, pointing through
 * messageId to a chat_messages row and recording the sender's id.
 */
package ru.lordanix.model;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.ForeignKey;
import ru.lordanix.cache.dao.annotation.Table;

/**
 * Model of attachment, linked to a row of the chat_messages table.
 */
@Table (name = "attachments")
public class Attachment {
    @Column(name = "id", primaryKey = true, type = 5)
    public long id;

    @Column(name = "chat_id", primaryKey = true, type = 5)
    public long chatId;

    @Column(name = "message_id", type = 5)
    @ForeignKey(columnName = "id", tableName = "chat_messages")
    public long messageId;

    @Column(name = "sender_id", type = 0)
    public int senderId;
}
