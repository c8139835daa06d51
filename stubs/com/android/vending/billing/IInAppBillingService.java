/*
 * Stand-in for Google's AIDL interface of the Play Store's billing service, version 3, which no
 * registry serves: the calls IabHelper makes.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // Casts the binder as it is; generated AIDL code wraps a remote binder in a proxy.
            return (IInAppBillingService) binder; // a service in this process is its own binder
        }
    }
}
