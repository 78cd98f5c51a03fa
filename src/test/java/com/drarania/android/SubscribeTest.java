package com.drarania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.drarania.android.activity.AddTimeActivity;
import com.drarania.android.activity.IncentivesActivity;
import com.drarania.android.activity.MainActivity;
import com.drarania.android.activity.PairAccountFormActivity;
import com.drarania.android.activity.SubscribeActivity;
import com.drarania.android.activity.SubscriptionExpiredActivity;
import com.drarania.android.billing.AccountChecker;
import com.drarania.android.utils.DataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscribeTest extends HostTest {

	private SubscribeActivity openSubscribe() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.btnTime).performClick();
		Intent subscribe = shadowOf(main).getNextStartedActivity();
		assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
		return Robolectric.buildActivity(SubscribeActivity.class, subscribe).setup().get();
	}

	private String warning(SubscribeActivity activity) {
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WarningDialogFragment");
		return dialog == null ? null : ((TextView) dialog.getDialog().findViewById(R.id.dlg_msg_text)).getText().toString();
	}

	@Test
	public void storePricesShowAndPurchaseFails() throws Exception {
		host.registerDevice();
		SubscribeActivity subscribe = openSubscribe();
		assertEquals(View.GONE, subscribe.findViewById(R.id.textExpiredMsg).getVisibility()); // days are left
		Button month = (Button) subscribe.findViewById(R.id.btnMonth);
		assertTrue(host.waitFor(() -> month.getVisibility() == View.VISIBLE, 20000));

		Bundle ids = new Bundle();
		ids.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(java.util.Arrays.asList("sf.1.m.a.2")));
		String details = IInAppBillingService.Stub.asInterface(new InAppBillingService().onBind(null))
				.getSkuDetails(3, app.getPackageName(), "subs", ids).getStringArrayList("DETAILS_LIST").get(0);
		assertEquals(app.getString(R.string.subscribe_btn_1, new JSONObject(details).getString("price")), month.getText().toString());

		month.performClick();
		assertTrue(host.waitFor(() -> app.getString(R.string.billing_purchase_failed).equals(warning(subscribe)), 5000));
	}

	@Test
	public void pendingReceiptIsSentAgainAndStaysPending() throws Exception {
		host.registerDevice();
		DataManager.getInstance().setPendingBilling(app, "{\"orderId\":\"12\",\"productId\":\"sf.1.m.a.2\"}");
		SubscribeActivity subscribe = openSubscribe();
		assertTrue(host.waitFor(() -> "Server Error: Receipt not accepted".equals(warning(subscribe)), 20000));
		assertTrue(DataManager.getInstance().isPendingBilling(app));
		assertEquals("{\"orderId\":\"12\",\"productId\":\"sf.1.m.a.2\"}", DataManager.getInstance().getPendingBilling(app));
	}

	@Test
	public void autoSubscriptionSaysAlreadyHaveAndCloses() throws Exception {
		host.registerDevice();
		SubscribeActivity subscribe = openSubscribe();
		host.idle();
		// the stand-in never sells one, so its status answer is changed to an auto-renewing one
		JSONObject status = Host.backend("/v2/account/state.php?id=" + DataManager.getInstance().getUUID(app));
		status.put("subscription_type", "auto");
		Field callback = SubscribeActivity.class.getDeclaredField("getStatusCallback");
		callback.setAccessible(true);
		Message msg = Message.obtain();
		msg.getData().putString("result", status.toString());
		((Handler) callback.get(subscribe)).sendMessage(msg);
		host.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.subscription_already_have), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.idle();
		assertTrue(subscribe.isFinishing());
	}

	@Test
	public void trialOverOpensExpiredScreenAndDisablesConnections() throws Exception {
		host.registerDevice();
		Host.backend("/stand-in/age.php?id=" + DataManager.getInstance().getUUID(app) + "&days=8");
		DataManager.getInstance().setAutoConnect(app, false);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 20000));
		Intent expired = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SubscriptionExpiredActivity.class.getName(), expired.getComponent().getClassName());
		assertEquals(app.getString(R.string.subscription_expired_msg), expired.getStringExtra("expired_message"));
		assertTrue(DataManager.getInstance().isAccountExpired(app));
		assertFalse(main.findViewById(R.id.btnEnable).isClickable());
		assertFalse(DataManager.getInstance().getDisableAutoconnectPreference(app));

		SubscriptionExpiredActivity screen = Robolectric.buildActivity(SubscriptionExpiredActivity.class, expired).setup().get();
		screen.findViewById(R.id.purchase_a_subscription_btn).performClick();
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, subscribe.findViewById(R.id.textExpiredMsg).getVisibility());
	}

	@Test
	public void nearlyExpiredScreenShowsDaysLeftAndStillEvaluatingCloses() throws Exception {
		host.registerDevice();
		Host.backend("/stand-in/age.php?id=" + DataManager.getInstance().getUUID(app) + "&days=4");
		DataManager.getInstance().setAutoConnect(app, false);
		app.getConnectionManager().setVPNAuthorized(true); // consent was given
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 20000));
		Intent remaining = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(String.format(app.getString(R.string.subscription_remaining_msg), 3), remaining.getStringExtra("expired_message"));

		SubscriptionExpiredActivity screen = Robolectric.buildActivity(SubscriptionExpiredActivity.class, remaining).setup().get();
		View stillEvaluating = screen.findViewById(R.id.btnStillEvaluating);
		assertEquals(View.VISIBLE, stillEvaluating.getVisibility());
		stillEvaluating.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void expiredScreenBackPurchaseAndPair() throws Exception {
		Intent intent = new Intent().putExtra("expired_message", app.getString(R.string.subscription_expired_msg)).putExtra("time_remaining", -1);
		SubscriptionExpiredActivity screen = Robolectric.buildActivity(SubscriptionExpiredActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.subscription_expired_msg), ((TextView) screen.findViewById(R.id.textExpiredMsg)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.btnStillEvaluating).getVisibility());

		screen.findViewById(R.id.purchase_a_subscription_btn).performClick();
		assertEquals(SubscribeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.btnPairWithAccount).performClick();
		Intent pair = shadowOf(screen).getNextStartedActivity();
		assertEquals(PairAccountFormActivity.class.getName(), pair.getComponent().getClassName());
		assertFalse(pair.getBooleanExtra(PairAccountFormActivity.NEW_ACCOUNT, true));

		screen.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(4370, shadowOf(screen).getResultCode());
		assertFalse(shadowOf(screen).getResultIntent().getBundleExtra("result").getBoolean("boughtSubscription", true));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void addTimeOpensSubscribeAndIncentivesPage() throws Exception {
		AddTimeActivity addTime = Robolectric.setupActivity(AddTimeActivity.class);
		addTime.findViewById(R.id.purchase_a_subscription_btn).performClick();
		assertEquals(SubscribeActivity.class.getName(), shadowOf(addTime).getNextStartedActivity().getComponent().getClassName());
		addTime.findViewById(R.id.incentives_btn).performClick();
		Intent incentives = shadowOf(addTime).getNextStartedActivity();
		assertEquals(IncentivesActivity.class.getName(), incentives.getComponent().getClassName());

		IncentivesActivity page = Robolectric.buildActivity(IncentivesActivity.class, incentives).setup().get();
		assertEquals(app.getString(R.string.addItem_incentives_url) + DataManager.getInstance().getUUID(app),
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void accountRecoveryFindsNoPurchases() throws Exception {
		Activity activity = Robolectric.setupActivity(AddTimeActivity.class);
		Message[] answer = new Message[1];
		AccountChecker.getInstance().recoverAccount(activity, new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = Message.obtain(msg);
			}
		}));
		assertTrue(host.waitFor(() -> answer[0] != null, 10000));
		assertEquals(AccountChecker.ACCOUNT_RECOVERY_FAILURE, answer[0].arg1);
		assertEquals(app.getString(R.string.account_checker_no_previous_purchases), answer[0].getData().getString(AccountChecker.MESSAGE));
	}
}
