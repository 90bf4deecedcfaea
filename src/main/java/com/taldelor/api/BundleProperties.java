/*
 * Puts either a java.util.Properties or an Android Bundle behind one API for string and
 * Serializable key-value pairs. The constructor picks the store once, and every accessor sends its
 * call to it.
 */
package com.taldelor.api;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Properties;

public class BundleProperties extends Properties {

	private Properties properties;

	private Bundle bundle;

	/**
	 * Accepts only a Properties or a Bundle. Anything else, including null, throws
	 * NullPointerException, so exactly one of the two fields is non-null.
	 */
	public BundleProperties(Object property) {

		if (property instanceof Properties) {
			this.properties = (Properties) property;
		} else if (property instanceof Bundle) {
			this.bundle = (Bundle) property;
		} else {
			throw new NullPointerException();
		}
	}

	public void setValue(String key, String value) {
		if (properties != null) {
			// Properties is a Hashtable, so a null key or value throws here, while the Bundle
			// branch stores it.
			properties.put(key, value);
		} else if (bundle != null) {
			bundle.putString(key, value);
		}
	}

	public String getValue(String key) {

		if (properties != null) {
			return properties.getProperty(key);
		} else if (bundle != null) {
			return bundle.getString(key);
		}

		return null;
	}

	public void setObject(String key, Serializable value) {
		if (properties != null) {
			properties.put(key, value);
		} else if (bundle != null) {
			bundle.putSerializable(key, value);
		}
	}

	public Serializable getObject(String key) {

		if (properties != null) {
			// getProperty() only returns String values, so read the raw entry
			Object value = properties.get(key);
			return value instanceof Serializable ? (Serializable) value : null;
		} else if (bundle != null) {
			return bundle.getSerializable(key);
		}

		return null;
	}
}
