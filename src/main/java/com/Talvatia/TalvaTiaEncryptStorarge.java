/*
 * Encrypts or decrypts the files directly inside one storage directory on a background task,
 * showing a progress dialog while it runs. The directory is either a WebView store ("Local
 * Storage" or the IndexedDB leveldb folder under the app's private "webview" directory) or a
 * caller-given path. Encryption copies each entry to a temporary directory, encrypts the copies
 * that lack an ".enc" suffix, then rebuilds the original directory from that copy. Decryption
 * hands each ".enc" file straight to the decryptor with no copy. Both fetch an AES key and IV that
 * are stored RSA-wrapped in the "_PLUGIN_PREFS_" preferences, and both report on the UI thread
 * through the listener stored last. A GET helper sends a token header and parses the reply.
 */
package com.Talvatia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds a single listener field, so starting a second operation before the first
 * reports sends the first one's result to the second caller's listener.
 */
public class TalvaTiaEncryptStorarge {

	private Activity mActivity;
	/**
	 * Set once by the constructor; key lookups and the token request both read from it.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Preference keys read by getKeysForCrypto; the stored AES key and IV are RSA-wrapped strings,
	 * unwrapped on every lookup.
	 */
	private final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	private final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";
	private final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";
	private final String SECURITY_LEVEL = "_SECURITY_LEVEL";
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";
	/**
	 * Filled only by the non-"1" branch of getKeysForCrypto, which overwrites them on each call.
	 */
	private String aesKey;
	private String aesVector;
	private String deviceID;
	private String ruleMsg = "Invalid action - device is protected for an alarm";
    /**
     * Set by encryptStorage or encryptCustomPath and read later on the UI thread when a task
     * finishes, so it must be set before a task starts.
     */
    private  Talvatia.OnInitListener listener;

	/**
	 * Preferences are loaded immediately, so the activity must already be usable for
	 * getSharedPreferences here.
	 */
	public TalvaTiaEncryptStorarge(Activity _Activity,String _deviceID)
	{
		this.mActivity=_Activity;
		this.deviceID = _deviceID;
		getPreferences();
	}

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

	private void setSecretKeyParamsForType4(String secretKey, String vector) {
		this.aesKey = secretKey;
		this.aesVector = vector;
	}

	private void getPreferences() {

		// MODE_PRIVATE limits the file to this app; the same preferences object is handed to
		// TalvaTiaEncryptor when building the request token.
		this.prefs = mActivity.getSharedPreferences(USER_DEFAULTS,
				Context.MODE_PRIVATE);

	}

	/**
	 * Only "1", in any case, encrypts; every other value decrypts. The "custom" type is not
	 * handled here, because it needs a path; encryptCustomPath supplies it.
	 */
	public void encryptStorage(String isEncrypt, String storageType, Talvatia.OnInitListener _listener)
	{
		// Stored before the task starts because the background work reports through this field,
		// not through a parameter.
		this.listener = _listener;

		if(isEncrypt.equalsIgnoreCase("1"))
		{
			// isEncrypt goes in slot 0 and storageType in slot 1, the positions doInBackground
			// reads.
			new encryptAsync().execute(isEncrypt, storageType);
		}
		else
		{

			new decryptAsync().execute(isEncrypt, storageType);
		}

	}

	/**
	 * Params are {isEncrypt, storageType, path}; the path in slot 2 is read only for "custom".
	 */
	private class decryptAsync extends AsyncTask<String, Void, Void>
	{


