/*
 * Checks with the cloud service whether this device is under an alarm and, when it is, carries out
 * the action the server returns. A known action removes the stored token, and may also wipe app
 * data or report success back to the server. An unknown action is forwarded to JavaScript as its
 * own event. The class also registers the device under a user name. Public entry points start
 * background threads, network calls go through a GET overload and a JSON POST overload that share
 * the "_PLUGIN_PREFS_" preferences for the token, and results reach JavaScript through
 * fireJSEvent, which is posted to the UI thread.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalvatiaProtection {
	private Activity mActivity;
	private String deviceID;
	/**
	 * checkProtection acts only when the server's message equals this text, ignoring case.
	 */
	private String ruleMsg = "Invalid action - device is protected for an alarm";

	/**
	 * Private preferences file that holds the security token and is read when the token headers
	 * are built; clearApplicationData empties all of it.
	 */
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";

	private SharedPreferences prefs;

	private final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";

	
	/**
	 * The preferences are opened once here, so the activity must already be usable when this
	 * object is built.
	 */
	public TalvatiaProtection(Activity _Activity, String _deviceID) {
		mActivity = _Activity;
		deviceID = _deviceID;
		prefs = getSharedPreferences();
	}

	/**
	 * Returns at once; the network check and any action it triggers run on the named background
	 * thread.
	 */
	public void checkProtectionStatus() {
		new Thread("checkProtectionStatus") {
			public void run() {
				checkProtection();
			}
		}.start();
	}

	/**
	 * Reports actionName to the CleanProtectionActions endpoint on a background thread; the caller
	 * gets no result back.
	 */
	public void removeCustomAction(final String actionName) {
		new Thread("sendSuccessToServer") {
			public void run() {
				sendSuccessEventToServer(actionName);
			}
		}.start();
	}

	private void checkProtection() {
		AMCResponse resp = null;
		// Values are joined into the query as given; for example, app name "demo" and device "abc"
		// give baseConfigURL + "/api/Customer/GetIoTDeviceStatus?appname=demo&DeviceID=abc".
		String urlString = TalvaTiaCloudController.sharedController.baseConfigURL
				+ "/api/Customer/GetIoTDeviceStatus?appname="
				+ TalvaTiaCloudController.sharedController.configData.appName
				+ "&DeviceID=" + deviceID;
		resp = getResponse(urlString);

		// A null response, caused by a network error or a status other than 200, or any other
		// message leaves the device untouched; the string doActionForEvent returns is dropped
		// here.
		if (resp != null && ruleMsg.equalsIgnoreCase(resp.message)) {
			doActionForEvent(resp.action, resp.event);
		} else {
			return;
		}
	}

	private SharedPreferences getSharedPreferences() {
		return mActivity.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
	}

	/**
	 * GET variant: returns the parsed body only for a 200 response, otherwise null. Any exception,
	 * including one from a null appSecret, is printed and also yields null.
	 */
	private AMCResponse getResponse(String urlString) {

		AMCResponse data = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setRequestMethod("GET");

			String appkey = TalvaTiaCloudController.sharedController.appSecret;
			// The appkey header is sent only when the secret is non-empty.
			if (appkey.length() > 0) {
				connection.addRequestProperty("appkey",
						TalvaTiaCloudController.sharedController.appSecret);
			}

			// A token header is added only for URLs containing GetHashedData or GetCouchDBUser;
			// the status URL built in checkProtection contains neither, so it sends only the
			// appkey.
			if (urlString.contains("GetHashedData")) {
				String token = TalvaTiaEncryptor.encryptor.getToken(mActivity,
						prefs);
				connection.addRequestProperty("token", token);
			}
			if (urlString.contains("GetCouchDBUser")) {

				String token = TalvaTiaEncryptor.encryptor.getToken(mActivity,
						prefs);
				connection.addRequestProperty("token", token);

			}
			// Only a 200 response is read and parsed.
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				while ((inputLine = in.readLine()) != null) {
					// Lines are joined without separators, which is enough for a JSON body.
					response.append(inputLine);
				}
				in.close();
				connection.disconnect();
				AMJSONParser parser = AMJSONParser.getInstance();
				data = parser.getParsedData(response.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;

	}

	/**
	 * POST variant: sends params as a UTF-8 JSON body. A status other than 200 makes it parse an
	 * empty string, and an exception is logged and yields null.
	 */
	private AMCResponse getResponse(String urlString, JSONObject params) {

		String result = "";
		AMCResponse data = null;
		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			connection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// These are the two POST endpoints this class calls, so every POST made here carries
			// the token.
			if (urlString.contains("CleanProtectionActions")
					|| urlString.contains("SaveDevice")) {
				String token = TalvaTiaEncryptor.encryptor.getToken(mActivity,
						prefs);
				connection.addRequestProperty("token", token);
			}

			OutputStream os = connection.getOutputStream();
			os.write(params.toString().getBytes("UTF-8"));
			os.close();
			// Make sure response code is 200
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					result += line;
				}
			} else {
				result = "";
			}
			connection.disconnect();
			// parse JSON data
			AMJSONParser parser = AMJSONParser.getInstance();
			data = parser.getParsedData(result);
		} catch (Exception e) {
			Log.d("InputStream", "" + e.getMessage());
		}
		return data;
	}

	/**
	 * Carries out a server-issued action and returns the status text. Each of the three known
	 * actions removes the stored security token. An unknown action is fired as event
	 * "talvatia.protection.<action>" with the message "event|action".
	 */
	private String doActionForEvent(String action, String event) {
		String message = "";
		switch (action) {
		case "WIPE_APP_DATA":
			message = "EVENT: " + event + " -Wiping Data.";
			sendStatus(true, message, EventConstants.PROTECTION_ACTION);

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity,
							"Data has been wiped successfully.",
							Toast.LENGTH_LONG).show();

				}
			});
			// Runs on the calling background thread and completes before the token is removed and
			// local data is wiped; the request is therefore sent with the token still in place.
			sendSuccessEventToServer("WIPE_APP_DATA");
			// commit writes synchronously, so the token is gone before clearApplicationData runs.
			prefs.edit().remove(SECURITY_TOKEN).commit();
			clearApplicationData();
			break;
		case "DISABLE_APP":
			message = "EVENT: " + event + " -Disabling App";
			sendStatus(true, message, EventConstants.PROTECTION_ACTION);

			// DISABLE_APP only fires the event and drops the token; it shows no toast and does not
			// report to the server.
			prefs.edit().remove(SECURITY_TOKEN).commit();
			break;
		case "ROTATE_KEYS":
			message = "EVENT: " + event + " -Rotating Keys.";
			sendStatus(true, message, EventConstants.PROTECTION_ACTION);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity,
							"Keys have been rotated successfully.",
							Toast.LENGTH_LONG).show();
				}
			});

			sendSuccessEventToServer("ROTATE_KEYS");
			prefs.edit().remove(SECURITY_TOKEN).commit();
			break;
		default:
			message = "EVENT: " + event + " ACTION: " + action;
			// Example: event "TEMP_HIGH" with action "LOCK" fires type "talvatia.protection.LOCK"
			// with message "TEMP_HIGH|LOCK", and the method returns "EVENT: TEMP_HIGH ACTION:
			// LOCK".
			sendStatus(true, event + "|" + action,
					"talvatia.protection." + action);
			break;
		}
		return message;
	}

	/**
	 * Deletes every entry in the app's data directory, the parent of the files directory, except
	 * "files" itself. It then clears the preferences, deletes bs.keystore inside files, drops the
	 * controller's config data and finishes the activity.
	 */
	private void clearApplicationData() {
		File fileDir = mActivity.getFilesDir();
		File appDir = new File(fileDir.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("files")) {
					deleteDir(new File(appDir, s));
				}
			}
		}

		prefs.edit().clear().commit();
		new File(mActivity.getFilesDir() + File.separator
				+ "bs.keystore").delete();
		TalvaTiaCloudController.sharedController.configData = null;
		mActivity.finish();

	}

	/**
	 * Deletes depth first and stops at the first child it cannot delete, returning false and
	 * leaving that directory and its parent in place. A plain file is deleted directly.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Fires an event of the given type on the UI thread, with "success" and "message" in its
	 * properties; callers run on background threads.
	 */
	private void sendStatus(final boolean success, final String message,
			final String type) {

		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("success", success);
		properties.put("message", message);

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TalvaTiaEvent event = new TalvaTiaEvent(type, properties);
				TalvaTiaCloudController.sharedController.fireJSEvent(event);

			}
		});

	}

	/**
	 * Posts appname, deviceid and actionname to CleanProtectionActions and only logs the action
	 * when the result is "ok"; failures are silent.
	 */
	private void sendSuccessEventToServer(String actionName) {

		AMCResponse resp = null;
		String urlString = TalvaTiaCloudController.sharedController.baseConfigURL
				+ "/api/platform/CleanProtectionActions";

		JSONObject postdata = new JSONObject();

		try {
			postdata.accumulate("appname",
					TalvaTiaCloudController.sharedController.appName);
			postdata.accumulate("deviceid", deviceID);
			postdata.accumulate("actionname", actionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request is skipped if nothing could be added to the body.
		if (postdata.length() > 0) {
			resp = getResponse(urlString, postdata);

			if (resp != null) {
				if (resp.result.equalsIgnoreCase("ok")) {
					Log.v("[talvaTia]", actionName);
				}

			}
		}
	}

	/**
	 * Runs saveDeviceWithName on a background thread so the POST stays off the UI thread.
	 */
	public void saveDeviceInfo(final String username) {
		new Thread("saveDeviceInfo") {
			public void run() {
				saveDeviceWithName(username);
			}
		}.start();
	}

	/**
	 * Synchronous: posts appname, deviceid, name and department "NA" to SaveDevice, then fires
	 * SAVE_DEVICE_INFO with the outcome.
	 */
	public void saveDeviceWithName(final String username) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("type", "talvatia.plugin.saveDeviceInfo");

		AMCResponse resp = null;
		String urlString = TalvaTiaCloudController.sharedController.baseConfigURL
				+ "/api/platform/SaveDevice";

		JSONObject postdata = new JSONObject();

		try {
			postdata.accumulate("appname",
					TalvaTiaCloudController.sharedController.appName);
			postdata.accumulate("deviceid", deviceID);
			postdata.accumulate("name", username);
			postdata.accumulate("department", "NA");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If the body is empty, no request is made, yet the event below still fires, carrying only
		// the "type" entry.
		if (postdata.length() > 0) {
			resp = getResponse(urlString, postdata);

			if (resp != null) {
				if (resp.result.equalsIgnoreCase("ok")) {
					properties.put("message", resp.message);
					properties.put("success", true);

				} else {
					properties.put("message", resp.message);
					properties.put("success", false);
				}
			} else {
				// A null response, from an exception in the POST, becomes a generic failure
				// message.
				properties.put("message", "An unexpected error occurred");
				properties.put("success", false);
			}
		}

		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TalvaTiaEvent event = new TalvaTiaEvent(
						EventConstants.SAVE_DEVICE_INFO, properties);
				TalvaTiaCloudController.sharedController.fireJSEvent(event);

			}
		});
	}

}
