/*
 * Hosts the app's main screen, a pager with a home tab, and links the UI to a VPN service. onStart
 * binds to OpenVpnService, and the binding callbacks pass the bound service, or null once it
 * drops, to the application's ConnectionManager. onActivityResult then drives that manager when
 * the VPN permission prompt returns. Two broadcast receivers are registered in onResume and
 * removed in onPause, so network-change checks run only while the activity is in the foreground.
 * The status notification is refreshed on resume and hidden on stop when no connection is enabled.
 */
package com.drarania.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;

import com.drarania.android.R;
import com.drarania.android.DraraniaApp;
import com.drarania.android.adapters.TabsAdapter;
import com.drarania.android.controller.NetworkStateReceiver;
import com.drarania.android.fragments.HomeFragment;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.UIUtils;
import com.drarania.android.webapi.APIFacade;

import de.blinkt.openvpn.core.OpenVpnService;

public class MainActivity extends FragmentActivity  {

	private static String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Taken from DraraniaApp in onCreate; binding starts later in onStart, so cm is already set
	 * when the service callbacks use it.
	 */
	private ConnectionManager cm;

	private TabsAdapter mTabsAdapter;

	View btnEnable;
	View btnSettings;
	View btnTime;
	View btnStats;
	View btnInfo;
	View btnLocations;
	View btnRate;

	// OpenVpnService
	protected OpenVpnService mService;
	/**
	 * Both receiver fields are non-null only between onResume and onPause; the unregister methods
	 * null them so a repeated unregister is skipped.
	 */
	private TryOpenConnectionReceiver mTryOpenConnectionReceiver;
	private NetworkStateReceiver mNetworkStateReceiver;


