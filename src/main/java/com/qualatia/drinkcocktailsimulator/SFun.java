/*
 * Keeps string values by key in the app-private SharedPreferences file "SFun", and turns colour
 * resource ids into colour values through the Context given at construction.
 */
package com.qualatia.drinkcocktailsimulator;

import android.content.Context;
import android.content.SharedPreferences;

public class SFun {

    private Context context;
    private SharedPreferences preferences;

    public SFun(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("SFun", Context.MODE_PRIVATE);
    }

    // Stored value, "" when never set :
    public String getVar(String key) {
        return preferences.getString(key, "");
    }

    public void setVar(String key, String value) {
        // apply() writes to disk later, but a following getVar already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    // Colour value of a colour resource :
    public int getColorId(int colorId) {
        return context.getResources().getColor(colorId);
    }
}
