package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.tools.jnamed;

/**
 * The start: plays the app's part against jnamed serving stubs/, printing the answer for each key of -Dkeys.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {
    
    @Test
    public void run() throws Exception {
        new jnamed("stubs/jnamed.conf");
        for (String key : System.getProperty("keys", "").split(",")) {
            System.out.println(key + " " + find(RuntimeEnvironment.getApplication(), key));
        }
    }
    
    /**
     * Asks DnsManager for the key's url and waits, at most 10 seconds, for the answer: the url, or the message and the code.
     */
    static String find(Context context, String key) throws InterruptedException {
        final String[] answer = new String[1];
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answer[0] = url;
            }
            
            @Override
            public void onError(String message, int code) {
                answer[0] = message + " " + code;
            }
        });
        for (int i = 0; answer[0] == null && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answer[0];
    }
}
