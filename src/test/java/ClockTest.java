/*
 * Opens the mode behind entry 15, plays level 1 until the game ends on the results, and checks
 * that the score reached is stored as the best score and shown on two lines. It then replays the
 * level, pushes popups through reflection and goes back through the menus to check that the cursor
 * returns to the entries chosen before and that the best score is still shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClockTest {
    @Test
    public void theBarEmptiesToTheResultsWithTheBestScoreThenAgain() throws Exception {
        Phone.start();
        Phone.toMainMenu(3, 2);
        RollIt.screen.unlockedLevel = 0;
        Phone.toModeList();
        Phone.choose(15);
        Phone.waitForMenu(12);
        Phone.choose(44);
        Phone.play("points in world 0", () -> Phone.level().score > 0 && Phone.level().state == 1, 60000);
        LevelScreen level = Phone.level();
        assertEquals(1, level.mode);
        // Whenever menu state 24 is showing, FIRE is pressed to move on, until state 21, the
        // results, appears.
        Phone.waitFor("the results", () -> {
            if (RollIt.screen.screenState == 0 && Phone.menu().currentState == 24) {
                Phone.press(Phone.FIRE);
            }
            return RollIt.screen.screenState == 0 && Phone.menu().currentState == 21;
        }, 90000);
        assertTrue(level.score > 0);
        assertEquals(level.score, RollIt.screen.bestScores[0]);
        int best = level.score;
        assertTrue(Phone.showsLine(Phone.text(61) + " " + best));
        assertTrue(Phone.showsLine(Phone.text(62) + " " + best));

        // Again on a level of two colours: its nine units are placed and the board waits for a turn.
        level.slotTypes[0][0] = 2;
        Phone.choose(59);
        Phone.waitFor("the level again", () -> RollIt.screen.screenState == 1);
        assertEquals(0, level.score);
        assertEquals(1, level.level);
        Phone.play("the units of two colours on the board",
            () -> RollIt.screen.screenState == 1 && level.state == 1, 20000);

        // Six groups and a bonus cleared at once show seven popups in the six places.
        Phone.pause();
        // pushPopup is invoked with a null receiver, so it is a static method; setAccessible is
        // needed to call it from outside the class. Each call gets its own label, "0" to "6".
        java.lang.reflect.Method popup = LevelScreen.class.getDeclaredMethod("pushPopup",
            int.class, int.class, int.class, int.class, String.class);
        popup.setAccessible(true);
        for (int i = 0; i < 7; i++) {
            popup.invoke(null, 1, 0, 0, 0, "" + i);
        }
        // Entry 40 leaves the paused level for menu 0. The following checks show that menu 10
        // reopens on entry 15 and menu 12 on entry 44.
        Phone.choose(40);
        Phone.waitForMenu(0);
        Phone.choose(4);
        Phone.waitForMenu(10);
        assertEquals(15, Phone.cursorId());
        Phone.choose(15);
        Phone.waitForMenu(12);
        assertEquals(44, Phone.cursorId());
        assertTrue(Phone.showsLine(Phone.text(62) + " " + best));
    }
}
