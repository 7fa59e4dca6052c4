package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity, which the code calls by its one-letter
 * name: a plain Activity.
 */
public class ac extends Activity {
}
