/*
 * Read-only view of an org.json array: get wraps nested objects and arrays, so callers walk the
 * whole tree through the wrapper types. The package-private constructor means instances are made
 * inside the package, as by JsonObjectWrapper.getArray and nested get calls.
 */
package com.taldelor.net.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayWrapper {

	private JSONArray array;

	JsonArrayWrapper(JSONArray array) {
		this.array = array;
	}

	public int size() {
		return array.length();
	}

	public Object get(int index) throws JSONException {
		Object value = array.get(index);
		if (value instanceof JSONObject) {
			return new JsonObjectWrapper((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return new JsonArrayWrapper((JSONArray) value);
		}
		return value;
	}
}
