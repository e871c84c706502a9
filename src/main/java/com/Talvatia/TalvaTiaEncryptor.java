/*
 * Holds the app's cryptographic helpers in one process-wide instance: an in-memory keystore of RSA
 * private keys, AES-CBC helpers for strings and files, and hybrid RSA/AES encryption with
 * signatures for end-to-end messages and files. init must run first, because it creates the
 * keystore and sets the device key that serves as the password of the keystore file. Keys enter
 * the keystore through the two store methods, reach disk only through saveKeyStoretoFile, and are
 * read back by getRSAKeywithAlias, which reloads that file on every call. getToken and the
 * public-key methods build on these steps, and decryptDatawithPrivateKey reverses the public-key
 * encryption.
 */
package com.Talvatia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TalvaTiaEncryptor {

	/**
	 * Preference key of the AES-encrypted token that getToken decrypts last.
	 */
	private final String SECURITY_TOKEN = "_SECURITY_PREFS_TOKEN";
	/**
	 * Preference key of the AES key, stored as Base64 text that has itself been RSA-encrypted with
	 * the server key and Base64-encoded.
	 */
	private static final String SECURITY_AESKEY = "_SECURITY_PREFS_AESKEY";
	/**
	 * Preference key of the AES IV, wrapped the same way as the AES key.
	 */
	private static final String SECURITY_AESIV = "_SECURITY_PREFS_AESIV";

	/**
	 * Shared by every instance method; created and loaded empty in init, and its whole contents
	 * are replaced each time getRSAKeywithAlias reloads the file.
	 */
	static KeyStore keyStore;
	/**
	 * Last server key parsed by storeServerPrivateRSAKeyInKeychain; the same key is also placed in
	 * the keystore under "server-private".
	 */
	private RSAPrivateKey serverPrivateKey;
	/**
	 * Singleton returned by init; getToken and the public-key methods call through this field
	 * rather than through this.
	 */
	public static TalvaTiaEncryptor encryptor;
	/**
	 * Password of the "bs.keystore" file for both saving and loading; every init call overwrites
	 * it, even when the singleton already exists, so all later saves and loads use the last value
	 * given.
	 */
	private static String mstrDeviceKey;


	/**
	 * Synchronized so that two threads calling init at once cannot both see null and create two
	 * instances or two keystores. Failures are only printed, so keyStore can be left null or
	 * unloaded after a failed first call.
	 */
	public static synchronized TalvaTiaEncryptor init(String deviceKey){
		mstrDeviceKey = deviceKey;
		if(encryptor == null){
			encryptor = new TalvaTiaEncryptor();
			try {
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null initialises an empty store; setKeyEntry and store throw
				// KeyStoreException on a keystore that has never been loaded.
				keyStore.load(null);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return  encryptor;
	}


	/**
	 * Produces a fresh 2048-bit RSA pair through the "BC" provider. If that provider is missing,
	 * the NoSuchProviderException is only printed and kg stays null.
	 */
	@SuppressLint("TrulyRandom")
	public KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException, UnsupportedEncodingException {

		KeyPairGenerator kg=null;
		try {
			kg = KeyPairGenerator.getInstance("RSA", "BC");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		kg.initialize(2048);
		return kg.genKeyPair();
	}


	/**
	 * Expects Base64 of a PKCS#8 DER RSA private key. The parsed key goes into the in-memory
	 * keystore under "server-private" with no entry password. It reaches disk only after
	 * saveKeyStoretoFile.
	 */
	public void storeServerPrivateRSAKeyInKeychain(String _serverKey)
	{

		byte[] key = Base64.decode(_serverKey, Base64.DEFAULT);

		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
		try{

			KeyFactory kf = KeyFactory.getInstance("RSA", "BC");

			this.serverPrivateKey = (RSAPrivateKey) kf.generatePrivate(keySpec);

			// generate the certificate chain
			keyStore.setKeyEntry("server-private", serverPrivateKey, null, getDefaultTrustManager().getAcceptedIssuers());

		}catch (Exception e)
		{
			// Every failure, whether bad key bytes, a missing provider or a keystore error,
			// reaches the caller as one unchecked exception that keeps the original cause.
			throw new IllegalArgumentException("The server key could not be stored: " + e.getLocalizedMessage(), e);
		}

	}



	/**
	 * Uses the same entry layout as the server key, under the alias "device-private" that the
	 * signing and decryption methods look up. A KeyStoreException is only printed, so the caller
	 * cannot tell that the key was not stored.
	 */
	public void storeDevicePrivateKeyInKeychain(RSAPrivateKey privateKey)
	{
		try {
			keyStore.setKeyEntry("device-private", privateKey, null, getDefaultTrustManager().getAcceptedIssuers());
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}



	/**
	 * The accepted issuers of this trust manager become the certificate chain of each stored key
	 * entry. It returns null if the factory cannot be created or initialised.
	 */
	private X509TrustManager getDefaultTrustManager()
	{
		TrustManagerFactory tmf;
		X509TrustManager xtm = null;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The cast selects the KeyStore overload, and passing null makes the factory use the
			// platform's default trust anchors.
			tmf.init((KeyStore)null);

			xtm = (X509TrustManager)tmf.getTrustManagers()[0];


		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		return xtm;


	}






	/**
	 * Serialises the whole in-memory keystore, protected by mstrDeviceKey, into the app-private
	 * file "bs.keystore", replacing any earlier file. A null device key makes toCharArray throw a
	 * NullPointerException, which is not caught here.
	 */
	public void saveKeyStoretoFile(Context context)
	{
		try {
			// try-with-resources closes the stream even when store throws, so no partial file
			// handle is left open.
			try (FileOutputStream fos = context.openFileOutput("bs.keystore", Context.MODE_PRIVATE)) {
				keyStore.store(fos, mstrDeviceKey.toCharArray());
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Each call reloads the file first, so entries added since the last saveKeyStoretoFile are
	 * discarded before the lookup. The method returns null when the file is missing, the password
	 * does not match or the alias is absent, because getKey yields null for an unknown alias.
	 * Synchronized so that one reload cannot overlap another on the shared keystore.
	 */
	public synchronized RSAPrivateKey getRSAKeywithAlias(Context context, String alias) {
		try {

			try (FileInputStream fis = context.getApplicationContext().openFileInput("bs.keystore")) {
				keyStore.load(fis, mstrDeviceKey.toCharArray());
			}

			// Entries are stored without a password, so the lookup also passes null.
			return (RSAPrivateKey) keyStore.getKey(alias, null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		}

		return null;
	}



	/**
	 * Decrypts Base64 input with RSA and PKCS#1 v1.5 padding and turns the plaintext into a String
	 * using the platform default charset. A null key gives null without any decryption attempt,
	 * and so does any cryptographic failure; getToken relies on that null.
	 */
	public String decryptwithRSAPrivateKey(String data, RSAPrivateKey privateKey)
	{
		String decryptedText=null;
		try {
			Cipher cipher =  Cipher.getInstance("RSA/ECB/PKCS1Padding");

			if(privateKey != null)
			{
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				byte[] bytedata = Base64.decode(data, Base64.DEFAULT);
				byte[] decryptedBytes = cipher.doFinal(bytedata);
				decryptedText = new String(decryptedBytes);
			}



		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}





		return decryptedText;
	}


	/**
	 * Both the key and the IV arrive as Base64. The key must decode to 16, 24 or 32 bytes and the
	 * IV to exactly 16 bytes, otherwise init throws and the method returns null. Malformed Base64
	 * makes Base64.decode throw IllegalArgumentException, which is not caught.
	 */
	public String decryptwithAESKey(String AESKey, String Vector, String data)
	{


		byte[] aesKey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(aesKey , "AES");


		byte[] vectorBytes = Base64.decode(Vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(vectorBytes);

		try {
			Cipher dCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			dCipher.init(Cipher.DECRYPT_MODE, specs, vect);

			byte[] databytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
			byte[] b = dCipher.doFinal(databytes);

			return  new String(b);


		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}


		return null;


	}




	/**
	 * Inverse of decryptwithAESKey. PKCS5 padding rounds the plaintext up to the next multiple of
	 * 16 bytes, so 5 bytes become 16 and 16 bytes become 32. On failure the method returns an
	 * empty string, not null.
	 */
	public String encryptUsingAES(String AESKey, String Vector, String data)
	{


		byte[] aesKey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(aesKey , "AES");


		byte[] vectorBytes = Base64.decode(Vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(vectorBytes);



		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, specs, vect);
			byte[] b = cipher.doFinal(data.getBytes());

			// Base64.DEFAULT inserts line breaks, which decryptwithAESKey's Base64.decode ignores.
			return  Base64.encodeToString(b, Base64.DEFAULT);


		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}


		return "";


	}




	/**
	 * Decrypts the file in place: it reads the whole file, decrypts it, overwrites the same path,
	 * then renames the file with ".enc" removed. String.replace removes every ".enc" in the
	 * absolute path, so "/x.enc.d/a.txt.enc" becomes "/x.d/a.txt".
	 */
	public boolean decryptFilewithAES(File file, String AESKey, String vector){
		boolean isSuccessfulDecryption = false;

		byte[] aesKey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(aesKey, "AES");


		byte[] vectorBytes = Base64.decode(vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(vectorBytes);


		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, specs, vect);

			FileInputStream inputStream = new FileInputStream(file);

			// The buffer is sized from file.length() cast to int, and the whole file is held in
			// memory.
			byte[] inputBytes = new byte[(int) file.length()];

			inputStream.read(inputBytes);
			inputStream.close();

			// The file is written only after doFinal succeeds. A wrong key, which usually surfaces
			// as BadPaddingException, therefore returns false and leaves the encrypted file
			// untouched.
			byte[] outputBytes = cipher.doFinal(inputBytes);

			FileOutputStream outputStream = new FileOutputStream(file);


			outputStream.write(outputBytes);

			outputStream.close();


			File newfile = new File(file.getAbsolutePath().replace(".enc",""));
			file.renameTo(newfile);



			isSuccessfulDecryption = true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isSuccessfulDecryption =false;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccessfulDecryption =false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			isSuccessfulDecryption =false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			isSuccessfulDecryption =false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();

			isSuccessfulDecryption =false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();

			isSuccessfulDecryption =false;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();

			isSuccessfulDecryption =false;
		}

		return isSuccessfulDecryption;

	}





	/**
	 * Does the same in-place encryption as encryptwithAES but neither renames the file nor reports
	 * success; every failure is only printed.
	 */
	public void encryptFilewithAES(File file, String AESKey, String vector){

		byte[] aesKey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(aesKey, "AES");


		byte[] vectorBytes = Base64.decode(vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(vectorBytes);


		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, specs, vect);

			FileInputStream inputStream = new FileInputStream(file);

			byte[] inputBytes = new byte[(int) file.length()];

			inputStream.read(inputBytes);
			inputStream.close();

			byte[] outputBytes = cipher.doFinal(inputBytes);

			FileOutputStream outputStream = new FileOutputStream(file);

			outputStream.write(outputBytes);

			outputStream.close();



		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}


	}


	/**
	 * Encrypts in place and appends ".enc", the suffix that decryptFilewithAES strips. The file
	 * grows by 1 to 16 bytes of padding: 100 bytes become 112, and 96 bytes become 112 as well,
	 * since a full padding block is added.
	 */
	public boolean encryptwithAES(File file, String AESKey, String vector){
		boolean isSuccessfulEncryption = false;

		byte[] aesKey = Base64.decode(AESKey, Base64.DEFAULT);
		SecretKeySpec specs = new SecretKeySpec(aesKey, "AES");


		byte[] vectorBytes = Base64.decode(vector.getBytes(), Base64.DEFAULT);
		IvParameterSpec vect = new IvParameterSpec(vectorBytes);


		try {

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, specs, vect);

			FileInputStream inputStream = new FileInputStream(file);

			byte[] inputBytes = new byte[(int) file.length()];

			inputStream.read(inputBytes);
			inputStream.close();

			byte[] outputBytes = cipher.doFinal(inputBytes);

			FileOutputStream outputStream = new FileOutputStream(file);

			outputStream.write(outputBytes);

			outputStream.close();


			File newfile = new File(file.getAbsolutePath().concat(".enc"));
			file.renameTo(newfile);

			isSuccessfulEncryption = true;


		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (BadPaddingException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			isSuccessfulEncryption =false;

		}


		return isSuccessfulEncryption;
	}



	/**
	 * Loads "server-private" from the keystore file and unwraps the AES key and IV from
	 * preferences with it. The unwrapped values are still Base64 text, which decryptwithAESKey
	 * decodes again before decrypting the stored token. It returns null when either unwrap fails,
	 * for example when "bs.keystore" is missing and serverKey is null.
	 */
	public String getToken(Context context, SharedPreferences prefs)
	{
		RSAPrivateKey serverKey = encryptor.getRSAKeywithAlias( context, "server-private");

		String AesKey = prefs.getString(SECURITY_AESKEY, "");
		String AesVector = prefs.getString(SECURITY_AESIV, "");

		String DecryptedKey = encryptor.decryptwithRSAPrivateKey(AesKey, serverKey);
		String DecryptedVector = encryptor.decryptwithRSAPrivateKey(AesVector, serverKey);
		if (DecryptedKey == null || DecryptedVector == null)
			return null;

		String token = prefs.getString(SECURITY_TOKEN, "");

		return encryptor.decryptwithAESKey(DecryptedKey, DecryptedVector, token);

	}



	/**
	 * Encrypts the file for one recipient. It uses a fresh AES-256 key and a random IV, and wraps
	 * the key and the IV separately under the recipient's X.509 RSA public key. It signs the
	 * ciphertext with "device-private", which it loads through
	 * TalvaTiaCloudController.sharedController.activity rather than through context. The file is
	 * overwritten only after every step succeeds; otherwise the map comes back empty and an app
	 * event records the failure.
	 */
	public HashMap<String, String> encryptFilewithPublicKey(Context context, File file, String publicKey){
		HashMap<String, String> properties = new HashMap<String, String>();

		try {
			SecureRandom sr = new SecureRandom();
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256, sr);
			SecretKeySpec sks = new SecretKeySpec(kg.generateKey().getEncoded(), "AES");
			// For AES, BC's PKCS7Padding produces the same 16-byte padding as PKCS5Padding, which
			// decryptDatawithPrivateKey expects.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecureRandom randomSecureRandom = new SecureRandom();
			// AES has a 16-byte block, so the IV is 16 random bytes.
			byte[] iv = new byte[cipher.getBlockSize()];
			randomSecureRandom.nextBytes(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
			byte[] fileBytes = FileUtils.convertFileToByteArray(file);
			byte[] outputBytes = cipher.doFinal(fileBytes);
			byte[] publicBytes = Base64.decode(publicKey, Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			PublicKey pubKey = keyFactory.generatePublic(keySpec);
			// The variable is reassigned because the AES cipher above cannot perform RSA.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] secret = cipher.doFinal(sks.getEncoded());
			String base64String = Base64.encodeToString(secret, Base64.DEFAULT);
			// PKCS#1 v1.5 with a 2048-bit key accepts up to 245 bytes, so the 32-byte key and the
			// 16-byte IV each fit. Each wrap is 256 bytes, or 344 Base64 characters.
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] vectorSecret = cipher.doFinal(ivSpec.getIV());
			String vectorBase64 = Base64.encodeToString(vectorSecret, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA256withRSA");
			PrivateKey privateKey = encryptor.getRSAKeywithAlias( TalvaTiaCloudController.sharedController.activity, "device-private");
			sig.initSign(privateKey);
			// The signature covers the ciphertext, not the plaintext, so the receiver can check it
			// before decrypting anything.
			sig.update(outputBytes);
			byte[] signature = sig.sign();
			String sign = Base64.encodeToString(signature, Base64.DEFAULT);
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(outputBytes);
			outputStream.close();
			// '~' is not in the Base64 alphabet, so splitting at "~~" always recovers the two
			// wrapped values.
			properties.put("aeskey", base64String + "~~" + vectorBase64);
			properties.put("signature", sign);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "file~" + e.getMessage());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "file~" + e.getMessage());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEIncorrectKeys", "file~" + e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		} catch (SignatureException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEIncorrectKeys", "file~" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "file~" + e.getMessage());
		}

		return properties;
	}


	/**
	 * Follows the same scheme as encryptFilewithPublicKey, but the input is a string encoded with
	 * the platform default charset. The map also carries the Base64 ciphertext under "message". On
	 * failure the map is empty.
	 */
	public HashMap<String, String> encryptMessagewithPublicKey(Context context, String message, String publicKey){
		HashMap<String, String> properties = new HashMap<String, String>();

		try {
			SecureRandom sr = new SecureRandom();
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(256, sr);
			SecretKeySpec sks = new SecretKeySpec(kg.generateKey().getEncoded(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecureRandom randomSecureRandom = new SecureRandom();
			byte[] iv = new byte[cipher.getBlockSize()];
			randomSecureRandom.nextBytes(iv);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, sks, ivSpec);
			byte[] msgBytes = message.getBytes();
			byte[] outputBytes = cipher.doFinal(msgBytes);
			String encMsg = Base64.encodeToString(outputBytes, Base64.DEFAULT);
			byte[] publicBytes = Base64.decode(publicKey, Base64.DEFAULT);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			PublicKey pubKey = keyFactory.generatePublic(keySpec);
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] secret = cipher.doFinal(sks.getEncoded());
			String base64String = Base64.encodeToString(secret, Base64.DEFAULT);
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] vectorSecret = cipher.doFinal(ivSpec.getIV());
			String vectorBase64 = Base64.encodeToString(vectorSecret, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA256withRSA");
			PrivateKey privateKey = encryptor.getRSAKeywithAlias( TalvaTiaCloudController.sharedController.activity, "device-private");
			sig.initSign(privateKey);
			sig.update(outputBytes);
			byte[] signature = sig.sign();
			String sign = Base64.encodeToString(signature, Base64.DEFAULT);
			properties.put("aeskey", base64String + "~~" + vectorBase64);
			properties.put("signature", sign);
			properties.put("message", encMsg);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "message~" + e.getMessage());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "message~" + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "message~" + e.getMessage());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "message~" + e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "message~" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEIncorrectKeys", "message~" + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", "message~" + e.getMessage());
		} catch (SignatureException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEEncryptionFailure", "message~" + e.getMessage());
		}
		return properties;
	}


	/**
	 * Reverses encryptMessagewithPublicKey and encryptFilewithPublicKey for this device: splits
	 * aeskey at "~~", unwraps the AES key and IV with "device-private", checks the sender's
	 * SHA256withRSA signature over the encrypted bytes and decrypts them. A wrong signature or key
	 * is logged under kind ("message" or "file") and gives null.
	 */
	public byte[] decryptDatawithPrivateKey(Context context, String kind, byte[] data, String aeskey, String signature, String publicKey){
		// Split order is wrapped key then wrapped IV. A value without "~~" gives a single element,
		// and reading keys[1] then throws ArrayIndexOutOfBoundsException, which none of the
		// catches handle.
		try {
			String[] keys = aeskey.split("~~");
			// This loads the file-backed keystore, so the device key must have been saved with
			// saveKeyStoretoFile beforehand.
			PrivateKey privateKey = encryptor.getRSAKeywithAlias(context, "device-private");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] secret = cipher.doFinal(Base64.decode(keys[0], Base64.DEFAULT));
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] vector = cipher.doFinal(Base64.decode(keys[1], Base64.DEFAULT));
			// Here publicKey is the sender's key, used only to verify the signature; decryption
			// uses this device's private key.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT));
			PublicKey pubKey = KeyFactory.getInstance("RSA", "BC").generatePublic(keySpec);
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(pubKey);
			sig.update(data);
			// Verification runs before any AES work, so data that fails the check is never
			// decrypted.
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				TalvaTiaCloudController.sharedController.logAppEvent("E2EESignatureFailure", kind + "~signature does not match");
				return null;
			}
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(vector));
			return cipher.doFinal(data);
		} catch (InvalidKeyException | InvalidKeySpecException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEIncorrectKeys", kind + "~" + e.getMessage());
		} catch (BadPaddingException | IllegalBlockSizeException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEKeysFailure", kind + "~" + e.getMessage());
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			TalvaTiaCloudController.sharedController.logAppEvent("E2EEDecryptionFailure", kind + "~" + e.getMessage());
		}
		return null;
	}

	// 20 random characters followed by the current date and time
	private String generateRandomString()
	{
		// The alphabet has 62 characters: lowercase, uppercase and digits.
		String SALTCHARS =
				"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder salt = new StringBuilder();
		Random rnd = new SecureRandom();
		while (salt.length() < 20) {
			// nextFloat is in [0, 1), so the product stays below 62 and truncation gives an index
			// from 0 to 61.
			int index = (int) (rnd.nextFloat() * SALTCHARS.length());
			salt.append(SALTCHARS.charAt(index));
		}

		Calendar c = Calendar.getInstance();

		String yy = "" + c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, and no field is zero-padded. The suffix therefore ranges
		// from 8 to 12 characters, and different times can give the same text: month 1 with day 12
		// and month 11 with day 2 both give "112".
		String mm = "" + c.get(Calendar.MONTH);
		String dd = "" + c.get(Calendar.DAY_OF_MONTH);
		String hour = "" + c.get(Calendar.HOUR_OF_DAY);
		String min = "" + c.get(Calendar.MINUTE);

		String saltStr =  salt.toString();

		// The result is 20 random characters followed by the date suffix, 28 to 32 characters in
		// all.
		saltStr = saltStr.concat(yy + mm + dd + hour + min);


		return saltStr;

	}

}
