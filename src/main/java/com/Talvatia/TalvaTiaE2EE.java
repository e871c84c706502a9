/*
 * Sending encrypts with a receiver's public key looked up in users, so refreshUsers must have
 * completed before sendMessage or sendFile can reach a device. Receiving posts GetE2EEData or
 * GetE2EEFile and decrypts with this device's private key, checking the sender's signature and
 * public key. All work goes through the controller's post and the shared encryptor. Each result
 * map becomes exactly one event through fire.
 */
package com.Talvatia;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * End-to-end encrypted messages and files between the app's devices. Each call but getUsers runs
 * on a new worker thread; every call reports with its event, holding success and message.
 */
public class TalvaTiaE2EE extends TalvaTiaInternalCommand {
	/** The message of a received item whose signature or keys fail. */
	static final String INVALID_MESSAGE = "Error - Invalid Secure Message";

	private final String deviceID;
	/** The app's devices and their public keys, as the last refreshUsers fetched them. */
	private volatile List<e2eeModal> users = new ArrayList<e2eeModal>();

	public TalvaTiaE2EE(Activity activity, String _deviceID) {
		super(activity);
		deviceID = _deviceID;
	}

	/**
	 * Fetches the app's devices and their public keys; the event's "users" are their device ids.
	 */
	public void refreshUsers() {
		new Thread("TalvaTiaE2EE:refreshUsers") {
			public void run() {
				AMCResponse resp = TalvaTiaCloudController.sharedController.post("GetE2EEUsers");
				// users is volatile and is only replaced whole here, so other threads see the new
				// list. A failed refresh keeps the previous list, and the event then lists the old
				// ids.
				if (TalvaTiaCloudController.isOK(resp))
					users = resp.e2eeData;
				Map<String, Object> properties = TalvaTiaCloudController.statusOf(resp);
				properties.put("users", userIDs());
				fire(EventConstants.E2EE_REFRESH_USERS, properties);
			}
		}.start();
	}

	/**
	 * Runs on the caller's thread: the event's "users" are the device ids the last refreshUsers
	 * fetched.
	 */
	public void getUsers() {
		Map<String, Object> properties = TalvaTiaCloudController.status(true, "Users listed");
		properties.put("users", userIDs());
		fire(EventConstants.E2EE_GET_USERS, properties);
	}

	/**
	 * Encrypts the message for the receiver's public key, signs it with this device's key and
	 * sends it. The receiver must be among the users of the last refreshUsers.
	 */
	public void sendMessage(final String receiverID, final String message) {
		new Thread("TalvaTiaE2EE:sendMessage") {
			public void run() {
				fire(EventConstants.E2EE_SEND_MESSAGE, sendEncryptedMessage(receiverID, message));
			}
		}.start();
	}

	/**
	 * Encrypts a copy of the file at path for the receiver, as sendMessage does, and uploads it;
	 * the caller's file is left as it is.
	 */
	public void sendFile(final String receiverID, final String path) {
		new Thread("TalvaTiaE2EE:sendFile") {
			public void run() {
				fire(EventConstants.E2EE_SEND_FILE, sendEncryptedFile(receiverID, path));
			}
		}.start();
	}

	/**
	 * Fetches what this device was sent; the event's "data" are AMCE2EE items: messages decrypted
	 * (INVALID_MESSAGE where the signature or keys fail) and files by filename and fileid.
	 */
	public void getAllData() {
		new Thread("TalvaTiaE2EE:getAllData") {
			public void run() {
				fire(EventConstants.E2EE_GET_DATA, allData());
			}
		}.start();
	}

	/**
	 * Downloads the file, checks and decrypts it into the app's files; the event's "filepath" is
	 * where it was written.
	 */
	public void getFile(final String fileID) {
		new Thread("TalvaTiaE2EE:getFile") {
			public void run() {
				fire(EventConstants.E2EE_GET_FILE, receiveFile(fileID));
			}
		}.start();
	}

	private Map<String, Object> sendEncryptedMessage(String receiverID, String message) {
		String publicKey = publicKeyOf(receiverID);
		if (publicKey == null)
			return TalvaTiaCloudController.status(false, "Unknown device " + receiverID);
		// An empty map from the encryptor means failure. Otherwise its message, aeskey and
		// signature become the post fields.
		HashMap<String, String> encrypted = TalvaTiaEncryptor.encryptor.encryptMessagewithPublicKey(activity, message, publicKey);
		if (encrypted.isEmpty())
			return TalvaTiaCloudController.status(false, "The message could not be encrypted");
		return TalvaTiaCloudController.statusOf(TalvaTiaCloudController.sharedController.post("SendE2EEMessage",
				"receiverdeviceid", receiverID, "message", encrypted.get("message"),
				"aeskey", encrypted.get("aeskey"), "signature", encrypted.get("signature")));
	}

