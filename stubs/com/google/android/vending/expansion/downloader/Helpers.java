// Stands in for the expansion-downloader library's Helpers class
// (com.google.android.vending.expansion.downloader.Helpers), which no registry serves; only the
// member the app calls: a bool resource of the app's package looked up by name.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers {
    /** The bool resource named {@code name} in the app's package, or false when there is none. */
    public static boolean getBoolResourceValue(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "bool", context.getPackageName());
        return id != 0 && context.getResources().getBoolean(id);
    }
}
