package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files of the SDK in the application's own storage.
 */
public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    /**
     * The contents of the file, or null when it cannot be read.
     */
    @Nullable
    public static byte[] readFile(@NonNull String path) {
        final File file = new File(path);
        // A missing path or a folder gives null, the same as a failed read.
        if (!file.isFile()) {
            return null;
        }
        try {
            return readBytes(file);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager: couldn't read " + path, e);
            return null;
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        // The array is sized from the file's length at this moment; an empty file gives an empty
        // array.
        final byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            // One read may return fewer bytes than asked, so this loops until the array is full or
            // the stream ends.
            while (offset < data.length) {
                final int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        return data;
    }

    /**
     * Writes data to path, making its folders; returns false when it fails.
     */
    public static boolean writeFile(@Nullable byte[] data, @NonNull String path) {
        if (data == null) {
            return false;
        }
        final File file = new File(path);
        final File dir = file.getParentFile();
        // If the folders can't be made, opening the stream below throws and the method returns
        // false.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // An existing file at path is replaced, not appended to.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager: couldn't write " + path, e);
            return false;
        }
    }

    /**
     * The SDK's folder, ending with a separator.
     */
    @NonNull
    public static String getWritableAppPath() {
        return folder("MRGService");
    }

    /**
     * The folder of the SDK's shared records (purchases, payloads), ending with a separator.
     */
    @NonNull
    public static String getPastboardPath() {
        return folder("MRGSPastboard");
    }

    /**
     * Deletes the folder with all it holds.
     */
    public static boolean deleteDirectory(@Nullable File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // A folder must be empty before File.delete removes it, so its contents go first;
        // listFiles is null for a plain file or a failed listing.
        final File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        // The result covers only this folder; a child that wasn't deleted leaves it non-empty, so
        // this returns false.
        return dir.delete();
    }

    /**
     * Creates the folder under the app's files folder on each call where it is missing, using
     * MRGService's app context.
     */
    private static String folder(String name) {
        final File dir = new File(MRGService.getAppContext().getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly, e.g.
        // .../files/MRGService/ plus a name.
        return dir.getAbsolutePath() + File.separator;
    }
}
