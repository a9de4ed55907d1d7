/*
 * Covers what follows a stage: the summary, checkpoint saves, game over, the ending and the
 * cheats, with a file-backed record store so saves outlive one start of the emulator. The
 * class-wide setup points user.home at one temporary directory, so a save written by one test can
 * be seen by another. winStageZero and loseToGameOver play the common paths through key presses,
 * and checkpoint reads the saved record directly through the RMS API to check its bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Results, saves kept on disk between two starts of the emulator, game over, the ending and the cheats. */
public class ResultsTest {

    @BeforeClass
    public static void recordStoreOnDisk() throws Exception {
        // Set before any emulator start, so the file record store goes into the fresh temporary
        // directory instead of the real home; every test in the class shares it.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    }

    private static Phone start() throws Exception {
        // The file store keeps saves across the two starts in the restart test.
        return Phone.start("--rms", "file");
    }

    private static void cheat(Phone phone, int first, int second) throws Exception {
        // Both digits must be 0 to 9; for example cheat(phone, 9, 2) sends * # 9 2 *, which
        // loseToGameOver uses to lose the stage.
        phone.press(GameScreen.KEY_STAR, GameScreen.KEY_POUND, GameScreen.KEY_NUM0 + first, GameScreen.KEY_NUM0 + second,
                GameScreen.KEY_STAR);
    }

    /** Stage 0 won at its exit, confirmed on the summary: stage 1 starts and the checkpoint is saved. */
    private static Phone winStageZero() throws Exception {
        Phone phone = start().playStage(0);
        // The checkpoint test expects the saved health to be 80 after the walk that starts from
        // this value.
        phone.set("playerHealth", (short) 30);
        // Walks forward in 60 ms steps for as long as the stage is playing; the stage stops
        // playing once the exit is reached.
        while (phone.num("playState") == 1) {
            phone.hold(GameScreen.KEY_NUM2, 60);
        }
        assertEquals("won", 1, phone.num("stageResult"));
        assertNotNull("the won banner's texts", phone.get("summaryTexts"));
        // The summary is menuScreen -3, awaited after play has stopped.
        phone.await("the summary", () -> phone.num("menuScreen") == -3 && phone.num("playState") == 0);
        // The main menu shows border 1; the summary shows border 2.
        assertEquals(2, phone.num("currentBorder"));
        // Confirming the won summary starts stage 1; this is also when the checkpoint that the
        // tests read is written.
        return phone.press(GameScreen.KEY_NUM5).inStage(1);
    }

    /** The lose cheat, then confirm on the summary: the game-over menu shows. */
    private static void loseToGameOver(Phone phone) throws Exception {
        cheat(phone, 9, 2);
        phone.await("lost", () -> phone.num("stageResult") == -1);
        phone.await("the summary", () -> phone.num("menuScreen") == -3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5);
        // menuScreen -4 is the game-over menu.
        phone.await("the game-over menu", () -> phone.num("menuScreen") == -4 && phone.idle());
    }

    private static byte[] checkpoint() throws Exception {
        // Opened without creating, so a missing save throws and fails the test; finally closes the
        // store even when getRecord throws.
        RecordStore store = RecordStore.openRecordStore("titaniumLevelInfo", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void wonStageShowsTheSummaryAndConfirmSavesTheCheckpoint() throws Exception {
        Phone phone = winStageZero();
        byte[] saved = checkpoint();
        // A 31-byte record: byte 0 the weapon index, 17 the health, 22 weapon 1's unlock flag, and
        // bytes 23 and 24 adding up to its rounds.
        assertEquals(31, saved.length);
        assertEquals("weaponIndex", 1, saved[0]);
        assertEquals("weapon", 1, saved[15]);
        assertEquals("health, hurt and healed by the armour", 80, saved[17]);
        assertEquals("weapon 1 unlocked", 1, saved[22]);
        assertEquals("its rounds", phone.num("weaponRounds"), saved[23] + saved[24]);
    }

    @Test
    public void lostStageLeadsToGameOverWhoseEntriesReplayOrReturnToTheMenu() throws Exception {
        Phone phone = winStageZero();
        // Reset to 0 before losing, so reading 1 after the replay proves the weapon came from the
        // checkpoint and not from the live field.
        phone.set("weaponIndex", (byte) 0);
        loseToGameOver(phone);
        phone.press(GameScreen.KEY_NUM5).inStage(1);
        // The checkpoint holds 80; the lower bound leaves room for hits taken before the read.
        assertTrue("health from the checkpoint", phone.num("playerHealth") > 50 && phone.num("playerHealth") <= 80);
        assertEquals("weapon from the checkpoint", 1, phone.num("weaponIndex"));
        loseToGameOver(phone);
        // The second game-over entry returns to the main menu.
        phone.press(Phone.DOWN, GameScreen.KEY_NUM5).atMainMenu();
    }

    @Test
    public void gameOverMenuShowsItsCursorOnceTheFadeHasEnded() throws Exception {
        Phone phone = start().playStage(0);
        loseToGameOver(phone);
        phone.await("the fade's end", () -> phone.num("fadeLevel") == 0);
        // Once the fade has ended the underline at (66,85) must be pure opaque white.
        assertEquals("the first entry's white underline", 0xFFFFFFFF, phone.pixel(66, 85));
    }

    @Test
    public void replayBeforeTheFirstSaveStartsWithFullHealth() throws Exception {
        Phone phone = start().playStage(0);
        loseToGameOver(phone);
        phone.press(GameScreen.KEY_NUM5).inStage(0);
        // Without a checkpoint the replay starts from the full 100.
        assertEquals(100, phone.num("playerHealth"));
    }

    @Test
    public void continueAfterARestartResumesTheSavedStageAndNewGameDeletesIt() throws Exception {
        Phone phone = winStageZero();
        phone.press(Phone.SOFT_LEFT).atMainMenu();
        TitaniumMIDlet first = TitaniumMIDlet.getInstance();
        // UP then 5 picks the exit entry, destroying the first MIDlet; its instance is kept so the
        // wait can see its canvas cleared.
        phone.press(Phone.UP, GameScreen.KEY_NUM5).await("the emulator closed", () -> first.canvas == null);

        // The second start reads the same files, so the save found there puts the cursor on
        // Continue.
        Phone again = start().atMainMenu();
        assertEquals("the cursor stands on Continue", 1, again.num("menuCursor"));
        again.press(GameScreen.KEY_NUM5).inStage(1);
        assertEquals("saved weapon", 1, again.num("weaponIndex"));
        assertTrue("saved health", again.num("playerHealth") > 50 && again.num("playerHealth") <= 80);
        again.press(Phone.SOFT_LEFT).atMainMenu();
        // UP from Continue goes to New game, which deletes the save, leaving no record store.
        again.press(Phone.UP, GameScreen.KEY_NUM5).inStage(0);
        // listRecordStores returns null when there are none, so null is counted as 0.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void winningStageTenShowsTheTotalsThenTheEndingAndWipesTheProgress() throws Exception {
        // Cheat 9 1 wins the stage: once for stage 9, then again for stage 10, after which the
        // stage number moves to 11 on the totals screen.
        Phone phone = start().playStage(9);
        cheat(phone, 9, 1);
        phone.await("the summary", () -> phone.num("menuScreen") == -3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5).inStage(10);
        cheat(phone, 9, 1);
        phone.await("the final totals", () -> phone.num("stageNumber") == 11 && phone.num("menuScreen") == -3 && phone.idle());
        assertNotNull(phone.get("endingLines"));
        phone.press(GameScreen.KEY_NUM5);
        phone.await("the title", () -> phone.num("menuScreen") == -2);
        // After the ending the title shows and then the picture screen 3, whose confirm returns to
        // the menu with the stage number reset to 0.
        phone.await("the picture", () -> phone.num("menuScreen") == 3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5).atMainMenu();
        assertEquals(0, phone.num("stageNumber"));
        assertFalse("no save left", RecordStore.listRecordStores() != null
                && RecordStore.openRecordStore("titaniumLevelInfo", true).getNumRecords() > 0);
    }

    @Test
    public void stageNinesBossKilledOpensAMessageWhoseCloseWinsTheStage() throws Exception {
        Phone phone = start().playStage(9);
        cheat(phone, 9, 3);
        // Cheat 9 3 kills every enemy; on stage 9 this opens message page 13, and two presses of 5
        // show all of it and then close it.
        phone.await("page 13", () -> phone.num("pageIndex") == 13 && phone.num("popupState") == 4);
        phone.press(GameScreen.KEY_NUM5, GameScreen.KEY_NUM5);
        phone.await("won", () -> phone.num("stageResult") == 1);
    }

    @Test
    public void cheatsRefillUnlockHealKillAllAndWin() throws Exception {
        Phone phone = start().playStage(0);
        // The assertions below read these same arrays after each cheat, so they see changes made
        // in place.
        byte[] unlocked = (byte[]) phone.get("unlockedWeapons");
        byte[][] weapons = (byte[][]) phone.get("weaponStats");
        cheat(phone, 9, 6);
        assertEquals("weapon 2 unlocked", 1, unlocked[2]);
        cheat(phone, 9, 4);
        // A refill makes column 2 equal column 1 and column 4 equal column 3 of weapon 2's row.
        assertEquals("weapon 2 refilled", weapons[2][2], weapons[2][1]);
        assertEquals(weapons[2][3], weapons[2][4]);
        phone.set("playerHealth", (short) 10);
        cheat(phone, 9, 9);
        assertEquals(100, phone.num("playerHealth"));
        cheat(phone, 9, 3);
        // All killed means the stage's kill count has reached the number of actors.
        phone.await("every enemy killed", () -> phone.num("stageKills") == phone.num("actorCount"));
        assertTrue(phone.num("actorCount") > 0);
        cheat(phone, 9, 1);
        phone.await("won", () -> phone.num("stageResult") == 1 && phone.num("playState") == 2);
    }
}
