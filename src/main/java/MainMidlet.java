import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /**
     * Static so GameScreen and other classes can reach the canvas; it is replaced each time a
     * MainMidlet is constructed.
     */
    public static GameScreen canvas;

    public MainMidlet() {
        canvas = new GameScreen(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
        GameScreen.notifyPaused();
    }

    public void destroyApp(boolean b) {
        GameScreen.stop();
    }

    /**
     * Runs destroyApp before notifyDestroyed, because the platform does not call destroyApp after
     * the MIDlet signals its own exit.
     */
    public void exitRequested() {
        destroyApp(false);
        notifyDestroyed();
    }

}
