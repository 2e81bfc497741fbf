package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the key/URL associations read from the DNS records.
 */
public interface RefreshDnsCallback {
    
    void onRefreshFinished(Map<String, String> assocs);
}
