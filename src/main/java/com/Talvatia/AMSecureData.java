/*
 * Plain public holder for one key, its value and a uniqueID.
 */
package com.Talvatia;

public class AMSecureData {
	public String key;
	public String value;
	public String uniqueID;
}
