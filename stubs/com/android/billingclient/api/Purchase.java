// Stand-in (stubs/) for the Play Billing client, which no registry serves: a purchase the user owns; only a test makes one.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    private final JSONObject json;
    private boolean acknowledged;

    /**
     * The JSON holds "productIds" (an array of product ids), "purchaseToken", "purchaseState"
     * (1 purchased, 2 pending) and "acknowledged".
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The signature argument is dropped; the Play Billing Purchase keeps it and returns it
        // from getSignature.
        json = new JSONObject(jsonPurchaseInfo);
        acknowledged = json.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        // Only the productIds array is read; the library also falls back to a single productId
        // field.
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
