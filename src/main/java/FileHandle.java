/*
 * Wraps a JSR-75 FileConnection around one stored path to offer file and directory queries,
 * attribute changes, streaming, and recursive copy, move and delete. Almost every public method
 * opens the shared connection through openConnection, uses it once and closes it again. Failures
 * come back as -1, false, null or an empty array rather than as exceptions. Paths go through
 * FileUtil.encode when PathUtil.encodePaths is set, so setPath must run before the other methods.
 * Recursive operations report each path to FileUtil.progress and stop once FileUtil.cancelled is
 * set, while a separate connection opened by openPending serves the Pending methods until
 * closePending.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle implements FileAccess {
    /**
     * The single primary connection used by nearly all methods; openConnection closes whatever it
     * holds before opening a new one, so at most one is open at a time, and a failed open leaves
     * it null.
     */
    private FileConnection connection;
    /**
     * Opened only by openPending and never touched by openConnection or closeConnection, so it
     * can stay open while primary operations run.
     */
    private FileConnection secondaryConnection;
    private String path = "";

    /**
     * Encoding at store time means every internal open uses the encoded path, while getPath
     * decodes it back for callers.
     */
    public final void setPath(String p) {
        if (PathUtil.encodePaths) {
            path = FileUtil.encode(p);
        }
        else {
            path = p;
        }
    }

    public final String getPath() {
        if (PathUtil.encodePaths) {
            return FileUtil.decode(path);
        }
        return path;
    }

    /**
     * With no connection open, the call to close throws NullPointerException, which is swallowed,
     * so this can be called unconditionally; the field is cleared either way.
     */
    public final void closeConnection() {
        try {
            connection.close();
        }
        catch (Throwable ex) {
        }
        connection = null;
    }

    /**
     * Any failure, such as a missing path or a refused permission, leaves connection null; callers
     * either check for null or let the resulting NullPointerException fall into their own catch.
     */
    private void openConnection(int mode) {
        closeConnection();

        try {
            connection = (FileConnection) Connector.open(PathUtil.join("file:///", path), mode);
        } catch (Throwable e) {
            connection = null;
        }
    }

    /**
     * Returns -1 when the connection cannot be opened; closing happens only on the success path,
     * the only one where a connection exists.
     */
    public final long getAvailableSize() {
        long sz = -1L;
        openConnection(Connector.READ);
        if (connection != null) {
            sz = connection.availableSize();
            closeConnection();
        }
        return sz;
    }

    public final boolean isReadable() {
        boolean result = false;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.canRead();
            closeConnection();
        }
        return result;
    }

    public final boolean isWritable() {
        boolean result = false;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.canWrite();
            closeConnection();
        }
        return result;
    }

    /**
     * If openConnection failed, connection is null and create throws NullPointerException, caught
     * here, giving false; an already existing file also makes FileConnection.create throw and
     * gives false.
     */
    public final boolean create() {
        boolean result = false;
        openConnection(Connector.WRITE);
        try {
            connection.create();
            result = true;
        } catch (Throwable e) {
        }
        closeConnection();
        return result;
    }

    /**
     * When FileUtil.isFile(path) is false the path goes to deleteRecursive, which walks its
     * entries; otherwise it is deleted with one call after an optional progress report that lets a
     * cancel stop it.
     */
    public final boolean deleteFile(boolean report) {
        try {
            if (!FileUtil.isFile(path)) {
                return deleteRecursive(path);
            }

            if (report) {
                FileUtil.progress.update(PathUtil.getText(15), path);
                if (FileUtil.cancelled) {
                    return false;
                }
            }

            openConnection(Connector.WRITE);
            connection.delete();
            closeConnection();
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Reports name and lists every entry including hidden ones, then handles each: entries for
     * which FileUtil.isFile is false are recursed into, the rest are deleted directly, and
     * finally name itself goes through deletePath. A cancel seen at any report returns false with
     * part of the tree already gone.
     */
    private boolean deleteRecursive(String name) {
        try {
            FileUtil.progress.update(PathUtil.getText(15), name);
            if (FileUtil.cancelled) {
                return false;
            }
            // The listing connection is closed before the loop, so the recursion does not hold one
            // open connection per level.
            FileConnection fc = (FileConnection) Connector.open(PathUtil.join("file:///", name));
            String[] dir = FileUtil.prefixPaths(fc.list("*", true), name);
            fc.close();
            for (int i = 0; i < dir.length && !FileUtil.cancelled; i++) {
                FileUtil.progress.update(PathUtil.getText(15), dir[i]);
                if (FileUtil.cancelled) {
                    return false;
                }
                fc = (FileConnection) Connector.open(PathUtil.join("file:///", dir[i]));
                if (!FileUtil.isFile(PathUtil.join("file:///", dir[i]))) {
                    fc.close();
                    if (!deleteRecursive(dir[i])) {
                        return false;
                    }
                } else {
                    fc.delete();
                    fc.close();
                }
            }
            FileUtil.progress.update(PathUtil.getText(15), name);
            if (FileUtil.cancelled) {
                return false;
            }
            // The result is false when name itself could not be deleted.
            if (!deletePath(name)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Any failure, including a missing connection or a path that is not a directory, gives -1.
     */
    public final long getDirectorySize(boolean includeSubDirs) {
        long result = -1;
        openConnection(Connector.READ);
        try {
            result = connection.directorySize(true);
        } catch (Throwable e) {
        }
        closeConnection();
        return result;
    }

    public final boolean exists() {
        boolean result = false;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.exists();
            closeConnection();
        }
        return result;
    }

    public final long getFileSize() {
        long result = -1;
        openConnection(Connector.READ);
        try {
            result = connection.fileSize();
        } catch (Throwable e) {
        }
        closeConnection();
        return result;
    }

    public final boolean isHidden() {
        boolean result = false;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.isHidden();
            closeConnection();
        }
        return result;
    }

    public final long getLastModified() {
        long result = -1;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.lastModified();
            closeConnection();
        }
        return result;
    }

    /**
     * Hidden entries are listed only when PathUtil.includeHidden is set; an open or list failure
     * yields an empty array.
     */
    public final String[] listFiles() {
        String[] result;
        openConnection(Connector.READ);
        try {
            result = FileUtil.prefixPaths(connection.list("*", PathUtil.includeHidden), "");
        } catch (Exception e) {
            result = new String[0];
        }
        closeConnection();
        return result;
    }

    public final String[] listRoots() {
        String[] result;
        // When PathUtil.platformType is 2 the registry is not consulted and a fixed list of four
        // roots is returned.
        if (PathUtil.platformType == 2) {
            result = new String[4];
            result[0] = "0:/";
            result[1] = "1:/";
            result[2] = "2:/";
            result[3] = "4:/";
        } else {
            Vector v = new Vector();
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                v.addElement(roots.nextElement());
            }
            result = new String[v.size()];
            // Roots are copied unchanged unless platformType is 0 and hidden entries are excluded;
            // in that case only names of at most five characters survive, e.g. roots "a:/" and
            // "memory/" give j = 1, and the array is trimmed to one element.
            if (PathUtil.platformType != 0 || PathUtil.includeHidden) {
                v.copyInto(result);
            } else {
                // keep only short root names
                int j = 0;
                for (int i = 0; i < v.size(); i++) {
                    String s = (String) v.elementAt(i);
                    if (s != null && s.length() < 6) {
                        result[j++] = s;
                    }
                }
                if (j < v.size()) {
                    String[] tmp = new String[j];
                    System.arraycopy(result, 0, tmp, 0, j);
                    result = tmp;
                }
            }
        }
        return result;
    }

    public final boolean makeDirectory() {
        boolean result = false;
        openConnection(Connector.WRITE);
        try {
            connection.mkdir();
            result = true;
        } catch (Throwable e) {
        }
        closeConnection();
        return result;
    }

    /**
     * The new name is encoded the same way as path; FileConnection.rename takes a bare name, not a
     * path.
     */
    public final boolean renameTo(String newName) {
        boolean result = false;
        openConnection(Connector.WRITE);
        try {
            if (PathUtil.encodePaths) {
                newName = FileUtil.encode(newName);
            }
            connection.rename(newName);
            result = true;
        } catch (Throwable e) {
        }
        closeConnection();
        return result;
    }

    /**
     * Allocates the file size as an int and reads until it is full; if the stream ends with fewer
     * bytes than fileSize the result is null, as on any failure.
     */
    public final byte[] readAllBytes() {
        byte[] result;
        openConnection(Connector.READ);
        try {
            long sz = connection.fileSize();
            InputStream in = connection.openInputStream();
            result = new byte[(int) sz];
            long read = StreamUtil.read(in, result);
            if (sz != read) {
                result = null;
            }
            in.close();
        } catch (Throwable e) {
            result = null;
        }
        closeConnection();
        return result;
    }

    public final boolean writeBytes(byte[] data) {
        return writeBytes(data, 0, data.length);
    }

    /**
     * Any existing file is deleted and recreated before writing, so old contents never survive;
     * length bytes are written starting at data[offset], and the result is true only after flush
     * and close succeed.
     */
    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean result = false;
        openConnection(Connector.READ_WRITE);
        try {
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            OutputStream out = connection.openOutputStream();
            out.write(data, offset, length);
            out.flush();
            out.close();
            result = true;
        } catch (Throwable e) {
        }

        closeConnection();
        return result;
    }

    /**
     * Failures are swallowed, so the caller cannot tell whether the attribute changed; the setters
     * below behave the same way.
     */
    public final void setHidden(boolean state) {
        openConnection(Connector.WRITE);
        try {
            connection.setHidden(state);
        } catch (Throwable e) {
        }
        closeConnection();
    }

    public final void setReadable(boolean state) {
        openConnection(Connector.WRITE);
        try {
            connection.setReadable(state);
        } catch (Exception e) {
        }
        closeConnection();
    }

    public final void setWritable(boolean state) {
        openConnection(Connector.WRITE);
        try {
            connection.setWritable(state);
        } catch (Throwable e) {
        }
        closeConnection();
    }

    /**
     * Gives -1 when the connection cannot be opened.
     */
    public final long getTotalSize() {
        long result = -1;
        openConnection(Connector.READ);
        if (connection != null) {
            result = connection.totalSize();
            closeConnection();
        }
        return result;
    }

    // Result codes: 0 failed, 1 copied, 3 cancelled; other values come from FileUtil.compareFiles.
    private int copyFile(String src, String dst, boolean move) {
        // When FileUtil.isFile(src) is false, the source is treated as a tree: the
        // destination is prepared with mkdir and each listed child is copied by a recursive call.
        // Otherwise the bytes are streamed. Paths arrive already encoded from transfer.
        FileConnection dstConn = null;
        FileConnection srcConn = null;

        try {
            // The message key depends on move; a cancel noticed here returns 3 before anything is
            // opened.
            FileUtil.progress.update(PathUtil.getText(move ? 201 : 190), src);
            if (FileUtil.cancelled) {
                return 3;
            }

            srcConn = (FileConnection) Connector.open(PathUtil.join("file:///", src), Connector.READ);
            if (!srcConn.exists()) {
                // A missing source is turned into the outer catch, which returns 0.
                throw new Exception();
            }

            if (!FileUtil.isFile(src)) {
                dstConn = (FileConnection) Connector.open(PathUtil.join("file:///", dst));
                int result;
                // An existing destination for which FileUtil.isFile is true goes to
                // FileUtil.compareFiles with both sizes. Only a result of 1 continues, after the
                // old destination is deleted; any other code is returned with both connections
                // closed.
                if (dstConn.exists() && FileUtil.isFile(dst)) {
                    result = FileUtil.compareFiles(src, srcConn.fileSize(), dst, dstConn.fileSize());
                    if (result != 1) {
                        closeQuietly(dstConn);
                        closeQuietly(srcConn);
                        return result;
                    }
                    dstConn.delete();
                }

                // mkdir errors are swallowed and the children are attempted regardless.
                if (!dstConn.exists()) {
                    try {
                        dstConn.mkdir();
                    } catch (IOException e) {
                    }
                }

                closeQuietly(dstConn);
                closeQuietly(srcConn);

                // A listing failure returns 0, while a successful listing sets 1, so an empty
                // source returns 1.
                result = 0;
                try {
                    srcConn = (FileConnection) Connector.open(PathUtil.join("file:///", src), Connector.READ);
                    String[] children = FileUtil.prefixPaths(srcConn.list("*", true), "");
                    srcConn.close();
                    result = 1;
                    // Children are copied while each returns 1 or 2 and no cancel is set; the
                    // first other code, e.g. 0 or 3, ends the loop and becomes the return value.
                    for (int i = 0; i < children.length && (result == 1 || result == 2) &&
                            !FileUtil.cancelled; i++) {
                        result = copyFile(PathUtil.join(src, children[i]), PathUtil.join(dst, children[i]), move);
                        // When moving, a child that returned 1 is also passed to deletePath, which
                        // returns false rather than throwing.
                        if (move && result == 1) {
                            deletePath(PathUtil.join(src, children[i]));
                        }

                    }
                } catch (Exception e) {
                }
                // Runs whenever move is set, whatever the loop returned.
                if (move) {
                    deletePath(src);
                }
                return result;
            }
        } catch (Exception e) {
            // Any exception before the tree branch returns gives 0 with both connections closed;
            // on the file path the still-open srcConn is used below.
            closeQuietly(dstConn);
            closeQuietly(srcConn);
            return 0;
        }

        // copy a single file
        int result;
        try {
            dstConn = (FileConnection) Connector.open(PathUtil.join("file:///", dst));
            // Same compare rule as the tree branch, but a result of 1 truncates the existing
            // destination to zero length instead of deleting it; otherwise a new file is created.
            // The finally block closes both connections on every return.
            if (dstConn.exists() && FileUtil.isFile(dst)) {
                result = FileUtil.compareFiles(src, srcConn.fileSize(), dst, dstConn.fileSize());
                if (result != 1) {
                    return result;
                }
                dstConn.truncate(0);
            } else {
                dstConn.create();
            }

            InputStream in = srcConn.openInputStream();
            OutputStream out = dstConn.openOutputStream();
            // The source size, cast to int, tells StreamUtil.copy how many bytes to move.
            StreamUtil.copy(in, out, (int) srcConn.fileSize(), null);
            out.close();
            in.close();
            result = 1;
        } catch (Exception e) {
            return 0;
        } finally {
            closeQuietly(dstConn);
            closeQuietly(srcConn);
        }
        // The source is deleted only after the copy finished and both connections were closed.
        if (move) {
            deletePath(src);
        }
        return result;
    }

    /**
     * Opens its own connection instead of using the shared field, so an open primary connection is
     * left alone; true only when delete succeeds.
     */
    public final boolean deletePath(String path) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(PathUtil.join("file:///", path));
            fc.delete();
            return true;
        } catch (Exception e) {
        } finally {
            closeQuietly(fc);
        }
        return false;
    }

    /**
     * Both paths are encoded once here, and copyFile then joins child names onto them as they are.
     */
    public final int transfer(String src, String dst, boolean move) {
        if (PathUtil.encodePaths) {
            src = FileUtil.encode(src);
            dst = FileUtil.encode(dst);
        }
        return copyFile(src, dst, move);
    }

    /**
     * The connection stays open while the stream is in use; any other call on this object runs
     * openConnection and closes it, so callers finish with the stream and then call
     * closeConnection. Null on failure.
     */
    public final InputStream openInputStream() {
        openConnection(Connector.READ);
        try {
            return connection.openInputStream();
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Same lifetime rule as openInputStream; writing starts offset bytes into the file, and null
     * is returned on failure.
     */
    public final OutputStream openOutputStream(long offset) {
        OutputStream result = null;
        try {
            openConnection(Connector.WRITE);
            result = connection.openOutputStream(offset);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Swallows every Exception, including the NullPointerException for a null c, so finally blocks
     * can pass connections that were never opened.
     */
    private static void closeQuietly(final FileConnection c) {
        try {
            c.close();
        } catch (Exception e) {
        }
    }


    /**
     * Appends to result, creating it when null, so one Vector is shared down the recursion:
     * entries for which FileUtil.isFile is false are recursed into and the others are added.
     * The no-argument list omits hidden entries. Any exception ends that level quietly; if the
     * first open fails and no Vector was passed, null is returned.
     */
    public final Vector collectFiles(String selected, Vector result) {
        try {
            FileConnection fc = (FileConnection) Connector.open(PathUtil.join("file:///", selected), Connector.READ);
            String[] dir = FileUtil.prefixPaths(fc.list(), selected);
            fc.close();
            if (result == null) {
                result = new Vector(dir.length);
            }
            for (int i = 0; i < dir.length; i++) {
                fc = (FileConnection) Connector.open(PathUtil.join("file:///", dir[i]), Connector.READ);
                if (!FileUtil.isFile(PathUtil.join("file:///", dir[i]))) {
                    fc.close();
                    collectFiles(dir[i], result);
                } else {
                    fc.close();
                    result.addElement(dir[i]);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public final boolean openPending(String url) throws IOException {
        if (PathUtil.encodePaths) {
            url = FileUtil.encode(url);
        }

        secondaryConnection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        if (secondaryConnection != null) {
            return true;
        }
        return false;
    }

    /**
     * The Pending methods use secondaryConnection directly and throw NullPointerException if
     * openPending never succeeded.
     */
    public final boolean pendingExists() {
        return secondaryConnection.exists();
    }

    public final void deletePending() throws IOException {
        secondaryConnection.delete();
    }

    public final void createPending() throws IOException {
        secondaryConnection.create();
    }

    public final long getPendingFileSize() throws IOException {
        return secondaryConnection.fileSize();
    }

    public final long getPendingAvailableSize() {
        return secondaryConnection.availableSize();
    }

    public final OutputStream openPendingOutputStream(long offset) throws IOException {
        return secondaryConnection.openOutputStream(offset);
    }

    /**
     * The field is not cleared after closing.
     */
    public final void closePending() throws IOException {
        secondaryConnection.close();
    }

}
