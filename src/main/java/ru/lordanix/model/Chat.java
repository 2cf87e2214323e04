/*
 * Holds one cached chat row that fromQBDialog builds from a QuickBlox dialog and that is passed
 * between Android components as a Parcel. Chats sort newest first by last message date.
 * writeToParcel and readFromParcel must keep the same field order. The group-only fields (name,
 * room, photo, participant ids) follow the common ones only when chatType equals the group code,
 * so both sides choose the same layout from that check. Participants are not a column: in a Parcel
 * they travel as a count followed by an int array of user ids.
 */
package ru.lordanix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.Table;
import ru.lordanix.utils.parcelable.ParcelableUtils;

/**
 * Model class used for chat caching.
 * Represents a row of the chats table.
 */
@Table(name = "chats")
public class Chat implements Parcelable, Comparable<Chat> {
    /**
     * Local primary key. When the chat is read back from a Parcel, it is also copied into each
     * participant's chatId.
     */
    @Column(name = "id", primaryKey = true, type = 5)
    public long id;

    /**
     * QuickBlox dialog id, unique across rows, which links the cached row to the server dialog.
     */
    @Column(name = "dialog_id", notNull = true, unique = true, type = 3)
    public String dialogId;

    /**
     * For a private chat, the id of the other occupant. fromQBDialog sets -1 for a group chat.
     */
    @Column(name = "user_id", notNull = true, type = 0)
    public int qbloxUserId;

    @Column(name = "last_message", type = 3)
    public String lastMessage;

    @Column(name = "unread_message_count", notNull = true, type = 0)
    public int unreadMessageCount;

    /**
     * compareTo orders chats by this date. writeToParcel calls getTime on it, so it must be set
     * before parceling.
     */
    @Column(name = "last_message_date", notNull = true, type = 6)
    public Date lastMessageDate;

    @Column(name = "chat_type", notNull = true, type = 0)
    public int chatType;

    @Column(name = "chat_name", type = 3)
    public String chatName;

    @Column(name = "chat_photo", type = 3)
    public String chatPhoto;

    /**
     * Written to a Parcel only for group chats, like chatName and chatPhoto.
     */
    @Column(name = "room_jid", type = 3)
    public String roomJid;

    @Column(name = "last_read_message_id", type = 5)
    public long lastReadMessageId;

    @Column(name = "translate_locale", type = 3)
    public String translateLocale;

    @Column(name = "is_deleted", type = 4)
    public boolean isDeleted;

    /**
     * Defaults to true on a new instance. readFromParcel overwrites it with the parceled value.
     */
    @Column(name = "translate", type = 4)
    public boolean translate = true;

    /**
     * Not a column. Only group chats fill it, and a Parcel carries just the user ids.
     */
    public List<ChatParticipant> participants;

    public Chat() {

    }

