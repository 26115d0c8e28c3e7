/*
 * MIDlet entry point that owns one GameScreen. The first startApp builds the screen and makes it
 * current, later startApp calls resume it, pauseApp suspends it and destroyApp asks it to save.
 * Other code reaches the running MIDlet and its screen through the static fields. Three static
 * helpers translate keys: raw codes into another code set, codes into MIDP Canvas game actions,
 * and actions back into codes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RollIt extends MIDlet {
    public static GameScreen screen = null;
    public static RollIt instance = null;

    public RollIt() {
    }

    public void startApp() throws MIDletStateChangeException {
        // A null instance marks the first start. startApp runs again after each pause, so later
        // calls only resume the existing screen instead of building a new one.
        if (instance == null) {
            instance = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.resume();
        }
    }

    public void pauseApp() {
        screen.suspend();
    }

    public void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.saveIfNeeded();
        }

        // Clearing instance means a following startApp builds a fresh GameScreen.
        instance = null;
    }

    /**
     * The platform does not call destroyApp after notifyDestroyed, so it is called here, before
     * it, to make sure the save runs on exit.
     */
    public final void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Codes not listed pass through, so -1 stays -1. Input and output sets overlap, so applying it
     * twice can move a code again: -6 gives -2, then -2 gives -3.
     */
    public static int minisoyoKeyConvert(int keyCode) {
        if (keyCode == -21) {
            return -6;
        } else if (keyCode == -22) {
            return -7;
        } else if (keyCode == -20) {
            return -5;
        } else if (keyCode == -1) {
            return -1;
        } else if (keyCode == -6) {
            return -2;
        } else if (keyCode == -2) {
            return -3;
        } else if (keyCode == -5) {
            return -4;
        } else {
            return keyCode;
        }
    }

    /**
     * Results are Canvas game actions. Both soft keys give 0, -5 or '5' give FIRE (8), -1 or '2'
     * UP (1), -2 or '8' DOWN (6), -3 or '4' LEFT (2) and -4 or '6' RIGHT (5). '7', '9', '*' and
     * '#' give GAME_A to GAME_D (9 to 12); anything else gives 0.
     */
    public static int minisoyoGameAction(int keyCode) {
        if (keyCode == -6) {
            return 0;
        } else if (keyCode == -7) {
            return 0;
        } else if (keyCode == -5 || keyCode == '5') {
            return 8;
        } else if (keyCode != -1 && keyCode != '2') {
            if (keyCode != -2 && keyCode != '8') {
                if (keyCode != -3 && keyCode != '4') {
                    if (keyCode != -4 && keyCode != '6') {
                        if (keyCode == '#') {
                            return 12;
                        } else if (keyCode == '*') {
                            return 11;
                        } else if (keyCode == '9') {
                            return 10;
                        } else {
                            return keyCode == '7' ? 9 : 0;
                        }
                    } else {
                        return 5;
                    }
                } else {
                    return 2;
                }
            } else {
                return 6;
            }
        } else {
            return 1;
        }
    }

    /**
     * Inverts the navigation part of minisoyoGameAction on the converted codes, so action 2 gives
     * -3 and minisoyoGameAction(-3) gives 2 again. Unmapped actions, including 0, give 0.
     */
    public static int minisoyoKeyCode(int action) {
        if (action == 1) {
            return -1;
        } else if (action == 6) {
            return -2;
        } else if (action == 2) {
            return -3;
        } else if (action == 5) {
            return -4;
        } else if (action == 8) {
            return -5;
        } else if (action == 9) {
            return '7';
        } else if (action == 10) {
            return '9';
        } else if (action == 11) {
            return '*';
        } else {
            return action == 12 ? '#' : 0;
        }
    }
}
