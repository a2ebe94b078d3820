package de.lorvenix.gba.event;

/** Asks the app to load the object of this type and id from the server and post it on the bus. */
public class LoadComponentEvent {
	public final Class<?> type;
	public final String componentId;

	public LoadComponentEvent(Class<?> type, String componentId) {
		this.type = type;
		this.componentId = componentId;
	}
}
