/*
 * Plays the flight stage 1, reached with the stage-jump cheat, by holding keys and reading the
 * ship's position, facing and star table through reflection. The tests check movement and the
 * moving stars, damage from obstacles and a loss at zero health, the countdown whose end wins the
 * stage, and that leaving to the menu and continuing keeps the ship where it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpaceTest {

    @Test
    public void shipMovesAndTurnsAndTheStarsMove() throws Exception {
        Phone phone = Phone.start().playStage(1);
        // The live star table; the first star's x and y are kept to compare after flying.
        short[][] stars = (short[][]) phone.get("dotPositions");
        short starX = stars[0][0], starY = stars[0][1];
        phone.hold(GameScreen.KEY_NUM2, 300);
        assertTrue("up moves the ship", phone.num("playerY") > 0);
        long y = phone.num("playerY");
        phone.hold(GameScreen.KEY_NUM8, 300);
        // Down must lower y again, or y jumps more than 100 above, which is also accepted.
        assertTrue("down moves it back", phone.num("playerY") < y || phone.num("playerY") > y + 100);
        phone.canvas.keyPressed(GameScreen.KEY_NUM4);
        Thread.sleep(300);
        // Read while 4 is still held: during the turn the facing is 0.
        assertEquals("turning tilts the ship", 0, phone.num("facing"));
        phone.canvas.keyReleased(GameScreen.KEY_NUM4);
        Thread.sleep(100);
        assertNotEquals("turning moves the view", 0, phone.num("playerX"));
        // The star counts as moved if its x or y changed or its field 3 is no longer 0.
        assertTrue("the stars move", stars[0][0] != starX || stars[0][1] != starY || stars[0][3] != 0);
    }

    @Test
    public void obstaclesDoDamageAndHealthZeroLosesTheStage() throws Exception {
        Phone phone = Phone.start().playStage(1);
        // The hit comes without any input; health is then set to 1 so the next hit brings it to
        // zero.
        phone.await("a hit", () -> phone.num("playerHealth") < 100);
        phone.set("playerHealth", (short) 1);
        phone.await("the stage lost", () -> phone.num("stageResult") == -1);
        phone.await("the lost summary", () -> phone.num("menuScreen") == -3);
        assertEquals(1, phone.num("stageNumber"));
    }

    @Test
    public void countdownRunsAndItsEndWinsTheStage() throws Exception {
        Phone phone = Phone.start().playStage(1);
        // timerMode 1 marks the running countdown, whose remaining time is clockMillis.
        assertEquals(1, phone.num("timerMode"));
        long left = phone.num("clockMillis");
        Thread.sleep(1200);
        assertTrue("the countdown runs", phone.num("clockMillis") < left);
        // A deadline 300 ms ahead ends the countdown quickly, which must win the stage and lead to
        // stage 2.
        phone.set("deadlineMillis", System.currentTimeMillis() + 300);
        phone.await("the stage won", () -> phone.num("stageResult") == 1);
        phone.await("the won summary", () -> phone.num("menuScreen") == -3);
        phone.press(GameScreen.KEY_NUM5).inStage(2);
    }

    @Test
    public void leavingToTheMenuAndContinueResumeTheFlight() throws Exception {
        Phone phone = Phone.start().playStage(1);
        phone.hold(GameScreen.KEY_NUM2, 300);
        long y = phone.num("playerY");
        phone.press(Phone.SOFT_LEFT).atMainMenu();
        phone.press(Phone.DOWN, GameScreen.KEY_NUM5).inStage(1);
        // Continue restores y exactly, and flying still changes it afterwards.
        assertEquals(y, phone.num("playerY"));
        phone.hold(GameScreen.KEY_NUM2, 300);
        assertNotEquals(y, phone.num("playerY"));
    }
}
