/*
 * Parses the store's purchase JSON and keeps the raw text for toString. productId is required, and
 * a missing one throws JSONException, while a missing purchaseToken leaves an empty token for
 * consume.
 */
package com.veldevik.iap.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSku;
    final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
