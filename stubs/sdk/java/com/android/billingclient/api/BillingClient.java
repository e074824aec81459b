// Stand-in for Google Play Billing 3.x com.android.billingclient.api.BillingClient. It answers unpaid: it connects,
// owns no purchase and a purchase flow ends USER_CANCELED. Only a test makes something paid, by adding a Purchase to
// the public static list `purchases`: queryPurchases returns it, a purchase flow for its product delivers it, and
// consuming it removes it. Every product costs STAND_IN_PRICE_MICROS in STAND_IN_CURRENCY. Listeners are called on
// the main Looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** Test hook: the purchases the player owns (none unless a test adds some). */
    public static final List<Purchase> purchases = Collections.synchronizedList(new ArrayList<>());

    public static final String STAND_IN_CURRENCY = "USD";
    public static final long STAND_IN_PRICE_MICROS = 990000;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            try {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", SkuType.INAPP)
                        .put("price_currency_code", STAND_IN_CURRENCY)
                        .put("price_amount_micros", STAND_IN_PRICE_MICROS)
                        .toString()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(ok(), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : new ArrayList<>(purchases)) {
            if (purchase.getSku().equals(params.skuDetails.getSku())) {
                bought.add(purchase);
            }
        }
        if (bought.isEmpty()) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid (stand-in)"), null));
        } else {
            main.post(() -> listener.onPurchasesUpdated(ok(), bought));
        }
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        synchronized (purchases) {
            purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        main.post(() -> consumeListener.onConsumeResponse(ok(), params.purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
