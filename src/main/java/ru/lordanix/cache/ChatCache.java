/*
 * Keeps chats, messages, group participants and media attachments in SQLite through four Dao
 * objects, and mirrors the chat list in memory as cachedList plus chatListMap keyed by dialog id.
 * saveChatList merges an incoming chat list with the stored rows. It keeps each chat's local id
 * and its translate and read fields, skips chats flagged deleted, removes rows missing from the
 * list, and passes new chats to ChatService for login. Message saving converts QuickBlox messages,
 * skips ones already stored by message_id, adds attachment rows for image and video cells and
 * advances the chat's last-read message. cachedList is loaded lazily by getChatList, and each
 * change to it is followed by updateChatListMap so lookups by dialog id match it.
 */
package ru.lordanix.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.lordanix.cache.dao.Dao;
import ru.lordanix.cache.dao.DaoManager;
import ru.lordanix.cache.db.DB;
import ru.lordanix.model.Attachment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ChatParticipant;
import ru.lordanix.qb.ChatService;

/**
 * singleton, all chats, all messages and all attachments
 */
public class ChatCache {
    private static final String TAG = ChatCache.class.getSimpleName();
    /**
     * Created when the class is first initialised, and the constructor opens the database through
     * DB.getInstance, so DB must be usable before the first getInstance call.
     */
    private static ChatCache instance = new ChatCache();

    private Dao<Chat> chatsDao;
    private Dao<ChatMessage> messagesDao;
    private Dao<ChatParticipant> participantsDao;
    private Dao<Attachment> attachmentsDao;

    /**
     * A null value means the chat list is not loaded yet; getChatList fills it on demand and
     * updateChat sets it back to null to force a reload.
     */
    private List<Chat> cachedList;
    /**
     * Mirrors cachedList keyed by dialogId and is rebuilt only by updateChatListMap, so it is
     * stale after any direct change to cachedList until that method runs.
     */
    private Map<String, Chat> chatListMap;

    private ChatCache() {
        SQLiteDatabase db = DB.getInstance().getDatabase();
        chatsDao = DaoManager.createDao(Chat.class, db);
        messagesDao = DaoManager.createDao(ChatMessage.class, db);
        participantsDao = DaoManager.createDao(ChatParticipant.class, db);
        attachmentsDao = DaoManager.createDao(Attachment.class, db);

        chatListMap = new HashMap<>();
    }

    public static ChatCache getInstance() {
        return instance;
    }

    /**
     * The incoming list is edited in place: chats whose stored row is flagged deleted are removed
     * from it. Example: stored A, deleted B and C, incoming A, B and D. A is updated, B is
     * dropped, D is saved and logged in, C's row is removed, and the result is [A, D]. The result
     * follows the incoming order, not last_message_date.
     */
    public synchronized List<Chat> saveChatList(List<Chat> chatsList) {
        // cache current chat list to map, deleted chats included
        List<Chat> currentChatList = chatsDao.loadWhere(null, null, null, null, null);
        Map<String, Chat> currentChatMap = new HashMap<>();
        if (currentChatList != null && !currentChatList.isEmpty()) {
            for (Chat chat : currentChatList) {
                currentChatMap.put(chat.dialogId, chat);
            }
        }

        // for saving to QBox chat sessions
        List<Chat> newChats = new ArrayList<>();

        // process incoming list
        Iterator<Chat> it = chatsList.iterator();
        while (it.hasNext()) {
            Chat newChat = it.next();
            Chat existingChat = currentChatMap.get(newChat.dialogId);
            if (existingChat != null) {
                // chat exists, remove it from check list
                currentChatMap.remove(newChat.dialogId);
                // check if it was deleted
                if (existingChat.isDeleted) {
                    // ignore this chat
                    it.remove();
                } else {
                    // update existing chat
                    newChat.id = existingChat.id;
                    // Copy the locally kept settings from the stored row so the update does not
                    // overwrite them with the incoming object's values.
                    newChat.translate = existingChat.translate;
                    newChat.translateLocale = existingChat.translateLocale;
                    newChat.lastReadMessageId = existingChat.lastReadMessageId;
                    chatsDao.update("dialog_id=?", new String[]{newChat.dialogId}, newChat);
                    // group chats need to reload participants
                    if (newChat.chatType == QBDialogType.GROUP.getCode()) {
                        // remove existing participant IDs
                        participantsDao.removeWhere("chat_id=?", new String[]{String.valueOf(newChat.id)});
                        // and insert current ones
                        saveChatParticipants(newChat);
                    }
                }
            } else {
                // this is a NEW chat, save it
                chatsDao.save(newChat);
                // group chats need to reload participants
                if (newChat.chatType == QBDialogType.GROUP.getCode()) {
                    // saveChatParticipants copies chat.id into each participant, so it runs only
                    // after the chat row has been saved.
                    saveChatParticipants(newChat);
                }
                // new chats get logged in below
                newChats.add(newChat);
            }
        }

        // process deleted chats - these are left in old list
        if (!currentChatMap.isEmpty()) {
            for (Map.Entry<String, Chat> entry : currentChatMap.entrySet()) {
                // The chats still in the map were stored but are absent from the incoming list.
                // Their rows are removed outright, including ones flagged deleted.
                chatsDao.removeWhere("dialog_id=?", new String[]{entry.getKey()});
            }
        }

        // the current saved list as cached
        cachedList = new ArrayList<>(chatsList);

        // update map
        updateChatListMap();

        // login all new chats
        ChatService.getInstance().loginChats(newChats);

        return cachedList;
    }

