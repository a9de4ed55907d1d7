/*
 * Plays stage 0 on foot through held keys and reflected fields: movement and walls, pickups and
 * the weapon's fire rate, the door, an enemy, terminal messages, HUD drawing, pause and resume.
 * Map cells are CELL units wide and a cell's number is row * 36 + column, so 508 is column 4 of
 * row 14. The helpers turn a cell into player coordinates: x is counted from column 18 and y from
 * row 10, falling as the row grows, each at the cell's centre. A heading of 180 walks west along
 * the start's corridor and 0 walks east.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stage 0 on its map 0.m: start (10,18) facing west along a corridor of ammo, armour, a weapon, a door and the exit. */
public class StageTest {

    /**
     * Units per map cell; a cell's centre is 64 units from its edge.
     */
    private static final int CELL = 128;

    @Test
    public void forwardBackTurnAndStrafeMoveTheViewAndWallsStopIt() throws Exception {
        Phone phone = Phone.start().playStage(0);
        long x = phone.num("playerX"), y = phone.num("playerY");
        phone.hold(GameScreen.KEY_NUM2, 100);
        assertTrue("forward goes west", phone.num("playerX") < x);
        long ahead = phone.num("playerX");
        // The DOWN key steps back, like KEY_NUM8.
        phone.hold(Phone.DOWN, 100);
        assertTrue("back returns", phone.num("playerX") > ahead);
        phone.hold(GameScreen.KEY_NUM1, 100);
        assertTrue("strafe moves sideways", phone.num("playerY") != y);
        phone.hold(GameScreen.KEY_NUM3, 100);
        phone.hold(Phone.LEFT, 200);
        assertTrue("turning changes the heading", phone.num("heading") != 180);
        // Heading 0 faces east; after 1.5 s forward the player must still be within half a cell
        // east of the start.
        phone.set("heading", 0);
        phone.hold(GameScreen.KEY_NUM2, 1500);
        assertTrue("the wall east of the start stops the player", phone.num("playerX") < x + CELL / 2);
    }

    @Test
    public void pickupsApplyAndTheWeaponFiresAtMostOncePer800Ms() throws Exception {
        Phone phone = Phone.start().playStage(0);
        // Health starts at 40, so the armour's heal shows as exactly 90.
        phone.set("playerHealth", (short) 40);
        // The walk from the start to cell 655 passes over the corridor's pickups.
        walkWestTo(phone, 655);
        assertEquals("armour heals", 90, phone.num("playerHealth"));
        assertEquals("the weapon is taken and selected", 1, phone.num("weaponIndex"));
        byte[][] table = (byte[][]) phone.get("weaponStats");
        assertEquals("ammo and weapon rounds", 16, phone.num("weaponRounds"));
        // Weapon 1's column 4 in the stats table must be positive once it is taken.
        assertTrue(table[1][4] > 0);
        phone.await("the weapon raised", () -> phone.num("weaponState") == 0);
        // Two presses inside 800 ms give only one shot, so the rounds drop from 16 to 15.
        phone.press(GameScreen.KEY_NUM5, GameScreen.KEY_NUM5);
        phone.await("the weapon idle", () -> phone.num("weaponState") == 0);
        assertEquals("one shot", 15, phone.num("weaponRounds"));
        // The HUD's first digit of 15 starts at x 82, so the pixel at (83,158) must be white.
        assertEquals("the HUD shows the 15 rounds, its first digit from x 82", 0xFFFFFFFF, phone.pixel(83, 158));
        // Waiting out the 800 ms lets the FIRE key fire again.
        Thread.sleep(800);
        phone.press(Phone.FIRE);
        phone.await("a second shot", () -> phone.num("weaponRounds") == 14);
        phone.await("the weapon idle", () -> phone.num("weaponState") == 0);
        // KEY_NUM7 changes weapon; from weapon 1 it goes to weapon 0.
        phone.press(GameScreen.KEY_NUM7);
        phone.await("the next weapon", () -> phone.num("weaponIndex") == 0 && phone.num("weaponState") == 0);
    }

