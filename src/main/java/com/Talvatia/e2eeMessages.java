/*
 * Plain holder for one end-to-end encrypted message with its key, signature, sender key, date and
 * file reference.
 */
package com.Talvatia;

public class e2eeMessages {
	public String senderdeviceid;
	public String message;
	public String e2eeAeskey;
	public String e2eeSignature;
	public String e2eePublicKey;
	public String e2eeSentdate;
	public String filename;
	public String fileid;
}
