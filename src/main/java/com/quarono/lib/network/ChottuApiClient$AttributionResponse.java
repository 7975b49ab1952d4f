package com.quarono.lib.network;

/**
 * Field names must equal the server's JSON keys, since Gson maps by name; absent keys stay false
 * or null.
 */
public class ChottuApiClient$AttributionResponse {
    public boolean match_found;
    public String match_type;
    public String install_id;
    public String clicked_short_url;
    public String short_url;
    public String destination_url;
    public String destination_with_utm;
    public String utm_source;
    public String utm_medium;
    public String utm_campaign;
    public String utm_term;
    public String utm_content;
    public String attribution_type;
}
