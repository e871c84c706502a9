/*
 * One shared listener instance is attached to the current controller on each init. Its static
 * field keeps the notifications list from the latest PUSH_RECEIVE event, and
 * TalvaTiaInternalPush.getUserNotifications reads that list back.
 */
package com.Talvatia;

import java.util.ArrayList;

/**
 * The SDK's own listener: it keeps the notifications of the last PUSH_RECEIVE event for
 * getUserNotifications.
 */
class TalvaTiaCloudPushListener implements TalvaTiaEventDelegate {
	private static TalvaTiaCloudPushListener pushListener;
	static ArrayList<AMCNotification> notifications = new ArrayList<AMCNotification>();

	public static void init() {
		// The instance is reused across initializations; since init() builds a new controller,
		// adding it again does not double it there.
		if (pushListener == null)
			pushListener = new TalvaTiaCloudPushListener();
		TalvaTiaCloudController.sharedController.addEventListener(pushListener);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventReceived(TalvaTiaEvent event) {
		// The list is replaced, not merged. An event whose properties lack notifications sets the
		// field to null.
		if (EventConstants.PUSH_RECEIVE.equals(event.type))
			notifications = (ArrayList<AMCNotification>) event.properties.get("notifications");
	}
}
