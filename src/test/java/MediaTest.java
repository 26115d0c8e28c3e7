/*
 * Starts with music on and checks that resource 23 is playing. It then turns music off through
 * entry 26 of the options menu and changes the language through entry 32, checking that labels are
 * built from the table of the new language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaTest {
    @Test
    public void theThemePlaysWithMusicOnAndAnotherLanguageChangesTheLabels() {
        Phone.start();
        Phone.toMainMenu(3, 1);
        assertTrue(GameScreen.soundPlayer.isPlaying());
        assertEquals(23, GameScreen.soundPlayer.currentId);
        String english = Phone.entryText(4);

        Phone.choose(5);
        Phone.waitForMenu(6);
        Phone.choose(26);
        assertFalse(GameScreen.soundPlayer.isPlaying());
        // The label is the entry's text followed by state text 31.
        assertEquals(Phone.text(26) + Phone.text(31), Phone.entryText(26));

        Phone.choose(32);
        Phone.waitForMenu(2);
        Phone.choose(4);
        Phone.waitForMenu(6);
        assertEquals(1, Phone.menu().lang);
        assertEquals(Phone.text(26) + Phone.text(31), Phone.entryText(26));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForMenu(0);
        assertEquals(Phone.text(4), Phone.entryText(4));
        // The label saved before the language change differs from the one shown now.
        assertFalse(english.equals(Phone.entryText(4)));
    }
}
