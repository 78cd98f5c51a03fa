/*
 * Lists the locations the server offers and lets the user pick one. On start it requests the
 * device location, and the returned options fill a list shared with the adapter. Tapping an option
 * sends its CName to the server. A successful reply disconnects and reconnects the VPN through the
 * app's ConnectionManager, then closes the screen. Server replies arrive as messages on Handlers
 * created on the main thread, so their code may update views.
 */
package com.drarania.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.DraraniaApp;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.DeviceLocation;
import com.drarania.android.webapi.parse.DeviceLocationOption;
import com.drarania.android.webapi.parse.ParseJson;
import com.drarania.android.widget.DeviceLocationOptionAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationsActivity extends FragmentActivity {

	private static String TAG = "LocatinosActivity";

	private ProgressBar pbLoading;

	ListView lv;
	/**
	 * The adapter uses this same list, so any change to it must be followed by
	 * notifyDataSetChanged before the ListView redraws.
	 */
	ArrayList<DeviceLocationOption> items;
	DeviceLocationOptionAdapter itemsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.locations);
		getActionBar().hide();

		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

		lv = (ListView) findViewById(R.id.list);
		lv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		items = new ArrayList<DeviceLocationOption>();
		itemsAdapter = new DeviceLocationOptionAdapter(this, items);
		lv.setAdapter(itemsAdapter);

		// Stays visible until the first location reply is handled.
		setLoading(true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				setLoading(true);
				SFLog.d(LocationsActivity.TAG, "timeClick");
				// The adapter's items are DeviceLocationOption objects, hence the cast.
				DeviceLocationOption item = (DeviceLocationOption) lv.getItemAtPosition(position);
				String cName=item.getCName();
				Context context = getBaseContext();
				// The spinner stays on while the change is pending; setDeviceLocationCallback
				// handles the reply.
				APIFacade.getInstance().setDeviceLocation(context,new Messenger(setDeviceLocationCallback), cName);
			}
		});

		// Get devices connected location from the server
		if (DataManager.getInstance().isUUIDRegistered(this)) {
			if (!DataManager.getInstance().isAccountExpired(this)) {
				if (DataManager.getInstance().isNetworkConnected(this)) {
					APIFacade.getInstance().getDeviceLocation(this, new Messenger(getDeviceLocationCallback));
				}
			}
		}

	}

	private Handler getDeviceLocationCallback = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");

			try {
				
				// Hidden before parsing, so a reply that throws during parsing still clears the
				// spinner.
				setLoading(false);

				JSONObject ans = new JSONObject(result);

				ParseJson parser = new ParseJson();

				if (parser.isSuccess(ans)) {
					DeviceLocation data = parser.getDeviceLocation(ans);

					ArrayList<DeviceLocationOption> options = data.getOptions();

					if (options != null) {
						// Options are appended to the existing items; the request is made once in
						// onCreate, so the list starts out empty.
						for (DeviceLocationOption option : options) {
							items.add(option);
						}
						itemsAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		} // end of handleMessage
	};
	
	private Handler setDeviceLocationCallback = new Handler() {
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			
			try {
				JSONObject ans = new JSONObject(result);

				ParseJson parser = new ParseJson();
				
				
				// When the reply is not a success, the screen stays open and the connection is
				// left as it is.
				if (parser.isSuccess(ans)) {
					parser.getDeviceLocation(ans);
					
					// The connection is cycled before finish so the selected location takes
					// effect; finish then returns to the previous screen.
					cycleConnection();
					
					finish();
				} 
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}

		} // end of handleMessage
	};

	private void setLoading(boolean isLoading) {
		if (isLoading) {
			pbLoading.setVisibility(View.VISIBLE);
		} else {
			pbLoading.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Disables and enables current connection
	 */
	private void cycleConnection() {
		SFLog.i(TAG, "Cycling connection after successful pairing.");
		ConnectionManager cm = ((DraraniaApp) getApplication()).getConnectionManager();
		SFLog.i(TAG, "=============>>> Will attempt disconnect <<<=================");
		// The disconnect comes first, and the DISABLED event is sent before CONNECTION_START, so
		// the events follow the same order as the actions they describe.
		cm.disconnect(this);
		APIFacade.getInstance().sendEvent(this, null, Constant.EventType.DISABLED, false, "Disabled openVPN tunnel action");
		SFLog.i(TAG, "=============>>> Start connecting to Drarania open VPN server <<<=================");
		APIFacade.getInstance().sendEvent(this, null, Constant.EventType.CONNECTION_START, false, "Start openVPN connection action");
		cm.connectToServer(this);
	}
}
