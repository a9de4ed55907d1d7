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
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    }

    private static Phone start() throws Exception {
        return Phone.start("--rms", "file");
    }

    private static void cheat(Phone phone, int first, int second) throws Exception {
        phone.press(GameScreen.KEY_STAR, GameScreen.KEY_POUND, GameScreen.KEY_NUM0 + first, GameScreen.KEY_NUM0 + second,
                GameScreen.KEY_STAR);
    }

    /** Stage 0 won at its exit, confirmed on the summary: stage 1 starts and the checkpoint is saved. */
    private static Phone winStageZero() throws Exception {
        Phone phone = start().playStage(0);
        phone.set("bestScore", (short) 30);
        while (phone.num("dialogState") == 1) {
            phone.hold(GameScreen.KEY_NUM2, 60);
        }
        assertEquals("won", 1, phone.num("colorMode"));
        assertNotNull("the won banner's texts", phone.get("dialogLines"));
        phone.await("the summary", () -> phone.num("gameState2") == -3 && phone.num("dialogState") == 0);
        assertEquals(2, phone.num("currentBorder"));
        return phone.press(GameScreen.KEY_NUM5).inStage(1);
    }

    /** The lose cheat, then confirm on the summary: the game-over menu shows. */
    private static void loseToGameOver(Phone phone) throws Exception {
        cheat(phone, 9, 2);
        phone.await("lost", () -> phone.num("colorMode") == -1);
        phone.await("the summary", () -> phone.num("gameState2") == -3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5);
        phone.await("the game-over menu", () -> phone.num("gameState2") == -4 && phone.idle());
    }

    private static byte[] checkpoint() throws Exception {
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
        assertEquals(31, saved.length);
        assertEquals("stage", 1, saved[0]);
        assertEquals("weapon", 1, saved[15]);
        assertEquals("health, hurt and healed by the armour", 80, saved[17]);
        assertEquals("weapon 1 unlocked", 1, saved[22]);
        assertEquals("its rounds", phone.num("energy"), saved[23] + saved[24]);
    }

    @Test
    public void lostStageLeadsToGameOverWhoseEntriesReplayOrReturnToTheMenu() throws Exception {
        Phone phone = winStageZero();
        phone.set("stage", (byte) 0);
        loseToGameOver(phone);
        phone.press(GameScreen.KEY_NUM5).inStage(1);
        assertTrue("health from the checkpoint", phone.num("bestScore") > 50 && phone.num("bestScore") <= 80);
        assertEquals("weapon from the checkpoint", 1, phone.num("stage"));
        loseToGameOver(phone);
        phone.press(Phone.DOWN, GameScreen.KEY_NUM5).atMainMenu();
    }

    @Test
    public void gameOverMenuShowsItsCursorOnceTheFadeHasEnded() throws Exception {
        Phone phone = start().playStage(0);
        loseToGameOver(phone);
        phone.await("the fade's end", () -> phone.num("colorIndex") == 0);
        assertEquals("the first entry's white underline", 0xFFFFFFFF, phone.pixel(66, 85));
    }

    @Test
    public void replayBeforeTheFirstSaveStartsWithFullHealth() throws Exception {
        Phone phone = start().playStage(0);
        loseToGameOver(phone);
        phone.press(GameScreen.KEY_NUM5).inStage(0);
        assertEquals(100, phone.num("bestScore"));
    }

    @Test
    public void continueAfterARestartResumesTheSavedStageAndNewGameDeletesIt() throws Exception {
        Phone phone = winStageZero();
        phone.press(Phone.SOFT_LEFT).atMainMenu();
        TitaniumMIDlet first = TitaniumMIDlet.getInstance();
        phone.press(Phone.UP, GameScreen.KEY_NUM5).await("the emulator closed", () -> first.canvas == null);

        Phone again = start().atMainMenu();
        assertEquals("the cursor stands on Continue", 1, again.num("gameMode"));
        again.press(GameScreen.KEY_NUM5).inStage(1);
        assertEquals("saved weapon", 1, again.num("stage"));
        assertTrue("saved health", again.num("bestScore") > 50 && again.num("bestScore") <= 80);
        again.press(Phone.SOFT_LEFT).atMainMenu();
        again.press(Phone.UP, GameScreen.KEY_NUM5).inStage(0);
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void winningStageTenShowsTheTotalsThenTheEndingAndWipesTheProgress() throws Exception {
        Phone phone = start().playStage(9);
        cheat(phone, 9, 1);
        phone.await("the summary", () -> phone.num("gameState2") == -3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5).inStage(10);
        cheat(phone, 9, 1);
        phone.await("the final totals", () -> phone.num("gameState") == 11 && phone.num("gameState2") == -3 && phone.idle());
        assertNotNull(phone.get("menuOptions"));
        phone.press(GameScreen.KEY_NUM5);
        phone.await("the title", () -> phone.num("gameState2") == -2);
        phone.await("the picture", () -> phone.num("gameState2") == 3 && phone.idle());
        phone.press(GameScreen.KEY_NUM5).atMainMenu();
        assertEquals(0, phone.num("gameState"));
        assertFalse("no save left", RecordStore.listRecordStores() != null
                && RecordStore.openRecordStore("titaniumLevelInfo", true).getNumRecords() > 0);
    }

    @Test
    public void stageNinesBossKilledOpensAMessageWhoseCloseWinsTheStage() throws Exception {
        Phone phone = start().playStage(9);
        cheat(phone, 9, 3);
        phone.await("page 13", () -> phone.num("npcCount") == 13 && phone.num("doorState") == 4);
        phone.press(GameScreen.KEY_NUM5, GameScreen.KEY_NUM5);
        phone.await("won", () -> phone.num("colorMode") == 1);
    }

    @Test
    public void cheatsRefillUnlockHealKillAllAndWin() throws Exception {
        Phone phone = start().playStage(0);
        byte[] unlocked = (byte[]) phone.get("crateCounts");
        byte[][] weapons = (byte[][]) phone.get("damageTable");
        cheat(phone, 9, 6);
        assertEquals("weapon 2 unlocked", 1, unlocked[2]);
        cheat(phone, 9, 4);
        assertEquals("weapon 2 refilled", weapons[2][2], weapons[2][1]);
        assertEquals(weapons[2][3], weapons[2][4]);
        phone.set("bestScore", (short) 10);
        cheat(phone, 9, 9);
        assertEquals(100, phone.num("bestScore"));
        cheat(phone, 9, 3);
        phone.await("every enemy killed", () -> phone.num("counterC") == phone.num("actorCount"));
        assertTrue(phone.num("actorCount") > 0);
        cheat(phone, 9, 1);
        phone.await("won", () -> phone.num("colorMode") == 1 && phone.num("dialogState") == 2);
    }
}
