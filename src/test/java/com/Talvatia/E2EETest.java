/*
 * Tests end-to-end encrypted messages and files exchanged between DEVICE and the cloud's PEER
 * device. Most tests first call withUsers, so that the SDK holds the device list, then drive one
 * e2ee call and wait for its event. result asserts success and returns one property, while failure
 * asserts failure and returns the message. Assertions then look into the cloud's stored inbox and
 * the requests it received, to check that only ciphertext left the device. sendAllAndGet sends to
 * DEVICE itself, so getAllData returns three items in a fixed order: "first", "second", then the
 * file.
 */
package com.Talvatia;

import static cloud.StandInE2EE.PEER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class E2EETest extends CloudTestCase {
	/**
	 * These are the plain contents of the file uploaded by sendFile. They are compared against the
	 * upload and against the file later decrypted into the app's files.
	 */
	static final byte[] BYTES = "report, page 1".getBytes();

	private Object result(String type, String property) {
		TalvaTiaEvent event = awaitEvent(type);
		// Passing the whole properties map as the assertion message shows the full event whenever
		// "success" is missing or false.
		assertEquals(event.properties.toString(), true, event.properties.get("success"));
		return event.properties.get(property);
	}

	private Object failure(String type) {
		TalvaTiaEvent event = awaitEvent(type);
		assertEquals(false, event.properties.get("success"));
		return event.properties.get("message");
	}

	private Talvatia withUsers() {
		Talvatia talvatia = initialize();
		// The refresh loads the device list. A send to a device outside that list fails, as the
		// "nobody" case below shows.
		talvatia.e2ee.refreshUsers();
		awaitEvent(EventConstants.E2EE_REFRESH_USERS);
		return talvatia;
	}

	private File original() throws Exception {
		// The file is rewritten with BYTES on every call, so each caller starts from the same
		// plain contents.
		File file = new File(activity.getCacheDir(), "report.txt");
		Files.write(file.toPath(), BYTES);
		return file;
	}

	/** Sends two messages and a file to this device and returns what getAllData lists. */
	@SuppressWarnings("unchecked")
	private List<AMCE2EE> sendAllAndGet(Talvatia talvatia) throws Exception {
		// Each send is awaited before the next one starts, which keeps the inbox order fixed:
		// index 0 is "first", 1 is "second" and 2 is the file.
		talvatia.e2ee.sendMessage(DEVICE, "first");
		result(EventConstants.E2EE_SEND_MESSAGE, "message");
		talvatia.e2ee.sendMessage(DEVICE, "second");
		result(EventConstants.E2EE_SEND_MESSAGE, "message");
		talvatia.e2ee.sendFile(DEVICE, original().getPath());
		result(EventConstants.E2EE_SEND_FILE, "message");
		talvatia.e2ee.getAllData();
		return (List<AMCE2EE>) result(EventConstants.E2EE_GET_DATA, "data");
	}

	@Test
	public void refreshUsersFetchesTheAppsDevices() {
		initialize().e2ee.refreshUsers();
		// The users are compared as sets, so their order does not matter.
		assertEquals(Set.of(DEVICE, PEER), Set.copyOf((List<?>) result(EventConstants.E2EE_REFRESH_USERS, "users")));
	}

	@Test
	public void getUsersListsTheLastRefresh() {
		Talvatia talvatia = initialize();
		talvatia.e2ee.getUsers();
		// Before any refresh the list is empty. This shows that getUsers reports the last refresh
		// rather than fetching from the cloud.
		assertEquals(List.of(), result(EventConstants.E2EE_GET_USERS, "users"));
		talvatia.e2ee.refreshUsers();
		awaitEvent(EventConstants.E2EE_REFRESH_USERS);
		talvatia.e2ee.getUsers();
		assertEquals(Set.of(DEVICE, PEER), Set.copyOf((List<?>) result(EventConstants.E2EE_GET_USERS, "users")));
	}

	@Test
	public void sendMessageStoresOnlyCiphertextForAKnownDevice() throws Exception {
		Talvatia talvatia = withUsers();
		talvatia.e2ee.sendMessage(PEER, "hello");
		result(EventConstants.E2EE_SEND_MESSAGE, "message");
		// The inbox is keyed by the receiving device. Entry 0 is the message just sent.
		JSONObject stored = cloud.e2ee.inbox.get(PEER).get(0);
		assertEquals(DEVICE, stored.getString("senderdeviceid"));
		// The stored message is decoded with the MIME decoder, and the decoded bytes must not
		// contain the plain text.
		assertFalse(new String(Base64.getMimeDecoder().decode(stored.getString("message"))).contains("hello"));

		talvatia.e2ee.sendMessage("nobody", "hello");
		assertEquals("Unknown device nobody", failure(EventConstants.E2EE_SEND_MESSAGE));
		// Only one SendE2EEMessage request reached the cloud, so the send to an unknown device was
		// refused before any request was made.
		assertEquals(1, cloud.received("SendE2EEMessage").size());
	}

	@Test
	public void sendFileUploadsAnEncryptedCopy() throws Exception {
		Talvatia talvatia = withUsers();
		talvatia.e2ee.sendFile(PEER, original().getPath());
		result(EventConstants.E2EE_SEND_FILE, "message");
		assertArrayEquals(BYTES, Files.readAllBytes(original().toPath()));
		JSONObject sent = cloud.received("SendE2EEFile").get(0);
		assertEquals("report.txt", sent.getString("filename"));
		// The uploaded body, once Base64-decoded, must differ from the plain contents.
		assertNotEquals(new String(BYTES), new String(Base64.getDecoder().decode(sent.getString("file"))));

		talvatia.e2ee.sendFile(PEER, "/no/such/file");
		failure(EventConstants.E2EE_SEND_FILE);
	}

	@Test
	public void getAllDataDecryptsWithTheKeptKeyAndFailsAlteredItems() throws Exception {
		List<AMCE2EE> data = sendAllAndGet(withUsers());
		assertEquals("first", data.get(0).message);
		assertEquals("second", data.get(1).message);
		assertEquals("report.txt", data.get(2).filename);

		// A fresh initialize still decrypts the same inbox, which shows that the decryption key
		// survives re-initialization.
		Talvatia talvatia = initialize();
		talvatia.e2ee.getAllData();
		data = (List<AMCE2EE>) result(EventConstants.E2EE_GET_DATA, "data");
		assertEquals("second", data.get(1).message);

		JSONObject stored = cloud.e2ee.inbox.get(DEVICE).get(0);
		byte[] altered = Base64.getMimeDecoder().decode(stored.getString("message"));
		// Flipping the low bit of the first byte alters only the first stored message.
		altered[0] ^= 1;
		stored.put("message", Base64.getEncoder().encodeToString(altered));
		talvatia.e2ee.getAllData();
		data = (List<AMCE2EE>) result(EventConstants.E2EE_GET_DATA, "data");
		// Only the altered item comes back as INVALID_MESSAGE; the others still decrypt. Exactly
		// one LogAppEvent with the key E2EESignatureFailure is reported, and that report is
		// awaited because it can arrive after the data event.
		assertEquals(TalvaTiaE2EE.INVALID_MESSAGE, data.get(0).message);
		assertEquals("second", data.get(1).message);
		await(() -> cloud.received("LogAppEvent").size() == 1);
		assertEquals("E2EESignatureFailure", cloud.received("LogAppEvent").get(0).getString("key"));
	}

	@Test
	public void getFileDecryptsIntoTheAppsFiles() throws Exception {
		Talvatia talvatia = withUsers();
		// The file is at index 2 because sendAllAndGet sends it last.
		String fileID = sendAllAndGet(talvatia).get(2).fileid;
		talvatia.e2ee.getFile(fileID);
		File received = new File((String) result(EventConstants.E2EE_GET_FILE, "filepath"));
		// The file is decrypted into the app's files directory under its original name.
		assertEquals(new File(activity.getFilesDir(), "report.txt"), received);
		assertArrayEquals(BYTES, Files.readAllBytes(received.toPath()));

		talvatia.e2ee.getFile("no-such-file");
		// An unknown file id fails with "File not found".
		assertEquals("File not found", failure(EventConstants.E2EE_GET_FILE));
	}
}
