/*
 * Drives a custom action-bar title from the app's VPN connection state. On creation it gets the
 * application's connection manager, registers as a state listener, installs the custom action-bar
 * view and sets a first title; onDestroy unregisters it. Later states arrive through stateChanged
 * and are applied on the UI thread. Both paths show DISABLED or ERROR as disabled, INITIALIZING as
 * connecting, and any other state as enabled.
 */
package com.drarania.android.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarania.android.R;
import com.drarania.android.DraraniaApp;
import com.drarania.android.sfandroidpo.connection.ConnectionState;
import com.drarania.android.sfandroidpo.connection.ConnectionStateListener;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

public class ActionBarFragment extends Fragment implements
		ConnectionStateListener {

	private static final String TAG = "ActionBarFragment";
	private TextView txtAbTitle;
	private ConnectionManager cm;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View out = inflater.inflate(R.layout.fragment_actionbar, container,
				false);

		
		return out;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SFLog.i(TAG, "ActionBarFragment.onCreate()");

		cm = ((DraraniaApp) getActivity().getApplication()).getConnectionManager();
		// Paired with removeListener in onDestroy; without that removal the tracker would keep
		// calling this fragment after it is destroyed.
		cm.getStateTracker().addListener(this);

		getActivity().getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setCustomView(R.layout.abs_layout);

		// Looked up only after setCustomView, so that the title view from abs_layout is already in
		// the activity's hierarchy.
		txtAbTitle = (TextView) getActivity().findViewById(R.id.txtAbTitle);
		
		updateState(getActivity());
		
	}

	@Override
	public void onDestroy() {
		cm.getStateTracker().removeListener(this);
		super.onDestroy();
	}

	public void stateChanged(final ConnectionState state) {
		SFLog.d(TAG, "ActionBarFragment.stateChanged()");
		
		// Skips callbacks that arrive after the fragment has left its activity, when getActivity
		// would return null.
		if(state != null && getActivity() != null && isAdded()){
		
		// Setting the text through runOnUiThread keeps the TextView on the UI thread, whatever
		// thread delivers the callback.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectionState.State s = state.getState();

				if (s != null) {
					if (s == ConnectionState.State.DISABLED
							|| s == ConnectionState.State.ERROR) {
						txtAbTitle.setText(R.string.actionbar_disabled);
					} else if (s== ConnectionState.State.INITIALIZING) {
						txtAbTitle.setText(R.string.actionbar_connecting);
					} else {
						txtAbTitle.setText(R.string.actionbar_enabled);
					}
				}
			}
		});
		}
	}
	
	private void updateState(Context context){
		// With no saved certificate the title keeps the text abs_layout gives it, even if a
		// connection state exists.
		boolean state = DataManager.getInstance().isCertificateSaved(context);
		
		if(state){
			ConnectionState cs = cm.getStateTracker().getConnectionState();
			if(cs != null){
				ConnectionState.State s = cs.getState();
				if (s == ConnectionState.State.DISABLED
						|| s == ConnectionState.State.ERROR) {
					txtAbTitle.setText(R.string.actionbar_disabled);
				} else if (s== ConnectionState.State.INITIALIZING) {
					txtAbTitle.setText(R.string.actionbar_connecting);
				} else {
					txtAbTitle.setText(R.string.actionbar_enabled);
				}
			}
		}
	}
	
	public void ipAddressDetermined(String ipaddress) {
		// We don't do anything here.
	}
}
