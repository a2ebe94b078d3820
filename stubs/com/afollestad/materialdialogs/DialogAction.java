// Stand-in for the material-dialogs library (not buildable here): the button a dialog callback got.
package com.afollestad.materialdialogs;

public enum DialogAction {
	POSITIVE
}
