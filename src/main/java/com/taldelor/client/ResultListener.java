package com.taldelor.client;

public interface ResultListener {
	void onFailed(String action, String msg, int cookie);
	void onStateChanged(int stateCode);
}
