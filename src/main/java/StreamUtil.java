/*
 * Stream helpers for the file back-ends.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
    /**
     * Copies length bytes, or until the input ends, through buffer; a null buffer gets a new one.
     */
    public static void copy(InputStream in, OutputStream out, int length, byte[] buffer)
            throws IOException {
        if (buffer == null) {
            buffer = new byte[4096];
        }
        while (length > 0) {
            int read = in.read(buffer, 0, Math.min(length, buffer.length));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    /**
     * Reads until buffer is full or the input ends, as one read may return fewer bytes; gives the
     * number of bytes read.
     */
    public static int read(InputStream in, byte[] buffer) throws IOException {
        int count = 0;
        int read;
        while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) > 0) {
            count += read;
        }
        return count;
    }
}
