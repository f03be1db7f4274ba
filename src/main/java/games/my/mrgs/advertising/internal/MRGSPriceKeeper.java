/*
 * Stores each ad's price and currency in a named shared-preferences file, keyed by ad name, behind
 * one process-wide instance. prepare must run first: until storage is set, addPrice and
 * removePrice return without doing anything. All three methods synchronize on the instance, so
 * swapping the storage and editing it never overlap.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * Keeps the price of each loaded ad (by ad name) until the ad is opened; kept across restarts.
 */
final class MRGSPriceKeeper {
    private static final MRGSPriceKeeper INSTANCE = new MRGSPriceKeeper();
    private SharedPreferences storage;

    static MRGSPriceKeeper getInstance() {
        return INSTANCE;
    }

    synchronized void prepare(Context context) {
        storage = MRGSSharedPreferences.newInstance(context, "MRGSAdvertisingPrices");
    }

    synchronized void addPrice(double price, String currency, String name) {
        if (storage == null || name == null) {
            return;
        }
        MRGSLog.d("MRGSPriceKeeper add " + name + ": " + price + " " + currency);
        // The value is one string, for example price 1.99 with currency USD becomes "1.99;USD". A
        // second add under the same name overwrites the first, and apply writes in the background.
        storage.edit().putString(name, price + ";" + currency).apply();
    }

    synchronized void removePrice(String name) {
        if (storage != null && name != null) {
            storage.edit().remove(name).apply();
        }
    }
}
