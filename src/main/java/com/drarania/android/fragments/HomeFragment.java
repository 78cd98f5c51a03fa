/*
 * Drives the home screen: it shows the VPN connection state, the subscription's remaining days and
 * traffic statistics, and lets the user switch the connection on and off. onCreate takes the
 * shared ConnectionManager, registers for state changes and starts two fixed-rate timers that poll
 * the web API. The replies come back as Messages to the Handler fields, which update the
 * subscription UI, open the expired-subscription screen and enable or disable connections.
 * Connection-state changes arrive through stateChanged, which recolours the status text and swaps
 * the message and statistics boxes. Broadcast receivers and the preference listener are registered
 * in onResume and removed in onPause, and onCreate must run before onCreateView because setColor
 * needs the colour map it builds.
 */
package com.drarania.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.DraraniaApp;
import com.drarania.android.activity.InfoActivity;
import com.drarania.android.activity.LocationsActivity;
import com.drarania.android.activity.SettingsActivity;
import com.drarania.android.activity.StatsActivity;
import com.drarania.android.activity.SubscribeActivity;
import com.drarania.android.activity.SubscriptionExpiredActivity;
import com.drarania.android.controller.MessageController;
import com.drarania.android.controller.MessageController.OnShowMessageListener;
import com.drarania.android.sfandroidpo.connection.ConnectionState;
import com.drarania.android.sfandroidpo.connection.ConnectionStateListener;
import com.drarania.android.sfandroidpoc.ConnectionManager;
import com.drarania.android.sfandroidpoc.Constant;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.RegisterManager;
import com.drarania.android.utils.UIUtils;
import com.drarania.android.utils.ui.BitmapHelper;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.ParseJson;
import com.drarania.android.webapi.parse.Statistics;
import com.drarania.android.webapi.parse.Status;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ConnectionStateListener it receives stateChanged and ipAddressDetermined from the
 * connection state tracker; as an OnClickListener it serves only the power button, since every
 * other button gets its own anonymous listener.
 */
public class HomeFragment extends Fragment implements ConnectionStateListener, OnClickListener {
	
	// Log TAG
	private static final String TAG = "HomeFragment";
	/**
	 * Request code used when the expired screen is started for a result; onActivityResult branches
	 * on the result code only and never checks this value.
	 */
	public static final int EXPIRED_ACTIVITY = 4369;	

	// UI 
	private Button btnInfo;
	private Button btnRate;
	private Button btnStats;
	private Button btnLocations;
	private Button btnSettings;	
	private View btnTime;
	private TextView txtAbTitle;
	private TextView txtTime;
	private TextView txtRemaning;
	private TextView textCrunched;
	private TextView textCrunchedValue;
	private TextView textSafeBrowsing;
	private TextView textBandSaved;
	private TextView textBlockedTrackersOff;
	private ImageButton enableDisable;
	private TextView status;
	private TextView msgTitle;
	private TextView msgText;
	private TextView textBand;
	private TextView textBandSavedOff;
	private RelativeLayout rlStatistics; 
	private RelativeLayout rlMalware;
	private ScrollView rlMessage;

	
	// Member objects
	private boolean isConnectionDisabled = false;
	private UpdateStatisticReceiver updateStatisticReceiver;
	private HomeNetworkStateReceiver networkStateReceiver;
	private Timer statusTimer;
	private Timer timerStatistic;
	/**
	 * Filled once in onCreate; setColor falls back to the status_disable colour for any state that
	 * has no entry here.
	 */
	private Map<ConnectionState.State, Integer> statusColours;
	private ConnectionManager cm;
	private MessageController msgControl;	
	private OnShowMessageListener msgControlListener;
	/**
	 * Set in onResume and by HomeNetworkStateReceiver, which uses its change from false to
	 * connected as the trigger for a fresh status and statistics fetch.
	 */
	private boolean isNetworkEnable = false;	
	/**
	 * Set when the expired screen is started and cleared in onActivityResult, so repeated status
	 * polls do not stack several copies of that screen.
	 */
	private boolean isExpiredAcitivityVisible = false; 
	/**
	 * The ENABLED state last reported as an event, so a refresh with the same state sends none.
	 */
	private ConnectionState enabledEventState = null;
		
	/**
	 * SharedPreferences Listener Handler
	 */
	private OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			Context context; 
			
