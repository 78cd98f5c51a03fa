package com.drarania.android;

import android.webkit.WebView;

import com.drarania.android.activity.TroubleShootTipsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends HostTest {

	@Test
	public void troubleshootingTipsLoadBundledPage() throws Exception {
		TroubleShootTipsActivity activity = Robolectric.setupActivity(TroubleShootTipsActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.troubleWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/troubleshooting/troubleshooting.html", url);
		InputStream page = activity.getAssets().open(url.substring("file:///android_asset/".length()));
		assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Troubleshooting"));
	}
}
