/*
 * Plays a Bluetooth match as the joining phone, while the test acts as the host by delivering
 * frames through a fresh PeerConnection in every test. Each setup resets FrameQueue, reports the
 * link connected, runs eight frames, then delivers the host's first frame, type 1 with no payload,
 * and runs one more frame. Host payloads are five bytes: a type byte, then an int written by
 * FrameQueue.writeInt at offset 1. Game's static state lives on between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A Bluetooth match as the joining phone plays it, with the test as the hosting phone.
 */
public class LinkTest {

    /**
     * Per test, because enable in the setup restarts sequences at zero.
     */
    private int peerSequence;
    private PeerConnection peer;

    @Before
    public void connect() throws Exception {
        Emulator.start();
        peer = new PeerConnection();
        Game.setScreen(8);
        FrameQueue.enable();
        Game.receiver = new ReceiverThread(peer);
        Game.onConnected();
        Emulator.frames(8);
        peer.deliver(1, peerSequence++, null);
        peer.drain();
        Emulator.frames(1);
    }

    private static byte[] packet(int type, int value) {
        byte[] packet = new byte[5];
        packet[0] = (byte) type;
        FrameQueue.writeInt(packet, 1, value);
        return packet;
    }

    /**
     * Compares only the type byte and the byte at offset 1, which is enough for the small 0 and 1
     * pause values.
     */
    private static boolean sentPayload(Vector payloads, int type, int value) {
        for (int i = 0; i < payloads.size(); i++) {
            byte[] payload = (byte[]) payloads.elementAt(i);
            if (payload[0] == type && payload[1] == value) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hostsShotPlaysOutHerePauseGoesThereAndTheHostLeaving() throws Exception {
        assertEquals(1, Game.gameState);
        assertTrue(Game.flipped);
        Racer holder = Game.racer;
        assertEquals(2, holder.lane.kind);
        // The host's shot arrives as a type 2 payload carrying headingTo(0, 1572864) and a type 3
        // payload; frames then run, at most 100, until the ball leaves the holder, whose lane must
        // then count one.
        peer.deliver(0, peerSequence++, packet(2, Game.headingTo(0, 1572864)));
        peer.deliver(0, peerSequence++, packet(3, 1572864));
        peer.drain();
        int frames = 0;
        while (Game.racer == holder && frames++ < 100) {
            Emulator.frames(1);
        }
        assertNotSame(holder, Game.racer);
        assertEquals(1, holder.lane.getStats().total);

        int mark = peer.sent.size();
        // Each call sends key code -7; the two presses must send type 6 payloads carrying 1 and 0.
        Emulator.soft(1);
        Emulator.soft(1);
        assertTrue(sentPayload(peer.payloads(mark), 6, 1));
        assertTrue(sentPayload(peer.payloads(mark), 6, 0));

        peer.deliver(0, peerSequence++, packet(6, 0));
        // Built by hand so that offset 1 holds 1; this arrives last, so the joiner must end up
        // paused.
        peer.deliver(0, peerSequence++, new byte[] {6, 1, 0, 0, 0});
        peer.drain();
        Emulator.frames(1);
        assertTrue(Game.isPaused());

        // A type 12 payload ends the match: state 0, no network, and alert text 203.
        peer.deliver(0, peerSequence++, new byte[] {12, 0, 0, 0, 0});
        peer.drain();
        Emulator.frames(2);
        assertEquals(0, Game.gameState);
        assertFalse(Game.isNetworked());
        assertEquals(Game.getText(203), Game.alertText);
    }

    @Test
    public void hostPausingAndResumingWhileTheOfferIsOpenLeavesTheMatchRunning() throws Exception {
        // With the offer open, the host pauses and then resumes, and a right soft-key press
        // follows; the match must still be running and not paused.
        Game.onTurnStart();
        peer.deliver(0, peerSequence++, new byte[] {6, 1, 0, 0, 0});
        peer.deliver(0, peerSequence++, packet(6, 0));
        peer.drain();
        Emulator.frames(1);
        Emulator.soft(1);
        assertEquals(1, Game.gameState);
        assertFalse(Game.isPaused());
    }

    @Test
    public void silentLinkIsLostAfterASecond() throws Exception {
        Emulator.frames(1);
        assertTrue(Game.isNetworked());
        // No frame is delivered for 1.1 seconds, so the next two frames must drop the link and
        // show alert text 63.
        Thread.sleep(1100);
        Emulator.frames(2);
        assertEquals(0, Game.gameState);
        assertFalse(Game.linkActive);
        assertEquals(Game.getText(63), Game.alertText);
    }
}
