/*
 * Walks the main menu with Emulator presses. DOWN three times and FIRE opens gameState 6, and the
 * right soft key returns to 0. From page 6, the settings entries switch text 101 between "Play"
 * and "Spielen".
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void mainMenuOpensItsPagesAndSettingsChangeTheLanguage() {
        assertEquals(0, Game.gameState);
        assertEquals("Play", Game.getText(101));
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(6, Game.gameState);
        Emulator.soft(1);
        assertEquals(0, Game.gameState);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        Emulator.soft(0);
        assertEquals(6, Game.gameState);
        Emulator.press(Canvas.DOWN);
        // The entry below gives "Spielen", and the one above restores "Play".
        Emulator.press(Canvas.FIRE);
        assertEquals("Spielen", Game.getText(101));
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        assertEquals("Play", Game.getText(101));
    }
}
