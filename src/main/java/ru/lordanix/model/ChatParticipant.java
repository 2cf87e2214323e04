/*
 * Links a user id to a local chat row through chatId. Chat creates these from dialog occupants or
 * from parceled id arrays.
 */
package ru.lordanix.model;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.ForeignKey;
import ru.lordanix.cache.dao.annotation.Table;

/**
 * Model class to store group chat participants.
 */
@Table(name = "chat_participant")
public class ChatParticipant {
    @Column(name = "chat_id", type = 5)
    @ForeignKey(columnName = "id", tableName = "chats")
    public long chatId;

    @Column(name = "user_id", notNull = true, type = 0)
    public int qbloxUserId;
}
