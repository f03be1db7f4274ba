/*
 * Launch activity that registers itself as the MRGSGDPR delegate, shows the agreement, logs build
 * flags read from boolean resources, and sets the cutout mode. The GDPR callbacks drive everything
 * after that. On acceptance, the main OBB path is built from external storage, the package name
 * and the version code. If that file exists, Evo2Activity starts. If not, a downloader activity
 * chosen by resource flags is started for result with request code 1. When the downloader returns,
 * onActivityResult starts Evo2Activity. If the agreement cannot be shown, the activity finishes.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.Helpers;

import custom.downloader.CustomDownloaderActivity;

import games.my.mrgs.gdpr.MRGSGDPR;

import google.downloader.DownloaderActivity;

import java.io.File;

/**
 * Launch screen: shows the GDPR agreement, downloads the main OBB when it is missing, then starts
 * Evo2Activity and finishes.
 */
public class LoadingActivity extends Activity implements MRGSGDPR.MRGSGDPRDelegate {
    private static final String TAG = "EVO2_LoadingActivity";

    /**
     * App id passed to the default GDPR agreement.
     */
    private static final String MRGS_APP_ID = "<MRGS_APP_ID>";
    private MRGSGDPR gdpr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        gdpr = MRGSGDPR.getInstance();
        // The delegate is set before the agreement is shown so that its callbacks reach this
        // activity.
        gdpr.setDelegate(this);
        gdpr.showDefaultAgreementAtActivity(this, MRGS_APP_ID);

        Log.i(TAG, "Definitions: ");
        // These lines only log the flags. Each value is a boolean resource looked up by name
        // through Helpers.
        Log.i(TAG, "  EVO2_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_DEV"));
        Log.i(TAG, "  EVO2_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_TEST"));
        Log.i(TAG, "  EVO2_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_RELEASE"));
        Log.i(TAG, "  EVO2_CONFIG_DEV: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_DEV"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_RELEASE: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_RELEASE"));
        Log.i(TAG, "  EVO2_FAKE_BANK: " + Helpers.getBoolResourceValue(this, "EVO2_FAKE_BANK"));
        Log.i(TAG, "  ENABLE_QUALITY_SETTINGS_CHANGE: " + Helpers.getBoolResourceValue(this, "ENABLE_QUALITY_SETTINGS_CHANGE"));
        Log.i(TAG, "  ASSET_BUNDELS: " + Helpers.getBoolResourceValue(this, "ASSET_BUNDELS"));
        Log.i(TAG, "  DELAY_BANK_LOADING: " + Helpers.getBoolResourceValue(this, "DELAY_BANK_LOADING"));
        Log.i(TAG, "  EVO2_CONFIG_TEST: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_TEST"));
        Log.i(TAG, "  EVO2_CONFIG_EXPERIMENTAL: " + Helpers.getBoolResourceValue(this, "EVO2_CONFIG_EXPERIMENTAL"));
        Log.i(TAG, "  USE_APK_EXPANSION_FILES: " + Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window extend into the cutout area on the short edges. The constant exists
            // only from API 28, hence the version check.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            Log.i(TAG, "LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES set");
        } else {
            Log.i(TAG, "Build.VERSION.SDK_INT (" + Build.VERSION.SDK_INT + ") < Build.VERSION_CODES.P (" + Build.VERSION_CODES.P + ")");
        }
    }

    private void launchEvo2Activity()
    {
        Intent launchUnity = new Intent(LoadingActivity.this, Evo2Activity.class);
        launchUnity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(launchUnity);
        finish();
    }

    @Override
    public void userHasAcceptedGDPR(boolean withAdvertising) {
        // Continues no matter what value withAdvertising holds: the OBB download when the main OBB
        // is missing, else the game.
        String mainObb = getMainObbPath(this);
        // mainObb is null when external storage is not mounted, and that case also goes to the
        // download path.
        if (mainObb != null && doesFileExist(mainObb)) {
            tryStartMainActivity();
        } else {
            fetchObb();
        }
    }

    @Override
    public void errorShowingAgreement() {
        // The activity closes without starting the game.
        finish();
    }

    private void startMainActivity() {
        Intent launchUnity = new Intent(LoadingActivity.this, Evo2Activity.class);
        launchUnity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(launchUnity);
    }

    private void fetchObb() {
        boolean isApkSplitToObb = Helpers.getBoolResourceValue(this, "USE_APK_EXPANSION_FILES");
        // The custom downloader is used only when USE_APK_EXPANSION_FILES is true and at least one
        // of EVO2_DEV, EVO2_TEST or EVO2_RELEASE is true.
        boolean isInhouseBuild = Helpers.getBoolResourceValue(this, "EVO2_DEV") || Helpers.getBoolResourceValue(this, "EVO2_TEST") || Helpers.getBoolResourceValue(this, "EVO2_RELEASE");

        Log.i(TAG, "apkSplit: " + isApkSplitToObb);
        Log.i(TAG, "inHouseBuild: " + isInhouseBuild);

        if (isApkSplitToObb && isInhouseBuild) {
            Intent intent = new Intent(this, CustomDownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
        else {
            Intent intent = new Intent(this, DownloaderActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The stock downloader receives this class name under the extra "mainActivity".
            intent.putExtra("mainActivity", this.getClass().getName());
            startActivityForResult(intent, 1);
        }
    }

    private boolean doesFileExist(String file) {
        return new File(file).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. resultCode is not inspected, so any return from the
        // downloader leads to starting Evo2Activity.
        if (requestCode != 1) {
            return;
        }

        tryStartMainActivity();
    }

    private void tryStartMainActivity() {
        startMainActivity();
        // finish runs after the start, so Back does not return to this screen.
        finish();
    }

    public static String getExpansionFilePath(final Context context) {
        // Returns null when external storage is not mounted. Otherwise it returns a path like
        // <external>/Android/obb/com.my.evolution2.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        final String packageName = context.getPackageName();
        return String.format("%s/Android/obb/%s", Environment.getExternalStorageDirectory().getPath(), packageName);
    }

    public static String getMainObbPath(final Context context) {
        String expansionFilePath = getExpansionFilePath(context);
        if (expansionFilePath == null) {
            return null;
        }

        String packageName = context.getPackageName();
        // For package com.my.evolution2 at version code 89888, this yields <obb
        // dir>/main.89888.com.my.evolution2.obb.
        return String.format("%s/main.%s.%s.obb", expansionFilePath, getPackageVersionCode(context), packageName);
    }

    public static int getPackageVersionCode(final Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getPackageVersionName(final Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(final Context context) {
        PackageInfo info = null;

        try {
            // A NameNotFoundException is swallowed, and info stays null in that case.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return info;
    }

}
