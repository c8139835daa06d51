/*
 * Stand-in for the ad network behind AdsManager (an ad service, not rebuilt): records and prints
 * each interstitial it is asked to show.
 */
package com.adnetwork;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Interstitial {

    public static final List<String> shown = new ArrayList<>();

    public static void show(Activity activity, int placement) {
        String ad = "interstitial " + placement + " on " + activity.getLocalClassName();
        shown.add(ad);
        System.out.println("ad network: shows " + ad);
    }
}
