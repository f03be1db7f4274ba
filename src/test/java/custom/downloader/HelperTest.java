/*
 * Tests how Helper picks a server and how it formats sizes and times. getServerUrl reads a server
 * list through the proxied host and returns the listed URL that answers, or an empty string once
 * the host is closed. The formatters are checked at byte, KB and GB scale and at seconds and
 * minutes.
 */
package custom.downloader;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    public void picksTheReachableServerFromTheList() throws Exception {
        try (ObbHost host = new ObbHost()) {
            host.files.put("/shr/obb/servers.json",
                    ("{\"obbFiles\":{\"urls\":\"http://127.0.0.1:1/\\\\n" + host.url("/") + "\"}}").getBytes());
            assertEquals(host.url("/"), Helper.getServerUrl(RuntimeEnvironment.getApplication()));
        }
        // After close the proxy selector is restored and the server stopped, so no list can be
        // fetched and the result is an empty string.
        assertEquals("", Helper.getServerUrl(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void formatsSizesAndTimes() {
        assertEquals("512 byte", Helper.bytesToHuman(512));
        // 1536 / 1024 = 1.5 keeps one decimal, while 2 << 30 is exactly 2 GiB and shows with no
        // decimals.
        assertEquals("1.5 KB", Helper.bytesToHuman(1536));
        assertEquals("2 GB", Helper.bytesToHuman(2L << 30));
        assertEquals("05 s", Helper.timeToHuman(5000));
        assertEquals("02 m", Helper.timeToHuman(120000));
        TimeZone zone = TimeZone.getDefault();
        // A default zone with a half-hour offset must not shift the result: 125000 ms is 2 minutes
        // 5 seconds and still reads "02 m". The zone is restored in finally so later tests are
        // unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("02 m", Helper.timeToHuman(125000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
