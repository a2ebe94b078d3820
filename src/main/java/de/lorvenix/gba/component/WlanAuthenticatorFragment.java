/*
 * Shows the WLAN access component named by the "componentRef" fragment argument. Once the activity
 * exists, the fragment registers itself on the application event bus and posts a load request for
 * that component. When the WlanAccessComponent arrives, it loads the background image and then
 * requests the WLanAccessToken for the same component id.
 */
package de.lorvenix.gba.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.WLanAccessToken;
import de.lorvenix.portal.dto.component.WlanAccessComponent;

public class WlanAuthenticatorFragment extends GbaFragment {

	String componentId;
	GbaApplication appContext;
	ImageView backgroundImageView;
	Button updateButton;
	ImageView wlanStatus;
	EditText txtSSID;
	EditText txtMac;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wlan_authenticator, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		appContext = (GbaApplication) getActivity().getApplicationContext();

		// The fragment must be created with arguments; without them getArguments() returns null
		// and this line throws.
		this.componentId = getArguments().getString("componentRef");
		
		// Checks registration first so that a second onActivityCreated call does not register the
		// same instance twice.
		if(!appContext.getEventBus().isRegistered(this)) {
			appContext.getEventBus().register(this);						
		}
	
		// Registration happens before this post, so the fragment is already subscribed when the
		// component result is delivered back to it.
		appContext.getEventBus().post(new LoadComponentEvent(WlanAccessComponent.class, componentId));
		backgroundImageView = getView().findViewById(R.id.wlan_background);
		wlanStatus = getView().findViewById(R.id.wlan_status);
		updateButton = getView().findViewById(R.id.wlan_button);
		
		updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button only switches the status indicator to the yellow drawable.
				wlanStatus.setBackground(getResources().getDrawable(R.drawable.status_yellow));
			}
		});
		
	}
	
	public void onEventMainThread(WlanAccessComponent result) {
		appContext.getImageLoader().load(backgroundImageView, result.getBackgroundImageUrl(), false);
		// Chains the second request: the token is asked for only after the component has loaded,
		// using the same componentId.
		appContext.getEventBus().post(new LoadComponentEvent(WLanAccessToken.class, componentId));
	}

	public void onEventMainThread(WLanAccessToken token) {
		System.out.println();
	}
	
}
