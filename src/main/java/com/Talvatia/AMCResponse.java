/*
 * Package-private result of one parsed server reply, filled by AMJSONParser. Every list, the
 * e2eeFile and keys holders and both SecureModal objects are created up front. The parser can
 * therefore add to them without null checks, and callers see empty containers when the reply lacks
 * those parts. Plain strings stay null unless the reply carries them.
 */
package com.Talvatia;

import java.util.ArrayList;

class AMCResponse {
	
	public String name;
	public String result;
	public String message;
	public String email;
	public String user;
	public String token;
	public String SecurityLevel;
	public int secureLength;
	public String SecurityType;
	public boolean UIDisabled;
	public boolean SecureDataAllowed = false;
	public boolean isCouchDB = false;
	public boolean isAMKeyValue;
	public String queueurl;
	public String queuename;
	public String couchUser;
	public String couchPass;
	public String couchServerURL;
	public String couchDB;
	public String couchProtocol;
	public String pushID;
	public String e2eeKey;
	public String e2eeUser;
	public String action;
	public String event;
	public SecureModal secureTransModal;
	public SecureModal secureMasterModel;
	public ArrayList<ruleActions> rules = new ArrayList<ruleActions>();
	
	ArrayList<AMCNotification> notifications = new ArrayList<AMCNotification>();
	ArrayList<AMCPurchase> purchases = new ArrayList<AMCPurchase>();
	ArrayList<e2eeModal> e2eeData = new ArrayList<e2eeModal>();
	e2eeFiles e2eeFile =  new e2eeFiles();
	ArrayList<e2eeMessages> e2eeMessages = new ArrayList<e2eeMessages>();
	ArrayList<OAuthProvider> oAuthProviders = new ArrayList<OAuthProvider>();	

	
	EncryptorKeys keys = new EncryptorKeys();

	public AMCResponse() {
		super();
		this.UIDisabled = false;
		
		
		this.secureTransModal = new SecureModal();
		this.secureMasterModel = new SecureModal();
	}

	/**
	 * Prints only name, result, message, email and user; tokens, keys and CouchDB credentials are
	 * left out.
	 */
	@Override
	public String toString() {
		return "name: " + this.name + "\n" + "result: " + this.result + "\n" + "message: "
				+ this.message + "\n" + "email: " + this.email + "\n" + "user: "
				+ this.user;
	}

}
