// Stand-in (stubs/) for the Play Billing client, which no registry serves: a store where nothing is bought and no product is listed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers unpaid: queries find no purchases and no product details, and a billing flow cannot be
 * launched, so the purchases listener is never called. Only a test's call to
 * {@link #setPurchasesForTest} gives the user purchases. Results arrive on the main thread.
 */
public class BillingClient {

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    private static final List<Purchase> purchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient() {
    }

    /** Test hook: the purchases that the user owns from now on. Nothing in the app calls it. */
    public static void setPurchasesForTest(List<Purchase> owned) {
        synchronized (purchases) {
            purchases.clear();
            purchases.addAll(owned);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public void endConnection() {
        connected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(new BillingResult(SERVICE_DISCONNECTED, "not connected"), null);
        }
        synchronized (purchases) {
            return new Purchase.PurchasesResult(new BillingResult(OK, ""), new ArrayList<>(purchases));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = new BillingResult(ITEM_UNAVAILABLE, "no product listed for " + params.skus + " (" + params.skuType + ")");
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, Collections.<SkuDetails>emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BILLING_UNAVAILABLE, "no store to buy " + params.skuDetails + " from");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = ITEM_NOT_OWNED;
        synchronized (purchases) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledge();
                    code = OK;
                }
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
