/*
 * Mutable holder for one push notification that AMJSONParser fills from a message entry; toString
 * lists the text fields but not ident or isRich.
 */
package com.Talvatia;

public class AMCNotification {
	public String data;
	public int ident;
	public String message;
	public String url;

	public String target;
	public String richhtml;
	public String richurl;
	public boolean isRich;
	public String userkey;

	public AMCNotification() {
	}

	@Override
	public String toString() {
		return "data: " + data + "\n" + "message: " + message + "\n" + "url: "
				+ url + "\n" + "target: " + target + "\n" + "richhtml: "
				+ richhtml + "\n" + "richurl: " + richurl + "\n" + "userkey: "
				+ userkey;
	}
}
