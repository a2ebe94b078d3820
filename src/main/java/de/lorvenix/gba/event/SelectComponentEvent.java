/*
 * Names the screen to show; MainActivity compares it with the first word of each components entry.
 */
package de.lorvenix.gba.event;

public class SelectComponentEvent {
	public final String componentRef;

	public SelectComponentEvent(String componentRef) {
		this.componentRef = componentRef;
	}
}
