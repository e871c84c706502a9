/*
 * Forwards push-notification calls unchanged to one static TalvaTiaInternalPush. The first
 * TalvaTiaPush constructed creates it from its own activity and device ID; later instances reuse
 * it even when given a different activity or ID. getUserNotifications and handleAccountMissing
 * call through directly on the caller's thread, unlike the rest.
 */
package com.Talvatia;

import android.app.Activity;

/**
 * Facade over one shared TalvaTiaInternalPush. Most calls run on a new background thread, so their
 * results arrive asynchronously.
 */
public class TalvaTiaPush extends TalvaTiaInternalCommand {
	
	/**
	 * Used only to build internalPush the first time.
	 */
	private String deviceID;
	/**
	 * Static and public, so it outlives this object and Talvatia reads it directly; it stays null
	 * until a TalvaTiaPush is constructed.
	 */
	static public TalvaTiaInternalPush internalPush;
	public TalvaTiaPush( Activity activity, String _deviceID)
	{
		super(activity);
		deviceID=_deviceID;
		if(internalPush == null){
			internalPush = new TalvaTiaInternalPush(activity,deviceID);
		}
	}
	
/**
 * Runs on the calling thread, so any blocking inside internalPush blocks the caller, which may be
 * the UI thread.
 */
public void getUserNotifications(){


	internalPush.getUserNotifications();

}

	/**
	 * Each call starts a new thread, so calls made back to back may reach internalPush in any
	 * order.
	 */
	public void refreshPushNotifications() {
        (new Thread("TalvaTiaPush:refreshPushNotifications"){
            public void run() {
            	internalPush.refreshPushNotifications();
                
            };
        }).start();
    }
	
	
	public void refreshUserPushNotifications(final String user, final String pass, final String device, final String newerthan) {
        (new Thread("TalvaTiaPush:refreshUserPushNotifications"){
            public void run() {
            	internalPush.refreshUserPushNotifications(user,pass,device,newerthan);
                
            };
        }).start();
    }

	
	/**
	 * This thread is named "TalvaTiaPush:refreshPushNotifications", the same name
	 * refreshPushNotifications uses.
	 */
	public void registerDevice(final String token, final boolean shouldFire) {
        (new Thread("TalvaTiaPush:refreshPushNotifications"){
            public void run() {
            	internalPush.registerDevice(token, shouldFire);
                
            };
        }).start();
    }

	
	public void checkPushUser(final String userID,final String password) {
        (new Thread("TalvaTiaPush:checkPushUser"){
            public void run() {
            	internalPush.checkPushUser(userID, password);
                
            };
        }).start();
    }
	
	
	public void addPushUser(final String userID, final String password, final String email) {
        (new Thread("TalvaTiaPush:addPushUser"){
            public void run() {
            	internalPush.addPushUser(userID, password, email);
                
            };
        }).start();
    }
	
	
	/**
	 * Passes an empty new user name, which internalPush receives as given.
	 */
	public void editPushUser(final String email, final String newPassword) {
		editPushUser(email,newPassword,"");
	}

	public void editPushUser(final String email, final String newPassword, final String newUser) {
        (new Thread("TalvaTiaPush:editPushUser"){
            public void run() {
            	internalPush.editPushUser(email, newPassword, newUser);
                
            };
        }).start();
    }
	
	
	public void deletePushUser() {
        (new Thread("TalvaTiaPush:deletePushUser"){
            public void run() {
            	internalPush.deletePushUser();
                
            };
        }).start();
    }

	
	public void sendPushUserPass( ) {
		(new Thread("TalvaTiaPush:sendPushUserPass"){
            public void run() {
            	internalPush.sendPushUserPass();
                
            };
        }).start();
	}
	
	
	public void setPushUserAttributes(final AMPushAttribute attributes)
	{
		(new Thread("TalvaTiaPush:setPushUserAttributes"){
            public void run() {
            	internalPush.setPushUserAttributes(attributes);
            };
        }).start();
	}
	
	

	public void findPushUser(final String userID, final String email)
	{
		(new Thread("TalvaTiaPush:findPushUser"){
            public void run() {
            	internalPush.findPushUser(userID, email);
            };
        }).start();
	}
	
	
	/**
	 * Defaults shouldInjectJS to true.
	 */
	public void readPushNotifications(String notification)
	{
		readPushNotifications(notification,true);
	}

	public void readPushNotifications(final String notification,final boolean shouldInjectJS)
	{
		(new Thread("TalvaTiaPush:readPushNotifications"){
            public void run() {
            	internalPush.readPushNotifications(notification, shouldInjectJS);
            };
        }).start();
	}
	
	

	public void sendPushNotification(final String userID, final String message, final String data) {

		(new Thread("TalvaTiaPush:sendPushNotification"){
            public void run() {
            	internalPush.sendPushNotification(userID, message, data);
                
            };
        }).start();

	}
	
	
	public void broadcastPushNotification(final String message, final String data, final String attributes,final boolean skipVendor) {
		
		(new Thread("TalvaTiaPush:broadcastPushNotification"){
            public void run() {
            	internalPush.broadcastPushNotification(message,data,attributes,skipVendor);
                
            };
        }).start();
	}

	
	/**
	 * Runs synchronously on the caller's thread.
	 */
	public void handleAccountMissing() {
		internalPush.handleAccountMissing();
	}
	
}
