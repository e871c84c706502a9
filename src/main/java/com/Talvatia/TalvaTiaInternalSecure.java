/*
 * A save loads one modal from preferences, edits one entry, optionally uploads, and stores the
 * modal back as Gson JSON; a read decrypts one entry locally. syncData pushes all pending entries
 * of both modals and then replaces the local data with the server's copy through SaveSecureData.
 * Saves and syncs synchronize on this object, so a save cannot interleave with a sync's load,
 * upload and store. Every entry point first checks secureDataAllowed and fires the unauthorized
 * event instead of acting.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the app's secure key/value data in the preferences as two SecureModals, master and
 * transaction, with each value encrypted by the server's AES key. Entries not yet uploaded have
 * syncStatus 0 and go to the cloud on the next upload.
 */
class TalvaTiaInternalSecure extends TalvaTiaInternalCommand {
	/**
	 * Each key holds one whole modal as Gson JSON.
	 */
	private static final String MASTER_DATA = "_SECURE_MASTER_DATA";
	private static final String TRANS_DATA = "_SECURE_TRANS_DATA";
	private final String appName;
	private final String deviceID;

	TalvaTiaInternalSecure(Activity activity, String _appName, String _deviceID) {
		super(activity);
		appName = _appName;
		deviceID = _deviceID;
	}

	void saveSecureMasterData(String key, String value, String isSyncRequired, String isJSON) {
		save(true, key, value, isSyncRequired, isJSON);
	}

	void saveTransactionData(String key, String value, String isSyncRequired, String isJSON) {
		save(false, key, value, isSyncRequired, isJSON);
	}

	/**
	 * Reads the local entry on the caller's thread. MasterData "1", in any case, reads master data,
	 * any other value transaction data. The event carries the decrypted entry as an AMSecureData
	 * under "data".
	 */
	void readSecureData(String key, String MasterData) {
		if (!allowed(EventConstants.SECURE_DATA_READ))
			return;
		// For example, "1" or "1" in any case reads master data, while "true" or null reads
		// transaction data.
		SecureModal modal = load("1".equalsIgnoreCase(MasterData));
		SecureData data = find(modal, key);
		Map<String, Object> properties = TalvaTiaCloudController.status(data != null,
				data != null ? "Secure data read" : "No secure data for " + key);
		if (data != null) {
			AMSecureData secureData = new AMSecureData();
			secureData.key = data.key;
			secureData.value = modal.decryptSecureDataWithServerAES(prefs(), activity, data.value);
			secureData.uniqueID = data.id;
			properties.put("data", secureData);
		}
		fire(EventConstants.SECURE_DATA_READ, properties);
	}

	/**
	 * Takes the server's entries (a GetHashedData reply) as the local ones, all synced.
	 */
	synchronized void SaveSecureData(AMCResponse response) {
		if (!allowed(EventConstants.SECURE_DATA_SYNC))
			return;
		if (TalvaTiaCloudController.isOK(response)) {
			// Setting this flag makes store write the master modal under MASTER_DATA; the
			// transaction modal goes under whichever key its own flag selects.
			response.secureMasterModel.IsMasterData = true;
			for (SecureModal modal : new SecureModal[] { response.secureMasterModel, response.secureTransModal }) {
				for (SecureData data : modal.securedata)
					data.syncStatus = 1;
				// The stored modal is replaced whole, so a local entry still pending is lost
				// unless it was uploaded first, as syncData does.
				store(modal);
			}
		}
		fire(EventConstants.SECURE_DATA_SYNC, TalvaTiaCloudController.statusOf(response));
	}

