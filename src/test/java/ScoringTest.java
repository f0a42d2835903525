/*
 * Exercises MenuScreen's scoring without playing rallies. Each test makes a new MenuScreen, sets
 * the match options in the shared canvas's save bytes and awards points by calling endPoint with
 * the receiver chosen. It then reads the points, games, sets, server, side and nextPhase fields.
 * Points count 0 to 3 for love to forty, with 4 as advantage. The nextPhase values seen are 6 for
 * the next point, 7 for a game, 8 for a set, 10 for a tie-break and 4 for the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring rules of the match screen (endPoint, advancePoints and the code around them). */
public class ScoringTest {
    /**
     * Started once for the class; the tests reach the game only through GameCanvas.instance.
     */
    static Phone phone;
    MenuScreen match;

    @BeforeClass
    public static void start() {
        phone = Phone.start().toMainMenu();
    }

    @AfterClass
    public static void close() {
        phone.close();
    }

    @Before
    public void newMatch() {
        // The options live on the shared canvas and some tests change them, so each test starts
        // from a new score and resets them to three sets of six games with change of ends on.
        match = new MenuScreen();
        set(3, 6, 1);
    }

    /** Sets, games per set and change of ends, as the menus leave them in saveBytes 1, 2 and 29. */
    void set(int sets, int games, int changeEnds) {
        GameCanvas.instance.saveBytes[1] = (byte) sets;
        GameCanvas.instance.saveBytes[2] = (byte) games;
        GameCanvas.instance.saveBytes[29] = (byte) changeEnds;
    }

    /** The given player wins a rally: the other one was due to hit the ball. */
    void point(int player) {
        // Flipping the low bit turns 0 into 1 and back; endPoint(true) gives the rally to the
        // player who was not due to hit.
        match.receiver = (byte) (player ^ 1);
        match.endPoint(true);
    }

    void game(int player) {
        // Four straight points win a game when called with the points at 0-0.
        for (int i = 0; i < 4; i++) {
            point(player);
        }
    }

    String score() {
        return match.points[0] + "-" + match.points[1] + " " + match.games[0] + "-" + match.games[1] + " " + match.sets[0] + "-" + match.sets[1];
    }

    @Test
    public void pointsCountToFortyAndTheNextWinsTheGame() {
        point(0);
        point(1);
        point(0);
        point(0);
        assertEquals("40-15", "3-1 0-0 0-0", score());
        assertEquals("next point", 6, match.nextPhase);
        byte server = match.server;
        // From 40-15 the other player's point makes 3-2, then player 0's point takes the game and
        // resets the points to 0-0.
        point(1);
        point(0);
        assertEquals("0-0 1-0 0-0", score());
        assertEquals("game", 7, match.nextPhase);
        assertNotEquals("the serve changes", server, match.server);
        match.receiver = 0;
        match.endPoint(false);
        assertEquals("a shot out is a point for the player due to hit", "1-0 1-0 0-0", score());
    }

    @Test
    public void deuceGoesToAdvantageAndBack() {
        for (int i = 0; i < 3; i++) {
            point(0);
            point(1);
        }
        point(0);
        // After 3-3 a fourth point shows as advantage 4-3, and losing the next one goes back to
        // 3-3 instead of 4-4.
        assertEquals("advantage", "4-3 0-0 0-0", score());
        point(1);
        assertEquals("deuce", "3-3 0-0 0-0", score());
        point(1);
        point(1);
        assertEquals("0-0 0-1 0-0", score());
    }

    @Test
    public void aSetNeedsTwoGamesLeadAndEqualGamesGoToATieBreak() {
        set(3, 2, 1);
        // With two games per set, 2-1 is not enough: a set needs a lead of two, and 2-2 calls for
        // a tie-break.
        game(0);
        game(1);
        game(0);
        assertEquals("2-1 is no set", "0-0 2-1 0-0", score());
        game(1);
        assertEquals("tie-break", 10, match.nextPhase);
        // The test sets tieBreak itself; endPoint then counts plain points past 40 until one
        // player leads by two, as 7-6 then 8-6 below shows.
        match.tieBreak = true;
        byte server = match.server;
        point(0);
        assertNotEquals("the serve changes after the first point", server, match.server);
        point(1);
        // After the second point the serve still differs from the first server, so it does not
        // swap straight back.
        assertNotEquals("and not after the second", server, match.server);
        for (int i = 0; i < 4; i++) {
            point(0);
            point(1);
        }
        assertEquals("5-5 2-2 0-0", score());
        point(0);
        point(1);
        point(0);
        assertEquals("advantage after 6-6", "7-6 2-2 0-0", score());
        point(0);
        assertEquals("0-0 0-0 1-0", score());
        assertEquals("set", 8, match.nextPhase);
        // setGames is indexed by player, then set: the first set went 3-2 to player 0.
        assertEquals(3, match.setGames[0][0]);
        assertEquals(2, match.setGames[1][0]);
        assertTrue(!match.tieBreak);
    }

    @Test
    public void theMatchEndsOnceTheOtherPlayerCannotCatchUp() {
        set(3, 2, 1);
        game(1);
        game(1);
        // Player 1 leads 1-0 in sets; a best of three needs a second set, so the phase is only the
        // end of a set.
        assertEquals("1-0 is no match in three sets", 8, match.nextPhase);
        game(0);
        game(0);
        game(1);
        game(1);
        assertEquals("0-0 0-0 1-2", score());
        assertEquals("match", 4, match.nextPhase);
        assertEquals(1, match.winner);

        // A new MenuScreen clears the sets before the five-set case.
        match = new MenuScreen();
        set(5, 2, 1);
        for (int i = 0; i < 2; i++) {
            game(0);
            game(0);
            game(1);
            game(1);
        }
        // Each loop pass gives each player one set 2-0, so after two passes it is 2-2 and the
        // fifth set decides.
        assertEquals("2-2 is no match in five sets", 8, match.nextPhase);
        game(0);
        game(0);
        assertEquals("match", 4, match.nextPhase);
        assertEquals(0, match.winner);
    }

    @Test
    public void endsChangeAfterOddGamesOnlyWithTheOption() {
        // Ends change after games 1 and 3, the odd totals, so the side differs after one and two
        // games and is back after three.
        byte side = match.side;
        game(0);
        assertNotEquals(side, match.side);
        game(0);
        assertNotEquals(side, match.side);
        game(0);
        assertEquals(side, match.side);
        set(3, 6, 0);
        game(0);
        game(0);
        assertEquals("option off", side, match.side);
    }
}
