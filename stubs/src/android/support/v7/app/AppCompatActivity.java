/*
 * Replacement for the support library's AppCompatActivity (com.android.support:appcompat-v7), which Maven Central
 * does not serve. MainActivity uses only what Activity already has.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Plain Activity, unlike AppCompat's.
 */
public class AppCompatActivity extends Activity {
}
