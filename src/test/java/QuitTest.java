/*
 * Drives the emulated phone through the exit prompt: the right soft key at the main menu asks
 * "Exit game?" with Yes and No, fire on No returns to the menu, and choosing Yes ends the MIDlet
 * without opening a page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {

    @Test
    public void rightSoftAtTheMainMenuAsksAndYesEndsTheMidlet() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("Exit game?", game.getText(105));
        assertArrayEquals(new String[] {"Yes", "No"}, phone.labels());
        // Slot 1 is the second label, which is why the fire press below dismisses the prompt
        // instead of quitting.
        assertEquals("the cursor starts on No", 1, game.cmdSlot);
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, game.commandId);
        phone.press(Phone.SOFT_RIGHT);
        phone.choose("Yes");
        Phone.await(() -> CTmidlet.instance == null, 10000, "the MIDlet to end");
        assertTrue(game.exited);
        assertNull("no page to open", CTmidlet.platformUrl);
        phone.close();
    }
}
