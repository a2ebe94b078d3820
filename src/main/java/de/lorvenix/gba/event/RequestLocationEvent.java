/*
 * When continuous is true, every GPS fix is requested; otherwise a single one is.
 */
package de.lorvenix.gba.event;

/** Asks for the device's position: continuous updates, or one fix. */
public class RequestLocationEvent {
	public final boolean continuous;

	public RequestLocationEvent(boolean continuous) {
		this.continuous = continuous;
	}
}
