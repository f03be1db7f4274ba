/*
 * Checks what Evo2Activity does with MCSLifecycle and the window. Once set up, it must be the
 * lifecycle's current activity and keep the screen on. An activity result must reach registered
 * result listeners. After stop, the lifecycle must hold no current activity.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.my.mcsocial.MCSLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Evo2ActivityTest {
    @Test
    public void forwardsLifecycleAndResultsAndKeepsScreenOn() {
        ActivityController<Evo2Activity> controller = Robolectric.buildActivity(Evo2Activity.class).setup();
        Evo2Activity activity = controller.get();
        assertSame(activity, MCSLifecycle.currentActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        List<Object> results = new ArrayList<>();
        // The listener records only the request code, so the assertion checks both that the result
        // is forwarded and how many times.
        MCSLifecycle.registerResultListener((a, requestCode, resultCode, data) -> results.add(requestCode));
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        // Request code 7 must arrive exactly once.
        assertEquals(List.of(7), results);

        controller.stop();
        assertNull(MCSLifecycle.currentActivity());
    }
}
