/*
 * Gson fills backgroundImageUrl from the component JSON through the field, since there is no
 * setter.
 */
package de.lorvenix.portal.dto.component;

public class WlanAccessComponent {
	String backgroundImageUrl;

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
}
