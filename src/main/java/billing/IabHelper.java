/*
 * Runs the app's in-app billing through InAppBillingService: setup, buying, listing owned
 * purchases with product details, and consuming. launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync each check setup, claim the single busy flag through flagStartAsync, then post a
 * Runnable to a main-looper Handler. Each Runnable clears the flag before calling its listener, so
 * a listener may start the next operation at once. A purchase calls buy() and feeds the returned
 * Intent to handleActivityResult, which matches it against the saved request code and listener.
 * dispose() drops all posted work and resets the flags.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service for the adapter. Each call starts one async
 * operation (only one at a time) whose result is posted to the main thread. A purchase's result
 * arrives the way a store activity's result would, through handleActivityResult.
 */
public class IabHelper {

    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // The helper's own result codes
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * Negative values keep the helper's own results apart from the store's codes 0 to 8 that
     * getResponseDesc names.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown when a call would start an async operation while another one is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    Context mContext;
    /**
     * Bound to the main looper, so every posted Runnable, and with it every listener call, runs on
     * the main thread; dispose() empties it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mDebugLog = false;
    boolean mSetupDone = false;
    /**
     * These flags carry no locking; the posted Runnables read and write them on the main thread.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in exception messages; empty when idle.
     */
    String mAsyncOperation = "";
    /**
     * Request code of the latest purchase; handleActivityResult ignores results with any other
     * code.
     */
    int mRequestCode;
    /**
     * Non-null only while a purchase is pending; handleActivityResult clears it before calling it,
     * so one result reaches the listener once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is not used here: this helper does not check signatures itself. Purchase data and
     * signature go to the app's server (etc/verify.purchase), which decides whether to credit.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper does not hold the Activity that
        // created it; base64PublicKey is dropped.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * The store service lives in this process, so there is nothing to bind: setup succeeds once.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup can happen once per helper; after dispose() it may run again, since mSetupDone is
        // reset there.
        if (mSetupDone)
            throw new IllegalStateException("IAB helper is already set up.");
        mSetupDone = true;
        // Posted rather than called directly, so the listener runs after startSetup has returned,
        // unless dispose() removes it first.
        mHandler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Drops pending results. If an async operation was running it is cut off and reported by the
     * exception, after the helper is already disposed.
     */
    public void dispose() throws IabAsyncInProgressException {
        // Captured before the reset below, because the exception must name the operation that was
        // cut off.
        boolean wasBusy = mAsyncInProgress;
        String operation = mAsyncOperation;
        // Removes every Runnable this helper posted, so no listener of a pending operation is
        // called after dispose.
        mHandler.removeCallbacksAndMessages(null);
        mSetupDone = false;
        mAsyncInProgress = false;
        // With the listener gone, a late handleActivityResult returns false instead of reaching
        // the old listener.
        mPurchaseListener = null;
        if (wasBusy)
            throw new IabAsyncInProgressException("Disposed while " + operation + " was in progress.");
    }

    /**
     * Opens the store's purchase sheet for sku; the store's answer comes back through
     * handleActivityResult(requestCode, ...), then to listener.
     */
    public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Checked before flagStartAsync, so a helper that is not set up throws
        // IllegalStateException without marking itself busy.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Stored before posting, because the posted Runnable ends in handleActivityResult, which
        // matches against these two fields.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Read now, so the Runnable does not touch act later.
        final String packageName = act.getPackageName();
        mHandler.post(new Runnable() {
            public void run() {
                Intent data = InAppBillingService.buy(packageName, sku, "");
                // A missing response code counts as IABHELPER_BAD_RESPONSE.
                int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
                // Only the user-cancel code becomes RESULT_CANCELED; any other code, errors
                // included, goes through as RESULT_OK and is sorted out in handleActivityResult
                // from the code in data.
                handleActivityResult(requestCode,
                        response == BILLING_RESPONSE_RESULT_USER_CANCELED ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        data);
            }
        });
    }

    /**
     * Returns false if the result is not for the running purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // All of an app's activity results may be routed here; another request code, or no pending
        // purchase, is left for the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        // Listener taken and busy flag cleared before the result is built, so the listener can
        // start another operation, such as consumeAsync, from its callback.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Null data counts as a bad response.
        int response = (data == null ? IABHELPER_BAD_RESPONSE
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, IABHELPER_BAD_RESPONSE));
        // Four outcomes: RESULT_OK with code 0 and parseable data gives a Purchase; RESULT_OK with
        // a store error passes that code on (7 stays 7, item already owned); RESULT_CANCELED
        // becomes IABHELPER_USER_CANCELLED; any other result code becomes
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);
            try {
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result + ", " + purchase);
        // purchase is non-null only on the success branch.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Owned purchases only.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Owned purchases, plus details of moreSkus and the owned products if querySkuDetails; inv is
     * null on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                // Cleared before the query rather than after it, so the listener may start a new
                // operation; the query itself runs synchronously on the main thread.
                flagEndAsync();
                Inventory inv = new Inventory();
                IabResult result = queryInventory(inv, querySkuDetails, moreSkus);
                logDebug("Inventory query finished: " + result);
                // On any failure the listener gets null, even if some purchases had already been
                // added to inv.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    /**
     * Fills inv in two stages, owned purchases and then, if asked, product details for the owned
     * SKUs plus moreSkus; the first non-OK store code is returned as the result, and malformed
     * JSON gives IABHELPER_BAD_RESPONSE.
     */
    IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) {
        String packageName = mContext.getPackageName();
        Bundle owned = InAppBillingService.getPurchases(packageName);
        int response = owned.getInt(InAppBillingService.RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        ArrayList<String> dataList = owned.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
        ArrayList<String> skus = new ArrayList<String>();
        try {
            // Data and signature lists are paired by index, so they have to come back in the same
            // order and length.
            for (int i = 0; i < dataList.size(); i++) {
                Purchase p = new Purchase(dataList.get(i), signatureList.get(i));
                inv.addPurchase(p);
                skus.add(p.getSku());
            }
            // Without details, the owned purchases alone are the result.
            if (!querySkuDetails)
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            // Merged without duplicates, owned SKUs first: owned [a] and moreSkus [a, b] give [a,
            // b].
            if (moreSkus != null) {
                for (String sku : moreSkus) {
                    if (!skus.contains(sku))
                        skus.add(sku);
                }
            }
            // One request covers all SKUs at once.
            Bundle details = InAppBillingService.getSkuDetails(skus);
            response = details.getInt(InAppBillingService.RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            // Inventory keys details by product id, so a repeated id keeps the last entry.
            for (String json : details.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
                inv.addSkuDetails(new SkuDetails(json));
            }
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes an owned purchase, so it can be bought again; the store's answer goes to listener.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Same checks and busy flag as launchPurchaseFlow; the consume itself runs later in the
        // posted Runnable.
        checkSetupDone("consume");
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                int response = InAppBillingService.consumePurchase(mContext.getPackageName(), purchase.getToken());
                // The listener gets the store's raw code either way; only the message text
                // differs.
                IabResult result = (response == BILLING_RESPONSE_RESULT_OK
                        ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(response, "Error consuming sku " + purchase.getSku()));
                logDebug(result.toString());
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * Turns a code into "code:text"; unlisted codes give, for example, "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Unknown";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            default: return code + ":Unknown";
        }
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Throws without changing state, so the operation already running keeps its flag and name.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    void logDebug(String msg) {
        if (mDebugLog)
            Log.d("IabHelper", msg);
    }
}
