/*
 * Checks AppUtility's device id, its OBB and APK paths, the md5 helper, and CustomVideoView's
 * input listener. Each test uses Robolectric's application and changes external storage state or
 * permissions through shadows.
 */
package global.utility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsDeviceIdAndPaths() {
        // READ_PHONE_STATE is granted before the id is read; two calls must give the same
        // non-empty id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String id = AppUtility.getDeviceUniqueIdentifier(app);
        assertFalse(id.isEmpty());
        assertEquals(id, AppUtility.getDeviceUniqueIdentifier(app));

        // Both OBB paths are built only while external storage is mounted; with it removed,
        // getMainObbPath must return null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Expected paths are the external storage directory plus Android/obb/ and the package
        // name.
        String dir = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/com.my.evolution2";
        // The main and patch paths differ only in their prefix.
        assertEquals(dir + "/main.89888.com.my.evolution2.obb", AppUtility.getMainObbPath(app));
        assertEquals(dir + "/patch.89888.com.my.evolution2.obb", AppUtility.getPatchObbPath(app));
        // The APK path is expected to be the application info's sourceDir.
        assertEquals(app.getApplicationInfo().sourceDir, AppUtility.getApkFilePath(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(AppUtility.getMainObbPath(app));
    }

    @Test
    public void videoViewReportsOnlyTheFirstNonVolumeInput() {
        CustomVideoView view = new CustomVideoView(app, Robolectric.buildAttributeSet().build());
        // A one-element array lets the lambda change the counter.
        int[] events = {0};
        view.setAnyEventListener(() -> events[0]++);
        // A volume key press must not count as an event.
        view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, events[0]);
        long now = SystemClock.uptimeMillis();
        // The first touch counts; the back key pressed after it must not raise the count above 1.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, events[0]);
    }

    @Test
    public void md5IsZeroPaddedHexAndEmptyForNoInput() {
        // A fixed 32-character hex digest is expected for "a", and an empty string for empty
        // input.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtility.md5("a"));
        assertEquals("", AppUtility.md5(""));
    }
}
