// Stand-in for the Pangle ad request parameters (the stand-in loader has no ad for any slot).
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    public static class Builder {
        public Builder setCodeId(String codeId) { return this; }
        public Builder setSupportDeepLink(boolean support) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public Builder setDownloadType(int type) { return this; }
        public Builder setSplashButtonType(int type) { return this; }
        /**
         * Every setting above is dropped, so the built slot carries no code id or image size.
         */
        public AdSlot build() { return new AdSlot(); }
    }
}
