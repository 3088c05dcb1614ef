/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.file), which no registry serves:
 * each call that FileStore makes is handed on to the emulator's JSR-75 connection for the same
 * URL and mode.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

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

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public void create() throws IOException {
        file.create();
    }

    public void delete() throws IOException {
        file.delete();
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

    public Enumeration list() throws IOException {
        return file.list();
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        return file.list(filter, includeHidden);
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

    public OutputStream openOutputStream(long offset) throws IOException {
        return file.openOutputStream(offset);
    }

    public void rename(String newName) throws IOException {
        file.rename(newName);
    }

    public void setHidden(boolean hidden) throws IOException {
        file.setHidden(hidden);
    }

    public void setWritable(boolean writable) throws IOException {
        file.setWritable(writable);
    }

    public long totalSize() {
        return file.totalSize();
    }

    public void truncate(long size) throws IOException {
        file.truncate(size);
    }
}
