// Stand-in (stubs/) for the Play Billing client, which no registry serves: told of the product details that a query found.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
