/*
 * Finds nearby devices by Bluetooth inquiry, searches each one for a single fixed service UUID,
 * and opens an L2CAP connection to a chosen service record. runInquiry must run first, because it
 * creates the one listener instance, which empties the devices and services lists, and stores the
 * agent that searchServices reuses. Each search blocks the calling thread on the listener's
 * monitor until the matching completion callback sets a volatile done flag and calls notify. Every
 * public method returns a status code, 0 on success, and leaves Game.errorMessage holding the
 * exception text or null.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Führt Bluetooth-Gerätesuche und Service-Suche aus und baut die
 * L2CAP-Verbindung auf.
 */
public final class BluetoothScanner implements DiscoveryListener {

    private static DiscoveryAgent agent;
    private static DiscoveryListener listener;
    /**
     * These flags are volatile because the stack's callback thread writes them while the searching
     * thread loops on them.
     */
    private static volatile boolean inquiryDone;
    private static volatile boolean inquiryCancelled;
    private static volatile int searchId;
    private static volatile boolean searchDone;
    private static volatile boolean searchCancelled;
    private static Vector devices;
    public static Vector services;

    // Nur runInquiry erzeugt eine Instanz; dabei werden die
    // Ergebnislisten neu angelegt.
    private BluetoothScanner() {
        devices = new Vector();
        services = new Vector();
    }

    public static final int runInquiry() {
        LocalDevice device;
        try {
            device = LocalDevice.getLocalDevice();
            device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException e) {
            Game.errorMessage = e.toString();
            return 10;
        }
        agent = device.getDiscoveryAgent();
        // Building the instance empties both result lists, so results from any earlier run are
        // dropped here.
        listener = new BluetoothScanner();

        try {
            // The flag is cleared and the inquiry started inside the monitor. An early
            // inquiryCompleted therefore blocks until wait releases the monitor, and the loop
            // checks the flag before every wait, including after a swallowed interrupt.
            synchronized (listener) {
                inquiryDone = false;
                agent.startInquiry(DiscoveryAgent.GIAC, listener);
                while (!inquiryDone) {
                    try {
                        listener.wait();
                    } catch (InterruptedException eW) {
                    }
                }
                if (inquiryCancelled) {
                    Game.errorMessage = null;
                    return 15;
                }
            }
        } catch (BluetoothStateException e) {
            Game.errorMessage = e.toString();
            return 10;
        }
        // Status 13 means the inquiry ended normally but no device passed the filter in
        // deviceDiscovered.
        if (devices.size() == 0) {
            Game.errorMessage = null;
            return 13;
        }
        Game.errorMessage = null;
        return 0;
    }

    public static final int searchServices() {
        searchId = -1;
        try {
            Enumeration e;
            e = devices.elements();
            while (e.hasMoreElements()) {
                RemoteDevice device = (RemoteDevice) e.nextElement();
                // Devices are searched one at a time, and each search must finish before the next
                // one starts. A cancelled search ends the whole run with status 15, even when
                // earlier devices already returned records.
                synchronized (listener) {
                    searchDone = false;
                    int[] attributes = {256, 257, 258};
                    searchId = agent.searchServices(attributes,
                            new UUID[]{new UUID("e1b0cd9083b611ddad8b0800200c9a66",
                                false)}, device, listener);
                    while (!searchDone) {
                        try {
                            listener.wait();
                        } catch (InterruptedException eW) {
                        }
                    }
                    if (searchCancelled) {
                        Game.errorMessage = null;
                        return 15;
                    }
                }
            }
        } catch (BluetoothStateException e) {
            Game.errorMessage = e.toString();
            return 10;
        }
        // Records from all devices collect in services, and status 14 comes back only when no
        // device returned any.
        if (services.size() == 0) {
            Game.errorMessage = null;
            return 14;
        }
        Game.errorMessage = null;
        return 0;
    }

    public static int connect(ServiceRecord svcRec) {

        try {
            // The URL is requested without authentication or encryption and the result is cast to
            // L2CAPConnection, so a record for another protocol falls into the generic branch with
            // status 1.
            L2CAPConnection conn = (L2CAPConnection) Connector.open(svcRec
                    .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                    false));
            Game.receiver = new ReceiverThread(conn);
        } catch (IOException e) {
            Game.errorMessage = new StringBuffer().append(
                    "Connector.open: ").append(e.toString()).toString();
            return 12;
        } catch (Exception eAny) {
            Game.errorMessage = eAny.toString();
            return 1;
        }
        Game.errorMessage = null;
        return 0;
    }

    public final void deviceDiscovered(RemoteDevice device,
            DeviceClass deviceClass) {
        // Only devices whose major class reads 512 are kept, and a device reported twice is stored
        // once.
        if (deviceClass.getMajorDeviceClass() == 512
                && !devices.contains(device)) {
            devices.addElement(device);
        }
    }

    public final void servicesDiscovered(int transId,
            ServiceRecord[] servRecord) {
        // Records are appended from last to first, so each batch lands in reverse order.
        int i = servRecord.length;
        while (--i >= 0) {
            services.addElement(servRecord[i]);
        }
    }

    public final void inquiryCompleted(int discType) {
        inquiryDone = true;
        // discType 5 marks the inquiry as cancelled. Both flags are written before notify, so the
        // woken thread sees them.
        inquiryCancelled = discType == 5;
        synchronized (this) {
            notify();
        }
    }

    public final void serviceSearchCompleted(int transId, int respCode) {
        searchId = -1;
        searchDone = true;
        // respCode 2 marks the search as cancelled, which makes searchServices return 15.
        searchCancelled = respCode == 2;
        synchronized (this) {
            notify();
        }
    }

}
