package com.Talvatia;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * SKELETON: filled by the secure-data issue.
 */
class TalvaTiaInternalSecure extends TalvaTiaInternalCommand {
	private final String appName;
	private final String deviceID;

	TalvaTiaInternalSecure(Activity activity, String _appName, String _deviceID) {
		super(activity);
		appName = _appName;
		deviceID = _deviceID;
	}

	void saveSecureMasterData(String key, String value, String isSyncRequired, String isJSON) {}
	void saveTransactionData(String key, String value, String isSyncRequired, String isJSON) {}
	void readSecureData(String key, String MasterData) {}
	void SaveSecureData(AMCResponse response) {}

	class syncData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
