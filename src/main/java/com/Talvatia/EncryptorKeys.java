/*
 * Plain holder for an RSA private key string and an AES key and IV.
 */
package com.Talvatia;

class EncryptorKeys {
	public String rsaprivatekey;
	public String aeskey;
	public String aesiv;
	
	public EncryptorKeys() {
		
	}
}
