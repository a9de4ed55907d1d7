import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TitaniumMIDlet extends MIDlet {
    //global accessible variables
    public GameScreen canvas;
    public static TitaniumMIDlet instance;
    public Thread thread;

    public TitaniumMIDlet() {
        // getInstance returns null until this constructor has run.
        instance = this;
    }

    public static TitaniumMIDlet getInstance() {
        return instance;
    }

    public void startApp() {
        // a resume after pauseApp keeps the running game and its thread
        if (canvas != null) {
            return;
        }
        //create and assign the new views
        canvas = new GameScreen();
        thread = new Thread(canvas);
        Display.getDisplay(this).setCurrent(canvas);
        thread.start();
    }

    public void pauseApp() {
    }

    //exit app
    public void exitApp() {
        destroyApp(true);
    }

    //destroy the app
    public void destroyApp(boolean unconditional) {
        thread = null;
        canvas = null;
        System.gc();
        // notifyDestroyed tells the platform this MIDlet is finished; the platform will not call
        // destroyApp again afterwards.
        notifyDestroyed();
    }
}