	/*
	 * Binding connection manager for launching vpn more or teardown 
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the returned binder to be OpenVpnService.LocalBinder; any other
			// binder throws ClassCastException here.
			OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
			mService = binder.getService();
			SFLog.i(TAG, "onServiceConnected() mService=" + mService);

			cm.setService(mService);
			// updateState is requested only when the service already has a management interface,
			// since getManagement can return null.
			if(mService.getManagement() != null) {
				SFLog.d(TAG, "onServiceConnected() getManagement()=" + mService.getManagement());					
				mService.getManagement().updateState();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mService = null;
			// Passes null so ConnectionManager stops using the service that has gone away.
			cm.setService(mService);
			SFLog.i(TAG, "onServiceDisconnected() mService=" + mService);
		}

	};



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Pixels divided by density give dp, e.g. 1920 px at density 3.0 is 640dp; the values are
		// only logged.
		float dpHeight = metrics.heightPixels / metrics.density;
		float dpWidth  = metrics.widthPixels / metrics.density;
		SFLog.d(TAG, "onCreate() Screen measures: h" + dpHeight + "dp, w" + dpWidth + "dp");

		cm = ((DraraniaApp)this.getApplication()).getConnectionManager();
		// Index of the tab to select, 0 when the launching intent has no "tabnum" extra.
		int tabnum = getIntent().getIntExtra("tabnum", 0);

		ActionBar bar = getActionBar();
	    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayUseLogoEnabled(false);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
		
		// ActionBar
		mTabsAdapter = new TabsAdapter(this, (ViewPager)findViewById(R.id.pager));
		ActionBar.Tab home_tab = bar.newTab()
				.setText(R.string.tab_home)
				.setIcon(R.drawable.ic_tab_settings);
		mTabsAdapter.addTab(home_tab, HomeFragment.class, null);
		
		bar.selectTab(bar.getTabAt(tabnum));
		
		// Posts the notification with a false flag at startup; onResume may refresh it with the
		// real connection state.
		UIUtils.showNotification(getBaseContext(), false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// VPN authorization request
		if (requestCode == ConnectionManager.START_VPN_PROFILE) {
			if (resultCode == Activity.RESULT_OK) {
				SFLog.i(TAG, "onActivityResult() RESULT_OK >>> Send callback "
						 + "new startOpenVpnThread().start(); ");
				// On approval the VPN thread is started first and only then is the authorized flag
				// set.
				cm.startOpenVpnThread(this);
				cm.setVPNAuthorized(true);
				
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// User does not want us to start, so we just vanish
				SFLog.i(TAG, "onActivityResult() RESULT_CANCELED >>> "
						+ "User does not want us to start, so we just vanish "
				);
				// Clears the launching and authorized flags before finishing, so ConnectionManager
				// is not left mid-launch after the user declines.
				cm.setLaunchingVPN(false);
				cm.setVPNAuthorized(false);
				finish();
			}
		}
	}

	public TabsAdapter getTabsAdapter() {
		return mTabsAdapter;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to the service
		Intent intent = new Intent(getBaseContext(), OpenVpnService.class);
		intent.setAction("de.blinkt.openvpn.START_SERVICE");
		SFLog.d(TAG, "onStart() process id=" + android.os.Process.myPid());
		// BIND_AUTO_CREATE creates the service if it is not running, so onServiceConnected follows
		// even when no VPN is active.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		SFLog.w(TAG, "onResume() process id=" + android.os.Process.myPid() 
				+ ", [Connected = "+ DataManager.getInstance().isConnectionEnable(cm) + "]"
		);
		
		DataManager dm = DataManager.getInstance();
		// Resets the manual auto-disable flag each time the activity returns to the foreground.
		dm.setAutoDisabledManual(this, false);
		
		registerTryOpenConnectionReceiver();
		registerNetworkStateReceiver();
		
		// The notification is refreshed only after the first launch and once a certificate is
		// saved.
		if(!dm.isFirstLaunchEver(getBaseContext())
				&& dm.isCertificateSaved(getBaseContext())) {
			UIUtils.showNotification(getBaseContext(), dm.isConnectionEnable(cm));
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		SFLog.d(TAG, "onPause() process id=" + android.os.Process.myPid());
		
		unregisterTryOpenConnectionReceiver();
		unregisterNetworkStateReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		SFLog.d(TAG, "onStop() process id=" + android.os.Process.myPid());
		// An enabled connection keeps its notification while the activity is off screen; otherwise
		// it is removed.
		if(!DataManager.getInstance().isConnectionEnable(cm)) {
			UIUtils.hideNotification(getBaseContext());			
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SFLog.d(TAG, "onDestroy() process id=" + android.os.Process.myPid());
		super.onDestroy();
		// Reports APP_EXIT through APIFacade, then releases the binding made in onStart.
		APIFacade.getInstance().sendEvent(this, null, Constant.EventType.APP_EXIT, false, null);
		unbindService(mConnection);
	}

	
	
	/**********************************************************************
	 * 										 		Receiver Area start
	 **********************************************************************/
	
	
	
	
	private class TryOpenConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b=intent.getExtras();
			SFLog.d(TAG, "TryOpenConnectionReceiver - onReceive() intent="+intent);
			// Only a true EXTRA_ENABLE extra triggers the auto-connection check. getBoolean returns
			// false when the key is absent.
			if(b.getBoolean(Constant.EXTRA_ENABLE)) { // if network is connected
				// Runs only while the receiver is registered, i.e. between onResume and onPause.
				DataManager.getInstance().checkAutoConnection(MainActivity.this, cm);
			}
		}
	};

	private void registerTryOpenConnectionReceiver() {
		IntentFilter fnetFilter=
				new IntentFilter(Constant.ACTION_NETWORK_CHANGE);
		mTryOpenConnectionReceiver = new TryOpenConnectionReceiver();
		registerReceiver(mTryOpenConnectionReceiver, fnetFilter);
	}

	private void unregisterTryOpenConnectionReceiver() {
		if (mTryOpenConnectionReceiver != null) {
			unregisterReceiver(mTryOpenConnectionReceiver);
			mTryOpenConnectionReceiver = null;
		}
	}
	
	private void registerNetworkStateReceiver() {
		IntentFilter fnetFilter=
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateReceiver = new NetworkStateReceiver();
		registerReceiver(mNetworkStateReceiver, fnetFilter);
	}

	private void unregisterNetworkStateReceiver() {
		if (mNetworkStateReceiver != null) {
			try {
				unregisterReceiver(mNetworkStateReceiver);
			} catch(java.lang.IllegalArgumentException e) {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; that case is logged and the field is still cleared.
				SFLog.w(TAG, "unregisterNetworkStateReceiver() catch exeption. ignore for now.");
			}
			mNetworkStateReceiver = null;
		}
	}
	



}
