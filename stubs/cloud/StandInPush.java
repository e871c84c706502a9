/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its Push calls. It keeps the
 * devices' push tokens, the app's push users (each linked to the device that last added or checked
 * it) and their notifications, and records the pushes and mails the real cloud would send.
 */
package cloud;

import cloud.StandInCloud.Device;
import cloud.StandInCloud.Refusal;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInPush {
	static final String[] ATTRIBUTES = {"s1", "s2", "s3", "s4", "s5", "s6", "n1", "n2", "n3"};

	public static class User {
		public String name, password, email;
		public JSONObject attributes = new JSONObject();
		public final List<Notification> notifications = new ArrayList<>();

		User(String name, String password, String email) {
			this.name = name;
			this.password = password;
			this.email = email;
		}
	}

	public static class Notification {
		public final int id;
		final String message, data;
		final Instant date = Instant.now();
		boolean read;

		Notification(int id, String message, String data) {
			this.id = id;
			this.message = message;
			this.data = data;
		}
	}

	private final StandInCloud cloud;
	/** The push service's token of each device. */
	public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
	public final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<String, User> userOfDevice = new ConcurrentHashMap<>();
	/** What went out through the push service: the device's push token and the message. */
	public final List<String[]> vendorPushes = new CopyOnWriteArrayList<>();
	/** The mails "send password" sent: the address and the text. */
	public final List<String[]> mails = new CopyOnWriteArrayList<>();
	private int lastID;

	StandInPush(StandInCloud cloud) {
		this.cloud = cloud;
		cloud.actions.put("RegisterPushDevice", (body, exchange) -> {
			pushTokens.put(cloud.deviceOf(body, exchange).id, required(body, "pushtoken"));
			return StandInCloud.ok("Device registered for push", null);
		});
		cloud.actions.put("AddPushUser", (body, exchange) -> {
			Device device = cloud.deviceOf(body, exchange);
			User user = new User(required(body, "user"), required(body, "password"), body.optString("email"));
			if (users.containsKey(user.name))
				throw new Refusal("R006", "User already exists");
			users.put(user.name, user);
			userOfDevice.put(device.id, user);
			return StandInCloud.ok("User added", null);
		});
		cloud.actions.put("CheckPushUser", (body, exchange) -> {
			userOfDevice.put(cloud.deviceOf(body, exchange).id, userWithPassword(body));
			return StandInCloud.ok("User verified", null);
		});
		cloud.actions.put("FindPushUser", (body, exchange) -> {
			cloud.deviceOf(body, exchange);
			for (User user : users.values())
				if (user.name.equals(body.optString("user"))
						|| !user.email.isEmpty() && user.email.equalsIgnoreCase(body.optString("email")))
					return StandInCloud.ok("User found", new JSONObject().put("user", user.name).put("email", user.email));
			throw new Refusal("R004", "User not found");
		});
		cloud.actions.put("EditPushUser", (body, exchange) -> {
			User user = userOf(cloud.deviceOf(body, exchange));
			String password = required(body, "password"), newName = body.optString("newuser");
			if (!newName.isEmpty() && !newName.equals(user.name)) {
				if (users.containsKey(newName))
					throw new Refusal("R006", "User already exists");
				users.remove(user.name);
				user.name = newName;
				users.put(newName, user);
			}
			user.password = password;
			user.email = body.optString("email");
			return StandInCloud.ok("User updated", null);
		});
		cloud.actions.put("DeletePushUser", (body, exchange) -> {
			User user = userOf(cloud.deviceOf(body, exchange));
			users.remove(user.name);
			userOfDevice.values().removeIf(linked -> linked == user);
			return StandInCloud.ok("User deleted", null);
		});
		cloud.actions.put("SendPushUserPassword", (body, exchange) -> {
			User user = userOf(cloud.deviceOf(body, exchange));
			mails.add(new String[] {user.email, "The password of " + user.name + " is " + user.password});
			return StandInCloud.ok("Password sent to " + user.email, null);
		});
		cloud.actions.put("SetPushUserAttributes", (body, exchange) -> {
			User user = userOf(cloud.deviceOf(body, exchange));
			user.attributes = new JSONObject(body, ATTRIBUTES);
			return StandInCloud.ok("Attributes saved", null);
		});
		cloud.actions.put("SendPushNotification", (body, exchange) -> {
			cloud.deviceOf(body, exchange);
			User user = users.get(body.optString("user"));
			if (user == null)
				throw new Refusal("R004", "User not found");
			deliver(user, body, false);
			return StandInCloud.ok("Notification sent to 1 user(s)", null);
		});
		cloud.actions.put("BroadcastPushNotification", (body, exchange) -> {
			cloud.deviceOf(body, exchange);
			JSONObject wanted = new JSONObject(body.optString("attributes").isEmpty() ? "{}" : body.getString("attributes"));
			int count = 0;
			for (User user : users.values())
				if (matches(user, wanted)) {
					deliver(user, body, body.optBoolean("skipvendor"));
					count++;
				}
			return StandInCloud.ok("Notification sent to " + count + " user(s)", null);
		});
		cloud.actions.put("GetPushNotifications", (body, exchange) -> {
			Device device = cloud.deviceOf(body, exchange);
			return list(userOf(device), n -> !n.read, device);
		});
		cloud.actions.put("ReadPushNotification", (body, exchange) -> {
			Device device = cloud.deviceOf(body, exchange);
			User user = userOf(device);
			Notification read = user.notifications.stream().filter(n -> body.optString("id").equals(n.id + ""))
					.findFirst().orElseThrow(() -> new Refusal("R004", "Notification not found"));
			read.read = true;
			return list(user, n -> !n.read, device);
		});
		cloud.actions.put("GetUserPushNotifications", (body, exchange) -> {
			cloud.deviceOf(body, exchange);
			User user = userWithPassword(body);
			Device to = cloud.devices.get(body.optString("device"));
			if (to == null)
				throw new Refusal("R004", "Unknown device");
			Instant newer = body.optString("newerthan").isEmpty() ? Instant.MIN : Instant.parse(body.getString("newerthan"));
			return list(user, n -> n.date.isAfter(newer), to);
		});
	}

	private static String required(JSONObject body, String name) throws Refusal {
		if (body.optString(name).isEmpty())
			throw new Refusal("R003", "Missing " + name);
		return body.optString(name);
	}

	private User userOf(Device device) throws Refusal {
		User user = userOfDevice.get(device.id);
		if (user == null)
			throw new Refusal("R004", "No push user on this device");
		return user;
	}

	private User userWithPassword(JSONObject body) throws Refusal {
		User user = users.get(body.optString("user"));
		if (user == null)
			throw new Refusal("R004", "User not found");
		if (!user.password.equals(body.optString("password")))
			throw new Refusal("R002", "Invalid password");
		return user;
	}

	/** Each wanted attribute equals the user's, compared as text. */
	private static boolean matches(User user, JSONObject wanted) throws Exception {
		for (Iterator<String> names = wanted.keys(); names.hasNext();) {
			String name = names.next();
			if (!wanted.get(name).toString().equals(user.attributes.opt(name) + ""))
				return false;
		}
		return true;
	}

	/** Keeps the notification for the user and, unless skipVendor, pushes it to the user's devices. */
	private void deliver(User user, JSONObject body, boolean skipVendor) {
		user.notifications.add(new Notification(++lastID, body.optString("message"), body.optString("data")));
		userOfDevice.forEach((device, linked) -> {
			if (linked == user && pushTokens.containsKey(device) && !skipVendor)
				vendorPushes.add(new String[] {pushTokens.get(device), body.optString("message")});
		});
	}

	/**
	 * The user's notifications that pass the filter. Data is RSA-encrypted for the key the client
	 * decrypts with: the server's at security level "1", else the receiving device's own; a message
	 * with markup also comes whole, Base64, as html.
	 */
	private JSONObject list(User user, Predicate<Notification> filter, Device to) throws Exception {
		PublicKey key = "1".equalsIgnoreCase(cloud.securityLevel) ? cloud.serverKeys.getPublic()
				: StandInCloud.publicKeyOf(to.publicKey);
		JSONArray found = new JSONArray();
		for (Notification n : user.notifications)
			if (filter.test(n)) {
				JSONObject item = new JSONObject().put("id", n.id + "").put("msg", n.message).put("userkey", user.name)
						.put("data", n.data.isEmpty() ? "" : StandInCloud.rsaEncrypt(key, n.data.getBytes(StandardCharsets.UTF_8)));
				if (n.message.matches("(?s).*<[a-zA-Z][^>]*>.*"))
					item.put("html", Base64.getEncoder().encodeToString(n.message.getBytes(StandardCharsets.UTF_8)));
				found.put(item);
			}
		return StandInCloud.ok(found.length() + " notification(s)", new JSONObject().put("message", found));
	}
}
