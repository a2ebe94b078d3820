/*
 * Base for the app's screens. onCreate takes the application, reads the componentRef argument that
 * MainActivity always supplies, and registers the fragment on the shared bus. onDestroy
 * unregisters it, so a destroyed fragment receives no more events.
 */
package de.lorvenix.gba;

import android.app.Fragment;
import android.os.Bundle;

/** A screen of the app, on the application's event bus while it lives. */
public class GbaFragment extends Fragment {

	protected GbaApplication application;
	protected String componentRef;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (GbaApplication) getActivity().getApplication();
		componentRef = getArguments().getString("componentRef");
		application.getEventBus().register(this);
	}

	@Override
	public void onDestroy() {
		application.getEventBus().unregister(this);
		super.onDestroy();
	}
}
