/*
 * Recovers a previously bought subscription by asking the billing layer for owned subscriptions,
 * posting each receipt to the web API and reporting the outcome to the caller's Messenger.
 * recoverAccount stores the Activity and Messenger in the shared singleton and starts a
 * BillingManager whose replies arrive on managerCallback, dispatched on msg.arg1. A setup-success
 * reply triggers the owned-subscription query, and that reply fans out into one sendReceipt call
 * per purchase, each answered on accountReceiptHandler. Each message sent to the caller has arg1
 * set to ACCOUNT_RECOVERY_SUCCESSFUL or ACCOUNT_RECOVERY_FAILURE and a displayable string under
 * MESSAGE.
 */
package com.drarania.android.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drarania.android.R;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.APIFacade;
import com.drarania.android.webapi.parse.ParseJson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * If the user is previously purchased Drarania, but maybe, they have wiped the
 * cache or updated their device and need to recover their Drarania account.
 * AccountChecker will perform the following:
 * 1) Retrieve the purchase records related to them. 
 * 2) Send those records to the Drarania Server
 *      a) If successful, then the User will have their account recovered.
 *      b) If unsuccessful, an error will be displayed and the user will not 
 *         have their account recovered.
 *         
 * The class is a singleton.
 * The class uses a BillingManager for making the call to Google Play
 *      to retrieve the purchase records.
 *         
 */
public class AccountChecker
{
    private static final String TAG = "AccountChecker";
    /**
     * Lazily created and shared by every caller, so the activity and messenger from the latest
     * recoverAccount call are the ones every pending callback uses.
     */
    private static AccountChecker accountChecker = null;
    private BillingManager billingManager;
    private Activity activity;
    private ArrayList<String> subscriptionIdList = new ArrayList<String>();
    private Messenger messenger;
    /**
     * Values placed in arg1 of messages sent to the caller's messenger; MESSAGE is the Bundle key
     * holding the text to show.
     */
    public static final int ACCOUNT_RECOVERY_SUCCESSFUL = 1;
    public static final int ACCOUNT_RECOVERY_FAILURE = 2;
    public static final String MESSAGE = "MESSAGE";
    public static final String RECEIPTS = "Receipt";

    /**
     * The first call constructs the instance, and its two Handler fields bind to the calling
     * thread's Looper, so that thread must have one, such as the main thread.
     */
    public static AccountChecker getInstance()
    {
        SFLog.i(TAG, "Retrieving Instance of AccountChecker.");
        if (accountChecker == null)
        {
            accountChecker = new AccountChecker();
        }
        return accountChecker;
    }
    
    public void recoverAccount(Activity activity, Messenger messenger)
    {
        // Overwrites shared state: a second call before the first flow finishes redirects the
        // earlier flow's pending replies to the new messenger and activity.
        this.messenger = messenger;
        this.activity = activity;
        // Constructing the BillingManager is what starts the flow; every later step is driven by
        // replies to managerCallback.
        billingManager = new BillingManager(activity, managerCallback);
    }

