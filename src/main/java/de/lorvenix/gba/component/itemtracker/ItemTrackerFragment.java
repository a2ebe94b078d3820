/*
 * Shows tracked items on an osmdroid map and can share this device's position with the Appack API.
 * Location updates from the event bus store the latest fix and post it to the server while the
 * tracking switch is on. The first fix starts a handler loop that posts UpdateMarkers every 10
 * seconds. Each UpdateMarkers run sets up the map once, then fetches all items for componentRef
 * and redraws their markers. A device registers through a PIN dialog in the options menu, and the
 * returned TrackedItem is cached with Paper under componentRef for later position posts.
 */
package de.lorvenix.gba.component.itemtracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.lorvenix.R;
import de.lorvenix.de.appack.api.chat.Appack;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.portal.dto.component.itemtracker.TrackedItem;

import io.paperdb.Paper;

import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemTrackerFragment extends GbaFragment {

	/**
	 * Only the tracking switch and onViewCreated change this; location updates are sent to the
	 * server only while it is true.
	 */
	boolean sendOwnPosition = false;
	
	MapView map;

	/**
	 * Latest fix from LocationUpdateEvent; while it is still null, the first map setup skips
	 * centering.
	 */
	Location currentLocation;
	/**
	 * Becomes true in the first UpdateMarkers run; until then each location update reschedules the
	 * polling loop and the map stays unconfigured.
	 */
	boolean initialized = false;

	/**
	 * Handler für das wiederholte Aktualisieren der Marker
	 */
	private Handler customHandler = new Handler();
	/**
	 * Posts UpdateMarkers and re-posts itself 10000 ms later, so markers refresh every 10 seconds
	 * until onDestroy removes the callback.
	 */
	private Runnable checkForUpdatesThread = new Runnable() {
		public void run() {
			// ruf mich selbst wieder auf
			application.getEventBus().post(new UpdateMarkers());
			customHandler.postDelayed(checkForUpdatesThread, 10000l);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and the login entry appears.
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		application.setActivityStarted(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the polling loop; without it the handler would keep posting UpdateMarkers after
		// the fragment is destroyed.
		customHandler.removeCallbacks(checkForUpdatesThread);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.itemtracker_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// osmdroid sends this value as the user agent on tile requests, so it is set before the
		// map loads tiles.
		OpenStreetMapTileProviderConstants.setUserAgentValue(application.getPackageName());
		
		map = view.findViewById(R.id.trackermap);		

		Switch tracking_switch = view.findViewById(R.id.tracker_switch);
		tracking_switch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on requests location and shows the send indicator; turning it
				// off posts StopLocationTrackingEvent and hides the indicator.
				if(isChecked) {
					application.getEventBus().post(new RequestLocationEvent(true));
					view.findViewById(R.id.tracker_send_indicator).setVisibility(View.VISIBLE);
					sendOwnPosition = true;
				} else {
					application.getEventBus().post(new StopLocationTrackingEvent());
					view.findViewById(R.id.tracker_send_indicator).setVisibility(View.INVISIBLE);
					sendOwnPosition = false;
				}
			}
		});
		// Every newly created view starts with sharing off, whatever the previous state was.
		sendOwnPosition = false;
		
		permissionCheck();

	}

	/**
	 * Überprüfe, ob wir alle benötigen Berechtigungen und Locatoion-Dienste haben
	 */
	private void permissionCheck() {
		// bearbeite Permission-Abfrage
		if(!EasyPermissions.hasPermissions(getActivity(),
				android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Both permissions are needed; if either is missing, both are requested with request
			// code 9665 and no location request is made here. ExtStorageAccessGrantedEvent later
			// runs this check again.
			EasyPermissions.requestPermissions(getActivity(), "Wir benötigen den aktuellen Standort, um den initialen Kartenausschnitt optimal zu bestimmen. Weiterhin werden Kartendaten auf dem Gerät gespeichert, um den Aufbau der Darstellung zu beschleunigen und den Netzwerkverkehr zu reduzieren.", 9665,
					android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			/* Überprüfe, ob alle Standortdienste aktiviert sind */
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			// Only the GPS provider is checked; network-based location alone counts as disabled.
			boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gps_enabled) {
				application.getEventBus().post(new RequestLocationEvent(false));
			} else {
				/* Hinweis und anschließend erneute Standortanfrage */
				new MaterialDialog.Builder(getActivity())
				.title("Hinweis")
				.content("Bitte aktivieren Sie die Standortdienste auf Ihrem Gerät und starten Sie die App neu!")
				.positiveText("OK")
				.onAny(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Any dialog button triggers a new location request.
						application.getEventBus().post(new RequestLocationEvent(true));
					}
				})				
				.show();
			}
		}		
	}
	
	/**
	 * Menu-Element "Anmelden" mit entsprechender Aktion
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// SHOW_AS_ACTION_NEVER puts the entry in the overflow menu; tapping it opens the PIN
		// dialog.
		menu.add("Anmelden")
		.setIcon(R.drawable.ic_local_taxi_white_48dp)
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showPinDialog();
				return true;
			}
		}).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}
	
	/**
	 * Dialog-Fenster für die Angabe des Registrierungs-Codes
	 */
	private void showPinDialog() {
		
		// The password input type masks the typed code; the empty hint and prefill leave the field
		// blank.
		new MaterialDialog.Builder(getActivity())
		.title("Anmeldung")
		.content("Bitte geben Sie den Anmeldecode ein")
		.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
		.input("", "", new MaterialDialog.InputCallback() { 
			@Override
			public void onInput(MaterialDialog dialog, CharSequence input) {
				registerDevice(input.toString());
			}
		})
		
		.show();
	}
	
	
	/**
	 * Sende den eingegebenen Code an AppackApi zur Prüfung. Sofern korrekt, wird der Container
	 * für die Positionsfreigabe angezeigt, andernfalls ein Fehler.
	 * @param pinCode
	 */
	private void registerDevice(String pinCode) {
		
		TrackedItem self = new TrackedItem();
		// componentRef names the tracker both inside the body and as the request parameter.
		self.setItemTrackerId(componentRef);
		self.setDeviceId(application.getDeviceUuid());
		self.setPinCode(pinCode);
				
		Call<TrackedItem> call = Appack.getAppackAPI().registerToTrackedItem(componentRef, self);
		call.enqueue(new Callback<TrackedItem>() {
			
			@Override
			public void onResponse(Call<TrackedItem> call, Response<TrackedItem> response) {
				TrackedItem result = response.body();
				// Retrofit gives a null body for non-successful HTTP responses, so a rejected PIN
				// and an empty reply both show the error.
				if(result == null) {
					showError("Registrierung fehlgeschlagen!");
				} else {
					// This cached record is what isTrackedDevice tests and what location updates
					// read back and resend, keyed per tracker component.
					Paper.book("itemTracker").write(componentRef, result);
					getView().findViewById(R.id.tracker_position_card).setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(Call<TrackedItem> call, Throwable t) {
				showError("Registrierung fehlgeschlagen!");
			}
		});						
	}
	
	/**
	 * Überprüfe, ob das aktuelle Gerät registriert ist
	 * @return
	 */
	private boolean isTrackedDevice() {
		// True only after a successful registration for this componentRef has been written to the
		// "itemTracker" book.
		TrackedItem self = Paper.book("itemTracker").read(componentRef);
		return self != null;
	}
	
	private void showError(String msg) {
		application.showToast(getActivity(), msg, Gravity.CENTER);
	}
	
	/**
	 * Teilt die aktuelle Position der letzten Ortung mit, sofern diese aktiviert ist
	 * @param event
	 */
	public void onEventBackgroundThread(LocationUpdateEvent event) {		
		
		application.setActivityStarted(true);
		currentLocation = event.location;
		
		// Falls die Freigabe der Position aktiviert wurde
		if (sendOwnPosition) {
			// Reuses the cached registration record, then clears lastPositionUpdate and refreshes
			// deviceId before sending it.
			TrackedItem self = Paper.book("itemTracker").read(componentRef);
			self.setLastPositionUpdate(null);
			self.setDeviceId(application.getDeviceUuid());
			// Longitude comes first: lat 52.5, lon 13.4 is stored as {13.4, 52.5}, and marker
			// drawing reads it back in that order.
			self.setPosition(new double[] { currentLocation.getLongitude(), currentLocation.getLatitude() });
			
			Call<String> call = Appack.getAppackAPI().postCurrentPosition(self);
			try {				
				// Darstellung aktualisieren
				application.getEventBus().post(new PositionRefresh(currentLocation));
				// execute() is synchronous and blocks this handler's thread until the server
				// answers. PositionRefresh is posted before it, so the label shows the attempt
				// time even if the request fails. Any failure is only logged.
				call.execute();
			} catch (Exception e) {
				Log.e(ItemTrackerFragment.class.getSimpleName(), "Problem", e);
			}
		}

		if (!initialized) {
			// Removes any pending run first, so repeated fixes before the first UpdateMarkers do
			// not stack loops; the first run comes 100 ms after the latest fix.
			customHandler.removeCallbacks(checkForUpdatesThread);
			customHandler.postDelayed(checkForUpdatesThread, 100);
		}

	}
	
	public void onEventMainThread(PositionRefresh event) {
		// The event can arrive after the fragment is detached, when getView() would return null.
		if(isAdded()) {
			TextView label = getView().findViewById(R.id.tracker_position);
			// Shows the current device time, not the time of the location fix.
			label.setText("zuletzt am " + new Date().toLocaleString());
		}
	}

	/**
	 * Hole alle Marker-Elemente vom Server, stelle diese dar, zentriere die Karte auf die aktuelle Position.
	 * @param event
	 */
	public void onEventMainThread(UpdateMarkers event) {

		// Shown on every run and hidden again in both the success and failure callbacks.
		application.showGlobalProgress(true);

		if (!initialized) {
			// laden wir die Karte
			initialized = true;
			map.setBuiltInZoomControls(true);
			map.setMultiTouchControls(true);
			map.setTilesScaledToDpi(true);

			map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

			IMapController mapController = map.getController();
			mapController.setZoom(12);

			// zentriere auf aktuelle position
			if (currentLocation != null) {
				GeoPoint startPoint = new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
				mapController.setCenter(startPoint);
			}
			
			// Restores the position card for a device registered in an earlier session.
			if(isTrackedDevice()) {
				getView().findViewById(R.id.tracker_position_card).setVisibility(View.VISIBLE);
			}
		}

		// wir laden alle Marker-Items
		Call<List<TrackedItem>> call = Appack.getAppackAPI().loadAllItems(componentRef);
		call.enqueue(new Callback<List<TrackedItem>>() {
			@Override
			public void onResponse(Call<List<TrackedItem>> call, Response<List<TrackedItem>> response) {
				List<TrackedItem> items = response.body();
				// alte Marker entfernen
				map.getOverlays().clear();
				// dann neue hinzufügen
				if (items != null) {
					for (TrackedItem trackedItem : items) {
						Marker marker = new Marker(map);
						marker.setTitle(trackedItem.getLabel());
						// GeoPoint takes latitude first, hence index 1 then 0: {13.4, 52.5}
						// becomes GeoPoint(52.5, 13.4).
						marker.setPosition(new GeoPoint(trackedItem.getPosition()[1], trackedItem.getPosition()[0]));
						// Only the exact string "taxi" selects the taxi icon; any other value,
						// including null, gets the car icon.
						if("taxi".equals(trackedItem.getMarker())) {
							marker.setIcon(getResources().getDrawable(R.drawable.taxi));
						} else {
							marker.setIcon(getResources().getDrawable(R.drawable.itemtracker_car));
						}					
						map.getOverlays().add(marker);
					}
				}
				// Forces a redraw so that the replaced markers appear.
				map.invalidate();
				application.showGlobalProgress(false);
			}
			
			@Override
			public void onFailure(Call<List<TrackedItem>> call, Throwable t) {
				// On failure the markers from the previous run stay on the map.
				application.showGlobalProgress(false);
			}
		});

	}
	
	public void onEventMainThread(ExtStorageAccessGrantedEvent event) {
		// Repeats the permission and GPS check now that access is granted, then reselects this
		// component.
		permissionCheck();
		application.getEventBus().post(new SelectComponentEvent(componentRef));
	}
	
	/**
	 * Anstoss für das wiederholte Abfragen der Position aller Objekte
	 * 
	 */
	public static class UpdateMarkers {}
	
	/**
	 * Anstoß für das Refresh des Statusbereiches
	 * 
	 */
	public static class PositionRefresh {
		public Location location;
		PositionRefresh(Location location) {
			this.location = location;
		}
		
	}

}