    /**
     * An empty or null dialog list returns an empty list without calling saveChatList, so stored
     * chats are not pruned in that case.
     */
    public synchronized List<Chat> saveDialogList(List<QBDialog> dialogList, QBUser currentUser) {
        List<Chat> chatList = new ArrayList<>();
        if (dialogList != null && !dialogList.isEmpty()) {
            for (QBDialog dialog : dialogList) {
                Chat chat = Chat.fromQBDialog(dialog, currentUser);
                chatList.add(chat);
            }
            chatList = saveChatList(chatList);
        }
        return chatList;
    }

    /**
     * Adds the chat without checking for an existing row with the same dialog id.
     */
    public synchronized Chat saveDialog(QBDialog dialog, QBUser currentUser) {
        Chat chat = Chat.fromQBDialog(dialog, currentUser);
        if (cachedList == null) {
            // Loads the stored list first, so the new chat is appended to it rather than to a list
            // that would then hold this chat alone.
            getChatList();
        }
        cachedList.add(chat);
        chatsDao.save(chat);
        if (chat.chatType == QBDialogType.GROUP.getCode()) {
            saveChatParticipants(chat);
        }
        updateChatListMap();
        return chat;
    }


    /**
     * Participants get the chat's local id before saving; a null or empty participant list saves
     * nothing.
     */
    public void saveChatParticipants(Chat chat) {
        if (chat.participants != null && !chat.participants.isEmpty()) {
            for (ChatParticipant participant : chat.participants) {
                participant.chatId = chat.id;
            }
            participantsDao.save(chat.participants);
        }
    }

    /**
     * Replaces the in-memory participant list with the rows stored under this chat's local id.
     */
    public void loadChatParticipants(Chat chat) {
        String[] selectionArgs = new String[]{String.valueOf(chat.id)};
        chat.participants = participantsDao.loadWhere(
                "chat_id=?",
                selectionArgs,
                null,
                null,
                null
        );
    }

    /**
     * Loads all chats ordered newest last message first, and fills participants only for group
     * chats.
     */
    public synchronized List<Chat> getChatList() {
        if (cachedList == null) {
            cachedList = chatsDao.loadWhere(
                    null,
                    null,
                    null,
                    null,
                    "last_message_date DESC");

            if (cachedList != null && !cachedList.isEmpty()) {
                for (Chat chat : cachedList) {
                    if (chat.chatType == QBDialogType.GROUP.getCode()) {
                        loadChatParticipants(chat);
                    }
                }
            }
            updateChatListMap();
        }
        return cachedList;
    }

