/*
 * A key/value pair, immutable from outside, used for both query parameters and headers. Equality
 * and hashing cover both fields and treat two nulls as equal, so ("count","20") created twice
 * compares equal and hashes the same.
 */
package com.taldelor.net.request;

public final class RequestParam {
	
	public RequestParam(String key,String value){
		this.key = key;
		this.value = value;
	}
	
	private String key;
	private String value;
	
	public final String getKey() {
		return key;
	}

	private void setKey(String key) {
		this.key = key;
	}

	public final String getValue() {
		return value;
	}

	private void setValue(String value) {
		this.value = value;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the usual 31-multiplier combination; a null field contributes 0.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequestParam other = (RequestParam) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}


}
