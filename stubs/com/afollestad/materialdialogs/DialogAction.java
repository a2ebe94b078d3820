// Stand-in for the material-dialogs library (not buildable here).
package com.afollestad.materialdialogs;

public enum DialogAction {
	/**
	 * Only POSITIVE exists here; material-dialogs also has NEUTRAL and NEGATIVE.
	 */
	POSITIVE
}
