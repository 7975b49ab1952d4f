package com.quarono.lib.network;

/**
 * createLink returns this only when short_url is present and non-empty.
 */
public class ChottuApiClient$CreateLinkResponse {
    public String short_url;
    public String link_name;
    public String destination_url;
    public String message; // For success or error message from server
}
