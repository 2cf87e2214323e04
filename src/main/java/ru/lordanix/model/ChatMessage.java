/*
 * Converts chat messages between QuickBlox messages and local cache rows, and passes them through
 * a Parcel. from() reads the CELL_TYPE_KEY label into a CellType. Then, depending on the type, it
 * copies a description, smile value, attachments, size or contact into columns. Contact details
 * are stored as JSON in customParams through the shared Gson instance, and getShareContact and
 * to() parse them back. to() builds an outgoing message only for text, smile and contact cells.
 * readFromParcel and writeToParcel must keep one field order.
 */
package ru.lordanix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quickblox.chat.model.QBAttachment;
import com.quickblox.chat.model.QBChatMessage;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.ForeignKey;
import ru.lordanix.cache.dao.annotation.Index;
import ru.lordanix.cache.dao.annotation.Table;
import ru.lordanix.qb.ChatService;
import ru.lordanix.utils.parcelable.ParcelableUtils;

/**
 * Model class used for message caching. Represents a row of the chat_messages table.
 */
@Table (name = "chat_messages")
public class ChatMessage implements Comparable<ChatMessage>, Parcelable {
    // One Gson instance shared by from() and getShareContact(), which write and read the
    // ShareContact JSON kept in customParams.
    private static Gson gson = new Gson();

    @Column(name = "id", primaryKey = true, type = 5)
    public long id;

    // Local id of the owning row in chats, not the QuickBlox dialog id.
    @Column(name = "chat_id", type = 5)
    @ForeignKey(columnName = "id", tableName = "chats")
    public long chatId;

    // Server-side message id, copied from QBChatMessage.getId() and indexed for lookups.
    @Index
    @Column(name = "message_id", type = 3)
    public String messageId;

    @Column(name = "body", type = 3)
    public String body;

    @Column(name = "sender_id", type = 0)
    public int senderId;

    @Column(name = "recipient_id", type = 0)
    public int recipientId;

    @Column(name = "date_sent", type = 6)
    public Date dateSent;

    @Column(name = "is_delivered", type = 4)
    public boolean isDelivered;

    @Column(name = "is_deleted", type = 4)
    public boolean isDeleted;

    // Holds CellType.getValue(). fromInt maps it back, and unmatched ints give UNKNOWN.
    @Column(name = "cell_type", type = 0)
    public int cellType;

    // Depending on cellType, holds the smile value, the media description or the contact JSON.
    @Column(name = "custom_params", type = 3)
    public String customParams;

    /* data below is related to message's attachment  */
    @Column(name = "attachment_url", type = 3)
    public String attachmentUrl;

    @Column(name = "attachment_type", type = 3)
    public String attachmentType;

    // Taken from the single attachment for image and audio, or from the non-jpeg attachment for
    // video.
    @Column(name = "attachment_id", type = 0)
    public int attachmentId;

    @Column(name = "preview_id", type = 0)
    public int previewId;

    @Column(name = "preview_url", type = 3)
    public String previewUrl;

    // Parsed from the CELL_VALUE_KEY property, for audio and video only.
    @Column(name = "attachment_size", type = 0)
    public int attachmentSize;

    // missing or unrecognised labels map to UNKNOWN
    public enum CellType {
        UNKNOWN(0),
        TEXT(1),
        SMILE(2),
        IMAGE(3),
        VIDEO(4),
        AUDIO(5),
        CONTACT(6);

        /**
         * Indexed by value, so each constant's value must equal its position in this array;
         * getLabelValue depends on that.
         */
        private static String[] labels = {"UNKNOWN", "CELL_TYPE_TEXT", "CELL_TYPE_SMILE", "CELL_TYPE_IMAGE", "CELL_TYPE_VIDEO", "CELL_TYPE_AUDIO", "CELL_TYPE_CONTACT"};

        private int value;

        CellType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Example: IMAGE has value 3 and returns labels[3], the label that from() expects in
         * CELL_TYPE_KEY.
         */
        public String getLabelValue() {
            return labels[value];
        }

