package com.taldelor.api;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.request.TaldelorBaseRequest;

/**
 * Request sending API; the Async and Resized variants take the same request with an optional tag
 * and target width and height.
 */
public interface RequestSender {
    TaldelorRequestFuture send(TaldelorBaseRequest request);

    TaldelorRequestFuture sendResized(TaldelorBaseRequest request, int width, int height);

    TaldelorRequestFuture sendWithTag(TaldelorBaseRequest request, String tag);

    TaldelorRequestFuture sendWithTagResized(TaldelorBaseRequest request, String tag, int width, int height);

    void setBaseUrl(String baseUrl);

    void setKey(byte[] key);

    byte[] getKey();

    TaldelorRequestFuture sendAsync(TaldelorBaseRequest request);

    TaldelorRequestFuture sendAsyncWithTag(TaldelorBaseRequest request, String tag);

    TaldelorRequestFuture sendAsyncWithTagResized(TaldelorBaseRequest request, String tag, int width, int height);

    String getBaseUrl();

}
