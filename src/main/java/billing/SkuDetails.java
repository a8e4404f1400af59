/*
 * Parses one product-details JSON object from the store into read-only fields.
 */
package billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product: title and price.
 */
public class SkuDetails {
    String mSku;
    String mTitle;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Only productId is required; a missing title, price or currency becomes an empty string
        // and a missing amount becomes 0.
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        // Price in millionths of the currency unit, so 1,200 is held as 1200000000.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    /**
     * Formatted price, e.g. "₩1,200".
     */
    public String getPrice() { return mPrice; }
    public long getPriceAmountMicros() { return mPriceAmountMicros; }
    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
