package games.my.mrgs;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Java-serialised objects read back from bytes.
 */
public final class MRGSArchive {
    private MRGSArchive() {
    }

    /**
     * The object the bytes hold, or null when they hold none.
     */
    @Nullable
    public static Object unarchiveObjectWithData(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }
        // Any read or class failure is logged and gives null, the same as null input; the stream
        // is closed either way.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            MRGSLog.error("MRGSArchive: couldn't unarchive data", e);
            return null;
        }
    }
}
