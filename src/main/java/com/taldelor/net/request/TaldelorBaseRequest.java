/*
 * Supplies default ResponseHandler behavior: isReady is always true, onResponse returns true
 * without reading the stream, and the other callbacks do nothing. It also holds the future that
 * subclasses report their status codes to.
 */
package com.taldelor.net.request;

import com.taldelor.net.TaldelorRequestFuture;

import java.io.InputStream;

public class TaldelorBaseRequest extends BaseRequest implements ResponseHandler{
	
	public TaldelorBaseRequest(String requestAction) {
		super(requestAction);
	}

	public static String uidParam = "UID";
	
	public static String ukeyParam = "UKEY";
	
	private static int statusOk = 200;
	
	private static int statusFail = 300;
	
	private static int statusBusy = 310;
	
	private static int statusServerError = 500;
	
	private static int defaultFlag = 1;
	
	public final boolean isReady()
	{
		return true;
	}
	
	public boolean onResponse(InputStream response, long size)
	{
		return true;
	}
	
	public void onStart(){}
	
	public void onError(int error){}
	
	public void onFinish(){}

	public void onSuccess(){}

	/**
	 * Null until setFuture runs; subclasses call getFuture().setCode without a check.
	 */
	private TaldelorRequestFuture future;
	
	public final TaldelorRequestFuture getFuture() {
		return future;
	}


	public final void setFuture(TaldelorRequestFuture future) {
		this.future = future;
	}

}
