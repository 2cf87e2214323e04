// Stand-in for the QuickBlox SDK: a chat message; its id is made when the message is made.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class QBChatMessage implements Serializable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private String id = String.format("%08x%016x", System.currentTimeMillis() / 1000, RANDOM.nextLong());
    private String dialogId;
    private String body;
    private Integer senderId;
    private Integer recipientId;
    /** Seconds; 0 until sent. */
    private long dateSent;
    private boolean markable;
    private boolean read;
    private HashMap<String, String> properties = new HashMap<>();
    private ArrayList<QBAttachment> attachments = new ArrayList<>();
    private ArrayList<Integer> deliveredIds;

    public String getId() {
        return id;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public Integer getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Integer recipientId) {
        this.recipientId = recipientId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isMarkable() {
        return markable;
    }

    public void setMarkable(boolean markable) {
        this.markable = markable;
    }

    /** Own message: read by someone else; other's message: read by the current user (as the backend reports it). */
    public boolean isRead() {
        return read;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public Collection<QBAttachment> getAttachments() {
        return attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        attachments.add(attachment);
    }

    public Collection<Integer> getDeliveredIds() {
        return deliveredIds;
    }
}
