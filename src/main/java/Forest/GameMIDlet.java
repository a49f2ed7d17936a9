/*
 * Starts the MIDlet's game. The first startApp builds one GameCanvas and runs it as a Runnable on
 * its own thread. Every start, including a resume, makes that same canvas the current display.
 */
package Forest;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows one GameCanvas and starts the thread that asks for its first frame.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas gameCanvas;

    /**
     * Creates the canvas and its thread on the first start only, so a resume keeps the game where
     * it was.
     */
    protected final void startApp() {
        if (this.gameCanvas == null) {
            this.gameCanvas = new GameCanvas(this);
            new Thread(this.gameCanvas).start();
        }
        Display.getDisplay(this).setCurrent(this.gameCanvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
