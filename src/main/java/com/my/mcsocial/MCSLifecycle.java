/*
 * Static record of the game's visible activity, updated by that activity's own lifecycle calls. It
 * also keeps a synchronised list of listeners that receive every forwarded activity result.
 * currentActivity is null before the first onCreate and after the current activity stops.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle of the game's activity, forwarded by it: keeps the current activity for the Games
 * screens and hands activity results to the registered listeners.
 */
public class MCSLifecycle {
    public interface ActivityResultListener {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    private static Activity sCurrentActivity;
    private static final List<ActivityResultListener> sListeners = new ArrayList<ActivityResultListener>();

    public static Activity currentActivity() {
        return sCurrentActivity;
    }

    public static void onCreate(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onStart(Activity activity) {
        sCurrentActivity = activity;
    }

    public static void onStop(Activity activity) {
        // Compares identity so a late stop of an old activity doesn't clear a new one: with A then
        // B, B's onStart runs before A's onStop, so B stays current.
        if (sCurrentActivity == activity) {
            sCurrentActivity = null;
        }
    }

    public static void registerResultListener(ActivityResultListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
    }

    public static void unregisterResultListener(ActivityResultListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A copy, because listeners unregister themselves while they are called.
        List<ActivityResultListener> listeners;
        // The lock covers only the copy; listeners then run without it, so one listener
        // registering another during the call is not blocked.
        synchronized (sListeners) {
            listeners = new ArrayList<ActivityResultListener>(sListeners);
        }
        for (ActivityResultListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
