/*
 * Plain holder for a received end-to-end encrypted file: sender device and key, path, AES key and
 * signature.
 */
package com.Talvatia;

public class e2eeFiles {
	public String senderdeviceid;
	public String senderPublicKey;
	public String filepath;
	public String aeskey;
	public String signature;
}
