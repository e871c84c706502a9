/*
 * Holds one stored key/value entry with its sync status and id; getEncryptedText passes its
 * arguments straight to the shared encryptor's AES routine.
 */
package com.Talvatia;

class SecureData{
public String key;
public String value;
public int syncStatus;
public String id; 

	public String getPlainText(String encodedData, String AesKey ,String AesVector,String RSAKey ) {
	    
		return encodedData ;
	}

	public String getEncryptedText(String data, String AesKey,String AesVector) {
		String Encryptedvalue = TalvaTiaEncryptor.encryptor.encryptUsingAES(AesKey, AesVector, data);
		return Encryptedvalue;

	}
    
}