    /**
     * Only messages not yet stored by message_id are returned. The two output lists are filled for
     * the caller. messagesToMarkRead gets incoming unread messages. updatedMessages gets stored
     * messages whose delivered flag or send date changed.
     */
    public synchronized List<ChatMessage> saveChatMessages(int userId, ArrayList<QBChatMessage> messages, @NonNull Chat chat, @NonNull List<QBChatMessage> messagesToMarkRead, @NonNull List<ChatMessage> updatedMessages) {
        List<ChatMessage> result = new ArrayList<>();


        ChatMessage lastReadMessage = null;

        // process input list
        if (messages != null) {
            for (QBChatMessage qbMessage : messages) {
                ChatMessage chatMessage = ChatMessage.from(qbMessage);
                chatMessage.chatId = chat.id;
                result.add(chatMessage);
                // check read flag for  messages sent to other user
                if (qbMessage.getSenderId() == userId) {
                    // check if remote guy has had a chance to check these messages
                    if (qbMessage.isRead()) {
                        // remember the last read in this list
                        if (lastReadMessage == null) {
                            lastReadMessage = chatMessage;
                        } else {
                            // Keeps the read outgoing message with the latest dateSent. Example:
                            // read messages sent at 10:00, 10:05 and 10:02 leave the 10:05 one.
                            if (chatMessage.dateSent.after(lastReadMessage.dateSent)) {
                                lastReadMessage = chatMessage;
                            }
                        }
                    }
                } else {
                    // CHECK if read-flag was sent to the sender
                    // if not - add to outgoing update list
                    if (!qbMessage.isRead()) {
                        // Incoming messages not yet read are handed back so the caller can send
                        // read receipts.
                        messagesToMarkRead.add(qbMessage);
                    }
                }
            }

            // check for already saved messages by message_id field
            for (Iterator<ChatMessage> it = result.iterator(); it.hasNext(); ) {
                ChatMessage message = it.next();
                ChatMessage chatMessage = loadChatMessage(message.messageId);
                if (chatMessage != null) {
                    boolean changed = chatMessage.isDelivered != message.isDelivered;
                    changed |= !chatMessage.dateSent.equals(message.dateSent);
                    if (changed) {
                        chatMessage.isDelivered = message.isDelivered;
                        chatMessage.dateSent = message.dateSent;
                        updatedMessages.add(chatMessage);
                    }
                    it.remove();
                }
            }

            // save new fresh QB messages
            if (!result.isEmpty()) {
                // Attachment rows copy message.id, so they are built only after the save.
                messagesDao.save(result);
                processAttachments(result);
            }

            // process updated messages - their IS DELIVERED or dateSent flag has changed
            if (!updatedMessages.isEmpty()) {
                for (ChatMessage chatMessage : updatedMessages) {
                    // Each update is keyed by the stored row's local id, which came from
                    // loadChatMessage.
                    messagesDao.update(
                            "id=" + chatMessage.id,
                            null,
                            chatMessage);
                }
            }

            // check for last read message and update chat record accordingly
            if (lastReadMessage != null) {
                // messageRead keeps the later of the stored last-read message and this one, then
                // persists the chat.
                chat.lastReadMessageId = messageRead(lastReadMessage.messageId, chat.dialogId);
            }
        }

        return result;
    }

    public synchronized List<ChatMessage> loadChatMessages(long chatId, int pageSize, long startingFrom, int skipPages) {
        // SQLite LIMIT offset,count. Example: pageSize 20 and skipPages 2 give "40,20", which
        // skips the 40 newest rows and returns the next 20.
        String selectLimit = String.valueOf(skipPages * pageSize) + "," + String.valueOf(pageSize);
        List<ChatMessage> chatMessages;
        // A startingFrom of 0 means no upper bound on date_sent. Any other value keeps only
        // messages sent at or before it.
        if (startingFrom == 0) {
            chatMessages = messagesDao.loadWhere(
                    "chat_id=? and is_deleted=0",
                    new String[]{String.valueOf(chatId)},
                    null,
                    null,
                    "date_sent DESC",
                    selectLimit);
        } else {
            chatMessages = messagesDao.loadWhere(
                    "chat_id=? and is_deleted=0 and date_sent<=?",
                    new String[]{String.valueOf(chatId), String.valueOf(startingFrom)},
                    null,
                    null,
                    "date_sent DESC",
                    selectLimit);
        }
        return chatMessages;
    }

    public void savePendingChatMessage(ChatMessage messageToAdd) {
        messagesDao.save(messageToAdd);
        // Adds an attachment row when the message is an image or video cell.
        processAttachments(messageToAdd);
    }

    public void updatePendingChatMessage(ChatMessage messageToUpdate) {
        // A null message is ignored.
        if (messageToUpdate != null) {
            messagesDao.update("id=?", new String[]{String.valueOf(messageToUpdate.id)}, messageToUpdate);
        }
    }

    public void deleteChatMessage(ChatMessage message) {
        // Soft delete: the row stays but carries is_deleted=1, which the message queries here
        // filter out.
        message.isDeleted = true;
        messagesDao.update("id=?", new String[]{String.valueOf(message.id)}, message);
    }

    /**
     * Soft-deletes every message of one chat with a direct SQL update, bypassing the Dao.
     */
    public void deleteChatMessages(long chatId) {
        SQLiteDatabase db = DB.getInstance().getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        db.update("chat_messages", cv, "chat_id=" + chatId, null);
    }

    /**
     * Soft-deletes every stored message in all chats.
     */
    public void deleteChatMessages() {
        SQLiteDatabase db = DB.getInstance().getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        db.update("chat_messages", cv, null, null);
    }

