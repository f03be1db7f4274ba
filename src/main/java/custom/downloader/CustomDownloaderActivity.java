/*
 * Lets the user start, watch and cancel the download of the app's obb files, which DownloadService
 * performs. onCreate builds an ongoing, low-importance notification and registers a local
 * receiver. startDownload clears stray files from the obb folder, checks free space and starts the
 * service with one "main" bundle holding the url, temp path and final path. The service broadcasts
 * status intents, and the receiver routes each one to onFailed, onFinished or onProgress, which
 * switch between the loading and confirm layouts. Notifications are posted only while the screen
 * is stopped. Destroying the screen, unless for a configuration change, sets the service's stop
 * flag.
 */
package custom.downloader;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.my.evolution2.nativelibrary.LoadingActivity;

import global.utility.AppUtility;

import java.io.File;

public class CustomDownloaderActivity extends Activity implements View.OnClickListener {

    private static String TAG = "EvoDownloaderActivity";

        /**
         * Base address for the download: startDownload appends the main obb's file name to it. The
         * service swaps the base for the server picked by Helper.getServerUrl whenever that pick
         * is not empty.
         */
        private static String URL = "http://obb.example/shr/obb/";

    /**
     * Broadcast action to receive notification
     */
    public static final String RECEIVE_DONWLOAD_STATUS = "com.my.evolution2.RECEIVE_DOWNLOAD_STATUS";


    /**
     * btnOk starts a download and btnCancel stops one; showLoadingUI and showConfirmUI toggle
     * which of the two is visible.
     */
    private Button        btnOk,btnCancel;
    private TextView      msgTxtView;
    private ProgressBar   progressBar;
    private TextView      networkTypeTextView;
    private TextView      roamingTextView;
    private TextView      mProgressTextView;
    private TextView      mSpeedTextView;
    private TextView      mTimeRemainingTextView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it is live for the whole life of
     * this screen instance.
     */
    private BroadcastReceiver mReceiver;


