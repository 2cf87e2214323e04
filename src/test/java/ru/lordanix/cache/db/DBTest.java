package ru.lordanix.cache.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.cache.dao.Dao;
import ru.lordanix.cache.dao.DaoManager;
import ru.lordanix.model.Attachment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    @Test
    public void savedModelLoadsBack() {
        Dao<AnimationPack> dao = DaoManager.createDao(AnimationPack.class, DB.getInstance().getDatabase());
        AnimationPack pack = new AnimationPack();
        pack.version = 3;
        pack.priceInDollars = 1.5f;
        pack.isPurchased = true;
        pack.name = "Cats";
        dao.save(pack);
        assertTrue(pack.id > 0);

        List<AnimationPack> loaded = dao.loadWhere("id=?", new String[]{String.valueOf(pack.id)}, null, null, null);
        assertEquals(1, loaded.size());
        AnimationPack back = loaded.get(0);
        assertEquals(3, back.version);
        assertEquals(1.5f, back.priceInDollars, 0);
        assertTrue(back.isPurchased);
        assertEquals("Cats", back.name);
        assertNull(back.description);

        // both of a chat's attachments are kept (id and chat_id make one key)
        Dao<Attachment> attachments = DaoManager.createDao(Attachment.class, DB.getInstance().getDatabase());
        for (long messageId = 1; messageId <= 2; messageId++) {
            Attachment attachment = new Attachment();
            attachment.chatId = 7;
            attachment.messageId = messageId;
            attachments.save(attachment);
        }
        assertEquals(2, attachments.loadWhere("chat_id=?", new String[]{"7"}, null, null, null).size());
    }
}
