/*
 * The base for the concrete message kinds. It holds the id, the creation time, the target (any
 * TaldelorTargetable), the sender and a record id, and subclasses add their payload and call this
 * constructor. Equality is left to Object, so two messages with the same id are still distinct
 * objects.
 */
package com.taldelor.bean;

public abstract class TaldelorMessage {

    private String messageId;
    private long createTime;
    private TaldelorTargetable target;
    private TaldelorUser sender;
    /**
     * The constructor doesn't set this, so it reads 0 until setRecordID is called.
     */
    private long recordId;

    /**
     * Stores the arguments as given, with no null checks, so the target and the sender may be
     * null.
     */
    public TaldelorMessage(final String messageId, final long createTime, final TaldelorTargetable target,
                        final TaldelorUser sender) {
        this.messageId = messageId;
        this.createTime = createTime;
        this.target = target;
        this.sender = sender;
    }

    public String getMessageID() {
        return messageId;
    }

    public void setMessageID(String messageId) {
        this.messageId = messageId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public TaldelorTargetable getTarget() {
        return target;
    }

    public void setTarget(TaldelorTargetable target) {
        this.target = target;
    }

    public TaldelorUser getSender() {
        return sender;
    }

    public void setSender(TaldelorUser sender) {
        this.sender = sender;
    }

    /**
     * Leaves out recordId; the text and image messages embed this text in their own toString.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaldelorMessage [messageID=");
        builder.append(messageId);
        builder.append(", createTime=");
        builder.append(createTime);
        builder.append(", target=");
        builder.append(target);
        builder.append(", sender=");
        builder.append(sender);
        builder.append("]");
        return builder.toString();
    }

    public long getRecordID() {
        return this.recordId;
    }

    public void setRecordID(long recordID) {
        this.recordId = recordID;
    }
}
