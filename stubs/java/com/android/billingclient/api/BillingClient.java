/*
 * Stand-in for Google Play Billing's BillingClient (Google Play cannot be reached here). It answers
 * like a phone whose user has paid for nothing: the connection always succeeds, product details
 * come from billing-catalogue.json on the class path, no purchase is owned and every purchase flow
 * ends with USER_CANCELED. Answers are posted to the main thread, as the real client does.
 *
 * ownedPurchases holds the subscriptions this phone owns. It starts empty and only tests write it:
 * a test that adds one plays a user who pays, and a purchase flow for that sku then ends OK with
 * the owned purchases of that sku instead.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BillingClient {

    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue()) {
            if (details.getType().equals(params.skuType) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /** SUBS gives the owned purchases, INAPP none (nothing one-time is sold), any other type null. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (SkuType.SUBS.equals(skuType)) {
            synchronized (ownedPurchases) {
                return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
            }
        }
        return new Purchase.PurchasesResult(SkuType.INAPP.equals(skuType) ? new ArrayList<Purchase>() : null);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        final List<Purchase> paid = new ArrayList<>();
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getSku().equals(params.skuDetails.getSku())) paid.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid.isEmpty()) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), paid);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private static List<SkuDetails> catalogue() {
        List<SkuDetails> entries = new ArrayList<>();
        try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream("billing-catalogue.json")) {
            if (in == null) {
                return entries;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                entries.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return entries;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("BillingClient needs a PurchasesUpdatedListener");
            }
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
    }

    public @interface SkuType {
        String SUBS = "subs";
        String INAPP = "inapp";
    }
}
