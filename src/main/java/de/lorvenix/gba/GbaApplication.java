/*
 * Holds app-wide state and turns bus events into platform calls. onCreate prepares Paper storage
 * and Appack.baseUrl, then registers this object on the one EventBus that every screen shares.
 * RequestLocationEvent and StopLocationTrackingEvent start and stop GPS requests with this object
 * as the listener, and each fix is reposted as a LocationUpdateEvent. LoadComponentEvent is
 * answered on a background thread by fetching JSON and posting the parsed object. globalProgress
 * is assigned from outside, by MainActivity.
 */
package de.lorvenix.gba;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.de.appack.api.chat.Appack;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;

import io.paperdb.Paper;

import java.util.UUID;

/** The app: event bus, image loader, components from the server, positions. */
public class GbaApplication extends Application implements LocationListener {

	private final EventBus eventBus = new EventBus();
	View globalProgress;
	boolean activityStarted;

	@Override
	public void onCreate() {
		super.onCreate();
		// Paper must be initialised before getDeviceUuid reads or writes. baseUrl must be set
		// before any screen's first Appack.getAppackAPI call.
		Paper.init(this);
		Appack.baseUrl = getString(R.string.appack_url);
		eventBus.register(this);
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public ImageLoader getImageLoader() {
		return new ImageLoader();
	}

	public void setActivityStarted(boolean activityStarted) {
		this.activityStarted = activityStarted;
	}

	/**
	 * Synchronized so that two racing first calls can't store two different ids. The first UUID
	 * that is generated is persisted and returned on every later call.
	 */
	public synchronized String getDeviceUuid() {
		String deviceId = Paper.book().read("deviceId");
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			Paper.book().write("deviceId", deviceId);
		}
		return deviceId;
	}

	public void showToast(Activity activity, String text, int gravity) {
		Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * Needs globalProgress, which MainActivity.onCreate assigns.
	 */
	public void showGlobalProgress(boolean show) {
		globalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void onEventMainThread(RequestLocationEvent event) {
		LocationManager locationManager = getSystemService(LocationManager.class);
		if (event.continuous) {
			// A minimum time and distance of 0 deliver every GPS fix.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		} else {
			// A null looper makes the one callback arrive on the calling thread's looper, which
			// here is the main thread.
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
		}
	}

	public void onEventMainThread(StopLocationTrackingEvent event) {
		getSystemService(LocationManager.class).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		eventBus.post(new LocationUpdateEvent(location));
	}

	/**
	 * Runs off the main thread because execute() blocks. The type's simple class name is used as
	 * the path segment, so WlanAccessComponent.class with id "x" requests
	 * component/WlanAccessComponent/x. The object is parsed into event.type, so subscribers
	 * receive it by that class. Any failure is only logged, and nothing is posted.
	 */
	public void onEventBackgroundThread(LoadComponentEvent event) {
		try {
			eventBus.post(new Gson().fromJson(Appack.getAppackAPI()
					.loadComponent(event.type.getSimpleName(), event.componentId).execute().body(), event.type));
		} catch (Exception e) {
			Log.e(GbaApplication.class.getSimpleName(), "Problem", e);
		}
	}

	/**
	 * noFade skips Picasso's fade-in when the image is set.
	 */
	public static class ImageLoader {
		public void load(ImageView view, String url, boolean noFade) {
			RequestCreator request = Picasso.with(view.getContext()).load(url);
			(noFade ? request.noFade() : request).into(view);
		}
	}
}
