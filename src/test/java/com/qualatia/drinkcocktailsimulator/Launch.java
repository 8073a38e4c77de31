package com.qualatia.drinkcocktailsimulator;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: builds MainActivity in Robolectric, as a phone opens the app, and prints which screen shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = "choose";
        // The menu wins; with no menu and no drink list, a drink is playing.
        if (activity.findViewById(R.id.menu).getVisibility() == View.VISIBLE) {
            screen = "main menu";
        } else if (activity.findViewById(R.id.inner_layout).getVisibility() != View.VISIBLE) {
            screen = "play";
        }
        // This only prints, so the test fails only if the launch itself throws.
        System.out.println("Drink Cocktail Simulator shows: " + screen);
    }
}
