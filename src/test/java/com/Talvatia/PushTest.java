/*
 * Tests push users and notifications through talvatia.notification against the cloud's push store.
 * expect waits for an event and checks its message and success flag; add, send and received wrap
 * the common successful cases. aliceOnDevice2 builds a shared setup: two users are added on
 * DEVICE, two notifications are sent to alice, and then the test switches ANDROID_ID to
 * "device-2", initializes again and logs in as alice. Assertions then compare the events against
 * the cloud's users, tokens, vendor pushes and mails.
 */
package com.Talvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PushTest extends CloudTestCase {
	/**
	 * This field is reassigned after every initialize, because a test may initialize again as
	 * another device.
	 */
	private Talvatia talvatia;

	private Map<String, Object> expect(String type, boolean success, String message) {
		Map<String, Object> properties = awaitEvent(type).properties;
		assertEquals(message, properties.get("message"));
		assertEquals(success, properties.get("success"));
		return properties;
	}

	@SuppressWarnings("unchecked")
	private List<AMCNotification> received(String type, String message) {
		return (List<AMCNotification>) expect(type, true, message).get("notifications");
	}

	private void add(String user, String email) {
		talvatia.notification.addPushUser(user, "pw-" + user, email);
		expect(EventConstants.PUSH_ENABLED, true, "User added");
	}

	private void send(String user, String message, String data) {
		talvatia.notification.sendPushNotification(user, message, data);
		// Every send here targets a single user, so the expected count is always 1.
		expect(EventConstants.PUSH_NOTIFICATION_SEND, true, "Notification sent to 1 user(s)");
	}

	/** alice, added on device-1 before bob, gets two notifications; then device-2 checks in as alice and refreshes. */
	private void aliceOnDevice2() {
		talvatia = initialize();
		add("alice", "");
		add("bob", "");
		send("alice", "Hello", "secret-1");
		send("alice", "<b>Sale</b>", "");
		// Changing ANDROID_ID before the next initialize makes the SDK present itself to the same
		// cloud as a second device.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		talvatia = initialize();
		// alice is verified on device-2 before the refresh, so the refresh fetches alice's
		// notifications. The refresh event is left for the caller to take.
		talvatia.notification.checkPushUser("alice", "pw-alice");
		expect(EventConstants.PUSH_ENABLED, true, "User verified");
		talvatia.notification.refreshPushNotifications();
	}

	@Test
	public void registerDeviceHandsOverThePushTokenAndFiresOnlyWhenAsked() {
		talvatia = initialize();
		// With false, the token reaches the cloud but no event fires, so the test waits on the
		// cloud's token map instead. With true, exactly one PUSH_ENABLED event fires, and the last
		// assertion checks that no other such event is left.
		talvatia.notification.registerDevice("fcm-1", false);
		await(() -> "fcm-1".equals(cloud.push.pushTokens.get(DEVICE)));
		talvatia.notification.registerDevice("fcm-2", true);
		expect(EventConstants.PUSH_ENABLED, true, "Device registered for push");
		assertEquals("fcm-2", cloud.push.pushTokens.get(DEVICE));
		assertTrue(events.stream().noneMatch(e -> e.type.equals(EventConstants.PUSH_ENABLED)));
	}

	@Test
	public void addPushUserRegistersOnceAndRefusesATakenName() {
		talvatia = initialize();
		// isUserAlreadyExists turns true once a push user has been added on this device.
		assertFalse(talvatia.isUserAlreadyExists());
		add("alice", "alice@example.com");
		assertTrue(talvatia.isUserAlreadyExists());
		add("bob", "");
		talvatia.notification.addPushUser("alice", "other", "");
		expect(EventConstants.PUSH_ENABLED, false, "User already exists");
		// A refused add leaves the first user's password unchanged.
		assertEquals("pw-alice", cloud.push.users.get("alice").password);
	}

	@Test
	public void checkPushUserChecksTheUserAndPassword() {
		talvatia = initialize();
		add("alice", "");
		talvatia.notification.checkPushUser("alice", "pw-alice");
		expect(EventConstants.PUSH_ENABLED, true, "User verified");
		talvatia.notification.checkPushUser("alice", "wrong");
		expect(EventConstants.PUSH_ENABLED, false, "Invalid password");
		talvatia.notification.checkPushUser("carol", "pw-carol");
		expect(EventConstants.PUSH_ENABLED, false, "User not found");
	}

	@Test
	public void findPushUserFindsByEmail() {
		talvatia = initialize();
		add("alice", "alice@example.com");
		// The lookup by email matches even though the case differs.
		talvatia.notification.findPushUser("", "ALICE@example.com");
		assertEquals("alice", expect(EventConstants.PUSH_USER_FIND, true, "User found").get("user"));
		talvatia.notification.findPushUser("carol", "");
		expect(EventConstants.PUSH_USER_FIND, false, "User not found");
	}

	@Test
	public void setAttributesAndBroadcastReachTheMatchingUser() {
		talvatia = initialize();
		talvatia.notification.registerDevice("fcm-1", true);
		expect(EventConstants.PUSH_ENABLED, true, "Device registered for push");
		AMPushAttribute attributes = new AMPushAttribute();
		attributes.s1 = "gold";
		for (String user : new String[] {"bob", "alice"}) {
			add(user, "");
			// n1 is 1 when the attributes are saved after bob is added, and 2 after alice, with s1
			// "gold" both times. A broadcast filtered on s1 "gold" and n1 2 therefore reaches
			// alice only.
			attributes.n1++;
			talvatia.notification.setPushUserAttributes(attributes);
			expect(EventConstants.PUSH_SET_ATTRIBUTES, true, "Attributes saved");
		}
		// The broadcast is stored for alice both times. Only the run with skipVendor false is
		// handed to the vendor, using the token "fcm-1", so exactly one vendor push is recorded.
		for (boolean skipVendor : new boolean[] {false, true}) {
			talvatia.notification.broadcastPushNotification("Offer", "", "{\"s1\":\"gold\",\"n1\":2}", skipVendor);
			expect(EventConstants.PUSH_NOTIFICATION_SEND, true, "Notification sent to 1 user(s)");
		}
		assertEquals(2, cloud.push.users.get("alice").notifications.size());
		assertEquals(0, cloud.push.users.get("bob").notifications.size());
		assertEquals(1, cloud.push.vendorPushes.size());
		assertEquals("fcm-1", cloud.push.vendorPushes.get(0)[0]);
	}

	@Test
	public void editPushUserKeepsOrChangesTheName() {
		talvatia = initialize();
		add("alice", "");
		// The two-argument form changes the email and keeps the name. The three-argument form also
		// renames the user, so the old key disappears.
		talvatia.notification.editPushUser("a@example.com", "pw-2");
		expect(EventConstants.PUSH_USER_EDIT, true, "User updated");
		assertEquals("a@example.com", cloud.push.users.get("alice").email);
		talvatia.notification.editPushUser("a@example.com", "pw-3", "alicia");
		expect(EventConstants.PUSH_USER_EDIT, true, "User updated");
		assertEquals("pw-3", cloud.push.users.get("alicia").password);
		assertFalse(cloud.push.users.containsKey("alice"));
	}

	@Test
	public void sentNotificationsReachTheUsersDeviceDecrypted() {
		aliceOnDevice2();
		List<AMCNotification> got = received(EventConstants.PUSH_RECEIVE, "2 notification(s)");
		assertEquals("secret-1", got.get(0).data);
		assertEquals("Hello", got.get(0).message);
		// A notification sent with an HTML message arrives with isRich true, the text "Sale" as
		// its message and the markup in richhtml.
		assertFalse(got.get(0).isRich);
		assertEquals("Sale", got.get(1).message);
		assertEquals("<b>Sale</b>", got.get(1).richhtml);
		assertTrue(got.get(1).isRich);

		// Removing the stored security level makes decrypting the data fail. Both notifications
		// still arrive, but the data is null and one PushDecryptionFailure is logged.
		activity.getSharedPreferences("_PLUGIN_PREFS_", 0).edit().remove("_SECURITY_LEVEL").commit();
		talvatia.notification.refreshPushNotifications();
		assertEquals(null, received(EventConstants.PUSH_RECEIVE, "2 notification(s)").get(0).data);
		await(() -> cloud.received("LogAppEvent").size() == 1);
		assertEquals("PushDecryptionFailure", cloud.received("LogAppEvent").get(0).optString("key"));
	}

	@Test
	public void readPushNotificationsMarksOneRead() {
		aliceOnDevice2();
		// The idents are consecutive, so first + 1 is the second notification. Marking one as read
		// leaves the other, and the form with false also ends in a PUSH_RECEIVE event.
		int first = received(EventConstants.PUSH_RECEIVE, "2 notification(s)").get(0).ident;
		talvatia.notification.readPushNotifications("" + first);
		assertEquals(first + 1, received(EventConstants.PUSH_RECEIVE, "1 notification(s)").get(0).ident);
		talvatia.notification.readPushNotifications("" + (first + 1), false);
		assertEquals(0, received(EventConstants.PUSH_RECEIVE, "0 notification(s)").size());
		// An ident the cloud does not hold fails with "Notification not found".
		talvatia.notification.readPushNotifications("999", false);
		expect(EventConstants.PUSH_RECEIVE, false, "Notification not found");
	}

	@Test
	public void getUserNotificationsHandsOutTheLastReceived() {
		aliceOnDevice2();
		List<AMCNotification> got = received(EventConstants.PUSH_RECEIVE, "2 notification(s)");
		talvatia.notification.getUserNotifications();
		// getUserNotifications returns a list equal to the one from the last refresh.
		assertEquals(got, received(EventConstants.PUSH_RECEIVE, "Notifications retrieved"));
	}

	@Test
	public void refreshUserPushNotificationsEncryptsForTheDeviceKeyAfterTheDate() throws Exception {
		useCloud("2", true);
		talvatia = initialize();
		add("alice", "");
		send("alice", "Old", "old-data");
		// This timestamp is taken between the two sends, so only "New" falls after it. At level
		// "2" its data comes back decrypted as "new-data".
		String since = Instant.now().toString();
		send("alice", "New", "new-data");
		talvatia.notification.refreshUserPushNotifications("alice", "pw-alice", DEVICE, since);
		List<AMCNotification> got = received(EventConstants.PUSH_USER_REFRESH, "1 notification(s)");
		assertEquals("new-data", got.get(0).data);
		// A device the cloud does not know fails with "Unknown device".
		talvatia.notification.refreshUserPushNotifications("alice", "pw-alice", "device-9", "");
		expect(EventConstants.PUSH_USER_REFRESH, false, "Unknown device");
	}

	@Test
	public void sendPushUserPassMailsThePassword() {
		talvatia = initialize();
		add("alice", "alice@example.com");
		talvatia.notification.sendPushUserPass();
		expect(EventConstants.PUSH_SEND_PASSWORD, true, "Password sent to alice@example.com");
		// Element 1 of the recorded mail holds the body text, which carries the user's password.
		assertEquals("The password of alice is pw-alice", cloud.push.mails.get(0)[1]);
	}

	@Test
	public void deletePushUserForgetsTheUser() {
		talvatia = initialize();
		add("alice", "");
		talvatia.notification.deletePushUser();
		expect(EventConstants.PUSH_USER_DELETE, true, "User deleted");
		assertFalse(talvatia.isUserAlreadyExists());
		assertTrue(cloud.push.users.isEmpty());
		talvatia.notification.deletePushUser();
		// A second delete fails because this device no longer has a push user.
		expect(EventConstants.PUSH_USER_DELETE, false, "No push user on this device");
	}

	@Test
	public void handleAccountMissingDisablesTheUser() {
		talvatia = initialize();
		add("alice", "");
		talvatia.notification.handleAccountMissing();
		// Disabling the user also makes isUserAlreadyExists false.
		expect(EventConstants.PUSH_USER_DISABLE, true, "Push user disabled");
		assertFalse(talvatia.isUserAlreadyExists());
	}
}
