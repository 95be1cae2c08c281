/*
 * Stand-in for Google Play Billing's BillingResult (Google Play cannot be reached here): only the
 * response code the app reads.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
