/*
 * Holds the owned purchases keyed by SKU. Only code in this package can create one and add
 * purchases to it, through the package-private constructor and addPurchase.
 */
package lanmeLio.namespace.common.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for Google Play billing (see IabHelper), which can't be had in this build.
 * The purchases owned and the product details found by an inventory query.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * True only if the user owns sku.
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * Always null: without the store no product details (prices) can be had, and callers keep
     * their previous prices.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    void addPurchase(Purchase p) {
        // Keyed by SKU, so a second Purchase with the same SKU replaces the first and hasPurchase
        // stays a plain yes or no.
        mPurchaseMap.put(p.getSku(), p);
    }
}
