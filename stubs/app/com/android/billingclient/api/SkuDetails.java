// Stand-in for Google Play Billing (not served here); see BillingClient.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** The store's price text; the stand-in has no store, so none. */
    public String getPrice() {
        return null;
    }
}
