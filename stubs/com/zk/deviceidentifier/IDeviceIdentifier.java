// Stand-in for the device identifier SDK (OAID wrapper) interface.
package com.zk.deviceidentifier;

import android.content.Context;

public interface IDeviceIdentifier {
    void init(Context context, ISupportListener listener);

    String getOAID();

    interface ISupportListener {
        void onSupport(boolean supported);
    }
}
