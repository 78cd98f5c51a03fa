/*
 * Shows where the device's VPN connection is located. A static world map appears first, then two
 * server requests run side by side, one for the location and one for the public IP. The location
 * reply fills in the name and description and starts a background thread that downloads a map
 * image named after the location. The results are posted back to the main thread through a
 * Handler, which also hides the progress bar. Both requests are made only when the UUID is
 * registered, the account is not expired and a network is connected.
 */
package com.drarania.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.ui.BitmapHelper;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.DeviceIp;
import com.drarania.android.webapi.parse.DeviceLocation;
import com.drarania.android.webapi.parse.ParseJson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends FragmentActivity {

	private static final String TAG = "InfoActivity";

	private ProgressBar pbLoading;
	ImageView imgInfoMap;
	TextView txtLocationName;
	TextView txtServerFeatures;
	TextView txtIp;
	Handler handlerInfoMap;
	String urlInfoMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.info);
		getActionBar().hide();

		LinearLayout linearServerFeatures = (LinearLayout) findViewById(R.id.layoutServerFeatures);
		// An alpha of 255 makes the panel background fully opaque.
		linearServerFeatures.getBackground().setAlpha(255);

		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		imgInfoMap = (ImageView) findViewById(R.id.imgInfoMap);
		txtLocationName = (TextView) findViewById(R.id.txtLocationName);
		txtServerFeatures = (TextView) findViewById(R.id.txtServerFeatures);
		txtIp = (TextView) findViewById(R.id.txtIp);

		// Decoding a large drawable can throw OutOfMemoryError, which is an Error and not an
		// Exception, so it has its own catch to keep the screen running.
		try {
			// set world map static image in background
			BitmapHelper.setImage(imgInfoMap, this.getResources(), R.drawable.img_info_map);
		} catch (Exception e) {
			SFLog.e(TAG, "Failed to decode world map image: " + e.getMessage());
		} catch (OutOfMemoryError e) {
			SFLog.e(TAG, "Failed to decode world map image: " + e.getMessage());
		}

		// Get devices connected location from the server
		setLoading(true);
		if (DataManager.getInstance().isUUIDRegistered(this)) {
			if (!DataManager.getInstance().isAccountExpired(this)) {
				if (DataManager.getInstance().isNetworkConnected(this)) {
					APIFacade.getInstance().getDeviceLocation(this, new Messenger(getDeviceLocationCallback));
					APIFacade.getInstance().getDeviceIp(this, new Messenger(getDeviceIpCallback));
				}
			}
		}

	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may update views directly. The reply is read from the "result" string in the
	 * message data.
	 */
	private Handler getDeviceLocationCallback = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");

			try {
				JSONObject ans = new JSONObject(result);

				ParseJson parser = new ParseJson();

				if (parser.isSuccess(ans)) {
					DeviceLocation data = parser.getDeviceLocation(ans);

					String LocationDescription = data.getLocationDescription();
					String LocationCountryCode = data.getLocationCountryCode();
					String LocationShortName = data.getLocationShortName();

					// Set location short description
					txtServerFeatures.setText(LocationDescription);

					// Set location name
					txtLocationName.setText(LocationShortName + "\n" + LocationCountryCode);

					// Builds the image file name from the short name. For example, " New York/NJ "
					// becomes "new york/nj", then "new york nj", then "new_york_nj".
					String imageName = LocationShortName.toLowerCase().trim()
							.replace('/', ' ').replace(' ', '_');

					urlInfoMap = "http://static.example/resources/mobile/maps/" + imageName + ".png";

					// Created here on the main thread so that runnables posted from the download
					// thread run on the UI thread.
					handlerInfoMap = new Handler();
					
					SFLog.i(TAG, "Runnable Background: "+urlInfoMap);
					Runnable r = new Runnable() {
						Bitmap outBitmap;
						@Override
						public void run() {
							InputStream input = null;
							try {
								URL url = new URL(urlInfoMap);
								HttpURLConnection connection = (HttpURLConnection) url.openConnection();
								connection.setDoInput(true);
								connection.connect();
								input = connection.getInputStream();
							} catch (Exception e) {
								SFLog.e(TAG, "Failed to connect to " + urlInfoMap + ": "+e.getMessage());
							}

							// When the connection failed, input is still null here; the map is
							// replaced only if a non-null bitmap comes back.
							final Bitmap bitmap = BitmapHelper.getImageFromStream(imgInfoMap, input);
							if (bitmap != null) {
								SFLog.i(TAG, "Setting Background: "+urlInfoMap);
								handlerInfoMap.post(new Runnable() {
									@Override
									public void run() {
										BitmapHelper.clearBitmap(imgInfoMap);
										imgInfoMap.setImageBitmap(bitmap);
									}
								});
							}
							
							// Posted whether or not a bitmap was decoded, so the spinner hides
							// after each download attempt.
							handlerInfoMap.post(new Runnable() {
								@Override
								public void run() {
									setLoading(false);
								}
							});
						}
					};
					// The download runs off the main thread because Android does not allow network
					// I/O on it.
					new Thread(r).start();
				}
			} catch (JSONException e) {
				SFLog.e(TAG, "JSON parsing error: " + e.getMessage());
				e.printStackTrace();
			}
		} // end of handleMessage
	};

	private Handler getDeviceIpCallback = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String result = msg.getData().getString("result");

			try {
				JSONObject ans = new JSONObject(result);

				ParseJson parser = new ParseJson();

				if (parser.isSuccess(ans)) {
					DeviceIp data = parser.getDeviceIp(ans);

					String Ip = data.getIp();

					// Set IP
					String IpResource = getResources().getString(R.string.info_ip);
					// The info_ip string holds an "[IP]" placeholder, which is replaced by the
					// returned address.
					txtIp.setText(IpResource.replace("[IP]", Ip));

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
}
