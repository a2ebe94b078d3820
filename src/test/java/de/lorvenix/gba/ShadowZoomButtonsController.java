/*
 * Replaces Robolectric's zoom-button shadow methods setZoomInEnabled and setZoomOutEnabled with
 * empty bodies, so those calls change nothing in tests. Every other method is inherited from
 * Robolectric's shadow.
 */
package de.lorvenix.gba;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric's shadow makes no zoom buttons for these calls. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {}
}
