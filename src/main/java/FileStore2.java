import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class FileStore2
  implements FileAccess
  {

  private String path = "";
  
  // extra entries merged into directory listings
  private static final String[] entries =
    PathUtil.split("", 0, '\0');

  /**
   * Short-lived connection for the path-based methods; open and openFile replace it and
   * closeConnection clears it, so one instance serves one call at a time.
   */
  private FileConnection conn;
  /**
   * Held open between calls and used only by the Pending methods; only closePending closes it, and
   * it is never reset to null.
   */
  private FileConnection stagedConnection;

  public final void setPath(String path)
  {
    this.path = path;
    
  }

  public final String getPath()
  {
    return path;
  }

  /**
   * Any Throwable is swallowed, including the NullPointerException when conn is already null, so
   * this can be called whether or not a connection is open.
   */
  public final void closeConnection()
  {
    try
    {
      conn.close();
    }
    catch (Throwable t) { }
    conn = null;
  }

  /**
   * Closing first means at most one path connection is held; on any failure conn stays null, which
   * callers either test or let their catch turn into a default result.
   */
  private void open(int mode)
  {
    closeConnection();
    try
    {
      conn = (FileConnection)Connector.open(PathUtil.join("file:///", path), mode);
    }
    catch (Throwable t) { conn = null; }
  }

  /**
   * Same as open but uses Connector's default mode, which is READ_WRITE.
   */
  private void openFile()
  {
    closeConnection();
    try
    {
      conn = (FileConnection)Connector.open(PathUtil.join("file:///", path));
    }
    catch (Throwable t) { conn = null; }
  }

  public final long getAvailableSize()
  {
    long l = -1L;
    open(Connector.READ);
    if (conn != null)
    {
      l = conn.availableSize();
      closeConnection();
    }
    return l;
  }

  public final boolean isReadable()
  {
    boolean bool = false;
    openFile();
    try
    {
      if (conn != null)
      {
        bool = conn.canRead();
        closeConnection();
      }
    }
    catch (IOException t)
    {
      bool = false;
    }
    return bool;
  }

  /**
   * If open failed, canWrite throws on the null conn and the catch yields false.
   */
  public final boolean isWritable()
  {
    open(Connector.READ);
    boolean bool;
    try
    {
      bool = conn.canWrite();
    }
    catch (Throwable t) { bool = false; }
    closeConnection();
    return bool;
  }

  /**
   * Returns true once the connection opened and create returned normally, and false only when the
   * connection could not be opened.
   */
  public final boolean create()
  {
    openFile();
    if (conn != null) { conn.create();
      closeConnection();
      return true;
    }
    return false;
  }

  /**
   * Directories go to deleteRecursive, which reports progress and checks cancellation regardless
   * of report; a plain file reports and checks cancellation only when report is true. Any
   * exception gives false, and the connection is closed on every path.
   */
  public final boolean deleteFile(boolean report)
  {
    boolean bool;
    try
    {
      if (!FileUtil.isFile(path))
      {
        bool = deleteRecursive(path);
      }
      else
      {
        if (report)
          FileUtil.progress.update(PathUtil.getText(15), path);
        if (report && FileUtil.cancelled)
        {
          bool = false;
        }
        else
        {
          open(Connector.WRITE);
          bool = conn.delete();
        }
      }
    }
    catch (Throwable t)
    {
      bool = false; } closeConnection();
    return bool;
  }

  private boolean deleteRecursive( String name )
  {
    try
    {
      FileUtil.progress.update(PathUtil.getText(15), name);
      if (FileUtil.cancelled) return false;
      FileConnection dirFC = (FileConnection)Connector.open(PathUtil.join("file:///", name));
      String[] files = dirFC.list();
      dirFC.close();
      for (int i = 0; i < files.length; i++)
      {
        FileUtil.progress.update(PathUtil.getText(15), files[i]);
        if (FileUtil.cancelled) return false;
        FileConnection fc = (FileConnection)Connector.open(PathUtil.join("file:///", files[i]));
        if (!FileUtil.isFile(PathUtil.join("file:///", files[i])))
        {
          fc.close();
          if (!deleteRecursive(files[i]))
            return false;
        }
        else
        {
          fc.delete();
          fc.close();
        }
      }

      FileUtil.progress.update(PathUtil.getText(15), name);
      if (FileUtil.cancelled) return false;
      if (!deletePath(name)) return false;
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * includeSubDirs is ignored; true is always passed, so subdirectory contents are counted.
   * Returns -1 on any failure.
   */
  public final long getDirectorySize(boolean includeSubDirs)
  {
    long l = -1L;
    open(Connector.READ);
    try
    {
      l = conn.directorySize(true);
    }
    catch (Throwable t) { }
    closeConnection();
    return l;
  }

  public final boolean exists()
  {
    boolean bool = false;
    open(Connector.READ);
    if (conn != null)
    {
      bool = conn.exists();
      closeConnection();
    }
    return bool;
  }

  public final long getFileSize()
  {
    long l = -1L;
    open(Connector.READ);
    try
    {
      l = conn.fileSize();
    }
    catch (Throwable t) { }

    closeConnection();
    return l;
  }

  public final boolean isHidden()
  {
    boolean bool = false;
    open(Connector.READ);
    try
    {
      bool = conn.isHidden();
    }
    catch (Throwable t)
    {
    }
    closeConnection();
    return bool;
  }

  public final long getLastModified()
  {
    long l = -1L;
    open(Connector.READ);
    if (conn != null)
    {
      l = conn.lastModified();
      closeConnection();
    }
    return l;
  }

  /**
   * Returns null when the directory cannot be opened, and an empty array when its listing is null
   * or empty. After the real names, each entry of entries whose parent, joined under "a/mobile",
   * equals path is appended unless an equal string is already listed, and the combined list is
   * stripped again.
   */
  public final String[] listFiles()
  {
    String[] files = null;
    open(Connector.READ);
    if (conn != null)
    {
      files = conn.list();
      files = stripPaths(files);
      closeConnection();

      Vector v = new Vector(files.length); for (int i = 0; i < files.length; i++) v.addElement(files[i]);
      for (int j = 0; j < entries.length; j++)
      {
        // Searching from length - 2 skips a trailing slash, so for "x/y/" the slash at index 1 is
        // found and the parent is "x/"; an entry with no earlier slash is skipped.
        int slash = entries[j].lastIndexOf('/', entries[j].length() - 2);
        if (slash == -1) continue; String parent = entries[j].substring(0, slash + 1);
        if (!path.equals(PathUtil.join("a/mobile", parent))) {
          continue;
        }
        boolean found = false;
        for (int k = 0; k < v.size(); k++) {
          if (!entries[j].equals(v.elementAt(k)))
            continue;
          found = true;
          break;
        }

        if (!found)
          v.addElement(entries[j]);
      }
      files = new String[v.size()];
      v.copyInto(files);

      files = stripPaths(files);
    }
    return files;
  }

  // reduces each path to its last name, keeping the trailing slash of directories
  private static String[] stripPaths( String[] fullPaths )
  {
    // The array is changed in place and returned; null or empty input gives a new zero-length
    // array.
    if (( fullPaths != null ) && ( fullPaths.length > 0 )){
      for( int i = 0; i < fullPaths.length; i++ ){
        String temp = fullPaths[i];
        int firstSlash = -1;
        int lastSlash;
        // "a/b/" ends in a slash at index 3, the previous slash is at 1, giving "b/"; "a/b.txt"
        // gives "b.txt"; a name with no slash has lastSlash -1 and is kept whole.
        if(( lastSlash = temp.lastIndexOf( '/' )) == temp.length() - 1 ){
          // Only an empty string reaches here with lastSlash -1, and it stays empty.
          if( lastSlash != -1 ){
            firstSlash = temp.lastIndexOf( '/', lastSlash - 1 );
          }
          temp = temp.substring( firstSlash + 1 );
        } else {
          temp = temp.substring( lastSlash + 1 );
        }
        fullPaths[i] = temp;
      } 
    } else {
      fullPaths = new String[0];
    }
    return fullPaths;
  }
  
  public final String[] listRoots()
  {
    return FileSystemRegistry.listRoots();
  }

  /**
   * An existing directory also counts as success; an open failure makes exists throw, giving
   * false.
   */
  public final boolean makeDirectory()
  {
    boolean bool;
    try
    {
      openFile();
      if (!conn.exists())
        conn.mkdir();
      bool = true;
    }
    catch (Throwable t) { bool = false; } closeConnection();
    return bool;
  }

  public final boolean renameTo(String newName)
  {
    boolean bool = false;
    open(Connector.WRITE);
    if (conn != null) {
      bool = conn.rename(PathUtil.join("file:///", newName));
      closeConnection();
    }
    return bool;
  }

  /**
   * The buffer is sized from fileSize cast to int; null is returned if fewer bytes are read than
   * that size or on any error, including a failed open.
   */
  public final byte[] readAllBytes()
  {
    byte[] bytes;
    try
    {
      open(Connector.READ);
      long l = conn.fileSize();
      InputStream is = conn.openInputStream();
      bytes = new byte[(int) l];
      if ( l != StreamUtil.read( is, bytes ))
        bytes = null;
      is.close();
    }
    catch (Throwable t) { bytes = null; } closeConnection();
    return bytes;
  }

  /**
   * bytes.length is read outside any try, so a null array throws here instead of returning false.
   */
  public final boolean writeBytes(byte[] bytes)
  {
    return writeBytes(bytes, 0, bytes.length);
  }

  /**
   * Replaces the file: any existing file is deleted and a new one created before writing the
   * slice. A failure after the delete returns false with the old content already gone.
   */
  public final boolean writeBytes(byte[] bytes, int offset, int length)
  {
    boolean bool = false;
    try
    {
      open(Connector.READ_WRITE);
      if (conn.exists())
        conn.delete();
      conn.create();
      OutputStream os = conn.openOutputStream();
      os.write(bytes, offset, length);
      os.flush();
      os.close();
      bool = true;
    }
    catch (Throwable t)
    {
    }

    closeConnection();
    return bool;
  }

  /**
   * Errors, including a failed open, are swallowed; the caller gets no result.
   */
  public final void setHidden(boolean hidden)
  {
    open(Connector.WRITE);
    try
    {
      conn.setHidden(hidden);
    }
    catch (Throwable t) { }
    closeConnection();
  }

  public final void setReadable(boolean readable) {
  }

  /**
   * Opens in WRITE mode and passes the flag to setWriteable; errors are swallowed.
   */
  public final void setWritable(boolean writable) {
    open(Connector.WRITE);
    try
    {
      conn.setWriteable(writable);
    }
    catch (Throwable t) { }
    closeConnection();
  }

  public final long getTotalSize()
  {
    long l = -1L;
    open(Connector.READ);
    if (conn != null)
    {
      l = conn.totalSize();
      closeConnection();
    }
    return l;
  }

  /**
   * Copies, or moves when deleteAfterCopy is set, a file or directory tree and returns 3 when
   * cancelled, 0 on failure, 1 on success, or any other value that FileUtil.compareFiles gives for
   * an existing target file. For a directory, a file of the same name at the target is compared
   * and, on 1, deleted; the target directory is made if missing and each child is transferred
   * recursively.
   */
  public final int transfer(String fileFrom, String fileTo, boolean deleteAfterCopy)
  {
    FileConnection fromFC = null;
    try
    {
      // The progress text id is chosen by deleteAfterCopy.
      FileUtil.progress.update(PathUtil.getText(deleteAfterCopy ? 201 : 190), fileFrom);
      // 3 is returned when the operation was cancelled
      if (FileUtil.cancelled) return 3;
      fromFC = (FileConnection)Connector.open(PathUtil.join("file:///", fileFrom));
      // The thrown exception lands in the outer catch, which closes fromFC and returns 0.
      if (!fromFC.exists()) throw new Exception();
      if (!FileUtil.isFile(fileFrom))
      {
        FileConnection toFC = (FileConnection)Connector.open(PathUtil.join("file:///", fileTo));
        if (toFC.exists() && FileUtil.isFile(fileTo))
        {
          int status = FileUtil.compareFiles(fileFrom, fromFC.fileSize(), fileTo, toFC.fileSize());
          if (status != 1)
          {
            closeConnection(toFC);
            closeConnection(fromFC);
            return status;
          }
          toFC.delete();
        }
        if (!toFC.exists())
        {
          try
          {
            toFC.mkdir();
          }
          catch (IOException e) { }
        }
        closeConnection(toFC);
        closeConnection(fromFC);
        int status = 0;
        try
        {
          fromFC = (FileConnection)Connector.open(PathUtil.join("file:///", fileFrom));
          String[] subFiles = fromFC.list();
          subFiles = stripPaths(subFiles);
          fromFC.close();
          // Starting at 1 makes an empty directory succeed; if listing fails before this, 0 is
          // returned.
          status = 1;
          for (int i = 0; i < subFiles.length; i++)
          {
            // Tested before each child, so a result other than 1 or 2, or cancellation, skips the
            // remaining children; the last child's result is returned.
            if (((status != 1) && (status != 2)) || (FileUtil.cancelled)) break;
            status = transfer(PathUtil.join(fileFrom, subFiles[i]), PathUtil.join(fileTo, subFiles[i]), deleteAfterCopy);
            if ((deleteAfterCopy) && (status == 1)) deletePath(PathUtil.join(fileFrom, subFiles[i]));
          }
        } catch (Exception e) {
        }
        // When moving, the source directory is deleted whatever status the children gave.
        if (deleteAfterCopy) deletePath(fileFrom);
        return status;
      }
    } catch (Exception e) {
      closeConnection(fromFC);
      return 0;
    }
    // Only a plain source file reaches here, with fromFC still open.
    FileConnection destFC = null;
    int status;
    try {
      destFC = (FileConnection)Connector.open(PathUtil.join(
        "file:///", 
          fileTo));

      if (destFC.exists() && FileUtil.isFile(fileTo))
      {
        status = FileUtil.compareFiles(fileFrom, fromFC.fileSize(), fileTo, destFC.fileSize());
        if (status != 1)
        {
          // Returning from inside try still runs the finally, which closes both connections.
          return status;
        }
        destFC.delete();
        destFC.create();
      }
      else
      {
        destFC.create();
      }

      InputStream in = fromFC.openInputStream();
      OutputStream out = destFC.openOutputStream();
      // The copy length is the source size cast to int.
      StreamUtil.copy(in, out, (int)fromFC.fileSize(), null);
      out.close();
      in.close();
      status = 1;
    }
    catch (Exception e)
    {
      return 0;
    } finally {
      closeConnection(destFC);
      closeConnection(fromFC);
    }
    // The source is deleted only after the copy completed without an exception.
    if (deleteAfterCopy) deletePath(fileFrom);
    return status;
  }

  /**
   * Uses its argument, not the path field; false when delete returns false or throws, and the
   * connection is closed either way.
   */
  public final boolean deletePath(String path)
  {
    FileConnection fc = null;
    try
    {
      fc = (FileConnection)Connector.open(PathUtil.join("file:///", path));
      if (!fc.delete()) return false;
    } catch (Exception e) {
      return false;
    } finally {
      closeConnection(fc); }

    return true;
  }

  /**
   * The stream's connection stays in conn until the next open or closeConnection on this instance;
   * null on any failure.
   */
  public final InputStream openInputStream()
  {
    InputStream is;
    try
    {
      open(Connector.READ);
      is = conn.openInputStream();
    }
    catch (Throwable t) { is = null; } return is;
  }

  /**
   * The argument is not used; the file is opened in WRITE mode, and null is returned on failure.
   */
  public final OutputStream openOutputStream(long unused)
  {
    OutputStream os;
    try {
      open(Connector.WRITE);
      os = conn.openOutputStream();
    }
    catch (Exception e) { os = null; } return os;
  }

  /**
   * Exceptions, including the one for a null fc, are ignored, which lets finally blocks pass
   * connections that were never opened.
   */
  private static void closeConnection(FileConnection fc) {
    try {
      fc.close();
    } catch (Exception e) {
    }
  }

  /**
   * Appends the path of every file under dir, recursing into subdirectories, with listed entries
   * treated as full paths. A null files is replaced by a new Vector sized to the top-level
   * listing; errors stop the walk silently, so the result may be partial, or null if dir itself
   * could not be listed.
   */
  public final Vector collectFiles(String dir, Vector files)
  {
    try
    {
      FileConnection fc = (FileConnection)Connector.open(PathUtil.join("file:///", dir), Connector.READ);
      String[] topFiles = fc.list();
      fc.close();
      if (files == null) files = new Vector(topFiles.length);
      for (int i = 0; i < topFiles.length; i++) {
        fc = (FileConnection)Connector.open(PathUtil.join("file:///", topFiles[i]), Connector.READ);
        if (!FileUtil.isFile(PathUtil.join("file:///", topFiles[i])))
        {
          fc.close();
          collectFiles(topFiles[i], files);
        }
        else
        {
          fc.close();
          files.addElement(topFiles[i]);
        }
      }
    } catch (Exception e) { }

    return files;
  }

  public final boolean openPending(String path) throws IOException
  {
    stagedConnection = 
      (FileConnection)Connector.open(path, Connector.READ_WRITE);

    if (stagedConnection != null) return true;
    return false;
  }

  /**
   * This and the following Pending methods need a prior openPending; they add no error handling of
   * their own.
   */
  public final boolean pendingExists()
  {
    return stagedConnection.exists();
  }

  public final void deletePending()
  {
    stagedConnection.delete();
  }

  public final void createPending()
  {
    stagedConnection.create();
  }

  public final long getPendingFileSize() throws IOException
  {
    return stagedConnection.fileSize();
  }
  public final long getPendingAvailableSize() {
    return stagedConnection.availableSize();
  }

  /**
   * offset is not used; the plain openOutputStream of the staged connection is returned.
   */
  public final OutputStream openPendingOutputStream(long offset) throws IOException
  {
    return stagedConnection.openOutputStream();
  }

  /**
   * The field still refers to the closed connection afterwards, so openPending must run again
   * before further Pending calls.
   */
  public final void closePending() throws IOException
  {
    stagedConnection.close();
  }
}
