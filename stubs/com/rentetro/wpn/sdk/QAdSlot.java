// Stand-in for the RenteTro ad request parameters (the stand-in loader has no ad for any slot).
package com.rentetro.wpn.sdk;

public final class QAdSlot {

    public static class Builder {
        public Builder setCodeId(String codeId) { return this; }
        public Builder setWidth(int width) { return this; }
        public Builder setHeight(int height) { return this; }
        public Builder setShowJump(boolean show) { return this; }
        public Builder setDownloadSkip(boolean skip) { return this; }
        public QAdSlot build() { return new QAdSlot(); }
    }
}
