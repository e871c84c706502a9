/*
 * Each push operation maps to one cloud action posted through the controller. The reply's result
 * and message become the event's success and message, with notifications, user or email added
 * where the action returns them. Every call blocks on the network. The only local state is the
 * pushRegistered flag in the controller's preferences: enable sets it, and deletePushUser and
 * handleAccountMissing clear it.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Does the work of TalvaTiaPush: each call asks the cloud on the caller's thread and reports the
 * reply as an event. "pushRegistered" marks that this device has a push user.
 */
class TalvaTiaInternalPush extends TalvaTiaInternalCommand {
	private static final String PUSH_REGISTERED = "pushRegistered";
	private final String deviceID;

	TalvaTiaInternalPush(Activity activity, String _deviceID) {
		super(activity);
		deviceID = _deviceID;
	}

	SharedPreferences getSharedPreferences() {
		return TalvaTiaCloudController.sharedController.getSharedPreferences();
	}

	/**
	 * Fires PUSH_RECEIVE again with the notifications of the last one; asks no server.
	 */
	void getUserNotifications() {
		Map<String, Object> properties = TalvaTiaCloudController.status(true, "Notifications retrieved");
		// This is the same static list that TalvaTiaCloudPushListener then receives back in this
		// event.
		properties.put("notifications", TalvaTiaCloudPushListener.notifications);
		fire(EventConstants.PUSH_RECEIVE, properties);
	}

	/**
	 * Fetches the unread notifications of this device's push user.
	 */
	void refreshPushNotifications() {
		// Only appname, deviceid and the token are sent; nothing else names the push user.
		fire(EventConstants.PUSH_RECEIVE, withNotifications(TalvaTiaCloudController.sharedController
				.post("GetPushNotifications")));
	}

	/**
	 * Fetches a user's notifications dated after newerthan (an ISO-8601 instant; empty for all),
	 * with their data encrypted for the given device.
	 */
	void refreshUserPushNotifications(String user, String pass, String device, String newerthan) {
		fire(EventConstants.PUSH_USER_REFRESH, withNotifications(TalvaTiaCloudController.sharedController.post(
				"GetUserPushNotifications", "user", user, "password", pass, "device", device, "newerthan", newerthan)));
	}

	/**
	 * Hands the push service's token to the cloud; PUSH_ENABLED is fired only when shouldFire.
	 */
	void registerDevice(String token, boolean shouldFire) {
		// The post happens either way; shouldFire only decides whether the host hears the reply.
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("RegisterPushDevice", "pushtoken", token);
		if (shouldFire)
			fire(EventConstants.PUSH_ENABLED, TalvaTiaCloudController.statusOf(resp));
	}

	/**
	 * Checks the user's password; the cloud then takes this device as the user's.
	 */
	void checkPushUser(String userID, String password) {
		enable(TalvaTiaCloudController.sharedController.post("CheckPushUser", "user", userID, "password", password));
	}

	/**
	 * Adds a user of the app, as the user of this device.
	 */
	void addPushUser(String userID, String password, String email) {
		enable(TalvaTiaCloudController.sharedController.post("AddPushUser", "user", userID, "password", password,
				"email", email));
	}

	/**
	 * Stores "pushRegistered" when the cloud accepted the user, and fires PUSH_ENABLED.
	 */
	private void enable(AMCResponse resp) {
		// The flag is written only on an ok reply, with a synchronous commit.
		if (TalvaTiaCloudController.isOK(resp))
			getSharedPreferences().edit().putBoolean(PUSH_REGISTERED, true).commit();
		// PUSH_ENABLED fires even when the cloud refused, with success false.
		fire(EventConstants.PUSH_ENABLED, TalvaTiaCloudController.statusOf(resp));
	}

	/**
	 * Sets the email and password of this device's user; an empty newUser keeps the user name.
	 */
	void editPushUser(String email, String newPassword, String newUser) {
		fire(EventConstants.PUSH_USER_EDIT, TalvaTiaCloudController.statusOf(TalvaTiaCloudController.sharedController
				.post("EditPushUser", "email", email, "password", newPassword, "newuser", newUser)));
	}

