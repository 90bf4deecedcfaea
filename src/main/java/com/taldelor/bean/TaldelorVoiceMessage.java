/*
 * A voice message that adds a duration, a download URL and an in-memory audio buffer to the shared
 * message fields.
 */
package com.taldelor.bean;

import java.io.ByteArrayOutputStream;

public class TaldelorVoiceMessage extends TaldelorMessage {

    private long duration;
    private String downloadUrl;
    /**
     * Held by reference: the getter returns the same stream, so bytes a caller writes to it later
     * show up here. It is null until set.
     */
    private ByteArrayOutputStream voiceData;

    public TaldelorVoiceMessage(final String messageId, final long createTime, final TaldelorTargetable target,
                             final TaldelorUser sender) {
        super(messageId, createTime, target, sender);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }


    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public ByteArrayOutputStream getVoiceData() {
        return voiceData;
    }

    public void setVoiceData(ByteArrayOutputStream voiceData) {
        this.voiceData = voiceData;
    }


}
