/*
 * Checks the three ways to pause a match: the right soft key, the platform hiding the MIDlet, and
 * the left soft key. It also checks that Resume lets play go on and that Quit ends the match,
 * recorded as 2 in saveBytes[40].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void softKeyOrHidingPausesResumeGoesOnQuitEndsTheMatch() {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        MenuScreen match = phone.startMatch("Exhibition");
        MenuScreen.Tank cpu = match.tanks[1];

        // The key is held for 20 frames and then left untouched for 30 more. The panel must still
        // be open with the phase and the opponent's position unchanged.
        phone.hold(Phone.SOFT_RIGHT, 20);
        assertTrue(match.paused);
        int frozen = match.phase;
        String tank = cpu.pos[0] + "," + cpu.pos[2];
        phone.frames(30);
        assertTrue("a held pause key opens it once", match.paused);
        assertEquals(frozen, match.phase);
        assertEquals("nothing moves", tank, cpu.pos[0] + "," + cpu.pos[2]);
        phone.press(Phone.FIRE);
        assertFalse("Resume", match.paused);
        Phone.await(() -> !tank.equals(cpu.pos[0] + "," + cpu.pos[2]) || match.phase != frozen, 20000, "the match to go on");

        // pauseApp pauses the match. startApp resumes with the same canvas, still paused, until
        // the right soft key closes the panel.
        CTmidlet.instance.pauseApp();
        Phone.await(() -> match.paused, 5000, "the pause on hiding");
        CTmidlet.instance.startApp();
        assertSame("the platform's resume goes on with the same game", game, GameCanvas.instance);
        phone.press(Phone.SOFT_RIGHT);
        assertFalse("right soft resumes", match.paused);

        phone.press(Phone.SOFT_LEFT);
        assertTrue(match.paused);
        // DOWN then FIRE picks Quit in the pause panel.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue("Quit", match.quitting);
        Phone.await(() -> game.screenId == 1 && game.menuReady, 30000, "the menus");
        assertEquals("quit", 2, game.saveBytes[40]);
        assertEquals(Phone.MENU, game.commandId);
        phone.close();
    }
}
