/*
 * Package-private purchase record: app, rel and url, plus two status flags.
 */
package com.Talvatia;

class AMCPurchase {
	String app;
	String rel;
	AMCPurchase() {}
	String url;
	boolean installed;
	boolean isAuthorized;
}
