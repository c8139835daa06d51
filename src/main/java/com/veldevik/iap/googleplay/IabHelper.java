/*
 * Binds to the Play Store's billing service and wraps its calls for one-time products. startSetup
 * connects and checks support, queryInventoryAsync lists owned purchases, launchPurchaseFlow opens
 * the store's purchase screen, and consumeAsync uses purchases up. mService stays null until the
 * connection is made, so every other call needs setup to have finished. A purchase's answer comes
 * back through the activity's onActivityResult into handleActivityResult, which pairs it with the
 * stored request code and listener. Every purchase handed on, from a listing or a purchase screen,
 * has first passed verifyPurchase.
 */
package com.veldevik.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service, version 3; hands on only purchases whose signature
 * passes the check against the app's key. Asynchronous calls answer on the main thread.
 */
public class IabHelper {

    static final String TAG = "IabHelper";
    /**
     * Billing API version passed to every service call; INAPP is the product type for one-time
     * items.
     */
    static final int API = 3;
    static final String INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper's own result codes are negative and set here, not returned by the service.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * The async calls post here and make their remote calls on the main thread when its looper
     * runs; dispose drops the ones still queued.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private boolean mSubscriptionsSupported;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Only one purchase is pending at a time: both fields are set when a buy intent is launched,
     * and the listener is cleared when its answer arrives.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, and bindService and unbindService must
        // use the same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Service calls after this fail until the service connects again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    int response = mService.isBillingSupported(API, packageName, INAPP);
                    // Subscriptions are checked only when in-app billing is supported; a failing
                    // first check leaves them false.
                    mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK
                            && mService.isBillingSupported(API, packageName, "subs") == BILLING_RESPONSE_RESULT_OK;
                    // The result carries only the in-app check's code, so setup succeeds exactly
                    // when that code is 0.
                    listener.onIabSetupFinished(new IabResult(response, "Billing setup."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()));
                }
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Checking for a resolving service first turns a device without the store into result 3 at
        // once, and a failed bind does the same. Only a successful bind stores the connection, so
        // dispose unbinds only then.
        if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void dispose() {
        // Drops queued inventory queries and consumes, so their listeners are not called after
        // dispose.
        mHandler.removeCallbacksAndMessages(null);
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        mHandler.post(() -> {
            Inventory inventory = new Inventory();
            // The listener gets the inventory even on failure, holding whatever was added before
            // the failure.
            listener.onQueryInventoryFinished(queryPurchases(inventory), inventory);
        });
    }

    IabResult queryPurchases(Inventory inventory) {
        String continueToken = null;
        try {
            // Pages through owned items: each page's continuation token goes into the next call,
            // and a null or empty token ends the loop. A first page with a token and a second page
            // without one make two calls.
            do {
                Bundle owned = mService.getPurchases(API, mContext.getPackageName(), INAPP, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Owned items not listed.");
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    // The first signature that fails aborts the whole listing with -1003;
                    // purchases already added stay in the inventory.
                    if (!verifyPurchase(data.get(i), signatures.get(i))) {
                        return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                    }
                    inventory.addPurchase(new Purchase(data.get(i)));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException | JSONException e) {
            // A remote failure and purchase data that isn't JSON both report -1002.
            return new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A refused buy intent answers the listener at once, with no purchase, and stores
                // nothing.
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            // Stored before launching, so the result, which can only arrive later, finds them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // The fill-in intent is empty and the flags are 0, so the store's intent is sent as it
            // is.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException | RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), null);
        }
    }

    /** Hands the purchase screen's answer to the purchase's listener; false for other requests. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before the listener is called, so a repeated result returns false and the
        // listener can start the next purchase from its callback.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Default for a cancel or missing data; for example RESULT_CANCELED (0) gives -1002 with
        // result 0 in the message.
        IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase not completed, result " + resultCode);
        Purchase purchase = null;
        if (data != null && resultCode == Activity.RESULT_OK) {
            // A missing RESPONSE_CODE extra counts as success.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try {
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Problem purchasing item.");
                } else if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
            }
        }
        if (mDebugLog) Log.d(TAG, "Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        // True tells the caller that this request code belonged to the purchase flow.
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        mHandler.post(() -> listener.onConsumeFinished(purchase, consume(purchase)));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        mHandler.post(() -> {
            List<IabResult> results = new ArrayList<>();
            // Every purchase is consumed even after an earlier one fails; results line up with
            // purchases by index.
            for (Purchase purchase : purchases) results.add(consume(purchase));
            listener.onConsumeMultiFinished(purchases, results);
        });
    }

    IabResult consume(Purchase purchase) {
        try {
            // A purchase parsed without purchaseToken has an empty token here.
            int response = mService.consumePurchase(API, mContext.getPackageName(), purchase.mToken);
            return new IabResult(response, "Consuming " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
        }
    }

    /** SHA1withRSA over the purchase data, checked against the app's public key. */
    boolean verifyPurchase(String signedData, String signature) {
        // Null or empty data or signature never verifies.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call; a bad key ends in the catch.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // Hashes the data's bytes in the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }
}
