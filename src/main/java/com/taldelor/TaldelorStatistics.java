/*
 * Event-reporting hook: an Activity and an event name, plus an optional label and parameter map in
 * the second overload.
 */
package com.taldelor;

import android.app.Activity;

import java.util.Map;

/**
 * 统计事件
 * 
 * @hide
 * 
 */
public interface TaldelorStatistics {
	public void onEvent(Activity activity, String event);

	public void onEvent(Activity activity, String event, String label, Map<String, Object> params);
}
