/*
 * Runs purchases through the Amazon Appstore `PurchasingService`, reusing the product ids from
 * `GoogleIabSku`. `onCreate` must run first: it builds and activates the `IapManager` and
 * registers a `MyPurchasingListener` that receives every async response. `onStart` requests
 * product data for all ids. `onResume` reactivates the manager and asks for user data and purchase
 * updates, and `onStop` deactivates it. The buy handlers only map an index to an id and call
 * `purchase`; outcomes arrive in the registered listener, not here.
 */
package com.veldevik.iap;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.bigcasinoteam.slots.Slots;
import com.veldevik.NativeMsgHandler;
import com.veldevik.Plugin;
import com.veldevik.iap.amazon.IapManager;
import com.veldevik.iap.amazon.MyPurchasingListener;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager implements Plugin {

	private static String TAG = "IAP";
	private IapManager iapManager;
	/**
	 * Captured when the instance is constructed, so it is whatever `Slots.getInstance()` returned
	 * at that moment.
	 */
	private Slots currentActivity = Slots.getInstance();
	
	private static IAPManager instance = null;
	/**
	 * Lazily creates the single instance. `onDestroy` clears it, so the next call builds a fresh
	 * one with a fresh activity reference.
	 */
	public static IAPManager getInstance() {
        if (instance == null) {
            instance = new IAPManager();
        }
        return instance;
    }
	
	@Override
	public String getName() {
		return "iap";
	}

	@Override
	public void onCreate() {
		
		//
        // Create the IapManager with the application context.
        //
        iapManager = new IapManager(currentActivity.getApplicationContext());

        //
        // Put the IapManager into the 'active' state.
        //
        iapManager.activate();

        // The listener is given this manager so its async callbacks act on the same `IapManager`
        // state that `onStop` and `onResume` toggle.
        final MyPurchasingListener purchasingListener = new MyPurchasingListener(iapManager);

        Log.d(TAG, "onCreate: registering PurchasingListener");
        
        //
        // Register the PurchasingListener with the Amazon PurchasingService.
        //
        PurchasingService.registerListener(currentActivity.getApplicationContext(),
        		purchasingListener);

        Log.d(TAG, "Appstore SDK mode: " + LicensingService.getAppstoreSDKMode());
	}

	@Override
	public void onStart() {
		
		//
        // Get all product data in a single call.
        //
        Log.d(TAG, "onStart: call getProductData for skus: " + GoogleIabSku.values());
        
        // Collects the ids of all twelve constants; a set collapses any repeated id.
        final Set<String> productSkus = new HashSet<String>();
        for(final GoogleIabSku sku : GoogleIabSku.values()) {
            productSkus.add(sku.getSku());
        }
        
        // Asynchronous: the product details come back through the listener registered in
        // `onCreate`.
        PurchasingService.getProductData(productSkus);
        
	}

	@Override
	public void onResume() {
		// set IapManager to "active" state
		iapManager.activate();

		// get user data
		// this will return async in the MyPurchasingListener
		Log.d(TAG, "onResume: call getUserData");
		PurchasingService.getUserData();
		
		// Get the latest purchase updates.
		Log.d(TAG, "onResume: getPurchaseUpdates");
		// Passing false asks only for updates since the previous request rather than the full
		// purchase history.
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {
		// set IapManager to "inactive" state
		iapManager.deactivate();
	}

	@Override
	public void onDestroy() {
		// Only drops the singleton reference; `iapManager` is deactivated in `onStop`, not here.
		instance = null;
	}

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
    }
    
    /**
     * Msg Handler
     */
    private NativeMsgHandler Handler_BuyCoins = new NativeMsgHandler("iap_buy_coins") {
		@Override
		public JSONObject onMessage(JSONObject json) throws JSONException {
			
			String sku = "";
			// Same index mapping as the Google Play handler: 0 is 60000k through 5 is 300k, and
			// any other index falls back to 300k.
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
			
			// Returns a request id at once; the outcome arrives later in `MyPurchasingListener`.
			// No lock is held, so repeated messages start repeated purchase requests.
			RequestId requestId = PurchasingService.purchase(sku);
			Log.d("", "onIAP_BuyCoins: requestId (" + requestId + ")");
			
			return null;
		}
	};

	private NativeMsgHandler Handler_BuyGems = new NativeMsgHandler("iap_buy_gems") {
		@Override
		public JSONObject onMessage(JSONObject json) throws JSONException {

			String sku = "";
			// Index 0 is 1000 gems through 5 for 10 gems, and any other value falls back to 1000
			// gems.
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

			RequestId requestId = PurchasingService.purchase(sku);
			Log.d("", "onIAP_BuyGems: requestId (" + requestId + ")");

			return null;
		}
	};
}
