import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest {
    @Test
    public void worldClearedUnlocksTheModesAndContinueStartsAtTheNextWorld() {
        Phone.start();
        Phone.toMainMenu(3, 2);
        Phone.toModeList();
        Phone.choose(14);
        Phone.play("world 0, level 0", () -> RollIt.screen.screenState == 1 && Phone.level().state == 1, 20000);
        assertEquals(0, Phone.level().mode);
        assertEquals(-1, RollIt.screen.unlockedLevel);

        // The bar runs only while the level's goal is not reached, and level 1 can clear itself as
        // its units fall: the time-out is waited for on the first level seen short of its goal.
        LevelScreen level = Phone.level();
        Phone.play("points short of a goal", () -> level.state == 1 && level.score >= level.rewardPoints[0]
            && (level.level == 1 || level.score < level.scoreGoals[0][level.level]), 240000);
        int scored = level.score;
        Phone.waitFor("the time-out", () -> level.state == 41, 70000);
        assertEquals(scored - level.rewardPoints[0], level.score);

        // After a restart the level comes back through the main menu's Continue, and the next
        // world's loading, left with the soft key, asks whether to continue the campaign.
        Phone.play("the board", () -> Phone.level().state == 1, 20000);
        Phone.restart();
        Phone.toMainMenu(2);
        Phone.choose(3);
        boolean[] level2 = new boolean[1];
        Phone.play("the next world's loading", () -> {
            LevelScreen now = Phone.level();
            level2[0] |= now.world == 0 && now.level == 2;
            return RollIt.screen.screenState == 6;
        }, 600000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(11);
        Phone.choose(23);
        Phone.play("world 1", () -> RollIt.screen.screenState == 1 && Phone.level().state == 1, 20000);
        assertTrue("level 2 of world 0 played", level2[0]);
        assertEquals(0, Phone.level().mode);
        assertEquals(1, Phone.level().world);
        assertEquals(0, RollIt.screen.unlockedLevel);
        assertEquals(1, RollIt.screen.continueLevel);

        Phone.quit();
        Phone.choose(4);
        Phone.waitForMenu(10);
        assertEquals(14, Phone.cursorId());
        Phone.choose(15);
        Phone.waitForMenu(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(10);
        Phone.choose(14);
        Phone.waitForMenu(11);
        Phone.choose(23);
        Phone.waitFor("world 1", () -> RollIt.screen.screenState == 1 && Phone.level().world == 1);
        assertTrue(Phone.level().mode == 0);
    }
}
