/*
 * Holds one compile-time flag, DEBUG, which is set to true.
 */
package com.dalvorio.discuss.config;

public class AppConfig {

    /**
     * debug模式
     */
    public static final boolean DEBUG = true;

}
