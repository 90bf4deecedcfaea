/*
 * Holds the parts of an outgoing request: a name, an ordered list of query parameters, a list of
 * headers, an optional HTTP entity and an encryption flag that subclasses may override. Subclasses
 * fill parameters through the protected addParam overloads, each of which turns its value into
 * text and appends it. Headers and the entity can be set from outside. toString joins the
 * parameters into a query-style string.
 */
package com.taldelor.net.request;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.HttpEntity;

public abstract class  BaseRequest 
{
	private String name;
	/**
	 * Insertion order is kept and duplicate keys are not merged, so adding "PageNumber" twice
	 * sends it twice.
	 */
	private ArrayList<RequestParam> params = new ArrayList<RequestParam>();
	private HttpEntity entity;
	private ArrayList<RequestParam> headers = new ArrayList<RequestParam>();
	private Context context;
	private boolean encrypted = true;
	private int statusCode = 0;
	
	public BaseRequest(String name)
	{	
		this.name = name;
	}

	public final String getName() 
	{
		return name;
	}

	private void setName(String name)
	{
		this.name = name;
	}

	public final ArrayList<RequestParam> getParams() 
	{
		return params;
	}

	private void addParam(String key, Object value) 
	{
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}
	
	/**
	 * String.valueOf on a null String yields the text "null", so a null value is sent as that word
	 * rather than dropped.
	 */
	protected final void addParam(String key, String value) 
	{
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}
	
	protected final void addParam(String key,int value)
	{
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}
	
	protected final void addParam(String key,long value)
	{
		RequestParam param = new RequestParam(key, String.valueOf(value));
		params.add(param);
	}
	
	/**
	 * Unlike addParam, the value is stored as given, so a null header value stays null.
	 */
	public final void addHeader(String key,String value)
	{
		RequestParam param = new RequestParam(key, value);
		headers.add(param);
	}
	
	public final void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}
	
	public final HttpEntity getEntity()
	{
		return this.entity;
	}

	private String buildQuery()
	{
		StringBuffer requestStr = new StringBuffer();
		for (RequestParam param : this.params) 
		{
			requestStr.append(param.getKey() + "=" + param.getValue() + "&");
		}
		return requestStr.toString();
	}

	/**
	 * Each parameter becomes "key=value&" with no escaping and a trailing separator. For count=20
	 * and ReceiverType=1 the result is "count=20&ReceiverType=1&", and with no parameters it is
	 * empty.
	 */
	public final String toString() 
	{
		StringBuffer requestStr = new StringBuffer();
		for (RequestParam param : this.params) 
		{
			requestStr.append(param.getKey() + "=" + param.getValue() + "&");
		}
		return requestStr.toString();
	}

	public final ArrayList<RequestParam> getHeaders() {
		return headers;
	}

	private void setHeaders(ArrayList<RequestParam> headers) {
		this.headers = headers;
	}

	private Context getContext() {
		return context;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Encrypting the body is on by default; the shown subclasses all override this to false.
	 */
	public boolean shouldEncrypt() {
		return encrypted;
	}

	private void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	private int getStatusCode() {
		return statusCode;
	}

	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
