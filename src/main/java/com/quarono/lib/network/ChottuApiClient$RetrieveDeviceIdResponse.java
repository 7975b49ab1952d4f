package com.quarono.lib.network;

/**
 * Only uuid is read, and an empty uuid counts as no result.
 */
public class ChottuApiClient$RetrieveDeviceIdResponse {
    public String status;
    public String uuid;

}