	private Map<String, Object> sendEncryptedFile(String receiverID, String path) {
		String publicKey = publicKeyOf(receiverID);
		if (publicKey == null)
			return TalvaTiaCloudController.status(false, "Unknown device " + receiverID);
		File original = new File(path);
		String file;
		HashMap<String, String> encrypted;
		try {
			// The encryptor is handed only the temporary copy in the cache directory, and the
			// bytes read back from that copy afterwards are what gets uploaded.
			File copy = File.createTempFile("e2ee", null, activity.getCacheDir());
			Files.copy(original.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			encrypted = TalvaTiaEncryptor.encryptor.encryptFilewithPublicKey(activity, copy, publicKey);
			file = Base64.encodeToString(FileUtils.convertFileToByteArray(copy), Base64.NO_WRAP);
			copy.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return TalvaTiaCloudController.status(false, "The file could not be read: " + path);
		}
		if (encrypted.isEmpty())
			return TalvaTiaCloudController.status(false, "The file could not be encrypted");
		// The original's name is sent, not the temporary file's name.
		return TalvaTiaCloudController.statusOf(TalvaTiaCloudController.sharedController.post("SendE2EEFile",
				"receiverdeviceid", receiverID, "filename", original.getName(), "file", file,
				"aeskey", encrypted.get("aeskey"), "signature", encrypted.get("signature")));
	}

	private Map<String, Object> allData() {
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("GetE2EEData");
		ArrayList<AMCE2EE> data = new ArrayList<AMCE2EE>();
		for (e2eeMessages received : resp.e2eeMessages) {
			AMCE2EE item = new AMCE2EE();
			item.filename = received.filename;
			item.fileid = received.fileid;
			// A null filename marks a text message. File items keep only filename and fileid and
			// are fetched later with getFile.
			if (received.filename == null) {
				byte[] text = TalvaTiaEncryptor.encryptor.decryptDatawithPrivateKey(activity, "message",
						Base64.decode(received.message, Base64.DEFAULT), received.e2eeAeskey,
						received.e2eeSignature, received.e2eePublicKey);
				// A null from the decrypt means the signature or key check failed. The text is
				// built with the platform's default charset.
				item.message = text == null ? INVALID_MESSAGE : new String(text);
			}
			data.add(item);
		}
		// success describes the fetch as a whole, even when some items hold INVALID_MESSAGE.
		Map<String, Object> properties = TalvaTiaCloudController.statusOf(resp);
		properties.put("data", data);
		return properties;
	}

	private Map<String, Object> receiveFile(String fileID) {
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("GetE2EEFile", "fileid", fileID);
		// A failed reply is reported as it is, and nothing is downloaded.
		if (!TalvaTiaCloudController.isOK(resp))
			return TalvaTiaCloudController.statusOf(resp);
		e2eeFiles received = resp.e2eeFile;
		try {
			byte[] bytes = TalvaTiaEncryptor.encryptor.decryptDatawithPrivateKey(activity, "file",
					download(received.filepath), received.aeskey, received.signature, received.senderPublicKey);
			if (bytes == null)
				return TalvaTiaCloudController.status(false, "The file failed its signature or key check");
			// The local name is the URL's last path segment, without its query. For example,
			// …/files/abc.bin?x=1 is written as abc.bin in the app's files, replacing any file of
			// that name.
			File file = new File(activity.getFilesDir(), Uri.parse(received.filepath).getLastPathSegment());
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
			Map<String, Object> properties = TalvaTiaCloudController.statusOf(resp);
			properties.put("filepath", file.getAbsolutePath());
			return properties;
		} catch (IOException e) {
			e.printStackTrace();
			return TalvaTiaCloudController.status(false, "The file could not be downloaded");
		}
	}

	/**
	 * GETs the file's encrypted bytes with this device's token.
	 */
	private byte[] download(String filepath) throws IOException {
		// filepath is used as a complete URL, not as a path under baseConfigURL.
		HttpURLConnection connection = (HttpURLConnection) new URL(filepath).openConnection();
		connection.addRequestProperty("token", TalvaTiaEncryptor.encryptor.getToken(activity,
				TalvaTiaCloudController.sharedController.getSharedPreferences()));
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The body is read in 8 KB chunks until -1, and the whole file is held in memory.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			bytes.write(buffer, 0, read);
		in.close();
		connection.disconnect();
		return bytes.toByteArray();
	}

	private String publicKeyOf(String receiverID) {
		// This is a linear search, so the first user with a matching device id wins.
		for (e2eeModal user : users)
			if (user.deviceid.equals(receiverID))
				return user.publickey;
		return null;
	}

	private ArrayList<String> userIDs() {
		ArrayList<String> ids = new ArrayList<String>();
		for (e2eeModal user : users)
			ids.add(user.deviceid);
		return ids;
	}
}
