/*
 * Drives Google Play in-app billing for coin and gem packs and credits the game by sending JSON
 * messages through `PluginManager`. The first "enter_main_menu" message creates the `IabHelper`
 * and starts asynchronous setup. On success the helper queries inventory, and every owned item
 * from `GoogleIabSku` is consumed and credited. Purchase messages map an index to a product id and
 * launch the purchase flow. The result returns through `onActivityResult` into the helper, then to
 * the purchase listener, which consumes the item so the consume listener can grant coins or gems.
 * `iabLock` allows one purchase flow at a time, and `mHelper` being null after `onDestroy` makes
 * every callback return early.
 */
package com.veldevik.iap;

import android.content.Intent;
import android.util.Log;

import com.bigcasinoteam.slots.Slots;
import com.veldevik.NativeMsgHandler;
import com.veldevik.Plugin;
import com.veldevik.PluginManager;
import com.veldevik.ads.AdsManager;
import com.veldevik.iap.googleplay.IabHelper;
import com.veldevik.iap.googleplay.IabResult;
import com.veldevik.iap.googleplay.Inventory;
import com.veldevik.iap.googleplay.Purchase;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIab implements Plugin {

    // Debug tag, for logging
    static final String TAG = "veldevik_slots";

    // The helper object
    IabHelper mHelper;

    /**
     * Static, so it is shared by all instances. Each launch uses the current value as the payload
     * and then increments it, e.g. the first payload is "1000" and the next is "1001".
     */
    static int RequestID = 1000;
    /**
     * Counts "enter_main_menu" messages. `initIAB` runs only when this reaches 1, so the helper is
     * created once per instance.
     */
    public int enterMainMenuTimes = 0;
    /**
     * Set right after a purchase flow is launched and cleared in `onActivityResult`. While it is
     * set, buy messages are dropped without any reply or log.
     */
    public boolean iabLock = false;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // Disposing and nulling the helper is what makes the listeners' null checks drop async
        // results that arrive after destruction.
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper != null) {
            // Pass on the activity result to the helper for handling
            if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }

            // Cleared whether or not the helper claimed this request code, so any activity result
            // unlocks purchasing. It is not cleared if `mHelper` is null.
            iabLock = false;
        }
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }


    public void initIAB() {
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmt1ApLMjulG1crPM3C2OvQ6cYeii4KstdBSPYrbsJ8/ykwsDNz/L7Qs5rMIxLZE7c7VVVzEAMQpcEmGn5ct6jmNh0+15j36b0vF5mZu+lPlJhTNRKBmtCtFoZ+aiFpEHoA1oeCQOnZbUcmi2LrLPPJ4nXulD6K8b9CPVpwsLQKnksl4FQSdW891uUuBgarHJPz9AjzrCs2EZKz7Joi6zeOaG34kq+KoUvoDQ5twdc0roc9yFbw7f0+kHnGoHktAvqoUPwvVmBR3msiSWiiv7ztN4zOQGkcUf45W6eVHEjnZDPMxGmNAdlE8TWaCj86bpyqYFcmbn+r+d/2g0kDAxdQIDAQAB";


        // Create the helper, passing it our context.
        Log.d(TAG, "Creating IAB helper.");
        // `mHelper` is set here before setup finishes, so the buy handlers can reach it while
        // setup is still in progress.
        mHelper = new IabHelper(Slots.getInstance(), base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup only logs. No inventory query follows, and because `initIAB` runs
                // only on the first menu entry, setup is not retried.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.

                    complain("Problem setting up in-app billing: " + result);

                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload. See verifyDeveloperPayload().
             */
            List<Purchase> premium = new LinkedList<>();
            // Looks up every known product id. A null `getPurchase` result means the item is not
            // owned and is skipped. `verifyDeveloperPayload` is also called with null, and its
            // return value is not used here.
            for (GoogleIabSku googleIabSku : GoogleIabSku.values()) {
                Purchase premiumPurchase = inventory.getPurchase(googleIabSku.getSku());
                verifyDeveloperPayload(premiumPurchase);
                if (premiumPurchase != null) {
                    premium.add(premiumPurchase);
                }
            }
            // Called even when the list is empty. Each result reaches `mConsumeMultiListener`,
            // which credits items one by one, so unconsumed earlier purchases are granted at
            // startup.
            mHelper.consumeAsync(premium, mConsumeMultiListener);

        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs after `handleActivityResult` hands the purchase result to the helper, i.e. after a
        // buy handler launched the flow with request code 10001.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On failure nothing is consumed, and the item stays owned until the inventory pass in
            // `initIAB` consumes it.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // Consume the purchase.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

    /**
     * Adapts the batch result from the inventory pass to the single-item listener, so crediting
     * logic lives in one place.
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {

        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Treats `results` as parallel to `purchases`: `results.get(i)` is the outcome for
            // `purchases.get(i)`.
            for (int i = 0; i < purchases.size(); i++) {
                mConsumeFinishedListener.onConsumeFinished(purchases.get(i), results.get(i));
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Coins or gems are granted only after the store confirms consumption. A failed
            // consume leaves the item owned and grants nothing.
            if (result.isSuccess()) {
                // successfully consumed, so we apply the effects of the item in our
                // game world's logic
                String sku = purchase.getSku();
                Log.w(TAG, sku);
                // Each product id maps to a fixed grant, e.g. "660kcoins" gives `addCoins(660000)`
                // and "10gems" gives `addGems(10)`. An id not in this chain is consumed but grants
                // nothing.
                if (sku.equals(GoogleIabSku.COINS_60000K.getSku())) {
                    addCoins(60000000);
                } else if (sku.equals(GoogleIabSku.COINS_20000K.getSku())) {
                    addCoins(20000000);
                } else if (sku.equals(GoogleIabSku.COINS_5000K.getSku())) {
                    addCoins(5000000);
                } else if (sku.equals(GoogleIabSku.COINS_1500K.getSku())) {
                    addCoins(1500000);
                } else if (sku.equals(GoogleIabSku.COINS_660K.getSku())) {
                    addCoins(660000);
                } else if (sku.equals(GoogleIabSku.COINS_300K.getSku())) {
                    addCoins(300000);
                } else if (sku.equals(GoogleIabSku.GEMS_1000Gems.getSku())) {
                    addGems(1000);
                } else if (sku.equals(GoogleIabSku.GEMS_400Gems.getSku())) {
                    addGems(400);
                } else if (sku.equals(GoogleIabSku.GEMS_150Gems.getSku())) {
                    addGems(150);
                } else if (sku.equals(GoogleIabSku.GEMS_60Gems.getSku())) {
                    addGems(60);
                } else if (sku.equals(GoogleIabSku.GEMS_30Gems.getSku())) {
                    addGems(30);
                } else if (sku.equals(GoogleIabSku.GEMS_10Gems.getSku())) {
                    addGems(10);
                }

            }
            else {
                complain("Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        // Returns true for every input, including null.
        return true;
    }


    /**
     * Both `complain` and `alert` only write to the log, one at error and one at info level;
     * neither shows anything on screen.
     */
    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        Log.i("iabResult", message);
    }

    /**
     * Sends a synchronous "need_ads" query and reads `need_show` from the reply. Any value other
     * than -1 means show. A reply without that key throws `JSONException`, which is caught and
     * yields false.
     */
    boolean isNeedShow() {
        boolean ret = false;
        try {
            JSONObject obj = new JSONObject();
            obj.put("msg_type", "need_ads");
            int status = PluginManager.sendMessage(obj).getInt("need_show");
            if (status != -1)
                ret = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fire-and-forget message to the game side. The reply is ignored, and a `JSONException` is
     * only printed, so that grant is lost.
     */
    public void addGems(int gems) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg_type", "add_gems");
            json.put("gems", gems);
            PluginManager.sendMessage(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as `addGems` with msg_type "add_coins", e.g. `addCoins(1500000)` sends
     * coins=1500000.
     */
    public void addCoins(int coins) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg_type", "add_coins");
            json.put("coins", coins);
            PluginManager.sendMessage(json);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Checks for an ad on every menu entry but initializes billing only on the first. It always
     * replies null.
     */
    private NativeMsgHandler Handler_EnterMainMenu = new NativeMsgHandler("enter_main_menu") {
        @Override
        public JSONObject onMessage(JSONObject json) throws JSONException {

            enterMainMenuTimes++;

            if (isNeedShow()) {
                Log.i("ADS", "show ads");
                AdsManager.getInstance().onShowAds(0);
            }

            if (enterMainMenuTimes == 1) {
                initIAB();
            }



            return null;

        }
    };
    private NativeMsgHandler Handler_BuyCoins = new NativeMsgHandler("iap_buy_coins") {
        @Override
        public JSONObject onMessage(JSONObject json) throws JSONException {

            // `mHelper` is only assigned in `initIAB`, so this handler needs a prior
            // "enter_main_menu" message. This check is the billing availability gate for one-time
            // coin packs.
            if (!mHelper.subscriptionsSupported()) {
                alert("google in-app billing is not supported on this device.");
                return null;
            }

            if (!iabLock) {
                String sku = "";
                // Index 0 is the largest pack and 5 the smallest; any other value falls back to
                // 300k. For example, coins=2 selects "5000kcoins".
                switch (json.getInt("coins")) {
                    case 0:
                        sku = GoogleIabSku.COINS_60000K.getSku();
                        break;
                    case 1:
                        sku = GoogleIabSku.COINS_20000K.getSku();
                        break;
                    case 2:
                        sku = GoogleIabSku.COINS_5000K.getSku();
                        break;
                    case 3:
                        sku = GoogleIabSku.COINS_1500K.getSku();
                        break;
                    case 4:
                        sku = GoogleIabSku.COINS_660K.getSku();
                        break;
                    case 5:
                        sku = GoogleIabSku.COINS_300K.getSku();
                        break;
                    default:
                        sku = GoogleIabSku.COINS_300K.getSku();
                }
                String payload = "" + (RequestID++);

                // 10001 is the request code that `onActivityResult` later passes to
                // `handleActivityResult` to route the result.
                mHelper.launchPurchaseFlow(Slots.getInstance(), sku, 10001,
                        mPurchaseFinishedListener, payload);

                // Set after the launch call, so the next buy message is ignored until
                // `onActivityResult` clears it.
                iabLock = true;
            }
            return null;

        }
    };

    private NativeMsgHandler Handler_BuyGems = new NativeMsgHandler("iap_buy_gems") {
        @Override
        public JSONObject onMessage(JSONObject json) throws JSONException {

            if (!mHelper.subscriptionsSupported()) {
                alert("google in-app billing is not supported on this device.");
                return null;
            }
            if (!iabLock) {
                String sku = "";
                // Index 0 is 1000 gems down to 5 for 10 gems. Unlike coins, any other value falls
                // back to the largest pack, 1000 gems.
                switch (json.getInt("gems")) {
                    case 0:
                        sku = GoogleIabSku.GEMS_1000Gems.getSku();
                        break;
                    case 1:
                        sku = GoogleIabSku.GEMS_400Gems.getSku();
                        break;
                    case 2:
                        sku = GoogleIabSku.GEMS_150Gems.getSku();
                        break;
                    case 3:
                        sku = GoogleIabSku.GEMS_60Gems.getSku();
                        break;
                    case 4:
                        sku = GoogleIabSku.GEMS_30Gems.getSku();
                        break;
                    case 5:
                        sku = GoogleIabSku.GEMS_10Gems.getSku();
                        break;
                    default:
                        sku = GoogleIabSku.GEMS_1000Gems.getSku();
                }
                String payload = "" + (RequestID++);

                mHelper.launchPurchaseFlow(Slots.getInstance(), sku, 10001,
                        mPurchaseFinishedListener, payload);

                iabLock = true;
            }
            return null;

        }
    };
}
