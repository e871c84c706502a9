/*
 * Tests the protection actions the cloud can queue for this device, the device naming call, and
 * the file encryption done by TalvaTiaEncryptStorarge. check queues an action with the reason
 * "alarm", asks the SDK to check the protection status and waits for the event of the expected
 * type. The effects are then read from the plugin's SharedPreferences, the app's files and the
 * cloud's pending queue. DISABLE_APP and ROTATE_KEYS both leave no token in the preferences, so
 * the test initializes again before the next check. For the storage calls, the first argument "1"
 * encrypts and "0" decrypts, and the outcome arrives in initResult through initListener.
 */
package com.Talvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProtectionTest extends CloudTestCase {
	/**
	 * This is the preference key whose absence shows that an action has dropped the device token.
	 */
	private static final String TOKEN = "_SECURITY_PREFS_TOKEN";

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("_PLUGIN_PREFS_", 0);
	}

	private TalvaTiaEvent check(String action, String type) {
		cloud.protection.queueAction(DEVICE, action, "alarm");
		Talvatia.Init().protection.checkProtectionStatus();
		return awaitEvent(type);
	}

	@Test
	public void queuedActionsAreCarriedOut() {
		initialize().protection.checkProtectionStatus();
		// The first status check, with nothing queued, is expected to send one GetIoTDeviceStatus
		// request.
		await(() -> cloud.received("GetIoTDeviceStatus").size() == 1);

		assertEquals("EVENT: alarm -Disabling App", check("DISABLE_APP", EventConstants.PROTECTION_ACTION).properties.get("message"));
		await(() -> !prefs().contains(TOKEN));
		// After DISABLE_APP no other event is left in the record.
		assertTrue(events.isEmpty());

		// Initializing again restores the token that DISABLE_APP removed, before the next action
		// is queued.
		initialize();
		assertEquals("EVENT: alarm -Rotating Keys.", check("ROTATE_KEYS", EventConstants.PROTECTION_ACTION).properties.get("message"));
		// The wait lasts until the cloud's queue is empty and the token is gone from the
		// preferences.
		await(() -> cloud.protection.pending.isEmpty() && !prefs().contains(TOKEN));

		initialize();
		// An action name outside the built-in ones arrives as its own event type,
		// "talvatia.protection.LOCK". Its message is the reason and the action joined by "|".
		assertEquals("alarm|LOCK", check("LOCK", "talvatia.protection.LOCK").properties.get("message"));
		Talvatia.Init().protection.removeCustomAction("LOCK");
		await(() -> cloud.protection.pending.isEmpty());
	}

	@Test
	public void wipeClearsTheAppAndFinishesTheActivity() throws Exception {
		initialize();
		File keystore = new File(activity.getFilesDir(), "bs.keystore");
		assertTrue(keystore.exists());
		// The databases folder sits next to the files folder and is created here so that the wipe
		// has something to delete.
		File database = new File(activity.getFilesDir().getParent(), "databases");
		database.mkdirs();

		assertEquals("EVENT: alarm -Wiping Data.", check("WIPE_APP_DATA", EventConstants.PROTECTION_ACTION).properties.get("message"));
		// The wipe ends by finishing the Activity. After that, the queue, the keystore, the
		// databases folder, the preferences and the controller's configData must all be empty.
		await(() -> activity.isFinishing());
		assertTrue(cloud.protection.pending.isEmpty());
		assertFalse(keystore.exists() || database.exists());
		assertTrue(prefs().getAll().isEmpty());
		assertNull(TalvaTiaCloudController.sharedController.configData);
	}

	@Test
	public void saveDeviceInfoNeedsTheDeviceToken() {
		Talvatia talvatia = initialize();

		talvatia.protection.saveDeviceInfo("Front desk");
		assertEquals(true, awaitEvent(EventConstants.SAVE_DEVICE_INFO).properties.get("success"));
		assertEquals("Front desk", cloud.protection.names.get(DEVICE));

		// Overwriting the token makes the next save fail, and the cloud keeps the earlier name.
		// This shows that the token is checked on every save.
		prefs().edit().putString(TOKEN, "forged").commit();
		talvatia.protection.saveDeviceInfo("Back office");
		assertEquals(false, awaitEvent(EventConstants.SAVE_DEVICE_INFO).properties.get("success"));
		assertEquals("Front desk", cloud.protection.names.get(DEVICE));
	}

	@Test
	public void webViewLocalStorageIsEncryptedAndDecrypted() throws Exception {
		initialize();
		// encryptStorage is given only the folder name "Local Storage". The files are made in the
		// app's "webview" directory, which is where the call is expected to act.
		File store = new File(activity.getDir("webview", Context.MODE_PRIVATE), "Local Storage");
		store.mkdirs();
		Files.write(new File(store, "a.log").toPath(), "first".getBytes());
		Files.write(new File(store, "b.log").toPath(), "second".getBytes());
		TalvaTiaEncryptStorarge storage = new TalvaTiaEncryptStorarge(activity, DEVICE);

		storage.encryptStorage("1", "Local Storage", initListener);
		await(() -> "success: Files have been successfully encrypted.".equals(initResult));
		assertFalse(new File(store, "a.log").exists());
		// Encryption replaces each file with a ".enc" copy whose contents differ from the plain
		// text.
		assertFalse("first".equals(new String(Files.readAllBytes(new File(store, "a.log.enc").toPath()))));

		storage.encryptStorage("0", "Local Storage", initListener);
		await(() -> "success: Files have been Decrypted.".equals(initResult));
		assertEquals("second", new String(Files.readAllBytes(new File(store, "b.log").toPath())));
		// After decryption exactly the two plain files remain, with no ".enc" copies left behind.
		assertEquals(2, store.list().length);
	}

	@Test
	public void customPathReportsEachFile() throws Exception {
		initialize();
		File folder = new File(activity.getFilesDir(), "my files");
		folder.mkdirs();
		Files.write(new File(folder, "notes.txt").toPath(), "plain".getBytes());
		// A file whose name already ends in ".enc" is reported as already encrypted, under its
		// name without that suffix.
		Files.write(new File(folder, "old.txt.enc").toPath(), "x".getBytes());
		TalvaTiaEncryptStorarge storage = new TalvaTiaEncryptStorarge(activity, DEVICE);

		initResult = null;
		storage.encryptCustomPath("1", folder.getPath(), initListener);
		await(() -> initResult != null);
		assertTrue(initResult, initResult.contains("notes.txt is Encrypted\n") && initResult.contains("old.txt is already Encrypted\n"));

		initResult = null;
		// An empty path fails at once, so initResult is checked without waiting.
		storage.encryptCustomPath("1", "", initListener);
		assertEquals("failed: Please provide valid path.", initResult);

		// A subdirectory makes the whole run report failure. Plain files are still encrypted, and
		// the subdirectory is left in place.
		new File(folder, "inner").mkdir();
		initResult = null;
		storage.encryptCustomPath("1", folder.getPath(), initListener);
		await(() -> initResult != null);
		assertTrue(initResult, initResult.startsWith("failed: Files have not been encrypted"));
		assertTrue(new File(folder, "inner").isDirectory() && new File(folder, "notes.txt.enc").exists());
	}

	@Test
	public void otherSecurityLevelsEncryptWithTheStoredKeys() throws Exception {
		// The same round trip is run with security level "2". The decrypted file must match the
		// original bytes.
		useCloud("2", true);
		initialize();
		File folder = new File(activity.getFilesDir(), "mine");
		folder.mkdirs();
		Files.write(new File(folder, "notes.txt").toPath(), "plain".getBytes());
		TalvaTiaEncryptStorarge storage = new TalvaTiaEncryptStorarge(activity, DEVICE);

		storage.encryptCustomPath("1", folder.getPath(), initListener);
		await(() -> "success: notes.txt is Encrypted\n".equals(initResult));
		storage.encryptCustomPath("0", folder.getPath(), initListener);
		await(() -> "success: notes.txt is decrypted\n".equals(initResult));
		assertEquals("plain", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath())));
	}
}
