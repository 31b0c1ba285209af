package lanmeLio.namespace.common.billing;

/**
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
