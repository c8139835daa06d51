package com.veldevik;

import android.content.Intent;

/** A part of the app that gets the activity's calls; it consumes the back press by returning true. */
public interface Plugin {

    String getName();

    void onCreate();

    void onStart();

    void onPause();

    void onResume();

    void onStop();

    void onDestroy();

    /**
     * True ends the loop, so later plugins and the activity never see the press.
     */
    boolean onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
