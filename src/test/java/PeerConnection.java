import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

/**
 * The other phone's end of the link, played by the test: frames the game sends are kept in
 * sent; frames put with deliver reach the game's ReceiverThread.
 */
final class PeerConnection implements L2CAPConnection {

    final Vector sent = new Vector();
    private final Vector incoming = new Vector();
    private boolean closed;

    synchronized void deliver(int type, int sequence, byte[] payload) {
        // Every frame is 8 bytes: type at 0, a 16-bit sequence at 1 and 2, a 5-byte payload at 3
        // to 7. A null payload leaves zeros.
        byte[] frame = new byte[8];
        frame[0] = (byte) type;
        FrameQueue.writeShort(frame, 1, sequence);
        if (payload != null) {
            System.arraycopy(payload, 0, frame, 3, 5);
        }
        incoming.addElement(frame);
        notifyAll();
    }

    public synchronized int receive(byte[] buffer) throws IOException {
        // The loop covers spurious wakeups. close() also wakes it.
        while (incoming.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException(e.toString());
            }
        }
        // Once closed, frames still queued are dropped and receive throws.
        if (closed) {
            throw new IOException("closed");
        }
        byte[] frame = (byte[]) incoming.elementAt(0);
        incoming.removeElementAt(0);
        // The buffer must hold at least 8 bytes.
        System.arraycopy(frame, 0, buffer, 0, 8);
        return 8;
    }

    public synchronized boolean ready() {
        return !incoming.isEmpty();
    }

    public void send(byte[] frame) {
        // The frame is cloned, so later reuse of the caller's array cannot change what is
        // recorded.
        sent.addElement(frame.clone());
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public int getTransmitMTU() {
        return 672;
    }

    public int getReceiveMTU() {
        return 672;
    }

    // Waits until the game's receiver has taken every delivered frame.
    void drain() throws InterruptedException {
        while (ready()) {
            Thread.sleep(5);
        }
        // The queue being empty only means a frame was taken. The extra sleep gives the receiver
        // time to act on the last one.
        Thread.sleep(20);
    }

    // The payloads of the type-0 frames sent since from.
    Vector payloads(int from) {
        Vector payloads = new Vector();
        for (int i = from; i < sent.size(); i++) {
            byte[] frame = (byte[]) sent.elementAt(i);
            if (frame[0] == 0) {
                byte[] payload = new byte[5];
                System.arraycopy(frame, 3, payload, 0, 5);
                payloads.addElement(payload);
            }
        }
        return payloads;
    }
}