    /**
     * Used by CREATOR. Fields are filled in the order writeToParcel wrote them.
     */
    public Chat(Parcel data) {
        readFromParcel(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel exactly, because a Parcel is read back by position,
        // not by name.
        dest.writeLong(lastMessageDate.getTime());
        dest.writeLong(id);
        dest.writeInt(qbloxUserId);
        dest.writeInt(unreadMessageCount);
        dest.writeInt(chatType);
        dest.writeString(dialogId);
        dest.writeString(lastMessage);
        dest.writeLong(lastReadMessageId);
        ParcelableUtils.writeNullableString(dest, translateLocale);
        ParcelableUtils.writeBoolean(dest, translate);
        ParcelableUtils.writeBoolean(dest, isDeleted);

        // Private chats end here, so the reader needs the same chatType to know whether group
        // fields follow.
        if (chatType == QBDialogType.GROUP.getCode()) {
            dest.writeString(chatName);
            dest.writeString(roomJid);
            ParcelableUtils.writeNullableString(dest, chatPhoto);

            // A null or empty list is written as a count of 0 with no array, and it reads back as
            // a null list.
            if (participants != null && !participants.isEmpty()) {
                dest.writeInt(participants.size());
                // Example: participants with ids 7 and 9 write count 2, then the array {7, 9}.
                int[] intArray = new int[participants.size()];

                for (int i = 0; i < intArray.length; i++) {
                    intArray[i] = participants.get(i).qbloxUserId;
                }

                dest.writeIntArray(intArray);
            } else {
                dest.writeInt(0);
            }
        }
    }

    private void readFromParcel(Parcel data) {
        lastMessageDate = new Date(data.readLong());
        id = data.readLong();
        qbloxUserId = data.readInt();
        unreadMessageCount = data.readInt();
        chatType = data.readInt();
        dialogId = data.readString();
        lastMessage = data.readString();
        lastReadMessageId = data.readLong();
        translateLocale = ParcelableUtils.readNullableString(data);
        translate = ParcelableUtils.readBoolean(data);
        isDeleted = ParcelableUtils.readBoolean(data);

        if (chatType == QBDialogType.GROUP.getCode()) {
            chatName = data.readString();
            roomJid = data.readString();
            chatPhoto = ParcelableUtils.readNullableString(data);

            // The count sizes the array before readIntArray fills it, so it must equal the length
            // that was written.
            int count = data.readInt();

            if (count != 0) {
                int[] participantsIds = new int[count];
                data.readIntArray(participantsIds);
                participants = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    ChatParticipant chatParticipant = new ChatParticipant();
                    // Participants get this chat's local id, which fromQBDialog does not set.
                    chatParticipant.chatId = id;
                    chatParticipant.qbloxUserId = participantsIds[i];
                    participants.add(chatParticipant);
                }
            }
        }
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    /**
     * The current user is left out of participants. For a private dialog, qbloxUserId stays 0 if
     * no other occupant exists. Dialog types other than private and group set neither the user id
     * nor participants.
     */
    public static Chat fromQBDialog(QBDialog dialog, QBUser currentUser){
        Chat chat = new Chat();
        Integer currentUserId = currentUser.getId();
        chat.dialogId = dialog.getDialogId();
        chat.lastMessage = dialog.getLastMessage();
        chat.chatType = dialog.getType().getCode();

        if (dialog.getType() == QBDialogType.PRIVATE) {
            // the first occupant other than the current user
            for(Integer id: dialog.getOccupants()){
                if(!id.equals(currentUserId)){
                    chat.qbloxUserId = id;
                    break;
                }
            }
        } else if (dialog.getType() == QBDialogType.GROUP) {
            chat.qbloxUserId = -1;
            chat.participants = new ArrayList<>();
            chat.roomJid = dialog.getRoomJid();
            chat.chatName = dialog.getName();
            chat.chatPhoto = dialog.getPhoto();

            for (Integer i : dialog.getOccupants()) {
                if (!i.equals(currentUserId)) {
                    ChatParticipant cp = new ChatParticipant();
                    cp.qbloxUserId = i;
                    chat.participants.add(cp);
                }
            }
        }

        // A null unread count from the dialog is stored as 0.
        chat.unreadMessageCount = dialog.getUnreadMessageCount() != null ? dialog.getUnreadMessageCount() : 0;

        long qbTime = dialog.getLastMessageDateSent();

        // The dialog reports seconds, and zero means no message yet, so the creation time is used
        // instead. Example: 1500 s becomes 1,500,000 ms.
        if (qbTime != 0) {
            chat.lastMessageDate = new Date(qbTime * 1000);
        } else {
            chat.lastMessageDate = new Date(dialog.getCreatedAt().getTime());
        }

        return chat;
    }

    @Override
    public int compareTo(@NonNull Chat another) {
        // The arguments are swapped, so the chat with the later lastMessageDate sorts first.
        return new CompareToBuilder()
                .append(another.lastMessageDate, lastMessageDate)
                .toComparison();
    }
}