		private ProgressDialog dialogue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Activity.runOnUiThread runs the action at once when called from the UI thread, as
			// onPreExecute is, so dialogue is set before doInBackground begins and onPostExecute
			// can dismiss it.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dialogue = ProgressDialog.show(mActivity, "Talvatia",
							"Decrypting Resources.");

				}
			});
		}

		@Override
		protected Void doInBackground(String... params) {
			String storageType = params[1];
			// An unknown storage type does nothing and calls no listener, though the dialog is
			// still dismissed afterwards.
			switch (storageType) {
				case "Local Storage":
					decryptLocalStorage("Local Storage", false);
					break;
				case "IndexedDB":
					// The subfolder is joined to the app's "webview" directory by
					// decryptLocalStorage, since the flag passed is false.
					decryptLocalStorage("IndexedDB" + File.separator + "file__0.indexeddb.leveldb", false);
					break;
				case "custom":
					// true makes decryptLocalStorage use params[2] as a full path instead of
					// joining it to the webview directory.
					decryptLocalStorage(params[2], true);
					break;
				default:
					break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialogue.dismiss();
		}

	}

	/**
	 * Same parameter layout as decryptAsync, but doInBackground re-checks slot 0 and does nothing
	 * unless it is "1".
	 */
	private class encryptAsync extends AsyncTask<String, Void, Void>
	{


		private ProgressDialog dialogue;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dialogue = ProgressDialog.show(mActivity, "Talvatia",
							"Encrypting Resouces");

				}
			});

		}

		@Override
		protected Void doInBackground(String... params) {
			String isEncrypt=params[0];
			if(isEncrypt.equalsIgnoreCase("1"))
			{
				String storageType = params[1];
				switch (storageType) {
					case "Local Storage":
						encryptLocalStorage("Local Storage", false);
						break;
					case "IndexedDB":
						encryptLocalStorage("IndexedDB" + File.separator + "file__0.indexeddb.leveldb", false);
						break;
					case "custom":
						encryptLocalStorage(params[2], true);
						break;
					default:
						break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			dialogue.dismiss();
		}



	}

	private void sendStatus(final boolean success, final String message, final String type) {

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
	 * Returns null on any status other than 200 and on any exception, since failures are only
	 * printed; callers must check for null.
	 */
	public AMCResponse getPushServerResponse(String urlString) {

		AMCResponse data = null;


		URL url;
		try {
			HttpURLConnection connection;


			url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// The token is built by TalvaTiaEncryptor from this class's preferences and sent as a
			// "token" request header.
			String token = TalvaTiaEncryptor.encryptor.getToken(mActivity,prefs);

			connection.addRequestProperty("token", token);

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) { // success
				BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));

				// readLine strips line endings, so lines are joined without them: a body "{\n}"
				// reaches the parser as "{}".
				StringBuffer response = new StringBuffer();
				String inputLine;

				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				connection.disconnect();

				AMJSONParser parser = AMJSONParser.getInstance();

				data = parser.getParsedData(response.toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return data;
	}

	public void encryptCustomPath(String isEncrypt,String path,Talvatia.OnInitListener _listener){
        this.listener = _listener;
		if(!TextUtils.isEmpty(path))
		{
			URI customFileURI = null;
			try {
				customFileURI = new URI(path);
			} catch (URISyntaxException e) {
				// A plain path, such as one with spaces, is taken as it is.
				customFileURI = new File(path).toURI();
			}
			String customDirPath  = customFileURI.getPath();

			if(isEncrypt.equalsIgnoreCase("1"))
			{
				// The path travels in params[2], the slot the tasks read for "custom".
				new encryptAsync().execute(isEncrypt, "custom", customDirPath);
			}
			else
			{
				new decryptAsync().execute(isEncrypt, "custom", customDirPath);
			}
		} else {
            _listener.onFailed("Please provide valid path.");
        }
	}

	/**
	 * Visits only top-level entries. A custom path gets one report line per file; WebView storage
	 * gets a fixed message. If the path is not a directory, nothing is reported and the listener
	 * is never called.
	 */
	private void decryptLocalStorage(String directoryName, final boolean isCustomPath)
	{
		boolean isdecrypted = false;

        StringBuilder builder = new StringBuilder();
		String localStoragePath;
		if(!isCustomPath){
			localStoragePath = mActivity.getApplicationContext().getDir("webview", Context.MODE_PRIVATE).toString() + File.separator + directoryName;
		}else{
			localStoragePath = directoryName;
		}
		File myFile = new File(localStoragePath);
		if (myFile.isDirectory()) {
			for (File child : myFile.listFiles())
			{
				// Only names ending in ".enc" are decrypted; every other entry is reported as
				// already decrypted.
				if (child.getAbsolutePath().endsWith(".enc"))
				{
					isdecrypted = decryptFileOnPath(child,false);

					if(isdecrypted){
                        // Names are shown without ".enc", e.g. "data.log.enc" is reported as
                        // "data.log is decrypted".
                        if(isCustomPath)
                        builder.append(child.getName().replace(".enc","")+ " is decrypted\n");
										}
					else{
                        if(isCustomPath)
                        builder.append(child.getName().replace(".enc","") + " is not decrypted" + "\n");
									}

				}else{
                    if(isCustomPath)
                    builder.append(child.getName().replace(".enc", "") + " is already decrypted" + "\n");
                }
			}

            // builder is read on the UI thread only after the loop has ended, so the reported text
            // is complete.
            if(isCustomPath){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                listener.onSuccess(builder.toString());
                            }
                        });

                    }
                });
            }else{
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        listener.onSuccess("Files have been Decrypted.");
                    }
                });
            }
		}
	}

	/**
	 * Does nothing, and calls no listener, if the path does not exist. Work happens on a temporary
	 * copy, so the original stays untouched until every entry has been copied and processed.
	 */
	private void encryptLocalStorage(String directory, final boolean isCustomPath)
	{

        StringBuilder builder = new StringBuilder();
		boolean isEncryptionSuccess = false;
		String StoragePath;

		if(!isCustomPath){
			StoragePath = mActivity.getApplicationContext().getDir("webview", Context.MODE_PRIVATE).toString() + File.separator + directory;
		}else{
			StoragePath = directory;
		}


		File storageFile = new File(StoragePath);

		if(storageFile.exists())
		{

			String tempPath;
			if(!isCustomPath){
				// WebView storage is copied to webview/tempFile/<directory>; a custom path always
				// uses one fixed location built from getFilesDir(), shared by every custom run.
				tempPath = mActivity.getApplicationContext().getDir("webview", Context.MODE_PRIVATE).toString() + File.separator + "tempFile" + File.separator + directory;
			}else{
				tempPath = mActivity.getApplicationContext().getFilesDir() + "tempCustomPath";
			}

			File tempFile = new File(tempPath);
			// Clearing first keeps leftovers from an earlier run from being copied back into the
			// storage directory.
			FileUtils.deleteDirectory(tempFile);
			FileUtils.buildDirectory(tempFile);

			for(File file: storageFile.listFiles())
			{
				try {
					// A failed copy, such as of a subdirectory, stops the run before the original is
					// touched.
					copyFile(file,new File(tempFile.getAbsolutePath() + File.separator + file.getName()));
				} catch (final IOException e) {
					e.printStackTrace();
					FileUtils.deleteDirectory(tempFile);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onFailed("Files have not been encrypted: " + e.getMessage());
						}
					});
					return;
				}
			}

			if (storageFile.isDirectory()) {
				for (File child : tempFile.listFiles())
				{
					// Entries already ending in ".enc" are left as copied, so a repeated
					// encryption run does not process them again.
					if (!child.getAbsolutePath().endsWith(".enc"))
					{
						isEncryptionSuccess = encryptFileOnPath(child,true);

						if(isEncryptionSuccess){
                            if(isCustomPath)
                            builder.append(child.getName().replace(".enc", "") + " is Encrypted" + "\n");
                        }
						else{
                            if(isCustomPath)
                            builder.append(child.getName().replace(".enc","")+ " is not Encrypted\n");
                        }

					}else{
                        if(isCustomPath)
                        builder.append(child.getName().replace(".enc","")+ " is already Encrypted\n");
                    }
				}
			}

			// Replace the original directory with the processed temporary copy
			FileUtils.deleteDirectory(storageFile);
			// Deleting and rebuilding, rather than overwriting, drops any original entry that has
			// no counterpart left in the temporary copy.
			FileUtils.buildDirectory(storageFile);
			FileUtils.copyDirectory(tempFile, storageFile);
			FileUtils.deleteDirectory(tempFile);

            if(isCustomPath){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(builder.toString());
                    }
                });
            }else{
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess("Files have been successfully encrypted.");
                    }
                });
            }
		}
	}

	/**
	 * Copies in 1024-byte chunks. A missing source is only logged, so the caller sees no exception
	 * and no destination is created.
	 */
	void copyFile(File src, File dst) throws IOException {
	    if(src.exists()){

		    // try-with-resources closes both streams even when a write fails, and the IOException
		    // still reaches the caller.
		    try (InputStream in = new FileInputStream(src);
		         OutputStream out = new FileOutputStream(dst)) {

		        // Transfer bytes from in to out
		        byte[] buf = new byte[1024];
		        int len;
		        while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		        }
		    }
		    Log.v("talvaTia", "Copy file successful.");
	    } else {
		    Log.v("talvaTia", "Copy file failed. Source file missing.");
	    }
	}

	/**
	 * Keys are fetched again for each file, so every call re-reads preferences and repeats the RSA
	 * unwrapping.
	 */
	private boolean encryptFileOnPath(File file,boolean isEncryption)
	{
		boolean isEncryptionSuccess = false;
		HashMap<String, String> Secretkeys = getKeysForCrypto();
		String decryptedKey = Secretkeys.get("AesKey");
		String decryptedVector = Secretkeys.get("AesVector");

		if(isEncryption)
		{
			isEncryptionSuccess = TalvaTiaEncryptor.encryptor.encryptwithAES(file,
					decryptedKey, decryptedVector);
		 } else {
			TalvaTiaEncryptor.encryptor.decryptFilewithAES(file, decryptedKey,
					decryptedVector);
		 }
		return isEncryptionSuccess;
	 }

		/**
		 * Returns the decryptor's own result, which decryptLocalStorage uses to choose each file's
		 * report line.
		 */
		private boolean decryptFileOnPath(File file,boolean isEncryption)
		{
			HashMap<String, String> Secretkeys = getKeysForCrypto();
			String decryptedKey = Secretkeys.get("AesKey");
			String decryptedVector = Secretkeys.get("AesVector");


			return TalvaTiaEncryptor.encryptor.decryptFilewithAES(file, decryptedKey,
						decryptedVector);
		}

	/**
	 * At level "1", the stored AES key and IV are unwrapped with the RSA private key under the
	 * alias "server-private". Otherwise the same stored key and IV, unwrapped the same way, are
	 * kept with setSecretKeyParamsForType4 and returned.
	 */
	private HashMap<String, String> getKeysForCrypto() {
		// Precondition: SECURITY_LEVEL must already be stored, because its value is compared
		// directly below.
		String SecurityLevel = prefs.getString(SECURITY_LEVEL, null);
		HashMap<String, String> keys = new HashMap<String, String>();


		if (SecurityLevel.equalsIgnoreCase("1")) {

			RSAPrivateKey serverKey = TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(
						this.mActivity, "server-private");
			

			// Missing AES entries default to empty strings and reach the RSA step as such.
			String AesKey = prefs.getString(SECURITY_AESKEY, "");
			String AesVector = prefs.getString(SECURITY_AESIV, "");

			String DecryptedKey = TalvaTiaEncryptor.encryptor
					.decryptwithRSAPrivateKey(AesKey, serverKey);
			String DecryptedVector = TalvaTiaEncryptor.encryptor
					.decryptwithRSAPrivateKey(AesVector, serverKey);

			keys.put("AesKey", DecryptedKey);
			keys.put("AesVector", DecryptedVector);
		} else {
			RSAPrivateKey serverKey = TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(this.mActivity, "server-private");
			// Unlike level "1", the unwrapped values are also kept in aesKey and aesVector before
			// being returned.
			setSecretKeyParamsForType4(
					TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(prefs.getString(SECURITY_AESKEY, ""), serverKey),
					TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(prefs.getString(SECURITY_AESIV, ""), serverKey));
			keys.put("AesKey", this.aesKey);
			keys.put("AesVector", this.aesVector);
		}
		return keys;
	}

	}
