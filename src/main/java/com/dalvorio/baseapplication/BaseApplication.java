/*
 * Declares an empty abstract Application base for concrete application classes to extend.
 */
package com.dalvorio.baseapplication;

import android.app.Application;

public abstract class BaseApplication extends Application {
}
