/*
 * The public constructor parses the text and throws JSONException on malformed input. The package
 * constructor wraps an object that has already been parsed, which is how nested values are built.
 */
package com.taldelor.net.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json object whose nested arrays and objects come back wrapped too.
 */
public class JsonObjectWrapper {

	private JSONObject object;

	public JsonObjectWrapper(String text) throws JSONException {
		this(new JSONObject(text));
	}

	JsonObjectWrapper(JSONObject object) {
		this.object = object;
	}

	public int getInt(String key) throws JSONException {
		return object.getInt(key);
	}

	public long getLong(String key) throws JSONException {
		return object.getLong(key);
	}

	public String getText(String key) {
		// Unlike getInt, getLong and getArray, which throw JSONException for a missing key, this
		// returns null for one.
		return object.optString(key, null);
	}

	public JsonArrayWrapper getArray(String key) throws JSONException {
		return new JsonArrayWrapper(object.getJSONArray(key));
	}
}
