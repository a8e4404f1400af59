/*
 * Base for store-specific billing adapters. init stores the context and listener, then calls the
 * subclass's initAdapterModule. Subclasses report asynchronous outcomes through the four listener
 * callbacks. close runs the subclass cleanup before dropping context and listener, so that cleanup
 * can still use them.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public abstract class InAppAdapter {

    /**
     * Each callback passes the adapter itself, so one listener can tell sources apart.
     */
    public static interface InAppAdapterListener {
        public void onInAppAdapterInitResult(InAppAdapter adapter, InAppManager.InAppState state);
        public void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean bSuc);
        public void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean bSuc);
        public void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean bSuc);
    }

    boolean isInitialized;
    Context context;
    InAppAdapterListener listener;

    public boolean init(Context context, InAppAdapterListener listener, Activity activity) {
        this.context = context;
        this.listener = listener;
        // Records only whether module startup began; completion is reported later through
        // onInAppAdapterInitResult.
        this.isInitialized = initAdapterModule(activity);
        return this.isInitialized;
    }

    public void close() {
        closeAdapterModule();
        context = null;
        listener = null;
    }

    public abstract boolean initAdapterModule(Activity activity);
    public abstract void closeAdapterModule();
    public abstract String getErrorMsg();
    public abstract void requestPurchase(Activity activity, String productId, int reqCode);
    public abstract boolean hasPurchase();
    public abstract String getCurrentProductId();
    public abstract JSONObject getPurchaseData();
    public abstract void consumePurchase();
    public abstract boolean handleActivityResult(int resultCode, int reqCode, Intent data);
    public abstract void queryInventory(List<String> productList);
    public abstract String getItemPrice(String productId);
}
