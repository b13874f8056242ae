// Stand-in for the old support library's FragmentActivity (not served): Glide 3.7.0's with() overloads name it, so javac needs the type to choose with(Activity) for an AndroidX activity; Glide finds no instance of it at run time.
package android.support.v4.app;

import android.app.Activity;

/**
 * The body is empty here, while the support library's FragmentActivity adds fragment hosting such
 * as getSupportFragmentManager().
 */
public class FragmentActivity extends Activity {
}
