/*
 * Handled on a background thread: type's simple name and componentId form the request path, and
 * type is the class the answer is parsed into.
 */
package de.lorvenix.gba.event;

/** Asks the app to load this object from the server and post it. */
public class LoadComponentEvent {
	public final Class<?> type;
	public final String componentId;

	public LoadComponentEvent(Class<?> type, String componentId) {
		this.type = type;
		this.componentId = componentId;
	}
}