			SFLog.d(TAG,"onSharedPreferenceChanged [prefs=" + prefs   + ", key=" + key + "]");
			// Fires for a change to any key, not to one in particular. It does nothing while
			// detached, because each step needs a context: refresh the power button, re-run the
			// auto-connection check, and repost the notification with the current
			// connection-enabled flag.
			Activity act = getActivity();
			if(act != null)
			{
				context = act.getBaseContext();
			
				updateEnableButtonUI(context);
				
				DataManager.getInstance().checkAutoConnection(getActivity(), cm);
				
				UIUtils.showNotification(context, DataManager.getInstance().isConnectionEnable(cm));
			}
		}
	};	
	
	/**
	 * Network status Handler for Network check IPv6
	 */
	private Handler networkCallback = new Handler(){		
		@Override
		public void handleMessage(android.os.Message msg) {
			// Only checkNetworkInterfaces sends this message, and only with a non-empty "address"
			// list, so the list is never null here. The Handler is bound to the looper of the
			// thread that builds the fragment.
			ArrayList<String> addressList = msg.getData().getStringArrayList("address");
			for (String s : addressList) {
				SFLog.i(TAG, "Network info callback: " + s);
			}
		}
	};

	/**
	 * Registration result Handler
	 */	
	private Handler registeredCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// RegisterManager gets this callback from onCreateView only when the device was not
			// yet registered, so this is where the first status and statistics fetch happens in
			// that case. The auto-connection check below runs whether or not the fragment is still
			// attached.
			SFLog.i(TAG, "Get callback REGISTERED!");

			//Register completed, get status
			//Fragment might be currently available, so check activity for null
			if(getActivity() != null)
			{
				getStatus(true);
				getStatistics(true);
			}
					
			DataManager.getInstance().checkAutoConnection(getActivity(), cm);
		}
	};
	
	/**
	 * TrialCallback 
	 */	
	private Handler trialCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			SFLog.i(TAG, "trialCallback message = " + msg.toString());
			
			Bundle b = msg.getData();
			// The reply arrives as a JSON string under "result"; a parse failure or a null string
			// lands in the catch below and is logged and reported.
			String result = b.getString("result");
			SFLog.i(TAG, "Result = " + result);
			
			//Trial callback will either be success or error
			try
			{
				JSONObject ans = new JSONObject(result);
				ParseJson parseJson = new ParseJson();
				
				// Only a success reply records the trial. After an error the flag stays unset, and
				// every later status reply that sees hasReceivedTrial false asks for the trial
				// check again.
				if(parseJson.isSuccess(ans))
				{
					//Boolean for see if we got a trial
					DataManager.getInstance().setReceivedTrial(getActivity(), true);					
				}
			}
			catch(Exception e)
			{
				SFLog.e(TAG, "Error parsing response from trialCallback bc " + e.getMessage());
				e.printStackTrace();			
				Crashlytics.logException(e);				
			}
		}
	};
	
	/**
	 * GetStatus result Handler
	 */		
	private Handler getStatusCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Replies can arrive after the fragment is detached; without this guard the many
			// getActivity() calls below would receive null.
			if(isAdded())
			{
				Bundle bundle = msg.getData();
				String result = bundle.getString("result");
				try {
					JSONObject ans = new JSONObject(result);
					ParseJson parseJson = new ParseJson();
					
					if(parseJson.isSuccess(ans)){	
						Status status = parseJson.getStatus(ans);
						
						//check token
						String devToken = DataManager.getInstance().getToken(getActivity());
						// A token mismatch between device and server is only logged; nothing is
						// resynchronised here.
						if(!status.getToken().equals(devToken)){
							SFLog.i(TAG, " >>> Token not synch. device Token=[" + devToken + ", server Token=[" + status.getToken() +  "]");
						}
						
						//check paired user
						String registeredUser = DataManager.getInstance().getRegisteredUser(getActivity());
						// The server's user is the reference: any difference overwrites the
						// locally stored registered user.
						if(!registeredUser.equals(status.getUser())){
							DataManager.getInstance().setRegisteredUser(getActivity(), status.getUser());
						}
						
						//test subscription   
						String text = "";
						String statString = "" + status.getIs_trial_expired();
						SFLog.i(TAG, statString);
						
						if(!DataManager.getInstance().hasReceivedTrial(getActivity()))
						{
							//No trial received yet, check the trial subscription
							APIFacade.getInstance().checkTrialSubscription(getActivity(), new Messenger(trialCallback));
						}

						// A negative count means expired, and zero still counts as active. For
						// example, -1 takes this branch, while 0 takes the else branch and shows
						// the plural "time remaining" string.
						if (status.getDaysRemaining() < 0 ) {
							
							SFLog.i(TAG, "Subscription Expired"); 
							DataManager.getInstance().setAccountExpired(true);
							text += getActivity().getString(R.string.expired);
							txtRemaning.setTextColor(getActivity().getResources().getColor(R.color.text_remain_expired));
							txtRemaning.setTextSize(18.0f);
							
							// show message
							
							MessageController.doShowMessage(	getActivity(), 
																	getActivity().getString(R.string.home_expired_msg_title),
																	getActivity().getString(R.string.home_expired_msg_text));
							
							if (!isExpiredAcitivityVisible) {					
								// The expired screen opens only when it is not already open, and
								// only when the VPN is authorized or no launch is in progress.
								if ((cm.isVPNAuthorized() || (!cm.isLaunchingVPN()))  )  {		
									Bundle extras = new Bundle();
									extras.putString(SubscriptionExpiredActivity.SUBSCRIPTION_EXPIRED_MESSAGE,getActivity()
												.getResources().getString(R.string.subscription_expired_msg));
										extras.putInt(SubscriptionExpiredActivity.TIME_REMAINING, status.getDaysRemaining());
										startActivityForResult(
												new  Intent(getActivity(),
														SubscriptionExpiredActivity.class).putExtras(extras),
														EXPIRED_ACTIVITY); 
										isExpiredAcitivityVisible = true;
								}
							}	
							
						} else {
							
							// Warning window: when the count is at or below the
							// time_remaining_warning resource, a reminder screen may be shown
							// before expiry.
							if(status.getDaysRemaining() <= getActivity().getResources().getInteger(R.integer.time_remaining_warning)) 
							{
								// Compares with the stored count, which the code below updates
								// only while the VPN is authorized. Example: server 2, stored 5,
								// authorized: the reminder opens and the stored value becomes 2,
								// so the next poll with 2 shows nothing and the screen opens again
								// only when the count drops to 1. If not authorized, the reminder
								// is held back and the stored 5 is kept until authorization.
								if (DataManager.getInstance().getDaysRemaining(getActivity()) != status.getDaysRemaining()) {
									Bundle extras = new Bundle();
									String remainingTimeString = getActivity().getResources().getString(R.string.subscription_remaining_msg);
									SpannableStringBuilder ssb = new SpannableStringBuilder(remainingTimeString);
									StyleSpan bss = new StyleSpan(Typeface.BOLD);
									// The resource string must contain "%d"; otherwise indexOf
									// returns -1 and setSpan rejects the range.
									ssb.setSpan(bss, remainingTimeString.indexOf("%d"),remainingTimeString.indexOf("%d") + 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
									remainingTimeString = ssb.toString();	
									// Fills the "%d" placeholder with the day count, for example
									// 3, before the text is passed to the reminder screen.
									remainingTimeString = String.format(remainingTimeString, status.getDaysRemaining());
									extras.putString(SubscriptionExpiredActivity.SUBSCRIPTION_EXPIRED_MESSAGE, remainingTimeString);
									extras.putInt(SubscriptionExpiredActivity.TIME_REMAINING, status.getDaysRemaining());
			
									// Launch the activity only if a connection has been authorized 
									if (!isExpiredAcitivityVisible && cm.isVPNAuthorized()) {
										startActivityForResult(
												new Intent(getActivity(), SubscriptionExpiredActivity.class).putExtras(extras),
												EXPIRED_ACTIVITY);
										isExpiredAcitivityVisible = true;
									}
								}
							}
							
							// An account that was expired but now has days left gets its flag
							// cleared and the statistics display restored in the same reply.
							if (DataManager.getInstance().isAccountExpired(getActivity()) ) {
								DataManager.getInstance().setAccountExpired(false);
								showStatisticsData(true);
							}
	
							if (cm.isVPNAuthorized()) {
								if (DataManager.getInstance().getDaysRemaining(getActivity()) != status.getDaysRemaining()) {
										DataManager.getInstance().setDaysRemaining(getActivity(), status.getDaysRemaining());
									}
								}
							
							// Exactly 1 day selects the singular string; every other non-negative
							// count, 0 included, uses the plural one.
							if (status.getDaysRemaining() == 1) {
								text = String.format(getActivity().getString(R.string.time_remaining_one), status.getDaysRemaining());
							} else {
								text = String.format(getActivity().getString(R.string.time_remaining), status.getDaysRemaining());
							}
							txtRemaning.setTextColor(getActivity().getResources().getColor(R.color.text_remain));
							txtRemaning.setTextSize(14.0f);
							
							// With false and the expired flag now cleared, this hides the message
							// box and shows the statistics box.
							showMessageBox(false);
						}

						// Connections are switched only when the expiry flag differs from the last
						// value acted on, so repeated polls in the same state do not disconnect or
						// restart the VPN each time.
						if (isConnectionDisabled != DataManager.getInstance().isAccountExpired(getActivity())) {
							isConnectionDisabled = DataManager.getInstance().isAccountExpired(getActivity()); 
							if (DataManager.getInstance().isAccountExpired(getActivity())) {
								disableConnections();
							} else {
								enableConnections();
							}
						}		
						
						// txtTime shows the day count only for subscription types other than
						// "auto"; for "auto" it keeps whatever it showed before.
						if (status.getSubscriptionType().equals("auto")){
							String Subscription_Type = getResources().getString(R.string.subscribed_drarania);
						} else {
							String DaysRemaining = Integer.toString(status.getDaysRemaining());
							txtTime.setText(DaysRemaining);
						}

						// set paired flag
						boolean isPaired = status.getPairedStatus();
						DataManager.getInstance().setIsPaired(getActivity(), isPaired);
					}
					else 
					{
						SFLog.e(TAG, "WEB API call <- getStatus ERROR:" + parseJson.getError(ans).getText());
					}					
				}
				catch (JSONException e) {
					e.printStackTrace();
					Crashlytics.logException(e);			
				}
			}
		}
		
		// Runs only when a status reply turns the account expired. The order is: disconnect, lock
		// the power button, clear the launching flag, turn off auto-connect and its preference,
		// then stop the VPN thread. Any exception is logged and reported, so the Handler keeps
		// serving later replies.
		private void disableConnections() {
			try {
				if(cm == null)
				{
					// cm is normally set in onCreate; this fallback fetches it again from the
					// application object.
					cm = ((DraraniaApp)getActivity().getApplication()).getConnectionManager();
				}
				
				SFLog.d(TAG,"Is CM launching: " + cm.isLaunchingVPN());
				
				SFLog.i(TAG, "Disconnecting VPN connection");
				cm.disconnect(getActivity().getApplicationContext());
				if(enableDisable != null)
				{
					enableDisable.setEnabled(false);
					enableDisable.setClickable(false);
				}
				else
				{
					SFLog.e(TAG,"Not able to disable button because it is null");
				}	
				
				// Clearing this matters: updateEnableButtonUI keeps the button disabled while a
				// launch is flagged, and the expired-screen check in handleMessage reads the same
				// flag.
				cm.setLaunchingVPN(false);
				DataManager.getInstance().setAutoConnect(getActivity(), false);
				DataManager.getInstance().setDisableAutoconnectPreference(getActivity().getApplicationContext(), false);
				cm.stopOpenVpnThread(getActivity());
			}
			catch (Exception e) {
				SFLog.i(TAG, "Could not disable connections because " + e.getMessage());
				e.printStackTrace();	
				Crashlytics.logException(e);				
			}			
		}

		// Mirror of disableConnections, run when an expired account becomes valid again. It
		// registers for state changes again and restarts both timers (each setup method cancels
		// its previous Timer first), probes the interfaces again, unlocks the button, flags a
		// launch, turns auto-connect back on and starts the VPN thread.
		private void enableConnections() {
			try {
				if(cm == null)
				{
					cm = ((DraraniaApp)getActivity().getApplication()).getConnectionManager();
				}
				
				cm.getStateTracker().addListener(HomeFragment.this);
				setupStatusUpdateTimer();
				setupStatisticUpdateTimer();
				checkNetworkInterfaces();
				
				if(enableDisable != null)
				{
					enableDisable.setEnabled(true);	
					enableDisable.setClickable(true);
				}
				else
				{
					SFLog.e(TAG,"Not able to disable button because it is null");
				}
				
				// While this flag is true, updateEnableButtonUI leaves the power button disabled.
				cm.setLaunchingVPN(true);
				
				DataManager.getInstance().setAutoConnect(getActivity(), true);
				DataManager.getInstance().setDisableAutoconnectPreference(getActivity().getApplicationContext(), true);
				
				cm.startOpenVpnThread(getActivity());
				
			} 
			catch (Exception e) {
				SFLog.i(TAG, "Could  not enable connections because " + e.getMessage());						
				e.printStackTrace();	
				Crashlytics.logException(e);				
			}
		}
	};
	
	/**
	 * GetStatistic result Handler
	 */		
	private Handler getStatisticCallback = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(isAdded())
			{
				// Same reply format as the status handler: a JSON string under "result", checked
				// by isSuccess before the fields are read.
				String result = msg.getData().getString("result");
				try {
					JSONObject ans = new JSONObject(result);
					ParseJson parseJson = new ParseJson();
					
					if(parseJson.isSuccess(ans)){	
						Statistics statistics = parseJson.getStatistics(ans);
						// With false, setLoading only logs; nothing on screen changes here.
						setLoading(false);
						
						// An expired account keeps its earlier values, which showStatisticsData
						// hides anyway.
						if(!DataManager.getInstance().isAccountExpired(getActivity())) {
							//Format our strings and set text
							textBand.setText(statistics.getBandwidth());
							textCrunchedValue.setText("" + statistics.getCrunched());
						}
						
						SFLog.d(TAG, "WEB API call <- getStatistics RESPONSE: [sBandwidth=" + statistics.getBandwidth() + ", Crunched()=" + statistics.getCrunched() + "]");
					}
					else 
					{
						SFLog.e(TAG, "WEB API call <- getStatistics ERROR:" + parseJson.getError(ans).getText());
					}					
				}
				catch (JSONException e) {
					e.printStackTrace();	
					Crashlytics.logException(e);				
				}
			}
		}
	};
	
	/**
	 * Create our view
	 */	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View out = inflater.inflate(R.layout.fragment_home, container, false);
		
		//Get our action bar
		SFLog.i(TAG, "onCreateView()");
		// The title view belongs to the activity's custom action bar, not to the inflated layout,
		// so it is looked up on the activity; it has to be set before any updateEnableButtonUI or
		// setLoading call writes to it.
		getActivity().getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActivity().getActionBar().setCustomView(R.layout.abs_layout);		
		txtAbTitle = (TextView)getActivity().findViewById(R.id.txtAbTitle);
		
		DisplayMetrics displaymetrics = getActivity().getResources().getDisplayMetrics();
		// Screen size in dp: pixels divided by density, for example 720 px / 2.0 = 360 dp wide.
		float height = displaymetrics.heightPixels/displaymetrics.density; 
		float width = displaymetrics.widthPixels/displaymetrics.density;
 		
		//Set up layouts
		enableDisable = (ImageButton) out.findViewById(R.id.btnEnable);
		enableDisable.setOnClickListener(this);
		status = (TextView) out.findViewById(R.id.textStatus);
		msgTitle = (TextView) out.findViewById(R.id.msgTitle);
		msgText = (TextView) out.findViewById(R.id.msgText);
		// Needs statusColours from onCreate and the status view found just above; the screen
		// starts in the DISABLED colour until a real state arrives.
		setColor(ConnectionState.State.DISABLED);
		txtRemaning = (TextView) out.findViewById(R.id.textRemaning);
		txtRemaning.setVisibility(View.INVISIBLE);
		textBand = (TextView) out.findViewById(R.id.textBand);
		textCrunchedValue = (TextView) out.findViewById(R.id.textCrunched);
		textCrunched = (TextView) out.findViewById(R.id.textView3);
		textSafeBrowsing = (TextView) out.findViewById(R.id.TextView02);
		textBandSaved = (TextView) out.findViewById(R.id.textView1);
		textBandSavedOff = (TextView) out.findViewById(R.id.textBandwidthSavedOff);
		textBlockedTrackersOff = (TextView) out.findViewById(R.id.textTrackersBlockedOff);
		txtTime = (TextView) out.findViewById(R.id.txtTime);
		btnTime = out.findViewById(R.id.btnTime);
		btnStats = (Button) out.findViewById(R.id.btnStats);
		btnLocations = (Button) out.findViewById(R.id.btnLocations);
		btnInfo = (Button) out.findViewById(R.id.btnInfo);
		btnSettings = (Button) out.findViewById(R.id.btnSettings);
		btnRate = (Button) out.findViewById(R.id.btnRate);		
		rlMalware = (RelativeLayout)out.findViewById(R.id.rlMalware);
		rlStatistics = (RelativeLayout) out.findViewById(R.id.rlStatistics);
		// The statistics box starts hidden and appears once a state or status reply calls
		// showMessageBox or showStatisticBox with the right flags.
		showStatisticBox(false);
		rlMessage= (ScrollView)out.findViewById(R.id.rlMessage);
		
		// A registered device fetches at once; otherwise the first fetch waits for
		// registeredCallback.
		if (RegisterManager.getInstance(getActivity()).isRegistered()){
			getStatus(true);
			getStatistics(true);
		} else {
			//If not already registered, register here
			RegisterManager.getInstance(getActivity()).setCallBack(new Messenger(registeredCallback));
		}
		
		//Size the main buttons from the screen width
		
		int widthPoints = 3; //# of main buttons we have on a single row;
		int completeMargin = 50; // # of dp needed for all margins, height includes buttons and margins
		// Example: 360 dp wide gives (360 - 50) / 3 = 103.33, truncated to 103 dp; at density 2
		// that is 206 px, and the height is (int)(206 × 1.0842...) = 223 px.
		int buttonWidthDp = (int) ((width - completeMargin) / widthPoints);
		int buttonWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonWidthDp, getResources().getDisplayMetrics());
		int buttonHeightPx = (int) (buttonWidthPx * 1.084210526315789);
		
		SFLog.i(TAG, "calculated button size: " + buttonWidthDp + "dp, " + buttonWidthPx + "px");
		
		// The single LayoutParams object taken from btnStats is set on all seven buttons, so every
		// one gets the same width and height, and a later change to lp would reach all of them.
		LayoutParams lp = btnStats.getLayoutParams();
		lp.width = buttonWidthPx;
		lp.height = buttonHeightPx;
		
		btnTime.setLayoutParams(lp);
		btnRate.setLayoutParams(lp);
		btnLocations.setLayoutParams(lp);
		enableDisable.setLayoutParams(lp);
		btnStats.setLayoutParams(lp);
		btnSettings.setLayoutParams(lp);
		btnInfo.setLayoutParams(lp);
		
		btnTime.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				SFLog.d(TAG,"timeClick");
				// The extras tell the subscribe screen which caller opened it and whether the
				// account is currently expired.
				Intent i = new Intent(getActivity(), SubscribeActivity.class);
				//add extra info to hide registration layout in subscribe
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_CALLER, "AddTimeActivity");
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE, DataManager.getInstance().isAccountExpired(getActivity().getApplicationContext()));
				startActivity(i);
			}			
		});
		
		
		btnStats.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SFLog.d(TAG,"statsClick");
				startActivity(new Intent(getActivity().getApplicationContext(), StatsActivity.class));				
			}			
		});
		
		btnLocations.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SFLog.d(TAG,"locationsClick");
				startActivity(new Intent(getActivity().getApplicationContext(), LocationsActivity.class));				
			}			
		});
		
		btnInfo.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				SFLog.d(TAG,"infoClick");
				startActivity(new Intent(getActivity().getApplicationContext(), InfoActivity.class));				
			}			
		});
		
		
		btnSettings.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				SFLog.d(TAG,"settingsClick");
				startActivity(new Intent(getActivity().getApplicationContext(), SettingsActivity.class));				
			}			
		});
		
		btnRate.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				SFLog.d(TAG,"rateClick");
				
				// First tries the store app's market URI; if no activity handles it,
				// TryStartActivity returns false and the web store URL is tried.
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse("market://details?id=com.drarania.android"));
				//Check if market is installed
				if(!TryStartActivity(myIntent))
				{
					//Try starting as a web intent
					myIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.drarania.android"));
					
					if(!TryStartActivity(myIntent))
					{
		
						//If that doesn't work, we have real problems..
				        Activity act = getActivity();
				        // The toast appears only when both intents fail, and only while the
				        // activity is still running.
				        if(act != null && act.isFinishing() == false)
				        {
				    		Toast.makeText(act, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
				        }
					}
				}
			}			
		});		
		
		//Create a listener for the MessageController class (used to aggregate notification messages)

		msgControlListener = new OnShowMessageListener() {
			@Override
			public void onShowMessage(final String title, final String msg) {
				//Check if the fragment is no longer around - if so just ignore it
				if(isAdded())
				{
					// The controller may call in from another thread, so the view changes are
					// posted to the UI thread; showMessageBox(true) hides the statistics box while
					// a message is shown.
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showMessageBox(true);
							msgTitle.setText(title);
							msgText.setText(msg);
							updateEnableButtonUI(getActivity());
						}
					});
				}
			}

			@Override
			public void onHideMessage() {
				//Check if we're expired
				if(DataManager.getInstance().isAccountExpired(getActivity()))
				{
					MessageController.doShowMessage(	getActivity(), 
								getString(R.string.home_expired_msg_title),
								getString(R.string.home_expired_msg_text));
					
				}
				else
				{
					//Hide the message box because there are no messages currently
					showMessageBox(false);					
				}
				
				updateEnableButtonUI(getActivity());
				// Re-applies the tracker's current state so the colours and the statistics box
				// match it after the message box goes away.
				stateChanged(cm.getStateTracker().getConnectionState());
			}
		};
				
		return out;
	}
	
	/**
	 * Create our fragment
	 */	
	public void onCreate(Bundle savedInstanceState) {
		// Runs before onCreateView. It builds the colour map and takes cm, which the view setup
		// and every callback use, then registers for state changes and starts both polling timers;
		// onDestroy undoes the registration and the timers.
		super.onCreate(savedInstanceState);
		SFLog.i(TAG, "onCreate()");

		msgControl = new MessageController();
		buildStatusColourMap(getResources());
		
		cm = ((DraraniaApp)getActivity().getApplication()).getConnectionManager();
		cm.getStateTracker().addListener(this);
		setupStatusUpdateTimer();
		setupStatisticUpdateTimer();
		checkNetworkInterfaces();
		
	}
	
	/**
	 * Try to start an intent and return true if it was started successfully
	 * @param intent intent to start
	 * @return true if the intent was started
	 */
	private boolean TryStartActivity(Intent intent) 
	{
		// Only ActivityNotFoundException is caught; any other exception from startActivity still
		// propagates to the caller.
		boolean started = false;
		try
		{
			startActivity(intent);
			started = true;
		}
		catch(ActivityNotFoundException e)
		{
		}
		
		return started;
    }
	
	
	@Override
	public void setUserVisibleHint(boolean aIsVisibleToUser) {
		super.setUserVisibleHint(aIsVisibleToUser);
	}
	
	/**
	 * Resume our fragment
	 */	
	public void onResume(){
		super.onResume();
		SFLog.i(TAG, "onResume()");
		
		// Each resume creates and registers a new receiver; onPause unregisters it, so the two
		// calls must stay paired.
		IntentFilter updateStatisicFilter = new IntentFilter(Constant.ACTION_RELOAD_STATISTIC);
		updateStatisticReceiver = new UpdateStatisticReceiver();
		getActivity().registerReceiver(updateStatisticReceiver, updateStatisicFilter);
	
		registerNetworkStateReceiver(getActivity());
		msgControl.setListener(getActivity(), msgControlListener);
		
		// The returned value is not used; what matters is the error message and event it posts
		// when neither tun device exists.
		isTunnelExist();
		
		// Applies the current state at once instead of waiting for the next change event.
		if(cm.getStateTracker() != null){
			stateChanged(cm.getStateTracker().getConnectionState());
		}
		else{
			
			SFLog.i(TAG,"Set initial UI state manually because state == null, So get isOpenVPN service running");
			// When there is no tracker, the state is derived from whether the connection is
			// currently enabled: ENABLED if so, DISABLED otherwise.
			if(DataManager.getInstance().isConnectionEnable(cm)){
				stateChanged(new ConnectionState(ConnectionState.State.ENABLED));
			}
			else{
				stateChanged(new ConnectionState(ConnectionState.State.DISABLED));
			}
		}
		
		//Check if we have a network connection to show correct message on start
		isNetworkEnable = DataManager.getInstance().isNetworkConnected(getActivity()); 
		// With no network at resume, the could-not-connect message is shown at once, before any
		// broadcast arrives.
		if(!(isNetworkEnable)) 
		{ 
			MessageController.doShowMessage(getActivity(), 
					getActivity().getText(R.string.msg_title_couldNotConnect).toString(), 										 
					getActivity().getText(R.string.msg_text_couldNotConnect).toString());
		} 
		
		updateEnableButtonUI(getActivity());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and unregistered in onPause, so preference changes are handled only
		// while the fragment is resumed.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		DataManager.getInstance().checkAutoConnection(getActivity(), cm);	
		
	}
	
	/**
	 * Pause our fragment
	 */			
	public void onPause(){
		SFLog.i(TAG, "onPause()");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Undoes the onResume registrations in reverse order before calling super.
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
	
		msgControl.unregisterMessageReceivers(getActivity());
		if(updateStatisticReceiver != null) {
			getActivity().unregisterReceiver(updateStatisticReceiver);
		}
		unRegisterNetworkStateReceiver(getActivity());
		super.onPause();
	}
	
	public void onStop() {
		SFLog.i(TAG, "onStop()");
		super.onStop();
	}

	/**
	 * Stops the timers and the state updates that onCreate started.
	 */
	public void onDestroy() {
		statusTimer.cancel();
		timerStatistic.cancel();
		cm.getStateTracker().removeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Handle onclick events for the Views (buttons)
	 */		
	public void onClick(View v) {
		// Only the power button routes through here; the other buttons have their own listeners
		// set in onCreateView.
		if (v == enableDisable){
			enableDisableClicked();
		}
	}
	
	/**
	 * Update the fragment based on connection state
	 */	
	public void stateChanged(final ConnectionState state){

		final Activity a = getActivity();
		
		// Returns early when the state is null or the fragment is detached, since the tracker may
		// call in at any point of the lifecycle.
		if( (state==null) || (a == null) || (isAdded() == false))
			return;
		
		final WeakReference<Activity> weakActivity = new WeakReference<Activity>(a);
		

		// The tracker may call from another thread, so the work is posted to the UI thread. The
		// WeakReference lets a finished activity be collected even if the Runnable runs late.
		a.runOnUiThread(new Runnable() {
			public void run() {

				Activity activity = weakActivity.get();		
				
				if( (activity != null) && (!activity.isFinishing()))
				{
					final ConnectionState.State s = state.getState();
					
					// A state without an enum value only shows its message id; colour and button
					// stay as they are.
					if(s == null)
					{
						//No state, show the message of the connection state
						status.setText(state.getMessageId());
					}
					else
					{
						setColor(s);
						// The default text is the enum name, which is what ENABLED and DISABLED
						// show, since their cases do not change it.
						String text = s.name();
						
						switch(s)
						{
							case INITIALIZING:
								text = activity.getString(R.string.status_initializing);
								break;
								
							// The event is sent once per ENABLED state from the tracker, not again on
							// the refresh done in onResume. The status text stays the enum name.
							case ENABLED:
								if (state != enabledEventState) {
									enabledEventState = state;
									APIFacade.getInstance().sendEvent(activity, null, Constant.EventType.ENABLED, false, "Enabled by manual user action");
								}
								showMessageBox(false);
								showStatisticsData(true);
								break;
								
							case ERROR:
								//If we have an error - we set the text to disabled after showing a useful notification
								text = ConnectionState.State.DISABLED.name();
								
								//Display the error and enable the correct buttons
								SFLog.e(TAG,"OPEN VPN CONNECTION PROBLEM: " + state.getMessageId());
								// Statistics go to their "off" display and the could-not-connect
								// message is shown before the error event is sent to the web API
								// with the state's message id.
								showStatisticsData(false);
			
								MessageController.doShowMessage(	activity, 
														activity.getText(R.string.msg_title_couldNotConnect).toString(), 										 
														activity.getText(R.string.msg_text_couldNotConnect).toString());

								APIFacade.getInstance().sendEvent(activity, null, Constant.EventType.CONNECTION_ERROR, false, state.getMessageId());	
								break;
								
							case DISABLED:
								showStatisticsData(false);
								break;
		
						}
						
						status.setText(text);
						SFLog.d(TAG,"stateChanged() state=" + s.name());
						
						// Every state change refreshes the power button icon, title and enabled
						// flag.
						updateEnableButtonUI(activity);
					}
				}
			}
		});		
	}	
	
	/**
	 * currently unused
	 */	
	public void ipAddressDetermined(String aIP){
	}

	/**
	 * Update stats
	 */
	public void updateStatistics(){
		// Triggered by the reload-statistic broadcast; the true argument asks for the loading
		// display while the request is made.
		getStatistics(true);
	}
	
	/**
	 * Build our status color map
	 */	
	private void buildStatusColourMap(Resources r) {
		
		statusColours = new HashMap<ConnectionState.State, Integer>();
		statusColours.put(ConnectionState.State.DISABLED, r.getColor(R.color.status_disable));
		statusColours.put(ConnectionState.State.ENABLED, r.getColor(R.color.status_enable));
		// ERROR shares the disabled colour, so an error looks the same as a disconnected state.
		statusColours.put(ConnectionState.State.ERROR, r.getColor(R.color.status_disable));
		statusColours.put(ConnectionState.State.INITIALIZING, r.getColor(R.color.status_initializing));
	}	
	
	/**
	 * Set the initial state - fades between 3 colors
	 */	
	private void setColor(ConnectionState.State state) {

		//------- set the colour depending on the current / new state
		Integer colour = statusColours.get(state);

		if (colour == null)
		{
			colour = getResources().getColor(R.color.status_disable);
		}		
		
		int alpha = Color.alpha(colour);
		int red = Color.red(colour);
		int green = Color.green(colour);
		int blue = Color.blue(colour);

		// colour of the start of the gradient
		final int c1 = Color.argb((int)(alpha*0.2), red, green, blue);
		// colour of the end of the first gradient
		final int c2 = Color.argb((int)(alpha*0.8), red, green, blue);

		//------- (re)create the gradient used on the status text
		Shader shader = new LinearGradient(0, 0, 0, status.getTextSize(),
				new int[] { c1,c2,colour,colour }, new float[] { 0.2f,0.7f,0.699f,1f }, TileMode.CLAMP);

		status.getPaint().setShader(shader);
	}
	
	/**
	 * BTN:enableClicked
	 */
	private void enableDisableClicked() {
			
		// The button is locked and greyed at once; a later state callback through
		// updateEnableButtonUI sets the real icon and enabled flag again.
		enableDisable.setEnabled(false);
		
		//set icon on disabled
		BitmapHelper.setImage(enableDisable, getResources(), R.drawable.ic_powergray);
		txtAbTitle.setText("VPN CONNECTING");
		
		// The direction of the toggle follows whether the connection is currently enabled, not the
		// icon on screen.
		if(!DataManager.getInstance().isConnectionEnable(cm)) {
			SFLog.i(TAG,"=============>>> Start connecting to Drarania open VPN server <<<=================");
			APIFacade.getInstance().sendEvent(getActivity(), null, Constant.EventType.CONNECTION_START, false, "Start openVPN connection action");	
			cm.connectToServer(getActivity());
		} else {
			
			// With auto-connect on, a manual disconnect is recorded in DataManager before
			// disconnecting.
			if(DataManager.getInstance().isAutoConnect(getActivity())){
				updateEnableButtonUI(getActivity());
				DataManager.getInstance().setAutoDisabledManual(getActivity(), true);		
			}

			SFLog.i(TAG,"=============>>> Will attempt disconnect <<<=================");
			cm.disconnect(getActivity());
			APIFacade.getInstance().sendEvent(getActivity(), null, Constant.EventType.DISABLED, false, "Disabled openVPN tunnel action");	
		}		
	}
	
	/**
	 * Check if tunnel is loaded or not
	 * @return true if the tunnel exists
	 */	
	private boolean isTunnelExist() {
		
		// Reports true when either tun device path exists; only when both are missing does it post
		// the setup message and send the error event.
		boolean result = true;
		File f = new File("/dev/tun");
		File f2 = new File("/dev/net/tun");
		
		if(!f.exists() && !f2.exists()) {
			SFLog.w(TAG,"tun does not exist");
			result = false;
			
			final Activity activity = getActivity();
			
			if(activity != null)
			{
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// msgControl is created in onCreate; the check covers a Runnable that runs
						// before that.
						if(msgControl != null)
						{
							//Show an error if no tunnel driver is present
							msgControl.showMessage("SETUP PROBLEM", "No tunnel driver on your device.");
							SFLog.e(TAG,"SETUP PROBLEM: No TUN driver on your device.");
							APIFacade.getInstance().sendEvent(getActivity(), null, Constant.EventType.CONNECTION_ERROR, false, "No TUN driver on your device.");
						}
					}
				});				
			}

		}
		else{
			SFLog.i(TAG,"tun exists");
		}
		return result;
	}
	
	/**
	 * Decides whether to display message or statistic field on the screen 
	 * @param always true statistics field
	 */	
	private void showStatisticBox(boolean always) {
		
		//if normal subscription is displayed, else show the statistics box
		if(always && !DataManager.getInstance().isAccountExpired(getActivity()))
		{
			rlStatistics.setVisibility(View.VISIBLE);
		}
		else
		{
			rlStatistics.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Decides whether to display message or statistic field on the screen 
	 * @param always true message just show.
	 */	
	private void showMessageBox(boolean always) {
 		
		// Message and statistics boxes are complementary. With false and an active account, the
		// message box is hidden and statistics shown; with false and an expired account, or with
		// true, the message box shows and statistics are hidden.
		showStatisticBox(!always);
		
		if(!always && !DataManager.getInstance().isAccountExpired(getActivity())) 
		{
			rlMessage.setVisibility(View.GONE);
		}
		else
		{
			 
			rlMessage.setVisibility(View.VISIBLE);
			setLoading(false);
		}
	}
	
	/**
	 * Shows or hides the statistics data 
	 * @param visible true to show the statistics data
	 */	
	private void showStatisticsData(boolean visible){
		
		if(getActivity() != null){

			// The "on" look (safe-browsing background, bandwidth and tracker counts) needs both
			// visible and an active account; everything else shows the "off" labels.
			if (visible && !DataManager.getInstance().isAccountExpired(getActivity()))
			{
				rlMalware.setBackgroundColor(getActivity().getResources().getColor(R.color.home_safe_browsing_on_background));
				textSafeBrowsing.setText(getActivity().getString(R.string.home_safe_browsing_on));
				textBandSavedOff.setVisibility(View.GONE);
				textBand.setVisibility(View.VISIBLE);
				textBandSaved.setVisibility(View.VISIBLE);
				textCrunchedValue.setVisibility(View.VISIBLE);
				textCrunched.setVisibility(View.VISIBLE);
				textBlockedTrackersOff.setVisibility(View.GONE);
			} 
			else 
			{
				rlMalware.setBackgroundColor(getActivity().getResources().getColor(R.color.home_safe_browsing_off_background));
				textSafeBrowsing.setText(getActivity().getString(R.string.home_safe_browsing_off));
				textBandSavedOff.setVisibility(View.VISIBLE);
				textBand.setVisibility(View.GONE);
				textBandSaved.setVisibility(View.GONE);
				textCrunchedValue.setVisibility(View.GONE);
				textCrunched.setVisibility(View.GONE);
				textBlockedTrackersOff.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Sets whether or not the status field is loading 
	 * @param loading true if loading
	 */		
	private void setLoading(boolean loading)
	{
		SFLog.i(TAG, "setLoading [" + loading + "]");
		// Only true changes the screen, to the grey icon and connecting title; false only logs.
		if(loading)
		{
			//setLoading
			BitmapHelper.setImage(enableDisable, getResources(), R.drawable.ic_powergray);
			txtAbTitle.setText("VPN CONNECTING");
		}
	}
	
	/**
	 * Sends WebAPI checkstatus
	 * @param loading true if loading
	 */		
	private void getStatus(boolean loading) {
		Activity act = getActivity();
		
		// Sends nothing, and so gets no reply, unless the fragment is attached, the UUID is
		// registered and the network is connected.
		if(act != null )
			if( DataManager.getInstance().isUUIDRegistered(act) && DataManager.getInstance().isNetworkConnected(act) )
			{
				
				final boolean reallyLoading = loading;
				// The timer thread also calls this, so the view update is posted to the UI thread,
				// while the request itself is sent from the calling thread.
				act.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setLoading(reallyLoading);
					}
					
				});
				
				APIFacade.getInstance().getStatus(act, new Messenger(getStatusCallback));
		
			}
	}
	
	/**
	 * Sends WebAPI getStatistics
	 * @param load true if loading
	 */	
	private void getStatistics(boolean load)
	{
		// Statistics also stop for expired accounts, so the statistics timer sends no requests
		// while the account is expired.
		if( (getActivity() != null) && DataManager.getInstance().isUUIDRegistered(getActivity()) && !DataManager.getInstance().isAccountExpired(getActivity()) && DataManager.getInstance().isNetworkConnected(getActivity()))
		{
			
			final boolean reallyLoading = load;
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {				
					setLoading(reallyLoading);
				}			
			});
			
			APIFacade.getInstance().getStatistics(getActivity(), new Messenger(getStatisticCallback));
		}
	}
	
	/**
	 * Uppdate our status button
	 * @param context context of activity
	 */	
	private void updateEnableButtonUI(Context context)
	{
		if(context != null)
		{
			// Without a saved certificate the button stays disabled and its icon and title are
			// left untouched.
			boolean enableButton = DataManager.getInstance().isCertificateSaved(context);
			if(enableButton)
			{
			
				//Set the button image based on our current state
				ConnectionState cs = cm.getStateTracker().getConnectionState();
				if(cs != null)
				{
					ConnectionState.State s = cs.getState();
				
					SFLog.i(TAG,"updateEnableButtonUI() currentstatus = " + s.toString() );
								
					//See what image we need
					if( (s == ConnectionState.State.DISABLED) || (s == ConnectionState.State.ERROR) )
					{
						
						BitmapHelper.setImage(enableDisable, getResources(), R.drawable.ic_powerred);
						txtAbTitle.setText("VPN DISABLED");
								
					}
					else if(s == ConnectionState.State.INITIALIZING)
					{
						BitmapHelper.setImage(enableDisable, getResources(), R.drawable.ic_powergray);
						txtAbTitle.setText("VPN CONNECTING");
					}
					else
					{
						BitmapHelper.setImage(enableDisable, getResources(), R.drawable.ic_power);
						txtAbTitle.setText("VPN ENABLED");
					}
				}
			
				// Even with a certificate, the button is disabled while there is no network or
				// while a VPN launch is flagged.
				if(!(DataManager.getInstance().isNetworkConnected(context))) { 
					enableButton = false;
				} else if ( (cm.isLaunchingVPN() )) { 
					enableButton = false;
				} 
				
			}
			
			if(cm.getStateTracker().getConnectionState() != null)
			{
				SFLog.i(TAG,"updateEnableButtonUI() [state=" + enableButton + "] auto=" + DataManager.getInstance().isAutoConnect(context) + ", net=" +  DataManager.getInstance().isNetworkConnected(context) + ", isLaun=" + cm.isLaunchingVPN() + ", state=" + cm.getStateTracker().getConnectionState().getState());
			}
			else
			{
				SFLog.i(TAG,"updateEnableButtonUI() [state=" + enableButton + "] auto=" + DataManager.getInstance().isAutoConnect(context) + ", net=" +  DataManager.getInstance().isNetworkConnected(context) + ", isLaun=" + cm.isLaunchingVPN());

			}
			enableDisable.setEnabled(enableButton);
		}
	}
	
	/**
	 * Task to update states 
	 */		
	private void setupStatusUpdateTimer(){
		
		// Cancelling the old Timer keeps only one status poller alive; the delay of 0 makes the
		// first poll run immediately, then every GET_STATUS_TIMEOUT milliseconds.
		if (statusTimer != null) statusTimer.cancel();
		statusTimer = new Timer();	
		statusTimer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the Timer's own thread; polls are skipped while the fragment is hidden,
				// but the timer keeps running until onDestroy or a restart.
				if( (getActivity() != null) && (isVisible()) && DataManager.getInstance().isNetworkConnected(getActivity()))
				{
					getStatus(false);
				}					
			}			
		}, 0, Constant.GET_STATUS_TIMEOUT);
	}
	
	/**
	 * Check IPv6
	 */	
	private void checkNetworkInterfaces() {
		Runnable runnable = new Runnable() {
			public void run() {
				
				try {
					ArrayList<String> addressList = new ArrayList<String>();
					boolean isipv6Enable = false;
					// Runs on a separate thread and hands its findings back through
					// networkCallback; any failure in the enumeration is logged and reported, and
					// nothing is posted.
					List<NetworkInterface> adapterList = Collections.list(NetworkInterface.getNetworkInterfaces());
					for (NetworkInterface intf : adapterList) {
						List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
						for (InetAddress addr : addrs) {
							String sAddress = addr.getHostAddress();
							// Only addresses with a scope suffix are tested. Example:
							// "fe80::1%wlan0" is cut to "fe80::1" and counted as IPv6, while an
							// address without "%" stays marked as not IPv6.
							int delim = addr.getHostAddress().indexOf("%");
							isipv6Enable = false;
							if (delim != -1) {
								try {
									sAddress = sAddress.substring(0, delim);
									isipv6Enable = InetAddressUtils.isIPv6Address(sAddress);
								} catch (Exception e) {
									SFLog.e(TAG,"Failure in displaying network info because " + e.getMessage());
									e.printStackTrace();	
									Crashlytics.logException(e);				
								}
							}
							
							SFLog.i(TAG,"IPv6 testing: " + sAddress + " " + (isipv6Enable ? "IPv6" : "NOT IPv6"));
							if (isipv6Enable) addressList.add(sAddress);
						}			
					}
					
					// An empty list posts nothing, so the callback never receives an empty list.
					if (!addressList.isEmpty()) {
						Bundle networkState = new Bundle();
						networkState.putStringArrayList("address", addressList);
						Message msg = networkCallback.obtainMessage();
						msg.setData(networkState);
						networkCallback.sendMessage(msg);
					}
				} catch (Exception e) {
					SFLog.e(TAG, "Error checking network: " + e.getMessage());
					e.printStackTrace();
					Crashlytics.logException(e);						
				}
			}
		};
		Thread thread =  new Thread(runnable);
		thread.start();
	}	
	
	/**
	 * Task to update statistics
	 */	
	private void setupStatisticUpdateTimer() {
		
		// Same pattern as the status timer: the old Timer is cancelled, the first run happens
		// immediately, then one runs every GET_STATISTIC_TIMEOUT milliseconds.
		if (timerStatistic != null) timerStatistic.cancel();
		timerStatistic = new Timer();
		timerStatistic.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Polls only while the fragment is visible; getStatistics then applies its own
				// attachment, registration, expiry and network checks.
				if(isVisible() && DataManager.getInstance().isNetworkConnected(getActivity()))
				{
					getStatistics(false);
				}
				
			}
		}, 0, Constant.GET_STATISTIC_TIMEOUT);
		
	}	
	
	/**
	 * Only result code SubscriptionExpiredActivity.ACTIVITY_RESULT_CODE is handled, whatever the
	 * request code. In that case data must carry an ACTIVITY_RESULT_DATA bundle, and this is the
	 * only place that clears the guard against opening the expired screen twice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		SFLog.i(TAG,"ResultCode = " + resultCode);
		if (resultCode == SubscriptionExpiredActivity.ACTIVITY_RESULT_CODE){
			Bundle settings = data.getExtras().getBundle(SubscriptionExpiredActivity.ACTIVITY_RESULT_DATA);
			boolean boughtSubscription = settings.getBoolean(SubscriptionExpiredActivity.BOUGHT_SUBSCRIPTION, false);
			
			Set<String> keys = data.getExtras().keySet();
			try{
				// Logs every extra of the result; a failure here is logged and reported without
				// stopping the rest of the handling.
				for(String key : keys)
				{
					SFLog.i(TAG,"" + data.getExtras().get(key));
				}
			}
			catch(Exception e){			

				SFLog.i(TAG,"Failure getting activity results " + e.getLocalizedMessage());
				e.printStackTrace();	
				Crashlytics.logException(e);						
			}
			
			// Cleared before branching, so the next expiry or warning poll can open the screen
			// again whatever the user chose.
			isExpiredAcitivityVisible = false;
			
			
			if( boughtSubscription )
			{
				SFLog.i(TAG,"Subscription purchased");
				// Restarts the status timer, whose first poll runs immediately, so the new
				// subscription state shows up without waiting up to two minutes.
				setupStatusUpdateTimer();
			
			}
			else
			{
				SFLog.i(TAG,"No subscription purchased OR pairing occurred");
			}

		}
		
	}
	
	/**
	 * Broadcast receiver for statistic updates
	 */	
	private class UpdateStatisticReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SFLog.d(TAG, "UpdateStatisticReceiver - onReceive() intent=" + intent);
			// The reload-statistic broadcast leads to a statistics request with the loading
			// display.
			updateStatistics();
		}
	}	
	

	
	/**
	 * Register and unregister network state receivers
	 */	
	private void registerNetworkStateReceiver(Context context)
	{
		IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkStateReceiver = new HomeNetworkStateReceiver();
		// A new receiver object is made on each registration; the field keeps it so
		// unRegisterNetworkStateReceiver can remove that same instance.
		context.registerReceiver(networkStateReceiver, networkStateFilter);	
	}
	
	private void unRegisterNetworkStateReceiver(Context context)
	{
		if(networkStateReceiver != null)
		{
			// The field is nulled after unregistering, so a second call does nothing.
			context.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
	}
	
	/**
	 * Broadcast receiver for our network
	 */		
	private class HomeNetworkStateReceiver extends BroadcastReceiver {
		public  HomeNetworkStateReceiver(){};
		
		public void onReceive(Context context, Intent intent) {
			
			// A null active network is treated as no connection.
			NetworkInfo currNetworkInfo = getCurrentNetworkInfo(context);
						
			//is not connected
			if(currNetworkInfo == null || !currNetworkInfo.isConnected()){
				isNetworkEnable = false;
			//receive a connected state message
			}else{
				//previous not connected
				if(!isNetworkEnable) {
					getStatistics(false);
					getStatus(false);
				}
				isNetworkEnable = true;
			}
											
		}
		
		private NetworkInfo getCurrentNetworkInfo(Context context)	{
			ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return conn.getActiveNetworkInfo();
		}
	}
}
