import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

public class MoreGamesTest {

    /** The packaged JAD with its MoreGames line replaced, or dropped for null. */
    static String jad(String moreGames) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("target/tennis.jad")), "UTF-8");
        text = text.replace("MoreGames: wap\n", moreGames == null ? "" : "MoreGames: " + moreGames + "\n");
        Path file = Files.createTempFile(Paths.get("target"), "moregames", ".jad");
        Files.write(file, text.getBytes("UTF-8"));
        return file.toString();
    }

    @Test
    public void pagesStepAndYesOpensThePageUrlOnlyInWapMode() throws Exception {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        phone.choose("More games");
        assertEquals(7, game.screenMode);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the last page", 3, game.helpIdx);
        phone.press(Phone.UP, Phone.UP);
        assertEquals(1, game.helpIdx);
        phone.press(Phone.FIRE);
        assertEquals(game.getText(105) + " [Yes, No]", game.getText(105) + " " + java.util.Arrays.toString(phone.labels()));
        phone.choose("No");
        assertEquals("back on the pages", 7, game.screenMode);
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.choose("Yes");
        Phone.await(() -> CTmidlet.instance == null, 10000, "the MIDlet to end");
        assertEquals("http://localhost:8080/games/2", CTmidlet.platformUrl);
        phone.close();

        phone = Phone.start(jad("static")).toMainMenu();
        GameCanvas still = phone.game;
        phone.choose("More games");
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("fire does nothing", 7, still.screenMode);
        assertEquals(1, still.helpIdx);
        phone.press(Phone.SOFT_RIGHT);
        phone.close();
        assertNull(CTmidlet.platformUrl);

        phone = Phone.start(jad(null)).toMainMenu();
        assertArrayEquals(new String[] {"Play", "Bluetooth", "Options", "Help", "About"}, phone.labels());
        phone.close();
    }
}
