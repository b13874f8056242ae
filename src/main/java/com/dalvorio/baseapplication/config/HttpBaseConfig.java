/*
 * Base addresses for outgoing HTTP calls. Only HOST is non-final, so it can be switched at runtime
 * while the others stay fixed.
 */
package com.dalvorio.baseapplication.config;

public class HttpBaseConfig {
    public static String HOST = "http://api.reader.example";
    public static final String WX_ACCESS_TOKEN_HOST = "https://api.weixin.qq.com";


    public static final String TTS_BAIDU = "http://tts.baidu.com";

    public static final String TENCENT_YUN_UPLOAD = "https://api.weixin.qq.com";
}
