/*
 * Robolectric tests of the whole app against a local AppackServer listening on appack_url's port.
 * Each test starts MainActivity, feeds GPS fixes through the shadow location manager, and drives
 * menus and dialogs. It polls with waitFor until asynchronous server calls have landed. The test
 * object registers on the app's bus to count UpdateMarkers events and to catch WLanAccessToken
 * posts. The server is static and is started once, since a second server on the same port could
 * not bind. Start is a runner that prints the first screen and its markers.
 */
package de.lorvenix.gba;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.drawable.*;
import android.location.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import appack.AppackServer;
import com.android.internal.view.menu.MenuBuilder;
import de.lorvenix.R;
import de.lorvenix.gba.component.itemtracker.ItemTrackerFragment;
import de.lorvenix.portal.dto.WLanAccessToken;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Granted before every test; the permission test checks that the second one is among those the
	 * app requests.
	 */
	static final String[] PERMISSIONS = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * Shared by all tests, so a registration or stored position made in one test stays in the
	 * server's data for the later tests.
	 */
	static AppackServer server;
	GbaApplication application;
	ShadowLocationManager locationManager;
	WLanAccessToken token;
	/**
	 * Counts UpdateMarkers events delivered to onEvent.
	 */
	int updates;

	@Before
	public void startServer() throws Exception {
		application = (GbaApplication) RuntimeEnvironment.getApplication();
		// Enables the bus subscriber methods below.
		application.getEventBus().register(this);
		if (server == null) {
			// Uses the port from the app's own server URL, so the app's requests reach this
			// server.
			server = new AppackServer(Uri.parse(application.getString(R.string.appack_url)).getPort());
		}
		locationManager = shadowOf(application.getSystemService(LocationManager.class));
		shadowOf(application).grantPermissions(PERMISSIONS);
	}

	static MainActivity start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// no tile server here
		((MapView) activity.findViewById(R.id.trackermap)).setUseDataConnection(false);
		return activity;
	}

	/**
	 * simulateLocation hands the fix to the listeners registered for GPS, here the application.
	 */
	void giveFix(double latitude, double longitude) {
		Location location = new Location(GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		locationManager.simulateLocation(location);
	}

	/**
	 * Sums maxUpdates over the GPS requests: 1 for one single fix, Integer.MAX_VALUE for one
	 * continuous request, and 0 when no request is active.
	 */
	int maxUpdates() {
		return locationManager.getLocationRequests(GPS_PROVIDER).stream().mapToInt(LocationRequest::getMaxUpdates).sum();
	}

	/**
	 * Builds a fresh menu through onCreatePanelMenu, which calls onCreateOptionsMenu, and performs
	 * every item with that title. For component items, this posts SelectComponentEvent.
	 */
	static void clickMenu(MainActivity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				menu.performItemAction(menu.getItem(i), 0);
			}
		}
	}

	/**
	 * Expects the newest AlertDialog to be the pin dialog with an EditText as its view; confirming
	 * it submits the pin.
	 */
	static void enterPin(MainActivity activity, String pinCode) {
		clickMenu(activity, "Anmelden");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(pinCode);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Tries up to 1000 times. Each try advances the main looper by 100 ms of Robolectric time and
	 * sleeps 10 ms, so server and background threads can answer. That is about 10 s real and 100 s
	 * looper time before the final assert fails.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/**
	 * Reads Marker's private mIcon field by reflection to learn the resource id its drawable was
	 * made from. Returns the marker's position string and that id separated by a space, or null if
	 * no marker has the title.
	 */
	static String marker(MainActivity activity, String title) throws Exception {
		Field icon = Marker.class.getDeclaredField("mIcon");
		icon.setAccessible(true);
		for (Object marker : ((MapView) activity.findViewById(R.id.trackermap)).getOverlays()) {
			if (title.equals(((Marker) marker).getTitle())) {
				return ((Marker) marker).getPosition() + " " + shadowOf((Drawable) icon.get(marker)).getCreatedFromResId();
			}
		}
		return null;
	}

	@Test
	public void firstFixSetsUpMapAndShowsItemsAsMarkers() throws Exception {
		MainActivity activity = start();
		// Starting the tracker screen asks for exactly one single fix.
		assertEquals(1, maxUpdates());
		giveFix(52.5, 13.4);
		MapView map = activity.findViewById(R.id.trackermap);
		waitFor(() -> map.getOverlays().size() == 2);
		assertEquals(12, map.getZoomLevel());
		assertEquals(52.5, map.getMapCenter().getLatitude(), 0.001);
		// The longitude here, 13.45, differs from the fix's 13.4, so this marker shows the item's
		// server position, not the device's.
		assertEquals("52500000,13450000,0 " + R.drawable.itemtracker_car, marker(activity, "Lieferwagen"));
		assertTrue(marker(activity, "Taxi 1").endsWith(" " + R.drawable.taxi));

		application.getEventBus().post(new ItemTrackerFragment.UpdateMarkers());
		// Expects the progress view to appear at once when markers are reloaded and to hide when
		// the reload ends.
		assertTrue(application.globalProgress.isShown());
		waitFor(() -> !application.globalProgress.isShown());

		clickMenu(activity, "wlan-lobby");
		// Reset after the screen switch, so only posts arriving after leaving the tracker screen
		// count.
		updates = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0, updates);
	}

	@Test
	public void asksForPermissionsThenWithGpsOffTheNoticeAsksForContinuousUpdates() throws Exception {
		shadowOf(application).denyPermissions(PERMISSIONS);
		// With permissions denied, the start requests them; with GPS off, the new screen shows the
		// "Hinweis" notice.
		locationManager.setProviderEnabled(GPS_PROVIDER, false);
		MainActivity activity = start();
		assertEquals(PERMISSIONS[1], shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
		Object before = activity.getFragmentManager().findFragmentById(R.id.component_container);
		shadowOf(application).grantPermissions(PERMISSIONS);
		// The code and arrays are arbitrary here, since MainActivity reads only the current
		// permission state.
		activity.onRequestPermissionsResult(9665, PERMISSIONS, new int[] { 0, 0 });
		waitFor(() -> before != activity.getFragmentManager().findFragmentById(R.id.component_container));

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hinweis", shadowOf(notice).getTitle());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Continuous updates show up as one request with maxUpdates Integer.MAX_VALUE; a single
		// request alongside it would overflow the sum.
		waitFor(() -> maxUpdates() == Integer.MAX_VALUE);
	}

	@Test
	public void registeredDeviceSharesItsPositionUntilSwitchedOff() throws Exception {
		MainActivity activity = start();
		// Expects the server data to reject pin 9999 and accept pin 4711.
		enterPin(activity, "9999");
		waitFor(() -> "Registrierung fehlgeschlagen!".equals(ShadowToast.getTextOfLatestToast()));
		enterPin(activity, "4711");
		waitFor(activity.findViewById(R.id.tracker_position_card)::isShown);

		View indicator = activity.findViewById(R.id.tracker_send_indicator);
		activity.findViewById(R.id.tracker_switch).performClick();
		assertTrue(indicator.isShown());
		giveFix(52.6, 13.5);
		TextView label = activity.findViewById(R.id.tracker_position);
		waitFor(() -> label.getText().toString().startsWith("zuletzt am "));
		// Expects the posted position to be stored and returned with the items. String.valueOf
		// turns a missing marker into "null" instead of throwing.
		waitFor(() -> String.valueOf(marker(activity, "Taxi 1")).startsWith("52600000,13500000,0 "));
		activity.findViewById(R.id.tracker_switch).performClick();
		assertFalse(indicator.isShown());
		// Switching off must leave no GPS request at all.
		assertEquals(0, maxUpdates());

		// Expects the registration to outlive the first activity: a new one shows the position
		// card after a fix.
		MainActivity later = start();
		giveFix(52.5, 13.4);
		waitFor(later.findViewById(R.id.tracker_position_card)::isShown);
	}

	/**
	 * Keeps the token so the WLAN test can wait until one has been posted.
	 */
	public void onEventMainThread(WLanAccessToken token) {
		this.token = token;
	}

	/**
	 * onEvent runs on the posting thread and also counts UpdateMarkers that the test posts itself.
	 */
	public void onEvent(ItemTrackerFragment.UpdateMarkers event) {
		updates++;
	}

	@Test
	public void wlanScreenShowsBackgroundImageGetsTokenAndButtonSetsStatus() throws Exception {
		MainActivity activity = start();
		clickMenu(activity, "wlan-lobby");
		// Commits the replacement now, so the WLAN views exist before findViewById.
		activity.getFragmentManager().executePendingTransactions();
		ImageView background = activity.findViewById(R.id.wlan_background);
		// Waits both for Picasso's bitmap and for a token posted on the bus.
		waitFor(() -> background.getDrawable() instanceof BitmapDrawable && token != null);

		activity.findViewById(R.id.wlan_button).performClick();
		assertEquals(R.drawable.status_yellow, shadowOf(activity.findViewById(R.id.wlan_status).getBackground()).getCreatedFromResId());
	}

	/** Starts the app and prints its screen; not a test. */
	@RunWith(RobolectricTestRunner.class)
	public static class Start {

		@Test
		public void start() throws Exception {
			AppTest host = new AppTest();
			host.startServer();
			MainActivity activity = AppTest.start();
			host.giveFix(52.5, 13.4);
			MapView map = activity.findViewById(R.id.trackermap);
			// Waits for at least one marker, not for an exact count.
			waitFor(() -> !map.getOverlays().isEmpty());
			System.out.println("Screen: " + activity.getFragmentManager().findFragmentById(R.id.component_container));
			map.getOverlays().forEach(marker -> System.out.println("Marker: " + ((Marker) marker).getTitle()));
		}
	}
}
