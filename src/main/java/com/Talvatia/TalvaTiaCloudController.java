/*
 * Central session object, one per initialization, reached by the modules through sharedController.
 * initializeApp records the activity, app name, project id and config URL, reads ANDROID_ID as the
 * device id, seeds the encryptor and creates the five modules. A worker thread then posts
 * InitializeApp with the device public key and stores the returned keys and token. After that
 * every module call goes through post, which attaches the stored token. Results reach the host
 * through report and through fireEvent, which calls listeners in the order addEventListener added
 * them.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Holds the app's session with the cloud: its settings, the five modules and the event listeners.
 * Server calls run on worker threads; listeners are called on the UI thread.
 */
public class TalvaTiaCloudController {
	/**
	 * One preferences file holds the security level, AES key and IV, and token, and the modules
	 * keep their own entries in it too, such as pushRegistered and the secure data.
	 */
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";
	private static final String SECURITY_LEVEL = "_SECURITY_LEVEL";
	private static final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	private static final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";
	private static final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";

	/**
	 * Replaced by each init(); the modules read it statically, so init must run before
	 * initializeApp and before any module call.
	 */
	public static TalvaTiaCloudController sharedController;

	public Activity activity;
	public String appName;
	public String appSecret;
	public String baseConfigURL;
	public TalvaTiaConfigData configData;
	private String deviceID;

	public TalvaTiaPush cloudPush;
	public TalvaTiaCloudSecure cloudSecure;
	public TalvaTiaE2EE cloudE2EE;
	public TalvatiaAnalytics cloudAnalytics;
	public TalvatiaProtection cloudProtection;

	/**
	 * A copy-on-write list lets a listener be added from any thread while fireEvent is iterating
	 * over it on the UI thread.
	 */
	private final List<TalvaTiaEventDelegate> listeners = new CopyOnWriteArrayList<TalvaTiaEventDelegate>();

	/**
	 * Every initialization starts from a new controller, so each listener is attached once.
	 */
	public static void init() {
		sharedController = new TalvaTiaCloudController();
	}

	public void addEventListener(TalvaTiaEventDelegate delegate) {
		listeners.add(delegate);
	}

