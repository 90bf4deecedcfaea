/*
 * Consumes raw bytes given a ContextProvider, and any failure propagates as an exception.
 */
package com.taldelor.bean;

import com.taldelor.api.ContextProvider;

public interface TaldelorDecoder {
    void decode(ContextProvider context, byte[] data) throws Exception;
}
