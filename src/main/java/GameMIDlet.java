import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, hands it to Game, shows it and runs it.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again when the app resumes after pauseApp, so the canvas and its loop are
        // made only the first time.
        if (canvas == null) {
            canvas = new GameCanvas();
            Game.lock = canvas;
            Game.midlet = this;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
