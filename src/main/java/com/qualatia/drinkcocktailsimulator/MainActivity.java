/*
 * Runs a drink-pouring game in one activity whose three screens (start menu, drink picker and
 * play) are swapped by posting to a handler through showScreen, which also counts screen changes
 * to decide when to show an ad. For drinks listed in liquidM the play screen shows a GLSurfaceView
 * and passes touches to the LiquidFun Controller. For every other drink it shows framed images
 * inside waterup_layout that rise over 4 s, then tilt with the accelerometer and step downward
 * while the phone is tipped past 5 m/s² on x. Once the layout has sunk 30% of the screen height
 * below its start, a shake above SHAKE_THRESHOLD refills it. The flags mainScreen, startWater,
 * startAnim, runAnim and endGame are shared between the sensor callback and the handler runnables,
 * and showStart resets them all.
 */
package com.qualatia.drinkcocktailsimulator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.fpl.liquidfunpaint.Controller;
import com.google.fpl.liquidfunpaint.Renderer;
import com.google.fpl.liquidfunpaint.tool.Tool;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the sensor listener to drive tilting, pouring and shaking, and the ad callback whose
 * onOpenLock unlocks the drink picked last.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener, UnityAd.UnityAdCallback {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Compared against the scaled acceleration change computed in onSensorChanged, not against a
     * raw sensor value.
     */
    private static final int SHAKE_THRESHOLD = 800;
    private Controller mController;
    private GLSurfaceView mWorldView;
    private GAdv adv;
    private int displayH, displayW, fruitSize;
    /**
     * Index 1..12 of the selected drink. It picks resource names such as "c3_1", the sounds and
     * the membership checks below.
     */
    private int choose = 1;
    /**
     * True until the picker is first shown; the start position of waterup_layout is recorded only
     * on that first visit.
     */
    private boolean startGame = true;
    private AnimationDrawable animationUp;
    /**
     * startX and startY are the rest position of waterup_layout, taken once in showSelect. endY is
     * its Y after the rise animation ends.
     */
    private int startX, startY, endY;
    /**
     * Last accelerometer reading, used to measure how much the total changed since the previous
     * accepted sample.
     */
    private float last_sensor_x = 0;
    private float last_sensor_y = 0;
    private float last_sensor_z = 0;
    /**
     * Time of the last accepted sample in ms. It starts at 0, so the first sample always passes
     * the 100 ms throttle.
     */
    private long lastUpdate = 0;
    private ObjectAnimator waterAnim;
    /**
     * True while the start menu is in front; sensor handling and bubble rescheduling are skipped
     * then.
     */
    private boolean mainScreen = true;
    /**
     * startAnim allows a new pour step chain to begin, which stops two chains running at once.
     * runAnim says the phone is tipped far enough to keep pouring. startWater is set after the
     * rise animation ends and enables tilt pouring.
     */
    private boolean startAnim = false;
    private boolean runAnim = false;
    private boolean startWater = false;
    private ObjectAnimator waterAnimStart;
    /**
     * Number of pour steps taken since the rise ended; each step moves the target further down.
     */
    private int countAnim = 0;
    private ObjectAnimator bubbleAnim;
    /**
     * Set once the glass is poured out. Only then does a shake trigger a refill.
     */
    private boolean endGame = false;
    private MediaPlayer sound, sound_out;
    /**
     * Drinks drawn with the LiquidFun particle view instead of images.
     */
    private int[] liquidM = new int[]{4, 7, 8, 10};
    /**
     * Drinks whose floating fruit or ice images are animated.
     */
    private int[] fruitM = new int[]{2, 3, 6, 11};
    /**
     * Drinks that are locked until their stored "choose<n>" value is "1"; the same six have lock
     * icons in updateViews.
     */
    private int[] blockM = new int[]{3, 4, 7, 8, 10, 12};
    /**
     * Drinks that spawn rising bubbles.
     */
    private int[] bubbleM = new int[]{1, 2, 6, 9, 12};
    /**
     * Runs the screen-switch runnables. showScreen clears it before each post, so only the latest
     * switch is pending.
     */
    private Handler hdl = new Handler();
    private Runnable run;
    private int countGames = 0;
    private RelativeLayout fruitLayout;
    /**
     * All running fruit animator sets, kept so showStart can drop their restart listeners and
     * cancel them.
     */
    private ArrayList<AnimatorSet> as = new ArrayList<AnimatorSet>();
    private SFun sFun;
    /**
     * Blinking alpha animation for the shake hint.
     */
    private AlphaAnimation aa;
    private UnityAd unityAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No Title bar :
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fullscreen :
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Keep screen on :
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The no-title and fullscreen requests come before super.onCreate and setContentView
        // because window features must be requested before the content is set.
        super.onCreate(savedInstanceState);

        // Native libraries are loaded before any LiquidFun Renderer or Controller object is
        // created below.
        System.loadLibrary("liquidfun");
        System.loadLibrary("liquidfun_jni");

        setContentView(R.layout.activity_main);

        adv = new GAdv(this);

        sFun = new SFun(MainActivity.this);

        // setCallback(this) registers this activity so the ad object can call onOpenLock.
        unityAd = new UnityAd(this, false);
        unityAd.setCallback(this);

        // Sensors :
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered here and again in every onResume, and unregistered in
        // onPause.
        Sensor senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Set displays width and height :
        setSizes();

        // Set cocktail listeners (1-12) :
        for (int i = 1; i <= 12; i++) {

            // getIdentifier returns 0 when no such id exists, so views choose1 through choose12
            // must all be in the layout.
            int chooseId = getResources().getIdentifier("choose" + i, "id", getPackageName());
            final int finalI = i;
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // choose is stored before the lock check so that onOpenLock, called after the
                    // ad, unlocks this drink. Drink 5, for example, is not in blockM and goes
                    // straight to the play screen.
                    choose = finalI;
                    // A drink shows the unlock popup only when it is in blockM and its stored
                    // value is not "1"; otherwise it goes straight to the play screen.
                    if (checkBlock(finalI) && !sFun.getVar("choose" + finalI).equals("1")) {
                        findViewById(R.id.popup).setVisibility(View.VISIBLE);
                    } else {
                        setChoose();
                    }

                }
            });
        }

        // Dummy listeners :
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // These empty listeners (menu, choose_layout, water_layout, popup) make each overlay
        // clickable, so taps on it are consumed there instead of reaching views underneath.
        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.water_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Popup buttons listeners :
        findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
                // Only shows the ad; the unlock itself happens later in onOpenLock.
                unityAd.show();
            }
        });

        // Blinking animation :
        aa = new AlphaAnimation(0.5f, 1.0f);
        // Fades between 50% and full opacity every 300 ms, reversing forever until clearAnimation
        // is called on the hint.
        aa.setDuration(300);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);

        // Load LiquidFun renderer :
        Renderer renderer = Renderer.getInstance();
        // The renderer is a shared singleton; showStart resets the same instance between games.
        Renderer.getInstance().init(MainActivity.this);

        mController = new Controller(this);
        mWorldView = findViewById(R.id.world);
        mWorldView.setEGLContextClientVersion(2);
        // Asks for 8-bit RGBA with a 16-bit depth buffer and no stencil. The alpha channel and the
        // TRANSLUCENT format let the views behind the GL surface show through.
        mWorldView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        mWorldView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Asks the view to keep its EGL context across onPause so it does not have to be rebuilt
        // on resume.
        mWorldView.setPreserveEGLContextOnPause(true);

        mWorldView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press starts the pour sound for the current drink and hides the tap
                        // hint; release pauses and releases the players through stopMusic.
                        startMusic();
                        findViewById(R.id.tap).setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        stopMusic();
                        break;
                }
                // Every touch event is still forwarded to the Controller, which draws with the
                // current tool.
                return mController.onTouch(v, event);
            }
        });
        mWorldView.setRenderer(renderer);
        // The simulation is started once here, then the world and controller are cleared so play
        // begins empty.
        renderer.startSimulation();
        Renderer.getInstance().reset();
        mController.reset();

        fruitLayout = findViewById(R.id.fruit_layout);

        // One radial gradient is used as the background of both the menu and the inner layout. Its
        // radius scales with width, for example 0.9 × 1080 = 972 px.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.parseColor("#d13f2b"), Color.parseColor("#d69b53")});
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setGradientRadius(displayW * 0.9f);
        findViewById(R.id.menu).setBackgroundDrawable(g);
        findViewById(R.id.inner_layout).setBackgroundDrawable(g);
    }

    private void setSizes() {
        // Stores the screen size in pixels; all later positions and sizes are derived from
        // displayW and displayH.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        // Full height (ratio) :
        BitmapDrawable bd3 = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.c1_1);
        // Aspect ratio of the first drink image, height over width. For example a 1000×1500 image
        // gives 1.5.
        float ratio3 = ((float) bd3.getBitmap().getHeight() / (float) bd3.getBitmap().getWidth());
        RelativeLayout.LayoutParams waterup_lp = (RelativeLayout.LayoutParams) findViewById(R.id.waterup).getLayoutParams();
        // The image view height is the screen height times that ratio, for example 1920 × 1.5 =
        // 2880 px.
        waterup_lp.height = (int) (displayH * ratio3);
        findViewById(R.id.waterup).setLayoutParams(waterup_lp);

        // Set back panel to half of screen :
        RelativeLayout.LayoutParams waterup_back = (RelativeLayout.LayoutParams) findViewById(R.id.waterup_back).getLayoutParams();
        // With the same numbers the back panel gets a bottom margin of 2880 / 2 = 1440 px.
        waterup_back.bottomMargin = (int) (displayH * ratio3 / 2f);
        findViewById(R.id.waterup_back).setLayoutParams(waterup_back);

        // Set overflow width and height :
        FrameLayout.LayoutParams waterup_layout = (FrameLayout.LayoutParams) findViewById(R.id.waterup_layout).getLayoutParams();
        // A square three screens high (5760 px for a 1920 px screen) so that tilting
        // waterup_layout by up to 63° does not clip its content. fruitSize below is 40% of the
        // width, for example 432 px on a 1080 px screen.
        waterup_layout.width = displayH * 3;
        waterup_layout.height = displayH * 3;
        findViewById(R.id.waterup_layout).setLayoutParams(waterup_layout);

        // Calculate the size of the fruit images :
        fruitSize = (int) (0.4 * displayW);
    }

    private void showScreen(final int i) {

        // The ad counter advances on every screen change, including going back to the menu.
        showAd();

        // Drops any switch that has not run yet, so fast repeated taps only apply the latest
        // screen.
        hdl.removeCallbacksAndMessages(null);
        // 0 is the start menu, 1 the picker, 2 play; any other value changes nothing.
        run = new Runnable() {
            public void run() {
                switch (i) {
                    case 0:
                        showStart();
                        break;
                    case 1:
                        showSelect();
                        break;
                    case 2:
                        showPlay();
                        break;
                }
            }
        };
        // Posted rather than run directly, so the switch happens after the current click or back
        // event returns.
        hdl.post(run);
    }

    private void showStart() {
        // Show menu, hide inner window (choose and play) :
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();
        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);

        // Hide tap text :
        findViewById(R.id.tap).setVisibility(View.INVISIBLE);

        // Stop all animations and reset values :
        stopMusic();
        // Each animator is null until its first game, hence the checks.
        if (waterAnimStart != null) waterAnimStart.cancel();
        if (waterAnim != null) waterAnim.cancel();
        if (bubbleAnim != null) bubbleAnim.cancel();
        if (animationUp != null && animationUp.isRunning()) animationUp.stop();
        // Clears view animations on the fruit images before the views themselves are removed
        // below.
        for (int i = 0; i < fruitLayout.getChildCount(); i++) {
            View nextChild = fruitLayout.getChildAt(i);
            nextChild.clearAnimation();
        }
        // Listeners are removed before cancel, because each fruit set's end listener restarts the
        // set and cancel also triggers the end callback.
        for (AnimatorSet as_fruit : as) {
            as_fruit.removeAllListeners();
            as_fruit.cancel();
        }
        as.clear();
        // Puts waterup_layout back at the rest position recorded in showSelect.
        findViewById(R.id.waterup_layout).setX(startX);
        findViewById(R.id.waterup_layout).setY(startY);
        ((RelativeLayout) findViewById(R.id.bubble_layout)).removeAllViews();
        fruitLayout.removeAllViews();

        // Stops pending pour steps and bubble spawns. Without this they would keep posting
        // themselves after leaving play.
        animH.removeCallbacks(animR);
        bubbleH.removeCallbacks(bubbleR);
        // Resetting these flags stops the sensor callback from tilting, pouring or refilling until
        // the next game starts.
        mainScreen = true;
        startWater = false;
        endGame = false;
        startAnim = false;
        runAnim = false;
        countAnim = 0;
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);

        // Remove liquidFun objects :
        Renderer.getInstance().reset();
        mController.reset();
        mController.setTool(null);

        // Hide intermediate layers :
        mWorldView.setVisibility(View.INVISIBLE);
        // Both play layers are hidden; showPlay shows one of them again.
        findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);

    }

    private void showSelect() {
        // Show inner window, hide start screen :
        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);

        // Show drinks locks /. open :
        updateViews();

        // The Y recorded here is the baseline for the 30% emptied threshold and for restoring the
        // glass in showStart. It is taken only on the first visit, before any pour has moved the
        // view.
        if (startGame) {
            startGame = false;
            startX = (int) findViewById(R.id.waterup_layout).getX();
            startY = (int) findViewById(R.id.waterup_layout).getY();
        }
    }

    private void showPlay() {
        // Drinks outside liquidM (1, 2, 3, 5, 6, 9, 11, 12) use the image glass; the rest use the
        // particle view.
        if (!checkLiquid(choose)) {

            // Images :
            findViewById(R.id.water_layout).setVisibility(View.VISIBLE);
            mWorldView.setVisibility(View.INVISIBLE);
            findViewById(R.id.tap).setVisibility(View.INVISIBLE);
            // Each image drink needs drawables named c<n>_1, c<n>_2, c<n>_3 and c<n>.
            int choosedIdBgUp = getResources().getIdentifier("c" + choose + "_1", "drawable", getPackageName());
            int choosedIdBgUp2 = getResources().getIdentifier("c" + choose + "_2", "drawable", getPackageName());
            int choosedIdBgUp3 = getResources().getIdentifier("c" + choose + "_3", "drawable", getPackageName());

            Bitmap d = BitmapFactory.decodeResource(getResources(), choosedIdBgUp);
            // Scales the first frame to screen width while keeping its aspect, for example
            // 1000×1500 on 1080 px gives 1080×1620. The other two frames get the same size even if
            // their own aspect differs.
            int nh = (int) (d.getHeight() * (displayW * 1.0f / d.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(d, displayW, nh, true);

            Bitmap d2 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp2);
            Bitmap scaled2 = Bitmap.createScaledBitmap(d2, displayW, nh, true);

            Bitmap d3 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp3);
            Bitmap scaled3 = Bitmap.createScaledBitmap(d3, displayW, nh, true);

            // The three frames loop forever, 200 ms each, giving a 600 ms cycle.
            animationUp = new AnimationDrawable();
            animationUp.setOneShot(false);
            BitmapDrawable frame = new BitmapDrawable(scaled);
            BitmapDrawable frame2 = new BitmapDrawable(scaled2);
            BitmapDrawable frame3 = new BitmapDrawable(scaled3);
            animationUp.addFrame(frame, 200);
            animationUp.addFrame(frame2, 200);
            animationUp.addFrame(frame3, 200);
            animationUp.start();

            ((ImageView) findViewById(R.id.waterup)).setImageDrawable(animationUp);

            // The static image for this drink goes into the separate water view.
            int choosedIdBg = getResources().getIdentifier("c" + choose, "drawable", getPackageName());
            ((ImageView) findViewById(R.id.water)).setImageResource(choosedIdBg);

            // Bubbles :
            if (checkBubble(choose)) {
                // A delay of 0 starts the bubble chain at once; it keeps rescheduling itself every
                // 300 ms while not on the menu.
                bubbleH.postDelayed(bubbleR, 0);
            }

            // Fruits :
            ArrayList<Integer> imgIds = new ArrayList<Integer>();
            // Drinks 2 and 6 get four ice images, 3 gets five fruit images and 11 gets two. These
            // are exactly the fruitM drinks, so every image added here is animated.
            if (choose == 2) {
                imgIds.add(R.drawable.ice_0);
                imgIds.add(R.drawable.ice_1);
                imgIds.add(R.drawable.ice_2);
                imgIds.add(R.drawable.ice_3);
            } else if (choose == 6) {
                imgIds.add(R.drawable.ice_0);
                imgIds.add(R.drawable.ice_1);
                imgIds.add(R.drawable.ice_2);
                imgIds.add(R.drawable.ice_3);
            } else if (choose == 3) {
                imgIds.add(R.drawable.kivi);
                imgIds.add(R.drawable.grep);
                imgIds.add(R.drawable.ejiv_0);
                imgIds.add(R.drawable.lemon);
                imgIds.add(R.drawable.choose_8_cherry);
            } else if (choose == 11) {
                imgIds.add(R.drawable.ejiv_0);
                imgIds.add(R.drawable.ejiv_1);
            }
            // Each image is a fruitSize square added to fruitLayout; fruitAnim then moves them.
            for (int i = 0; i < imgIds.size(); i++) {
                final ImageView iv = new ImageView(this);
                iv.setLayoutParams(new RelativeLayout.LayoutParams(fruitSize, fruitSize));
                iv.setImageResource(imgIds.get(i));
                fruitLayout.addView(iv);
            }

            // fruitAnim animates every child of fruitLayout, so it must run after the images are
            // added.
            if (checkFruit(choose)) {
                fruitAnim();
            }

            // Move liquid up :
            startAnimStart();

        } else {
            // Particle drinks: the water tool gets the drink's colour, and touches pour particles
            // instead of tilting an image.
            findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);
            mWorldView.setVisibility(View.VISIBLE);
            findViewById(R.id.tap).setVisibility(View.VISIBLE);
            // Only drinks 4, 7, 8 and 10, the whole of liquidM, set a colour; setColor changes the
            // shared WATER tool, so the last drink's colour stays until another is chosen.
            if (choose == 4) {
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose4));
            }
            if (choose == 7) {
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose7));
            }
            if (choose == 8) {
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose8));
            }
            if (choose == 10) {
                Tool.getTool(Tool.ToolType.WATER).setColor(sFun.getColorId(R.color.choose10));
            }
            // Selecting the tool is what lets Controller.onTouch draw water.
            mController.setTool(Tool.ToolType.WATER);
        }

        // Clearing mainScreen enables the sensor handling and lets bubbles reschedule.
        mainScreen = false;

        findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Takes a View so it matches the click-handler signature; it moves to the drink picker.
     */
    public void startGame(View v) {
        showScreen(1);
    }

    private void showAd() {
        // countGames starts at 0, so the first change shows no ad, the second does, and so on for
        // every odd count.
        if (countGames % 2 != 0) {
            adv.showAD(0);
        }
        countGames++;
    }

    public void moreGames(View v) {
        // Tries the store app's market: scheme first. If no activity handles it, it falls back to
        // the store's web search URL.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:sample_studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:sample_studio")));
        }
    }

    /**
     * Moves to the play screen for the current choose value.
     */
    private void setChoose() {
        showScreen(2);
    }

    private void startAnim() {
        // The flag is cleared before posting, so repeated tilt samples start only one step chain.
        // animR sets it again when its chain stops.
        if (startAnim) {
            startAnim = false;

            // Pouring starts only while the glass is still above the emptied line at startY + 30%
            // of the screen height.
            if (findViewById(R.id.waterup_layout).getY() < startY + displayH * 0.3) {
                startMusicOut();
                animH.postDelayed(animR, 0);
            }
        }
    }

    Handler animH = new Handler();
    Runnable animR = new Runnable() {
        @Override
        public void run() {
            // countAnim keeps growing across pauses, so resuming a pour continues from the last
            // step instead of from the top.
            countAnim++;

            // Step size per call. For example, with displayH 1920 the rise leaves endY 1344 px
            // above startY, (int) 57.6 is 57 and the integer division -1344 / 57 gives -23. Each
            // step then targets 23 px lower, reaching the emptied line at startY + 576 after about
            // 84 steps.
            float ctH = (endY - startY) / (int) (displayH * 0.03);
            // Animates from the current Y to the new target over 200 ms, the same as the repeat
            // delay, so steps join into a steady motion.
            waterAnim = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "y", (int) (endY - countAnim * ctH));
            waterAnim.setDuration(200);
            waterAnim.setInterpolator(new LinearInterpolator());
            waterAnim.start();

            // Keeps stepping every 200 ms while the phone stays tipped and the glass is not yet
            // empty; otherwise it stops and sets startAnim so the next tilt can resume.
            if (runAnim == true && findViewById(R.id.waterup_layout).getY() < startY + displayH * 0.3) {
                animH.postDelayed(animR, 200);
            } else {
                startAnim = true;
            }

            // Checked on the current Y, not the target. Once past the line the game waits for a
            // shake, and the hint is only started if it is not already showing.
            if (findViewById(R.id.waterup_layout).getY() >= startY + displayH * 0.3) {
                endGame = true;
                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake).clearAnimation();
                    findViewById(R.id.shake).startAnimation(aa);
                }
            }
        }
    };

    private void startAnimStart() {
        // Hides the shake hint and restarts the pour sound. stopMusic releases both players so
        // startMusic creates a fresh one for the current drink.
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);
        stopMusic();
        startMusic();
        // Raises the glass by 70% of the screen height over 4 s. translationY is absolute, so a
        // refill after pouring also returns it to that same raised spot.
        waterAnimStart = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "translationY", -(float) (displayH * 0.7));
        waterAnimStart.setDuration(4000);
        waterAnimStart.setInterpolator(new AccelerateDecelerateInterpolator());
        waterAnimStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only after the rise ends does tilting pour: endY is captured as the top for step
                // targets, and the step count restarts.
                endY = (int) findViewById(R.id.waterup_layout).getY();
                startWater = true;
                startAnim = true;
                countAnim = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        waterAnimStart.start();
    }

    private void fruitAnim() {

        // Each fruit image gets its own endless random drift.
        for (int i = 0; i < fruitLayout.getChildCount(); i++) {

            final View nextChild = fruitLayout.getChildAt(i);

            final AnimatorSet as_fruit = new AnimatorSet();
            // Each image gets a random rotation of 0 to 359°, an x from 0 to displayW - fruitSize,
            // and a y in the lower two thirds. For example with 1080×1920 and fruitSize 432, x is
            // below 648 and y is 640 to 1487.
            as_fruit.playTogether(
                    ObjectAnimator.ofFloat(nextChild, "rotation", new Random().nextInt(360)),
                    ObjectAnimator.ofFloat(nextChild, "x", new Random().nextInt(displayW - fruitSize)),
                    ObjectAnimator.ofFloat(nextChild, "y", new Random().nextInt(displayH * 2 / 3 - fruitSize) + displayH / 3));
            // Each leg lasts 6000 to 6999 ms.
            as_fruit.setDuration((new Random().nextInt(1000)) + 6000);
            as_fruit.setInterpolator(new LinearInterpolator());
            as_fruit.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The child animators keep the playTogether order (rotation, x, y). Each leg
                    // restarts from the image's current values toward new random targets, so the
                    // drift never ends until showStart removes this listener.
                    ArrayList<Animator> moves = as_fruit.getChildAnimations();
                    ((ObjectAnimator) moves.get(0)).setFloatValues(nextChild.getRotation(), new Random().nextInt(360));
                    ((ObjectAnimator) moves.get(1)).setFloatValues(nextChild.getX(), new Random().nextInt(displayW - fruitSize));
                    ((ObjectAnimator) moves.get(2)).setFloatValues(nextChild.getY(), new Random().nextInt(displayH * 2 / 3 - fruitSize) + displayH / 3);
                    as_fruit.setDuration((new Random().nextInt(1000)) + 6000);
                    as_fruit.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            as_fruit.start();

            // Kept so showStart can cancel every set.
            as.add(as_fruit);
        }
    }

    Handler bubbleH = new Handler();
    Runnable bubbleR = new Runnable() {
        @Override
        public void run() {
            final ImageView bb = new ImageView(MainActivity.this);

            int imageResource = 0;
            // Picks one of four bubble images at random.
            int rndInt = new Random().nextInt(4);
            switch (rndInt) {
                case 0:
                    imageResource = R.drawable.bubble1;
                    break;
                case 1:
                    imageResource = R.drawable.bubble2;
                    break;
                case 2:
                    imageResource = R.drawable.bubble3;
                    break;
                case 3:
                    imageResource = R.drawable.bubble4;
                    break;
                case 4:
                    imageResource = R.drawable.bubble5;
                    break;
            }
            bb.setImageResource(imageResource);

            // A square bubble 7% of the screen height, for example 134 px at 1920.
            RelativeLayout.LayoutParams bb_lp = new RelativeLayout.LayoutParams((int) (displayH * 0.07), (int) (displayH * 0.07));
            bb.setLayoutParams(bb_lp);

            // ri is 1 to 6, so the x start is displayW divided by it, for example 1080 / 4 = 270
            // px.
            int ri = new Random().nextInt(6) + 1;

            float startX = displayW / ri - bb.getWidth();
            bb.setX(startX);
            bb.setY(displayH + bb.getHeight());
            ((RelativeLayout) findViewById(R.id.bubble_layout)).addView(bb);

            // The bubble is placed below the screen edge, then its translationY animates to 0 over
            // 1 s, raising it to its layout position. It is removed from the layout when the
            // animation ends.
            bubbleAnim = ObjectAnimator.ofFloat(bb, "translationY", 0);
            bubbleAnim.setDuration(1000);
            bubbleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bubbleAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((RelativeLayout) findViewById(R.id.bubble_layout)).removeView(bb);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            bubbleAnim.start();

            // Bubbles keep spawning every 300 ms until mainScreen is set again; showStart also
            // removes the pending callback.
            if (mainScreen != true) {
                bubbleH.postDelayed(bubbleR, 300);
            }
        }
    };

    private void startMusic() {
        // The player is created once per drink and reused until stopMusic releases it.
        // MediaPlayer.create can return null, hence the checks.
        if (sound == null) {
            if (choose == 1) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.water);
            } else if (choose == 2) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.cola);
            } else if (choose == 3) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.coc_in);
            } else if (choose == 4) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.juce_in);
            } else if (choose == 5) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.milk);
            } else if (choose == 6) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.cocktail);
            } else if (choose == 7) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.lim_in);
            } else if (choose == 8) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.coc_in);
            } else if (choose == 9) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.water);
            } else if (choose == 10) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.green_gas_in);
            } else if (choose == 11) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.pomegranate_in);
            } else if (choose == 12) {
                sound = MediaPlayer.create(MainActivity.this, R.raw.green_gas_in);
            }
        }
        // Restarts from the beginning on every call; this sound does not loop.
        if (sound != null) {
            sound.seekTo(0);
            sound.start();
        }

    }

    private void startMusicOut() {
        if (sound_out == null) {
            if (choose == 1) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.water_out);
            } else if (choose == 2) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.cola_out);
            } else if (choose == 3) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.coc_out);
            } else if (choose == 4) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.juce_out);
            } else if (choose == 5) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.milk_out);
            } else if (choose == 6) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.cocktail_out);
            } else if (choose == 7) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.lim_out);
            } else if (choose == 8) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.coc_out);
            } else if (choose == 9) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.water_out);
            } else if (choose == 10) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.green_gas_out);
            } else if (choose == 11) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.pomegranate_out);
            } else if (choose == 12) {
                sound_out = MediaPlayer.create(MainActivity.this, R.raw.green_gas_out);
            }
            // The pouring-out sound loops until the tilt drops below the threshold or stopMusic
            // runs.
            if (sound_out != null) {
                sound_out.setLooping(true);
            }
        }
        if (sound_out != null) {
            sound_out.seekTo(0);
            sound_out.start();
        }

    }

    private void stopMusic() {
        if (sound != null && sound.isPlaying()) {
            sound.pause();
        }
        // Releasing and nulling both players makes the next start create players for whatever
        // drink is then chosen.
        if (sound != null) {
            sound.release();
            sound = null;
        }

        if (sound_out != null && sound_out.isPlaying()) {
            sound_out.pause();
        }
        if (sound_out != null) {
            sound_out.release();
            sound_out = null;
        }
    }

    /**
     * Linear membership test; checkFruit, checkBlock and checkBubble below work the same way on
     * their own arrays.
     */
    private boolean checkLiquid(int num) {
        for (int i = 0; i < liquidM.length; i++) {
            if (num == liquidM[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean checkFruit(int num) {
        for (int i = 0; i < fruitM.length; i++) {
            if (num == fruitM[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean checkBlock(int num) {
        for (int i = 0; i < blockM.length; i++) {
            if (num == blockM[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean checkBubble(int num) {
        for (int i = 0; i < bubbleM.length; i++) {
            if (num == bubbleM[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        // Ignored on the start menu, so tilting there has no effect.
        if (mainScreen != true) {

            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long curTime = System.currentTimeMillis();
                // Samples are taken at most about every 100 ms. Right after launch lastUpdate is
                // 0, so diffTime is huge and that first speed is near 0.
                if ((curTime - lastUpdate) > 100) {
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;

                    float sensor_x = sensorEvent.values[0];
                    float sensor_y = sensorEvent.values[1];
                    float sensor_z = sensorEvent.values[2];

                    if (!checkLiquid(choose)) {

                        // Change in the summed axes per ms, scaled by 10000. For example a change
                        // of 12 over 120 ms gives 1000, above the 800 threshold.
                        float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime * 10000;

                        // Pivot at the bottom centre so the glass tips about its base.
                        findViewById(R.id.waterup_layout).setPivotX(findViewById(R.id.waterup_layout).getWidth() / 2);
                        findViewById(R.id.waterup_layout).setPivotY(findViewById(R.id.waterup_layout).getHeight());
                        // 9° per unit of x acceleration, clamped to ±63°. For example x = 4 gives
                        // 36°, and x = -9 gives -63°.
                        float angle = (sensor_x) * 9;
                        if (Math.abs(sensor_x) > 7) {
                            angle = (sensor_x / Math.abs(sensor_x)) * 7 * 9;
                        }
                        findViewById(R.id.waterup_layout).setRotation(angle);

                        // Pouring reacts only after the rise animation has finished.
                        if (startWater) {

                            // Tipping past 5 in either direction pours; below that the chain stops
                            // after its current step and the looping out sound pauses.
                            if (Math.abs(sensor_x) > 5) {
                                startAnim();
                                runAnim = true;
                            } else {
                                runAnim = false;  //no move - pause
                                if (sound_out != null && sound_out.isPlaying()) {
                                    sound_out.pause();
                                }
                            }

                            // Repeats the emptied check from animR so the shake hint appears even
                            // when no step chain is running.
                            if (findViewById(R.id.waterup_layout).getY() >= startY + displayH * 0.3) {
                                endGame = true;
                                if (findViewById(R.id.shake).getVisibility() == View.INVISIBLE) {
                                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                                    findViewById(R.id.shake).clearAnimation();
                                    findViewById(R.id.shake).startAnimation(aa);
                                }
                            }

                        }
                        // A strong shake after emptying refills the glass: both flags are cleared,
                        // and startWater stays false until the new rise ends.
                        if (speed > SHAKE_THRESHOLD && endGame) {
                            startWater = false;
                            endGame = false;
                            startAnimStart();
                        }

                    } else {
                        // Particle drinks only pour sound; the looped sound starts once per tilt
                        // and pauses when the phone is level again.
                        if (Math.abs(sensor_x) > 5) {
                            if (!runAnim) {
                                runAnim = true;
                                startMusicOut();
                            }
                        } else {
                            runAnim = false;  //no move - pause
                            if (sound_out != null && sound_out.isPlaying()) {
                                sound_out.pause();
                            }
                        }
                    }
                    // Stored only for accepted samples, so the next speed compares samples at
                    // least 100 ms apart.
                    last_sensor_x = sensor_x;
                    last_sensor_y = sensor_y;
                    last_sensor_z = sensor_z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mController.onResume();
        mWorldView.onResume();
        // Registers again because onPause unregistered the listener.
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senSensorManager.registerListener(this, senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Reset renderer frame counter :
        Renderer.getInstance().totalFrames = -10000;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mController.onPause();
        mWorldView.onPause();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        // Releases both players so no sound continues in the background.
        stopMusic();
    }

    @Override
    public void onBackPressed() {
        // When the menu is hidden (picker or play), Back returns to the start screen; only on the
        // menu does it leave the activity.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            showScreen(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onOpenLock() {
        // Stores "1" for the drink picked last, so the lock check passes from now on, and hides
        // its lock icon.
        sFun.setVar("choose" + choose, "1");
        updateViews();
    }

    /**
     * Only hides lock icons for the six lockable drinks whose stored value is "1"; it never shows
     * them again.
     */
    private void updateViews() {
        if (sFun.getVar("choose3").equals("1"))
            findViewById(R.id.choose3_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose4").equals("1"))
            findViewById(R.id.choose4_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose7").equals("1"))
            findViewById(R.id.choose7_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose8").equals("1"))
            findViewById(R.id.choose8_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose10").equals("1"))
            findViewById(R.id.choose10_lock).setVisibility(View.INVISIBLE);
        if (sFun.getVar("choose12").equals("1"))
            findViewById(R.id.choose12_lock).setVisibility(View.INVISIBLE);
    }

}
