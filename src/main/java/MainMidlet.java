import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /**
     * Static so GameCanvas and other classes can reach the canvas; it is replaced each time a
     * MainMidlet is constructed.
     */
    public static GameCanvas canvas;

    public MainMidlet() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
        GameCanvas.pause();
    }

    public void destroyApp(boolean b) {
        GameCanvas.destroy();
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
