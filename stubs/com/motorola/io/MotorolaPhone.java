/*
 * Stand-in for a Motorola phone: while installed, the emulator's Connector answers file URLs with
 * the Motorola FileConnection, wrapping the JSR-75 connection it would have returned.
 */
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

public final class MotorolaPhone extends ConnectorAdapter {
    private static final MotorolaPhone PHONE = new MotorolaPhone();
    private final ConnectorImpl jsr75 = new ConnectorImpl();

    public Connection open(String url, int mode, boolean timeouts) throws IOException {
        return new FileConnection(
                (javax.microedition.io.file.FileConnection) jsr75.open(url, mode, timeouts));
    }

    public static void install() {
        ImplFactory.registerGCF("file", PHONE);
    }

    public static void uninstall() {
        ImplFactory.unregistedGCF("file", PHONE);
    }
}
