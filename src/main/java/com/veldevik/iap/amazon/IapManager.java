/*
 * Turns each Amazon receipt it is handed into an add_coins or add_gems message to the game, then
 * reports the receipt fulfilled or unavailable to PurchasingService. The receipt's sku and the
 * latest user data's marketplace pick a GoogleIabSku constant. The constant's name decides coins
 * or gems, and its ordinal indexes the amounts.
 */
package com.veldevik.iap.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.veldevik.PluginManager;
import com.veldevik.iap.GoogleIabSku;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fulfils the Amazon Appstore's receipts with the coins or gems of their sku. While inactive it
 * fulfils nothing: the Appstore hands unfulfilled receipts back in the purchase updates.
 */
public class IapManager {

    private static final String TAG = "IapManager";

    // The amounts of GoogleIabSku's constants, in their order.
    private static final int[] AMOUNTS = {60000000, 20000000, 5000000, 1500000, 660000, 300000,
            1000, 400, 150, 60, 30, 10};

    /**
     * False at construction, so nothing is fulfilled until activate is called.
     */
    private boolean active;
    private UserData userData;

    public IapManager(Context context) {
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public void handleReceipt(Receipt receipt) {
        if (!active || receipt.isCanceled()) {
            Log.d(TAG, "left unfulfilled: " + receipt + (active ? "" : ", inactive"));
            return;
        }
        // With no user data yet, the marketplace passed is null.
        GoogleIabSku sku = GoogleIabSku.fromSku(receipt.getSku(), userData == null ? null : userData.getMarketplace());
        if (sku == null) {
            notifyFulfillment(receipt, FulfillmentResult.UNAVAILABLE);
            return;
        }
        try {
            // Example: a constant at ordinal 1 whose name starts with COINS sends msg_type
            // add_coins with coins 20000000; a constant at ordinal 9 with any other name sends
            // add_gems with gems 60.
            boolean coins = sku.name().startsWith("COINS");
            JSONObject json = new JSONObject();
            json.put("msg_type", coins ? "add_coins" : "add_gems");
            json.put(coins ? "coins" : "gems", AMOUNTS[sku.ordinal()]);
            PluginManager.sendMessage(json);
            // Fulfilment is reported only after the message went out; a JSONException skips it and
            // leaves the receipt unfulfilled.
            notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void notifyFulfillment(Receipt receipt, FulfillmentResult result) {
        Log.d(TAG, "receipt " + receipt.getReceiptId() + " of " + receipt.getSku() + ": " + result);
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), result);
    }
}
