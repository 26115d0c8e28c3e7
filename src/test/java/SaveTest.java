/*
 * Checks that a level in play comes back unchanged after quitting, after the platform pauses and
 * resumes the MIDlet, and after full restarts, and that options set in the options menu survive
 * the restarts. board() turns the level into a comparable string, continued() chooses entry 3 and
 * plays on until the board takes turns again, and interrupt() runs the platform's pause and start
 * calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;

public class SaveTest {
    /** What the player sees of a level: where it is, its score, and each slot's colour. */
    private static String board() {
        LevelScreen level = Phone.level();
        // Example: world 1, level 2, score 40 and three slots with one unit of palette 1 in the
        // first gives "1-2 40: 1 . ."; units with direction 2 are left out, and a later unit on
        // the same slot wins.
        StringBuilder text = new StringBuilder(level.world + "-" + level.level + " " + level.score + ":");
        Slot[] slots = level.primaryBoard.slots;
        for (int i = 0; i < slots.length; i++) {
            Walker unit = null;
            for (int k = 0; k < level.units.length; k++) {
                if (level.units[k].direction != 2 && level.units[k].tile == slots[i]) {
                    unit = level.units[k];
                }
            }
            text.append(unit == null ? " ." : " " + unit.palette);
        }
        return text.toString();
    }

    private static String continued() {
        Phone.choose(3);
        Phone.play("the saved level", () -> RollIt.screen.screenState == 1 && Phone.level().state == 1, 20000);
        return board();
    }

    /** The platform pauses the MIDlet, as for a call, and starts it again. */
    private static void interrupt() throws MIDletStateChangeException {
        RollIt.instance.pauseApp();
        // Pausing must stop the sound player before the MIDlet is started again.
        assertFalse(GameScreen.soundPlayer.isPlaying());
        RollIt.instance.startApp();
    }

    @Test
    public void levelsLeftOrClosedComeBackWithTheOptionsAfterARestart() throws Exception {
        Phone.start();
        Phone.toMainMenu(5, 1);
        Phone.choose(5);
        Phone.waitForMenu(6);
        Phone.choose(27);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        // Before any level is played, the main menu lacks entry 3, the one continued() chooses.
        assertEquals(-1, Phone.menu().indexOfItem(3));
        Phone.toModeList();
        Phone.choose(14);
        Phone.play("the first points", () -> Phone.level().score > 0 && Phone.level().state == 1, 60000);
        String left = board();

        Phone.quit();
        interrupt();
        Phone.waitFor("the theme again", () -> GameScreen.soundPlayer.isPlaying());
        assertEquals(left, continued());

        interrupt();
        Phone.waitForMenu(20);
        Phone.choose(3);
        // Playing on until the board differs from left makes the later comparisons prove that the
        // newer save was kept.
        Phone.play("more points", () -> Phone.level().score > 0 && !board().equals(left) && Phone.level().state == 1,
            60000);
        String closed = board();

        Phone.restart();
        Phone.waitForMenu(7);
        // Closed again at the sound question, the game keeps its language for the next start.
        Phone.restart();
        Phone.waitForMenu(7);
        assertEquals(1, Phone.cursorId());
        Phone.toMainMenu(1);
        assertTrue(Phone.menu().music);
        assertFalse(Phone.menu().vibrate);
        assertEquals(2, Phone.menu().lang);
        assertEquals(closed, continued());

        // Closed in the help's tutorial, the game still offers the level to continue.
        Phone.quit();
        Phone.choose(8);
        Phone.waitForMenu(4);
        Phone.choose(83);
        Phone.waitForMenu(27);
        Phone.restart();
        Phone.toMainMenu(1);
        assertEquals(closed, continued());
    }
}
