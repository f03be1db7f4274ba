package com.my.evolution2.nativelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Test
    public void acceptingStartsTheGameAndAnErrorFinishes() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        loading.userHasAcceptedGDPR(true);
        Intent game = shadowOf(loading).getNextStartedActivity();
        assertEquals(Evo2Activity.class.getName(), game.getComponent().getClassName());
        assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(loading.isFinishing());

        LoadingActivity failed = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        failed.errorShowingAgreement();
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertTrue(failed.isFinishing());
    }
}
