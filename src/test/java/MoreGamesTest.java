/*
 * Checks the More games screen. The first run pages through it and follows a page link with Yes,
 * which ends the MIDlet. Two more runs start from JAD copies: one with the MoreGames property
 * changed, where FIRE does nothing, and one with it removed, where the main menu loses the entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void pagesStepAndYesOpensThePageUrlOnlyInWapMode() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        phone.choose("More games");
        assertEquals(7, game.screenMode);
        // Four DOWNs stop on page 3, so paging goes no further than the last page.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the last page", 3, game.helpIdx);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(1, game.helpIdx);
        phone.press(Phone.FIRE);
        assertEquals("the open-link question", 21, phone.command());
        assertArrayEquals(new String[] {"Yes", "No"}, phone.labels());
        phone.choose("No");
        assertEquals("back on the pages", 7, game.screenMode);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.choose("Yes");
        // Yes ends the MIDlet and leaves the page's URL in CTmidlet.platformUrl.
        Phone.await(() -> CTmidlet.instance == null, 10000, "the MIDlet to end");
        assertEquals("http://localhost:8080/games/2", CTmidlet.platformUrl);
        phone.close();

        // Phone.jad swaps the property's value from wap to static. With static, FIRE stays on the
        // pages and no URL is set.
        phone = Phone.start(Phone.jad("MoreGames: wap\n", "MoreGames: static\n")).toMainMenu();
        GameCanvas still = phone.game;
        phone.choose("More games");
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("fire does nothing", 7, still.screenMode);
        assertEquals(1, still.helpIdx);
        phone.press(Phone.SOFT_RIGHT);
        phone.close();
        assertNull(CTmidlet.platformUrl);

        // Removing the property line drops More games from the main menu.
        phone = Phone.start(Phone.jad("MoreGames: wap\n", "")).toMainMenu();
        assertArrayEquals(new String[] {"Play", "Bluetooth", "Options", "Help", "About"}, phone.labels());
        phone.close();
    }
}
