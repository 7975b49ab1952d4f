package com.quarono.lib.network;

import java.io.IOException;

/**
 * Keeps the status code and raw body apart so callers can branch on them; the message repeats
 * both.
 */
public class ChottuApiClient$HTTPException extends IOException {
    public final int responseCode;
    public final String responseBody;

    public ChottuApiClient$HTTPException(int responseCode, String responseBody) {
        super("HTTP " + responseCode + ": " + responseBody);
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    /**
     * Both ranges are half-open, so 400–499 and 500–599; anything else matches neither.
     */
    public boolean is4xx() { return responseCode >= 400 && responseCode < 500; }
    public boolean is5xx() { return responseCode >= 500 && responseCode < 600; }
}
