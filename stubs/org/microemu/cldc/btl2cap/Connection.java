package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

/**
 * Hand-over for MicroEmulator's Connector, which has no btl2cap: scheme of its own: the URL goes
 * on to BlueCove.
 */
public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return MicroeditionConnector.open(name);
    }
}
