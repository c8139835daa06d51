/*
 * Stand-in for the Play Store's in-app billing service (not rebuilt): billing is supported, the
 * user owns nothing, the purchase screen answers unpaid (cancelled), consuming answers not owned.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    public static final int PURCHASE_RESULT = Activity.RESULT_CANCELED;

    private final Context context;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Play's bundle also carries RESPONSE_CODE and an item list; this one has neither.
        Bundle owned = new Bundle();
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku);
        // Carries no RESPONSE_CODE, unlike Play's answer.
        Bundle buy = new Bundle();
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return buy;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // ITEM_NOT_OWNED
    }

    /** The purchase screen's answer, with PURCHASE_RESULT: the user cancelled. */
    public Intent purchaseAnswer() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }
}
