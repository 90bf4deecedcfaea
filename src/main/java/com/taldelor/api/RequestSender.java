package com.taldelor.api;

import com.taldelor.net.TaldelorRequestFuture;
import com.taldelor.net.request.TaldelorBaseRequest;

/**
 * Request sending API; the Async and Timeouts variants take the same request with an optional base
 * URL and connect and read timeouts.
 */
public interface RequestSender {
    TaldelorRequestFuture send(TaldelorBaseRequest request);

    TaldelorRequestFuture sendWithTimeouts(TaldelorBaseRequest request, int connectTimeout, int readTimeout);

    TaldelorRequestFuture sendToUrl(TaldelorBaseRequest request, String url);

    /**
     * Each send form exists with and without an explicit URL and timeouts.
     */
    TaldelorRequestFuture sendToUrlWithTimeouts(TaldelorBaseRequest request, String url, int connectTimeout, int readTimeout);

    void setBaseUrl(String baseUrl);

    void setKey(byte[] key);

    byte[] getKey();

    /**
     * The async forms return the same future type as the blocking ones; there is no async form
     * with timeouts but no URL.
     */
    TaldelorRequestFuture sendAsync(TaldelorBaseRequest request);

    TaldelorRequestFuture sendAsyncToUrl(TaldelorBaseRequest request, String url);

    TaldelorRequestFuture sendAsyncToUrlWithTimeouts(TaldelorBaseRequest request, String url, int connectTimeout, int readTimeout);

    String getBaseUrl();

}
