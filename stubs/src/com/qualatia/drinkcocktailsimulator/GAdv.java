/*
 * Stand-in for the interstitial ad service (the ad SDK is not rebuilt here). It shows no ad: it logs that the
 * interstitial ad was shown, so a run can see when MainActivity asks for one.
 */
package com.qualatia.drinkcocktailsimulator;

import android.app.Activity;
import android.util.Log;

public class GAdv {

    private static final String TAG = GAdv.class.getSimpleName();

    public GAdv(Activity activity) {
    }

    public void showAD(int num) {
        Log.i(TAG, "interstitial ad " + num + " shown");
    }
}
