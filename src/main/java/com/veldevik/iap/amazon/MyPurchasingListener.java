/*
 * Receives the Amazon purchasing SDK's answers and passes the successful ones on to an IapManager.
 * User data goes first, then each receipt, so a receipt's sku is looked up with the same
 * response's marketplace. Unsuccessful answers and product data are only logged. Each callback
 * logs once under its tag before anything else, and SlotsLauncher counts those entries as the
 * SDK's answers.
 */
package com.veldevik.iap.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

public class MyPurchasingListener implements PurchasingListener {

    private static final String TAG = "MyPurchasingListener";

    private final IapManager iapManager;

    public MyPurchasingListener(IapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.d(TAG, "onUserDataResponse: " + response);
        // A failed user data request keeps the previous user data.
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setUserData(response.getUserData());
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.d(TAG, "onProductDataResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            Log.d(TAG, "skus: " + response.getProductData().keySet() + ", unavailable: " + response.getUnavailableSkus());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(TAG, "onPurchaseResponse: " + response);
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setUserData(response.getUserData());
            iapManager.handleReceipt(response.getReceipt());
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.d(TAG, "onPurchaseUpdatesResponse: " + response);
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            iapManager.setUserData(response.getUserData());
            for (Receipt receipt : response.getReceipts()) {
                iapManager.handleReceipt(receipt);
            }
            // Asks for the next page without a reset; its answer comes back here, so paging
            // repeats until a response has no more.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
