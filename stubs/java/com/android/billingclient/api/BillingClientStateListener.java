/*
 * Stand-in for Google Play Billing's connection listener (Google Play cannot be reached here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
