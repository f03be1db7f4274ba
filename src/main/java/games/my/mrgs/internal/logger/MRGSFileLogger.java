/*
 * Appends timestamped log lines to MRGService/mrgs.log in the app's files directory. The file's
 * text comes back through readLogs, and removeFirst trims from its start. The three public methods
 * synchronize on the logger, so a trim cannot interleave with an append. Once the file is over 256
 * KiB, the next log call keeps only the later half of its text before appending.
 */
package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import games.my.mrgs.utils.MRGSStreamUtils;

/**
 * Keeps the log lines in a file of the app's own storage, capped in size.
 */
public final class MRGSFileLogger extends MRGSLogger {
    private static final int MAX_SIZE = 256 * 1024;
    /**
     * Indexes 2 to 7 line up with android.util.Log's VERBOSE to ASSERT values. Indexes 0 and 1
     * give an empty letter, and values out of range give "?".
     */
    private static final String[] LEVELS = {"", "", "V", "D", "I", "W", "E", "A"};

    private final File file;
    /**
     * SimpleDateFormat is not thread-safe. Only the synchronized log method uses it, so one caller
     * at a time.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private MRGSFileLogger(File file) {
        this.file = file;
    }

    public static MRGSLogger newInstance(Context context) {
        final File dir = new File(context.getApplicationContext().getFilesDir(), "MRGService");
        return new MRGSFileLogger(new File(dir, "mrgs.log"));
    }

    @Override
    public synchronized void log(int priority, String message) {
        final String level = priority >= 0 && priority < LEVELS.length ? LEVELS[priority] : "?";
        final String line = format.format(new Date()) + " " + level + " " + message + "\n";
        try {
            // Example: with a 300,000-byte file the check passes, and the file is rewritten with
            // the second half of its text, roughly 150,000 characters, before the new line is
            // appended.
            if (file.length() > MAX_SIZE) {
                final String all = readLogs();
                write(all.substring(all.length() / 2), false);
            }
            write(line, true);
        } catch (IOException e) {
            Log.e("MRGS", "MRGSFileLogger: couldn't write log", e);
        }
    }

    @Override
    public synchronized String readLogs() {
        if (!file.isFile()) {
            return "";
        }
        try {
            return MRGSStreamUtils.streamToString(new FileInputStream(file));
        } catch (IOException e) {
            Log.e("MRGS", "MRGSFileLogger: couldn't read log", e);
            return "";
        }
    }

    @Override
    public synchronized void removeFirst(int length) {
        final String all = readLogs();
        try {
            // A length at or past the end of the text empties the file. Length counts characters
            // of the text readLogs returns.
            write(length < all.length() ? all.substring(length) : "", false);
        } catch (IOException e) {
            Log.e("MRGS", "MRGSFileLogger: couldn't trim log", e);
        }
    }

    private void write(String text, boolean append) throws IOException {
        final File dir = file.getParentFile();
        // If the directory cannot be made, opening the stream below throws IOException, which the
        // calling method logs.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // try-with-resources closes the stream even when the write throws. append false replaces
        // the whole file.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
