/*
 * Carries an event type and the properties map it was given (not copied) to every listener.
 */
package com.Talvatia;

import java.util.Map;

/**
 * One event for the host: type is an EventConstants name, properties carry at least success and
 * message.
 */
public class TalvaTiaEvent {
	public final String type;
	public final Map<String, Object> properties;

	public TalvaTiaEvent(String type, Map<String, Object> properties) {
		this.type = type;
		this.properties = properties;
	}
}
