/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which Cordova's CordovaInterface hands out.
 * The real one needs its own generated R classes and compiled resources, which this build can't make,
 * so this plain Activity lets the real Cordova classes run under Robolectric.
 */
package androidx.appcompat.app;

/**
 * Plain Activity, without AndroidX's FragmentActivity base.
 */
public class AppCompatActivity extends android.app.Activity {
}
