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

/**
 * The start: shows one of the components in R.array.components (each "reference screen-class"),
 * the first at start, any other when chosen in the options menu.
 */
public class MainActivity extends Activity {

	GbaApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		application = (GbaApplication) getApplication();
		application.globalProgress = findViewById(R.id.global_progress);
		application.getEventBus().register(this);
		if (savedInstanceState == null) {
			onEventMainThread(new SelectComponentEvent(getResources().getStringArray(R.array.components)[0].split(" ")[0]));
		}
	}

	@Override
	protected void onDestroy() {
		application.getEventBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		for (String component : getResources().getStringArray(R.array.components)) {
			final String componentRef = component.split(" ")[0];
			menu.add(componentRef).setOnMenuItemClickListener(item -> {
				application.getEventBus().post(new SelectComponentEvent(componentRef));
				return true;
			});
		}
		return true;
	}

	public void onEventMainThread(SelectComponentEvent event) {
		for (String component : getResources().getStringArray(R.array.components)) {
			String[] refAndScreen = component.split(" ");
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
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				application.getEventBus().post(new ExtStorageAccessGrantedEvent());
			}
		}
	}
}
