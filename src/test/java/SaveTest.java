/*
 * Starts the phone three times over one save store. The first run, with a locale the game does not
 * know, stores defaults and English. A tournament started there sets byte 41, which the next start
 * reads back as zero. A language written into byte 9 and saved then wins over the locale on the
 * third start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save record (loadSave, saveData, initSaveData) and the first run's language. */
public class SaveTest {

    @Test
    public void theFirstRunSavesDefaultsAndARestartReadsBackOnlyTheSavedBytes() throws Exception {
        Phone phone = Phone.start(Phone.jad("MoreGames: wap\n", "MoreGames: wap\nLocale_Lang: pt\n")).toMainMenu();
        GameCanvas game = phone.game;
        assertEquals("an unknown locale gives English", 0, game.saveBytes[9]);
        assertEquals("Play", phone.labels()[0]);
        // loadSave fills a 47-byte buffer from the stored record, so the checks below see what was
        // written, not the live array.
        byte[] saved = new byte[47];
        game.loadSave(saved);
        assertArrayEquals(new byte[] {5, 1, 2, 0, 0, 0, 1, 1, 1, 0, 1}, java.util.Arrays.copyOf(saved, 11));
        assertEquals("the copies of the match settings", "1 2 0 1 1 2 0", saved[26] + " " + saved[27] + " " + saved[28] + " " + saved[29]
            + " " + saved[31] + " " + saved[32] + " " + saved[33]);
        phone.choose("Play");
        phone.choose("Tournament");
        phone.choose("New tournament");
        phone.press(Phone.FIRE);
        phone.choose("Start match");
        assertEquals("a tournament runs", 3, game.saveBytes[41]);
        phone.close();

        phone = Phone.start(Phone.jad("MoreGames: wap\n", "MoreGames: wap\nLocale_Lang: q\n")).toMainMenu();
        GameCanvas again = phone.game;
        assertEquals(0, CTmidlet.instance.getLanguageIndex());
        assertEquals("session bytes start at zero", 0, again.saveBytes[41]);
        assertEquals("the tournament's first round was saved", 5, again.saveBytes[0]);
        // Language 3 goes into the live array and then into the store through saveData, and the
        // third start shows it read back as German.
        again.saveBytes[9] = 3;
        again.saveData(again.saveBytes, 40);
        phone.close();

        phone = Phone.start().toMainMenu();
        assertEquals("a saved language wins over the locale", "Spielen", phone.labels()[0]);
        phone.close();
    }
}
