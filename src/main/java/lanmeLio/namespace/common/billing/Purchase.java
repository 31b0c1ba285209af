/*
 * Immutable record of one owned SKU; only code in this package can create one.
 */
package lanmeLio.namespace.common.billing;

/**
 * Part of the stand-in for Google Play billing (see IabHelper), which can't be had in this build.
 * A product the user owns.
 */
public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
