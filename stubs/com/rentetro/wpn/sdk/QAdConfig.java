// Stand-in for the RenteTro ad SDK's configuration.
package com.rentetro.wpn.sdk;

public final class QAdConfig {

    public static class Builder {
        public Builder setAppId(String appId) { return this; }
        public Builder setChannel(String channel) { return this; }
        public Builder setIsPolling(boolean polling) { return this; }
        public QAdConfig build() { return new QAdConfig(); }
    }
}
