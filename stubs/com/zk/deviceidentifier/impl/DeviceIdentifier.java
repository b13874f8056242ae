// Stand-in for the device identifier SDK (OAID wrapper): this host has no OAID provider, so it reports "not supported" and no OAID.
package com.zk.deviceidentifier.impl;

import android.content.Context;

import com.zk.deviceidentifier.IDeviceIdentifier;

public class DeviceIdentifier implements IDeviceIdentifier {
    private static final DeviceIdentifier INSTANCE = new DeviceIdentifier();

    public static DeviceIdentifier getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(Context context, ISupportListener listener) {
        // Answers unsupported at once, on the calling thread.
        listener.onSupport(false);
    }

    @Override
    public String getOAID() {
        return null;
    }
}
