/*
 * Plays mode 2 from entry 16 until the colours are scrambled (state 19) and then until the results
 * menu (state 35), checks that the stored best time is this run's elapsed time and that the
 * results show it under texts 65 and 66, then chooses entry 59 to scramble again and quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SortTest {
    @Test
    public void scrambledColoursSortedByTurningShowTheTimeThenAgain() {
        Phone.start();
        Phone.toMainMenu(3, 2);
        Phone.toModeList();
        Phone.choose(16);
        Phone.waitForMenu(13);
        Phone.choose(44);
        Phone.play("the scramble", () -> RollIt.screen.screenState == 1 && Phone.level().state == 19, 20000);
        LevelScreen level = Phone.level();
        assertEquals(2, level.mode);
        Phone.play("the results", () -> RollIt.screen.screenState == 0 && Phone.menu().currentState == 35, 240000);
        long best = RollIt.screen.bestTimes[0];
        assertTrue(best > 0);
        assertEquals(level.elapsedTime, best);
        assertTrue(Phone.showsLine(Phone.text(65) + " " + GameScreen.formatTime((int) best)));
        assertTrue(Phone.showsLine(Phone.text(66) + " " + GameScreen.formatTime((int) best)));

        Phone.choose(59);
        Phone.waitFor("the scramble again", () -> RollIt.screen.screenState == 1 && level.state == 19);
        Phone.quit();
    }
}
