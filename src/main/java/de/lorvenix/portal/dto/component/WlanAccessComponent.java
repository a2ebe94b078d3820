package de.lorvenix.portal.dto.component;

/** A WLAN access component as the server serves it. */
public class WlanAccessComponent {
	String backgroundImageUrl;

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
}
