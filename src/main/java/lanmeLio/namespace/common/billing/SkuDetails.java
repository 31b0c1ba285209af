/*
 * Immutable holder of one display price, with a package-private constructor.
 * Inventory.getSkuDetails always returns null, so callers get no instance from it.
 */
package lanmeLio.namespace.common.billing;

/**
 * Part of the stand-in for Google Play billing (see IabHelper), which can't be had in this build.
 * Store details of a product; only its display price is read.
 */
public class SkuDetails {
    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
