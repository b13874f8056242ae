// Stand-in for the ad SDK wrapper's channel codec: it decodes nothing and hands the manifest's channel on unchanged.
package com.brirator.aaa;

public final class ChannelCodec {

    public static String decode(String channel) {
        return channel;
    }
}
