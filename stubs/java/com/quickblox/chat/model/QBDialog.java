// Stand-in for the QuickBlox SDK: a private or group dialog.
package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QBDialog {
    private String id;
    private int type;
    private String name;
    private String photo;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private String roomJid;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer unreadMessagesCount;
    /** Seconds. */
    private long createdAt;

    public QBDialog() {
    }

    public QBDialog(String dialogId) {
        this.id = dialogId;
    }

    public String getDialogId() {
        return id;
    }

    public QBDialogType getType() {
        return QBDialogType.parseByCode(type);
    }

    public void setType(QBDialogType type) {
        this.type = type.getCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }

    public String getRoomJid() {
        return roomJid;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Seconds; 0 when the dialog has no message. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public Integer getUnreadMessageCount() {
        return unreadMessagesCount;
    }

    public Date getCreatedAt() {
        return new Date(createdAt * 1000);
    }
}
