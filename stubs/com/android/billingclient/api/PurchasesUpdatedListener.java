// Stand-in (stubs/) for the Play Billing client, which no registry serves: told of purchases that a billing flow made.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
