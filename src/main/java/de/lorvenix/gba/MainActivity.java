/*
 * Hosts one screen at a time. Each R.array.components entry is a ref and a fragment class name
 * separated by a space. The ref becomes a menu title, and the class is instantiated into
 * component_container. Menu clicks post SelectComponentEvent on the shared bus, and this activity,
 * registered there, swaps the fragment on the main thread. It also hands the progress view to the
 * application and reports a granted storage permission as an event.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;

import de.lorvenix.R;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.SelectComponentEvent;

/** The start: shows the first of R.array.components, any other chosen in the menu. */
public class MainActivity extends Activity {

	GbaApplication application;
	String[] components;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		application = (GbaApplication) getApplication();
		components = getResources().getStringArray(R.array.components);
		// Must run before any fragment calls showGlobalProgress.
		application.globalProgress = findViewById(R.id.global_progress);
		application.getEventBus().register(this);
		// Only on a fresh start; after recreation, the fragment manager restores the previous
		// screen itself.
		if (savedInstanceState == null) {
			// Called directly rather than posted, so the first screen is committed within
			// onCreate.
			onEventMainThread(new SelectComponentEvent(components[0].split(" ")[0]));
		}
	}

	@Override
	protected void onDestroy() {
		application.getEventBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (String component : components) {
			// For an entry "wlan-lobby some.Class", the ref is "wlan-lobby". Each lambda captures
			// its own loop variable, so each item posts its own ref.
			String componentRef = component.split(" ")[0];
			menu.add(componentRef).setOnMenuItemClickListener(item -> {
				application.getEventBus().post(new SelectComponentEvent(componentRef));
				return true;
			});
		}
		return true;
	}

	public void onEventMainThread(SelectComponentEvent event) {
		for (String component : components) {
			String[] refAndScreen = component.split(" ");
			// Every entry with a matching ref commits a replace, so with duplicate refs the last
			// entry wins. An entry without a space fails when it is chosen, because index 1 is
			// then missing.
			if (refAndScreen[0].equals(event.componentRef)) {
				Bundle arguments = new Bundle();
				arguments.putString("componentRef", event.componentRef);
				getFragmentManager().beginTransaction()
						.replace(R.id.component_container, Fragment.instantiate(this, refAndScreen[1], arguments)).commit();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Ignores the request code and result arrays and asks the platform again, so only a
		// currently granted storage permission posts the event.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			application.getEventBus().post(new ExtStorageAccessGrantedEvent());
		}
	}
}
