/*
 * Holds the secure data for one device and app, and encrypts or decrypts text with the AES key and
 * IV kept in SharedPreferences. Both stored values are wrapped with RSA, so each call first loads
 * the private key under alias "server-private", unwraps the key and IV, and only then runs AES.
 * The two methods follow the same steps and differ only in the last AES call, so a change to how
 * the key is stored must be made in both.
 */
package com.Talvatia;

import android.app.Activity;
import android.content.SharedPreferences;

import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;

class SecureModal {
	public String deviceid;
	public String appname;
	public ArrayList<SecureData> securedata;
	public boolean IsMasterData = false;
	/**
	 * These preference keys must match the ones used wherever the wrapped AES key and IV are
	 * written, or both methods read the default value instead.
	 */
	private final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	private final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";
	public SecureModal() {
		securedata = new ArrayList<SecureData>();
	}
	/**
	 * The steps run in a fixed order: load the RSA key, read the wrapped key and IV, unwrap both,
	 * then decrypt data with the unwrapped pair.
	 */
	public String decryptSecureDataWithServerAES(SharedPreferences prefs,Activity activity, String data){
		
		
		RSAPrivateKey serverKey =  TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(activity, "server-private");
		String AesKey = prefs.getString(SECURITY_AESKEY, "");
		String AesVector = prefs.getString(SECURITY_AESIV, "");

		AesKey = TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(AesKey, serverKey);
		AesVector = TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(AesVector, serverKey);
		
		String decryptedText = TalvaTiaEncryptor.encryptor.decryptwithAESKey(AesKey, AesVector, data);
		return decryptedText;
	}
	/**
	 * The unwrapping steps match decryptSecureDataWithServerAES; only the final call differs,
	 * encrypting data instead of decrypting it.
	 */
	public String encryptSecureDataWithServerAES(SharedPreferences prefs,Activity activity, String data){
		
		
		RSAPrivateKey serverKey =  TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(activity, "server-private");
		String AesKey = prefs.getString(SECURITY_AESKEY, "");
		String AesVector = prefs.getString(SECURITY_AESIV, "");

		AesKey = TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(AesKey, serverKey);
		AesVector = TalvaTiaEncryptor.encryptor.decryptwithRSAPrivateKey(AesVector, serverKey);
		
		String encryptedText = TalvaTiaEncryptor.encryptor.encryptUsingAES(AesKey, AesVector, data);
		return encryptedText;
	}
}