    public synchronized void saveChatMessage(ChatMessage chatMessage) {
        messagesDao.save(chatMessage);
        processAttachments(chatMessage);
    }

    /**
     * Works as an upsert keyed by the server message_id. A null message is ignored.
     */
    public synchronized void saveChatMessageOrUpdate(ChatMessage chatMessage) {
        if (chatMessage != null) {
            List<ChatMessage> list = messagesDao.loadWhere("message_id=?", new String[]{chatMessage.messageId}, null, null, null);
            if (list == null || list.isEmpty()) {
                saveChatMessage(chatMessage);
            } else {
                // Copy the stored local id so the update targets the existing row.
                chatMessage.id = list.get(0).id;
                messagesDao.update("id=" + chatMessage.id, null, chatMessage);
            }
        }
    }

    public synchronized void updateChat(Chat chat) {
        chatsDao.update("id=?", new String[]{String.valueOf(chat.id)}, chat);
        // Clearing the cache makes the next getChatList or getChatByQBId reload from the database.
        // chatListMap stays stale until then.
        cachedList = null;
    }

    /**
     * When two chats share a dialogId, the later one in cachedList wins.
     */
    private void updateChatListMap() {
        chatListMap.clear();
        // main map
        if (cachedList != null && !cachedList.isEmpty()) {
            for (Chat chat : cachedList) {
                chatListMap.put(chat.dialogId, chat);
            }
        }
    }

    public synchronized Chat getChatByQBId(String dialogId) {
        Chat result = null;
        // A null or empty dialog id returns null without loading the list.
        if (!TextUtils.isEmpty(dialogId)) {
            if (cachedList == null) {
                getChatList();
            }
            result = chatListMap.get(dialogId);
        }
        return result;
    }

    private void processAttachments(ChatMessage message) {
        // Only image and video cells get an attachment row; other cell types are skipped.
        if (message != null && (message.cellType == ChatMessage.CellType.IMAGE.getValue() || message.cellType == ChatMessage.CellType.VIDEO.getValue())) {
            Attachment attachment = new Attachment();
            attachment.messageId = message.id;
            attachment.senderId = message.senderId;
            attachment.chatId = message.chatId;
            attachmentsDao.save(attachment);
        }
    }

