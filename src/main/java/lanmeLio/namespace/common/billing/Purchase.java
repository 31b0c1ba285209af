package lanmeLio.namespace.common.billing;

/**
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
