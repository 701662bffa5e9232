/*
 * Runs the Bluetooth search and link set-up on BlueCove's radio after Emulator.start. An empty
 * search yields inquiry code 13 and service code 14, and onInquiryFailed(13) returns to the menu
 * with alert text 223.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The search on BlueCove's emulated radio with no other phone in reach, and what the player is
 * told.
 */
public class ScannerTest {

    @Test
    public void searchWithNoPhoneAroundReportsNoPhoneAndGoesBackToTheMenu() throws Exception {
        Emulator.start();
        assertEquals(13, BluetoothScanner.runInquiry());
        assertEquals(14, BluetoothScanner.searchServices());
        Game.setScreen(8);
        Game.onInquiryFailed(13);
        assertEquals(0, Game.gameState);
        assertEquals(Game.getText(223), Game.alertText);
    }

    @Test
    public void cancelOnTheWaitingScreenEndsALinkNotYetHeardWithoutTellingOfALoss() throws Exception {
        Emulator.start();
        Game.setScreen(8);
        FrameQueue.enable();
        Game.receiver = new ReceiverThread(new PeerConnection());
        Game.onConnected();
        Emulator.soft(1);
        // Gives the receiver thread time to act on the cancel before the state is read.
        Thread.sleep(100);
        assertEquals(0, Game.gameState);
        assertNotEquals(Game.getText(63), Game.alertText);
    }
}