    /**
     * Every notify and cancel uses this one id, so each update replaces the previous notification
     * instead of adding another.
     */
    public static final int DOWNLOADING_NOTIFY_ID = 8355;
    private static final String NOTIFY_CHANNEL_ID = "download";
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotifyBuilder;
    /**
     * Set by onFinished so that onDestroy leaves the "Completed" notification in place rather than
     * cancelling it.
     */
    private Boolean     mIsCompleted = false;
    /**
     * True from onStop until the next onStart and gates both showNotification overloads, so
     * notifications appear only while the screen is not visible.
     */
    private Boolean     mIsShowNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The app name is looked up by resource name at runtime and serves as both the channel
        // name and the notification title.
        String appName = getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "app_name", "string"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8.0 (O), and posting on a missing
            // channel there shows nothing; older versions skip this step.
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
        }

        mNotifyBuilder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText("Downloading...")
                .setSmallIcon(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "ic_stat_notify", "drawable"));

        // Tapping the notification reopens this screen; CLEAR_TOP with SINGLE_TOP brings the
        // existing instance forward instead of stacking a new one.
        Intent notificationIntent = new Intent(this, CustomDownloaderActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        // PendingIntent.FLAG_IMMUTABLE was added in API 23 (M), so older versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        mNotifyBuilder.setContentIntent(contentIntent);
        // Ongoing, so the user cannot swipe it away while the download runs.
        mNotifyBuilder.setOngoing(true);

        setupDownloaderUI();

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(RECEIVE_DONWLOAD_STATUS)) {

                    // A broadcast without a "status" extra counts as a failure. Any status other
                    // than the three codes is ignored.
                    int status = intent.getIntExtra("status", DownloadService.DOWNLOAD_STATUS_FAILED);

                    if (status == DownloadService.DOWNLOAD_STATUS_FAILED) {

                        // failed
                        onFailed();
                    }
                    else if (status == DownloadService.DOWNLOAD_STATUS_FINISHED) {
                        // completed
                        onFinished();
                    }
                    else if (status == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS) {
                        // progress
                        onProgress(intent);
                    }
                }
            }
        };

        // setup receiver, once for this screen: it also hears a download already running
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_DONWLOAD_STATUS);
        // LocalBroadcastManager delivers only within this process, so only DownloadService's
        // sendStatus calls reach this receiver.
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);

        // When a service from an earlier screen instance is still running, the progress layout is
        // shown at once, and the next progress broadcast fills in its numbers.
        if (DownloadService.isRunning()) {
            showLoadingUI();
        }
    }

    /**
     * Returns to the confirm layout so OK can retry; the "Failed" notification appears only if the
     * screen is stopped.
     */
    private void onFailed() {
        showConfirmUI(getString(AppUtility.getResourceIdentifier(this, "installer_download_failed", "string")));

        showNotification("Failed");
    }

    private void onFinished() {

        mIsCompleted = true;

        // After completion, the notification opens LoadingActivity instead of this screen. The
        // shared builder's content intent is replaced before the final notify.
        Intent notificationIntent = new Intent(this, LoadingActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        mNotifyBuilder.setContentIntent(contentIntent);

        showNotification("Completed", 100);

        // finish leads to onDestroy, where mIsCompleted keeps the completed notification visible.
        finish();
    }

    private void onProgress(Intent intent) {

        // These extras match DownloadService.sendStatus: progress in percent, bytes, time
        // remaining in ms and speed in bytes per ms.
        final int progress = intent.getIntExtra("progress", 0);
        final long loadedBytes = intent.getLongExtra("loadedBytes", 0);
        final long totalBytes = intent.getLongExtra("totalBytes", 0);
        final long timeRemaining = intent.getLongExtra("timeRemaining", 0);
        final float speed = intent.getFloatExtra("speed", 0);

        // Views must be touched on the UI thread; runOnUiThread runs the block at once when
        // already on it and posts it otherwise.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // startDownload left the bar indeterminate until the first real numbers arrive.
                progressBar.setIndeterminate(false);

                progressBar.setProgress(progress);

                mProgressTextView.setText(Helper.bytesToHuman(loadedBytes) + "/" + Helper.bytesToHuman(totalBytes));
                // Speed arrives in bytes per ms, so times 1000 gives bytes per second: 2.5 becomes
                // 2500, shown as "2.44 KB/s".
                mSpeedTextView.setText(Helper.bytesToHuman((long) (speed * 1000)) + "/s");
                mTimeRemainingTextView.setText(Helper.timeToHuman(timeRemaining));

                showNotification("Downloading " + progress + "%", progress);

            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // A screen recreated for a configuration change takes the running download over
        if (!isChangingConfigurations()) {
            DownloadService.stop();
        }

        // Removes any progress or failure notification, so none outlives the screen unless the
        // download completed.
        if (!mIsCompleted) {
            hideNotification();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Labels are refreshed on each start because connectivity may change while the screen is
        // hidden. When connected but neither on wifi nor mobile, the network label keeps its old
        // text.
        if (Connectivity.isConnectedRoaming(this)) { // Roaming ON
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_roaming_on", "string")));
        }
        else {
            roamingTextView.setText(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_roaming_off", "string")));
        }

        if (!Connectivity.isConnected(this)) { // Network type None
            networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_network_type_none", "string")));
        }
        else {
            if (Connectivity.isConnectedWifi(this)) {
                networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_network_type_wifi", "string")));
            }
            else if (Connectivity.isConnectedMobile(this)) {
                networkTypeTextView.setText(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_network_type_mobile", "string")));
            }
        }

        // Visible again, so later progress stays in the layout and any notification already shown
        // is removed.
        mIsShowNotification = false;
        hideNotification();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        // From here on, progress broadcasts also update the notification.
        mIsShowNotification = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onClick(View v) {

        // Compared by identity against the two buttons; clicks from any other view do nothing.
        if (v == btnOk) {
            startDownload();
        }
        else if (v == btnCancel) {
            cancelDownload();
        }
    }

    /**
     * Uses a fixed max of 100, matching the percent sent by the service. The same id makes each
     * call replace the last notification.
     */
    private void showNotification(String text, int progress) {
        if (mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
            mNotifyBuilder.setContentText(text).setProgress(100, progress, false);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    /**
     * Changes only the text; any progress bar set earlier stays on the builder and shows again.
     */
    private void showNotification(String text) {
        if (mIsShowNotification && mNotifyBuilder != null && mNotificationManager != null) {
            mNotifyBuilder.setContentText(text);
            mNotificationManager.notify(DOWNLOADING_NOTIFY_ID, mNotifyBuilder.build());
        }
    }

    /**
     * Cancels whatever the flag says, and does nothing before onCreate has set the manager.
     */
    private void hideNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(DOWNLOADING_NOTIFY_ID);
        }
    }

    /**
     * Locks the screen to landscape and binds every view by resource name. Listeners are attached
     * only to buttons actually found in the layout.
     */
    private void setupDownloaderUI() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_main", "layout"));

        // progress UI
        btnOk = (Button) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installerBtnOk", "id"));
        btnCancel = (Button) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installerBtnCancel", "id"));
        progressBar = (ProgressBar) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installerProgressBar", "id"));
        msgTxtView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installerMsgTxtView", "id"));
        networkTypeTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "networkTypeTextView", "id"));
        roamingTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "roamingTextView", "id"));

        mProgressTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "progressTextView", "id"));
        mSpeedTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "speedTextView", "id"));
        mTimeRemainingTextView = (TextView) findViewById(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "timeRemainingTextView", "id"));

        if (btnOk != null)
            btnOk.setOnClickListener(this);
        if (btnCancel != null)
            btnCancel.setOnClickListener(this);
    }

    private void startDownload() {

        showLoadingUI();

        // The obb folder and the final paths of the main and patch files.
        final String obbDir = AppUtility.getExpansionFilePath(this);
        final String mainObb = AppUtility.getMainObbPath(this);
        final String patchObb = AppUtility.getPatchObbPath(this);

        // The service writes into these ".download" files and renames one to its final path only
        // after a complete download.
        final String mainTempObb = mainObb + ".download";
        final String patchTempObb = patchObb + ".download";

        // check disk space to save obbs

        File f = new File(obbDir);
        // Make sure the path exists
        f.mkdirs();
        //is a Directory
        if (f.isDirectory()) {
            // Lists the folder after mkdirs so it can be cleaned before space is measured.
            String [] children = f.list();

            /**
             * Delete Files from list not same file with obbs
             */
            for (int i = 0 ; i < children.length; i++) {
                File fileChild = new File(f, children[i]);

                String filePath = fileChild.getPath();

                // Only the four known paths are kept. Every other entry is deleted so it doesn't
                // take space; File.delete removes no non-empty directory.
                if (filePath.equals(mainObb) || filePath.equals(mainTempObb)
                        || filePath.equals(patchObb) || filePath.equals(patchTempObb)  ) {
                    // keep
                }
                else {
                    fileChild.delete();
                }
            }
        }

        // File.length gives 0 for a missing file, so the sum counts only what is already on disk.
        long pathMainSize = new File(mainObb).length();
        long pathPatchSize = new File(patchObb).length();
        long pathMainTempSize = new File(mainTempObb).length();
        long pathPatchTempSize = new File(patchTempObb).length();

        long used = pathMainSize + pathPatchSize + pathMainTempSize + pathPatchTempSize;
        // Reserves 500 MiB less what is already present: with 120 MiB on disk, 380 MiB more is
        // needed. The product fits in an int before widening.
        long safeSpace = 500*1024*1024 - used;

        long availableBytes = Helper.getAvailableBytes(obbDir);

        // With 380 MiB needed and 300 MiB free, shortSpace is 80 MiB, shown as "80 MB" in the
        // not-enough-space message.
        long shortSpace = safeSpace - availableBytes;

        Log.d(TAG, "Space used: " + used + " free " + availableBytes);
        if (shortSpace > 0) {
            String msg = String.format(getString(AppUtility.getResourceIdentifier(this, "installer_not_enough_disk_space", "string")), Helper.bytesToHuman(shortSpace));
            showConfirmUI(msg);
            return;
        }

        // start download
        progressBar.setIndeterminate(true);

        // start service
        Intent intent = new Intent(getApplicationContext(), DownloadService.class);

        // The service treats each extra as one file bundle; only the main obb is requested here.
        String obbPath = URL + new File(mainObb).getName();
        Log.i(TAG, "obbPath: " + obbPath);

        Bundle mainBundle = new Bundle();
        mainBundle.putString("url", obbPath);
        mainBundle.putString("temp", mainTempObb);
        mainBundle.putString("path", mainObb);

        intent.putExtra("main", mainBundle);

        // IntentService handles queued intents one at a time on its worker thread, so a second tap
        // queues a second run.
        startService(intent);
    }

    /**
     * Only sets the stop flag, and the loop returns after its current buffer. The temp file is
     * kept, so the next start resumes with a Range request.
     */
    private void cancelDownload() {
        DownloadService.stop();

        showConfirmUI(getString(AppUtility.getResourceIdentifier(CustomDownloaderActivity.this, "installer_download_allow", "string")));
    }

    /**
     * Shows the bar at 0 and Cancel in place of OK; the bar becomes determinate only on the first
     * progress broadcast.
     */
    private void showLoadingUI() {
        btnOk.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        btnCancel.setVisibility(View.VISIBLE);

        mProgressTextView.setVisibility(View.VISIBLE);
        mSpeedTextView.setVisibility(View.VISIBLE);
        mTimeRemainingTextView.setVisibility(View.VISIBLE);

        msgTxtView.setText(getString(AppUtility.getResourceIdentifier(this, "installer_download_progress", "string")));
    }

    /**
     * Puts OK back so the user can retry or confirm, and hides all progress views.
     */
    private void showConfirmUI(String msg) {

        btnOk.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);

        mProgressTextView.setVisibility(View.INVISIBLE);
        mSpeedTextView.setVisibility(View.GONE);
        mTimeRemainingTextView.setVisibility(View.GONE);

        msgTxtView.setText(msg);
    }
}
