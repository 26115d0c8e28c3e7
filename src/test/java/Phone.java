import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts RollIt in MicroEmulator's headless device, with its record store in a
 * fresh folder for each test JVM, and plays it with key presses as a player would.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    interface Check {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM and waits for the first screen after loading. */
    static GameScreen start() {
        if (RollIt.screen == null) {
            launch();
        }
        return RollIt.screen;
    }

    /** Ends the running MIDlet as the platform does and starts it again. */
    static GameScreen restart() {
        GameScreen old = RollIt.screen;
        RollGameScreen oldMenu = menu();
        RollIt app = RollIt.instance;
        old.exitApp();
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(app) == null);
        launch();
        waitFor("a new game screen", () -> RollIt.screen != old && menu() != oldMenu && menu().currentState >= 0);
        return RollIt.screen;
    }

    private static void launch() {
        if (System.getProperty("rollit.test.home") == null) {
            try {
                java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
                System.setProperty("rollit.test.home", home.getPath());
                System.setProperty("user.home", home.getPath());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "RollIt", "--propertiesjad", "target/rollit.jad"});
        waitFor("the first screen after loading", () -> RollIt.screen != null && RollIt.screen.screenState == 0
            && GameScreen.gameState != null && GameScreen.gameState.currentState >= 0);
    }

    static RollGameScreen menu() {
        return GameScreen.gameState;
    }

    static LevelScreen level() {
        return RollIt.screen.board;
    }

    static void press(int key) {
        RollIt.screen.keyPressed(key);
        RollIt.screen.keyReleased(key);
        frames(2);
    }

    /** Waits until the game thread has run n more frames. */
    static void frames(int n) {
        int target = RollIt.screen.frameCounter + n;
        waitFor(n + " frames", () -> RollIt.screen.frameCounter >= target);
    }

    static void waitFor(String what, Check check) {
        waitFor(what, check, 20000);
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a menu or overlay state of RollGameScreen, and for the frame that builds it to end. */
    static void waitForMenu(int state) {
        waitFor("menu state " + state, () -> RollIt.screen.screenState == 0 && menu().currentState == state);
        frames(1);
    }

    /** Moves the cursor down to the entry with this id and chooses it with fire. */
    static void choose(int id) {
        for (int i = 0; i < 12 && cursorId() != id; i++) {
            press(DOWN);
        }
        if (cursorId() != id) {
            fail("no entry " + id + " in menu state " + menu().currentState);
        }
        press(FIRE);
    }

    /** The text of the entry with this id on the menu shown. */
    static String entryText(int id) {
        return (String) ((Object[]) menu().itemData(menu().indexOfItem(id)))[0];
    }

    /** The percentage that the loading bar shows. */
    static int progress() {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField("progress");
            field.setAccessible(true);
            return field.getInt(RollIt.screen);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** True if a label of the menu shown holds this line. */
    static boolean showsLine(String line) {
        try {
            for (int i = 0;; i++) {
                Object data = menu().itemData(i);
                if (data instanceof String[] && java.util.Arrays.asList((String[]) data).contains(line)) {
                    return true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return false;
        }
    }

    /** The entry of this id in the current language's UI string table. */
    static String text(int index) {
        return RollIt.screen.getText(GameScreen.getLanguageTextId()).get(index);
    }

    /** From the first-run language list through the sound question and the intro to the main menu. */
    static void toMainMenu(int languageItem, int soundItem) {
        waitForMenu(1);
        choose(languageItem);
        toMainMenu(soundItem);
    }

    /** From the sound question, as a later start shows it first, through the intro to the main menu. */
    static void toMainMenu(int soundItem) {
        waitForMenu(7);
        choose(soundItem);
        waitFor("the main menu", () -> {
            if (menu().currentState == 9) {
                press(FIRE);
            }
            return menu().currentState == 0;
        });
    }

    /**
     * Plays the level on the screen as a player would, turning the board either way at random
     * and going on past its messages, until the check holds.
     */
    static void play(String what, Check until, long millis) {
        java.util.Random random = new java.util.Random();
        long end = System.currentTimeMillis() + millis;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out playing until " + what);
            }
            LevelScreen level = level();
            int overlay = menu().currentState;
            if (RollIt.screen.screenState == 0 && overlay >= 22 && overlay <= 34) {
                press(FIRE);
            } else if (RollIt.screen.screenState == 1 && level != null && level.state == 1) {
                press(random.nextBoolean() ? LEFT : RIGHT);
            } else if (RollIt.screen.screenState == 1 && level != null && (level.state == 25 || level.state == 33)) {
                press(FIRE);
            } else {
                frames(2);
            }
        }
    }

    /** Opens the pause menu of the level on the screen. */
    static void pause() {
        press(SOFT_RIGHT);
        waitForMenu(20);
    }

    /** Leaves the level on the screen through the pause menu's quit entry for the main menu. */
    static void quit() {
        pause();
        choose(40);
        waitForMenu(0);
    }

    /** From the main menu to the mode list, past the tutorial that the first Play starts. */
    static void toModeList() {
        choose(4);
        waitFor("the tutorial or the mode list", () -> menu().currentState == 10 || menu().currentState == 27);
        if (menu().currentState == 27) {
            press(FIRE);
            waitFor("the tutorial's board", () -> RollIt.screen.screenState == 1);
            pause();
            choose(37);
        }
        waitForMenu(10);
    }

    /** The id of the menu entry under the cursor. */
    static int cursorId() {
        return menu().itemIdAt(menu().cursorIdx);
    }
}
