/*
 * Plain holder pairing a device id with its public key for end-to-end encryption.
 */
package com.Talvatia;

public class e2eeModal {
	public String deviceid;
	public String publickey;
}
