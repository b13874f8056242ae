// Stand-in for the ad SDK wrapper's online ad settings (the stand-in has no ad server to read them from).
package com.brirator.aaa;

public final class AdConfigHolder {
    public static final Config config = new Config();

    public static class Config {
        /** How long a splash request may take, in milliseconds. */
        public long getLoadTimeout() {
            return 3000;
        }
    }
}
