/*
 * Carries item tracker data to and from the server, with Gson mapping the fields to JSON. The app
 * sets the tracker, device, pin, position and update time on items it sends, and reads the label,
 * marker and position from the server's answers.
 */
package de.lorvenix.portal.dto.component.itemtracker;

import java.util.Date;

/** An item of an item tracker; position is [longitude, latitude]. */
public class TrackedItem {
	String itemTrackerId;
	String deviceId;
	String pinCode;
	String label;
	String marker;
	double[] position;
	Date lastPositionUpdate;

	public void setItemTrackerId(String itemTrackerId) {
		this.itemTrackerId = itemTrackerId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getLabel() {
		return label;
	}

	public String getMarker() {
		return marker;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes the item.
	 */
	public double[] getPosition() {
		return position;
	}

	public void setPosition(double[] position) {
		this.position = position;
	}

	public void setLastPositionUpdate(Date lastPositionUpdate) {
		this.lastPositionUpdate = lastPositionUpdate;
	}
}
