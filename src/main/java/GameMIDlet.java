import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone creates. It shows the one GameCanvas, which runs the game in its own
 * thread.
 */
public final class GameMIDlet extends MIDlet {

    /**
     * Set in the constructor so static code, such as returnToMenu and the tests, can reach the
     * running MIDlet.
     */
    public static GameMIDlet midlet;
    private GameCanvas canvas;

    public GameMIDlet() {
        midlet = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause, so the canvas is made only once and the game keeps
        // its state.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the game and gives the phone back its own menu.
     */
    public static void returnToMenu() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
