/*
 * Turns a server JSON reply into an AMCResponse. getParsedData sets result from rtn_code and rtn
 * and copies the top-level message. When data is an object, it fills security settings, end-to-end
 * records, queue and CouchDB settings, keys, OAuth providers, secure-data lists and notifications.
 * Notification data is decrypted with the RSA key that getRSAPrivateKey picks from a stored
 * security level, and msg and data text must pass isJSONValid to be kept. All steps run in order
 * inside one try, so the first JSONException stops the rest and the partly filled response is
 * returned.
 */
package com.Talvatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.security.interfaces.RSAPrivateKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AMJSONParser {
	/**
	 * Replaced by each getParsedData call before anything is read, and the same object is what
	 * that call returns.
	 */
	private AMCResponse responseBeingParsed;
	private String kSuccess = "R000";
	private String kInvalidAction = "R001";
	private String kInvalidParam = "R002";
	private String kMissingParam = "R003";
	private String kDataNotFound = "R004";
	private String kError = "R005";
	private String kValueExists = "R006";
	private String kInvalidToken = "R007";
	private String kNoResult = "R008";
	/**
	 * Preference key and file name that getRSAPrivateKey reads to find the stored security level.
	 */
	private final String SECURITY_LEVEL = "_SECURITY_LEVEL";
	private static final String USER_DEFAULTS = "_PLUGIN_PREFS_";

	static AMJSONParser parser;

	/**
	 * Creates the parser on the first call and returns that same instance on every later call.
	 */
	public static AMJSONParser getInstance() {
		if (parser == null)
			parser = new AMJSONParser();

		return parser;
	}

	/**
	 * Returns a new AMCResponse on every call, even for malformed input. A JSONException anywhere
	 * is printed and whatever was filled in before it is kept; for example, text that is not JSON
	 * gives a response whose result and strings are all null.
	 */
	public AMCResponse getParsedData(String jsonData) {
		responseBeingParsed = new AMCResponse();
		try {
			JSONObject jObject = new JSONObject(jsonData);
			// A missing rtn_code, or on success a missing rtn, throws here, leaving result null
			// and nothing else parsed.
			String rtn_code = jObject.getString("rtn_code");
			// Exact, case-sensitive match with kSuccess. Any other code sets result to "fail", but
			// message and data are still parsed.
			if (rtn_code.equals(kSuccess)) {
				responseBeingParsed.result = jObject.getString("rtn");
			} else
				responseBeingParsed.result = "fail";
			

			// *** message ***//
			if (jObject.has("message")) {
				responseBeingParsed.message = jObject.getString("message");
			}
			
			
			
			// data may be an object or a string. Only an object is parsed, a string is just
			// logged, and any other type is ignored.
			if (jObject.has("data")) {
				Object obj = jObject.get("data");
				if (obj instanceof JSONObject) {
					 JSONObject data = jObject.getJSONObject("data");
					    
					    if (data.has("securitylevel")) {
							responseBeingParsed.SecurityLevel = data.getString("securitylevel");
						}
					    if (data.has("securitytype"))
					    responseBeingParsed.SecurityType = data.getString("securitytype");
					    // A value that cannot be read as a boolean throws and ends parsing,
					    // leaving every later field unset.
					    if (data.has("securedataallowed")) {
							{
								if (data.getBoolean("securedataallowed") == true)
								{
									   responseBeingParsed.SecureDataAllowed = true;	
								}
								
								else
									responseBeingParsed.SecureDataAllowed = false;
							}
					    }
					    
					    // Each element is turned back into text and mapped by Gson onto e2eeModal,
					    // then appended in array order; keys Gson cannot match to a field are
					    // dropped.
					    if (data.has("E2EEUsers")) {
							
							if (data.getJSONArray("E2EEUsers").length() > 0) {

								for (int i = 0; i < data.getJSONArray("E2EEUsers").length(); i++) {
									JSONObject e2ee_data = data.getJSONArray(
											"E2EEUsers").getJSONObject(i);

									Gson gson = new Gson();
									e2eeModal e2eeUser = gson.fromJson(
											e2ee_data.toString(),
											e2eeModal.class);
									responseBeingParsed.e2eeData
											.add(e2eeUser);

								}

							}
						}
					    
					    
					    if(data.has("E2EEFile")){
					    	
					    	// Has its own catch, so a missing key here does not stop the rest of
					    	// data. Keys are read in order: if filepath is missing, aeskey and
					    	// signature are already set, while filepath, senderdeviceid and
					    	// senderPublicKey are left unchanged.
					    	try {
								JSONObject e2eeObj =  data.getJSONObject("E2EEFile");
								responseBeingParsed.e2eeFile.aeskey = e2eeObj.getString("aeskey");
								responseBeingParsed.e2eeFile.signature = e2eeObj.getString("signature");
								responseBeingParsed.e2eeFile.filepath = e2eeObj.getString("filepath");
								responseBeingParsed.e2eeFile.senderdeviceid = e2eeObj.getString("senderdeviceid");
								responseBeingParsed.e2eeFile.senderPublicKey = e2eeObj.getString("publickey");
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
					    	
					    	
					    }
					    
					    
					    
					    // An element with filename is a file entry (filename, fileid); any other
					    // is a text entry (message, aeskey, signature, publickey). A missing key
					    // in the chosen branch throws and ends all parsing.
					    if(data.has("E2EEMessages")){
					    	if (data.getJSONArray("E2EEMessages").length() > 0) {

                                for (int i = 0; i < data.getJSONArray("E2EEMessages").length(); i++) {
                                	
                                	JSONObject json = data.getJSONArray("E2EEMessages").getJSONObject(i);
                                
                                	e2eeMessages messages = new e2eeMessages();
                                  if(json.has("filename")){
                                	  messages.filename = json.getString("filename");
                       					messages.fileid = json.getString("fileid");
                       					messages.e2eeSentdate = json.getString("sentdate");
                       					messages.senderdeviceid = json.getString("senderdeviceid");
                                  }
                                  else
                                  {
                                	   messages.message = json.getString("message");
                          				messages.e2eeAeskey = json.getString("aeskey");
                          				messages.e2eeSignature = json.getString("signature");
                          				messages.e2eePublicKey = json.getString("publickey");
                                  }
                                  

               					
               					// Read for both kinds of entry, so every element must carry
               					// sentdate and senderdeviceid; for file entries this repeats the
               					// values read above.
               					messages.e2eeSentdate = json.getString("sentdate");
               					messages.senderdeviceid = json.getString("senderdeviceid");
               					
               					responseBeingParsed.e2eeMessages.add(messages);
                                }
					    }
					    }
					    
					    if (data.has("queueurl")) {
							responseBeingParsed.queueurl = data.getString("queueurl");
						}
					    
					    if (data.has("queuename")) {
							responseBeingParsed.queuename = data.getString("queuename");
						}
					    // These are substring tests, so both flags can be true:
					    // "couchDB+amKeyValue" sets isCouchDB and isAMKeyValue, and a value with
					    // neither sets both false. When the key is absent, both keep their
					    // defaults.
					    if (data.has("securedatatype")) {
							if (data.getString("securedatatype").contains("couchDB") == true)
							{
								responseBeingParsed.isCouchDB = true;	
							}
							
							else
								responseBeingParsed.isCouchDB = false;
							
							if (data.getString("securedatatype").contains("amKeyValue") == true)
							{
								responseBeingParsed.isAMKeyValue = true;	
							}
							
							else
								responseBeingParsed.isAMKeyValue = false;
					    }
					    
					    if (data.has("couchUser")) {
							responseBeingParsed.couchUser = data.getString("couchUser");
						}
					    if (data.has("couchProtocol")) {
							responseBeingParsed.couchProtocol = data.getString("couchProtocol");
						}
					    if (data.has("couchPass")) {
							responseBeingParsed.couchPass = data.getString("couchPass");
						}
					  
					    if (data.has("couchDB")) {
							responseBeingParsed.couchDB = data.getString("couchDB");
						}
					    if (data.has("couchServer")) {
							responseBeingParsed.couchServerURL = data.getString("couchServer");
						}
					    
						if (data.has("uidisabled")) {
							{
								if (data.getBoolean("uidisabled") == true)
								{
									   responseBeingParsed.UIDisabled = true;	
								}
								
								else
									responseBeingParsed.UIDisabled = false;
							}
						}
						
						// Unlike the other optional strings, pushID becomes "" instead of staying
						// null when the key is absent.
						if (data.has("pushandroidprojectid")) {
							responseBeingParsed.pushID = data.getString("pushandroidprojectid");
						}
						else
							responseBeingParsed.pushID = "";
						
						
						
						
						
						if (data.has("token")) {
							responseBeingParsed.token = data.getString("token");
						}
						// Key material is stored in response.keys as the raw strings; nothing here
						// decodes or checks it.
						if (data.has("aeskey")) {
							responseBeingParsed.keys.aeskey = data.getString("aeskey");
						}
						
						if (data.has("aesiv")) {
							responseBeingParsed.keys.aesiv = data.getString("aesiv");
						}
						if (data.has("rsaprivatekey")) {
							responseBeingParsed.keys.rsaprivatekey = data.getString("rsaprivatekey");
						}

						
						// *** email ***//
						if (data.has("email")) {
							responseBeingParsed.email = data.getString("email");
						}

						// *** user ***//
						if (data.has("user")) {
							responseBeingParsed.user = data.getString("user");
						}
						
						// Each provider object is mapped by Gson onto OAuthProvider and appended
						// in array order.
						if (data.has("providers")) {
							
						 if (data.getJSONArray("providers").length() > 0) {
                                                

                                for (int i = 0; i < data.getJSONArray("providers").length(); i++) {
                                JSONObject providers_data = data.getJSONArray("providers").getJSONObject(i);

                                Gson gson = new Gson();
                                OAuthProvider provider = gson.fromJson(providers_data.toString() , OAuthProvider.class);
                                responseBeingParsed.oAuthProviders.add(provider);
                                
                                }
                                
                                
						 }
						}
						
						// *** ActionName  ***//
						if (data.has("ActionName")) {

							responseBeingParsed.action = data
									.getString("ActionName");
							
							responseBeingParsed.event = data
									.getString("Event");
							
						}
						
						// The same appname and deviceid go into both secure models, so transdata
						// and masterdata entries share them.
						if (data.has("appname")) {
							responseBeingParsed.secureTransModal.appname = data.getString("appname");
							responseBeingParsed.secureMasterModel.appname = data.getString("appname");
							
						}
						
						if (data.has("deviceid")) {
							responseBeingParsed.secureTransModal.deviceid = data.getString("deviceid");
							responseBeingParsed.secureMasterModel.deviceid = data.getString("deviceid");
						}
						
						
						// transdata elements fill secureTransModal and masterdata elements fill
						// secureMasterModel; both models exist from the AMCResponse constructor.
						if (data.has("transdata")) {
							
							if (data.getJSONArray("transdata").length() > 0) {

								for (int i = 0; i < data.getJSONArray("transdata").length(); i++) {
									JSONObject secure_data = data.getJSONArray(
											"transdata").getJSONObject(i);

									Gson gson = new Gson();
									SecureData secureData = gson.fromJson(
											secure_data.toString(),
											SecureData.class);
									responseBeingParsed.secureTransModal.securedata
											.add(secureData);

								}

							}
						}
						
						if (data.has("masterdata")) {
							
							if (data.getJSONArray("masterdata").length() > 0) {

								for (int i = 0; i < data.getJSONArray("masterdata").length(); i++) {
									JSONObject secure_data = data.getJSONArray(
											"masterdata").getJSONObject(i);

									Gson gson = new Gson();
									SecureData secureData = gson.fromJson(
											secure_data.toString(),
											SecureData.class);
									responseBeingParsed.secureMasterModel.securedata
											.add(secureData);

								}

							}
						}
						

						// Here message must be an array of notification objects, unlike the
						// top-level message string; a non-array value throws and ends parsing.
						if (data.has("message")) {

							for (int i = 0; i < data.getJSONArray("message")
									.length(); i++) {

								AMCNotification notification = new AMCNotification();
								JSONObject message = data
										.getJSONArray("message").getJSONObject(
												i);
								// id is read as text and then parsed, so 7 or "7" gives ident 7. A
								// non-numeric id such as "a1" throws NumberFormatException, which
								// the JSONException catch does not handle, so it leaves
								// getParsedData.
								if (message.has("id")) {
									notification.ident = Integer.parseInt(message.getString("id"));
								}

								if (message.has("msg")) {
									// Html.fromHtml turns markup into styled text, and the
									// concatenation flattens it to plain text; for example
									// "<b>Hi</b>" becomes "Hi".
									String msg = Html.fromHtml(message
											.getString("msg")) + "";
									// The text is wrapped unescaped in {"msg":"..."} only as a
									// check, and a quote breaks it. Say "hi" yields {"msg":"Say
									// "hi""}, which fails, so the error string is stored instead.
									// A passing msg is stored without the wrapper.
									StringBuilder buf = new StringBuilder();
									buf.append("{\"msg\":\"");
									buf.append(msg);
									buf.append("\"}");
									String json = buf.toString();

									if (this.isJSONValid(json)) {
										notification.message = msg;

									}

									else
										notification.message = "Error - Invalid Message";
								}

								// Blank data skips decryption and is stored as "". If decryption
								// returns null, the event is logged and the wrapper becomes
								// {"data":"null"}, which passes, so notification.data is set to
								// null.
								if (message.has("data")) {
									String notificationData = message
											.getString("data");
									String decryptedStr = "";
									// secure push payloads are RSA-encrypted with the device or server key
									if (!notificationData.trim()
											.equalsIgnoreCase("")) {
										decryptedStr = TalvaTiaEncryptor.encryptor
												.decryptwithRSAPrivateKey(
														notificationData,
														this.getRSAPrivateKey());
										if (decryptedStr == null)
											TalvaTiaCloudController.sharedController
													.logAppEvent(
															"PushDecryptionFailure",
															"");

									}
									// As with msg, the decrypted text must survive unescaped
									// wrapping. Text containing a quote, such as {"a":1}, fails
									// and is replaced by the error string.
									StringBuilder buf = new StringBuilder();
									buf.append("{\"data\":\"");
									buf.append(decryptedStr);
									buf.append("\"}");
									String json = buf.toString();

									if (this.isJSONValid(json)) {
										notification.data = decryptedStr;

									}

									else
										notification.data = "Error - Invalid Secure Message";

								}

								if (message.has("url")) {
									notification.url = message
											.getString("url");
								}
								if (message.has("target")) {
									notification.target = message
											.getString("target");
								}
								if (message.has("html")) {
									// html is Base64 decoded with the DEFAULT flag. Malformed
									// input throws IllegalArgumentException, which is not caught
									// here. The bytes become text in the platform default charset.
									notification.richhtml = new String(Base64.decode(message.getString("html"), Base64.DEFAULT));
									
								}
								if (message.has("richurl")) {
									notification.richurl = message
											.getString("richurl");
								}
								// Set after html and richurl are read, so it reflects both: true
								// when either is non-empty; for example, richurl "" with richhtml
								// "<p>" gives true.
								notification.isRich = (notification.richurl != null && notification.richurl.length() > 0)
										|| (notification.richhtml != null && notification.richhtml.length() > 0);
								
								if (message.has("userkey")) {
									notification.userkey = message
											.getString("userkey");
								}

								responseBeingParsed.notifications
										.add(notification);

							}

						}

				}
				// A string data value is not parsed; the response keeps only result and the
				// top-level message.
				if (obj instanceof String) {
					
					Log.v("[talvaTia]", "Here we go");
					
				}

			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return responseBeingParsed;

	}
	
	/**
	 * Returns true when the text parses as a JSON object or, failing that, as an array; for
	 * example "[1]" is true and "abc" is false.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * A stored level of "1", in any case, picks the server-private key. Any other level, or none,
	 * picks device-private. The preferences are read again on every call, which happens once per
	 * notification that carries data.
	 */
	private RSAPrivateKey getRSAPrivateKey() {

		 // Needs TalvaTiaCloudController.sharedController and its activity set before any
		 // notification with data is parsed; the preferences file is USER_DEFAULTS opened in
		 // private mode.
		 SharedPreferences prefs = TalvaTiaCloudController.sharedController.activity.getSharedPreferences(

		 USER_DEFAULTS, Context.MODE_PRIVATE);

	     String SecurityLevel = prefs.getString(SECURITY_LEVEL, null);
	     RSAPrivateKey privateKey = null;
	     
		 if ("1".equalsIgnoreCase(SecurityLevel))
		 privateKey =
		 TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(TalvaTiaCloudController.sharedController.activity,
		"server-private");
		 else
		 privateKey =
		 TalvaTiaEncryptor.encryptor.getRSAKeywithAlias(TalvaTiaCloudController.sharedController.activity,
		"device-private");

		 
		 return privateKey;
	}

}
