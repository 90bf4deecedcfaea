/*
 * A text message whose text is never null: it starts empty, the setter turns null into the empty
 * string, and the getter guards as well.
 */
package com.taldelor.bean;

public class TaldelorTextMessage extends TaldelorMessage {

    private String text = "";

    public TaldelorTextMessage(final String messageId, final long createTime, final TaldelorTargetable target,
                            final TaldelorUser sender) {
        super(messageId, createTime, target, sender);
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setText(String text) {
        this.text = text;
        if (this.text == null) {
            this.text = "";
        }
    }

    /**
     * Puts the text first, then the parent's id, time, target and sender.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaldelorTextMessage [text=");
        builder.append(text);
        builder.append(", toString()=");
        builder.append(super.toString());
        builder.append("]");
        return builder.toString();
    }
}
