/*
 * Shows an interstitial for a placement on the current Slots activity, through one instance
 * created on first use.
 */
package com.veldevik.ads;

import com.adnetwork.Interstitial;
import com.bigcasinoteam.slots.Slots;

public class AdsManager {

    private static AdsManager instance = null;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void onShowAds(int placement) {
        Interstitial.show(Slots.getInstance(), placement);
    }
}