    /**
     * List form of the single-message overload; all matching attachments are saved in one save
     * call.
     */
    private void processAttachments(List<ChatMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            List<Attachment> attachments = new ArrayList<>();
            for (ChatMessage message : messages) {
                if (message.cellType == ChatMessage.CellType.IMAGE.getValue() || message.cellType == ChatMessage.CellType.VIDEO.getValue()) {
                    Attachment attachment = new Attachment();
                    attachment.messageId = message.id;
                    attachment.senderId = message.senderId;
                    attachment.chatId = message.chatId;
                    attachments.add(attachment);
                }
            }
            attachmentsDao.save(attachments);
        }
    }

    public List<ChatMessage> loadAttachmentMessagesForChat(long chatId) {
        // Joins attachments to their messages by local message id and leaves out soft-deleted
        // messages.
        List<ChatMessage> messages = messagesDao.rawQuery("select chat_messages.* from attachments inner join chat_messages on attachments.message_id=chat_messages.id where attachments.chat_id=" + String.valueOf(chatId) + " and is_deleted=0", null);
        return messages;
    }

    public List<ChatMessage> loadAttachmentMessagesForUser(int qbUserId) {
        // Same join, filtered by the attachment's sender instead of its chat.
        List<ChatMessage> messages = messagesDao.rawQuery("select chat_messages.* from attachments inner join chat_messages on attachments.message_id=chat_messages.id where attachments.sender_id=" + String.valueOf(qbUserId) + " and is_deleted=0", null);
        return messages;
    }

    public boolean isImageAttachment(String url) {
        // True when a stored image-cell message has this attachment URL.
        List<ChatMessage> messages = messagesDao.loadWhere("attachment_url=? and cell_type=?", new String[]{url, String.valueOf(ChatMessage.CellType.IMAGE.getValue())}, null, null, null);
        return messages != null && !messages.isEmpty();
    }

    public List<ChatMessage> findUnsentMessages() {
        // Media messages (image, video, audio) that never received a server message_id.
        List<ChatMessage> messages = messagesDao.loadWhere("message_id is null and (cell_type=? or cell_type=? or cell_type=?)", new String[]{String.valueOf(ChatMessage.CellType.IMAGE.getValue()), String.valueOf(ChatMessage.CellType.VIDEO.getValue()), String.valueOf(ChatMessage.CellType.AUDIO.getValue())}, null, null, null);
        return messages;
    }

    public ChatMessage reloadMessage(long messageId) {
        List<ChatMessage> messages = messagesDao.loadWhere("id=" + messageId, null, null, null, null);
        // Returns the message with this local id, or null when no row has it.
        return messages != null && !messages.isEmpty() ? messages.get(0) : null;
    }

    public Chat getChat(long chatId) {
        List<Chat> chats = chatsDao.loadWhere("id=" + chatId, null, null, null, null);
        // Reads from the database, not from cachedList, so it returns a new object rather than the
        // cached one.
        return chats != null && !chats.isEmpty() ? chats.get(0) : null;
    }

    public int getMessagesCountForChat(long chatId) {
        SQLiteDatabase db = DB.getInstance().getDatabase();
        // Counts only messages that are not soft-deleted.
        Cursor cursor = db.rawQuery("select count(*) from chat_messages where is_deleted=0 and chat_id=" + String.valueOf(chatId), null);
        int result = 0;
        // Stays 0 when the cursor is null or has no row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public void messageDelivered(String messageId) {
        SQLiteDatabase db = DB.getInstance().getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_delivered", 1);
        // Matched by server message_id; no row changes when the message is not stored.
        db.update("chat_messages", cv, "message_id=?", new String[]{messageId});
    }

    /**
     * Returns 0 when the dialog is not in the cached list or the message is not stored. Otherwise
     * the chat's lastReadMessageId moves to this message when none is set, when the old one is
     * missing, or when this one was sent later. Example: old last read at 10:00 and new at 10:05
     * moves it to the new one; the reverse order leaves it unchanged.
     */
    public long messageRead(String messageId, String dialogId) {
        Chat chat = getChatByQBId(dialogId);
        long result = 0;
        if (chat != null) {
            List<ChatMessage> chatMessages = messagesDao.loadWhere("message_id=?", new String[]{messageId}, null, null, null);
            if (chatMessages != null && !chatMessages.isEmpty()) {
                ChatMessage chatMessage = chatMessages.get(0);
                if (chat.lastReadMessageId == 0) {
                    chat.lastReadMessageId = chatMessage.id;
                } else {
                    List<ChatMessage> lastReadMessages = messagesDao.loadWhere("id=" + chat.lastReadMessageId, null, null, null, null);
                    if (lastReadMessages == null || lastReadMessages.isEmpty()) {
                        chat.lastReadMessageId = chatMessage.id;
                    } else {
                        ChatMessage lastRead = lastReadMessages.get(0);
                        if (chatMessage.dateSent.after(lastRead.dateSent)) {
                            chat.lastReadMessageId = chatMessage.id;
                        }
                    }
                }
                // Persists the chat and clears cachedList, so the next chat lookup reloads from
                // the database.
                updateChat(chat);
                result = chat.lastReadMessageId;
            }
        }
        return result;
    }

    public Date getLastReadMessageDate(long messageId) {
        Date result = null;
        // 0 stands for no last-read message and returns null.
        if (messageId != 0) {
            List<ChatMessage> chatMessages = messagesDao.loadWhere("id=" + messageId, null, null, null, null);
            if (chatMessages != null && !chatMessages.isEmpty()) {
                result = chatMessages.get(0).dateSent;
            }
        }
        return result;
    }

    public Date getLastReadMessageDate(String messageId) {
        Date result = null;
        // Looks up by server message_id; returns null when no row has it.
        List<ChatMessage> messages = messagesDao.loadWhere("message_id=?", new String[]{messageId}, null, null, null);
        if (messages != null && !messages.isEmpty()) {
            result = messages.get(0).dateSent;
        }
        return result;
    }

    public synchronized List<ChatMessage> loadNotDeliveredMessages() {
        // Messages with no server message_id, oldest local id first.
        return messagesDao.loadWhere("message_id is NULL", null, null, null, "id");
    }

    public ChatMessage loadChatMessage(String messageId) {
        ChatMessage chatMessage = null;
        // Returns the first row with this server message_id, or null when none exists.
        List<ChatMessage> result = messagesDao.loadWhere("message_id=?", new String[]{messageId}, null, null, null);
        if (result != null && !result.isEmpty()) {
            chatMessage = result.get(0);
        }
        return chatMessage;
    }

    /**
     * Removes every row of all four tables and resets both in-memory structures.
     */
    public void clearAll() {
        chatsDao.removeAll();
        messagesDao.removeAll();
        participantsDao.removeAll();
        attachmentsDao.removeAll();
        cachedList = null;
        chatListMap.clear();
    }
}
