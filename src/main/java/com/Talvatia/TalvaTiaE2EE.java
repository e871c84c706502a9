package com.Talvatia;

import android.app.Activity;

/**
 * SKELETON: filled by the E2EE issue.
 */
public class TalvaTiaE2EE extends TalvaTiaInternalCommand {
	private final String deviceID;

	public TalvaTiaE2EE(Activity activity, String _deviceID) {
		super(activity);
		deviceID = _deviceID;
	}
}
