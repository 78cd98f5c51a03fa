/*
 * Shows an incentives web page whose address is a string resource followed by the device UUID.
 * Every link the page follows is handed to an external app through an ACTION_VIEW intent instead
 * of loading in the WebView.
 */
package com.drarania.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

public class IncentivesActivity extends FragmentActivity{

	private static final String TAG = "IncentivesActivity";
	
	private WebView web;
	private String uuid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incentives);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.addItem_btn_3);
		uuid = DataManager.getInstance().getUUID(getBaseContext());
		
		web = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The UUID read in onCreate is appended unchanged, so each device gets its own page. The
		// page is rebuilt and reloaded on every resume.
		String url = getResources().getString(R.string.addItem_incentives_url) + uuid;
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String u) {
				SFLog.d(TAG, "onClick url=[" + u + "]");
				String newUrl = u.replace("browser://", "http://");
				SFLog.d(TAG, "onClick new url=[" + newUrl + "]");
				
				openBrowserWithUrl(newUrl);
				// Returning true stops the WebView from loading the link itself.
				return true;
			}
		});
		web.loadUrl(url);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void openBrowserWithUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    startActivity(i);
	}
}
