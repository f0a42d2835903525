/*
 * Changes sound, difficulty and change of ends, restarts the MIDlet to check that the choices were
 * stored, then plays matches to check their effect. Restarts share one record store because Phone
 * keeps it under a per-JVM user.home.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundDifficultyAndChangeEndsAreSetKeptAndUsed() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        assertEquals("the menu music plays", 1, game.currentSoundIndex);
        phone.choose("Options");
        phone.choose("Sound On");
        // With sound off no music plays, which shows as currentSoundIndex -1; turning it back on
        // restarts track 1.
        assertEquals("stopped", -1, game.currentSoundIndex);
        phone.choose("Sound Off");
        assertEquals("started", 1, game.currentSoundIndex);
        phone.choose("Sound On");
        phone.choose("Change ends On");
        phone.choose("Difficulty Easy");
        // Difficulty cycles Easy, Medium, Hard, Easy. Five chooses starting from Easy end on Hard.
        phone.choose("Difficulty Medium");
        phone.choose("Difficulty Hard");
        phone.choose("Difficulty Easy");
        phone.choose("Difficulty Medium");
        assertArrayEquals(new String[] {"Sound Off", "Difficulty Hard", "Change ends Off", "Language"}, phone.labels());
        phone.close();

        phone = Phone.start().toMainMenu();
        GameCanvas again = phone.game;
        assertEquals("no music after a restart with sound off", -1, again.currentSoundIndex);
        phone.choose("Options");
        assertArrayEquals(new String[] {"Sound Off", "Difficulty Hard", "Change ends Off", "Language"}, phone.labels());
        phone.press(Phone.SOFT_RIGHT);
        MenuScreen hard = phone.startMatch("Exhibition");
        // On Hard the opponent's reach equals the player's.
        assertEquals("a hard opponent reaches as far as the player", hard.tanks[0].reach, hard.tanks[1].reach);
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.await(() -> again.screenId == 1 && again.menuReady, 30000, "the menus");
        phone.choose("Options");
        phone.choose("Difficulty Hard");
        phone.press(Phone.SOFT_RIGHT);
        MenuScreen easy = phone.startMatch("Exhibition");
        // One more step from Hard gives Easy, where the opponent's reach is 4864.
        assertEquals("an easy opponent reaches less", 4864, easy.tanks[1].reach);
        phone.close();
    }
}
