/*
 * Holds one chat message as plain getters and setters. Every server field is kept as a string
 * except the duration, which is in milliseconds. Two derived checks read the stored fields: the
 * read state comes from is_seen, and ownership comes from the sender type and sender id.
 */
package com.callatro.model;

/**
 * One chat message as the server sends it (see ChatActivity.parseOneMessage). A Java bean, so
 * Kotlin reads is_seen as the property isSeen and the read state as isRead.
 */
public class ChatMessage {
    private String id;
    private String conversationId;
    private String senderType;
    private String senderId;
    private String messageType;
    private String message;
    private String fileUrl;
    private String fileName;
    /**
     * Kept as the string the server sends; no size arithmetic happens here.
     */
    private String fileSize;
    private String mimeType;
    /**
     * Zero until a setter gives it a value.
     */
    private long durationMs;
    /**
     * Starts at "0", so a message whose seen flag is never set counts as unread. Any value other
     * than "1", null included, also reads as unread.
     */
    private String isSeen = "0";
    private String seenAt;
    private String createdAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getConversationId() { return conversationId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public String getSenderType() { return senderType; }
    public void setSenderType(String senderType) { this.senderType = senderType; }
    public String getSenderId() { return senderId; }
    public void setSenderId(String senderId) { this.senderId = senderId; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }
    public String getIsSeen() { return isSeen; }
    public void setIsSeen(String isSeen) { this.isSeen = isSeen; }
    public String getSeenAt() { return seenAt; }
    public void setSeenAt(String seenAt) { this.seenAt = seenAt; }
    public String getCreatedAt() { return createdAt; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    /** Read once the server reports is_seen "1". */
    public boolean isRead() { return "1".equals(isSeen); }

    /** Sent by the logged-in user, not by the admin. */
    public boolean isSentByMe(String myUserId) {
        // Needs both the "user" sender type and a matching id. An admin message whose sender id
        // equals the user's id is still not mine. A null myUserId, senderType or senderId gives
        // false rather than throwing, since the constant and myUserId are the receivers of equals.
        return "user".equals(senderType) && myUserId != null && myUserId.equals(senderId);
    }
}
