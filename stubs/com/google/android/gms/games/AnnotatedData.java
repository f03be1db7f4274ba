// Stands in for the Google Play Games v2 AnnotatedData (not served): a loaded value.
package com.google.android.gms.games;

import androidx.annotation.Nullable;

public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(@Nullable T data) {
        this.data = data;
    }

    @Nullable
    public T get() {
        return data;
    }
}
