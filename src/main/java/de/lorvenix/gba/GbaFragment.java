package de.lorvenix.gba;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base of the app's screens: gives them the application and their "componentRef" argument, and
 * keeps them on the application's event bus while they live.
 */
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
