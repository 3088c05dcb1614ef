import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * {@link FileAccess} implementation backed by the JSR-75 FileConnection.
 *
 * <p>State shared across calls for one store:
 * <ul>
 *   <li>{@code connection} - the file connection of the current path,
 *       opened on demand. Closed by {@link #closeConnection()}.</li>
 *   <li>{@code pendingConnection} - a separate connection used by the
 *       pending-file methods.</li>
 *   <li>{@code path} - the current path, set by {@link #setPath(String)}
 *       before most calls.</li>
 * </ul>
 */
public final class FileStore implements FileAccess {

    // shared connection; opened on demand and closed after each operation
    private FileConnection connection;
    private String path = "";

    // dedicated connection for the pending file
    private FileConnection pendingConnection;


    /**
     * Sets the current path.
     * @param path path without the "file:///" prefix
     */
    public final void setPath(String path) {
        // No connection is opened or closed here, so the new path takes effect only at the next
        // openConnection; a connection that is still open keeps pointing at the old path.
        this.path = path;
    }


    /**
     * Returns the current path.
     * @return path without the "file:///" prefix
     */
    public final String getPath() {
        return this.path;
    }


    /**
     * Closes connection.
     */
    public final void closeConnection() {
        // When connection is null, the NullPointerException from close falls into the empty catch,
        // so this may be called any number of times, including before any open.
        try {
            this.connection.close();
        }
        catch (Throwable error) {
        }
        this.connection = null;
    }


    /**
     * Initializes file connection.
     * @param access Connector access mode
     */
    private void openConnection(int access) {
        // Any earlier connection is closed first, so at most one shared connection is held at a
        // time.
        closeConnection();
        try {
            this.connection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", this.path),
                    access);
        }
        catch (Throwable error) {
            // A failed open leaves connection null; callers either test for null or let the
            // resulting NullPointerException reach their own catch and return their failure value.
            this.connection = null;
        }
    }


    /**
     * Returns the total available bytes on this file path.
     *
     * @return size or -1
     */
    public final long getAvailableSize() {
        // -1 stays the result when the connection could not be opened.
        long result = -1L;
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.availableSize();
            closeConnection();
        }
        return result;
    }


    /**
     * Returns true if this FileConnection is readable.
     * @return readable?
     */
    public final boolean isReadable() {
        boolean result = false;
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.canRead();
            closeConnection();
        }
        return result;
    }


    /**
     * Returns true if this FileConnection is writable.
     * @return writable?
     */
    public final boolean isWritable() {
        boolean result = false;
        // canWrite is queried through a READ connection, just as canRead is above.
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.canWrite();
            closeConnection();
        }
        return result;
    }


    /**
     * Creates this file path.
     * @return success?
     */
    public final boolean create() {
        openConnection(Connector.WRITE);
        boolean result = false;
        try {
            // A null connection from a failed open throws here and the method returns false;
            // create also throws when the file already exists, which likewise gives false.
            this.connection.create();
            result = true;
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Deletes file.
     *
     * @param report report progress?
     * @return success?
     */
    public final boolean deleteFile(boolean report) {
        try {
            // When FileUtil.isFile returns false for the current path, deletion goes through
            // the entry-by-entry walk in deleteDirectory instead of a single delete on the shared
            // connection.
            if (!FileUtil.isFile(this.path)) {
                final boolean result = deleteDirectory(this.path);
                closeConnection();
                return result;
            }

            // report only decides whether a progress message is posted before deleting; the
            // cancel flag is checked again below in either case.
            if (report) {
                FileUtil.progress.update(
                        PathUtil.getText(15),
                        this.path);
                if (FileUtil.cancelled) {
                    closeConnection();
                    return false;
                }
            }

            if (FileUtil.cancelled) {
                closeConnection();
                return false;
            }

            // Reached only when FileUtil.isFile returned true; any failure, including a null
            // connection, returns false through the catch.
            openConnection(Connector.WRITE);
            this.connection.delete();
        }
        catch (Throwable error) {
            closeConnection();
            return false;
        }
        closeConnection();
        return true;
    }


    /**
     * Deletes all files in a directory.
     *
     * @param path path without the "file:///" prefix
     * @return success?
     */
    private boolean deleteDirectory(String path) {
        try {
            // Progress is posted and the cancel flag polled before the listing, before each entry
            // and before the final delete, so a cancel leaves the tree partly deleted and returns
            // false.
            FileUtil.progress.update(
                    PathUtil.getText(15),
                    path);
            if (FileUtil.cancelled) {
                return false;
            }

            // This local connection shadows the shared field, so the current path's connection is
            // not touched.
            FileConnection connection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", path));
            String[] files = FileUtil.prefixPaths(
                    connection.list("*", true), path);
            connection.close();

        // start deleting directory
        for (int f = 0; f < files.length; ++f) {
            FileUtil.progress.update(
                    PathUtil.getText(15),
                    files[f]);
            if (FileUtil.cancelled) return false;
            connection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", files[f]));

            // Entries for which FileUtil.isFile returns false are handled by recursion, which
            // empties them first; all others are deleted directly through the connection opened
            // above.
            if (!FileUtil.isFile(PathUtil.join("file:///", files[f]))) {
                // close last opened connection and call recursive
                connection.close();
                // A failure deeper in the tree stops the whole walk at once, leaving the entries
                // deleted so far gone.
                if (!deleteDirectory(files[f])) {
                    return false;
                }
            }
            else {
                connection.delete();
                connection.close();
            }
        } // for (int f = 0; f < files.length; ++f) {

        // all sub elements are now deleted
        FileUtil.progress.update(
                PathUtil.getText(15),
                path);
        if (FileUtil.cancelled) {
            return false;
        }

        // True only when every entry was processed, no cancel was seen and path itself is gone.
        return deletePath(path); }
        catch (Exception error) {
            return false;
        }
    }


    /**
     * Returns the file size of a directory including all sub directories.
     *
     * @param recursive unused
     * @return size or -1
     */
    public final long getDirectorySize(boolean recursive) {
        long result = -1L;
        // -1 remains when the open failed or directorySize threw, for example on a path that is
        // not a directory.
        openConnection(Connector.READ);
        try {
            // include sub directories
            result = this.connection.directorySize(true);
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Returns true if the fileConnection path exists.
     *
     * @return exists?
     */
    public final boolean exists() {
        boolean result = false;
        // Because a failed open is swallowed, false here means either a missing path or one that
        // could not be opened.
        openConnection(Connector.READ);
        try {
            result = this.connection.exists();
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Returns the file size.
     *
     * @return size or -1
     */
    public final long getFileSize() {
        long result = -1L;
        openConnection(Connector.READ);
        try {
            result = this.connection.fileSize();
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Returns true if this file is hidden.
     * @return hidden?
     */
    public final boolean isHidden() {
        boolean result = false;
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.isHidden();
            closeConnection();
        }
        return result;
    }


    /**
     * Returns the file's last modified time.
     *
     * @return time or -1
     */
    public final long getLastModified() {
        long result = -1L;
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.lastModified();
            closeConnection();
        }
        return result;
    }


    /**
     * Returns directory listing.
     *
     * @return entries
     */
    public final String[] listFiles() {
        openConnection(Connector.READ);
        String[] result;
        try {
            // PathUtil.includeHidden is passed as the include-hidden flag of list; the empty prefix
            // leaves entry names relative to the current path, and any failure gives an empty
            // array, never null.
            result = FileUtil.prefixPaths(
                    this.connection.list("*", PathUtil.includeHidden), "");
        }
        catch (Throwable error) {
            result = new String[0];
        }
        closeConnection();
        return result;
    }


    /**
     * Returns all root directories.
     *
     * @return root fileConnections
     */
    public final String[] listRoots() {
        // Needs no current path or connection; the registry roots go through prefixPaths with an
        // empty prefix.
        return FileUtil.prefixPaths(
                FileSystemRegistry.listRoots(), "");
    }


    /**
     * Creates a directory.
     *
     * @return success?
     */
    public final boolean makeDirectory() {
        boolean result = false;
        openConnection(Connector.WRITE);
        try {
            this.connection.mkdir();
            result = true;
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Reads all file bytes.
     *
     * @return bytes or null
     */
    public final byte[] readAllBytes() {
        byte[] result;
        try {
            openConnection(Connector.READ);
            final long length = this.connection.fileSize();
            // must use InputStream
            final InputStream in = this.connection.openInputStream();
            result = new byte[(int)length];
            // The buffer is read until full; when the stream ends sooner, e.g. after 4096 of
            // a 10000-byte file, the result becomes null rather than a partial array.
            final int len = StreamUtil.read(in, result);
            if (length != len) {
                result = null;
            }
            in.close();
        }
        catch (Throwable error) {
            result = null;
        }
        closeConnection();
        return result;
    }


    /**
     * Writes data.
     * @param data
     * @return success?
     */
    public final boolean writeBytes(byte[] data) {
        // A null data throws NullPointerException here, before any connection is opened, since
        // data.length is read outside any catch.
        return writeBytes(data, 0, data.length);
    }


    public final boolean writeBytes(byte[] data, int offset, int length) {
        boolean result = false;
        openConnection(Connector.READ_WRITE);
        try {
            // Deleting and re-creating the file replaces the old content completely, so a shorter
            // write leaves no trailing old bytes.
            if (this.connection.exists()) {
                this.connection.delete();
            }
            this.connection.create();
            // must use outputStream
            final OutputStream out = this.connection.openOutputStream();
            // Only data[offset] through data[offset+length-1] is written; out-of-range values
            // throw and leave result false, with the file already emptied by then.
            out.write(data, offset, length);
            out.flush();
            out.close();
            result = true;
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Renames the file - name is not a fully qualified path.
     *
     * @param newName
     * @return success?
     */
    public final boolean renameTo(String newName) {
        boolean result = false;
        openConnection(Connector.WRITE);
        try {
            // this.path is not updated, so later calls on this store still target the old name
            // until setPath is given the new one.
            this.connection.rename(newName);
            result = true;
        }
        catch (Throwable error) {
        }
        closeConnection();
        return result;
    }


    /**
     * Sets the hidden property of the fileConnection.
     *
     * @param hidden
     */
    public final void setHidden(boolean hidden) {
        // Failures, including a failed open, are ignored, so callers get no indication whether the
        // attribute changed.
        openConnection(Connector.WRITE);
        try {
            this.connection.setHidden(hidden);
        }
        catch (Throwable error) {
        }
        closeConnection();
    }


    /**
     * Sets the readable property of the fileConnection.
     *
     * @param readable
     */
    public final void setReadable(boolean readable) {
        // no-op
    }


    /**
     * Sets the writable property of the fileConnection.
     *
     * @param writable
     */
    public final void setWritable(boolean writable) {
        openConnection(Connector.WRITE);
        try {
            this.connection.setWritable(writable);
        }
        catch (Throwable error) {
        }
        closeConnection();
    }


    /**
     * Returns the total bytes on this device.
     *
     * @return size or -1
     */
    public final long getTotalSize() {
        long result = -1L;
        openConnection(Connector.READ);
        if (this.connection != null) {
            result = this.connection.totalSize();
            closeConnection();
        }
        return result;
    }


    /**
     * Copies and optionally deletes a file/directory.
     *
     * @param src     source
     * @param dst     destination
     * @param move    move file to destination?
     * @return 0 on error, 1 on success, 3 if cancelled,
     *         or the result of the file comparison
     */
    public final int transfer(String src, String dst, boolean move) {
        int result;
        FileConnection srcConnection = null;
        try {
            FileUtil.progress.update(
                    PathUtil.getText(move ? 201 : 190),
                    src);
            // A cancel returns 3 before anything is opened or changed.
            if (FileUtil.cancelled) {
                return 3;
            }

            // open FIRST before find out whether it's a file or a directory!
            srcConnection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", src), Connector.READ);
            // A missing source is turned into an exception so the outer catch returns 0.
            if (!srcConnection.exists()) throw new Exception();

            // When FileUtil.isFile returns false for src, dst is prepared and each listed
            // entry is transferred recursively; otherwise control falls through to the byte copy
            // below with srcConnection still open.
            if (!FileUtil.isFile(src)) {
                // prepare the destination and copy the entries of src
                FileConnection dstConnection
                = (FileConnection)Connector.open(
                        PathUtil.join("file:///", dst));
                // An existing dst for which FileUtil.isFile is true is first compared with
                // src; only a result of 1 lets the code delete dst and go on, and any other value
                // is returned to the caller unchanged.
                if (dstConnection.exists() && FileUtil.isFile(dst)) {
                    // compare
                    result = FileUtil.compareFiles(
                        src, srcConnection.fileSize(),
                        dst, dstConnection.fileSize());
                    if (result != 1) {
                        closeQuietly(dstConnection);
                        closeQuietly(srcConnection);
                        return result;
                    }
                    dstConnection.delete();
                }

                if (!dstConnection.exists()) {
                    try {
                        // A failed mkdir is ignored; the recursive transfers into that dst then
                        // fail on their own.
                        dstConnection.mkdir();
                    }
                    catch (IOException error) {
                    }
                }

                closeQuietly(dstConnection);
                closeQuietly(srcConnection);

                // fill file array and call recursive
                result = 0;
                try {
                    FileConnection connection
                    = (FileConnection)Connector.open(
                            PathUtil.join("file:///", src), Connector.READ);
                    // Entries are listed with an empty prefix so that each can be joined onto both
                    // src and dst for the recursive call.
                    final String[] files = FileUtil.prefixPaths(
                            connection.list("*", true), "");
                    connection.close();
                    // success by default
                    result = 1;
                    // The loop runs only while every transfer so far returned 1 or 2 and no cancel
                    // was requested; the first other value, e.g. 0 from a failed copy or 3 from a
                    // cancel, stops it and becomes the return value.
                    for (int f = 0; (f < files.length)
                            && ((result == 1) || (result == 2))
                            && !FileUtil.cancelled; ++f) {
                        // recursive call
                        result = transfer(
                                PathUtil.join(src, files[f]),
                                PathUtil.join(dst, files[f]), move);
                        if (move) {
                            // delete source entry if it was copied
                            if (result == 1) {
                                // In a move, only entries whose transfer returned exactly 1 are
                                // deleted from the source; an entry with result 2 stays in place.
                                deletePath(PathUtil.join(src, files[f]));
                            }
                        }
                    } // for (int f = 0; (f < files.length) && ((result == 1) || (result == 2)) && !cancelled; ++f) {
                }
                catch (Exception error) {
                    // keep the last result
                }
                if (move) {
                    // The source directory is deleted after the loop even when some entries stayed
                    // behind; the result of deletePath is not checked.
                    deletePath(src);
                }
                return result;
            }
        }
        catch (Exception error) {
            closeQuietly(srcConnection);
            return 0;
        }
        // copy the file content
        InputStream in = null;
        OutputStream out = null;
        FileConnection dstConnection = null;
        try {
            dstConnection
            = (FileConnection)Connector.open(
                    PathUtil.join("file:///", dst));
            // When dst exists and FileUtil.isFile is true for it, the comparison result is
            // returned unless it is 1, in which case dst is truncated to zero bytes and
            // overwritten; otherwise create is called first.
            if (dstConnection.exists() && FileUtil.isFile(dst)) {
                // compare
                result = FileUtil.compareFiles(
                    src, srcConnection.fileSize(),
                    dst, dstConnection.fileSize());
                if (result != 1) {
                    // The finally block still closes both connections on this early return.
                    return result;
                }
                dstConnection.truncate(0);
            }
            else {
                dstConnection.create();
            }
            in = srcConnection.openInputStream();
            out = dstConnection.openOutputStream();
            StreamUtil.copy(
                    in, out, (int)srcConnection.fileSize(), null);
            out.close();
            in.close();
            // everything done? RETURN SUCCESS
            result = 1;
        }
        catch (Exception error) {
            // Any failure returns 0 before the move step, so a source file is deleted only after
            // its copy completed.
            return 0;
        }
        finally {
            closeQuietly(dstConnection);
            closeQuietly(srcConnection);
        }
        // A move deletes the source only after both streams were closed and the finally block
        // released both connections.
        if (move) {
            deletePath(src);
        }
        return result;
    }


    /**
     * Deletes a file or an empty directory.
     *
     * @param path
     * @return success?
     */
    public final boolean deletePath(String path) {
        FileConnection connection = null;
        try {
            // Uses its own connection, not the shared one, so it can run inside a transfer or a
            // tree delete without disturbing the current path's connection.
            connection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", path));
            connection.delete();
        }
        catch (Exception error) {
            // finally still runs on this return; closeQuietly also absorbs the
            // NullPointerException when the open itself failed.
            return false;
        }
        finally {
            closeQuietly(connection);
        }
        return true;
    }


    /**
     * Opens inputStream.
     *
     * @return in or null
     */
    public final InputStream openInputStream() {
        // The shared connection stays open after the stream is returned; the caller closes the
        // stream and then calls closeConnection, and any later method that uses openConnection
        // closes it first.
        openConnection(Connector.READ);
        try {
            return this.connection.openInputStream();
        }
        catch (Throwable error) {
        }
        return null;
    }


    /**
     * Opens an outputStream at the given file position.
     *
     * @param filePosition
     * @return out or null
     */
    public final OutputStream openOutputStream(long filePosition) {
        OutputStream out;
        try {
            openConnection(Connector.READ_WRITE);
            // filePosition is passed to openOutputStream(long); as with openInputStream, the
            // shared connection is left open for the caller to close.
            out = this.connection.openOutputStream(filePosition);
        }
        catch (Exception error) {
            out = null;
        }
        return out;
    }


    /**
     * Swallows any Exception from close, including the NullPointerException for a null connection,
     * so finally blocks can call it unconditionally.
     */
    private static void closeQuietly(FileConnection connection) {
        try {
            connection.close();
        }
        catch (Exception error) {
        }
    }


    /**
     * Collects files of a directory tree.
     *
     * @param path     path without the "file:///" prefix
     * @param result   receives the collected file paths; created if null
     * @return store
     */
    public final Vector collectFiles(String path, Vector result) {
        String[] files;
        FileConnection connection;
        try {
            connection = (FileConnection)Connector.open(
                    PathUtil.join("file:///", path), Connector.READ);
            // list() without arguments leaves hidden entries out, unlike the listings in
            // deleteDirectory and transfer.
            files = FileUtil.prefixPaths(connection.list(), path);
            connection.close();
            // A Vector is created only when none was passed in; the same Vector is threaded
            // through every recursive call, so all paths end up in one store.
            if (result == null) result = new Vector(files.length);
            for (int f = 0; f < files.length; ++f) {
                connection = (FileConnection)Connector.open(
                        PathUtil.join("file:///", files[f]), Connector.READ);
                // Entries for which FileUtil.isFile returns false are descended into; every
                // other entry is appended to result.
                if (!FileUtil.isFile(PathUtil.join("file:///", files[f]))) {
                    // descend into the entry
                    connection.close();
                    collectFiles(files[f], result);
                } else {
                    connection.close();
                    result.addElement(files[f]);
                }
            }
        }
        catch (Exception error) {
        }
        // An exception ends the walk early and returns what was gathered so far, or null when
        // result was null and the first open or listing failed.
        return result;
    }


    // ==================================================================
    // Pending-file flow.
    //
    // These methods only touch pendingConnection, never the shared
    // `this.connection`.
    // ==================================================================

    /**
     * Opens the pending connection.
     */
    public final boolean openPending(String path) throws IOException {
        // Unlike the other methods, path is passed to Connector.open unchanged, so it must already
        // be the full URL; a failed open throws to the caller.
        this.pendingConnection
                = (FileConnection)Connector.open(path);
        return this.pendingConnection != null;
    }


    /** True if the pending file already exists on the backing store. */
    public final boolean pendingExists() {
        // Every pending method dereferences pendingConnection directly, so calling one before
        // openPending throws NullPointerException.
        return this.pendingConnection.exists();
    }


    /** Deletes the pending file. */
    public final void deletePending() throws IOException {
        this.pendingConnection.delete();
    }


    /** Creates the pending file. */
    public final void createPending() throws IOException {
        this.pendingConnection.create();
    }


    /** Size in bytes of the pending file. */
    public final long getPendingFileSize() throws IOException {
        return this.pendingConnection.fileSize();
    }


    /**
     * Free bytes on the pending file's backing store.
     */
    public final long getPendingAvailableSize() {
        return this.pendingConnection.availableSize();
    }


    /**
     * Opens an output stream on the pending file at byte {@code offset}.
     */
    public final OutputStream openPendingOutputStream(long offset) throws IOException {
        return this.pendingConnection.openOutputStream(offset);
    }


    /** Closes the pending connection. */
    public final void closePending() throws IOException {
        // pendingConnection is not reset to null, so the closed connection stays referenced until
        // the next openPending.
        this.pendingConnection.close();
    }


}
