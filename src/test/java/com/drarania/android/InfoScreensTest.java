package com.drarania.android;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarania.android.activity.InfoActivity;
import com.drarania.android.activity.LocationsActivity;
import com.drarania.android.activity.StatsActivity;
import com.drarania.android.utils.Convert;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.parse.DeviceLocationOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InfoScreensTest extends HostTest {

	private JSONObject held() {
		return Host.backend("/stand-in/device.php?id=" + DataManager.getInstance().getUUID(app));
	}

	@Test
	public void statsShowTheStandInFigures() throws Exception {
		host.registerDevice();
		StatsActivity stats = Robolectric.setupActivity(StatsActivity.class);
		TextView trackers = (TextView) stats.findViewById(R.id.txtTrackersBlocked);
		assertTrue(host.waitFor(() -> trackers.getText().length() > 0, 20000));
		JSONObject held = held();
		assertEquals("" + held.getJSONArray("events").length(), trackers.getText().toString());
		assertEquals(Convert.humanReadableByteCount(held.getLong("bandwidth"), false),
				((TextView) stats.findViewById(R.id.txtBandwidthSaved)).getText().toString());
	}

	@Test
	public void locationsListAndChooseOne() throws Exception {
		host.registerDevice();
		LocationsActivity locations = Robolectric.setupActivity(LocationsActivity.class);
		ListView list = (ListView) locations.findViewById(R.id.list);
		assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 4, 20000));
		assertTrue(((DeviceLocationOption) list.getItemAtPosition(0)).getSelected());

		list.performItemClick(null, 2, 2);
		assertTrue(host.waitFor(locations::isFinishing, 20000));
		assertEquals("jp-tokyo", held().getString("location"));

		// a name with a space reaches the backend whole
		LocationsActivity again = Robolectric.setupActivity(LocationsActivity.class);
		ListView list2 = (ListView) again.findViewById(R.id.list);
		assertTrue(host.waitFor(() -> list2.getAdapter().getCount() == 4, 20000));
		list2.performItemClick(null, 3, 3);
		assertTrue(host.waitFor(again::isFinishing, 20000));
		assertEquals("Hong Kong", held().getString("location"));
	}

	@Test
	public void infoShowsLocationFeaturesIpAndMap() throws Exception {
		host.registerDevice();
		InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
		ImageView map = (ImageView) info.findViewById(R.id.imgInfoMap);
		BitmapDrawable bundled = (BitmapDrawable) map.getDrawable();
		assertTrue(host.waitFor(() -> info.findViewById(R.id.pbLoading).getVisibility() == View.INVISIBLE, 20000));
		assertTrue(host.waitFor(() -> ((TextView) info.findViewById(R.id.txtIp)).getText().length() > 0, 20000));

		assertEquals("New York/East\nUS", ((TextView) info.findViewById(R.id.txtLocationName)).getText().toString());
		assertEquals("Fast servers on the US east coast", ((TextView) info.findViewById(R.id.txtServerFeatures)).getText().toString());
		assertEquals(info.getString(R.string.info_ip).replace("[IP]", "127.0.0.1"), ((TextView) info.findViewById(R.id.txtIp)).getText().toString());
		assertTrue(map.getDrawable() != bundled);
		assertEquals(160, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
	}
}
