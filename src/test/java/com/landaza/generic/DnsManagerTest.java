/*
 * Checks DnsManager against a local jnamed server serving the stub zones, reading each answer
 * through DnsManagerExample.find, which idles the main looper until a callback fires. Each test
 * first resets the manager's static singleton and cache, so the order of calls within a test
 * decides what comes back: the first call gets a built-in default, later calls get values from the
 * records. Failures are expected as the message followed by the code: -2 when the records lack the
 * key, -1 when no network is connected.
 */
package com.landaza.generic;

import static com.landaza.generic.DnsManagerExample.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.landaza.generic.manager.DnsManager;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.tools.jnamed;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    
    private final Context context = RuntimeEnvironment.getApplication();
    
    @BeforeClass
    public static void startDns() throws Exception {
        // One server instance is shared by every test in the class.
        new jnamed("stubs/jnamed.conf");
    }
    
    // DnsManager's cache is static: each test starts from the built-in defaults.
    @Before
    public void resetCache() throws Exception {
        // Reflection nulls the singleton field and installs an empty cache map.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }
    
    @Test
    public void findsUrlByKey() throws Exception {
        // Before any records have been read, this key answers with its built-in default.
        assertEquals("https://www.customer.example/gestion/api/v1", find(context, DnsManager.SERVER_API_URL));
        assertEquals("https://help.vendor.example/", find(context, "helpUrl"));
        // The same key now answers with the value from the records, which replaced the default.
        assertEquals("https://api.vendor.example/v2", find(context, DnsManager.SERVER_API_URL));
        // a default that the records don't hold stays after they came
        assertEquals("https://www.customer.example/", find(context, DnsManager.SERVER_URL));
    }
    
    @Test
    public void reportsWhyNoUrlCame() throws Exception {
        // Code -2 marks a key absent from the records, and the message names both the key and the
        // queried domain.
        assertEquals("No URL for noSuchKey in the DNS records of dns.vendor.example. -2", find(context, "noSuchKey"));
        // once the records are in the cache, a key with no url still counts as missing
        find(context, "helpUrl");
        assertEquals("No URL for newsUrl in the DNS records of dns.vendor.example. -2", find(context, "newsUrl"));
        // With no active network, the expected answer switches to code -1.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("No internet connection. -1", find(context, "noSuchKey"));
    }
}
