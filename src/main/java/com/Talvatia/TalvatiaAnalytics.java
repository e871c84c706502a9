/*
 * Sends analytics events to the shared cloud controller as key/value pairs. Page and method events
 * are custom events with the fixed keys "PAGE_NAME" and "METHOD_NAME".
 */
package com.Talvatia;

import android.app.Activity;

public class TalvatiaAnalytics {

	private Activity mActivity;
	private String deviceID;

	public TalvatiaAnalytics(Activity _Activity, String _deviceID) {
		mActivity = _Activity;
		deviceID = _deviceID;
	}

	/**
	 * The key and value are passed unchanged to logAppEvent; logPageEvent and logMethodEvent only
	 * fix the key.
	 */
	public void logCustomEvent(String key, String value) {
		TalvaTiaCloudController.sharedController.logAppEvent(key, value);

	}

	public void logPageEvent(String value) {
		TalvaTiaCloudController.sharedController.logAppEvent("PAGE_NAME", value);

	}

	public void logMethodEvent(String value) {
		TalvaTiaCloudController.sharedController
				.logAppEvent("METHOD_NAME", value);

	}
}