    @Test
    public void bumpedDoorOpensAndCloses() throws Exception {
        Phone phone = Phone.start().playStage(0);
        byte[] opening = (byte[]) phone.get("doorOpenings");
        // cellSlots gives cell 653 (column 5, row 18) its door slot; an opening of 64 is closed
        // and 0 is fully open.
        short door = ((short[]) phone.get("cellSlots"))[653];
        assertEquals(64, opening[door]);
        walkWestTo(phone, 654);
        // Bumps forward in 40 ms steps, at most ten, and stops once the door starts to open.
        for (int step = 0; step < 10 && opening[door] == 64; step++) {
            phone.hold(GameScreen.KEY_NUM2, 40);
        }
        phone.await("the door open", () -> opening[door] == 0);
        // Backing away for 300 ms lets the door close again.
        phone.hold(Phone.DOWN, 300);
        phone.await("the door closed again", () -> opening[door] == 64);
    }

    @Test
    public void enemyHitLosesHealthAndDiesAndItsAttackHurts() throws Exception {
        Phone phone = Phone.start().playStage(0);
        short[][] enemies = (short[][]) phone.get("actorStats");
        // Cell 586 is column 10 of row 16, two rows from cell 658, the start's column on row 18;
        // its slot indexes actorStats, where column 0 is the health.
        int enemy = ((short[]) phone.get("cellSlots"))[586];
        // The walk to 655 picks up the weapon; then back east to 658 below the enemy.
        walkWestTo(phone, 655);
        walkWestTo(phone, 658);
        phone.await("the weapon raised", () -> phone.num("weaponState") == 0);
        phone.set("heading", 90);
        phone.hold(GameScreen.KEY_NUM2, 100);
        phone.await("the enemy's attack", () -> phone.num("playerHealth") < 100);
        // Up to six shots, 850 ms apart so each is past the 800 ms limit; after each one the
        // enemy's health must be under 50.
        for (int shot = 0; shot < 6 && enemies[enemy][0] > 0; shot++) {
            phone.press(GameScreen.KEY_NUM5);
            Thread.sleep(850);
            assertTrue("hits take its health", enemies[enemy][0] < 50);
        }
        assertTrue("dead", enemies[enemy][0] <= 0);
        phone.await("the kill counted", () -> phone.num("stageKills") == 1);
    }

    @Test
    public void healthZeroLosesTheStage() throws Exception {
        Phone phone = Phone.start().playStage(0);
        // At 1 health the first hit ends the stage, leaving health at 0.
        phone.set("playerHealth", (short) 1);
        phone.set("heading", 90);
        phone.hold(GameScreen.KEY_NUM2, 100);
        phone.await("the stage lost", () -> phone.num("stageResult") == -1 && phone.num("playState") == 2);
        assertEquals(0, phone.num("playerHealth"));
    }

    @Test
    public void timePickupAddsThirtySeconds() throws Exception {
        Phone phone = Phone.start().playStage(0);
        walkWestTo(phone, 654);
        // From cell 654, column 6 of row 18, turning to 90 and stepping forward picks up the time
        // pickup, which adds 30000 ms to the limit.
        long limit = phone.num("timeLimit");
        phone.set("heading", 90);
        phone.hold(GameScreen.KEY_NUM2, 150);
        phone.await("the +30 s pickup", () -> phone.num("timeLimit") == limit + 30000);
    }

    @Test
    public void terminalMessageOpensScrollsClosesAndRunsTheScript() throws Exception {
        Phone phone = Phone.start().playStage(0);
        stepOntoFrom(phone, 6, 16, 0); // terminal 11 at (7,16)
        phone.await("the message", () -> phone.num("popupState") == 4);
        phone.press(GameScreen.KEY_NUM5);
        // Pressing 5 while the message is opening shows all of it; then DOWN and 2 scroll, and 5
        // closes it.
        assertEquals("all of it shown", 1, phone.num("popupState"));
        phone.press(Phone.DOWN, GameScreen.KEY_NUM2);
        phone.press(GameScreen.KEY_NUM5);
        phone.await("closed", () -> phone.num("popupState") == -1);
        // Closing the message runs its script, which turns the radar on.
        phone.await("the radar", () -> phone.num("radarState") == 1);
    }

