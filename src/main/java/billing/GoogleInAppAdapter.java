/*
 * Connects the app's in-app purchase flow to the Google Play billing helper and reports each
 * asynchronous outcome to the listener held by the base adapter. Setup starts in
 * initAdapterModule. When the helper finishes, a query for owned purchases runs, and its result
 * decides whether the listener is told Opened or NeedRetry. Purchase, consume and product-detail
 * requests each start an async helper call. Each callback updates the shared currentPurchase or
 * the static inventory before notifying the listener. A successful purchase is also sent as an
 * ecommerce hit to two analytics trackers, using price data that exists only after queryInventory
 * has filled the inventory.
 */
package billing;

import android.app.Activity;
import android.content.Intent;

import app.util.Logger;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.Iterator;
import java.util.List;

import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppAdapter extends InAppAdapter implements
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener {

    /**
     * The one purchase the adapter acts on. It is set by the startup query or a successful
     * purchase and cleared only by a successful consume.
     */
    Purchase currentPurchase;
    /**
     * Static, so product details fetched by queryInventory are shared by every adapter instance.
     * It stays null until that query returns, and while null getItemPrice returns an empty string
     * and purchase tracking is skipped.
     */
    static Inventory inventory;
    IabHelper helper;

    @Override
    public boolean initAdapterModule(Activity activity) {
        // Setup completes later in onIabSetupFinished, so true only means the helper was built and
        // setup started. Any throwable clears the helper and makes the manager mark billing
        // NotAvailable.
        try {
            helper = new IabHelper(context, Constants.getIABPublicKey());
            helper.enableDebugLogging(false);
            helper.startSetup(this);
        } catch (java.lang.Throwable t) {
            helper = null;
            return false;
        }
        return true;
    }

    @Override
    public void closeAdapterModule() {
        if (helper != null) {
            // The helper is nulled even if disposal throws, so a later init builds a fresh one.
            try { helper.dispose(); } catch (IabHelper.IabAsyncInProgressException e) { e.printStackTrace(); }
            helper = null;
        }
    }

    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public boolean hasPurchase() {
        return currentPurchase != null;
    }

    @Override
    public String getCurrentProductId() {
        return (currentPurchase == null ? null : currentPurchase.getSku());
    }

    @Override
    public JSONObject getPurchaseData() {
        JSONObject ret = new JSONObject();
        try {
            // Puts the raw purchase JSON and its signature together under fixed keys, so a caller
            // gets both in one object.
            ret.put("purchase_data", currentPurchase.getOriginalJson());
            ret.put("signature", currentPurchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void requestPurchase(Activity activity, String productId, int reqCode) {
        try {
            // The outcome arrives in onIabPurchaseFinished only after handleActivityResult
            // forwards the activity result. If another async operation is running, the request is
            // dropped and the listener is never called.
            helper.launchPurchaseFlow(activity, productId, reqCode, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void consumePurchase() {
        // With no held purchase nothing starts and no consume result is reported.
        if (currentPurchase != null) {
            try {
                helper.consumeAsync(currentPurchase, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (result.isFailure()) {
            listener.onInAppAdapterInitResult(this, InAppManager.InAppState.NeedRetry);
            return;
        }
        try {
            // This first query only restores owned purchases. It does not fill the static
            // inventory used for prices.
            helper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "onQueryInventoryFinished : " + result);
        if (!result.isFailure()) {
            List<Purchase> purchaseList = inv.getAllPurchases();
            for (   Iterator<Purchase> iterator = purchaseList.iterator();
                    iterator.hasNext(); )
            {
                Purchase purchase = iterator.next();
                // Purchases whose state is not 0 are skipped. The first remaining one in list
                // order becomes currentPurchase, and any later ones are ignored.
                if (purchase.getPurchaseState() != 0) continue;
                if (Logger.canLog) Logger.writeLog(Logger.TAG_IAB, "currentPurchase : " + purchase);
                currentPurchase = purchase;
                break;
            }
            // Opened is reported even when no qualifying purchase was found.
            listener.onInAppAdapterInitResult(this, InAppManager.InAppState.Opened);
        } else {
            listener.onInAppAdapterInitResult(this, InAppManager.InAppState.NeedRetry);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        if (result.isFailure())
            listener.onInAppAdapterPurchaseResult(this, false);
        else {
            currentPurchase = info;
            listener.onInAppAdapterPurchaseResult(this, true);
            // Tracking runs after the listener has been told of success.
            trackECommerceInfo(info);
        }
    }

    void trackECommerceInfo(Purchase info) {
        // Does nothing unless queryInventory has already returned details for this product.
        if (inventory == null)
            return;
        String productId = info.getSku();
        SkuDetails details = inventory.getSkuDetails(productId);
        if (details == null)
            return;
        // Prices come in micros, so 1,200,000,000 micros gives 1200.0, and the tax below becomes
        // 120.0.
        double price = ((double)details.getPriceAmountMicros()) / 1000000;
        String transactionId = info.getOrderId();
        // Tax is fixed at ten percent of the price, and shipping is fixed at zero.
        Double tax = price * 0.1;
        Double shipping = 0.0;
        Product product = new Product()
                .setId(productId)
                .setName(details.getTitle())
                .setPrice(price)
                .setQuantity(1);
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionAffiliation("Google Play")
                .setTransactionRevenue(price)
                .setTransactionTax(tax)
                .setTransactionShipping(shipping);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .set("&cu", details.getPriceCurrencyCode())
                .setProductAction(productAction);
        // The same hit is built and sent to both trackers, each under the screen name
        // "transaction".
        Tracker appTracker = AppInfo.getInstance().getTracker(AppInfo.TrackerName.APP_TRACKER);
        appTracker.setScreenName("transaction");
        appTracker.send(builder.build());
        appTracker = AppInfo.getInstance().getTracker(AppInfo.TrackerName.GLOBAL_TRACKER);
        appTracker.setScreenName("transaction");
        appTracker.send(builder.build());
    }

    @Override
    public boolean handleActivityResult(int resultCode, int reqCode, Intent data) {
        // The adapter receives the result code first but passes the request code first to the
        // helper. The return value says whether the helper handled the result.
        return helper.handleActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        boolean success = result.isSuccess();
        listener.onInAppAdapterConsumeResult(this, success);
        // On failure currentPurchase is kept, so consumePurchase can be called again.
        if (success)
            currentPurchase = null;
    }

    @Override
    public String getItemPrice(String productId) {
        if (inventory == null)
            return "";
        SkuDetails details = inventory.getSkuDetails(productId);
        // Gives the store's formatted price text, or an empty string when the product is unknown
        // or details are not loaded.
        return (details == null ? "" : details.getPrice());
    }

    @Override
    public void queryInventory(List<String> productList) {
        try {
            // The true flag asks the helper to fetch product details for the listed ids as well as
            // purchases.
            helper.queryInventoryAsync(true, productList, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // The inventory is replaced even on failure, and success is judged only by inv
                    // being non-null, not by result.
                    inventory = inv;
                    listener.onInAppAdapterInventoryResult(GoogleInAppAdapter.this, (inv != null));
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }
}
