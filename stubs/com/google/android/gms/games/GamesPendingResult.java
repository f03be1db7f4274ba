// Part of the Google Play Games stand-in (not served): a v1 call's result, already computed,
// handed to the callback on the main thread as the service does.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

final class GamesPendingResult<R extends Result> extends PendingResult<R> {
    private final R result;
    private volatile boolean canceled;

    GamesPendingResult(R result) {
        this.result = result;
    }

    @NonNull
    @Override
    public R await() {
        return result;
    }

    @NonNull
    @Override
    public R await(long time, @NonNull TimeUnit unit) {
        return result;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setResultCallback(@NonNull ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!canceled) callback.onResult(result);
        });
    }

    /**
     * The time and unit are ignored in this stub, so no timeout status ever arrives, unlike the
     * library.
     */
    @Override
    public void setResultCallback(@NonNull ResultCallback<? super R> callback, long time, @NonNull TimeUnit unit) {
        setResultCallback(callback);
    }
}
