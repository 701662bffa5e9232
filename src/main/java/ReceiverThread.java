/*
 * Receives 8-byte frames on its own thread, which the constructor starts, over one static L2CAP
 * connection, and hands each frame to FrameQueue.receive. Any exception ends the loop with
 * FrameQueue.fail. The same buffer is passed every time, so each frame overwrites the last, and
 * send writes through the same connection.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

final class ReceiverThread extends Thread {

    private static L2CAPConnection connection;

    public ReceiverThread(L2CAPConnection connection) {
        ReceiverThread.connection = connection;
        start();
    }

    public final void run() {
        try {
            byte[] frame = new byte[8];
            while (true) {
                connection.receive(frame);
                FrameQueue.receive(frame);
            }
        } catch (Exception e) {
            e.toString();
            FrameQueue.fail();
        }
    }

    public static void send(byte[] frame) throws IOException {
        connection.send(frame);
    }

    static L2CAPConnection getConnection() {
        return connection;
    }

}
