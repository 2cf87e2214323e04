/*
 * Single shared wrapper over QBChatService. login reads the stored user from Prefs. On success or
 * reconnection, onLoggedIn attaches the private chat listener, joins the cached group rooms,
 * broadcasts ACTION_LOGGED_IN and resends unsent messages on a new thread. Incoming messages reach
 * processMessage from private chats and joined rooms, are stored in ChatCache and announced by
 * local broadcast; delivery and read marks take the same path. isLoggingIn blocks overlapping
 * logins and is cleared by each login callback and by logout.
 */
package ru.lordanix.qb;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quickblox.chat.QBChat;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChat;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.QBRoster;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBMessageStatusListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.App;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ChatParticipant;
import ru.lordanix.rest.RestClient;
import ru.lordanix.utils.Prefs;

/**
 * singleton, the chat connection: login of the stored user, incoming messages and their marks
 */
public class ChatService implements QBPrivateChatManagerListener, QBMessageListener, QBMessageStatusListener {

    /** Local broadcasts that BaseActivity and AbsFragment turn into onLoggedInQB/onLoggedOutQB. */
    public static final String ACTION_LOGGED_IN = "qb_logged_in";
    public static final String ACTION_LOGGED_OUT = "qb_logged_out";

    /**
     * Created eagerly when the class loads, so the constructor registers the status and connection
     * listeners once per process.
     */
    private static ChatService instance = new ChatService();

    /**
     * Set before the asynchronous login call and cleared in both callbacks, so a second login
     * request while one is pending returns early.
     */
    private boolean isLoggingIn;

    private ChatService() {
        QBChatService.getInstance().getMessageStatusesManager().addMessageStatusListener(this);
        QBChatService.getInstance().addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                // Only broadcasts logout; isLoggingIn and the listeners set in onLoggedIn are left
                // as they are.
                broadcast(new Intent(ACTION_LOGGED_OUT));
            }

