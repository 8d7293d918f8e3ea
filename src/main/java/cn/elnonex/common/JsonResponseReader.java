package cn.elnonex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a study server reply whole, up to a size cap.
 */
public final class JsonResponseReader {
    /** Replies are JSON objects of a few kilobytes; anything past 2,000,000 bytes is refused. */
    static final int MAX_BYTES = 2_000_000;

    public static final class LimitExceeded extends IOException {
        LimitExceeded() { super("服务返回的数据过大"); }
    }

    /**
     * A null stream, as for an error status with no body, reads as empty. The path is part of the
     * callers' form and does not change the cap.
     */
    public static byte[] read(InputStream in, String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) return out.toByteArray();
        try (InputStream stream = in) {
            byte[] chunk = new byte[65536];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                // Stops as soon as the reply passes the cap, so no more of it is held.
                if (out.size() + n > MAX_BYTES) throw new LimitExceeded();
                out.write(chunk, 0, n);
            }
        }
        return out.toByteArray();
    }
}
