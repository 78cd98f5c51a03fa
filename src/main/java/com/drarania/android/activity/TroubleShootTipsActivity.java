/*
 * Shows the troubleshooting page bundled in the app's assets in a WebView, with an Up button that
 * leads to MainActivity.
 */
package com.drarania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.drarania.android.R;

public class TroubleShootTipsActivity extends FragmentActivity {
	private static String TAG = "TroubleShootTipsActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_troubleshoot_tips);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		WebView myWebView = (WebView) findViewById(R.id.troubleWebView);
		myWebView.loadUrl("file:///android_asset/troubleshooting/troubleshooting.html");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bOK = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up starts MainActivity and finishes this screen; other menu items get the
				// default handling.
				startActivity(new Intent(this, MainActivity.class));

				finish();

				bOK = true;
				break;

			default:
				bOK = super.onOptionsItemSelected(item);
				break;

		}

		return bOK;
	}
}
