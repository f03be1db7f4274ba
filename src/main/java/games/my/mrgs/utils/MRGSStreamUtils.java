/*
 * Reads an InputStream to its end and decodes all the bytes as UTF-8 text. The stream is closed
 * whether reading ends normally or fails.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    /**
     * The rest of the stream as UTF-8 text; the stream is closed.
     */
    @NonNull
    public static String streamToString(@NonNull InputStream stream) throws IOException {
        // Naming the caller's stream as a resource makes try-with-resources close it, even when
        // read throws.
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding only once all bytes are collected keeps a multi-byte character intact when
            // it is split across two 8192-byte reads.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
