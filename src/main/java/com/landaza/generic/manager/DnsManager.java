/*
 * Supplies service URLs by name, answering first from a process-wide map seeded with default URLs
 * and then refreshing that map from the TXT records of a fixed domain. getInstance seeds the map
 * once, and findUrlFromDns reports any cached value right away. It then starts a background lookup
 * whose parsed "key|value" pairs are merged into the map when the requested key comes back
 * non-empty. The lookup retries on empty results, and each request's callback receives at most one
 * result or error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

/**
 * Resolves service URLs from the TXT records of a DNS domain, starting from built-in default URLs.
 */
public class DnsManager {
    
    /**
     * Created lazily by getInstance; the URL map is static, so it is shared no matter which
     * instance is used.
     */
    private static DnsManager instance;
    
    /**
     * Keys under which URLs are stored in the map and matched against the first part of each TXT
     * record.
     */
    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public final static String SERVER_API_URL = "serverAPIUrl";
    public final static String SERVER_URL = "serverUrl";
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public final static String MEY_CLUB_URL = "meyclubUrl";
    public final static String MY_ACCOUNT_URL = "myAccountUrl";
        
    /**
     * Holds the defaults plus every pair merged from successful refreshes; a later entry
     * overwrites an earlier one with the same key.
     */
    private static Map<String, String> cache = new HashMap<>();
    /**
     * Number of extra lookups after the first, so a domain with no records is queried up to 11
     * times.
     */
    private static final int retryCount = 10;
    
    private DnsManager() {
    }
    
    /**
     * Seeding happens only on the first call, so the defaults are present before any
     * findUrlFromDns call made through the instance.
     */
    public static DnsManager getInstance () {
        if(instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }
    
    /**
     * The refresh callback runs from onPostExecute, on the main thread, after the background
     * lookup ends.
     */
    public void findUrlFromDns (final Context context, final String urlKey, final GetUrlCallback callback) {
        
        Boolean completionCalled = false;
        // If a value is already cached (defaults or previous results), callback is called with it.
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }
    
        // Copied into an effectively final variable so the anonymous callback can see whether a
        // result was already delivered.
        final Boolean finalCompletionCalled = completionCalled;
        
        // Fetches from DNS and populate map
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> assocs) {
                // A key present with an empty value counts as missing. When the key is found, the
                // whole refreshed map is merged into the cache, not just urlKey.
                if (assocs.containsKey(urlKey) && !TextUtils.isEmpty(assocs.get(urlKey))) {
                    updateCache(assocs);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(assocs.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    if(NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns.vendor.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };
        // The refresh runs even when a cached value was already returned, so later requests can
        // see updated URLs.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<>(context, "dns.vendor.example"));
    }
    
    private static void addDefaultUrlsToCache() {
       
        // This local map shadows the static field, and its entries reach the shared map only
        // through updateCache.
        Map<String, String> cache = new HashMap<>();
        cache.put(DnsManager.ACCOUNT_CREATION_URL, "https://www.customer.example/login_site.php#creation?webViewMode=1");
        cache.put(DnsManager.SERVER_API_URL, "https://www.customer.example/gestion/api/v1");
        cache.put(DnsManager.SERVER_URL, "https://www.customer.example/");
        cache.put(DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.customer.example/gestion/api/v1.1");
        cache.put(DnsManager.FORGET_PASSWORD_URL, "https://www.customer.example/oublie_login.php?webViewMode=1");
        cache.put(DnsManager.MEY_CLUB_URL, "https://www.customer.example/meyclub_autoconnect.php");
        cache.put(DnsManager.MY_ACCOUNT_URL, "https://www.customer.example/page.php?id=-200");
        updateCache(cache);
    }
    
    private static void updateCache(Map<String, String> assocs) {
        cache.putAll(assocs);
    }
    
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        
        RefreshDnsCallback mRefreshDnsCallback;
        
        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            super();
            mRefreshDnsCallback = refreshDnsCallback;
        }
        
        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Only the first pair is used; a null domain yields an empty map, which the caller
            // treats as a missing key.
            String domain = pairs[0].second;
            if (domain == null) {
                return new HashMap<>();
            }
            
            // Null comes back only when the domain is too short; exceptions inside the lookup
            // instead produce an empty list once the retries are used up.
            List<String> txtRecords = lookupForTXT(pairs[0].first, domain, retryCount);
            if (txtRecords == null) {
                return new HashMap<>();
            }
    
            Map<String, String> results = new HashMap<>();
            for (String record: txtRecords) {
                // Quotes are removed before splitting, so a record "key|value" maps key to value.
                // Any parts after the second are ignored, and a later record with the same key
                // overwrites an earlier one.
                String strippedRecord = record.replace("\"", "");
                String[] assocs = strippedRecord.split("\\|");
                if (assocs.length < 1) {
                    Log.e("DNS", "Incorrect record format : "+ record);
                    continue;
                }
                
                // A record without a separator stores its key with an empty value, which
                // findUrlFromDns treats as not found.
                if (assocs.length < 2) {
                    results.put(assocs[0], "");
                }
                else {
                    results.put(assocs[0], assocs[1]);
                }
            }
            
            return results;
        }
    
        @Override
        protected void onPostExecute(Map<String, String> stringStringMap) {
            super.onPostExecute(stringStringMap);
            
            mRefreshDnsCallback.onRefreshFinished(stringStringMap);
        }
        
        private List<String> lookupForTXT(Context context, String domain, int retryCount) {
            
            Log.i("DNS", "performLookup for " + domain);
            
            if (domain.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            
            List<String> values = new ArrayList<>();
            Lookup dnsLookup = null;
            // A fresh cache for each attempt keeps a retry from being answered with the previous
            // attempt's cached result.
            Cache cache = new Cache();
            
            try {
                dnsLookup = new Lookup(domain, org.xbill.DNS.Type.TXT);
    
                SimpleResolver resolver = new SimpleResolver();
                // Queries go over TCP rather than UDP.
                resolver.setTCP(true);
                dnsLookup.setCache(cache);
                dnsLookup.setResolver(resolver);
    
                LookupExtKt.prepare(dnsLookup, context);
                Record[] records = dnsLookup.run();
                
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        values.add(r.rdataToString());
                    }
                }
            } catch (TextParseException tpex) {
                Log.i("DNS", "TextParseException: " + tpex.toString());
            } catch (final UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception exc) {
                Log.i("DNS", "UnknownException: " + exc.getMessage());
            }
    
            cache.clearCache();
            
            // Retries while no record was found
            if (values.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, domain, retryCount - 1);
            }
            return values;
        }
    }

}
