package android.support.wearable.activity;

import android.app.Activity;

/**
 * Plain stand-in for the Wear OS support library's base activity, which no registry serves:
 * Intro calls nothing of its own, so it is an Activity and no more.
 */
public class WearableActivity extends Activity {
}
