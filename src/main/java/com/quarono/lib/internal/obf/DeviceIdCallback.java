package com.quarono.lib.internal.obf;

/**
 * Marker interface implemented by the device id retrieval starter.
 */
public interface DeviceIdCallback {
}
