/*
 * Shows the screen for an expired or expiring subscription and reports the outcome back to the
 * activity that started it. onCreate reads the expiry message and remaining time from the launch
 * extras and saves the time through DataManager. It then wires three buttons: keep evaluating
 * (only while time remains), buy through SubscribeActivity, and pair through
 * PairAccountFormActivity. The caller receives ACTIVITY_RESULT_CODE with a bundle under
 * ACTIVITY_RESULT_DATA holding BOUGHT_SUBSCRIPTION and TIME_REMAINING. That result is sent from
 * the back-press dialog (false) or after pairing (true), and both dialogs read the timeRemaining
 * field set in onCreate.
 */
package com.drarania.android.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

public class SubscriptionExpiredActivity extends FragmentActivity {

	private static final String TAG = "SubscriptionExpiredActivity";

	/**
	 * Request code for SubscribeActivity; onActivityResult picks its branch by result code and
	 * never compares request codes against this value.
	 */
	public static final int ACTIVITY_SUBSCRIBE_EXPIRED_CODE = 291;
	/**
	 * Result code and bundle keys the calling activity reads back; the bundle itself sits under
	 * ACTIVITY_RESULT_DATA inside the result intent.
	 */
	public static final int ACTIVITY_RESULT_CODE = 4370;
	public static final String ACTIVITY_RESULT_DATA = "result";
	public static final String BOUGHT_SUBSCRIPTION = "boughtSubscription";
	public static final String TIME_REMAINING = "time_remaining";
	public static final String SUBSCRIPTION_EXPIRED_MESSAGE = "expired_message";

	/**
	 * Request code used when opening PairAccountFormActivity.
	 */
	public static Integer HAVE_ACCOUNT = 18;

	private Button purchaseASubscriptionBtn;
	/**
	 * Remaining evaluation time from the launch extras; a value above zero means the user may
	 * still leave and keep evaluating.
	 */
	private Integer timeRemaining;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SFLog.i(TAG, "OnCreate");
		setContentView(R.layout.activity_subscription_expired);

		// Strips the action bar to a bare bar with no logo, title or home icon.
		ActionBar ab = getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowHomeEnabled(false);

		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		String expirationMsg = data.getString(SUBSCRIPTION_EXPIRED_MESSAGE);
		// Bundle.getInt yields 0 when the key is absent, which this screen then handles like a
		// fully expired subscription.
		timeRemaining = data.getInt(TIME_REMAINING);
		DataManager.getInstance().setDaysRemaining(getApplicationContext(),
				timeRemaining);

		TextView tvExpiration = (TextView) findViewById(R.id.textExpiredMsg);
		Button btnStillEvaluting = (Button) findViewById(R.id.btnStillEvaluating);
		Button btnPairWithAccount = (Button) findViewById(R.id.btnPairWithAccount);

		// The view check lets layouts without the message text still work.
		if (expirationMsg != null && tvExpiration != null) {
			SFLog.i(TAG, "Message: " + expirationMsg);
			tvExpiration.setText(expirationMsg);
		}

		// With no time left the still-evaluating button gets no visibility change or listener
		// here, leaving subscribe, pair or the back dialog as the ways out.
		if (timeRemaining > 0) {
			btnStillEvaluting.setVisibility(View.VISIBLE);
			btnStillEvaluting.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes without calling setResult.
					finish();
				}
			});
		}

		purchaseASubscriptionBtn = (Button) findViewById(R.id.purchase_a_subscription_btn);
		purchaseASubscriptionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(SubscriptionExpiredActivity.this,
						SubscribeActivity.class);
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_CALLER, "SubscriptionExpiredActivity");
				// The expired-message extra carries the boolean expiry state from DataManager, not
				// the message text shown here.
				i.putExtra(SubscribeActivity.SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE, DataManager.getInstance().isAccountExpired(getApplicationContext()));
				startActivityForResult(i, ACTIVITY_SUBSCRIBE_EXPIRED_CODE);
			}
		});

		btnPairWithAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				DataManager.getInstance().getUUID(context);
				DataManager.getInstance().getToken(context);
				Intent formIntent = new Intent(context, PairAccountFormActivity.class);
				Bundle b = new Bundle();

				try {
					// Marks the form as not being for a new account.
					b.putBoolean(PairAccountFormActivity.NEW_ACCOUNT, false);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}

				formIntent.putExtras(b);

				formIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				formIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivityForResult(formIntent, HAVE_ACCOUNT);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// No dialog is built once the activity is already finishing.
		if (!isFinishing()) {
			SFLog.i(TAG, "OnBackPress");
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// Not cancelable, so only Cancel or Ok closes it; the wording depends on whether
			// evaluation time remains.
			dialog.setCancelable(false);
			if (timeRemaining > 0) {
				dialog.setTitle(R.string.subscription_still_time_title);
				dialog.setMessage(R.string.subscription_still_time_msg);
			} else {
				dialog.setTitle(R.string.subscription_expired_title);
				dialog.setMessage(R.string.subscription_expired_back_msg);
			}
			dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
			// Ok returns to the caller with BOUGHT_SUBSCRIPTION false and the current time
			// remaining, then closes.
			dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean(BOUGHT_SUBSCRIPTION, false);
					bundle.putInt(TIME_REMAINING, timeRemaining);
					intent.putExtra(ACTIVITY_RESULT_DATA, bundle);
					setResult(ACTIVITY_RESULT_CODE, intent);
					finish();
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			SFLog.i(TAG, "onActivityResult with requestCode " + requestCode + " and result code " + resultCode);

			if (!isFinishing()) {
				// The branch is chosen by result code, not request code, so a HAVE_ACCOUNT result
				// from either launched screen leads to the restart dialog.
				if (resultCode == PairAccountActivity.HAVE_ACCOUNT) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setCancelable(false);
					dialog.setTitle(R.string.subscription_expired_paired_restart_title);
					dialog.setMessage(R.string.subscription_expired_paired_restart);

					dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							// Pairing with an account is reported to the caller as a bought
							// subscription.
							bundle.putBoolean(BOUGHT_SUBSCRIPTION, true);
							bundle.putInt(TIME_REMAINING, timeRemaining);
							intent.putExtra(ACTIVITY_RESULT_DATA, bundle);
							setResult(ACTIVITY_RESULT_CODE, intent);
							finish();
						}
					});
					dialog.show();
				} else if (resultCode == SubscribeActivity.SUBSCRIBE_ACTIVITY_OK) {
					// After a purchase the screen closes without calling setResult.
					SFLog.i(TAG, "Subscription purchased successfully");
					finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SFLog.e(TAG, e.getMessage());
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}
}
