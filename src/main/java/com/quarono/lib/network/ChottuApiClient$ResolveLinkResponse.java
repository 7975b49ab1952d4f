package com.quarono.lib.network;

/**
 * Field names mirror the JSON keys Gson reads; missing keys stay null.
 */
public class ChottuApiClient$ResolveLinkResponse {
    public String short_url;
    public String destination_url;
    public String clicked_short_url;
}
