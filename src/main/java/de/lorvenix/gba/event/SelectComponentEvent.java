package de.lorvenix.gba.event;

/** Asks the main screen to show the component with this reference. */
public class SelectComponentEvent {
	public final String componentRef;

	public SelectComponentEvent(String componentRef) {
		this.componentRef = componentRef;
	}
}
