/*
 * Runs short hand-built scripts through GameCanvas.runScript on one phone kept for the class. Each
 * script starts with its label word 0x123, matched against runScript's first argument, and ends
 * with -1. The top four bits of each word pick the operation and the low bytes name a save byte
 * and a value, as 0x80001809 sets byte 0x18 (24) to 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The opcodes of the menu scripts (runScript), on bytes 23 and 24 of the save record. */
public class ScriptTest {
    static Phone phone;
    static GameCanvas game;

    @BeforeClass
    public static void start() {
        phone = Phone.start().toMainMenu();
        game = phone.game;
    }

    @AfterClass
    public static void close() {
        // A test leaves repeatCount at 37, so it is cleared before the phone closes.
        game.repeatCount = 0;
        phone.close();
    }

    byte run(int... words) {
        // Every run starts from byte 23 = 1 and byte 24 = 0, so each check depends only on its own
        // script.
        game.saveBytes[23] = 1;
        game.saveBytes[24] = 0;
        return game.runScript(0x123, words);
    }

    @Test
    public void conditionsNestAndOnlyEqualityHolds() {
        // IF 23==1 { IF 24==5 { SET 24=9 } ELSE { SET 24=7 } } ELSE { SET 24=3 }
        run(0x123, 0x10001701, 0x10001805, 0x80001809, 0x20000000, 0x80001807, 0x30000000, 0x20000000, 0x80001803, 0x30000000, -1);
        assertEquals(7, game.saveBytes[24]);
        // IF 23==2 { IF 24==0 { SET 24=9 } }: a false outer test skips the inner one too
        run(0x123, 0x10001702, 0x10001800, 0x80001809, 0x30000000, 0x30000000, -1);
        assertEquals(0, game.saveBytes[24]);
    }

    @Test
    public void setIsSavedAndCopyIsNot() {
        run(0x123, 0x80001805, 0x50001718, -1);
        assertEquals(5, game.saveBytes[23]);
        byte[] saved = new byte[47];
        game.loadSave(saved);
        assertEquals("SET saves bytes 0..39", 5, saved[24]);
        assertEquals("COPY does not", 1, saved[23]);
    }

    @Test
    public void gotoIsPendingUntilTheScriptReturns() {
        assertEquals(1, run(0x123, 0x70000300, 0x80001802, -1));
        // GOTO only records command 3 with the sign bit set, and runScript returns 1 once the
        // script ends.
        assertEquals(Integer.MIN_VALUE | 3, game.pendingCommand);
        assertEquals("the script runs on", 2, game.saveBytes[24]);
        assertEquals("RET5 after GOTO", 5, run(0x123, 0x70000300, 0x90000000, -1));
        assertEquals("RETURN stops at once", 0, run(0x123, 0x40000000, 0x80001802, -1));
        assertEquals(0, game.saveBytes[24]);
        run(0x123, 0xB0000025, -1);
        assertEquals(37, game.repeatCount);
        assertEquals("no such label", 6, run(0x456, -1));
    }
}
