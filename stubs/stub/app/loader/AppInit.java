// Stand-in for the app-protector's loader: the build here is not protected, so there is nothing to load.
package stub.app.loader;

import android.content.Context;

public final class AppInit {

    public static void init(Context context) {
    }
}
