/*
 * On first run the language list's cursor starts on entry 3, DOWN moves it to 4, and two UP
 * presses reach 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunShowsTheLanguageListAndKeysMoveItsCursor() {
        Phone.start();
        Phone.waitForMenu(1);
        assertEquals(3, Phone.cursorId());
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.cursorId());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(6, Phone.cursorId());
    }
}
