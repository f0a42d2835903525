/*
 * Plays tournament runs on the emulated phone, reading the draw from the save record. Bytes 15 to
 * 21 hold the seven rounds' opponents, byte 22 the round, byte 5 the player, byte 6 the current
 * opponent and byte 25 whether a run is open. Matches are decided by setting winner and finished
 * on the running MenuScreen, or by loseMatch. Each test then waits for the result screen, screen 1
 * in mode 4. Covers a lost run, a won round, Continue after a restart and the final.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

public class TournamentTest {
    Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /** The pre-game screen of a tournament match, as it is drawn: round name, player, "vs", opponent. */
    String[] versus(GameCanvas game) {
        Phone.await(() -> game.screenMode == 3, 10000, "the pre-game screen");
        // Text 52 is the "vs" between the two names, and the opponent of round r is at byte 15 +
        // r.
        return new String[] {game.getText(game.menuTextIds[game.saveBytes[22]]), game.getText(game.itemTextIds[game.saveBytes[5]]),
            game.getText(52), game.getText(game.itemTextIds[game.saveBytes[15 + game.saveBytes[22]]])};
    }

    @Test
    public void aLostMatchEndsTheRun() {
        phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        MenuScreen match = phone.startMatch("Tournament");
        Set<Byte> drawn = new HashSet<>();
        for (int round = 0; round < 7; round++) {
            drawn.add(game.saveBytes[15 + round]);
        }
        assertEquals("seven different opponents", 7, drawn.size());
        assertTrue("none of them the player", !drawn.contains(game.saveBytes[5]));
        // Byte 6 is the opponent being played, equal to the round's draw slot.
        assertEquals("the first round's opponent", game.saveBytes[15], game.saveBytes[6]);

        phone.loseMatch(match);
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the result screen");
        assertEquals(4, game.screenMode);
        assertEquals(1, game.saveBytes[40]);
        assertEquals("the run is over", 0, game.saveBytes[25]);
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, game.commandId);
        phone.choose("Play");
        phone.choose("Tournament");
        // With byte 25 at 0 the Tournament menu offers only a new run.
        assertArrayEquals(new String[] {"New tournament"}, phone.labels());
    }

    @Test
    public void aWonRoundLeadsToTheNextAndContinueComesBackAfterARestart() {
        phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        phone.choose("Play");
        phone.choose("Tournament");
        phone.choose("New tournament");
        phone.press(Phone.RIGHT, Phone.FIRE);
        // The player picked is stored in byte 5 and kept here for the later checks.
        byte player = game.saveBytes[5];
        phone.choose("Start match");
        assertEquals("1st round", versus(game)[0]);
        byte[] draw = java.util.Arrays.copyOfRange(game.saveBytes, 15, 22);

        // the player wins the match
        Phone.await(() -> game.screenId == 2 && game.menuScreen.started, 30000, "the match");
        // Setting winner 0 and finished ends the match as a win for the player without playing it.
        game.menuScreen.winner = 0;
        game.menuScreen.finished = true;
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the result screen");
        assertEquals(4, game.screenMode);
        assertEquals("next round", 1, game.saveBytes[22]);
        assertEquals(draw[1], game.saveBytes[6]);
        assertEquals(1, game.saveBytes[25]);
        phone.press(Phone.FIRE);
        // Player names are texts from 132 on; the mask keeps the low three bits of byte 5, so ids
        // run 132 to 139.
        assertArrayEquals(new String[] {"2nd round", game.getText(132 + (player & 7)), "vs", game.getText(132 + draw[1])}, versus(game));

        // leaving the match and the MIDlet keeps the run
        Phone.await(() -> game.screenId == 2 && game.menuScreen.started, 30000, "the second match");
        // Right soft key, down, fire leaves the match through its menu back to the main menus.
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the menus");
        phone.choose("Play");
        phone.choose("Exhibition");
        // Picking another player in an exhibition changes byte 5, so the check after the restart
        // shows Continue brings back the run's own player.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertNotEquals(player, game.saveBytes[5]);
        phone.close();
        phone = Phone.start().toMainMenu();
        GameCanvas again = phone.game;
        phone.choose("Play");
        phone.choose("Tournament");
        assertArrayEquals(new String[] {"Continue", "New tournament"}, phone.labels());
        phone.choose("Continue");
        assertArrayEquals(new String[] {"2nd round", again.getText(132 + (player & 7)), "vs", again.getText(132 + draw[1])}, versus(again));
        assertEquals("the round's opponent plays", draw[1], again.saveBytes[6]);

        // winning the final crowns the champion and ends the run
        again.saveBytes[22] = 6;
        Phone.await(() -> again.screenId == 2 && again.menuScreen.started, 30000, "the final");
        again.menuScreen.winner = 0;
        again.menuScreen.finished = true;
        Phone.await(() -> again.screenId == 1 && again.menuReady, 30000, "the result screen");
        assertEquals(4, again.screenMode);
        assertEquals("champion", 6, again.lastTierIndex);
        assertEquals(0, again.saveBytes[25]);
        phone.press(Phone.FIRE);
        assertEquals(Phone.MENU, again.commandId);
    }
}
