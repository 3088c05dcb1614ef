/*
 * Path settings and helpers shared by the file back-ends. The settings are set by the caller;
 * the texts of the progress messages come from the lang.txt resource, one id=text line each.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PathUtil {
    /**
     * When set, paths are escaped with FileUtil.encode before they reach the file system.
     */
    public static boolean encodePaths;
    /**
     * When set, listings include hidden entries.
     */
    public static boolean includeHidden;
    /**
     * The kind of phone; FileHandle.listRoots gives a fixed list of roots when it is 2.
     */
    public static int platformType;

    private static Hashtable texts;

    /**
     * Puts one '/' between path and name, none when path already ends with it.
     */
    public static String join(String path, String name) {
        if (path.endsWith("/")) {
            return path + name;
        }
        return path + '/' + name;
    }

    /**
     * The resource is read at the first call; an unknown id, or a resource that cannot be read,
     * gives null.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = PathUtil.class.getResourceAsStream("/lang.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                StreamUtil.copy(in, out, Integer.MAX_VALUE, null);
                in.close();
                String[] lines = split(new String(out.toByteArray(), "UTF-8"), 0, '\n');
                for (int i = 0; i < lines.length; i++) {
                    int eq = lines[i].indexOf('=');
                    if (eq > 0) {
                        texts.put(lines[i].substring(0, eq).trim(),
                                lines[i].substring(eq + 1).trim());
                    }
                }
            } catch (Exception e) {
            }
        }
        return (String) texts.get(String.valueOf(id));
    }

    /**
     * The parts of s from index start on, cut at each separator; nothing left gives an empty
     * array.
     */
    public static String[] split(String s, int start, char separator) {
        Vector parts = new Vector();
        while (start < s.length()) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
