/*
 * Downloads a campaign's files on a given executor, one job at a time and in list order, and posts
 * a single result to the delegate on the UI thread. For each job, load fetches the url into the
 * job's file and checks its md5, then onLoaded does the follow-up work. ZipLoadingTask uses
 * onLoaded to unpack an archive. The first non-null LoadingStatus stops the run and becomes the
 * reported failure, while no status means the run succeeded. Files fetched before a later failure
 * stay on disk.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a campaign's files in the background; the result reaches the delegate on the main
 * thread.
 */
final class FileLoader {

    /**
     * Both callbacks run on the UI thread and receive the task's campaign id.
     */
    interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    enum LoadingStatus {
        INVALID_LINK,
        INVALID_REQUEST,
        DOWNLOAD_FAILED,
        INVALID_HASH,
        UNPACK_FAILED
    }

    /**
     * One file to fetch. A non-empty hash is the md5 the file must have, unless checking is off.
     */
    static final class Job {
        final String url;
        final File file;
        final String hash;
        final boolean checkHashDisabled;

        Job(String url, File file, String hash) {
            this(url, file, hash, false);
        }

        Job(String url, File file, String hash, boolean checkHashDisabled) {
            this.url = url;
            this.file = file;
            this.hash = hash;
            this.checkHashDisabled = checkHashDisabled;
        }
    }

    /**
     * Left non-final so that ZipLoadingTask can override onLoaded. The jobs list is read on the
     * executor thread, so it must not change after executeOnExecutor.
     */
    static class LoadingTask {
        private final String campaignId;
        private final ArrayList<Job> jobs;
        private final FileLoadingDelegate delegate;

        LoadingTask(String campaignId, ArrayList<Job> jobs, FileLoadingDelegate delegate) {
            this.campaignId = campaignId;
            this.jobs = jobs;
            this.delegate = delegate;
        }

        void executeOnExecutor(Executor executor) {
            executor.execute(() -> {
                // This stays null for an empty jobs list, so a task with no jobs reports success.
                LoadingStatus status = null;
                for (Job job : jobs) {
                    // load returns null on success, and only then does onLoaded see the file. A
                    // non-null status from either one ends the loop and skips the remaining jobs.
                    status = load(job);
                    if (status == null) {
                        status = onLoaded(job);
                    }
                    if (status != null) {
                        break;
                    }
                }
                // Copied into a final local so the UI-thread lambda can capture it.
                final LoadingStatus result = status;
                MRGSThreadUtil.runOnUiThread(() -> {
                    if (result == null) {
                        delegate.onContentLoaded(campaignId);
                    } else {
                        delegate.onContentLoadingFailed(campaignId, result);
                    }
                });
            });
        }

        /**
         * Work after a file arrived; null when it went well.
         */
        LoadingStatus onLoaded(Job job) {
            // The base task has no follow-up work, so a file that was downloaded and passed the
            // hash check counts as done.
            return null;
        }

        private static LoadingStatus load(Job job) {
            MRGSLog.d("MRGSAdvertising loading " + job.url + " to " + job.file);
            try {
                // A malformed url throws here and ends up as DOWNLOAD_FAILED in the catch below.
                final HttpURLConnection connection = (HttpURLConnection) new URL(job.url).openConnection();
                try {
                    // Any code other than 200 fails the job before the output file is opened. This
                    // includes a redirect that HttpURLConnection does not follow, such as one
                    // across protocols.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        MRGSLog.error("MRGSAdvertising " + job.url + " answered " + connection.getResponseCode());
                        return LoadingStatus.DOWNLOAD_FAILED;
                    }
                    // The output file is opened only after a 200 answer, and it overwrites any
                    // earlier copy. Both streams are closed before the hash is computed.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(job.file)) {
                        copy(in, out);
                    }
                } finally {
                    // The finally block releases the connection both on success and on the early
                    // return for a bad status.
                    connection.disconnect();
                }
                // The comparison ignores case, so an upper-case hex hash matches md5's lower-case
                // output. A null or empty hash skips the check.
                if (!job.checkHashDisabled && MRGSStringUtils.isNotEmpty(job.hash) && !job.hash.equalsIgnoreCase(md5(job.file))) {
                    MRGSLog.error("MRGSAdvertising wrong hash of " + job.url);
                    job.file.delete();
                    return LoadingStatus.INVALID_HASH;
                }
                return null;
            } catch (Exception e) {
                MRGSLog.error("MRGSAdvertising couldn't load " + job.url, e);
                job.file.delete();
                return LoadingStatus.DOWNLOAD_FAILED;
            }
        }
    }

    /**
     * Loads a zip archive and unpacks it next to itself, into the "playable" folder.
     */
    static final class ZipLoadingTask extends LoadingTask {

        ZipLoadingTask(String campaignId, ArrayList<Job> jobs, FileLoadingDelegate delegate) {
            super(campaignId, jobs, delegate);
        }

        @Override
        LoadingStatus onLoaded(Job job) {
            // For example, a job file cacheDir/MRGSAdvertising/42/playable.zip unpacks into
            // cacheDir/MRGSAdvertising/42/playable/.
            final File dir = new File(job.file.getParentFile(), MRGSAdvertisingUtils.PLAYABLE_DIR);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(job.file))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    final File target = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // Parent folders are created first because an archive may list a file before
                    // its folder, or not list the folder at all.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // Reading a ZipInputStream stops at the end of the current entry, so each
                        // target gets only that entry's bytes.
                        copy(zip, out);
                    }
                }
                return null;
            } catch (IOException e) {
                MRGSLog.error("MRGSAdvertising couldn't unpack " + job.file, e);
                return LoadingStatus.UNPACK_FAILED;
            }
        }
    }

    private FileLoader() {
    }

    /**
     * Copies in 8 KB chunks until the end of the stream. It closes neither stream, so the callers
     * own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Returns two lower-case hex digits per digest byte, 32 characters in all; for example, the
     * byte 0x0a becomes "0a". Locale.US keeps the digits ASCII whatever the device locale is.
     */
    static String md5(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
