package com.Talvatia;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * SKELETON: filled by the push issue.
 */
class TalvaTiaInternalPush extends TalvaTiaInternalCommand {
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";
	private final String deviceID;

	TalvaTiaInternalPush(Activity activity, String _deviceID) {
		super(activity);
		deviceID = _deviceID;
	}

	SharedPreferences getSharedPreferences() {
		return activity.getSharedPreferences(USER_DEFAULTS, 0);
	}

	void getUserNotifications() {}
	void refreshPushNotifications() {}
	void refreshUserPushNotifications(String user, String pass, String device, String newerthan) {}
	void registerDevice(String token, boolean shouldFire) {}
	void checkPushUser(String userID, String password) {}
	void addPushUser(String userID, String password, String email) {}
	void editPushUser(String email, String newPassword, String newUser) {}
	void deletePushUser() {}
	void sendPushUserPass() {}
	void setPushUserAttributes(AMPushAttribute attributes) {}
	void findPushUser(String userID, String email) {}
	void readPushNotifications(String notification, boolean shouldInjectJS) {}
	void sendPushNotification(String userID, String message, String data) {}
	void broadcastPushNotification(String message, String data, String attributes, boolean skipVendor) {}
	void handleAccountMissing() {}
}
