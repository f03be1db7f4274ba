/*
 * Unity host activity that passes lifecycle events and activity results to MCSLifecycle and the
 * MRGService SDK, and keeps the screen on. During onCreate it stores the currently focused view in
 * the static rootView, which Evo2LibraryApplication.getSafeInsets reads later on API 28 and above.
 * On API 27 it also installs a window insets listener on that view, which stores each insets
 * object it receives in the static insetsCompat.
 */
package com.my.evolution2.nativelibrary;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.my.mcsocial.MCSLifecycle;
import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

public class Evo2Activity extends UnityPlayerActivity {
    private final static String TAG = "EVO2_Evo2Activity";

    /**
     * The view that had focus when onCreate ran. It stays null below API 27 or when nothing had
     * focus at that point.
     */
    public static View rootView;
    /**
     * Last insets seen by the listener; only set on API 27, where the listener is installed on the
     * focused view.
     */
    public static WindowInsetsCompat insetsCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MCSLifecycle.onCreate(this);

        // setShowWhenLocked and setTurnScreenOn were added in API 27, so they are only called
        // inside this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT + ") >= Build.VERSION_CODES.O_MR1 (" + Build.VERSION_CODES.O_MR1 + ")");
            // getCurrentFocus can return null this early. In that case no listener is installed
            // and getSafeInsets returns null.
            rootView = getCurrentFocus();

            setShowWhenLocked(false);
            setTurnScreenOn(false);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Only API 27 gets the listener, and only on a focused view; API 28+ reads cutout
            // insets from the root view instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && rootView != null) {
                setOnApplyWindowInsetsListener();
            }
        } else {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT + ") < Build.VERSION_CODES.O_MR1 (" + Build.VERSION_CODES.O_MR1 + ")");
            // The keep-screen-on flag is set on both branches, so every API level gets it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressLint("RestrictedApi")
    private void setOnApplyWindowInsetsListener() {
        // The listener keeps the latest insets in the static field and returns them unchanged,
        // consuming nothing.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets) {
                insetsCompat = insets;

                Log.i(TAG, "insetsCompat.hasSystemWindowInsets(): " + insetsCompat.hasSystemWindowInsets());

                // The four edges are logged only when any system window inset is nonzero.
                if (insetsCompat.hasSystemWindowInsets()) {
                    Log.i(TAG, "insetsCompat.getSystemWindowInsetLeft(): " + insetsCompat.getSystemWindowInsetLeft());
                    Log.i(TAG, "insetsCompat.getSystemWindowInsetTop(): " + insetsCompat.getSystemWindowInsetTop());
                    Log.i(TAG, "insetsCompat.getSystemWindowInsetRight(): " + insetsCompat.getSystemWindowInsetRight());
                    Log.i(TAG, "insetsCompat.getSystemWindowInsetBottom(): " + insetsCompat.getSystemWindowInsetBottom());
                }

                return insets;
            }
        });
    }

    @Override
    protected void onStart() {
        // MCSLifecycle is notified before the Unity activity on start.
        MCSLifecycle.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The same order holds on stop: MCSLifecycle first, then super.
        MCSLifecycle.onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to MCSLifecycle and the SDK first, then to the Unity activity.
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
        ((MRGServiceImpl) MRGService.getInstance()).onActivityResultInternal(this, requestCode, resultCode, data);
        // Unity receives the result only after the other two handlers have seen it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
