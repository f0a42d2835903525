import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

/** The save record (loadSave, saveData, initSaveData) and the first run's language. */
public class SaveTest {

    static String jad(String locale) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("target/tennis.jad")), "UTF-8") + "Locale_Lang: " + locale + "\n";
        Path file = Files.createTempFile(Paths.get("target"), "locale", ".jad");
        Files.write(file, text.getBytes("UTF-8"));
        return file.toString();
    }

    @Test
    public void theFirstRunSavesDefaultsAndARestartReadsBackOnlyTheSavedBytes() throws Exception {
        Phone phone = Phone.start(jad("pt")).toMainMenu();
        GameCanvas game = phone.game;
        assertEquals("an unknown locale gives English", 0, game.saveBytes[9]);
        assertEquals("Play", phone.labels()[0]);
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

        phone = Phone.start(jad("q")).toMainMenu();
        GameCanvas again = phone.game;
        assertEquals(0, CTmidlet.instance.getLanguageIndex());
        assertEquals("session bytes start at zero", 0, again.saveBytes[41]);
        assertEquals("the tournament's first round was saved", 5, again.saveBytes[0]);
        again.saveBytes[9] = 3;
        again.saveData(again.saveBytes, 40);
        phone.close();

        phone = Phone.start().toMainMenu();
        assertEquals("a saved language wins over the locale", "Spielen", phone.labels()[0]);
        phone.close();
    }
}
