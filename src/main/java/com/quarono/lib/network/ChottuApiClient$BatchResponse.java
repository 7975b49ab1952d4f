package com.quarono.lib.network;

import java.util.List;
import java.util.Map;

/**
 * Gson fills these by exact field name; missing keys leave processed at 0.
 */
public class ChottuApiClient$BatchResponse {
    public String status;
    public int processed;
    public List<Map<String, Object>> errors;
}
