/*
 * Runs the subscription purchase screen, from loading the store's products through buying a plan
 * to confirming the purchase with the web API. onCreate builds a BillingManager whose results
 * arrive in billingHandler, and setup success leads to product detail and owned-purchase queries.
 * onResume either resends a stored pending receipt or asks the server for the account status,
 * whose callback decides whether buying is allowed. The flags isSubscriptionChecked,
 * isMarketProductLoaded and isMarketOwnProductLoaded, together with setLoading, decide when the
 * two buy buttons replace the progress bar. A bought purchase's JSON is kept as pending billing
 * until the server accepts the receipt.
 */
package com.drarania.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.billing.BillingManager;
import com.drarania.android.billing.ProductDetails;
import com.drarania.android.billing.Purchase;
import com.drarania.android.fragments.WarningDialogFragment;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.utils.UIUtils;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.ParseJson;
import com.drarania.android.webapi.parse.SendReceiptAnswer;
import com.drarania.android.webapi.parse.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also acts as the WarningDialogListener, so a button pressed in such a dialog calls
 * onDialogPositiveClick or onDialogNegativeClick below.
 */
public class SubscribeActivity extends FragmentActivity implements WarningDialogFragment.WarningDialogListener {
	private static String TAG = SubscribeActivity.class.getSimpleName();
	public static final String SUBSCRIBE_ACTIVITY_RESULT = "subscribe_activity_result";
	/**
	 * Result code passed to setResult once the server has accepted a purchase receipt.
	 */
	public static final int SUBSCRIBE_ACTIVITY_OK = 0x00001111;
	public static final String SUBSCRIBE_ACTIVITY_CALLER = "subscribeActivityCaller";
	public static final String SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE = "showMessage";

	private ProgressBar pbLoading;
	private Button btnMonth;
	private Button btnYear;
	private BillingManager billingManager;
	/**
	 * Handed to UIUtils.showErrorDialog on every error path instead of passing the activity
	 * itself.
	 */
	private WeakReference<Activity> weakActivity = null;

	/**
	 * Product ids sent to billingManager.getProductDetails once billing setup succeeds.
	 */
	private ArrayList<String> subscriptionIdList = new ArrayList<String>();
	/**
	 * Store product details keyed by product id, filled from the product-details callback; a
	 * repeated id overwrites the earlier entry.
	 */
	private Map<String, ProductDetails> marketProducts = new HashMap<String, ProductDetails>();
	/**
	 * Owned purchases keyed by product id; entries are added on each owned-list callback and never
	 * removed here.
	 */
	private Map<String, Purchase> ownMarketProducts = new HashMap<String, Purchase>();
	private boolean isMarketProductLoaded = false;
	private boolean isMarketOwnProductLoaded = false;

	/**
	 * Becomes true only when the server status is not "auto"; until then setLoading keeps the
	 * buttons hidden whatever it is asked.
	 */
	private boolean isSubscriptionChecked = false;

	/**
	 * True between onPostResume and onPause; error and success dialogs are shown only while it is
	 * true, though the matching log lines are always written.
	 */
	private boolean isVisible = false;

