package com.quarono.lib.network;

/**
 * Gson fills fields by exact name; renaming one silently leaves it null.
 */
public class ChottuApiClient$GenericResponse {
    public String status;
    public String message;
}
