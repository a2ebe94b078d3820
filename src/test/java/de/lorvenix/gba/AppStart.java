package de.lorvenix.gba;

import android.app.Fragment;

import de.lorvenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

/** Starts the app against the server stand-in and prints what its screen shows; not one of the tests. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppTest host = new AppTest();
		host.startServer();
		MainActivity activity = host.start(true);
		host.giveFix(52.5, 13.4);
		MapView map = activity.findViewById(R.id.trackermap);
		AppTest.waitFor(() -> !map.getOverlays().isEmpty());
		Fragment screen = activity.getFragmentManager().findFragmentById(R.id.component_container);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " " + screen.getArguments());
		for (Overlay overlay : map.getOverlays()) {
			Marker marker = (Marker) overlay;
			System.out.println("Marker: " + marker.getTitle() + " at " + marker.getPosition().getLatitude() + ", "
					+ marker.getPosition().getLongitude());
		}
	}
}
