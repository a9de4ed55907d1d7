/*
 * Drives the main menu through the Phone harness: each test starts the MIDlet in the emulator,
 * waits on GameScreen fields read by reflection until the menu is idle, presses keys, then checks
 * fields such as menuCursor, menuScreen and slideOffset. Waits poll instead of sleeping for fixed
 * times, because loading, the title and the panel slides run on the game's own thread, so a test
 * only acts once the awaited state has been reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

public class MenuTest {

    @Test
    public void startsOnTheCanvasAndLoadsThroughTheTitleToTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.await("the canvas current", () -> Display.getDisplay(TitaniumMIDlet.getInstance()).getCurrent() == phone.canvas);
        // The title's menuScreen value is -2 and the main menu's is -1, so awaiting -2 first shows
        // the title is passed through on the way and not skipped.
        phone.await("the title", () -> phone.num("menuScreen") == -2);
        phone.atMainMenu();
        assertEquals(1, phone.num("currentBorder"));
        // Phone.start defaults to the in-memory record store, so every start has no save.
        assertEquals("no save: the cursor stands on New game", 0, phone.num("menuCursor"));
        assertNull("the loader thread has ended", phone.get("loaderThread"));
    }

    @Test
    public void cursorWrapsAtBothEnds() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        // Five entries, 0 to 4: up from 0 wraps to 4, and down from 4 wraps back to 0.
        phone.press(Phone.UP);
        assertEquals(4, phone.num("menuCursor"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("menuCursor"));
        // Keys 8 and 2 step like down and up: two presses of 8 from 0 give 2, then 2 gives 1.
        phone.press(GameScreen.KEY_NUM8, GameScreen.KEY_NUM8);
        assertEquals(2, phone.num("menuCursor"));
        phone.press(GameScreen.KEY_NUM2);
        assertEquals(1, phone.num("menuCursor"));
    }

    @Test
    public void pictureScreensOpenWithPanelsSlidingAndConfirmReturns() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        // Puts the cursor on 1, so each pass's DOWN moves it to the loop's entry (2, then 3); this
        // relies on the cursor keeping its place when the picture returns to the menu.
        phone.press(Phone.DOWN);
        for (int entry = 2; entry <= 3; entry++) {
            phone.press(Phone.DOWN, GameScreen.KEY_NUM5);
            // Starts at the open value 66 and keeps the smallest slideOffset seen while polling;
            // it is a one-element array because the lambda may capture only effectively final
            // locals.
            long[] least = {66};
            phone.await("picture " + entry, () -> {
                least[0] = Math.min(least[0], phone.num("slideOffset"));
                return phone.num("menuScreen") == phone.num("menuCursor") && phone.idle();
            });
            assertEquals(entry, phone.num("menuScreen"));
            assertEquals("the panels closed", 0, least[0]);
            assertEquals("and opened again", 66, phone.num("slideOffset"));
            phone.press(Phone.SOFT_LEFT);
            phone.atMainMenu();
        }
    }

    @Test
    public void fadeDarkensTheScreen() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        int clear = phone.pixel(66, 80);
        // The byte cast is needed because Field.set unwraps and only widens, so an Integer could
        // not be stored into a byte field.
        phone.set("fadeLevel", (byte) 14);
        phone.set("fadeShown", true);
        int faded = phone.pixel(66, 80);
        // Only the low byte, the blue channel, is compared: the faded pixel must be darker in it
        // than the clear one.
        assertTrue("faded " + Integer.toHexString(faded) + " clear " + Integer.toHexString(clear),
                (faded & 0xFF) < (clear & 0xFF));
    }

    @Test
    public void keysAreRefusedWhileLoading() throws Exception {
        Phone phone = Phone.start();
        // Loading state 1000 is awaited as a moment during loading; the UP pressed then must leave
        // the cursor on 0.
        phone.await("loading", () -> phone.num("loadingState") == 1000);
        phone.press(Phone.UP);
        assertEquals(0, phone.num("menuCursor"));
        phone.atMainMenu().press(Phone.UP);
        assertEquals(4, phone.num("menuCursor"));
    }

    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {
        Phone phone = Phone.start().atMainMenu();
        TitaniumMIDlet midlet = TitaniumMIDlet.getInstance();
        // UP from 0 wraps to entry 4 and FIRE selects it; destroying the MIDlet clears both its
        // canvas and its thread fields.
        phone.press(Phone.UP, Phone.FIRE);
        phone.await("the MIDlet destroyed", () -> midlet.canvas == null);
        assertNull(midlet.thread);
    }
}
