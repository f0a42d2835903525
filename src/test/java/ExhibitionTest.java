/*
 * Plays an exhibition against the phone-run opponent through the Phone driver. The test presses
 * FIRE whenever the player stands ready to serve and never returns a ball, then checks the
 * recorded scores, the change of ends, the set result and the way back to the menus. The test
 * thread reads match state while the game thread updates it, so a score counts only when two reads
 * in a row agree.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ExhibitionTest {

    @Test
    public void matchAgainstTheCpuRunsToTheResultPanelAndBackToTheMenus() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        MenuScreen match = phone.startMatch("Exhibition");
        assertEquals("single match", 2, game.saveBytes[41]);
        assertNotEquals("an opponent other than the player", game.saveBytes[5], game.saveBytes[6]);
        assertTrue("the phone plays the opponent", match.tanks[1].cpu);

        List<String> scores = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        long end = System.currentTimeMillis() + 240000;
        String seen = "";
        // The loop samples every 10 ms, and the 240 s deadline turns a stuck match into a failed
        // assertion rather than a hang.
        while (!match.finished) {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            String score = match.points[0] + "-" + match.points[1] + " " + match.games[0] + "-" + match.games[1];
            // a score read twice in a row, not the game thread's look ahead (announceBigPoint) half done
            boolean steady = score.equals(seen);
            seen = score;
            // A steady score is appended only when it differs from the last one kept, so each
            // distinct score appears once, in order. The side read in the same pass keeps
            // ends.get(i) paired with scores.get(i).
            if (steady && (scores.isEmpty() || !scores.get(scores.size() - 1).equals(score))) {
                scores.add(score);
                ends.add((int) match.side);
            }
            MenuScreen.Tank tank = match.tanks[0];
            if (tank.action == 4 && tank.mode == 7 && match.playersActive) {
                int faults = match.faultCount;
                int points = match.points[1];
                phone.press(Phone.FIRE);
                // The wait ends once the serve has an effect: a new fault, a point to the
                // opponent, or a game to the opponent.
                Phone.await(() -> match.faultCount != faults || match.points[1] != points || match.games[1] > 0, 20000, "the serve");
                // This check runs only on the first fault of a point, when faultCount goes from 0
                // to 1 and the opponent's points must stay unchanged.
                if (faults == 0 && match.faultCount == 1) {
                    assertEquals("a fault gives no point", points, match.points[1]);
                }
            }
            Phone.sleep(10);
        }
        // weak serves are double faults, and the player returns nothing: 15, 30, 40, game
        assertEquals("[0-0 0-0, 0-1 0-0, 0-2 0-0, 0-3 0-0, 0-0 0-1, 0-1 0-1, 0-2 0-1, 0-3 0-1, 0-0 0-0]", scores.toString());
        // Index 4 is "0-0 0-1", the first score of the second game, so its side is compared with
        // the opening one.
        assertNotEquals("ends change after the first game", ends.get(0), ends.get(4));
        assertEquals("the phone won the set", 1, match.sets[1]);
        assertEquals(1, match.winner);
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the menus");
        assertEquals("lost", 1, game.saveBytes[40]);
        assertEquals(Phone.MENU, game.commandId);
        phone.close();
    }
}