    @Test
    public void terminalReadAgainAfterSteppingOffShowsItsNextPage() throws Exception {
        Phone phone = Phone.start().playStage(0);
        stepOntoFrom(phone, 5, 14, 180); // terminal 12 at (4,14)
        phone.await("page 3", () -> phone.num("popupState") == 4 && phone.num("pageIndex") == 3);
        phone.press(GameScreen.KEY_NUM5, GameScreen.KEY_NUM5);
        phone.await("closed", () -> phone.num("popupState") == -1);
        // Off to (5,14), short of the exit that the script put at (6,14), and back on.
        while (phone.num("playerCell") == 508) {
            phone.hold(GameScreen.KEY_NUM8, 40);
        }
        while (phone.num("playerCell") != 508) {
            phone.hold(GameScreen.KEY_NUM2, 40);
        }
        // Stepping back onto the terminal shows its next page, 4.
        phone.await("page 4", () -> phone.num("popupState") > 0 && phone.num("pageIndex") == 4);
    }

    @Test
    public void spritePastTheScreensEdgeLeavesTheFrameWhole() throws Exception {
        Phone phone = Phone.start().playStage(0);
        // A step west of the start, turned until the pickups ahead reach past the right edge.
        phone.set("playerX", -1020);
        phone.set("heading", 200);
        phone.hold(GameScreen.KEY_NUM4, 30);
        phone.await("the turn", () -> phone.num("heading") != 200);
        // The HUD's grey at (66,170) must be intact although the sprite reaches past the right
        // edge.
        assertEquals("the HUD's grey", 0xFF888888, phone.pixel(66, 170));
    }

    @Test
    public void pauseStopsTheTimerAndAnyKeyResumes() throws Exception {
        Phone phone = Phone.start().playStage(0);
        phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT pauses with timerMode -1; any key, 0 here, resumes to 0.
        assertEquals("paused", -1, phone.num("timerMode"));
        long x = phone.num("playerX");
        phone.press(GameScreen.KEY_NUM0);
        phone.await("resumed", () -> phone.num("timerMode") == 0);
        phone.hold(GameScreen.KEY_NUM2, 100);
        assertTrue(phone.num("playerX") < x);
        // the phone pausing and resuming the MIDlet (a call) keeps this game on the screen
        TitaniumMIDlet midlet = TitaniumMIDlet.getInstance();
        // pauseApp then startApp, as the platform calls them around an interruption, must keep the
        // same canvas current and the same stage.
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(phone.canvas, midlet.canvas);
        assertSame(phone.canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
        assertEquals(0, phone.num("stageNumber"));
    }

    @Test
    public void leftSoftKeyLeavesToTheMenuAndContinueResumes() throws Exception {
        Phone phone = Phone.start().playStage(0);
        phone.hold(GameScreen.KEY_NUM2, 100);
        long x = phone.num("playerX");
        phone.press(Phone.SOFT_LEFT).atMainMenu();
        phone.press(Phone.DOWN, GameScreen.KEY_NUM5).inStage(0);
        // Continue restores the player's x exactly.
        assertEquals(x, phone.num("playerX"));
    }

    /** Put on cell (column, row) facing the heading, then a step forward onto the next cell. */
    static void stepOntoFrom(Phone phone, int column, int row, int heading) throws Exception {
        // For example (6,16) gives x (6 - 18) * 128 + 64 = -1472 and y (10 - 16) * 128 - 64 =
        // -832, the cell's centre.
        phone.set("playerX", (column - 18) * CELL + 64);
        phone.set("playerY", (10 - row) * CELL - 64);
        phone.set("heading", heading);
        phone.hold(GameScreen.KEY_NUM2, 150);
    }

    /** Facing west on row 18, walks a little at a time until the player stands near the centre of the cell. */
    static void walkWestTo(Phone phone, int cell) throws Exception {
        // The centre's x of the cell's column: 655 % 36 = 7, so (7 - 18) * 128 + 64 = -1344.
        int centre = (cell % 36 - 18) * CELL + 64;
        // Steps forward while east of the centre and back while west of it, 40 ms at a time, until
        // within 12 units; this only works while facing west.
        while (Math.abs(phone.num("playerX") - centre) > 12) {
            phone.hold(phone.num("playerX") > centre ? GameScreen.KEY_NUM2 : GameScreen.KEY_NUM8, 40);
        }
        // Gives the game a moment to settle before the player's cell is read.
        Thread.sleep(200);
        assertEquals(cell, phone.num("playerCell"));
    }
}
