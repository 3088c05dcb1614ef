/*
 * Stand-in for the Siemens phone's file system registry: the roots of the emulator's JSR-75 file
 * system.
 */
package com.siemens.mp.io.file;

import java.util.Enumeration;

public final class FileSystemRegistry {
    public static Enumeration listRoots() {
        return javax.microedition.io.file.FileSystemRegistry.listRoots();
    }
}
