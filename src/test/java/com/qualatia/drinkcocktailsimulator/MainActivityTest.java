/*
 * Drives MainActivity under Robolectric and checks each feature by what the screen shows, which
 * sounds play and what gets logged. setUp registers an accelerometer, gives every raw sound media
 * info, records each MediaPlayer created and pauses the Choreographer, then launches the activity.
 * Helpers tap, tilt and touch, then advance the main looper in 20 ms steps. Sound checks match
 * started players against raw resource URIs; ad and pour checks count lines under the log tags
 * GAdv, UnityAd and Tool.
 */
package com.qualatia.drinkcocktailsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.fpl.liquidfunpaint.Renderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Each job of the app, run from MainActivity's start as Robolectric hosts it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every shadow MediaPlayer created in a test, in creation order; none is removed, so playing()
     * must check each one's state.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private Sensor accelerometer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Adding this sensor to the SensorManager lets the activity register for it, and tilt()
        // sends its events to the registered listeners.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // Each R.raw field names one raw sound, so every sound gets info: 600000 ms long with no
        // prepare delay, which keeps a started sound playing through any test's idle time.
        for (Field field : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(source(field.getName()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // With the Choreographer paused, frame callbacks and animator steps run only as idle()
        // moves the looper clock.
        ShadowChoreographer.setPaused(true);
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private DataSource source(String raw) {
        int id = context.getResources().getIdentifier(raw, "raw", context.getPackageName());
        return DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id);
    }

    /**
     * True only if some recorded player is in STARTED state on that sound; paused or stopped
     * players do not count.
     */
    private boolean playing(String raw) {
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED && player.getDataSource().equals(source(raw))) {
                return true;
            }
        }
        return false;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        view(id).performClick();
        idle(20);
    }

    /**
     * Drink buttons have ids choose1, choose2 and so on, looked up by name: n = 4 finds
     * R.id.choose4.
     */
    private void tapDrink(int n) {
        tap(activity.getResources().getIdentifier("choose" + n, "id", activity.getPackageName()));
    }

    /**
     * Menu buttons are matched by their text, so every child of the menu must be a Button; each
     * child whose text matches is clicked.
     */
    private void tapMenu(int textId) {
        ViewGroup menu = (ViewGroup) view(R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((Button) menu.getChildAt(i)).getText().equals(activity.getString(textId))) {
                menu.getChildAt(i).performClick();
            }
        }
        idle(20);
    }

    private void start() {
        tapMenu(R.string.start);
    }

    private void back() {
        activity.onBackPressed();
        idle(20);
    }

    // Step the clock in small steps, so that animations get their frames :
    private void idle(int ms) {
        // Steps come in whole 20 ms slices and round up: 4200 gives 210 steps, and 30 gives two
        // steps, 40 ms in all.
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    // The tilt code reads the real clock and skips events under 100 ms apart :
    private void tilt(float x, float y) throws InterruptedException {
        Thread.sleep(120);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).build());
        idle(20);
    }

    // Upright, then a jolt 120 ms later :
    private void shake() throws InterruptedException {
        tilt(0, 0);
        tilt(0, 40);
    }

    private void touchWorld(int action, float x, float y) {
        // Coordinates are window pixels; dispatchTouchEvent routes the event through the view tree
        // to the view under x, y, and the event is recycled only after that call returns.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    @SuppressWarnings("unchecked")
    private List<AnimatorSet> fruitSets() throws ReflectiveOperationException {
        // Returns the activity's own private list by reflection, not a copy, so it changes as the
        // activity adds or clears sets.
        Field field = MainActivity.class.getDeclaredField("as");
        field.setAccessible(true);
        return (List<AnimatorSet>) field.get(activity);
    }

    /**
     * Messages in logging order; Tool, GAdv and UnityAd log under their simple class names.
     */
    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launchShowsFullscreenMenu() {
        assertTrue(shows(R.id.menu));
        assertFalse(shows(R.id.inner_layout));
        assertFalse(shows(R.id.popup));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void startShowsDrinksWithStoredUnlocksOpen() {
        // A stored "1" under "choose7" marks that drink unlocked before start(); drinks with
        // nothing stored, as choose3 and choose12, keep their lock shown.
        new SFun(context).setVar("choose7", "1");
        start();
        assertFalse(shows(R.id.menu));
        assertTrue(shows(R.id.inner_layout));
        assertFalse(shows(R.id.choose7_lock));
        assertTrue(shows(R.id.choose3_lock));
        assertTrue(shows(R.id.choose12_lock));
    }

    @Test
    public void moreGamesOpensMarketElseStorePage() {
        String market = "market://search?q=pub:sample_studio";
        String web = "http://play.google.com/store/search?q=pub:sample_studio";
        tapMenu(R.string.more_games);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(market, intent.getDataString());

        // No market app, a browser only :
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // checkActivities(true) makes startActivity throw when nothing resolves an intent; only
        // the web URI has a resolver, so the market intent fails and the web page is started
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapMenu(R.string.more_games);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void glassDrinkPoursWithFramesIceAndBubbles() {
        start();
        tapDrink(2);
        assertFalse(shows(R.id.inner_layout));
        assertTrue(shows(R.id.water_layout));
        assertFalse(shows(R.id.world));
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) view(R.id.waterup)).getDrawable();
        assertEquals(3, frames.getNumberOfFrames());
        assertEquals(R.drawable.c2, shadowOf(((ImageView) view(R.id.water)).getDrawable()).getCreatedFromResId());
        assertEquals(4, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        assertTrue(playing("cola"));
        // After 4200 ms of frames the liquid has risen by 70% of the screen height: a 1000-pixel
        // display expects -700, both sides truncated to int.
        idle(4200);
        assertTrue(((ViewGroup) view(R.id.bubble_layout)).getChildCount() > 0);
        assertEquals(-(int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7),
                (int) view(R.id.waterup_layout).getTranslationY());
    }

    @Test
    public void tiltDrinksAndShakeRefills() throws InterruptedException {
        start();
        tapDrink(1);
        idle(4200);
        float full = view(R.id.waterup_layout).getY();

        // A small tilt rotates the glass, but spills nothing :
        tilt(3, 0);
        // Rotation follows x: x = 3 gives 27 degrees.
        assertEquals(27f, view(R.id.waterup_layout).getRotation(), 0.01f);
        idle(1000);
        assertEquals(full, view(R.id.waterup_layout).getY(), 0.01f);

        // A tilt of 8 is enough to drink: the pouring-out sound starts and the level, a larger Y,
        // drops.
        tilt(8, 0);
        assertTrue(playing("water_out"));
        idle(1000);
        assertTrue(view(R.id.waterup_layout).getY() > full);

        // Upright again: the sip under way ends, then drinking pauses :
        tilt(0, 0);
        assertFalse(playing("water_out"));
        idle(1000);
        // Read a second after going upright, so that sip's drop is already included; the next
        // second must add none.
        float paused = view(R.id.waterup_layout).getY();
        idle(1000);
        assertEquals(paused, view(R.id.waterup_layout).getY(), 0.01f);

        // A shake before the glass is empty refills nothing :
        shake();
        idle(1000);
        assertEquals(paused, view(R.id.waterup_layout).getY(), 0.01f);

        // Eight seconds tilted empties the glass and shows the shake prompt.
        tilt(8, 0);
        idle(8000);
        assertTrue(shows(R.id.shake));

        // shake() goes upright, then jolts; the prompt hides at once and after 4200 ms the level
        // is back at full within 1 px.
        shake();
        assertFalse(shows(R.id.shake));
        idle(4200);
        assertEquals(full, view(R.id.waterup_layout).getY(), 1f);
    }

    @Test
    public void liquidDrinkPoursWhereTouchedInItsColour() throws InterruptedException {
        start();
        // Drink 4 starts locked: the first tap opens the popup, OK plays the rewarded ad that
        // unlocks it, and the second tap opens the particle world.
        tapDrink(4);
        tap(R.id.popup_ok);
        tapDrink(4);
        assertTrue(shows(R.id.world));
        assertTrue(shows(R.id.tap));
        assertFalse(shows(R.id.water_layout));

        // Each DOWN or MOVE adds one particle in the drink's colour and logs the running count,
        // while UP adds none, so two touches give counts 1 and 2.
        touchWorld(MotionEvent.ACTION_DOWN, 100, 200);
        assertFalse(shows(R.id.tap));
        assertTrue(playing("juce_in"));
        touchWorld(MotionEvent.ACTION_MOVE, 110, 210);
        touchWorld(MotionEvent.ACTION_UP, 110, 210);
        assertFalse(playing("juce_in"));
        int colour = context.getResources().getColor(R.color.choose4);
        assertEquals(List.of(String.format("poured #%08x at 100,200: 1 particles", colour),
                String.format("poured #%08x at 110,210: 2 particles", colour)), logs("Tool"));

        tilt(8, 0);
        assertTrue(playing("juce_out"));

        // Back empties the world :
        back();
        start();
        tapDrink(4);
        // Renderer is one shared instance, so a first touch logging 1 particle shows the world was
        // emptied; get(2) is the third Tool line.
        touchWorld(MotionEvent.ACTION_DOWN, 50, 60);
        assertTrue(logs("Tool").get(2).endsWith(": 1 particles"));
    }

    @Test
    public void lockedDrinkOpensByRewardedAd() {
        start();
        tapDrink(4);
        assertTrue(shows(R.id.popup));
        tap(R.id.popup_close);
        assertFalse(shows(R.id.popup));
        assertTrue(shows(R.id.choose4_lock));
        assertTrue(shows(R.id.inner_layout));

        tapDrink(4);
        // OK shows the rewarded ad once; its callback hides the lock and stores "1" under
        // "choose4".
        tap(R.id.popup_ok);
        assertFalse(shows(R.id.popup));
        assertEquals(1, logs("UnityAd").size());
        assertFalse(shows(R.id.choose4_lock));
        assertEquals("1", new SFun(context).getVar("choose4"));

        // A restart keeps it open, and it plays :
        controller.pause().stop().destroy();
        launch();
        start();
        assertFalse(shows(R.id.choose4_lock));
        tapDrink(4);
        assertFalse(shows(R.id.popup));
        assertTrue(shows(R.id.world));
    }

    @Test
    public void backReturnsToMenuThenCloses() throws ReflectiveOperationException {
        start();
        back();
        assertTrue(shows(R.id.menu));
        assertFalse(shows(R.id.inner_layout));

        start();
        tapDrink(6);
        idle(7200);
        assertTrue(playing("cocktail"));

        // Each fruit's moves start over with the same three animators :
        List<AnimatorSet> fruits = new ArrayList<AnimatorSet>(fruitSets());
        assertEquals(4, fruits.size());
        for (AnimatorSet fruit : fruits) {
            assertEquals(3, fruit.getChildAnimations().size());
            assertTrue(fruit.isStarted());
        }
        back();
        // Back stops every set, empties the list, removes fruit and bubble views, stops the sound
        // and shows the menu.
        for (AnimatorSet fruit : fruits) {
            assertFalse(fruit.isStarted());
        }
        assertTrue(fruitSets().isEmpty());
        assertTrue(shows(R.id.menu));
        assertFalse(shows(R.id.water_layout));
        assertEquals(0, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        assertEquals(0, ((ViewGroup) view(R.id.bubble_layout)).getChildCount());
        assertFalse(playing("cocktail"));

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialOnEverySecondScreenChange() {
        // Counting screen changes: start is the 1st, the drink the 2nd (ad 1), back the 3rd (no
        // ad), start again the 4th (ad 2).
        start();
        assertEquals(0, logs("GAdv").size());
        tapDrink(1);
        assertEquals(1, logs("GAdv").size());
        back();
        assertEquals(1, logs("GAdv").size());
        start();
        assertEquals(2, logs("GAdv").size());
    }

    @Test
    public void pauseStopsSoundAndResumeRestartsRenderer() {
        start();
        tapDrink(5);
        assertTrue(playing("milk"));
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Pausing stops the sound and unregisters the activity from every sensor.
        controller.pause();
        assertFalse(playing("milk"));
        assertFalse(shadowOf(sensors).hasListener(activity));
        // Renderer is one instance shared by all tests; resume writes -10000 over the 5 rather
        // than adding to it, and registers again for the accelerometer.
        Renderer.getInstance().totalFrames = 5;
        controller.resume();
        assertEquals(-10000, Renderer.getInstance().totalFrames);
        assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
    }
}
