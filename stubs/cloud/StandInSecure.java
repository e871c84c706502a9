/*
 * STAND-IN part of the Talvatia cloud stand-in (see StandInCloud): its Secure calls. It keeps each
 * device's master and transaction entries as uploaded, their values encrypted with the app's AES key.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInSecure {
	private static final String[] KINDS = { "masterdata", "transdata" };
	private final StandInCloud cloud;
	/** Device ID, then "masterdata" or "transdata", then key, to the entry: key, value, id. */
	private final Map<String, Map<String, Map<String, JSONObject>>> entries = new ConcurrentHashMap<>();

	StandInSecure(StandInCloud cloud) {
		this.cloud = cloud;
		cloud.actions.put("SaveHashedData", (body, exchange) -> {
			StandInCloud.Device device = allowedDevice(body, exchange);
			for (String kind : KINDS) {
				JSONArray uploaded = body.optJSONArray(kind);
				for (int i = 0; uploaded != null && i < uploaded.length(); i++) {
					JSONObject entry = uploaded.getJSONObject(i);
					cloud.aesDecrypt(entry.getString("value"));
					store(device.id, kind, entry.getString("key"), entry.getString("value"));
				}
			}
			return StandInCloud.ok("Secure data saved", null);
		});
		cloud.actions.put("GetHashedData", (body, exchange) -> {
			StandInCloud.Device device = allowedDevice(body, exchange);
			JSONObject data = new JSONObject().put("appname", cloud.appName).put("deviceid", device.id);
			for (String kind : KINDS)
				data.put(kind, new JSONArray(kindOf(device.id, kind).values()));
			return StandInCloud.ok("Secure data found", data);
		});
	}

	/** Stores an entry for the device as an upload of it would. */
	public void put(String deviceID, String kind, String key, String plainValue) throws Exception {
		store(deviceID, kind, key, cloud.aesEncrypt(plainValue));
	}

	/** The decrypted value the device's entry holds, or null. */
	public String plainValue(String deviceID, String kind, String key) throws Exception {
		JSONObject entry = kindOf(deviceID, kind).get(key);
		return entry == null ? null : cloud.aesDecrypt(entry.getString("value"));
	}

	private StandInCloud.Device allowedDevice(JSONObject body, HttpExchange exchange) throws Exception {
		StandInCloud.Device device = cloud.deviceOf(body, exchange);
		if (!cloud.secureDataAllowed)
			throw new StandInCloud.Refusal("R005", "Secure data is not allowed for this app");
		return device;
	}

	/** A new key gets an id; an existing one keeps it. */
	private void store(String deviceID, String kind, String key, String value) throws Exception {
		JSONObject old = kindOf(deviceID, kind).get(key);
		String id = old == null ? UUID.randomUUID().toString() : old.getString("id");
		kindOf(deviceID, kind).put(key, new JSONObject().put("key", key).put("value", value).put("id", id));
	}

	private Map<String, JSONObject> kindOf(String deviceID, String kind) {
		return entries.computeIfAbsent(deviceID, d -> new ConcurrentHashMap<>()).computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
	}
}
