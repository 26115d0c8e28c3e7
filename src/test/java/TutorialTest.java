/*
 * Checks that the first Play loads the tutorial (mode 4) behind a loading bar that ends at 100,
 * that turning left, right twice and left three times takes it through steps 1, 2, 4 and 5, and
 * that it ends at the mode list, after which Play opens the mode list directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /** Goes on past the tutorial's pages until it shows this step with the board still. */
    private static void waitForStep(int step) {
        // Presses fire whenever a tutorial page (state 27) is shown, so waiting also moves past
        // the pages.
        Phone.waitFor("tutorial step " + step, () -> {
            if (RollIt.screen.screenState == 0 && Phone.menu().currentState == 27) {
                Phone.press(Phone.FIRE);
            }
            LevelScreen level = Phone.level();
            return RollIt.screen.screenState == 1 && level.subState == step && level.state == 1;
        });
    }

    @Test
    public void firstPlayRunsTheTutorialThenPlayOpensTheModeList() {
        Phone.start();
        Phone.toMainMenu(3, 2);
        Phone.choose(4);
        java.util.Set<Integer> loading = new java.util.TreeSet<>();
        Phone.waitFor("the tutorial loaded", () -> {
            if (RollIt.screen.screenState == 3) {
                // Duplicates collapse in the set, so three entries need three distinct
                // percentages, such as 30, 70 and 100.
                loading.add(Phone.progress());
            }
            return Phone.menu().currentState == 27;
        });
        assertTrue("loading bar " + loading, loading.size() >= 3 && loading.contains(100));
        waitForStep(1);
        assertEquals(4, Phone.level().mode);
        Phone.press(Phone.LEFT);
        waitForStep(2);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        waitForStep(4);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        waitForStep(5);
        Phone.waitForMenu(10);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        Phone.choose(4);
        Phone.waitForMenu(10);
    }
}