        /**
         * A null or empty label, the label "UNKNOWN" itself and any unmatched string all give
         * UNKNOWN.
         */
        public static CellType fromLabel(String label) {
            if (TextUtils.isEmpty(label)) {
                return UNKNOWN;
            } else if(label.equals(labels[1])) {
                return TEXT;
            } else if(label.equals(labels[2])) {
                return SMILE;
            } else if(label.equals(labels[3])) {
                return IMAGE;
            } else if(label.equals(labels[4])) {
                return VIDEO;
            } else if(label.equals(labels[5])) {
                return AUDIO;
            } else if(label.equals(labels[6])) {
                return CONTACT;
            } else {
                // unknown type
                return UNKNOWN;
            }
        }

        /**
         * Inverse of getValue. Zero, negative values and values above 6 give UNKNOWN.
         */
        public static CellType fromInt(int i) {
            switch (i) {
                case 1:
                    return TEXT;
                case 2:
                    return SMILE;
                case 3:
                    return IMAGE;
                case 4:
                    return VIDEO;
                case 5:
                    return AUDIO;
                case 6:
                    return CONTACT;
                default:
                    return UNKNOWN;
            }
        }
    }

    public ChatMessage(){
    }

    public ChatMessage(Parcel data) {
        readFromParcel(data);
    }

    /**
     * Creates local message from quickblox.
     *
     * @param qbMessage quickblox message.
     * @return a new message whose attributes taken from a qb message.
     */
    public static ChatMessage from(QBChatMessage qbMessage) {
        // Leaves id and chatId at 0, so the result is not yet tied to a local chat row.
        ChatMessage result = new ChatMessage();
        result.messageId = qbMessage.getId();
        result.body = qbMessage.getBody();
        // A null sender or recipient id becomes 0.
        result.senderId = qbMessage.getSenderId() != null ? qbMessage.getSenderId() : 0;
        result.recipientId = qbMessage.getRecipientId() != null ? qbMessage.getRecipientId() : 0;
        // QuickBlox sends seconds, and 0 is replaced by the current time. Example: 1700 s becomes
        // 1,700,000 ms.
        result.dateSent = qbMessage.getDateSent() == 0 ? new Date() : new Date(qbMessage.getDateSent() * 1000);
        // a read message always counts as delivered
        if (qbMessage.isRead()) {
            result.isDelivered = true;
        } else {
            result.isDelivered = isDelivered(qbMessage);
        }

        // The property is cast to String, so it must be a string or absent. Absent gives UNKNOWN.
        CellType messageCellType = CellType.fromLabel((String) qbMessage.getProperty("CELL_TYPE_KEY"));

        switch (messageCellType) {
            case TEXT: {
                break;
            }
            case SMILE: {
                result.customParams = (String) qbMessage.getProperty("CELL_VALUE_KEY");
                break;
            }
            case IMAGE:
            case AUDIO: {
                result.customParams = (String) qbMessage.getProperty("CELL_DESC_KEY");

                // The literal text "null" in the description is treated as no description.
                if ("null".equals(result.customParams)) {
                    result.customParams = null;
                }

                Collection<QBAttachment> attachments = qbMessage.getAttachments();

                // Attachment fields are copied only when there is exactly one attachment;
                // otherwise they stay empty.
                if (attachments != null && attachments.size() == 1) {
                    for (QBAttachment attachment : attachments) {
                        result.attachmentType = attachment.getType();
                        result.attachmentUrl = attachment.getUrl();
                        result.attachmentId = Integer.valueOf(attachment.getId());
                    }
                }

                if (messageCellType == CellType.AUDIO) {
                    String size = (String) qbMessage.getProperty("CELL_VALUE_KEY");
                    if (!TextUtils.isEmpty(size)) {
                        // A non-numeric size makes parseInt throw NumberFormatException.
                        result.attachmentSize = Integer.parseInt(size);
                    }
                }
                break;
            }
            case VIDEO: {
                result.customParams = (String) qbMessage.getProperty("CELL_DESC_KEY");

                if ("null".equals(result.customParams)) {
                    result.customParams = null;
                }

                Collection<QBAttachment> attachments = qbMessage.getAttachments();

                // one jpeg preview plus the video itself
                if (attachments != null && attachments.size() == 2) {
                    for (QBAttachment a : attachments) {
                        // The jpeg attachment supplies only the preview URL. The other one becomes
                        // the main attachment.
                        if ("image/jpeg".equals(a.getType())) {
                            result.previewUrl = a.getUrl();
                        } else {
                            result.attachmentType = a.getType();
                            result.attachmentUrl = a.getUrl();
                            result.attachmentId = Integer.valueOf(a.getId());
                        }
                    }
                }

                String size = (String) qbMessage.getProperty("CELL_VALUE_KEY");
                if (!TextUtils.isEmpty(size)) {
                    result.attachmentSize = Integer.parseInt(size);
                }
                break;
            }
            case CONTACT: {
                ShareContact sc = new ShareContact();
                sc.userName = (String) qbMessage.getProperty("CELL_USERNAME_KEY");
                sc.phoneNumber = (String) qbMessage.getProperty("CELL_PHONE_NUMBER_KEY");
                sc.phoneLabel = (String) qbMessage.getProperty("CELL_PHONE_LABEL_KEY");
                sc.avatarId = (String) qbMessage.getProperty("CELL_AVATAR_ID_KEY");
                // Serialized with ShareContact's SerializedName keys, and getShareContact reverses
                // this.
                result.customParams = gson.toJson(sc);
                break;
            }
            case UNKNOWN: {
                break;
            }
        }

        // Stored as the int value to fit the cell_type column. The label itself is not kept.
        result.cellType = messageCellType.getValue();

        return result;
    }