            @Override
            public void reconnectionSuccessful() {
                // A reconnect repeats the whole login follow-up, including rejoining rooms and
                // resending pending messages.
                onLoggedIn();
            }
        });
    }

    public static ChatService getInstance() {
        return instance;
    }

    /**
     * Logs the stored user in to the chat, unless nobody is stored or the chat is logged in already.
     */
    public synchronized void login(Context context) {
        final QBUser user = Prefs.with(context).getUser();
        // synchronized makes the check and the setting of isLoggingIn one step for concurrent
        // callers; the callbacks clear the flag outside the lock.
        if (user == null || isLoggingIn || isLoggedIn()) {
            return;
        }
        isLoggingIn = true;
        QBChatService.getInstance().login(user, new QBEntityCallbackImpl() {
            @Override
            public void onSuccess() {
                isLoggingIn = false;
                onLoggedIn();
            }

            @Override
            public void onError(List errors) {
                isLoggingIn = false;
            }
        });
    }

    private void onLoggedIn() {
        QBChatService.getInstance().getPrivateChatManager().addPrivateChatManagerListener(this);
        // Rooms must be joined before their messages can reach processMessage. The cache's chats
        // are used as they stand at this moment.
        loginChats(ChatCache.getInstance().getChatList());
        broadcast(new Intent(ACTION_LOGGED_IN));
        // resendMessages sends each pending message in turn, so it runs on its own thread instead
        // of the callback's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                resendMessages();
            }
        }, "Resend messages").start();
    }

    public void logout() {
        // Clearing the flag here lets a later login start even if a pending login callback never
        // arrives.
        isLoggingIn = false;
        QBChatService.getInstance().logout();
        broadcast(new Intent(ACTION_LOGGED_OUT));
    }

    public boolean isLoggedIn() {
        return QBChatService.getInstance().isLoggedIn();
    }

    /**
     * @return id of the logged in user or null before login.
     */
    public Integer getUserId() {
        QBUser user = QBChatService.getInstance().getUser();
        return user != null ? user.getId() : null;
    }

    /**
     * @return the logged in user, or the stored one before login.
     */
    public QBUser getCurrentUser(Context context) {
        QBUser user = QBChatService.getInstance().getUser();
        // Falls back to the user saved in Prefs, which is null when nobody is stored.
        return user != null ? user : Prefs.with(context).getUser();
    }

    public QBRoster getChatRoster() {
        return QBChatService.getInstance().getRoster();
    }

    /**
     * Joins the rooms of the given group chats, so their messages reach processMessage.
     */
    public void loginChats(List<Chat> newChats) {
        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        if (groupChatManager == null || newChats == null) {
            return;
        }
        for (Chat chat : newChats) {
            // Only group chats with a room JID are joined; private chats get their listener
            // through chatCreated instead.
            if (chat.chatType == QBDialogType.GROUP.getCode() && !TextUtils.isEmpty(chat.roomJid)) {
                QBGroupChat room = groupChatManager.createGroupChat(chat.roomJid);
                room.addMessageListener(this);
                // Rooms that are already joined are skipped, so calling this again after new chats
                // arrive joins only those not yet joined.
                if (!room.isJoined()) {
                    room.join(null, null);
                }
            }
        }
    }

    /**
     * Push-notifies the recipients of a sent message through the messenger API.
     */
    public void notifyMessageSent(QBChatMessage qbMessage, Chat chat) {
        List<String> ids = new ArrayList<>();
        // Private chats notify the single peer. Group chats notify every participant except the
        // current user; for example, participants 5, 7 and 9 with own id 7 give the list 5,9.
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            ids.add(String.valueOf(chat.qbloxUserId));
        } else if (chat.participants != null) {
            Integer myId = getUserId();
            for (ChatParticipant participant : chat.participants) {
                // Before login myId is null, and every participant is notified.
                if (myId == null || participant.qbloxUserId != myId) {
                    ids.add(String.valueOf(participant.qbloxUserId));
                }
            }
        }
        // The recipient ids go as one comma-joined string. The call's result is ignored whether it
        // succeeds or fails.
        RestClient.getApiService().notifyMessageSent(qbMessage.getBody(), chat.dialogId, TextUtils.join(",", ids), new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void chatCreated(QBPrivateChat qbPrivateChat, boolean createdLocally) {
        // Every private chat, whether created here or by the peer, gets this service as its
        // message listener, so its messages reach processMessage.
        qbPrivateChat.addMessageListener(this);
    }

    /**
     * Every incoming message of others: saved to ChatCache, then announced by "qb_message";
     * a message of a dialog not in the cache announces "qb_new_chat".
     */
    @Override
    public void processMessage(QBChat qbChat, QBChatMessage qbMessage) {
        Integer myId = getUserId();
        // Messages sent by the current user are skipped, so echoes of your own messages are not
        // stored as incoming ones.
        if (myId != null && myId.equals(qbMessage.getSenderId())) {
            return;
        }
        // Prefers the dialog id carried by the message and falls back to the chat's own.
        String dialogId = qbMessage.getDialogId() != null ? qbMessage.getDialogId() : qbChat.getDialogId();
        Chat chat = ChatCache.getInstance().getChatByQBId(dialogId);
        if (chat == null) {
            // For an unknown dialog only qb_new_chat is broadcast; the message itself is not
            // saved.
            broadcast(new Intent("qb_new_chat"));
            return;
        }
        ChatMessage chatMessage = ChatMessage.from(qbMessage);
        chatMessage.chatId = chat.id;
        ChatCache.getInstance().saveChatMessageOrUpdate(chatMessage);

        Intent intent = new Intent("qb_message");
        // The broadcast carries the raw message, the dialog id and the stored ChatMessage, whose
        // chatId is already set.
        intent.putExtra("qb_message", qbMessage);
        intent.putExtra("dialog", dialogId);
        intent.putExtra("message", chatMessage);
        broadcast(intent);
    }

    @Override
    public void processError(QBChat qbChat, QBChatException e, QBChatMessage qbMessage) {
    }

    @Override
    public void processMessageDelivered(String messageId, String dialogId, Integer userId) {
        // The cache is updated before the broadcast, so receivers that read ChatCache see the new
        // mark.
        ChatCache.getInstance().messageDelivered(messageId);
        broadcast(new Intent("qb_message_delivered").putExtra("dialog", dialogId).putExtra("message", messageId));
    }

    @Override
    public void processMessageRead(String messageId, String dialogId, Integer userId) {
        ChatCache.getInstance().messageRead(messageId, dialogId);
        broadcast(new Intent("qb_message_read").putExtra("dialog", dialogId).putExtra("message", messageId));
    }

    /**
     * Sends again the text, smile and contact rows that have no server id yet.
     */
    private void resendMessages() {
        List<ChatMessage> messages = ChatCache.getInstance().loadNotDeliveredMessages();
        if (messages == null) {
            return;
        }
        for (ChatMessage message : messages) {
            QBChatMessage qbMessage = ChatMessage.to(message);
            Chat chat = ChatCache.getInstance().getChat(message.chatId);
            // Rows that ChatMessage.to can't convert, or whose chat is no longer cached, are
            // skipped and stay pending.
            if (qbMessage == null || chat == null) {
                continue;
            }
            qbMessage.setDialogId(chat.dialogId);
            // Markable asks the recipient for delivered and read marks, which come back through
            // processMessageDelivered and processMessageRead.
            qbMessage.setMarkable(true);
            try {
                if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
                    QBPrivateChatManager chatManager = QBChatService.getInstance().getPrivateChatManager();
                    if (chatManager == null) {
                        // A missing manager stops the whole resend, not just this message; the
                        // remaining rows stay pending for the next login.
                        return;
                    }
                    QBPrivateChat privateChat = chatManager.getChat(chat.qbloxUserId);
                    if (privateChat == null) {
                        privateChat = chatManager.createChat(chat.qbloxUserId, null);
                    }
                    qbMessage.setRecipientId(chat.qbloxUserId);
                    privateChat.sendMessage(qbMessage);
                } else {
                    QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
                    if (groupChatManager == null) {
                        return;
                    }
                    QBGroupChat room = groupChatManager.createGroupChat(chat.roomJid);
                    if (!room.isJoined()) {
                        room.join(null);
                    }
                    room.sendMessage(qbMessage);
                }
            } catch (XMPPException | SmackException e) {
                // A failed send leaves the row unchanged, so it is retried at the next login or
                // reconnection.
                continue;
            }
            notifyMessageSent(qbMessage, chat);
            // Storing the server id marks the row as sent, so later resends skip it.
            message.messageId = qbMessage.getId();
            ChatCache.getInstance().updatePendingChatMessage(message);
            broadcast(new Intent("qb_message_resend").putExtra("message", message));
        }
    }

    private void broadcast(Intent intent) {
        // Uses the application context, so broadcasts also work from library callbacks that have
        // no activity at hand.
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }
}
