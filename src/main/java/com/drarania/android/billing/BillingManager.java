/*
 * Wraps the in-app billing service reached through the IInAppBillingService interface and reports
 * every outcome to a caller-supplied Handler as a Message whose arg1 is an ACTION_ code and whose
 * obj, when set, carries a Purchase or a list. The constructor binds the service.
 * onServiceConnected checks that both "inapp" and "subs" items are supported, sets setupDone and
 * posts ACTION_BILING_SETUP_SUCCESS; buy, consume and the product queries use mService and
 * packageName set there, so they belong after that message. A purchase starts in buy, which
 * launches the store's purchase screen, and finishes in onActivityResult, which the host activity
 * must forward; there the returned data is checked with Security.verifyPurchase and wrapped in a
 * Purchase. consume, getOwnProducts and getProductDetails make their service calls on new threads
 * and answer only through the Handler, and onDestroy unbinds and clears the setup state.
 */
package com.drarania.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.drarania.android.sfandroidpoc.logging.SFLog;
import com.drarania.android.utils.DataManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingManager {


    private static final String TAG = "BillingManager";

    /**
     * Action codes written into Message.arg1; the receiving Handler tells outcomes apart only by
     * these values, so each must stay distinct.
     */
    public static final int ACTION_INAPP_BILING_NOT_SUPPORTED = 0;
    public static final int ACTION_SUBSCRIPTION_NOT_SUPPORTED = 1;
    public static final int ACTION_BILING_SETUP_SUCCESS = 2;
    public static final int ACTION_BILING_SETUP_FAILED = 3;
    public static final int ACTION_BUY_SUCCESS = 4;
    public static final int ACTION_BUY_FAILED = 5;
    public static final int ACTION_ALREADY_OWN_ITEM = 6;
    public static final int ACTION_CONSUM_SUCCESS = 7;
    public static final int ACTION_CONSUM_FAILED = 8;
    public static final int ACTION_BUY_CANCELED = 9;
    public static final int ACTION_BILING_PURCHASE_SUCCESS = 10;
    public static final int ACTION_BILING_PURCHASE_FAILED = 11;
    public static final int ACTION_GET_OWN_PRODUCT_LIST_SUCCESS = 12;
    public static final int ACTION_GET_OWN_PRODUCT_LIST_FAILED = 13;
    public static final int ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS = 14;
    public static final int ACTION_GET_PRODUCT_DETAILS_LIST_FAILED = 15;
    public static final int ACTION_REQUEST_ERROR = 100;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every billing call
     * dereferences it.
     */
    private IInAppBillingService mService;
    private ServiceConnection serviceConnection;
    /**
     * Response codes as found in the service's RESPONSE_CODE field; getResponseCodeFromBundle also
     * returns the ERROR value when that field has an unexpected type.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Request code passed to startIntentSenderForResult in buy; onActivityResult handles only
     * results that carry this code.
     */
    private static final int RC_REQUEST = 1001;
    private Handler handler;
    /**
     * Set true only after both support checks pass; getOwnProducts and getProductDetails refuse to
     * run while it is false, and onDestroy unbinds only when it is true.
     */
    private boolean setupDone = false;
    private String packageName;
    /**
     * Remembers the type given to the most recent buy call, because onActivityResult reads no item
     * type from the result intent.
     */
    private String purchasingItemType = "";

    /**
     * Key passed as the first argument of every Security.verifyPurchase call; loaded once in the
     * constructor from DataManager.
     */
    String mSignatureBase64 = null;
    /**
     * Binding is asynchronous: the constructor returns before the service connects, so callers
     * learn the outcome only from the Handler message (setup success, one of the two not-supported
     * codes, or setup failed).
     */
    public BillingManager(final Activity activity, Handler handler) {
        this.activity=activity;
        this.handler = handler;
        mSignatureBase64=DataManager.getInstance().getPublicPassword();

        if (!setupDone) {
            // Connection callbacks run on the main thread; they fill mService and packageName,
            // which every later call relies on.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    SFLog.d(TAG, "Billing service disconnected.");
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    packageName = activity.getPackageName();
                    SFLog.d(TAG, "onServiceConnected() [packageName=" + packageName + "]");
                    try {
                        // Checks one-time purchase support first with API version 3; a non-OK code
                        // ends setup before the subscription check, so at most one not-supported
                        // message is sent.
                        int response = mService.isBillingSupported(3, packageName, "inapp");
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            SFLog.e(TAG, "ACTION_INAPP_BILING_NOT_SUPPORTED.");
                            sendHandlerMessage(BillingManager.this.handler, ACTION_INAPP_BILING_NOT_SUPPORTED);
                            return;
                        }

                        // Subscriptions must also be supported; a device that supports only
                        // "inapp" items ends with ACTION_SUBSCRIPTION_NOT_SUPPORTED and setupDone
                        // still false.
                        response = mService.isBillingSupported(3, packageName, "subs");
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            SFLog.e(TAG, "ACTION_SUBSCRIPTION_NOT_SUPPORTED.");
                            sendHandlerMessage(BillingManager.this.handler, ACTION_SUBSCRIPTION_NOT_SUPPORTED);
                            return;
                        }
                        // setupDone is set before the success message is posted, so a handler that
                        // reacts by calling getOwnProducts already finds it true.
                        setupDone = true;
                        sendHandlerMessage(BillingManager.this.handler, ACTION_BILING_SETUP_SUCCESS);
                    } catch (RemoteException e) {
                        SFLog.e(TAG, "--- ACTION_BILING_SETUP_FAILED ---" + e.getStackTrace());
                        sendHandlerMessage(BillingManager.this.handler, ACTION_BILING_SETUP_FAILED);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            };

            // The intent is restricted to the store package, so the bind cannot resolve to another
            // app's service that declares the same action.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // verify that the device has a billing service.
            List<ResolveInfo> list = activity.getPackageManager()
                    .queryIntentServices(serviceIntent, 0);
            // A null or empty result means no component answers the intent; binding is skipped and
            // the failure is reported at once.
            if (list != null && !list.isEmpty()) {
                activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                SFLog.e(TAG, "--- ACTION_BILING_SETUP_FAILED >>> no service available to handle that Intent ---");
                sendHandlerMessage(handler, ACTION_BILING_SETUP_FAILED);
            }
        } else {
            sendHandlerMessage(handler, ACTION_BILING_SETUP_SUCCESS);
        }
    }

    /**
     * Accepts purchase data and signature obtained elsewhere and applies the same check as
     * onActivityResult: null data or a failed signature check sends ACTION_BUY_FAILED, otherwise a
     * Purchase built with the given type goes out with ACTION_BUY_SUCCESS.
     */
    public void buy2(String itemType, String purchaseData, String dataSignature) {

        try {
                if (purchaseData == null || dataSignature == null
                        || !Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                    SFLog.e(TAG, "Signature verification failed.");
                    sendHandlerMessage(handler, ACTION_BUY_FAILED);
                    return;
                }
                // Purchase construction can throw; in that case the catch below only logs and
                // reports to Crashlytics, and no message reaches the handler.
                Purchase purchase = new Purchase(itemType, purchaseData, dataSignature);
                sendHandlerMessage(handler, ACTION_BUY_SUCCESS, purchase);
        } catch (Exception e) {
            SFLog.i(TAG,"Error" + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts a purchase; success is not reported here but later through onActivityResult, which
     * the host activity must forward with the same request code.
     */
    public void buy(String itemSku, String itemType) {


        purchasingItemType = itemType;
        try {
            // Empty developer payload; verifyDeveloperPayload does not compare it.
            String payload = "";
            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, itemSku, itemType, payload);
            // Example: a bundle holding RESPONSE_CODE 7 selects the already-owned branch, while a
            // bundle without the key counts as 0 and goes on to launch the purchase screen.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The PendingIntent is launched from the activity so the result returns to that
                // activity's onActivityResult with request code 1001.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    // The three zeros are the flagsMask, flagsValues and extraFlags of
                    // startIntentSenderForResult, and the empty Intent adds no fill-in data;
                    // launch failures are only logged, and the handler gets no message.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                } catch (RuntimeException e1) {
                    e1.printStackTrace();
                    Crashlytics.logException(e1);
                }
            } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                SFLog.i(TAG, "You already own this item");
                sendHandlerMessage(handler, ACTION_ALREADY_OWN_ITEM);
            } else {
                SFLog.e(TAG, "Unable to buy item. Response code: " + response);
                sendHandlerMessage(handler, ACTION_BUY_FAILED);
            }
        } catch (Exception e) {
            sendHandlerMessage(handler, ACTION_BUY_FAILED);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Runs on a new thread so the binder call does not block the caller; only "inapp" purchases
     * are consumed, and any other type is answered with ACTION_CONSUM_FAILED without contacting
     * the service.
     */
    public void consume(final Purchase purchase) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (purchase.getItemType().equals("inapp")) {
                    try {
                        // The purchase is identified by its token; an OK response lets the same
                        // item be bought again.
                        int response = mService.consumePurchase(3, packageName, purchase.getToken());
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            sendHandlerMessage(handler, ACTION_CONSUM_SUCCESS);
                        } else {
                            SFLog.e(TAG, "Wrong consuming responce. Purchase: " + purchase);
                            sendHandlerMessage(handler, ACTION_CONSUM_FAILED);
                        }
                    } catch (RemoteException e) {
                        SFLog.e(TAG, "Remote exception while consuming. Purchase: " + purchase, e);
                        sendHandlerMessage(handler, ACTION_CONSUM_FAILED);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    SFLog.e(TAG, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                    sendHandlerMessage(handler, ACTION_CONSUM_FAILED);
                }
            }
        }).start();
    }

    /**
     * Checks setupDone on the calling thread, then fetches on a worker thread; a null result from
     * getOwnProductsList becomes ACTION_GET_OWN_PRODUCT_LIST_FAILED, and a list, possibly empty,
     * goes out with the success code.
     */
    public void getOwnProducts(final String itemType) {

        if (setupDone) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ArrayList<Purchase> prch = getOwnProductsList(itemType);
                    if (prch != null) {
                        sendHandlerMessage(handler, ACTION_GET_OWN_PRODUCT_LIST_SUCCESS, prch);
                    } else {
                        sendHandlerMessage(handler, ACTION_GET_OWN_PRODUCT_LIST_FAILED);
                    }
                }
            }).start();
        } else {
            sendHandlerMessage(handler, ACTION_GET_OWN_PRODUCT_LIST_FAILED);
        }

    }

    /**
     * Synchronous and makes binder calls, which is why getOwnProducts runs it off the main thread.
     * Returns null when a page has a non-OK code, lacks one of the three lists, or holds an item
     * whose signature check fails, or when an exception escapes; items whose data fails JSON
     * parsing are skipped and the rest kept.
     */
    public ArrayList<Purchase> getOwnProductsList(String itemType) {
        ArrayList<Purchase> purchaseList =  new ArrayList<Purchase>();
        try {
            // Null asks for the first page; each page may return a continuation token, and pages
            // are requested until the token is null or empty.
            String continueToken = null;
            do {
                SFLog.i(TAG, "Calling getPurchases with continuation token: " + continueToken);
                Bundle ownedItems = mService.getPurchases(3, packageName, itemType, continueToken);
                int response = getResponseCodeFromBundle(ownedItems);
                SFLog.i(TAG, "Owned items response: " + String.valueOf(response));
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (ownedSkus == null || purchaseDataList == null || signatureList == null) {
                        SFLog.e(TAG, "Bundle returned from getProducts() doesn't contain required fields.");
                        return null;
                    }
                    // The three lists are read at the same index j, bounded by purchaseDataList's
                    // size, so entry j of each list describes the same purchase.
                    for (int j = 0; j < purchaseDataList.size(); ++j) {
                        String purchaseData = (String) purchaseDataList.get(j);
                        String signature = (String) signatureList.get(j);
                        String sku = (String) ownedSkus.get(j);
                        SFLog.i(TAG, "=== getOwnProducts ========================================");
                        SFLog.d(TAG, "Owned sku: " + sku);
                        SFLog.d(TAG, "Purchase data: " + purchaseData);
                        // One failed signature discards the whole result, including items already
                        // collected from earlier pages.
                        if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                            SFLog.e(TAG, "Purchase signature verification **FAILED**. Not adding item.");
                            return null;
                        } else {
                            try {
                                Purchase purchase = new Purchase(itemType, purchaseData, signature);
                                purchaseList.add(purchase);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                        SFLog.i(TAG, "=============================================================");
                    }
                    // A page with a non-empty token triggers another getPurchases call with that
                    // token; a page without one makes TextUtils.isEmpty true and ends the loop.
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                    SFLog.i(TAG, "Continuation token: " + continueToken);
                } else {
                    SFLog.e(TAG, "Wrong responce code: " + response);
                    return null;
                }
            } while (!TextUtils.isEmpty(continueToken));

        } catch (Exception e) {
            SFLog.e(TAG, "getProducts(): " + e);
            e.printStackTrace();
            Crashlytics.logException(e);
            // Any exception, including one from a null mService, turns the whole result into null.
            purchaseList = null;
        }
        return purchaseList;
    }

    /**
     * Same pattern as getOwnProducts: setupDone is checked first, the query runs on a worker
     * thread, and a null result maps to ACTION_GET_PRODUCT_DETAILS_LIST_FAILED.
     */
    public void getProductDetails(final ArrayList<String> productIdList, final String itemType) {

        if (setupDone) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ProductDetails> prdli = getProductDetailsList(itemType, productIdList);
                    if (prdli != null) {
                        sendHandlerMessage(handler, ACTION_GET_PRODUCT_DETAILS_LIST_SUCCESS, prdli);
                    } else {
                        sendHandlerMessage(handler, ACTION_GET_PRODUCT_DETAILS_LIST_FAILED);
                    }
                }
            }).start();
        } else {
            sendHandlerMessage(handler, ACTION_GET_PRODUCT_DETAILS_LIST_FAILED);
        }

    }

    /**
     * Fetches details for all given ids in a single getSkuDetails call and parses each returned
     * JSON string into a ProductDetails; an empty id list or a reply without DETAILS_LIST yields
     * null.
     */
    public ArrayList<ProductDetails> getProductDetailsList(String itemType,ArrayList<String> productIdList ) {
        ArrayList<ProductDetails> productList =new ArrayList<ProductDetails>();
        try {
            if (productIdList.size() > 0) {

                Bundle querySkus = new Bundle();
                // ITEM_ID_LIST is the request key and DETAILS_LIST the response key of
                // getSkuDetails.
                querySkus.putStringArrayList("ITEM_ID_LIST", productIdList);
                Bundle skuDetails = mService.getSkuDetails(3, packageName, itemType, querySkus);

                if (skuDetails.containsKey("DETAILS_LIST")) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    for (String thisResponse : responseList) {
                        SFLog.i(TAG, "Product detail json: " + thisResponse);
                        ProductDetails productDetail = new ProductDetails(itemType, thisResponse);
                        productList.add(productDetail);
                    }
                } else {
                    productList = null;
                    SFLog.e(TAG, "getProductDetailsList wrong response. skuDetails = " + skuDetails);
                }
            } else {
                productList = null;
                SFLog.e(TAG, "Sku list is empty");
            }
        } catch (DeadObjectException e) {
            SFLog.e(TAG, "Billing service not running");
        } catch (Exception e) {
            productList = null;
            SFLog.e(TAG, "getProductDetailsList(): " + e);
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return productList;
    }

    /**
     * The host activity must call this from its own onActivityResult for purchases started by buy
     * to complete; a result with another request code or a null intent is reported as
     * ACTION_BUY_FAILED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        SFLog.i(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);

        if (requestCode == RC_REQUEST && intent != null) {
            // A missing RESPONSE_CODE extra defaults to 0, the OK code, matching how
            // getResponseCodeFromBundle treats a missing key.
            int responseCode = intent.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

            SFLog.d(TAG, "responseCode=" + responseCode);
            SFLog.d(TAG, "purchaseData=" + purchaseData);
            SFLog.d(TAG, "dataSignature=" + dataSignature);

            // RESULT_OK with response 0 goes on to verification; RESULT_OK with any other
            // response, or an unknown resultCode, gives ACTION_BUY_FAILED; RESULT_CANCELED gives
            // ACTION_BUY_CANCELED whatever the response code.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    SFLog.e(TAG, "purchaseData or dataSignature is null.");
                    sendHandlerMessage(handler, ACTION_BUY_FAILED);
                } else if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                    SFLog.e(TAG, "Signature verification failed.");
                    sendHandlerMessage(handler, ACTION_BUY_FAILED);
                } else {
                    try {
                        // Uses the type saved by the last buy call; if a second buy starts before
                        // the first result arrives, the later type is applied.
                        Purchase purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
                        sendHandlerMessage(handler, ACTION_BUY_SUCCESS, purchase);
                    } catch (JSONException e) {
                        SFLog.e(TAG, "Failed to parse purchase data.");
                        sendHandlerMessage(handler, ACTION_BUY_FAILED);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

            } else if (resultCode == Activity.RESULT_OK) {
                SFLog.e(TAG, "Result code was OK, but in-app billing response was not OK.");
                sendHandlerMessage(handler, ACTION_BUY_FAILED);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                SFLog.e(TAG, "Purchase canceled.");
                sendHandlerMessage(handler, ACTION_BUY_CANCELED);
            } else {
                SFLog.e(TAG, "Unknown purchase response.");
                sendHandlerMessage(handler, ACTION_BUY_FAILED);
            }
        } else {
            SFLog.e(TAG, "onActivityResult() ERROR: [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + intent + "]");
            sendHandlerMessage(handler, ACTION_BUY_FAILED);
        }
    }

    /**
     * Always returns true; the payload is read but not compared.
     */
    public boolean verifyDeveloperPayload(Purchase purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Resets setupDone so getOwnProducts and getProductDetails report failure afterwards; the
     * connection is unbound only if setup had finished, and the reference is dropped either way,
     * so a second call finds it null and does nothing.
     */
    public void onDestroy() {
        SFLog.d(TAG, "Destroying billing manager. [setupDone=" + setupDone + ", serviceConnection=" + serviceConnection + "]");
        if (serviceConnection != null) {
            if (activity != null && setupDone) {
                activity.unbindService(serviceConnection);
            }
            serviceConnection = null;
            setupDone = false;
        }
    }

    /**
     * Host activity used to bind and unbind the service, read the package name and launch the
     * purchase screen.
     */
    private Activity activity;

    /**
     * Normalises RESPONSE_CODE, which may be stored as Integer or Long: a missing key gives 0
     * (OK), an Integer or Long gives its int value (a Long narrowed by cast), and any other type
     * gives 6 (ERROR).
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            return BILLING_RESPONSE_RESULT_ERROR;
        }
    }

    /**
     * The overloads differ only in what goes into Message.obj; a null handler makes each of them
     * do nothing.
     */
    public static void sendHandlerMessage(Handler handler, int actionId) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = actionId;
            handler.sendMessage(message);
        }
    }

    /**
     * obj carries the Purchase sent with ACTION_BUY_SUCCESS.
     */
    public static void sendHandlerMessage(Handler handler, int actionId, Purchase purchase) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = actionId;
            message.obj = purchase;
            handler.sendMessage(message);
        }
    }

    /**
     * Used for both purchase lists and product detail lists; the receiver must cast obj according
     * to arg1.
     */
    public static void sendHandlerMessage(Handler handler, int actionId, ArrayList<?> purchase) {
        if (handler != null) {
            Message message = new Message();
            message.arg1 = actionId;
            message.obj = purchase;
            handler.sendMessage(message);
        }
    }
}
