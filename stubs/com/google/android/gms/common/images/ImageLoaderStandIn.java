// Stands in for Play services' image loader, the Google Play services app's side of the served
// ImageManager (this machine has no such app). ImageManager.loadImage broadcasts LOAD_IMAGE with
// the URI and a result receiver; this receiver answers with a descriptor of the picture held for the
// URI (the Play Games stand-in's player icons), or with none, which ImageManager reports as no image.
package com.google.android.gms.common.images;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ImageLoaderStandIn extends BroadcastReceiver {
    private static final Map<Uri, File> pictures = new HashMap<>();
    private static Context registeredOn;

    /** Holds picture for uri, in the app's cache, and answers the app's image loads from now on. */
    public static synchronized void hold(Context context, Uri uri, Bitmap picture) throws IOException {
        Context app = context.getApplicationContext();
        File file = new File(app.getCacheDir(), "play-image-" + pictures.size() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pictures.put(uri, file);
        if (registeredOn != app) {
            app.registerReceiver(new ImageLoaderStandIn(), new IntentFilter("com.google.android.gms.common.images.LOAD_IMAGE"),
                    Context.RECEIVER_EXPORTED);
            registeredOn = app;
        }
    }

    private static synchronized File picture(Uri uri) {
        return pictures.get(uri);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
        ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
        File file = picture(uri);
        Bundle answer = new Bundle();
        try {
            if (file != null) {
                answer.putParcelable("com.google.android.gms.extra.fileDescriptor",
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            }
        } catch (FileNotFoundException e) {
            // answered with no picture
        }
        receiver.send(0, answer);
    }
}