    private Handler managerCallback = new Handler()
    {
        /**
         * @param msg Message. arg1 is one of BillingManager's action ids:
         *            ACTION_BILING_SETUP_SUCCESS - billing setup succeeded
         *            ACTION_GET_OWN_PRODUCT_LIST_SUCCESS - list of owned purchases in msg.obj
         *            ACTION_GET_OWN_PRODUCT_LIST_FAILED - listing owned purchases failed
         *            ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS - product details, only logged
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.arg1)
            {
            case BillingManager.ACTION_BILING_SETUP_SUCCESS:
            {
                SFLog.i(TAG, "Setup success = " + activity.getString(R.string.billing_setup_success));
                
	            // When offline, no query is made and the caller never receives a message.
	            if (DataManager.getInstance().isNetworkConnected(activity.getBaseContext())) {
	                // "subs" limits both queries to subscription items.
	                billingManager.getProductDetails(subscriptionIdList, "subs");
	                billingManager.getOwnProducts("subs");
	            }
               break;
            }
            case BillingManager.ACTION_GET_OWN_PRODUCT_LIST_SUCCESS:
            {
                ArrayList<Purchase> purchases = (ArrayList<Purchase>) msg.obj;
                StringBuilder receipts = new StringBuilder();
                // A null list and an empty list are treated alike, producing a failure with the
                // no-previous-purchases text.
                if(purchases != null && purchases.size() > 0)
                {
                    StringBuilder str = new StringBuilder();
                    for (Purchase pur : purchases)
                    {
                        receipts.append(pur.getOriginalJson()+";");
                        str.append(pur.getOriginalJson()+";");
                        // One web request per purchase, each with its own Messenger on
                        // accountReceiptHandler; with two owned subscriptions there are two
                        // independent replies, so the caller may receive two messages, possibly
                        // one success and one failure.
                        APIFacade.getInstance().sendReceipt(activity.getBaseContext(), new Messenger(accountReceiptHandler), pur.getOriginalJson());
                    }
                    SFLog.i(TAG, "Receipts = " + str.toString());
                }
                else
                {
                    Message failedRecoveryMsg = new Message();
                    failedRecoveryMsg.arg1 = ACCOUNT_RECOVERY_FAILURE;
                    Bundle data = new Bundle();
                    String str = activity.getResources().getString(R.string.account_checker_no_previous_purchases);
                    data.putString(MESSAGE, str);
                    failedRecoveryMsg.setData(data);
                    try
                    {
                        messenger.send(failedRecoveryMsg);
                    }
                    catch (RemoteException e)
                    {
                        Log.w(getClass().getName(), "Exception sending message", e);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
               break;
            }
            case BillingManager.ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS:
            {
                SFLog.i(TAG, "Failed Product Details = " + msg.toString());
               break;
            }
            // A failed listing is only logged, so the caller is not notified.
            case BillingManager.ACTION_GET_OWN_PRODUCT_LIST_FAILED:
            {
                SFLog.i(TAG, "Failed list = " + msg.toString());
               break;
            }
            
            default:
                SFLog.i(TAG, "Unknown callback = " + msg.toString());
                break;
            }
        }
    };
    
	/**
	 * Handles the web API reply to one sendReceipt call and turns it into a success or failure
	 * message for the caller.
	 */
	private Handler accountReceiptHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        SFLog.d(TAG, "accountReceiptHandler() msg="+msg);
	        // The server reply is read as JSON text stored under the "result" key.
	        String result = msg.getData().getString("result");
	        
	        JSONObject ans;
	        try {
	            ans = new JSONObject(result);
	            ParseJson parser = new ParseJson();
	            // ParseJson decides success from the parsed body; on failure the server's error
	            // text is only logged, and the caller receives the generic failure string instead.
	            if (parser.isSuccess(ans))
	            {
	                SFLog.d(TAG, "WEB API call <- sendReceiptCallback RESPONSE:");
	                SFLog.d(TAG, ans + "]");
	                
	                try 
	                {
	                    Message recoveredMsg = new Message();
	                    recoveredMsg.arg1 = ACCOUNT_RECOVERY_SUCCESSFUL;
	                    Bundle data = new Bundle();
	                    // The text comes from the activity stored by the most recent
	                    // recoverAccount call, not necessarily the one that started this request.
	                    data.putString(MESSAGE, activity.getResources().getString(R.string.account_checker_account_recovery_success));
	                    recoveredMsg.setData(data);
	                    messenger.send(recoveredMsg);
	                } 
	                catch (RemoteException e) {
	                   Log.w(getClass().getName(), "Exception sending message", e);
	                   Crashlytics.logException(e);
	                   Crashlytics.logException(e); 
	                }
	                
	            }
	            else
	            {
	                SFLog.d(TAG, "WEB API call <- sendReceiptCallback ERROR:" + parser.getError(ans).getText());
	                try {
	                    Message failedRecoveryMsg = new Message();
	                    failedRecoveryMsg.arg1 = ACCOUNT_RECOVERY_FAILURE;
	                    Bundle data = new Bundle();
	                    data.putString(MESSAGE, activity.getResources().getString(R.string.account_checker_account_recovery_failure));
	                    failedRecoveryMsg.setData(data);
	                    messenger.send(failedRecoveryMsg);
	                } 
	                catch (RemoteException e) {
	                   Log.w(getClass().getName(), "Exception sending message", e);
	                   e.printStackTrace();
	                   Crashlytics.logException(e);
	                }
	                
	            }
	        } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
	        }
	        
	    }
	};
}
