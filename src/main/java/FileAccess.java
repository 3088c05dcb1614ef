/*
 * The file operations that FileHandle (JSR-75), FileStore (Siemens) and FileStore2 (Motorola)
 * share, so the file manager can hold any of them. setPath names the entry that the other
 * methods work on; the Pending methods use a second connection opened by openPending.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public interface FileAccess {
    void setPath(String path);

    String getPath();

    void closeConnection();

    long getAvailableSize();

    boolean isReadable();

    boolean isWritable();

    boolean create();

    boolean deleteFile(boolean report);

    long getDirectorySize(boolean includeSubDirs);

    boolean exists();

    long getFileSize();

    boolean isHidden();

    long getLastModified();

    String[] listFiles();

    String[] listRoots();

    boolean makeDirectory();

    boolean renameTo(String newName);

    byte[] readAllBytes();

    boolean writeBytes(byte[] data);

    boolean writeBytes(byte[] data, int offset, int length);

    void setHidden(boolean hidden);

    void setReadable(boolean readable);

    void setWritable(boolean writable);

    long getTotalSize();

    int transfer(String src, String dst, boolean move);

    boolean deletePath(String path);

    InputStream openInputStream();

    OutputStream openOutputStream(long offset);

    Vector collectFiles(String path, Vector result);

    boolean openPending(String url) throws IOException;

    boolean pendingExists();

    void deletePending() throws IOException;

    void createPending() throws IOException;

    long getPendingFileSize() throws IOException;

    long getPendingAvailableSize();

    OutputStream openPendingOutputStream(long offset) throws IOException;

    void closePending() throws IOException;
}
