// Stand-in for Google Play Billing (not served here). It connects at once and finds every asked SKU,
// but a purchase answers unpaid (USER_CANCELED) unless a test has called payNextPurchase(): then the
// next purchase goes through as PURCHASED, unacknowledged, and consuming it succeeds.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static boolean payNext;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only a test calls this: the next launchBillingFlow is paid. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    private static synchronized boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports setup at once on the calling thread, before startConnection returns; the real
        // client binds to the Play service and reports later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!takePayment()) {
            BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
            listener.onPurchasesUpdated(result, null);
            return result;
        }
        BillingResult result = new BillingResult(BillingResponseCode.OK);
        Purchase purchase = new Purchase(UUID.randomUUID().toString());
        listener.onPurchasesUpdated(result, new ArrayList<>(Collections.singletonList(purchase)));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without enablePendingPurchases or a listener; the real builder throws in either
         * case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
