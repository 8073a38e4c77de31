/*
 * Stand-in for the rewarded video ad service (the Unity Ads SDK is not rebuilt here). show() "plays" the ad, which
 * it only logs, and when it ends tells the callback, as the real ad does once it has been watched to the end.
 */
package com.qualatia.drinkcocktailsimulator;

import android.app.Activity;
import android.util.Log;

public class UnityAd {

    private static final String TAG = UnityAd.class.getSimpleName();
    private UnityAdCallback callback;

    public interface UnityAdCallback {
        void onOpenLock();
    }

    public UnityAd(Activity activity, boolean testMode) {
    }

    public void setCallback(UnityAdCallback callback) {
        this.callback = callback;
    }

    public void show() {
        Log.i(TAG, "rewarded ad played");
        if (callback != null) {
            callback.onOpenLock();
        }
    }
}
