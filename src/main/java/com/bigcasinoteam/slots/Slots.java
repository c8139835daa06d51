/*
 * Hosts the game as the app's one activity and forwards each of its lifecycle calls, activity
 * results and back presses to the plugins registered with PluginManager. onCreate picks the
 * billing plugin by installer: an app installed by com.amazon.venezia gets IAPManager's instance,
 * and any other installer, or none, gets a new GooglePlayIab.
 */
package com.bigcasinoteam.slots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldevik.PluginManager;
import com.veldevik.iap.GooglePlayIab;
import com.veldevik.iap.IAPManager;
import com.veldevik.social.SocialManager;

public class Slots extends Activity {

    /**
     * AdsManager reaches the activity through this field; it is null until the first onCreate.
     */
    private static Slots instance;

    public static Slots getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Clears the plugins and handlers of any earlier activity instance before new ones
        // register, so a recreated activity doesn't dispatch to both sets.
        PluginManager.reset();
        PluginManager.registerPlugin(new SocialManager());
        // Null when the installer is unknown; the literal-first equals below then picks
        // GooglePlayIab.
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        PluginManager.registerPlugin("com.amazon.venezia".equals(installer)
                ? IAPManager.getInstance() : new GooglePlayIab());
        PluginManager.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.onResume();
    }

    @Override
    protected void onPause() {
        PluginManager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        PluginManager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        PluginManager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // super would finish the activity, so it runs only when no plugin consumed the press.
        if (!PluginManager.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
