/*
 * Stand-in for the Motorola phone's file system registry: the roots of the emulator's JSR-75 file
 * system, as an array.
 */
package com.motorola.io;

import java.util.Collections;

public final class FileSystemRegistry {
    public static String[] listRoots() {
        return (String[]) Collections.list(javax.microedition.io.file.FileSystemRegistry.listRoots())
                .toArray(new String[0]);
    }
}