	/**
	 * Uploads the pending entries, then downloads the server's and saves them with SaveSecureData.
	 */
	class syncData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Locking the outer instance excludes save and SaveSecureData, which lock the same
			// object; the nested SaveSecureData call simply re-enters the lock.
			synchronized (TalvaTiaInternalSecure.this) {
				if (!allowed(EventConstants.SECURE_DATA_SYNC))
					return null;
				SecureModal master = load(true);
				SecureModal trans = load(false);
				AMCResponse resp = upload(master, trans);
				// Storing right after the upload keeps the entries marked synced even if the
				// download then fails. On an upload failure nothing is stored, so the entries stay
				// pending for the next sync.
				if (TalvaTiaCloudController.isOK(resp)) {
					store(master);
					store(trans);
					SaveSecureData(TalvaTiaCloudController.sharedController.post("GetHashedData"));
				} else
					fire(EventConstants.SECURE_DATA_SYNC, TalvaTiaCloudController.statusOf(resp));
			}
			return null;
		}
	}

	/**
	 * Replaces the entry of the key or adds it. isJSON "1" rejects a value that is not a JSON object
	 * or array; isSyncRequired "1" uploads the modal's pending entries at once, and an entry whose
	 * upload fails stays pending.
	 */
	private synchronized void save(boolean master, String key, String value, String isSyncRequired, String isJSON) {
		if (!allowed(EventConstants.SECURE_DATA_SAVE))
			return;
		Map<String, Object> properties;
		// The value is checked only when isJSON is exactly "1", and this happens before it is
		// encrypted.
		if ("1".equals(isJSON) && !new AMJSONParser().isJSONValid(value))
			properties = TalvaTiaCloudController.status(false, "Value is not valid JSON");
		else {
			SecureModal modal = load(master);
			SecureData data = find(modal, key);
			if (data == null) {
				data = new SecureData();
				data.key = key;
				modal.securedata.add(data);
			}
			// Saving an existing key replaces its encrypted value and marks the entry pending
			// again.
			data.value = modal.encryptSecureDataWithServerAES(prefs(), activity, value);
			data.syncStatus = 0;
			// Only this modal is uploaded, with all its pending entries. For example, saving a
			// with "0" and then b with "1" uploads both a and b. The modal is stored afterwards,
			// so the synced flags persist.
			properties = "1".equals(isSyncRequired) ? TalvaTiaCloudController.statusOf(upload(modal))
					: TalvaTiaCloudController.status(true, "Secure data saved");
			store(modal);
		}
		fire(EventConstants.SECURE_DATA_SAVE, properties);
	}

	/**
	 * Posts the modals' pending entries as "masterdata" or "transdata" arrays of key and value and,
	 * once the server took them, marks them synced.
	 */
	private AMCResponse upload(SecureModal... modals) {
		// Two slots are used per modal. For example, upload(master, trans) sends masterdata with
		// its array and transdata with its array.
		Object[] namesAndValues = new Object[modals.length * 2];
		for (int i = 0; i < modals.length; i++) {
			JSONArray entries = new JSONArray();
			for (SecureData data : modals[i].securedata)
				if (data.syncStatus == 0) {
					Map<String, Object> entry = new HashMap<String, Object>();
					entry.put("key", data.key);
					entry.put("value", data.value);
					entries.put(new JSONObject(entry));
				}
			namesAndValues[i * 2] = modals[i].IsMasterData ? "masterdata" : "transdata";
			namesAndValues[i * 2 + 1] = entries;
		}
		AMCResponse resp = TalvaTiaCloudController.sharedController.post("SaveHashedData", namesAndValues);
		// On an ok reply every entry is marked synced; the ones already synced were not sent, so
		// this changes only the pending ones.
		if (TalvaTiaCloudController.isOK(resp))
			for (SecureModal modal : modals)
				for (SecureData data : modal.securedata)
					data.syncStatus = 1;
		return resp;
	}

	/**
	 * Fires the unauthorized event when the configuration does not allow secure data.
	 */
	private boolean allowed(String event) {
		if (!TalvaTiaCloudController.sharedController.configData.secureDataAllowed)
			fireUnauthorizedEvent(event);
		return TalvaTiaCloudController.sharedController.configData.secureDataAllowed;
	}

	private SecureData find(SecureModal modal, String key) {
		for (SecureData data : modal.securedata)
			if (data.key.equals(key))
				return data;
		return null;
	}

	/**
	 * The stored modal, or a new empty one for this app and device.
	 */
	private SecureModal load(boolean master) {
		// With nothing stored, a fresh empty modal is returned; it is not saved until store runs.
		String json = prefs().getString(master ? MASTER_DATA : TRANS_DATA, null);
		if (json != null)
			return new Gson().fromJson(json, SecureModal.class);
		SecureModal modal = new SecureModal();
		modal.appname = appName;
		modal.deviceid = deviceID;
		modal.IsMasterData = master;
		return modal;
	}

	private void store(SecureModal modal) {
		// commit writes synchronously, so the next load under the lock sees this modal.
		prefs().edit().putString(modal.IsMasterData ? MASTER_DATA : TRANS_DATA, new Gson().toJson(modal)).commit();
	}

	private SharedPreferences prefs() {
		return TalvaTiaCloudController.sharedController.getSharedPreferences();
	}
}
