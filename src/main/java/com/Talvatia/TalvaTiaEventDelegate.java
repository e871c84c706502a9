package com.Talvatia;

/**
 * Talvatia accepts an implementation only if its own class declares this method.
 */
public interface TalvaTiaEventDelegate {
	void onEventReceived(TalvaTiaEvent event);
}
