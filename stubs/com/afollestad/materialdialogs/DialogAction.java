// Stand-in for the material-dialogs library (not buildable here): the button pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
	POSITIVE
}
