/*
 * Parses one purchase JSON object into fields, keeping the raw string and signature for
 * verification elsewhere.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its original JSON data and signature.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Stored before parsing, so getOriginalJson returns exactly the text received.
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        // productId and purchaseToken are required, and the constructor throws JSONException if
        // either is absent; orderId falls back to an empty string and purchaseState to 0, which
        // reads as purchased.
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.getString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    /**
     * 0 = purchased.
     */
    public int getPurchaseState() { return mPurchaseState; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
