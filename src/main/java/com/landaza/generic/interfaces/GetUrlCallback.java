package com.landaza.generic.interfaces;

/**
 * Receives the URL found for a key, or why none was found.
 */
public interface GetUrlCallback {
    
    void onUrlFound(String url);
    
    void onError(String message, int code);
}
