/*
 * GbaApplication posts one of these for each fix its location listener receives.
 */
package de.lorvenix.gba.event;

import android.location.Location;

public class LocationUpdateEvent {
	public Location location;

	public LocationUpdateEvent(Location location) {
		this.location = location;
	}
}
