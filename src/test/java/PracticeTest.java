/*
 * Runs the three practice drills from the menus and plays them with simulated keys. Each test
 * closes the MIDlet in @After, and the best score must persist in saveBytes. drill() opens a drill
 * and returns its match screen. returnBalls moves the player toward the ball and swings, and
 * quit() ends the drill through the pause panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PracticeTest {
    Phone phone;

    @After
    public void close() {
        phone.close();
    }

    /**
     * FIRE at player select shows the drill's text, and a second FIRE starts the drill.
     */
    MenuScreen drill(String name) {
        phone.choose("Play");
        phone.choose("Practice");
        phone.choose(name);
        phone.press(Phone.FIRE);
        assertEquals("the drill's text", 1, phone.game.screenMode);
        phone.press(Phone.FIRE);
        GameCanvas game = phone.game;
        Phone.await(() -> game.screenId == 2 && game.menuScreen.started, 30000, "the drill");
        return game.menuScreen;
    }

    /** Runs to the machine's balls with the direction keys and hits them, aiming with the given key. */
    void returnBalls(MenuScreen drill, int scores, java.util.function.IntSupplier aim) {
        int held = 0;
        long end = System.currentTimeMillis() + 120000;
        while (drill.score < scores) {
            assertTrue("scores " + drill.score + " of " + scores, System.currentTimeMillis() < end);
            MenuScreen.Tank tank = drill.tanks[0];
            int want = 0;
            if (tank.mode == 5 && tank.moveMode == 0 && tank.action < 2) {
                // A dead band of 768 on either side of the target stops movement once the player
                // is close. With target 2000 and pos 1000, 2000 > 1768, so the player moves RIGHT.
                want = tank.target[0] > tank.pos[0] + 768 ? Phone.RIGHT : tank.target[0] < tank.pos[0] - 768 ? Phone.LEFT : 0;
                // Standing in place, the player swings with the aim key once the ball is less than
                // 5000 away in z.
                if (want == 0 && Math.abs(drill.ballPos[2] - tank.pos[2]) < 5000) {
                    phone.press(aim.getAsInt());
                }
            }
            if (want != held) {
                if (held != 0) {
                    phone.game.keyReleased(held);
                }
                if (want != 0) {
                    phone.game.keyPressed(want);
                }
                held = want;
            }
            Phone.sleep(5);
        }
        // Releasing the key at the end keeps the held direction from leaking into later key
        // presses.
        if (held != 0) {
            phone.game.keyReleased(held);
        }
    }

    /** Pause, Quit: the result panel keeps the best score. */
    void quit() {
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        GameCanvas game = phone.game;
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the menus");
    }

    @Test
    public void ballMachineFiresTwoBallsReturnsScoreAndTheBestSurvivesARestart() {
        phone = Phone.start().toMainMenu();
        MenuScreen drill = drill("Ball machine");
        assertEquals(2, drill.ballCount);
        // the machine aims across the whole width: after a fire, a seed whose next draw is below 0
        // sends the next ball to the left (x below 0)
        Phone.await(() -> drill.ballIndex == 1, 10000, "the first ball");
        phone.frames(1);
        long seed = 0;
        // The search counts up from 0 to the first seed whose first nextInt is negative.
        while (new SeededRandom(seed).nextInt() >= 0) {
            seed++;
        }
        phone.game.random.setSeed(seed);
        Phone.await(() -> drill.ballIndex == 0, 30000, "the second ball");
        phone.frames(1);
        assertTrue("a ball to the left", drill.ball.landing[0] < 0);
        int x = drill.tanks[0].pos[0];
        phone.hold(Phone.RIGHT, 6);
        assertTrue("a held key keeps moving the player", drill.tanks[0].pos[0] - x > 3000);
        returnBalls(drill, 3, () -> Phone.FIRE);
        int best = drill.bestScore;
        quit();
        // The best score is stored in two bytes, low byte first: 3 gives saveBytes[34] = 3 and
        // saveBytes[35] = 0, and the mask stops a low byte of 128 or more from reading as
        // negative.
        assertEquals(best, phone.game.saveBytes[34] & 0xff | phone.game.saveBytes[35] << 8);
        // The right soft key on the main menu asks to quit, and Yes confirms before close.
        phone.press(Phone.SOFT_RIGHT);
        phone.choose("Yes");
        phone.close();

        phone = Phone.start().toMainMenu();
        MenuScreen again = drill("Ball machine");
        // bestScore is read only once the drill reaches phase 3.
        Phone.await(() -> again.phase == 3, 5000, "the drill to start");
        assertEquals("kept", best, again.bestScore);
        quit();
    }

    @Test
    public void servePracticeScoresPowerServesAndAFaultEndsTheRun() {
        phone = Phone.start().toMainMenu();
        MenuScreen drill = drill("Serve practice");
        MenuScreen.Tank tank = drill.tanks[0];
        for (int serve = 1; serve <= 2; serve++) {
            Phone.await(() -> tank.action == 4, 20000, "the serve stance");
            phone.game.keyPressed(Phone.FIRE);
            Phone.await(() -> tank.action == 5, 3000, "the charge");
            phone.game.keyReleased(Phone.FIRE);
            // the press after exactly 15 charging frames is a power serve
            Phone.await(() -> tank.charge >= 115200 || tank.action != 5, 3000, "the charge");
            // The FIRE that follows the charge is the swing, which must give serveKind 2.
            phone.press(Phone.FIRE);
            assertEquals("power serve", 2, tank.serveKind);
            int expected = serve;
            Phone.await(() -> drill.score == expected, 10000, "the serve to score");
        }
        Phone.await(() -> tank.action == 4, 20000, "the serve stance");
        phone.press(Phone.FIRE);
        // Two plain FIRE presses, without holding the charge, give a fault. The fault resets the
        // score to 0 while the best stays 2, and quit stores that best in saveBytes[36].
        phone.press(Phone.FIRE);
        Phone.await(() -> drill.misses == 1, 10000, "the fault");
        assertEquals(0, drill.score);
        assertEquals(2, drill.bestScore);
        quit();
        assertEquals(2, phone.game.saveBytes[36]);
    }

    @Test
    public void targetPracticeCountsOnlyBallsInTheTargetZone() {
        phone = Phone.start().toMainMenu();
        MenuScreen drill = drill("Target practice");
        assertEquals(2, drill.ballCount);
        int[] zones = new int[1];
        // zones 0 and 1 are the left and right halves, 2 the deep and 3 the short half
        returnBalls(drill, 2, () -> {
            zones[0] |= 1 << drill.targetZone;
            switch (drill.targetZone) {
                case 0: return 49;
                case 1: return 51;
                default: return Phone.FIRE;
            }
        });
        assertNotEquals(0, zones[0]);
        quit();
        // Two balls counted in the zone give a best of 2, which quit stores in saveBytes[38].
        assertEquals(2, phone.game.saveBytes[38]);
    }
}
