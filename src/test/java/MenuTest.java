/*
 * Goes through the main menu's entries and checks them. It opens two submenus and leaves each with
 * the right soft key, toggles entry 27 of the options menu, and from menu 5 first goes back with
 * entry 2, then ends the MIDlet with entry 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menusOpenActOnTheirEntriesAndGoBack() {
        Phone.start();
        Phone.toMainMenu(3, 2);
        RollGameScreen menu = Phone.menu();
        for (int id : new int[] {4, 5, 8, 9}) {
            assertTrue("main menu entry " + id, menu.indexOfItem(id) != -1);
        }
        // Entry 3, which CampaignTest chooses as Continue, is not in the main menu after this
        // start.
        assertEquals(-1, menu.indexOfItem(3));

        Phone.choose(8);
        Phone.waitForMenu(4);
        Phone.choose(118);
        Phone.waitForMenu(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);

        Phone.choose(5);
        Phone.waitForMenu(6);
        // Choosing entry 27 changes the state text that follows its label from text 30 to text 31.
        assertEquals(Phone.text(27) + Phone.text(30), Phone.entryText(27));
        Phone.choose(27);
        assertEquals(Phone.text(27) + Phone.text(31), Phone.entryText(27));
        Phone.choose(29);
        Phone.waitForMenu(3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(6);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);

        Phone.choose(9);
        Phone.waitForMenu(5);
        Phone.choose(2);
        Phone.waitForMenu(0);
        Phone.choose(9);
        Phone.waitForMenu(5);
        // Moves the cursor down until entry 1 is selected. FIRE goes straight to keyPressed, and
        // the test then waits until RollIt.instance is null.
        while (Phone.cursorId() != 1) {
            Phone.press(Phone.DOWN);
        }
        RollIt.screen.keyPressed(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> RollIt.instance == null);
    }
}
