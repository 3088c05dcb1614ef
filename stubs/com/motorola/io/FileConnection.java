/*
 * Stand-in for the Motorola phone's file API (com.motorola.io), which no registry serves: each
 * call that FileStore2 makes is handed on to the emulator's JSR-75 connection for the same URL
 * and mode. list() gives full paths such as c/dir/a.txt, and the results of delete and rename
 * report success instead of throwing.
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.io.Connection;

public final class FileConnection implements Connection {
    private final javax.microedition.io.file.FileConnection file;

    FileConnection(javax.microedition.io.file.FileConnection file) {
        this.file = file;
    }

    public void close() throws IOException {
        file.close();
    }

    public long availableSize() {
        return file.availableSize();
    }

    public boolean canRead() throws IOException {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public void create() {
        try {
            file.create();
        } catch (IOException e) {
        }
    }

    public boolean delete() {
        try {
            file.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        return file.directorySize(includeSubDirs);
    }

    public boolean exists() {
        return file.exists();
    }

    public long fileSize() throws IOException {
        return file.fileSize();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Every entry, hidden ones too, as its full path without "file:///"; folders end in '/'.
     */
    public String[] list() {
        List<String> paths = new ArrayList<String>();
        try {
            String dir = file.getURL().substring("file:///".length());
            for (Object name : Collections.list(file.list("*", true))) {
                paths.add(dir + name);
            }
        } catch (IOException e) {
        }
        return paths.toArray(new String[0]);
    }

    public void mkdir() throws IOException {
        file.mkdir();
    }

    public InputStream openInputStream() throws IOException {
        return file.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return file.openOutputStream();
    }

    /**
     * Renames the entry in its own folder to the last name in url.
     */
    public boolean rename(String url) {
        String name = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        try {
            file.rename(name.substring(name.lastIndexOf('/') + 1));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setHidden(boolean hidden) throws IOException {
        file.setHidden(hidden);
    }

    public void setWriteable(boolean writable) throws IOException {
        file.setWritable(writable);
    }

    public long totalSize() {
        return file.totalSize();
    }
}
