package com.drarania.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.drarania.android.activity.PairAccountFormActivity;
import com.drarania.android.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingTest extends HostTest {

	private PairAccountFormActivity form(boolean newAccount, String email, String password, String confirm) {
		Intent intent = new Intent().putExtra(PairAccountFormActivity.NEW_ACCOUNT, newAccount);
		PairAccountFormActivity form = Robolectric.buildActivity(PairAccountFormActivity.class, intent).setup().get();
		((EditText) form.findViewById(R.id.edtPairingEmail)).setText(email);
		((EditText) form.findViewById(R.id.edtPairingPassword)).setText(password);
		((EditText) form.findViewById(R.id.edtPairingPasswordConfirm)).setText(confirm);
		form.findViewById(R.id.btnDeviceRegister).performClick();
		return form;
	}

	private String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void newAccountIsCreatedAndDevicePaired() throws Exception {
		host.registerDevice();
		String email = "user-" + UUID.randomUUID() + "@example.com";
		form(true, " " + email + " ", "secret", "secret");
		assertTrue(host.waitFor(() -> app.getString(R.string.account_pairing_successful_title).equals(dialogTitle()), 20000));
		assertTrue(DataManager.getInstance().isPaired(app));
		assertEquals(email, Host.backend("/stand-in/device.php?id=" + DataManager.getInstance().getUUID(app)).getString("user"));
	}

	@Test
	public void loginWithWrongPasswordShowsError() throws Exception {
		host.registerDevice();
		String email = "user-" + UUID.randomUUID() + "@example.com";
		Host.backend("/v2/account/register.php?email=" + email + "&password=right");
		PairAccountFormActivity form = form(false, email, "wrong", "");
		assertTrue(host.waitFor(() -> app.getString(R.string.account_pairing_error_title).equals(dialogTitle()), 20000));
		assertEquals(app.getString(R.string.account_pairing_error_1002),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(DataManager.getInstance().isPaired(app));
		assertFalse(form.isFinishing());
	}

	@Test
	public void inputErrorsShowTheirDialogWithoutRequest() throws Exception {
		host.idle();
		String[][] cases = {
				{ "not-an-email", "secret", "secret", app.getString(R.string.account_pairing_invalid_email_title) },
				{ "a@example.com", "  ", "", app.getString(R.string.account_pairing_invalid_password_title) },
				{ "a@example.com", "secret", "other", app.getString(R.string.account_pairing_mismatch_password_title) } };
		for (String[] c : cases) {
			form(true, c[0], c[1], c[2]);
			assertEquals(c[3], dialogTitle());
			assertNull(shadowOf(app).getNextStartedService());
		}
	}
}
