/*
 * File helpers shared by the back-ends. The caller hands in progress before a copy, move or
 * delete of a folder, and sets cancelled to stop one that is running.
 */
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class FileUtil {
    public static Progress progress;
    public static boolean cancelled;

    private static final String HEX = "0123456789ABCDEF";

    /**
     * JSR-75 names folders with a trailing '/', so every other path is a file.
     */
    public static boolean isFile(String path) {
        return !path.endsWith("/");
    }

    /**
     * Each listed name with prefix in front; an empty listing gives an empty array.
     */
    public static String[] prefixPaths(Enumeration names, String prefix) {
        Vector paths = new Vector();
        while (names.hasMoreElements()) {
            paths.addElement(prefix + names.nextElement());
        }
        String[] result = new String[paths.size()];
        paths.copyInto(result);
        return result;
    }

    /**
     * Asks progress what to do with an existing destination: 1 overwrite, 2 skip it, any other
     * code stops the copy or move and is returned.
     */
    public static int compareFiles(String src, long srcSize, String dst, long dstSize) {
        return progress.compareFiles(src, srcSize, dst, dstSize);
    }

    /**
     * Escapes each byte of the UTF-8 form as %XX, except letters, digits, -_.!~*'() and / and :.
     */
    public static String encode(String path) {
        StringBuffer result = new StringBuffer();
        try {
            byte[] bytes = path.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                        || "-_.!~*'()/:".indexOf(b) >= 0) {
                    result.append((char) b);
                } else {
                    result.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xF));
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result.toString();
    }

    /**
     * Turns the %XX escapes of encode back into the characters they stand for.
     */
    public static String decode(String path) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (c == '%') {
                    bytes.write(Integer.parseInt(path.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    bytes.write(c);
                }
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
