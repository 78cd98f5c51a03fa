/*
 * Lets the user choose between pairing an existing account and creating a new one. Either choice
 * opens PairAccountFormActivity for a result, with a NEW_ACCOUNT flag and request code
 * HAVE_ACCOUNT or NO_ACCOUNT. When the form returns, onActivityResult finishes this screen and
 * passes HAVE_ACCOUNT to its own caller only when pairing succeeded. With an expired account only
 * the existing-account option is shown, and onResume retries a pending billing while the network
 * is up.
 */
package com.drarania.android.activity;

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
import com.drarania.android.utils.UIUtils;

public class PairAccountActivity extends FragmentActivity {
	private static String TAG = PairAccountActivity.class.getSimpleName();
	/**
	 * Used as request codes; HAVE_ACCOUNT (0x12, 18) is also the result code this activity returns
	 * after a successful pairing. NO_ACCOUNT is 0x21 (33).
	 */
	public static Integer HAVE_ACCOUNT = 0x12;
	public static Integer NO_ACCOUNT = 0x21;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pairing);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.pairing_title);

		Button btnHaveAccount = (Button) findViewById(R.id.btnHaveAccount);
		btnHaveAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both are called before the form opens; the form itself receives only the
				// NEW_ACCOUNT flag.
				DataManager.getInstance().getUUID(getBaseContext());
				DataManager.getInstance().getToken(getBaseContext());

				// start PairAccountFormActivity with existing account info
				Intent formIntent = new Intent(PairAccountActivity.this, PairAccountFormActivity.class);
				Bundle formBundle = new Bundle();
				try {
					// false sends the form down the existing-account path; the other button passes
					// true.
					formBundle.putBoolean(PairAccountFormActivity.NEW_ACCOUNT, false);						
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				formIntent.putExtras(formBundle);
				// onActivityResult never checks requestCode, so both buttons get the same result
				// handling.
				startActivityForResult(formIntent, HAVE_ACCOUNT);

				// Replaces the default transition and must follow startActivityForResult directly
				// to apply to it.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		Button btnNoAccount = (Button) findViewById(R.id.btnNoAccount);
		btnNoAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataManager.getInstance().getUUID(getBaseContext());
				DataManager.getInstance().getToken(getBaseContext());
				
				Intent formIntent = new Intent(PairAccountActivity.this, PairAccountFormActivity.class);
				Bundle formBundle = new Bundle();
				try {
					formBundle.putBoolean(PairAccountFormActivity.NEW_ACCOUNT, true);				
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
				formIntent.putExtras(formBundle);
				startActivityForResult(formIntent, NO_ACCOUNT);

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);					
			}
		});
		
		// If expired, hide the new account option and its explanation
		final DataManager dataManager = DataManager.getInstance();
		// When expired, the new-account button and its explanation are hidden, leaving only the
		// existing-account path.
		boolean isExpired = dataManager.isAccountExpired(getApplicationContext());
		if (isExpired) {
			btnNoAccount.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.tv_pairing_explanation);
			tv.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		SFLog.d(TAG, "onResume()");
		super.onResume();
		// Needs both a network and a pending billing; the toast and the getPendingBilling call
		// repeat on every resume until billing is no longer pending.
		if(DataManager.getInstance().isNetworkConnected(getBaseContext())
				&&DataManager.getInstance().isPendingBilling(getBaseContext())) {
			UIUtils.showSimpleToast(this, getString(R.string.pairing_pending));
			DataManager.getInstance().getPendingBilling(getBaseContext());
		}
	}

	@Override
	protected void onPause() {
		SFLog.d(TAG, "onPause()");
		super.onPause();
	}
	
	@Override
	protected void onPostResume() {
		SFLog.d(TAG, "onPostResume()");
		super.onPostResume();
	}
	
	/*
	 *  Getting pairing form activity result 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Stays empty when no data intent comes back; reason is used only in the log lines.
		String reason = "";
		if(data != null) {
			reason = data.getExtras().getString("result");
		}
		
		// Any result code other than these two leaves this screen open without setting a result.
		if(resultCode == PairAccountFormActivity.PAIR_FAIL.intValue()) {
			SFLog.e(TAG, "Pairing failed because " + reason);
			// Finishing without setResult returns RESULT_CANCELED to this activity's caller.
			finish();
		} else if(resultCode == PairAccountFormActivity.PAIR_SUCCESS.intValue()) {
			SFLog.i(TAG, "Pairing succeeded because " + reason);
			setResult(HAVE_ACCOUNT);
			finish();
		}

	}


}
