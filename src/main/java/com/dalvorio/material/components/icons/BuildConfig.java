package com.dalvorio.material.components.icons;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dalvorio.material.components.icons";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
