/*
 * Saves two attachments of the same chat through the generic DAO over the app's shared database,
 * differing only in message id. It then checks that a query on chat_id returns both of them.
 */
package ru.lordanix.cache.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lordanix.cache.dao.Dao;
import ru.lordanix.cache.dao.DaoManager;
import ru.lordanix.model.Attachment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    @Test
    public void attachmentsOfOneChatAreAllKept() {
        // both of a chat's attachments are kept (id and chat_id make one key)
        Dao<Attachment> attachments = DaoManager.createDao(Attachment.class, DB.getInstance().getDatabase());
        for (long messageId = 1; messageId <= 2; messageId++) {
            Attachment attachment = new Attachment();
            attachment.chatId = 7;
            attachment.messageId = messageId;
            attachments.save(attachment);
        }
        // The chat id is bound as a string to the single placeholder in the where clause.
        assertEquals(2, attachments.loadWhere("chat_id=?", new String[]{"7"}, null, null, null).size());
    }
}
