package ru.lordanix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lordanix.model.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class MessagesAdapterTest {

    private static ChatMessage message(long id, int senderId, ChatMessage.CellType type, long date) {
        ChatMessage m = new ChatMessage();
        m.id = id;
        m.messageId = "m" + id;
        m.senderId = senderId;
        m.cellType = type.getValue();
        m.body = "hello";
        m.dateSent = new Date(date);
        return m;
    }

    @Test
    public void rowsFollowTypeAndDirectionAndTheLoaderAsksOncePerRequest() {
        final int[] asked = {0};
        MessagesAdapter.MessagesListener listener = (MessagesAdapter.MessagesListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{MessagesAdapter.MessagesListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onLoadMoreData")) asked[0]++;
                    return null;
                });
        ChatMessage mine = message(1, 5, ChatMessage.CellType.CONTACT, 1000);
        ChatMessage theirs = message(2, 7, ChatMessage.CellType.TEXT, 2000);
        MessagesAdapter adapter = new MessagesAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(mine, theirs), 5, true, new Date(1000));
        adapter.setMessagesListener(listener);
        adapter.showLoader(true);
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));

        // newest first: the partner's text with its sender, then my contact marked read, then the loader
        assertEquals(3, adapter.getItemCount());
        MessagesAdapter.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(row, 0);
        assertEquals("hello", row.text.getText().toString());
        assertEquals(View.VISIBLE, row.userName.getVisibility());
        assertNull(row.contactAvatar);

        row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertNotNull(row.contactAvatar);
        assertEquals(View.GONE, row.userName.getVisibility());
        assertTrue(row.sentDate.getText().toString().endsWith("✓✓"));

        MessagesAdapter.ViewHolder loader = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.onBindViewHolder(loader, 2);
        adapter.onBindViewHolder(loader, 2);
        assertEquals(1, asked[0]);
        adapter.requestMoreData();
        adapter.onBindViewHolder(loader, 2);
        assertEquals(2, asked[0]);
    }
}
