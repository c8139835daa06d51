/*
 * Holds purchases by sku; a second purchase of the same sku replaces the first, and an unknown sku
 * gives null.
 */
package com.veldevik.iap.googleplay;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
