package com.drarania.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.drarania.android.activity.SupportActivity;
import com.drarania.android.activity.SupportHelpActivity;
import com.drarania.android.utils.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SupportTest extends HostTest {
	private static final String DESCRIPTION = "The connection drops every few minutes when I switch networks.";

	private SupportActivity openSupportRequest() {
		SupportHelpActivity help = Robolectric.setupActivity(SupportHelpActivity.class);
		help.findViewById(R.id.btnSendEmail).performClick();
		Intent request = shadowOf(help).getNextStartedActivity();
		return Robolectric.buildActivity(SupportActivity.class, request).setup().get();
	}

	private void submit(SupportActivity support, String description, int topic) {
		((EditText) support.findViewById(R.id.support_problem_details_text)).setText(description);
		((Spinner) support.findViewById(R.id.spinnerSubject)).setSelection(topic);
		support.findViewById(R.id.btnSubmitSupport).performClick();
	}

	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void requestReachesBackendWithLogsFile() throws Exception {
		host.registerDevice();
		DataManager.getInstance().setIsPaired(app, true);
		DataManager.getInstance().writeLogsToFile("support log line", false);
		SupportActivity support = openSupportRequest();
		submit(support, DESCRIPTION, 2);
		assertTrue(host.waitFor(() -> app.getString(R.string.support_activity_request_sent).equals(dialogMessage()), 20000));

		JSONObject report = Host.backend("/stand-in/device.php?id=" + DataManager.getInstance().getUUID(app))
				.getJSONArray("reports").getJSONObject(0);
		assertEquals("Billing", report.getString("subject"));
		assertEquals(DESCRIPTION, report.getString("description"));
		assertTrue(report.getString("log").contains("support log line"));
	}

	@Test
	public void shortDescriptionOrNoTopicShowsDialog() throws Exception {
		host.registerDevice();
		DataManager.getInstance().setIsPaired(app, true);
		SupportActivity support = openSupportRequest();
		submit(support, "too short", 2);
		assertEquals(app.getString(R.string.support_activity_topic_description_issue), dialogMessage());
		submit(support, DESCRIPTION, 0);
		assertEquals(app.getString(R.string.support_activity_topic_list), dialogMessage());
	}
}
