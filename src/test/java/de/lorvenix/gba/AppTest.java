package de.lorvenix.gba;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import appack.AppackServer;
import com.android.internal.view.menu.MenuBuilder;
import de.lorvenix.R;
import de.lorvenix.gba.component.itemtracker.ItemTrackerFragment;
import de.lorvenix.portal.dto.WLanAccessToken;
import io.paperdb.Paper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The app under Robolectric against the server stand-in; the tests play the user and the device. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	static AppackServer server;
	GbaApplication application;

	@Before
	public void startServer() throws Exception {
		application = (GbaApplication) RuntimeEnvironment.getApplication();
		if (server == null) {
			server = new AppackServer(Uri.parse(application.getString(R.string.appack_url)).getPort());
		}
		Paper.book("itemTracker").destroy();
	}

	MainActivity start(boolean permitted) {
		if (permitted) {
			shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// this host reaches no tile server
		((MapView) activity.findViewById(R.id.trackermap)).setUseDataConnection(false);
		return activity;
	}

	void giveFix(double latitude, double longitude) {
		Location location = new Location(GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		locationManager().simulateLocation(location);
	}

	ShadowLocationManager locationManager() {
		return shadowOf(application.getSystemService(LocationManager.class));
	}

	int maxUpdates() {
		List<LocationRequest> requests = locationManager().getLocationRequests(GPS_PROVIDER);
		return requests.isEmpty() ? 0 : requests.get(0).getMaxUpdates();
	}

	static void clickMenu(MainActivity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle())) {
				menu.performItemAction(menu.getItem(i), 0);
			}
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static Marker marker(MainActivity activity, String title) {
		for (Overlay overlay : ((MapView) activity.findViewById(R.id.trackermap)).getOverlays()) {
			if (title.equals(((Marker) overlay).getTitle())) {
				return (Marker) overlay;
			}
		}
		return null;
	}

	static int iconId(Marker marker) throws Exception {
		Field icon = Marker.class.getDeclaredField("mIcon");
		icon.setAccessible(true);
		return shadowOf((Drawable) icon.get(marker)).getCreatedFromResId();
	}

	static void enterPin(MainActivity activity, String pinCode) {
		clickMenu(activity, "Anmelden");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(pinCode);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void startShowsTrackerWhoseFirstFixSetsUpMapAndShowsItemsAsMarkers() throws Exception {
		MainActivity activity = start(true);
		Fragment shown = activity.getFragmentManager().findFragmentById(R.id.component_container);
		assertEquals("taxi-berlin", ((ItemTrackerFragment) shown).getArguments().getString("componentRef"));
		assertEquals(1, maxUpdates());
		giveFix(52.5, 13.4);
		MapView map = activity.findViewById(R.id.trackermap);
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals(12, map.getZoomLevel());
		assertEquals(52.5, map.getMapCenter().getLatitude(), 0.001);
		assertEquals(13.4, map.getMapCenter().getLongitude(), 0.001);
		Marker taxi = marker(activity, "Taxi 1");
		assertEquals("52520000,13405000,0", taxi.getPosition().toString());
		assertEquals(R.drawable.taxi, iconId(taxi));
		assertEquals(R.drawable.itemtracker_car, iconId(marker(activity, "Lieferwagen")));

		View progress = activity.findViewById(R.id.global_progress);
		application.getEventBus().post(new ItemTrackerFragment.UpdateMarkers());
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	@Test
	public void asksForPermissionsThenWithGpsOffTheNoticeAsksForContinuousUpdates() throws Exception {
		locationManager().setProviderEnabled(GPS_PROVIDER, false);
		MainActivity activity = start(false);
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(2, permissions.length);
		Fragment before = activity.getFragmentManager().findFragmentById(R.id.component_container);

		shadowOf(application).grantPermissions(permissions);
		activity.onRequestPermissionsResult(9665, permissions, new int[] { 0, 0 });
		waitFor(() -> before != activity.getFragmentManager().findFragmentById(R.id.component_container));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hinweis", shadowOf(notice).getTitle());
		assertEquals(0, maxUpdates());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> maxUpdates() == Integer.MAX_VALUE);
	}

	@Test
	public void registrationShowsPositionCardNowAndLaterOrFails() throws Exception {
		MainActivity activity = start(true);
		enterPin(activity, "9999");
		waitFor(() -> "Registrierung fehlgeschlagen!".equals(ShadowToast.getTextOfLatestToast()));
		View card = activity.findViewById(R.id.tracker_position_card);
		assertEquals(View.GONE, card.getVisibility());
		enterPin(activity, "4711");
		waitFor(() -> card.getVisibility() == View.VISIBLE);

		MainActivity later = start(true);
		giveFix(52.5, 13.4);
		waitFor(() -> later.findViewById(R.id.tracker_position_card).getVisibility() == View.VISIBLE);
	}

	@Test
	public void sharedPositionReachesServerUntilSwitchedOff() throws Exception {
		MainActivity activity = start(true);
		enterPin(activity, "0815");
		waitFor(() -> activity.findViewById(R.id.tracker_position_card).getVisibility() == View.VISIBLE);
		Switch sharing = activity.findViewById(R.id.tracker_switch);
		View indicator = activity.findViewById(R.id.tracker_send_indicator);
		sharing.setChecked(true);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		giveFix(52.6, 13.5);
		TextView label = activity.findViewById(R.id.tracker_position);
		waitFor(() -> label.getText().toString().startsWith("zuletzt am ") && marker(activity, "Taxi 2") != null);
		waitFor(() -> "52600000,13500000,0".equals(marker(activity, "Taxi 2").getPosition().toString()));

		sharing.setChecked(false);
		assertEquals(View.INVISIBLE, indicator.getVisibility());
		assertEquals(0, maxUpdates());
	}

	public static class TokenReceiver {
		WLanAccessToken token;

		public void onEventMainThread(WLanAccessToken token) {
			this.token = token;
		}
	}

	@Test
	public void wlanScreenShowsBackgroundImageGetsTokenAndButtonSetsStatus() throws Exception {
		TokenReceiver receiver = new TokenReceiver();
		application.getEventBus().register(receiver);
		MainActivity activity = start(true);
		clickMenu(activity, "wlan-lobby");
		activity.getFragmentManager().executePendingTransactions();
		ImageView background = activity.findViewById(R.id.wlan_background);
		waitFor(() -> background.getDrawable() instanceof BitmapDrawable && receiver.token != null);
		assertEquals(64, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.wlan_button).performClick();
		assertEquals(R.drawable.status_yellow, shadowOf(activity.findViewById(R.id.wlan_status).getBackground()).getCreatedFromResId());
	}
}
