/*
 * Walks the menus of a freshly started MIDlet through the Phone driver: it opens each main-menu
 * entry, checks the labels, the screen modes and the stored choices, then backs out with the right
 * soft key. The @After close ends the MIDlet and fails the test if the game printed an exception.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenusTest {
    Phone phone;

    @After
    public void close() {
        phone.close();
    }

    @Test
    public void mainMenuComesUpWithTheEnglishTexts() {
        phone = Phone.start();
        // Before toMainMenu the game is still on screen 3, the one that toMainMenu presses
        // through.
        assertEquals(3, phone.game.screenId);
        phone.toMainMenu();
        assertEquals(0, phone.game.screenMode);
        assertArrayEquals(new String[] {"Play", "Bluetooth", "Options", "Help", "About", "More games"}, phone.labels());
    }

    @Test
    public void everyMenuOpensItsScreenAndTheRightSoftKeyComesBack() {
        phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;

        phone.choose("Play");
        assertArrayEquals(new String[] {"Tournament", "Exhibition", "Practice"}, phone.labels());
        phone.choose("Tournament");
        assertArrayEquals(new String[] {"New tournament"}, phone.labels());
        phone.choose("New tournament");
        assertEquals(5, game.screenMode);
        // Two right soft keys back out of player select and the tournament list, which leaves the
        // Play list open for Practice.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        phone.choose("Practice");
        assertArrayEquals(new String[] {"Ball machine", "Serve practice", "Target practice"}, phone.labels());
        String[] drills = phone.labels();
        // Each drill runs the same round trip. Player select leads on FIRE to the drill text with
        // command 14 + drill, and saveBytes[0] holds the drill's index. Two right soft keys then
        // go back to the Play list (command 2).
        for (int drill = 0; drill < 3; drill++) {
            phone.choose(drills[drill]);
            assertEquals("player select", 5, game.screenMode);
            phone.press(Phone.FIRE);
            assertEquals("drill text", 1, game.screenMode);
            assertEquals(14 + drill, phone.command());
            assertEquals(drill, game.saveBytes[0]);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(5, game.screenMode);
            phone.press(Phone.SOFT_RIGHT);
            assertEquals(2, phone.command());
        }
        phone.press(Phone.SOFT_RIGHT);
        phone.choose("Exhibition");
        assertEquals(5, game.screenMode);
        int shown = game.cursorSlot;
        phone.press(Phone.RIGHT);
        // Player slots wrap at 8 through the & 7: with slot 7 shown, RIGHT expects slot 0.
        assertEquals("the next player", (shown + 1) & 7, game.cursorSlot);
        phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {"Start match", "Sets 1", "Games 2"}, phone.labels());
        // Choosing a setting steps its value in place while the list stays open: Sets 1 becomes 3
        // and Games 2 becomes 4.
        phone.choose("Sets 1");
        phone.choose("Games 2");
        assertArrayEquals(new String[] {"Start match", "Sets 3", "Games 4"}, phone.labels());
        phone.choose("Start match");
        assertEquals("the pre-game screen", 3, game.screenMode);
        assertNotEquals("an opponent other than the player", game.saveBytes[5], game.saveBytes[6]);
        Phone.await(() -> game.screenId == 2, 20000, "the match screen");
        phone.press(Phone.SOFT_RIGHT);
        Phone.await(() -> game.menuScreen.paused, 5000, "the pause panel");
        // In the pause panel, DOWN then FIRE picks the second entry, which quits to the menus.
        phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await(() -> game.screenId == 1 && game.menuReady, 20000, "the menus after quitting");
        assertEquals(Phone.MENU, game.commandId);

        phone.choose("Bluetooth");
        assertArrayEquals(new String[] {"Host game", "Join game"}, phone.labels());
        phone.choose("Host game");
        // The test expects command 17 within 10 s of choosing Host game, and two right soft keys
        // then return to the main menu.
        Phone.await(() -> phone.command() == 17, 10000, "Bluetooth could not be started");
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);

        phone.choose("Options");
        assertArrayEquals(new String[] {"Sound On", "Difficulty Easy", "Change ends On", "Language"}, phone.labels());
        // Each choose steps that option once, and the list is relabelled with the new values.
        phone.choose("Sound On");
        phone.choose("Difficulty Easy");
        phone.choose("Change ends On");
        assertArrayEquals(new String[] {"Sound Off", "Difficulty Medium", "Change ends Off", "Language"}, phone.labels());
        phone.choose("Language");
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español"}, phone.labels());
        // Deutsch stores 3, its index in the list, in saveBytes[9]. The Options list (command 6)
        // stays open with German labels, so the language entry is now found as "Sprache" and is
        // set back to English for the rest of the walk.
        phone.choose("Deutsch");
        assertEquals(3, game.saveBytes[9]);
        assertEquals("Options", 6, phone.command());
        assertEquals("Sprache", phone.labels()[3]);
        phone.choose("Sprache");
        phone.choose("English");
        phone.press(Phone.SOFT_RIGHT);

        phone.choose("Help");
        assertEquals(1, game.screenMode);
        assertTrue("help rows " + game.rowCount, game.rowCount > 10);
        // Each DOWN lowers scrollOffset by one and UP raises it by one, so two DOWNs and one UP
        // leave -1.
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(-2, game.scrollOffset);
        phone.press(Phone.UP);
        assertEquals(-1, game.scrollOffset);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, game.commandId);

        phone.choose("About");
        assertEquals(2, game.screenMode);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, game.commandId);

        phone.choose("More games");
        assertEquals(7, game.screenMode);
        // DOWN moves to page 1, FIRE asks Yes/No, and No returns to the pages without leaving the
        // screen.
        phone.press(Phone.DOWN);
        assertEquals(1, game.helpIdx);
        phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {"Yes", "No"}, phone.labels());
        phone.choose("No");
        assertEquals(7, game.screenMode);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, game.commandId);

        // On the main menu, the right soft key asks to quit (command 20). No keeps the MIDlet
        // running with an empty menu stack.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("quit confirm", 20, phone.command());
        assertArrayEquals(new String[] {"Yes", "No"}, phone.labels());
        phone.choose("No");
        assertEquals(Phone.MENU, game.commandId);
        assertEquals(0, game.stackDepth);
    }
}
