import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device, on the test's own class loader,
 * waits for its first frame and stops the canvas's loop: the tests then run the frames.
 */
final class Emulator {

    static void start() throws Exception {
        if (Game.lock == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
            // Waits until the canvas is set and the first frame has run, so the game state is
            // ready before the loop is stopped.
            while (Game.lock == null || Game.time == 0) {
                Thread.sleep(20);
            }
            // From here the tests alone call Game.update, so frame counts in assertions are exact.
            Game.lock.stop();
            Thread.sleep(200);
        }
        Game.options[0] = 0;
        Game.setScreen(0);
        // Any key first takes away an alert a test before left on the screen.
        press(Canvas.LEFT);
    }

    static void press(int gameAction) {
        // KEY_STAR is sent as a key code as it stands; other values are game actions mapped to the
        // device's code.
        int code = gameAction == Canvas.KEY_STAR ? Canvas.KEY_STAR : Game.lock.getKeyCode(gameAction);
        Game.lock.keyPressed(code);
        Game.lock.keyReleased(code);
    }

    static void soft(int key) {
        // Key 0 presses code -6, any other key -7; no release follows.
        Game.lock.keyPressed(key == 0 ? -6 : -7);
    }

    // The holder lets go of the ball; it then lies at (x, y) moving at (vx, vy).
    static void freeBall(int x, int y, int vx, int vy) {
        Racer holder = Game.racer;
        Game.launchBall(0, 0, false);
        holder.release();
        Game.ballX = x;
        Game.ballY = y;
        Game.ballVelX = vx;
        Game.ballVelY = vy;
    }

    static void frames(int count) {
        while (--count >= 0) {
            Game.update();
        }
    }
}
