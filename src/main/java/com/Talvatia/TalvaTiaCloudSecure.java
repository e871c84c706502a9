/*
 * Forwards secure-data calls to one static TalvaTiaInternalSecure shared by every instance. The
 * first instance built creates it from the controller's appName and its own device id, and later
 * instances reuse it. Saves run on new background threads, so they return before the write
 * finishes, and two saves may complete in either order.
 */
package com.Talvatia;

import android.app.Activity;

public class TalvaTiaCloudSecure extends TalvaTiaInternalCommand{
	private String deviceID;
	public static TalvaTiaInternalSecure internalSecure;
	public TalvaTiaCloudSecure(Activity _activity, String _deviceID) {
		super(_activity);
		deviceID = _deviceID;
		if(internalSecure == null)
			internalSecure = new TalvaTiaInternalSecure(_activity, TalvaTiaCloudController.sharedController.appName, deviceID);
	}
	public void saveSecureData(final String key, final String value, final String isMasterData, final String isSyncRequired,final String isJSON)
	{
		// isMasterData "1", in any case, writes master data; any other non-null value writes
		// transaction data; null does nothing.
		if(isMasterData != null)
		{
			if(isMasterData.equalsIgnoreCase("1"))
				{
				Thread thread = new Thread("saveSecure")
				{
				
				
					@Override
					public void run() {
						internalSecure.saveSecureMasterData(key, value, isSyncRequired,isJSON);
					}
					
					
				
				
				};
				
				thread.start();
				
				
				}
			else
			{
				Thread thread = new Thread()
				{
				
				
					@Override
					public void run() {
						internalSecure.saveTransactionData(key, value, isSyncRequired,isJSON);
					}
					
					
				
				
				};
				
				thread.start();
				
			}
		}

	}
	
	public void sync()
	{
		
		internalSecure.new syncData().execute();
		
	}
	
	public void readSecureData(String key, String MasterData)
	{
		
		internalSecure.readSecureData(key, MasterData);
		
	}
	
	public void SaveSecureData(AMCResponse response)
	{
		
		internalSecure.SaveSecureData(response);
		
	}
	
	
}
