/*
 * Set by the controller after a successful InitializeApp; secureDataAllowed gates every secure
 * data call.
 */
package com.Talvatia;

/**
 * The app's configuration as the cloud gave it at initialization.
 */
class TalvaTiaConfigData {
	public String appName;
	public boolean secureDataAllowed;
}
