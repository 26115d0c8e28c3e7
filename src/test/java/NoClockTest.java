/*
 * Plays mode 3 as a player would until it reaches level 2, then checks the pause menu: entries 26
 * and 27 flip music and vibrate, entry 3 returns to the board at the same level, and entry 39
 * restarts it at level 1 with no score; after quitting, the mode's menu shows text 64 with the
 * stars recorded for the first level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoClockTest {
    @Test
    public void levelsRiseAsUnitsClearAndThePauseMenuActs() {
        Phone.start();
        Phone.toMainMenu(3, 1);
        // Phone.start reuses a MIDlet already running in this JVM, so the shared unlocked level is
        // reset first.
        RollIt.screen.unlockedLevel = 0;
        Phone.toModeList();
        Phone.choose(17);
        Phone.waitForMenu(14);
        Phone.choose(44);
        Phone.play("level 2", () -> Phone.level().level >= 2 && Phone.level().state == 1, 240000);
        LevelScreen level = Phone.level();
        assertEquals(3, level.mode);
        assertTrue(level.placedCount >= level.waveTargets[0]);
        int reached = level.level;
        int record = RollIt.screen.levelStars[0];
        assertTrue(record > 0);

        Phone.pause();
        boolean music = Phone.menu().music;
        boolean vibrate = Phone.menu().vibrate;
        Phone.choose(26);
        Phone.choose(27);
        assertEquals(!music, Phone.menu().music);
        assertEquals(!vibrate, Phone.menu().vibrate);
        Phone.choose(3);
        Phone.waitFor("the level again", () -> RollIt.screen.screenState == 1);
        assertEquals(reached, level.level);

        Phone.pause();
        Phone.choose(39);
        Phone.waitFor("the level from the start", () -> RollIt.screen.screenState == 1);
        assertEquals(1, level.level);
        assertEquals(0, level.score);

        Phone.quit();
        Phone.choose(4);
        Phone.waitForMenu(10);
        Phone.choose(17);
        Phone.waitForMenu(14);
        assertTrue(Phone.showsLine(Phone.text(64) + " " + record));
    }
}
