/*
 * Base for command modules: holds the activity and sends events through
 * TalvaTiaCloudController.sharedController, which must already exist.
 */
package com.Talvatia;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class TalvaTiaInternalCommand {
	
	public final Activity activity;
	public TalvaTiaInternalCommand( Activity activity) {
		this.activity = activity;
	}
	/**
	 * Sends a failure event under the caller's name, with success false and a fixed not-authorized
	 * message.
	 */
	public void fireUnauthorizedEvent(String name) {
		Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("message", "This service has not been authorized");
        properties.put("success", false);
        
        TalvaTiaEvent event = new TalvaTiaEvent(name, properties);
        
        TalvaTiaCloudController.sharedController.fireEvent(event);
	}

	/**
	 * Fires the named event with the given properties through the shared controller.
	 */
	void fire(String name, Map<String, Object> properties) {
		TalvaTiaCloudController.sharedController.fireEvent(new TalvaTiaEvent(name, properties));
	}
}
