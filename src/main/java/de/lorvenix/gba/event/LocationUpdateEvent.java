package de.lorvenix.gba.event;

import android.location.Location;

/** A new position fix of the device. */
public class LocationUpdateEvent {
	public Location location;

	public LocationUpdateEvent(Location location) {
		this.location = location;
	}
}
