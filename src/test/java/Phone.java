/*
 * Starts the MIDlet under MicroEmulator's headless runner and gives tests a handle on its
 * GameScreen. Keys go straight into the canvas's keyPressed and keyReleased with short sleeps
 * between them, and game state is read and written through reflection on GameScreen's declared
 * fields by name. await polls a Check every 20 ms for up to 20 s, and the navigation helpers
 * atMainMenu, playStage and inStage are built on it, so a test chains them in order: start, reach
 * a screen, then act.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

/** Starts TitaniumMIDlet in MicroEmulator (headless) and plays it through the canvas's key callbacks. */
class Phone {
    /**
     * Key codes handed unchanged to the canvas; the number keys come from GameScreen's KEY_
     * constants.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;

    /**
     * Fixed at start: after the MIDlet is destroyed and started again, a new Phone must be made.
     */
    final GameScreen canvas;

    private Phone(GameScreen canvas) {
        this.canvas = canvas;
    }

    static Phone start(String... rms) throws Exception {
        // Cleared first so the wait below can only succeed on the MIDlet started now, not on one
        // left by an earlier test in the same JVM.
        TitaniumMIDlet.instance = null;
        // Callers pass an option and its value, such as "--rms", "file"; only the first two
        // strings are used.
        String[] args = rms.length > 0 ? rms : new String[] {"--rms", "memory"};
        org.microemu.app.Headless.main(new String[] {args[0], args[1], "--device", "org/microemu/device/default/phone.xml",
                "--appclassloader", "system", "TitaniumMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // Main may return before the MIDlet has set its canvas, so this polls for up to 10 s.
        while (TitaniumMIDlet.getInstance() == null || TitaniumMIDlet.getInstance().canvas == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not set its canvas");
            }
            Thread.sleep(20);
        }
        return new Phone(TitaniumMIDlet.getInstance().canvas);
    }

    /** Waits until the main menu shows with no transition or loading pending. */
    Phone atMainMenu() throws Exception {
        return await("the main menu", () -> num("menuScreen") == -1 && num("screenMode") == 0 && idle());
    }

    /** From the main menu, New game, then the stage-jump cheat (* # 0 digit *) to the given stage. */
    Phone playStage(int stage) throws Exception {
        atMainMenu();
        // Stepping up reaches 0 from any entry because the cursor wraps.
        while (num("menuCursor") != 0) {
            press(UP);
        }
        press(GameScreen.KEY_NUM5).inStage(0);
        if (stage != 0) {
            // KEY_NUM0 + stage gives the digit key, so only stages 0 to 9 can be reached: stage 9
            // sends * # 0 9 *.
            press(GameScreen.KEY_STAR, GameScreen.KEY_POUND, GameScreen.KEY_NUM0, GameScreen.KEY_NUM0 + stage, GameScreen.KEY_STAR);
            inStage(stage);
        }
        return this;
    }

    Phone inStage(int stage) throws Exception {
        return await("stage " + stage, () -> num("stageNumber") == stage && num("playState") == 1 && num("screenMode") == 1 && idle());
    }

    boolean idle() throws Exception {
        // nextScreen -1 means no screen change queued; loading and slide phases must both be at
        // rest.
        return num("nextScreen") == -1 && num("loadingState") == 0 && num("slidePhase") == 0;
    }

    Phone await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // An exception from the Check is not retried: it ends the wait and fails the test.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
        return this;
    }

    Phone press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            // Each pause gives the game's thread time to see the key down and then up before the
            // next key.
            Thread.sleep(60);
            canvas.keyReleased(key);
            Thread.sleep(60);
        }
        return this;
    }

    Phone hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        // The time held sets how far the player moves or turns.
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(60);
        return this;
    }

    /** Paints a frame off screen and reads one pixel of it. */
    int pixel(int x, int y) {
        // A mutable image from createImage lets the frame be painted and read without the display.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    long num(String name) throws Exception {
        Object v = get(name);
        // Booleans become 1 or 0 and any Number is widened to long, so every field compares the
        // same way; any other type throws ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).longValue();
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