	/**
	 * Hands the event to every listener on the UI thread.
	 */
	public void fireEvent(final TalvaTiaEvent event) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (TalvaTiaEventDelegate listener : listeners)
					listener.onEventReceived(event);
			}
		});
	}

	/**
	 * There is no web layer, so these events reach the same listeners.
	 */
	public void fireJSEvent(TalvaTiaEvent event) {
		fireEvent(event);
	}

	/**
	 * The modules exist when this returns; the key exchange with the cloud runs on a worker thread
	 * and ends in the listener and a PLUGIN_INITIALIZE event.
	 */
	public void initializeApp(Activity _activity, String _appName, String projectID, String configURL,
			final String ldapUser, final String ldapPass, final Talvatia.OnInitListener listener) {
		activity = _activity;
		appName = _appName;
		// The project id is kept as appSecret and is sent to the cloud as appkey.
		appSecret = projectID;
		baseConfigURL = configURL;
		// This id is sent as deviceid on every post and is also given to the encryptor and to each
		// module.
		deviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		TalvaTiaEncryptor.init(deviceID);

		// The modules exist before the worker thread starts, so a call made right after
		// initializeApp finds them, although the token may not be stored yet.
		cloudPush = new TalvaTiaPush(activity, deviceID);
		cloudSecure = new TalvaTiaCloudSecure(activity, deviceID);
		cloudE2EE = new TalvaTiaE2EE(activity, deviceID);
		cloudAnalytics = new TalvatiaAnalytics(activity, deviceID);
		cloudProtection = new TalvatiaProtection(activity, deviceID);

		new Thread("initializeApp") {
			public void run() {
				AMCResponse resp = post("InitializeApp", "appkey", appSecret, "ldapuser", ldapUser,
						"ldappass", ldapPass, "publickey", devicePublicKey());
				// Keys are stored only on an ok reply. An IllegalArgumentException from storeKeys
				// turns the reply into a failure, so both the listener and the event report the
				// exception's message.
				if (isOK(resp))
					try {
						storeKeys(resp);
					} catch (IllegalArgumentException e) {
						resp.result = "fail";
						resp.message = e.getMessage();
					}
				// Both steps post to the UI thread in this order, so onSuccess or onFailed runs
				// before any listener sees PLUGIN_INITIALIZE.
				report(resp, listener);
				fireEvent(new TalvaTiaEvent(EventConstants.PLUGIN_INITIALIZE, statusOf(resp)));
			}
		}.start();
	}

	public void initializeWithPassPhrase(final String passPhrase, final Talvatia.OnInitListener listener) {
		new Thread("initializeWithPassPhrase") {
			public void run() {
				// The reply is only reported; nothing from it is stored.
				report(post("ValidatePassPhrase", "passphrase", passPhrase), listener);
			}
		}.start();
	}

	/**
	 * Runs on its own thread and the cloud's reply is dropped; logAppEvent works the same way.
	 */
	public void registerOAuth(String token, String provider) {
		postInBackground("RegisterOAuth", "oauthtoken", token, "provider", provider);
	}

	public void logAppEvent(String key, String value) {
		postInBackground("LogAppEvent", "key", key, "value", value);
	}

	public void enterBackground() {
		// No server call is made; only listeners hear that the app went inactive.
		fireEvent(new TalvaTiaEvent(EventConstants.APP_INACTIVE, status(true, "App is inactive")));
	}

	public void enterForeground() {
		cloudProtection.checkProtectionStatus();
	}

	SharedPreferences getSharedPreferences() {
		return activity.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
	}

	/**
	 * The device key pair is made once; while the keystore file holds its private key, the public
	 * key is derived from it.
	 */
	private String devicePublicKey() {
		try {
			// If the keystore file is missing, or the lookup yields no CRT key, a new pair is made
			// and its private key is stored.
			RSAPrivateKey deviceKey = new File(activity.getFilesDir(), "bs.keystore").exists()
					? TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(activity, "device-private") : null;
			PublicKey publicKey;
			// A CRT private key carries the modulus and the public exponent, which is all an RSA
			// public key holds, so the public key is rebuilt without ever being stored.
			if (deviceKey instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) deviceKey;
				publicKey = KeyFactory.getInstance("RSA").generatePublic(
						new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent()));
			} else {
				KeyPair pair = TalvaTiaEncryptor.encryptor.generateRSAKeyPair();
				TalvaTiaEncryptor.encryptor.storeDevicePrivateKeyInKeychain((RSAPrivateKey) pair.getPrivate());
				publicKey = pair.getPublic();
			}
			// The encoded key is Base64 without line breaks so that it fits in one JSON string.
			return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Puts the server key beside the device key in the keystore file and keeps the security
	 * settings as received. A server key that can't be stored throws before anything is kept.
	 */
	private void storeKeys(AMCResponse resp) {
		TalvaTiaEncryptor.encryptor.storeServerPrivateRSAKeyInKeychain(resp.keys.rsaprivatekey);
		// commit writes synchronously, so the token is already present when post checks
		// contains(SECURITY_TOKEN) for the next call.
		getSharedPreferences().edit().putString(SECURITY_LEVEL, resp.SecurityLevel)
				.putString(SECURITY_AESKEY, resp.keys.aeskey).putString(SECURITY_AESIV, resp.keys.aesiv)
				.putString(SECURITY_TOKEN, resp.token).commit();
		// The file is written after both keys are in the keystore, and its existence is what
		// devicePublicKey checks on the next initialization.
		TalvaTiaEncryptor.encryptor.saveKeyStoretoFile(activity);
		// configData is set only after a successful InitializeApp, and the secure data calls read
		// it, so they need that success first.
		configData = new TalvaTiaConfigData();
		configData.appName = appName;
		configData.secureDataAllowed = resp.SecureDataAllowed;
	}

	private void report(final AMCResponse resp, final Talvatia.OnInitListener listener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isOK(resp))
					listener.onSuccess(resp.message);
				else
					listener.onFailed(resp.message);
			}
		});
	}

	/**
	 * The thread is named after the action, and the reply is discarded.
	 */
	private void postInBackground(final String action, final Object... namesAndValues) {
		new Thread(action) {
			public void run() {
				post(action, namesAndValues);
			}
		}.start();
	}

	/**
	 * POSTs appname, deviceid and the given names and values as JSON to
	 * baseConfigURL/api/platform/action, with the token header once initialization has stored one
	 * (InitializeApp itself goes without, since it makes the token). A request that fails comes
	 * back as a "fail" response.
	 */
	AMCResponse post(String action, Object... namesAndValues) {
		try {
			JSONObject params = new JSONObject();
			params.put("appname", appName);
			params.put("deviceid", deviceID);
			// Arguments are read in pairs, with the name at even indexes. For example,
			// post("LogAppEvent", "key", "k", "value", "v") sends
			// {"appname":…,"deviceid":…,"key":"k","value":"v"}. A repeated name, including appname
			// or deviceid, replaces the earlier value.
			for (int i = 0; i < namesAndValues.length; i += 2)
				params.put((String) namesAndValues[i], namesAndValues[i + 1]);

			HttpURLConnection connection = (HttpURLConnection) new URL(
					baseConfigURL + "/api/platform/" + action).openConnection();
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			SharedPreferences prefs = getSharedPreferences();
			// The header value comes from the encryptor, which reads it from these preferences.
			if (prefs.contains(SECURITY_TOKEN) && !action.equals("InitializeApp"))
				connection.addRequestProperty("token", TalvaTiaEncryptor.encryptor.getToken(activity, prefs));

			OutputStream os = connection.getOutputStream();
			os.write(params.toString().getBytes("UTF-8"));
			os.close();
			// getInputStream throws for an HTTP error status, so such replies also end in the
			// "fail" response below.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder reply = new StringBuilder();
			String line;
			// readLine drops line breaks, so the reply is joined into one line before it is
			// parsed.
			while ((line = in.readLine()) != null)
				reply.append(line);
			in.close();
			connection.disconnect();
			return new AMJSONParser().getParsedData(reply.toString());
		} catch (Exception e) {
			e.printStackTrace();
			AMCResponse failed = new AMCResponse();
			failed.result = "fail";
			failed.message = "An unexpected error occurred";
			return failed;
		}
	}

	static boolean isOK(AMCResponse resp) {
		// With "ok" as the receiver, a null result counts as not OK instead of throwing; "OK" and
		// "Ok" also pass.
		return "ok".equalsIgnoreCase(resp.result);
	}

	/**
	 * The success and message properties of an event that reports this reply.
	 */
	static Map<String, Object> statusOf(AMCResponse resp) {
		return status(isOK(resp), resp.message);
	}

	static Map<String, Object> status(boolean success, String message) {
		// A fresh map is built on every call, so callers can add keys such as users, data or
		// notifications.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("success", success);
		properties.put("message", message);
		return properties;
	}
}
