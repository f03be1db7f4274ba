/*
 * Opens named preferences files in private mode. The one-argument form takes the context from
 * MRGService, and the two-argument form uses the caller's context.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;

/**
 * Private preferences files of the application.
 */
public final class MRGSSharedPreferences {
    private MRGSSharedPreferences() {
    }

    @NonNull
    public static SharedPreferences newInstance(@NonNull String name) {
        return newInstance(MRGService.getAppContext(), name);
    }

    @NonNull
    public static SharedPreferences newInstance(@NonNull Context context, @NonNull String name) {
        // MODE_PRIVATE keeps the file to this application, and callers passing the same name share
        // one store.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
