/*
 * Compile-time constants for the packaged build: debug flag, application id, build type, flavor,
 * and version code and name.
 */
package com.dalvorio.seekbooks;

/**
 * 打包构建信息
 */
public final class AppBuildInfo {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.xueyue.shuban";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "c_kuan";

    public static final int VERSION_CODE = 230300;

    public static final String VERSION_NAME = "v23.3";

}
