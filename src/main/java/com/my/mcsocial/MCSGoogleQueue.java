/*
 * Moves Games API work onto the main thread. add posts each operation there and runs it at once if
 * the client is connected; otherwise it queues the operation and starts a connection. The
 * connection callbacks then drain the queue: on success every waiting operation runs, and on
 * failure each one receives the ConnectionResult. A RuntimeException thrown by an operation
 * becomes an MCSocialException passed to that operation's onError.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs Games operations on the main thread once the shared GoogleApiClient is connected; connects
 * it on demand and fails the waiting operations when the connection fails.
 */
public class MCSGoogleQueue implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public interface GoogleUIOperation {
        void execute(GoogleApiClient apiClient);
        void onError(MCSocialException error);
        void onConnectionFailed(ConnectionResult result);
    }

    private final GoogleApiClient mApiClient;
    /**
     * Posting to the main looper keeps add's connected check, queueing and connect call together
     * on one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<GoogleUIOperation> mPending = new ArrayList<GoogleUIOperation>();

    MCSGoogleQueue(Context context) {
        mApiClient = new GoogleApiClient.Builder(context)
                .addApi(Games.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void add(final GoogleUIOperation operation) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mApiClient.isConnected()) {
                    execute(operation);
                    return;
                }
                mPending.add(operation);
                // Only one connect is started while a connection is in progress, however many
                // operations arrive in the meantime.
                if (!mApiClient.isConnecting()) {
                    mApiClient.connect();
                }
            }
        });
    }

    public void disconnectApiClient() {
        mApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        for (GoogleUIOperation operation : takePending()) {
            execute(operation);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client reconnects by itself; waiting operations stay queued.
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        for (GoogleUIOperation operation : takePending()) {
            operation.onConnectionFailed(result);
        }
    }

    private List<GoogleUIOperation> takePending() {
        // The list is copied and emptied before any operation runs, so each waiting operation is
        // run or failed once per connection result.
        List<GoogleUIOperation> operations = new ArrayList<GoogleUIOperation>(mPending);
        mPending.clear();
        return operations;
    }

    private void execute(GoogleUIOperation operation) {
        try {
            operation.execute(mApiClient);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null", and the code -1 marks a runtime
            // failure inside the operation.
            operation.onError(new MCSocialException(-1, String.valueOf(e.getMessage())));
        }
    }
}