    // Returns null for image, video, audio and unknown cells, so callers must handle a null result
    // for media.
    public static QBChatMessage to(@NonNull ChatMessage chatMessage) {
        QBChatMessage qbChatMessage = null;

        if (chatMessage.cellType == CellType.TEXT.getValue() ||
                chatMessage.cellType == CellType.SMILE.getValue() ||
                chatMessage.cellType == CellType.CONTACT.getValue()) {

            qbChatMessage = new QBChatMessage();
            qbChatMessage.setBody(chatMessage.body);
            // Both flags are set to the string "1" on every message this method builds.
            qbChatMessage.setProperty("save_to_history", "1");
            qbChatMessage.setProperty("send_to_chat", "1");
            // Writes back the same label that from() parsed, so the type survives a round trip.
            qbChatMessage.setProperty("CELL_TYPE_KEY", CellType.fromInt(chatMessage.cellType).getLabelValue());

            if (chatMessage.cellType == CellType.SMILE.getValue()) {
                qbChatMessage.setProperty("CELL_VALUE_KEY", chatMessage.customParams);
            }  else if (chatMessage.cellType == CellType.CONTACT.getValue()) {
                // Rebuilt from the customParams JSON. The avatar property is added only when an
                // avatar id exists.
                ShareContact sc = chatMessage.getShareContact();
                qbChatMessage.setProperty("CELL_USERNAME_KEY", sc.userName);
                qbChatMessage.setProperty("CELL_PHONE_NUMBER_KEY", sc.phoneNumber);
                qbChatMessage.setProperty("CELL_PHONE_LABEL_KEY", sc.phoneLabel);
                if (!TextUtils.isEmpty(sc.avatarId)) {
                    qbChatMessage.setProperty("CELL_AVATAR_ID_KEY", sc.avatarId);
                }
            } else {
                // Text messages carry an empty cell value.
                qbChatMessage.setProperty("CELL_VALUE_KEY", "");
            }
        }

        return qbChatMessage;
    }

