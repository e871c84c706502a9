/*
 * Process-wide entry point. Init returns the one instance, and initializeApp asks for
 * READ_PHONE_STATE. Once permission is granted, it starts TalvaTiaCloudController and the push
 * listener, registers any stored event delegate, runs the controller's setup and copies its
 * modules into public fields. A denial reports failure through the listener and leaves the modules
 * null. onSuspend, onContinue and the passphrase and OAuth calls go to the shared controller, so
 * they assume setup has finished.
 */
package com.Talvatia;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

public class Talvatia {
	
	private Activity activity;
	private String appName;
	private String projectID;
	private String configURL;
	private String ldapUser;
	private String ldapPass;
	private OnInitListener listener;
	
	//Talvatia Modules
	public TalvaTiaPush notification; //notification module..
	public TalvaTiaCloudSecure cloudSecure;
	public TalvaTiaE2EE e2ee;
	public TalvatiaAnalytics analytics;
	public TalvatiaProtection protection;

	//EventDelegate Callback
	private static TalvaTiaEventDelegate eventDelegate;
	private static Talvatia instance = null;

	//To Implement a singleton class
	public static Talvatia Init(){
		
		// The instance is created on the first call; later calls return that same object.
		if(instance == null){
			instance = new Talvatia();
		}
	
		return instance;
	}
	
	public void initializeApp(final Activity mActivity,String _appName,String _projectID,String _configURL,String _ldapUser,String _ldapPass,final OnInitListener _listener)
	{
		
		this.activity = mActivity;
		this.appName = _appName;
		this.projectID = _projectID;
		this.configURL = _configURL;
		this.ldapUser = _ldapUser;
		this.ldapPass = _ldapPass;
		this.listener = _listener;

		// Everything runs inside the grant callback, so the modules stay null until permission is
		// granted, which may be after initializeApp returns.
		PermissionHelper.Builder.goWithPermission( this.activity, Manifest.permission.READ_PHONE_STATE, new PermissionHelper.PermissionListener() {
			@Override
			public void onPermissionGranted() {
				TalvaTiaCloudController.init();

				//SetEventDelegate
				if(eventDelegate!=null)
					TalvaTiaCloudController.sharedController.addEventListener(eventDelegate);

				// The delegate is registered before the controller's initializeApp, so it is in
				// place for any event fired from that call.
				TalvaTiaCloudPushListener.init();

				TalvaTiaCloudController.sharedController.initializeApp(activity, appName, projectID, configURL, ldapUser, ldapPass, listener);

				//Initialize all modules...
				notification = TalvaTiaCloudController.sharedController.cloudPush;
				cloudSecure = TalvaTiaCloudController.sharedController.cloudSecure;
				e2ee = TalvaTiaCloudController.sharedController.cloudE2EE;
				analytics = TalvaTiaCloudController.sharedController.cloudAnalytics;
				protection = TalvaTiaCloudController.sharedController.cloudProtection;
				
			}

			@Override
			public void onPermissionDenied() {
				listener.onFailed("Talvatia plugin initialization failed");
			}
		}).start();

	}

	public void initializeAppWithPassphrase(String passPhrase, OnInitListener _listener){
		// Whitespace-only input counts as empty, e.g. "  " fails without reaching the controller;
		// passPhrase must not be null.
		if(passPhrase.trim().length() == 0){
			_listener.onFailed("Passphrase cannot be empty");
		}
		else{

			TalvaTiaCloudController.sharedController.initializeWithPassPhrase( passPhrase, _listener);
		}
	}
	/*Register For OAuth Support */
	public void registerOAuth(String token,String provider){
		
		TalvaTiaCloudController.sharedController.registerOAuth(token,provider);
	}
	
	//EventDelegate Implementation
	public boolean addEventListener(TalvaTiaEventDelegate delegate){
		
		return setEventDelegate(delegate);
	}
	
	/**
	 * Null clears the stored delegate and reports success; a delegate that fails the check leaves
	 * the previous one in place and returns false.
	 */
	private Boolean setEventDelegate(TalvaTiaEventDelegate delegate){
		
		if(delegate==null)
		{
			eventDelegate = null;
			return true;
		}
		
		Boolean conforms = respondsToSelector(delegate);
		//If Event Delegate Responds to OnEventReceived Method
		if(conforms)
			eventDelegate = delegate;
		
		return conforms;
	}
	
	// Checks via reflection that the delegate's class declares onEventReceived itself
	private Boolean respondsToSelector(TalvaTiaEventDelegate delegate){
		
		try {
			// getDeclaredMethod ignores inherited methods, so a subclass that only inherits
			// onEventReceived is rejected.
			delegate.getClass().getDeclaredMethod("onEventReceived", TalvaTiaEvent.class);
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
		
		
		return true;
		
	}
	
	//TalvaTia ApplicationLifeCycle Methods
	public static void onSuspend()
	{
		// Requires TalvaTiaCloudController to have been initialized.
		TalvaTiaCloudController cloudController = TalvaTiaCloudController.sharedController;
		cloudController.enterBackground();
	}
	
	public static void onResume()
	{
	}

	public static void onPause(){

	}

	public static void onContinue()
	{
		// Like onSuspend, this needs the shared controller to exist.
		TalvaTiaCloudController cloudController = TalvaTiaCloudController.sharedController;
		cloudController.enterForeground();
	}

	/**
	 * True once the "pushRegistered" key exists, whatever its value. It needs
	 * TalvaTiaPush.internalPush to have been created.
	 */
	public boolean isUserAlreadyExists(){

		SharedPreferences prefs = TalvaTiaPush.internalPush.getSharedPreferences();
		boolean deviceRegistered = prefs.contains("pushRegistered");

		return deviceRegistered;
	}
	
	
	//OnInitListener 
		public interface OnInitListener {
			
			public void onSuccess(String response);
			
			public void onFailed(String message);
		}

}
