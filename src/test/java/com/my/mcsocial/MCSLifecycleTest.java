/*
 * Checks two rules of the static state in MCSLifecycle. First, a result listener may unregister
 * itself from inside its own callback without upsetting the dispatch in progress. Second, stopping
 * one of two started activities leaves the other as the current activity.
 */
package com.my.mcsocial;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MCSLifecycleTest {
    @Test
    public void listenersMayUnregisterWhileCalledAndOnlyTheCurrentActivityStops() {
        // Each listener appends a tag. Two dispatches must give "first" once and "second" twice,
        // because the first listener removes itself during the first dispatch while the second
        // listener still runs in that same pass.
        List<String> calls = new ArrayList<>();
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, android.content.Intent data) {
                calls.add("first");
                MCSLifecycle.unregisterResultListener(this);
            }
        });
        MCSLifecycle.registerResultListener((activity, requestCode, resultCode, data) -> calls.add("second"));
        MCSLifecycle.onActivityResult(null, 1, 0, null);
        MCSLifecycle.onActivityResult(null, 1, 0, null);
        assertEquals(List.of("first", "second", "second"), calls);

        // These activities are built but not driven through their lifecycle, so only the explicit
        // onStart and onStop calls reach MCSLifecycle. Stopping one, which was started earlier,
        // must not clear two.
        Activity one = Robolectric.buildActivity(Activity.class).get();
        Activity two = Robolectric.buildActivity(Activity.class).get();
        MCSLifecycle.onStart(one);
        MCSLifecycle.onStart(two);
        MCSLifecycle.onStop(one);
        assertSame(two, MCSLifecycle.currentActivity());
    }
}
