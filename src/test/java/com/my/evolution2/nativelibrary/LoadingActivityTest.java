/*
 * Follows LoadingActivity after the agreement step in three cases. With no OBB file it starts the
 * downloader, naming itself as the activity to return to. When the download returns OK, it starts
 * Evo2Activity and finishes. With the main OBB file present, it starts Evo2Activity with
 * no-history and finishes right away. When showing the agreement fails, it finishes without
 * starting anything.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import google.downloader.DownloaderActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Test
    public void acceptingFetchesAMissingObbThenStartsTheGameAndAnErrorFinishes() throws Exception {
        // External storage is reported as mounted, so the OBB location can be checked and the file
        // created below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LoadingActivity fetching = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        fetching.userHasAcceptedGDPR(true);
        Intent download = shadowOf(fetching).getNextStartedActivity();
        assertEquals(DownloaderActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(LoadingActivity.class.getName(), download.getStringExtra("mainActivity"));
        // The loading screen stays open while the download runs.
        assertFalse(fetching.isFinishing());
        // An OK result from the downloader triggers the start of Evo2Activity.
        shadowOf(fetching).receiveResult(download, Activity.RESULT_OK, null);
        assertEquals(Evo2Activity.class.getName(), shadowOf(fetching).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fetching.isFinishing());

        // Creating the main OBB file at the path the activity computes makes the next start skip
        // the download.
        File obb = new File(LoadingActivity.getMainObbPath(fetching));
        obb.getParentFile().mkdirs();
        assertTrue(obb.createNewFile());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.userHasAcceptedGDPR(true);
        Intent game = shadowOf(loading).getNextStartedActivity();
        assertEquals(Evo2Activity.class.getName(), game.getComponent().getClassName());
        // FLAG_ACTIVITY_NO_HISTORY must be set on the game intent.
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(loading.isFinishing());

        LoadingActivity failed = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        failed.errorShowingAgreement();
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertTrue(failed.isFinishing());
    }
}