	/**
	 * Defaults to true, so the expired message stays visible unless the caller passes false in
	 * SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE.
	 */
	private boolean isExpired = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscribe);
		getActionBar().hide();

		final Intent callingIntent = this.getIntent();
		// Without the extra, isExpired keeps its default of true.
		if (callingIntent.hasExtra(SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE)) {
			isExpired = callingIntent.getBooleanExtra(SUBSCRIBE_ACTIVITY_EXPIRED_MESSAGE, false);
		}

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.subscribe_title);

		pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		btnMonth = (Button) findViewById(R.id.btnMonth);
		btnYear = (Button) findViewById(R.id.btnYear);
		
		TextView expiredMessage = (TextView) findViewById(R.id.textExpiredMsg);
		if (!isExpired) {
			expiredMessage.setVisibility(View.GONE);
		}

		// Buttons start hidden behind the progress bar until both the status check and the store
		// data have arrived.
		setLoading(true);
		weakActivity = new WeakReference<Activity>(this);

		// These two ids are also the keys the button listeners and updatePurchaseWithCurrency look
		// up.
		subscriptionIdList.add("sf.1.m.a.2");
		subscriptionIdList.add("sf.1.y.a.2");

		// Instantiate the billing manager
		SFLog.i(TAG, "Create Billing manager...");
		// The billing manager reports every result to billingHandler, using msg.arg1 as the result
		// code. Product lists are requested only after ACTION_BILING_SETUP_SUCCESS.
		billingManager = new BillingManager(this, billingHandler);

		btnMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// marketProducts is empty until the product details arrive, so a click before then
				// finds null and does nothing.
				ProductDetails product = marketProducts.get("sf.1.m.a.2");
				if (product != null) {
					setLoading(true);
					// The outcome comes back to billingHandler as ACTION_BUY_SUCCESS,
					// ACTION_BUY_FAILED or ACTION_BUY_CANCELED, each of which changes the loading
					// state again.
					billingManager.buy(product.getProductId(), product.getType());
				}				
			}
		});

		btnYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProductDetails product = marketProducts.get("sf.1.y.a.2");
				if (product != null) {
					setLoading(true);
					billingManager.buy(product.getProductId(), product.getType());
				}				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DataManager.getInstance().isNetworkConnected(getBaseContext())) {
			// A stored purchase JSON means an earlier receipt was never confirmed by the server,
			// so it is resent before anything else; the status check then follows from the receipt
			// callback on success.
			if (DataManager.getInstance().isPendingBilling(getBaseContext())) {
				UIUtils.showSimpleToast(this, getString(R.string.billing_pending_payment));
				String s = DataManager.getInstance().getPendingBilling(getBaseContext());
				APIFacade.getInstance().sendReceipt(getBaseContext(), new Messenger(sendReceiptCallback), s);
			} else getStatus();
		} else {
			// isVisible is still false while onResume runs, because it is only set in
			// onPostResume.
			if (isVisible) {
				UIUtils.showErrorDialog(weakActivity, getString(R.string.dialog_title_error), getString(R.string.msg_text_couldNotConnect),
						getSupportFragmentManager());
			}
		}

	}

	@Override
	protected void onPause() {
		SFLog.d(TAG, "onPause()");
		super.onPause();
		isVisible = false;
	}

	@Override
	protected void onPostResume() {
		SFLog.d(TAG, "onPostResume()");
		super.onPostResume();
		isVisible = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			// The Up button just closes the screen without setting a result.
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to billingManager without filtering on requestCode.
		billingManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Null check covers an onCreate that never reached the BillingManager constructor.
		if (billingManager != null) {
			billingManager.onDestroy();
		}
		super.onDestroy();
	}

	private void setLoading(boolean isLoading) {
		// Buttons appear only when loading is over and the status check is done; for example,
		// setLoading(false) from a purchase failure before getStatusCallback has set
		// isSubscriptionChecked still shows the progress bar.
		if (isLoading || !isSubscriptionChecked) {
			btnMonth.setVisibility(View.INVISIBLE);
			btnYear.setVisibility(View.INVISIBLE);
			pbLoading.setVisibility(View.VISIBLE);
		} else {
			btnMonth.setVisibility(View.VISIBLE);
			btnYear.setVisibility(View.VISIBLE);
			pbLoading.setVisibility(View.INVISIBLE);
		}
	}

	private Handler billingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every case is chosen by msg.arg1; msg.obj carries the purchase or list payload only
			// for the buy and list results.
			if(msg != null) {
				SFLog.d(TAG, "msgID=" + msg.arg1);
				switch (msg.arg1) {
				case BillingManager.ACTION_INAPP_BILING_NOT_SUPPORTED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
							getString(R.string.dialog_title_error),
							getString(R.string.billing_inapp_billing_not_supported),
							getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_inapp_billing_not_supported));
					break;
				case BillingManager.ACTION_SUBSCRIPTION_NOT_SUPPORTED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
							getString(R.string.dialog_title_error),
							getString(R.string.billing_subscription_not_supported),
							getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_subscription_not_supported));
					break;
				case BillingManager.ACTION_BILING_SETUP_SUCCESS:
					SFLog.i(TAG, getString(R.string.billing_setup_success));
					// Without a network connection neither query is sent, so both store flags stay
					// false and finishSetup never ends loading.
					if(DataManager.getInstance().isNetworkConnected(getBaseContext())) {
						billingManager.getProductDetails(subscriptionIdList, "subs");
						billingManager.getOwnProducts("subs");
					}
					break;
				case BillingManager.ACTION_BILING_SETUP_FAILED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
							getString(R.string.dialog_title_error),
							getString(R.string.billing_setup_failed),
							getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_setup_failed));
					break;
				case BillingManager.ACTION_CONSUM_SUCCESS:
					UIUtils.showSimpleToast(SubscribeActivity.this, R.string.billing_consume_success);
					setLoading(false);
					break;
				case BillingManager.ACTION_CONSUM_FAILED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
								getString(R.string.dialog_title_error),
								getString(R.string.billing_consume_failed),
								getSupportFragmentManager());
					}
					SFLog.w(TAG,">>>" + getString(R.string.billing_consume_failed));
					setLoading(false);
					break;
				case BillingManager.ACTION_BUY_SUCCESS:
					// The purchase JSON is saved as pending before the receipt is sent, so if the
					// server call fails or the app stops, onResume resends it on the next visit.
					Purchase newOwnPurchase = (Purchase) msg.obj;
					if (newOwnPurchase != null) {
						DataManager.getInstance().setPendingBilling(getBaseContext(), newOwnPurchase.getOriginalJson());
						SFLog.d(TAG, "==== Purchase SUCCESS:");
						SFLog.d(TAG, "ProductId=" + newOwnPurchase.getProductId());
						SFLog.d(TAG, "OrderId=" + newOwnPurchase.getOrderId());
						SFLog.d(TAG, "Type=" + newOwnPurchase.getItemType());
						SFLog.d(TAG, "State=" + newOwnPurchase.getPurchaseState());
						SFLog.d(TAG, "JSON=" + newOwnPurchase.getOriginalJson());

						APIFacade.getInstance().sendReceipt(getBaseContext(), new Messenger(sendReceiptCallback), newOwnPurchase.getOriginalJson());

						// Re-querying the owned list adds the new purchase to ownMarketProducts,
						// and loading stays on until a callback clears it.
						billingManager.getOwnProducts("subs"); // get new purchase for update state
						setLoading(true);
					} else {
						setLoading(false);
					}
					break;
				case BillingManager.ACTION_BUY_FAILED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
								getString(R.string.dialog_title_error),
								getString(R.string.billing_purchase_failed),
								getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_purchase_failed));
					setLoading(false);
					break;
				case BillingManager.ACTION_BUY_CANCELED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
							getString(R.string.dialog_title_error),
							getString(R.string.billing_purchase_canceled), 
							getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_purchase_canceled));
					setLoading(false);
					break;
				// Unlike the failure cases, this one leaves the loading state unchanged.
				case BillingManager.ACTION_ALREADY_OWN_ITEM:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
								getString(R.string.dialog_title_error),
								getString(R.string.billing_already_own_item), 
								getSupportFragmentManager());
					}
					SFLog.i(TAG, getString(R.string.billing_already_own_item));
					break;
				case BillingManager.ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS:
					@SuppressWarnings("unchecked")
					ArrayList<ProductDetails> productDetailsList = (ArrayList<ProductDetails>) msg.obj;
					if (productDetailsList != null) {
						for (ProductDetails item : productDetailsList) {
							// Sets the matching button's label to include the store price before
							// the item is stored.
							updatePurchaseWithCurrency(item);
							SFLog.d(TAG, "==== Product item:");
							SFLog.d(TAG, "Title=" + item.getTitle());
							SFLog.d(TAG, "ProductId=" + item.getProductId());
							SFLog.d(TAG, "Type=" + item.getTitle());
							SFLog.d(TAG, "Price=" + item.getPrice());
							SFLog.d(TAG, "Description=" + item.getDescription());
							marketProducts.put(item.getProductId(), item);
						}
						isMarketProductLoaded = true;
						finishSetup();
						SFLog.i(TAG, getString(R.string.billing_get_product_detail_list_success, productDetailsList.size()));
					} else {
						if (isVisible) {
							UIUtils.showErrorDialog(weakActivity,
								getString(R.string.dialog_title_error),
								getString(R.string.billing_get_product_detail_list_failed),
								getSupportFragmentManager());
						}
						SFLog.i(TAG, getResources().getString(R.string.billing_get_product_detail_list_failed));
					}
					// Hides only the progress bar, not through setLoading, so the buttons keep
					// whatever visibility they had; this runs for both a null and a non-null list.
					pbLoading.setVisibility(View.INVISIBLE);
					break;
				case BillingManager.ACTION_GET_PRODUCT_DETAILS_LIST_FAILED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
							getString(R.string.dialog_title_error),
							getString(R.string.billing_get_product_detail_list_failed),
							getSupportFragmentManager());
					}
					break;
				case BillingManager.ACTION_GET_OWN_PRODUCT_LIST_FAILED:
					if (isVisible) {
						UIUtils.showErrorDialog(weakActivity,
								getString(R.string.dialog_title_error),
								getString(R.string.billing_get_own_product_list_failed),
								getSupportFragmentManager());
					}
					SFLog.w(TAG,">>>" + getString(R.string.billing_get_own_product_list_failed));
					break;
				case BillingManager.ACTION_GET_OWN_PRODUCT_LIST_SUCCESS:
					@SuppressWarnings("unchecked")
					ArrayList<Purchase> subscriptionsList = (ArrayList<Purchase>) msg.obj;
					// A null list leaves isMarketOwnProductLoaded false and shows no error.
					if (subscriptionsList != null) {
						for (Purchase item : subscriptionsList) {
							SFLog.d(TAG, "==== Own Product item:");
							SFLog.d(TAG, "Time=" + item.getPurchaseTime());
							SFLog.d(TAG, "ProductId=" + item.getProductId());
							SFLog.d(TAG, "Type=" + item.getItemType());
							SFLog.d(TAG, "Token=" + item.getToken());
							SFLog.d(TAG, "JSON=" + item.getOriginalJson());
							ownMarketProducts.put(item.getProductId(), item);
						}
						isMarketOwnProductLoaded = true;
						finishSetup();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	private void finishSetup() {
		// Both the product details (ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS) and the owned purchases
		// (ACTION_GET_OWN_PRODUCT_LIST_SUCCESS) must arrive before loading ends. A null owned list
		// never sets its flag, so loading stays on.
		if (isMarketProductLoaded && isMarketOwnProductLoaded) {
			setLoading(false);
		}
	}

	/**
	 * Both buttons are enabled only while no owned purchase has been recorded.
	 */
	private void updateUI() {
		btnMonth.setEnabled(ownMarketProducts.isEmpty());
		btnYear.setEnabled(ownMarketProducts.isEmpty());
	}

	private void getStatus() {
		// If the device is not registered or is offline no request is made, so
		// isSubscriptionChecked stays false and the buttons remain hidden.
		if (DataManager.getInstance().isUUIDRegistered(this)) {
			if (DataManager.getInstance().isNetworkConnected(this)) {
    			setLoading(true);
    			APIFacade.getInstance().getStatus(this, new Messenger(getStatusCallback));
			}
		}
	}

	/**
	 * Handler when we send information to Receipt to the Drarania web API
	 */
    private Handler sendReceiptCallback = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
			SFLog.d(TAG, "sendReceiptCallback() msg=" + msg);
			// Loading is cleared first whatever the response; with isSubscriptionChecked still
			// false the buttons stay hidden anyway.
			setLoading(false);

    		// Get msg result.
    		String result = msg.getData().getString("result");
    		JSONObject ans;
			try {
				// A result that is not valid JSON ends in the catch block below, which only logs,
				// so the pending receipt is kept for a later retry.
				ans = new JSONObject(result);
				ParseJson parser = new ParseJson();

    			if (parser.isSuccess(ans)) {
        			SFLog.d(TAG, "WEB API call <- sendReceiptCallback RESPONSE:");
        			SFLog.d(TAG, "[ans=" + ans + "]");
        			SendReceiptAnswer answer = parser.getSendReceiptAnswer(ans);

        			// Show how much subscription time was added
        			String successStr = getResources().getString(R.string.subscription_time_added, answer.getDays());
        			
        			// Showing the dialog is wrapped so a failure there is only logged and reported
        			// to Crashlytics, and the steps after it still run.
        			try {
        				if (isVisible) {
        					UIUtils.showErrorDialog(weakActivity, "SUCCESS",
        						successStr,
        						getSupportFragmentManager());
        				}
        			} catch (Exception e) {
    					SFLog.i(TAG,"Error with receiptCallback = " + e.getMessage());
    					SFLog.i(TAG, UIUtils.printStackTrace(e.getStackTrace()));
        				Crashlytics.logException(e);
        			}
        			// The caller receives SUBSCRIBE_ACTIVITY_OK as the result code when this
        			// activity finishes.
        			setResult(SUBSCRIBE_ACTIVITY_OK);
        			
        			// The pending receipt is cleared only after the server reports success; a
        			// server error leaves it stored for onResume to resend.
        			DataManager.getInstance().setPendingBilling(getBaseContext(), "");
    				// Re-checking the status lets the "auto" branch of getStatusCallback close the
    				// screen if the subscription is now active.
    				getStatus();
        			
    			}  else {
        			SFLog.d(TAG, "WEB API call <- sendReceiptCallback ERROR:" + parser.getError(ans).getText());

        			if (isVisible) {
        				UIUtils.showErrorDialog(weakActivity, null, "Server Error: " + parser.getError(ans).getText(),
        					getSupportFragmentManager());
        			}
        			
    			}
			} catch (JSONException e) {
				SFLog.e(TAG, "Everything broke with the receipt!");
				SFLog.e(TAG, e.getMessage());
				SFLog.e(TAG, UIUtils.printStackTrace(e.getStackTrace()));
				Crashlytics.logException(e);
			}
    	}
    };
    
    private Handler getStatusCallback = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
    		// Get msg result.
    		String result = msg.getData().getString("result");
    		try {
				JSONObject ans = new JSONObject(result);
				ParseJson parser = new ParseJson();
    			if (parser.isSuccess(ans)) {
    				Status status = parser.getStatus(ans);
    	       		String devToken = DataManager.getInstance().getToken(SubscribeActivity.this);
    				// A token mismatch is only logged and does not stop the status handling.
    				if (!status.getToken().equals(devToken)) {
    					SFLog.i(TAG, " >>> Token not synch. device Token and server Token differ");
    				}

    				// An auto-renewing subscription is already active: tell the user and close.
   					if (status.getSubscriptionType().equals("auto")) {
   						// No dialog is shown while the activity is already finishing.
   						if (!(SubscribeActivity.this.isFinishing())) {
    						UIUtils.showSimpleDialogWithListener(SubscribeActivity.this,
    								R.string.subscription_already_have, new DialogInterface.OnClickListener() {
    									@Override
    									public void onClick(DialogInterface dialog, int which) {
    										dialog.dismiss();
    				    					finish();
    									}
    								});
   						}
   					} else {
   						// Any other subscription type allows buying, so the status flag is set and
   						// setLoading can reveal the buttons if the loading state allows it.
   						isSubscriptionChecked = true;
	   					setLoading(false);
   					}
    			}  else {
        			// On a server error the flag stays false and the buttons stay hidden for the
        			// rest of this visit unless a later status call succeeds.
        			SFLog.e(TAG, "WEB API call <- getStatus ERROR:" + parser.getError(ans).getText());
    			}
			} catch (JSONException e) {
				e.printStackTrace();
				Crashlytics.logException(e);
			}
    	}
    };

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Either button in a warning dialog closes the screen.
		finish();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		finish();

	}

	/**
	 * Sets the button label for the monthly or yearly product id and ignores any other id.
	 */
	protected void updatePurchaseWithCurrency(ProductDetails item) {
		if (item.getProductId().equals("sf.1.m.a.2")) {
			try {
				// The store price string fills the format argument of the label resource; if
				// formatting throws, the fixed label below is used and the error is sent to
				// Crashlytics.
				String sPrice = getResources().getString(R.string.subscribe_btn_1, item.getPrice());
				btnMonth.setText(sPrice);
			} catch (Exception e) {
				SFLog.e(TAG, "Issue converting monthly price b/c " + e.getMessage());
				Crashlytics.logException(e);
				btnMonth.setText(getResources().getString(R.string.subscribe_btn_monthly));
			}
		} else if (item.getProductId().equals("sf.1.y.a.2")) {
			try {
				String sPrice = getResources().getString(R.string.subscribe_btn_2, item.getPrice());
				btnYear.setText(sPrice);
			} catch (Exception e) {
				SFLog.e(TAG, "Issue converting yearly  price b/c " + e.getMessage());
				Crashlytics.logException(e);
				btnYear.setText(getResources().getString(R.string.subscribe_btn_yearly));
			}
		}
	}
}
