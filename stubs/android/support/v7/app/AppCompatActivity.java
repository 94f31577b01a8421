/*
 * Stand-in for the Android support library's AppCompatActivity, which Maven Central does not
 * serve. The app's screens call only members of android.app.Activity, so it adds nothing.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the real class, no getSupportActionBar or AppCompat theming.
 */
public class AppCompatActivity extends Activity {
}
