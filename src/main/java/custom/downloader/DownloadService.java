/*
 * An IntentService that downloads each file bundle in its start intent, resuming partial temp
 * files, and reports progress to the downloader screen by local broadcast. On its single worker
 * thread, onHandleIntent resets progress state and picks a server with Helper.getServerUrl. It
 * then asks the size of every file so progress spans all of them, and downloads the files in
 * key-set order, stopping at the first failure. Each file streams into a temp path and is renamed
 * to its final path only when the byte count matches the expected size. The screen reads the
 * static flags through isRunning and sets them through stop.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService {

    private static String TAG = "EvoDownloadService";

    /**
     * reportProgress broadcasts only when both more than 4096 bytes and more than 500 ms have
     * passed since the last broadcast.
     */
    private static long MIN_PROGRESS_STEP = 4096;
    private static long MIN_PROGRESS_TIME = 500;
    /**
     * Each new speed sample weighs 5% in the moving average, which damps jumps in the shown speed.
     */
    private static float SMOOTHING_FACTOR = 0.05f;


    /**
     * Volatile because the UI thread writes it and the worker thread reads it in the copy loop;
     * onCreate clears it so a new service instance starts unstopped.
     */
    private static volatile Boolean mIsStop    = false;
    private static Boolean mIsRunning = false;

    public static boolean isRunning() {
        return mIsRunning;
    }

    public static final int DOWNLOAD_STATUS_FAILED      = 8346;
    public static final int DOWNLOAD_STATUS_FINISHED    = 8344;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;

    /**
     * Begin Progress
     */
    private long mBytesNotified = 0;
    private long mTimeLastNotification = 0;
    /**
     * Expected size of each file, in the same key-set order as the downloads, filled before any
     * byte is fetched.
     */
    private ArrayList<Integer> mTotalBytesList = new ArrayList<>();
    private long mMillisecondsAtSample = 0;
    private float mAverageDownloadSpeed = 0.0f;
    private long mBytesAtSample = 0;
    /**
     * Lazily summed by getTotalBytes() on the first call while it is 0.
     */
    private long mTotalBytes = 0;
    /**
     * Bytes counted across all files, including finished or partial files already on disk, so the
     * percent covers the whole set.
     */
    private long mTotalLoadedBytes = 0;

    /**
     * Chosen base address; when empty, each bundle's url is used as given.
     */
    private String mServerUrl = "";

    /**
     * Calculate progress of all obbs file after and before resume download
     * @param totalBytesSoFar
     */
    private void reportProgress(long totalBytesSoFar) {
        long timeNow = System.currentTimeMillis();
        // Both limits must be exceeded. A call 10 KB later but only 300 ms after the last one is
        // skipped, and a later call sends the then-current total.
        if (totalBytesSoFar - this.mBytesNotified > MIN_PROGRESS_STEP && timeNow - this.mTimeLastNotification > MIN_PROGRESS_TIME) {
            this.mBytesNotified = totalBytesSoFar;
            this.mTimeLastNotification = timeNow;
            updateProgress(totalBytesSoFar);
        }
    }

    /**
     * Speed is bytes per ms since the previous sample, blended into the average. Average 2.0 and
     * sample 4.0 give 0.05*4 + 0.95*2 = 2.1; then 21,000 bytes left take 10,000 ms. The first call
     * has no earlier sample, so it sends -1 for time and a speed of 0.
     */
    public void updateProgress(long totalBytesSoFar) {
        long timeRemaining;
        long now = SystemClock.uptimeMillis();
        if (0 != this.mMillisecondsAtSample) {
            float currentSpeedSample = (float) (totalBytesSoFar - this.mBytesAtSample) / (float) (now - this.mMillisecondsAtSample);
            if (0 != this.mAverageDownloadSpeed) {
                this.mAverageDownloadSpeed = (SMOOTHING_FACTOR * currentSpeedSample) + ((1.0f - SMOOTHING_FACTOR) * this.mAverageDownloadSpeed);
            } else {
                this.mAverageDownloadSpeed = currentSpeedSample;
            }
            timeRemaining = (long) ((getTotalBytes() - totalBytesSoFar) / this.mAverageDownloadSpeed);
        } else {
            timeRemaining = -1;
        }
        this.mMillisecondsAtSample = now;
        this.mBytesAtSample = totalBytesSoFar;

        // Percent over all files: 300 of 1200 bytes gives 25.
        int percent = (int) ((totalBytesSoFar * 100) / getTotalBytes());

        sendStatus(DOWNLOAD_STATUS_IN_PROGRESS, percent, totalBytesSoFar, getTotalBytes(), timeRemaining, mAverageDownloadSpeed);
    }

    /**
     * End Progress
     */

    public static void stop() {
        // Sets the flag only; the copy loop stops after its current buffer and leaves the temp
        // file for resuming.
        mIsStop = true;
    }

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Service Started.");
        // Set before onHandleIntent runs, so the screen sees a running download from the start.
        mIsRunning = true;
        mIsStop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped.");
        mIsRunning = false;
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "get intent");

        // Init progressUI
        mTotalBytesList.clear();
        // These fields belong to the instance and are cleared for each intent so one run's totals
        // don't carry into the next.
        mMillisecondsAtSample = 0;
        mAverageDownloadSpeed = 0.0f;
        mBytesAtSample = 0;
        mTotalBytes = 0;
        mTotalLoadedBytes = 0;
        // Probes the latency of each listed server on this worker thread before any download
        // starts.
        mServerUrl = Helper.getServerUrl(this);

        // Perform Init
        Bundle extras = intent.getExtras();
        // First pass: one size request per file. Any failure broadcasts FAILED and ends the run
        // before anything is downloaded.
        for (String key: extras.keySet()) {
            Bundle data = extras.getBundle(key);
            int totalByte = (int) getTotalBytes(data);
            if (totalByte < 0) { // the size request failed
                sendStatus(DOWNLOAD_STATUS_FAILED);
                stopSelf();
                return;
            }
            mTotalBytesList.add(totalByte);
        }

        // Download each file in turn, stopping at the first failure
        int i = 0;
        // Second pass in the same key order; download has already broadcast a failure or was
        // stopped when it returns false.
        for (String key: extras.keySet()) {
            Bundle data = extras.getBundle(key);

            if (download(data, i).equals(false))
                return;
            i++;
        }
        Log.d(TAG, "completed");
        // Sent only after every file downloaded or was already complete on disk.
        sendStatus(DOWNLOAD_STATUS_FINISHED);

        stopSelf();
    }

    /**
     * Send broadcast to activity while download
     * @param status
     */
    private void sendStatus(int status) {
        Intent intent = new Intent(CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float speed) {
        Intent intent = new Intent(CustomDownloaderActivity.RECEIVE_DONWLOAD_STATUS);
        intent.putExtra("status", status);
        intent.putExtra("progress", progress); // %
        intent.putExtra("loadedBytes", loadedBytes); // byte
        intent.putExtra("totalBytes", totalBytes); // byte
        intent.putExtra("timeRemaining", timeRemaining); // ms
        intent.putExtra("speed", speed); // B/ms
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Calculate actual bytes from url (include resume times)
     * @param data
     * @return
     */
    private long getTotalBytes(Bundle data) {

        // With a chosen server, the request goes to that base followed by the last path segment of
        // the bundle's url; otherwise to the bundle's url unchanged.
        String obbPath = mServerUrl.isEmpty() ? data.getString("url") : mServerUrl + Uri.parse(data.getString("url")).getLastPathSegment();
        String tempPath = data.getString("temp");
        String destPath = data.getString("path");

        URL url;
        URLConnection conn = null;
        int totalBytes;

        File path = new File(destPath);

        // A finished file counts at its size on disk, with no network request.
        if (path.exists() && path.length() > 0) { // exists obb
            return path.length();
        }

        File tempFile = new File(tempPath);
        try {

            url = new URL(obbPath);

            conn = url.openConnection();
            // Asking for identity encoding keeps the server from compressing, so the content
            // length is the real byte count.
            conn.setRequestProperty("Accept-Encoding", "identity");

            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                // Requests only the bytes after what the temp file already holds.
                conn.setRequestProperty("Range","bytes=" + tempFile.length() + "-");
            }
            conn.connect();
            // getting file length
            totalBytes = conn.getContentLength();

            // A Content-Range header means the server sent only the remainder, so the temp length
            // is added: 40 MB on disk plus 60 MB remaining gives 100 MB. Without it, the length is
            // already the whole file.
            if (tempFile.exists() && conn.getHeaderField("Content-Range") != null) {
                // Might be a response from a resumed download
                totalBytes += tempFile.length();
            }

            return totalBytes;
        } catch (Exception e) {
        } finally {
            Helper.disconnect(conn);
        }

        // Reached when any exception occurs; the caller reads -1 as a failed size request.
        return -1;
    }

    private long getTotalBytes() {

        // Computed once per run; onHandleIntent resets it to 0 before the sizes are gathered.
        if (mTotalBytes == 0) {
            for (int i = 0; i < mTotalBytesList.size(); i++) {
                mTotalBytes += mTotalBytesList.get(i);
            }
        }

        return mTotalBytes;
    }

    /**
     * Real start download action
     * @param data
     * @param index
     * @return
     */
    private Boolean download(Bundle data, int index) {


        // Builds the address the same way as getTotalBytes(Bundle), so the size and download
        // requests target the same file.
        String obbPath = mServerUrl.isEmpty() ? data.getString("url") : mServerUrl + Uri.parse(data.getString("url")).getLastPathSegment();
        String tempPath = data.getString("temp");
        String destPath = data.getString("path");

        URL url;
        URLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        int totalBytes = 0;
        long loadedBytes = 0;

        File path = new File(destPath);

        // An already complete file adds its size to the running total, so the percent stays right,
        // and any leftover temp file is deleted.
        if (path.exists() && path.length() > 0) { // exists obb
            mTotalLoadedBytes += path.length();
            File tempFile = new File(tempPath);

            if (tempFile.exists()) { // tempFile
                tempFile.delete();
            }

            return true;
        }

        byte buffer[] = new byte[8192];

        File tempFile = new File(tempPath);
        try {
            url = new URL(obbPath);

            conn = url.openConnection();
            conn.setRequestProperty("Accept-Encoding", "identity");

            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                // Same Range request as the size query, so the stream resumes where the temp file
                // ends.
                conn.setRequestProperty("Range","bytes=" + tempFile.length() + "-");
            }
            conn.connect();
            // getting file length
            totalBytes = conn.getContentLength();
            int count;

            // input stream to read file
            input = new BufferedInputStream(conn.getInputStream());

            // Either the server honoured the Range and the file is appended to, or it ignored the
            // Range and the temp file is overwritten from the start; with no temp file, a new one
            // is created.
            if (tempFile.exists()) {
                Log.d(TAG, "temp file exists");
                String headerContentRange = conn.getHeaderField("Content-Range");
                if (headerContentRange != null) {
                    // Might be a response from a resumed download
                    Log.d(TAG, "temp file resume loading");
                    output = new FileOutputStream(tempPath, true);
                    loadedBytes = tempFile.length();
                    // totalBytes becomes the full file size, matching loadedBytes, which now
                    // starts at the temp length.
                    totalBytes += loadedBytes;
                    mTotalLoadedBytes += loadedBytes;

                }
                else  {
                    // Is a fresh download
                    Log.d(TAG, "temp file start again loading");
                    output = new FileOutputStream(tempPath);
                    loadedBytes = 0; // Start fresh
                }
            }
            else {
                Log.d(TAG, "temp file create new");
                output = new FileOutputStream(tempPath);
                loadedBytes = 0; // Start fresh
            }

            // writing file data to file
            while ((count = input.read(buffer)) != -1) {
                loadedBytes += count;
                // The overall count feeds the progress, while loadedBytes counts this file alone
                // for the final size check.
                mTotalLoadedBytes += count;

                // write data to file
                output.write(buffer, 0, count);

                reportProgress(mTotalLoadedBytes);

                // Checked after each write, so at most one buffer lands after a stop. It returns
                // without broadcasting and keeps the temp file.
                if (mIsStop) { // requested to be killed
                    stopSelf();
                    return false;
                }
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

        } catch (IOException e) {
            e.printStackTrace();

            Log.d(TAG, "error");
            // Any read, write or connect error becomes one FAILED broadcast and ends the run.
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();

            return false;
        } finally {
            // Closes again even after the normal close; closing these streams a second time does
            // nothing.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                Log.d(TAG, "close error");
            }
            Helper.disconnect(conn);
        }


        tempFile = new File(tempPath);

        // Renames only when the bytes match the expected size: a resumed 40 MB plus 60 MB streamed
        // equals 100 MB. Otherwise the temp file is deleted and the run fails.
        if (loadedBytes == totalBytes && tempFile.exists() && tempFile.length() > 0)
            tempFile.renameTo(path);
        else {

            if (tempFile.exists())
                tempFile.delete();

            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();

            return false;
        }

        return true;
    }


}
