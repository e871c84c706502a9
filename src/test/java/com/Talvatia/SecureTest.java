/*
 * Tests saving, reading and syncing secure data through cloudSecure. save passes a key, a value
 * and three "1"/"0" flags, in order: master data rather than transaction data, sync now, and value
 * must be JSON. read and sync wait for their own events. Assertions compare what the SDK reports
 * with what the cloud stores or received, using the cloud's plainValue to see the decrypted value
 * it holds.
 */
package com.Talvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import cloud.StandInCloud;

import java.util.Map;

import org.junit.Test;

public class SecureTest extends CloudTestCase {
	private Map<String, Object> save(String key, String value, String master, String sync, String json) {
		Talvatia.Init().cloudSecure.saveSecureData(key, value, master, sync, json);
		return awaitEvent(EventConstants.SECURE_DATA_SAVE).properties;
	}

	/** The value read back, or the failure message. */
	private String read(String key, String master) {
		Talvatia.Init().cloudSecure.readSecureData(key, master);
		Map<String, Object> properties = awaitEvent(EventConstants.SECURE_DATA_READ).properties;
		// The value or the failure message is returned, so a test can compare either against one
		// string.
		return properties.containsKey("data") ? ((AMSecureData) properties.get("data")).value : (String) properties.get("message");
	}

	private Map<String, Object> sync() {
		Talvatia.Init().cloudSecure.sync();
		return awaitEvent(EventConstants.SECURE_DATA_SYNC).properties;
	}

	@Test
	public void saveUploadsEncryptedOnlyWhenSyncIsRequired() throws Exception {
		initialize();

		assertEquals(true, save("pin", "1234", "1", "1", "0").get("success"));
		// The cloud holds the plain value, but the value sent in SaveHashedData differs from it,
		// so encrypted data went over the wire.
		assertEquals("1234", cloud.secure.plainValue(DEVICE, "masterdata", "pin"));
		String sent = cloud.received("SaveHashedData").get(0).getJSONArray("masterdata").getJSONObject(0).getString("value");
		assertNotEquals("1234", sent.trim());
		assertEquals(true, save("cart", "{\"items\":2}", "0", "0", "1").get("success"));
		// With sync set to "0", nothing is uploaded for the transaction entry.
		assertNull(cloud.secure.plainValue(DEVICE, "transdata", "cart"));
		// The JSON flag makes the save reject a value that is not valid JSON.
		assertEquals("Value is not valid JSON", save("bad", "not json", "1", "0", "1").get("message"));
	}

	@Test
	public void readReturnsThePlainValueOfItsKind() {
		initialize();
		save("pin", "1234", "1", "1", "0");
		save("theme", "dark", "1", "0", "0");
		save("cart", "{\"items\":2}", "0", "0", "1");

		assertEquals("1234", read("pin", "1"));
		assertEquals("dark", read("theme", "1"));
		assertEquals("{\"items\":2}", read("cart", "0"));
		// The master flag picks the store. "cart", saved as transaction data, is not found when
		// read as master data.
		assertEquals("No secure data for cart", read("cart", "1"));
		assertEquals("No secure data for never", read("never", "0"));

		SharedPreferences prefs = activity.getSharedPreferences("_PLUGIN_PREFS_", 0);
		// Every stored master value is replaced with a fixed string, and the read then yields
		// null.
		prefs.edit().putString("_SECURE_MASTER_DATA", prefs.getString("_SECURE_MASTER_DATA", "")
				.replaceAll("\"value\":\"[^\"]*\"", "\"value\":\"AAAA\"")).commit();
		assertNull(read("pin", "1"));
	}

	@Test
	public void syncUploadsPendingEntriesAndTakesTheClouds() throws Exception {
		initialize();
		save("cart", "{\"items\":2}", "0", "0", "1");
		cloud.secure.put(DEVICE, "masterdata", "plan", "gold");
		// With the device removed from the cloud's registry, sync fails with "Unknown device"
		// while the local data stays readable. Restoring the device lets sync upload "cart" and
		// bring down "plan".
		StandInCloud.Device device = cloud.devices.remove(DEVICE);

		assertEquals("Unknown device", sync().get("message"));
		assertEquals("{\"items\":2}", read("cart", "0"));
		cloud.devices.put(DEVICE, device);
		assertEquals(true, sync().get("success"));
		assertEquals("{\"items\":2}", cloud.secure.plainValue(DEVICE, "transdata", "cart"));
		assertEquals("gold", read("plan", "1"));
		assertEquals("{\"items\":2}", read("cart", "0"));
	}

	@Test
	public void notAllowedFiresTheUnauthorizedEvent() throws Exception {
		// When the cloud is started with secure data not allowed, save and sync both report that
		// the service is not authorized, and no SaveHashedData request is made.
		useCloud("1", false);
		initialize();

		Map<String, Object> properties = save("pin", "1234", "1", "1", "0");
		assertEquals("This service has not been authorized", properties.get("message"));
		assertEquals(false, properties.get("success"));
		assertEquals("This service has not been authorized", sync().get("message"));
		assertEquals(0, cloud.received("SaveHashedData").size());
	}
}