	/**
	 * Deletes this device's user; once the cloud did, "pushRegistered" is removed.
	 */
	void deletePushUser() {
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("DeletePushUser");
		if (TalvaTiaCloudController.isOK(resp))
			getSharedPreferences().edit().remove(PUSH_REGISTERED).commit();
		fire(EventConstants.PUSH_USER_DELETE, TalvaTiaCloudController.statusOf(resp));
	}

	/**
	 * Has the cloud mail this device's user its password.
	 */
	void sendPushUserPass() {
		fire(EventConstants.PUSH_SEND_PASSWORD, TalvaTiaCloudController.statusOf(TalvaTiaCloudController
				.sharedController.post("SendPushUserPassword")));
	}

	/**
	 * Replaces the nine attributes of this device's user; null strings are left out.
	 */
	void setPushUserAttributes(AMPushAttribute attributes) {
		fire(EventConstants.PUSH_SET_ATTRIBUTES, TalvaTiaCloudController.statusOf(TalvaTiaCloudController
				.sharedController.post("SetPushUserAttributes", "s1", attributes.s1, "s2", attributes.s2, "s3",
						attributes.s3, "s4", attributes.s4, "s5", attributes.s5, "s6", attributes.s6, "n1",
						attributes.n1, "n2", attributes.n2, "n3", attributes.n3)));
	}

	/**
	 * Finds a user by name or email; the event carries its user and email.
	 */
	void findPushUser(String userID, String email) {
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("FindPushUser", "user", userID, "email",
				email);
		Map<String, Object> properties = TalvaTiaCloudController.statusOf(resp);
		// user and email are taken from the reply whether or not it succeeded.
		properties.put("user", resp.user);
		properties.put("email", resp.email);
		fire(EventConstants.PUSH_USER_FIND, properties);
	}

	/**
	 * Marks the notification with this id read and fires PUSH_RECEIVE with the unread ones left.
	 */
	void readPushNotifications(String notification, boolean shouldInjectJS) {
		// Unlike fire, this chooses between fireJSEvent and fireEvent; in the controller both
		// reach the same listeners.
		TalvaTiaEvent event = new TalvaTiaEvent(EventConstants.PUSH_RECEIVE, withNotifications(
				TalvaTiaCloudController.sharedController.post("ReadPushNotification", "id", notification)));
		if (shouldInjectJS)
			TalvaTiaCloudController.sharedController.fireJSEvent(event);
		else
			TalvaTiaCloudController.sharedController.fireEvent(event);
	}

	void sendPushNotification(String userID, String message, String data) {
		fire(EventConstants.PUSH_NOTIFICATION_SEND, TalvaTiaCloudController.statusOf(TalvaTiaCloudController
				.sharedController.post("SendPushNotification", "user", userID, "message", message, "data", data)));
	}

	/**
	 * Sends to the users whose attributes match the JSON object attributes (names s1..n3); skipVendor
	 * keeps it from the push service, so it waits in the users' lists.
	 */
	void broadcastPushNotification(String message, String data, String attributes, boolean skipVendor) {
		// attributes is posted as a JSON string, not as a nested object. For example,
		// {"s1":"gold"} arrives as that text. skipVendor goes as a boolean.
		fire(EventConstants.PUSH_NOTIFICATION_SEND, TalvaTiaCloudController.statusOf(TalvaTiaCloudController
				.sharedController.post("BroadcastPushNotification", "message", message, "data", data, "attributes",
						attributes, "skipvendor", skipVendor)));
	}

	/**
	 * The cloud no longer knows this device's user: forgets it here and fires PUSH_USER_DISABLE.
	 */
	void handleAccountMissing() {
		// No server call is made, so the event always reports success.
		getSharedPreferences().edit().remove(PUSH_REGISTERED).commit();
		fire(EventConstants.PUSH_USER_DISABLE, TalvaTiaCloudController.status(true, "Push user disabled"));
	}

	private static Map<String, Object> withNotifications(AMCResponse resp) {
		Map<String, Object> properties = TalvaTiaCloudController.statusOf(resp);
		properties.put("notifications", resp.notifications);
		return properties;
	}
}
