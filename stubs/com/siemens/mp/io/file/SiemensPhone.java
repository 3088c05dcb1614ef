/*
 * Stand-in for a Siemens phone: while installed, the emulator's Connector answers file URLs with
 * the Siemens FileConnection, wrapping the JSR-75 connection it would have returned.
 */
package com.siemens.mp.io.file;

import java.io.IOException;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

public final class SiemensPhone extends ConnectorAdapter {
    private static final SiemensPhone PHONE = new SiemensPhone();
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
