/*
 * An image message that adds a download URL, the original bytes and the thumbnail bytes to the
 * shared message fields. Setting the original also builds the thumbnail, so the two stay paired
 * unless a thumbnail is set directly.
 */
package com.taldelor.bean;

import com.taldelor.utils.ImageUtils;

public class TaldelorImageMessage extends TaldelorMessage {

    private String downloadUrl;
    private byte[] imageData;
    private byte[] thumbnailData;

    public TaldelorImageMessage(final String messageId, final long createTime, final TaldelorTargetable target,
                             final TaldelorUser sender) {
        super(messageId, createTime, target, sender);
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * @return 原图的数据
     */
    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(final byte[] imageData) {
        this.imageData = imageData;
        // Rebuilds the thumbnail on every call, so a thumbnail set earlier through
        // setThumbnailData is replaced; to keep a custom one, call setThumbnailData afterwards.
        this.thumbnailData = ImageUtils.makeThumbnail(imageData);
    }
    
    public byte[] getThumbnailData() {
        return thumbnailData;
    }
    
    public void setThumbnailData(final byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Lists only the parent fields and the URL, not the byte arrays.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TaldelorImageMessage [");
        builder.append(super.toString());
        builder.append(", downloadUrl=");
        builder.append(downloadUrl);
        builder.append("]");
        return builder.toString();
    }
}