    // Example outcomes: no delivered ids gives false, and {5, 8} gives true. {5} gives false if
    // the current user is 5, and true otherwise, including when the current user id is null.
    public static boolean isDelivered(@NonNull QBChatMessage message) {
        // result message is not delivered by default
        boolean result = false;
        Collection<Integer> deliveredIds = message.getDeliveredIds();

        if (deliveredIds != null && !deliveredIds.isEmpty()) {
            // more than one delivered id counts as delivered
            if (deliveredIds.size() == 1) {
                boolean qbMessageIsMine = false;
                // Reads the current user's id from the ChatService singleton.
                Integer myQbId = ChatService.getInstance().getUserId();

                // current user id could be null
                if (myQbId != null) {
                    if (deliveredIds.contains(myQbId)) {
                        qbMessageIsMine = true;
                    }
                }
                // delivered only to the current user
                if (qbMessageIsMine) {
                    result = false;
                } else {
                    // delivered to someone else
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    public ShareContact getShareContact() {
        // Returns null for other cell types or when customParams is empty.
        if (cellType == CellType.CONTACT.getValue() && !TextUtils.isEmpty(customParams)) {
            return gson.fromJson(customParams, ShareContact.class);
        }

        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. dateSent, isDelivered, isDeleted and attachmentSize are
        // left out, so a change in delivery status keeps both equality and the hash.
        return new HashCodeBuilder()
                .append(id)
                .append(chatId)
                .append(messageId)
                .append(body)
                .append(senderId)
                .append(recipientId)
                .append(cellType)
                .append(customParams)
                .append(attachmentType)
                .append(attachmentUrl)
                .append(attachmentId)
                .append(attachmentType)
                .append(previewUrl)
                .append(previewId)
                .toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ChatMessage)) {
            return false;
        }

        ChatMessage ms = (ChatMessage) o;

        return new EqualsBuilder()
                .append(id, ms.id)
                .append(chatId, ms.chatId)
                .append(messageId, ms.messageId)
                .append(body, ms.body)
                .append(senderId, ms.senderId)
                .append(recipientId, ms.recipientId)
                .append(cellType, ms.cellType)
                .append(customParams, ms.customParams)
                .append(attachmentType, ms.attachmentType)
                .append(attachmentUrl, ms.attachmentUrl)
                .append(attachmentId, ms.attachmentId)
                .append(attachmentType, ms.attachmentType)
                .append(previewUrl, ms.previewUrl)
                .append(previewId, ms.previewId)
                .isEquals();
    }

    @Override
    public int compareTo(@NonNull ChatMessage another) {
        // Only the sign of the difference is used. Both dateSent values must be non-null.
        long diff =  this.dateSent.getTime() - another.dateSent.getTime();

        if (diff == 0) {
            return 0;
        } else {
            // Later messages sort first. Example: this sent at 2000 ms and another at 1000 ms
            // gives diff 1000, which returns -1.
            return diff < 0 ? 1 : -1;
        }
    }

    // Mirrors writeToParcel field for field. isDeleted is not among the parceled fields.
    private void readFromParcel(Parcel data) {
        id = data.readLong();
        chatId = data.readLong();
        senderId = data.readInt();
        recipientId = data.readInt();
        cellType = data.readInt();

        messageId = data.readString();
        body = data.readString();

        customParams = ParcelableUtils.readNullableString(data);
        attachmentType = ParcelableUtils.readNullableString(data);
        attachmentUrl = ParcelableUtils.readNullableString(data);

        attachmentId = data.readInt();

        long date = data.readLong();
        // -1 marks the null date that writeToParcel encodes.
        dateSent = date != -1 ? new Date(date) : null;
        isDelivered = ParcelableUtils.readBoolean(data);
        previewId = data.readInt();
        previewUrl = ParcelableUtils.readNullableString(data);
        attachmentSize = data.readInt();
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {

        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(chatId);
        dest.writeInt(senderId);
        dest.writeInt(recipientId);
        dest.writeInt(cellType);

        dest.writeString(messageId);
        dest.writeString(body);

        ParcelableUtils.writeNullableString(dest, customParams);
        ParcelableUtils.writeNullableString(dest, attachmentType);
        ParcelableUtils.writeNullableString(dest, attachmentUrl);
        dest.writeInt(attachmentId);

        // A null date is written as -1 so that the reader can restore null.
        dest.writeLong(dateSent != null ? dateSent.getTime() : -1);
        ParcelableUtils.writeBoolean(dest, isDelivered);
        dest.writeInt(previewId);
        ParcelableUtils.writeNullableString(dest, previewUrl);
        dest.writeInt(attachmentSize);
    }
}
