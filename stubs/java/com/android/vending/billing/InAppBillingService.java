package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play store's in-app billing service, which this build does not have.
 * A plain store kept in this process: it knows the five gem items the store screen lists, and a
 * purchase ends unpaid (user cancelled) unless a test has called setPayNext(true) first. A paid
 * purchase stays owned until it is consumed. The store holds no signing key, so the signature that
 * comes with purchase data is empty; the app's server decides whether to credit a purchase.
 */
public class InAppBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * productId, title, price text, price in micros (KRW).
     */
    static final Object[][] ITEMS = {
            { "starg.gem.500", "500 Gems", "\u20a91,200", 1200000000L },
            { "starg.gem.1200", "1,200 Gems", "\u20a92,500", 2500000000L },
            { "starg.gem.2500", "2,500 Gems", "\u20a95,000", 5000000000L },
            { "starg.gem.6500", "6,500 Gems", "\u20a912,000", 12000000000L },
            { "starg.gem.14000", "14,000 Gems", "\u20a925,000", 25000000000L },
    };

    static boolean payNext;
    /**
     * Paid, unconsumed purchases by purchaseToken, in purchase order.
     */
    static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();

    /**
     * For tests: true makes the next purchase paid; after that one the store answers unpaid again.
     */
    public static void setPayNext(boolean pay) {
        payNext = pay;
    }

    static Object[] findItem(String sku) {
        for (Object[] item : ITEMS) {
            if (item[0].equals(sku))
                return item;
        }
        return null;
    }

    /**
     * DETAILS_LIST holds one JSON string per known product id; unknown ids are left out.
     */
    public static Bundle getSkuDetails(List<String> skus) {
        Bundle ret = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                Object[] item = findItem(sku);
                if (item == null)
                    continue;
                JSONObject json = new JSONObject();
                json.put("productId", item[0]);
                json.put("type", "inapp");
                json.put("title", item[1]);
                json.put("price", item[2]);
                json.put("price_amount_micros", item[3]);
                json.put("price_currency_code", "KRW");
                details.add(json.toString());
            }
        } catch (JSONException e) {
            ret.putInt(RESPONSE_CODE, RESULT_ERROR);
            return ret;
        }
        ret.putInt(RESPONSE_CODE, RESULT_OK);
        ret.putStringArrayList(DETAILS_LIST, details);
        return ret;
    }

    /**
     * The purchase sheet's answer, as the Intent the store hands back to the buying activity.
     */
    public static Intent buy(String packageName, String sku, String developerPayload) {
        // Play's billing service answers a buy request with a pending intent for its purchase
        // sheet; this stub returns the sheet's result data at once, and no sheet is shown.
        Intent data = new Intent();
        if (findItem(sku) == null) {
            data.putExtra(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
            return data;
        }
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("packageName").equals(packageName)
                    && purchase.optString("productId").equals(sku)) {
                data.putExtra(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
                return data;
            }
        }
        if (!payNext) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return data;
        }
        payNext = false;

        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            data.putExtra(RESPONSE_CODE, RESULT_ERROR);
            return data;
        }
        owned.put(token, purchase);
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
        // Always empty here, where Play's billing service signs the purchase data.
        data.putExtra(INAPP_DATA_SIGNATURE, "");
        return data;
    }

    /**
     * Owned (paid, unconsumed) purchases of the package, with their (empty) signatures.
     */
    public static Bundle getPurchases(String packageName) {
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatureList = new ArrayList<String>();
        for (JSONObject purchase : owned.values()) {
            if (purchase.optString("packageName").equals(packageName)) {
                dataList.add(purchase.toString());
                signatureList.add("");
            }
        }
        Bundle ret = new Bundle();
        ret.putInt(RESPONSE_CODE, RESULT_OK);
        ret.putStringArrayList(INAPP_PURCHASE_DATA_LIST, dataList);
        ret.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatureList);
        return ret;
    }

    public static int consumePurchase(String packageName, String purchaseToken) {
        JSONObject purchase = owned.get(purchaseToken);
        if (purchase == null || !purchase.optString("packageName").equals(packageName))
            return RESULT_ITEM_NOT_OWNED;
        owned.remove(purchaseToken);
        return RESULT_OK;
    }
}
