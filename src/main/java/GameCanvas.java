/*
 * Runs the game loop on its own thread at a fixed step of 83 ms and keeps a bitmask of held keys.
 * Each frame calls Game.update under the canvas monitor, then repaints and waits out the rest of
 * the frame. paint, keyPressed, pause and resume hold the same monitor, so none of them overlaps
 * an update. stop and pause halt the loop through the shared thread reference and the paused flag,
 * and notify wakes the waiting loop early.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Vollbild-Canvas der App. Traegt den Gameloop im Hintergrund-Thread und
 * uebersetzt Tastendruecke in Spielaktionen.
 */
final class GameCanvas extends FullCanvas
        implements Runnable {

    private static final int GAME_FRAME_TIME = 83;

    private static boolean running = false;

    /**
     * Holds the bits from toGameAction for keys currently down. keyPressed sets them, while
     * keyReleased and pause clear them.
     */
    public static int keysHeld;

    private static volatile Thread thread;
    private static volatile boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
        DeviceControl.setLights(0, 100);
    }

    public synchronized final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public synchronized final void stop() {
        thread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
        Game.pauseGame();
        // Clearing keysHeld stops keys that were down when the canvas was hidden from staying set
        // after resume.
        keysHeld = 0;
        Game.releaseKeys();
    }

    public final synchronized void resume() {
        paused = false;
        notify();
        Game.onResume();
    }

    public final synchronized void paint(Graphics g) {
        Game.drawScreen(g);
    }

    public static final int getFrameDelay() {
        return GAME_FRAME_TIME;
    }

    public final void run() {
        Thread me;
        me = Thread.currentThread();
        long t0 = System.currentTimeMillis();

        // The loop ends as soon as stop clears thread or start replaces it, because each loop
        // compares against its own thread reference.
        while (me == thread) {
            while (paused && me == thread) {
                synchronized (this) {
                    try {
                        wait();
                    } catch (Exception eI) {
                    }
                }
            }

            // The loop is still paused here only when stop woke the wait, so continue lets the
            // outer condition end the loop.
            if (paused) {
                continue;
            }

            long t1 = System.currentTimeMillis();

            // Measures the time between the starts of two updates, which includes any time spent
            // paused.
            frameTimeMillis = (int) (t1 - t0);
            synchronized(this) {
                Game.update();
            }

            t0 = t1;
            if (me != thread) {
                break;
            }

            repaint();
            serviceRepaints();

            // dt covers update, repaint and serviceRepaints. If they took 30 ms, the thread waits
            // 53 ms, and because the wait is timed, stop's notify can end it early.
            long dt = System.currentTimeMillis() - t1;
            if (dt < GAME_FRAME_TIME) {
                try {
                    synchronized (this) {
                        wait(GAME_FRAME_TIME - dt);
                    }
                } catch (Exception eW) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    private static int frameTimeMillis;

    /**
     * The bits are UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16 and star 32. A key with no mapped action
     * gives 0.
     */
    public static final int toGameAction(int keyCode) {
        int action = Game.lock.getGameAction(keyCode);
        if (action == Canvas.UP) return 1;
        if (action == Canvas.DOWN) return 2;
        if (action == Canvas.RIGHT) return 8;
        if (action == Canvas.LEFT) return 4;
        if (action == Canvas.FIRE) return 16;
        if (keyCode == Canvas.KEY_STAR) return 32;
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Key codes -6 and -7 go to Game.softKey with index 0 and 1 and never enter keysHeld.
        if (keyCode == -6) {
            Game.softKey(0);
            return;
        }
        if (keyCode == -7) {
            Game.softKey(1);
            return;
        }

        keysHeld |= toGameAction(keyCode);
        Game.keyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keysHeld &= ~toGameAction(keyCode);
    }

    public final synchronized void hideNotify() {
        pause();
    }

    public final synchronized void showNotify() {
        resume();
    }

}
