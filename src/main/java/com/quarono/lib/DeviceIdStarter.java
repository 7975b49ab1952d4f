package com.quarono.lib;

import android.content.Context;

import com.quarono.lib.internal.obf.DeviceIdCallback;

/**
 * Simple adapter that starts the SDK's device_id retrieval.
 */
public final class DeviceIdStarter implements DeviceIdCallback {
    /**
     * startRetrievalWithoutId and startRetrieval(null) make the same call. Both hand a null
     * ref id to QuaroNo.
     */
    public final Context context;

    public DeviceIdStarter(Context context) {
        this.context = context;
    }

    public final void startRetrieval(String refId) {
        QuaroNo.startDeviceIdRetrievalProcess(this.context, refId);
    }

    public final void startRetrievalWithoutId() {
        QuaroNo.startDeviceIdRetrievalProcess(this.context, null);
    }
}
