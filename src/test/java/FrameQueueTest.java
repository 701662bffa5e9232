/*
 * Feeds FrameQueue hand-built eight-byte frames as if the other phone sent them, then checks what
 * it hands back through readFrame and what it writes into the PeerConnection's sent vector. The
 * link is set up once for the whole class, so every test shares one FrameQueue and the static
 * peerSequence counter, and each test moves that counter past the frames it used so the next test
 * starts at the sequence FrameQueue expects. The tests cover resend requests for gaps, in-order
 * delivery, dropped duplicates, resending, keep-alives, sequence wraparound, reset and overflow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The link's rules, with the test as the other phone.
 */
public class FrameQueueTest {

    /**
     * Next sequence number the test, acting as the peer, will send; it must stay in step with
     * FrameQueue across tests.
     */
    private static int peerSequence;
    private static PeerConnection peer;

    @BeforeClass
    public static void connect() throws Exception {
        Emulator.start();
        peer = new PeerConnection();
        FrameQueue.enable();
        Game.receiver = new ReceiverThread(peer);
        FrameQueue.start();
        Game.setScreen(8);
    }

    /**
     * Frame layout: type byte at 0, sequence written by FrameQueue.writeShort at offset 1, one
     * payload byte at 3, and the rest left zero.
     */
    private static byte[] frame(int type, int sequence, int value) {
        byte[] frame = new byte[8];
        frame[0] = (byte) type;
        FrameQueue.writeShort(frame, 1, sequence);
        frame[3] = (byte) value;
        return frame;
    }

    private static byte[] lastSent() {
        return (byte[]) peer.sent.elementAt(peer.sent.size() - 1);
    }

    @Test
    public void gapAsksForAResendAndFramesComeOutInOrder() throws Exception {
        // Sending first + 1 leaves a gap at first, so the flush must emit a type 2 frame naming
        // first. Nothing can be read until first arrives, and then 11 and 22 come out in sequence
        // order.
        int first = peerSequence;
        FrameQueue.receive(frame(0, first + 1, 22));
        FrameQueue.flushAcks();
        assertEquals(2, lastSent()[0]);
        assertEquals(first, FrameQueue.readShort(lastSent(), 1));
        byte[] payload = new byte[5];
        assertFalse(FrameQueue.readFrame(payload));
        FrameQueue.receive(frame(0, first, 11));
        assertTrue(FrameQueue.readFrame(payload));
        assertEquals(11, payload[0]);
        assertTrue(FrameQueue.readFrame(payload));
        assertEquals(22, payload[0]);
        // Two frames were consumed, first and first + 1.
        peerSequence += 2;
    }

    @Test
    public void duplicateFrameIsDropped() throws Exception {
        // The same sequence arrives twice and the counter moves only on the second call, so
        // exactly one payload must be readable.
        FrameQueue.receive(frame(0, peerSequence, 33));
        FrameQueue.receive(frame(0, peerSequence++, 33));
        byte[] payload = new byte[5];
        assertTrue(FrameQueue.readFrame(payload));
        assertFalse(FrameQueue.readFrame(payload));
    }

    @Test
    public void resendRequestSendsTheFrameAndTheNextAgain() throws Exception {
        // The flush sends both frames, the second last. A type 2 frame naming the first one's
        // sequence must make the next flush send exactly two frames: the first, then the second,
        // byte for byte as before.
        FrameQueue.queueOutgoing(new byte[] {7, 1, 2, 3, 4});
        FrameQueue.queueOutgoing(new byte[] {7, 5, 6, 7, 8});
        FrameQueue.flushAcks();
        byte[] second = lastSent();
        byte[] first = (byte[]) peer.sent.elementAt(peer.sent.size() - 2);
        int mark = peer.sent.size();
        FrameQueue.receive(frame(2, FrameQueue.readShort(first, 1), 0));
        FrameQueue.flushAcks();
        assertEquals(mark + 2, peer.sent.size());
        assertArrayEquals(first, (byte[]) peer.sent.elementAt(mark));
        assertArrayEquals(second, lastSent());
    }

    @Test
    public void keepAliveGoesOutAfterSevenIdleTicks() {
        // Flushing first keeps pending traffic from counting as the keep-alive. The loop stops at
        // the first tick that sends anything, capped at 20, and that must be the seventh, sending
        // a type 1 frame.
        FrameQueue.flushAcks();
        int mark = peer.sent.size();
        int ticks = 0;
        while (peer.sent.size() == mark && ticks++ < 20) {
            FrameQueue.tick();
        }
        assertEquals(7, ticks);
        assertEquals(1, lastSent()[0]);
    }

    @Test
    public void sequenceNumbersGoOnPast65535() throws Exception {
        byte[] payload = new byte[5];
        // Consumes frames up to 65534, leaving peerSequence at 65535.
        while (peerSequence < 65535) {
            FrameQueue.receive(frame(0, peerSequence++, 0));
            FrameQueue.readFrame(payload);
        }
        // 65536 and 65537 come as 0 and 1, the latter first.
        FrameQueue.receive(frame(0, 1, 3));
        // Arrival order is 65537, 65535, 65536, yet readFrame must yield values 1, 2, 3.
        FrameQueue.receive(frame(0, 65535, 1));
        FrameQueue.receive(frame(0, 0, 2));
        for (int value = 1; value <= 3; value++) {
            assertTrue(FrameQueue.readFrame(payload));
            assertEquals(value, payload[0]);
        }
        // 65538 goes out as 2.
        peerSequence = 2;
    }

    @Test
    public void aNewLinkCountsFromZeroWithNothingLeftOver() throws Exception {
        FrameQueue.receive(frame(0, peerSequence, 44));
        // Frame 44 was received before enable; because frame 0 then reads 55 first, the reset must
        // have discarded it, and the first outgoing frame afterwards carries sequence 0.
        FrameQueue.enable();
        FrameQueue.receive(frame(0, 0, 55));
        byte[] payload = new byte[5];
        assertTrue(FrameQueue.readFrame(payload));
        assertEquals(55, payload[0]);
        FrameQueue.queueOutgoing(new byte[5]);
        FrameQueue.flushAcks();
        assertEquals(0, FrameQueue.readShort(lastSent(), 1));
        // Sequence 0 has been used, so the peer continues at 1.
        peerSequence = 1;
    }

    @Test(expected = IOException.class)
    public void frameAWholeBufferAheadOverflows() throws Exception {
        // This test expects receive to throw IOException instead of storing a frame 64 past the
        // next expected sequence; peerSequence is left unchanged.
        FrameQueue.receive(frame(0, peerSequence + 64, 0));
    }
}
