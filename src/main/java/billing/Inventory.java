package billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an inventory query: owned purchases and, if asked for, product details.
 */
public class Inventory {
    /**
     * Keyed by product id, so a later details entry for the same id replaces the earlier one.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    /**
     * Null for a product the query did not return.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers cannot change the inventory's list.
        return new ArrayList<Purchase>(mPurchases);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }
}
