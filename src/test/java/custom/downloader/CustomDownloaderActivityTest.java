/*
 * Drives CustomDownloaderActivity and DownloadService together against a local HTTP host. A click
 * on OK makes the activity start the service with an intent whose "main" bundle carries url, temp
 * and path. Each test then builds the service, calls onHandleIntent itself, and idles the main
 * looper so that posted UI updates land. Setup mounts external storage, creates the expansion
 * directory and registers ample free space for it before the activity is built, so the disk check
 * passes unless a test lowers it. The tests cover mirror download with resume, failure, cancel,
 * recreation, destruction and the network and disk messages.
 */
package custom.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import global.utility.AppUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CustomDownloaderActivityTest {
    /**
     * Path the host serves the expansion file at; its last segment is reused as the file name
     * under the mirror path.
     */
    private static final String OBB = "/shr/obb/main.89888.com.my.evolution2.obb";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with Random(1) in setUp, so every run serves the same 20000 bytes; 20000 / 1024 =
     * 19.53, which is why the progress text must end with "/19.53 KB".
     */
    private final byte[] obb = new byte[20000];
    /**
     * Created in setUp before the activity, so its proxy selector is in place for every request;
     * tearDown closes it, which restores the earlier selector and stops the server.
     */
    private ObbHost host;
    private CustomDownloaderActivity activity;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(obb);
        host = new ObbHost();
        host.files.put(OBB, obb);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = AppUtility.getExpansionFilePath(app);
        new File(dir).mkdirs();
        // Registers 1000000 total, free and available blocks for the expansion directory, so the
        // activity's space check sees enough room.
        ShadowStatFs.registerStats(dir, 1000000, 1000000, 1000000);
        activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private TextView view(String name) {
        return activity.findViewById(AppUtility.getResourceIdentifier(app, name, "id"));
    }

    private String string(String name) {
        return app.getString(AppUtility.getResourceIdentifier(app, name, "string"));
    }

    /**
     * Returns the next service intent the click started, or null when the activity refused to
     * start one, as the disk-space test expects.
     */
    private Intent clickOk() {
        view("installerBtnOk").performClick();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Only create() is run; the tests call onHandleIntent themselves, so the download runs
     * synchronously on the test thread.
     */
    private DownloadService service(Intent intent) {
        return Robolectric.buildService(DownloadService.class, intent).create().get();
    }

    @Test
    public void downloadsFromTheListedMirrorResumingThePartialFileAndFinishes() throws Exception {
        // servers.json names one mirror; the file is served there only
        host.files.put("/shr/obb/servers.json", ("{\"obbFiles\":{\"urls\":\"" + host.url("/mirror/") + "\"}}").getBytes());
        // Moves the file from its default path to the mirror path, so a finished download shows
        // that the mirror named in servers.json was used even though the intent's url still names
        // the default location.
        host.files.put("/mirror/" + new File(OBB).getName(), host.files.remove(OBB));
        // No network is set here, so Robolectric's default active network applies and the screen
        // shows the mobile network text.
        assertEquals(string("installer_network_type_mobile"), view("networkTypeTextView").getText().toString());
        Intent intent = clickOk();
        Bundle main = intent.getBundleExtra("main");
        assertEquals("http://obb.example" + OBB, main.getString("url"));
        // Pre-writes the first 5000 bytes to the temp file, so the service must resume with a
        // Range request. The host answers 206 from byte 5000, and the final file must equal all
        // 20000 bytes.
        Files.write(new File(main.getString("temp")).toPath(), Arrays.copyOf(obb, 5000));

        service(intent).onHandleIntent(intent);
        // Runs the callbacks the service posted to the main looper; these update the progress text
        // and finish the activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(obb, Files.readAllBytes(new File(main.getString("path")).toPath()));
        // The temp file must no longer exist once the final file is complete.
        assertFalse(new File(main.getString("temp")).exists());
        assertTrue(view("progressTextView").getText().toString().endsWith("/19.53 KB"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsFailureAndStopsOnCancel() throws Exception {
        // With nothing on the host every request gets a 404, and the message view must show the
        // download-failed text.
        host.files.clear();
        Intent intent = clickOk();
        service(intent).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string("installer_download_failed"), view("installerMsgTxtView").getText().toString());

        host.files.put(OBB, obb);
        intent = clickOk();
        DownloadService service = service(intent);
        // Cancel is clicked before onHandleIntent runs. The service must then leave no final file,
        // the screen must return to the allow-download prompt, and the activity must stay open.
        view("installerBtnCancel").performClick();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(intent.getBundleExtra("main").getString("path")).exists());
        assertEquals(string("installer_download_allow"), view("installerMsgTxtView").getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRecreatedScreenFollowsTheRunningDownloadAndAClosedOneStopsItAndHearsNoMore() throws Exception {
        ActivityController<CustomDownloaderActivity> screen = Robolectric.buildActivity(CustomDownloaderActivity.class).setup();
        activity = screen.get();
        Intent intent = clickOk();
        DownloadService service = service(intent);
        // A night-mode configuration change recreates the activity. The new instance must still
        // receive the progress and finish, so the service's updates have to reach whichever screen
        // is current.
        Configuration night = new Configuration(app.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        activity = screen.configurationChange(night).get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        File path = new File(intent.getBundleExtra("main").getString("path"));
        assertArrayEquals(obb, Files.readAllBytes(path.toPath()));
        assertTrue(view("progressTextView").getText().toString().endsWith("/19.53 KB"));
        assertTrue(activity.isFinishing());

        // Deletes the finished file so that the second half starts with nothing at path and its
        // final exists() check is meaningful.
        path.delete();
        screen = Robolectric.buildActivity(CustomDownloaderActivity.class).setup();
        activity = screen.get();
        intent = clickOk();
        service = service(intent);
        // Destroying the screen before the service runs must stop the download: no file is written
        // and no notification is posted.
        screen.pause().stop().destroy();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(path.exists());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void showsNetworkStateAndMissingDiskSpace() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported as a connected Wi-Fi network; the boolean argument is availability, and roaming
        // is left unset, so the screen shows roaming off.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
        assertEquals(string("installer_network_type_wifi"), view("networkTypeTextView").getText().toString());
        assertEquals(string("installer_roaming_off"), view("roamingTextView").getText().toString());
        // With no active network, a freshly built screen must show the no-network text.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(CustomDownloaderActivity.class).setup().get();
        assertEquals(string("installer_network_type_none"), view("networkTypeTextView").getText().toString());

        // Lowers the registered space to 1000 blocks, so the click starts no service. The expected
        // shortfall is 500 MiB minus 1000 blocks of ShadowStatFs.BLOCK_SIZE, formatted through
        // bytesToHuman into the not-enough-space message.
        ShadowStatFs.registerStats(AppUtility.getExpansionFilePath(app), 1000, 1000, 1000);
        assertNull(clickOk());
        String shortBy = Helper.bytesToHuman(500L * 1024 * 1024 - 1000 * ShadowStatFs.BLOCK_SIZE);
        assertEquals(String.format(string("installer_not_enough_disk_space"), shortBy), view("installerMsgTxtView").getText().toString());
    }
}
