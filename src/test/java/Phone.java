import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts CTmidlet in the headless MicroEmulator of this JVM, as the emulator starts it from the
 * JAD, and drives its GameCanvas with key presses.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int MENU = Integer.MIN_VALUE;

    GameCanvas game;

    /** Starts the MIDlet with the application properties of the given JAD. */
    static Phone start(String jad) {
        GameCanvas old = GameCanvas.instance;
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
            "--resizableDevice", "128", "160", "CTmidlet", "--propertiesjad", jad}));
        emulator.setDaemon(true);
        emulator.start();
        Phone phone = new Phone();
        await(() -> GameCanvas.instance != old && CTmidlet.canvas == GameCanvas.instance, 30000, "the game canvas");
        phone.game = GameCanvas.instance;
        return phone;
    }

    static Phone start() {
        return start("target/tennis.jad");
    }

    /** Presses keys through the attract screen until the main menu is up. */
    Phone toMainMenu() {
        long end = System.currentTimeMillis() + 40000;
        while (game.screenId != 1 && System.currentTimeMillis() < end) {
            if (game.attractState == 1 || game.attractState == 3) {
                press(FIRE);
            }
            sleep(300);
        }
        await(() -> game.screenId == 1 && game.menuReady && game.commandId == MENU, 10000, "the main menu");
        return this;
    }

    void press(int key) {
        game.keyPressed(key);
        frames(2);
        game.keyReleased(key);
        frames(2);
    }

    void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    void hold(int key, int frames) {
        game.keyPressed(key);
        frames(frames);
        game.keyReleased(key);
        frames(1);
    }

    /** Waits for the game loop to run the given number of frames. */
    void frames(int count) {
        int start = game.frameTick;
        long end = System.currentTimeMillis() + 5000 + count * 200L;
        while (game.frameTick - start < count && System.currentTimeMillis() < end) {
            sleep(5);
        }
    }

    /** The menu command on screen, as its number. */
    int command() {
        return game.commandId & Integer.MAX_VALUE;
    }

    String[] labels() {
        String[] labels = new String[game.commandCount];
        System.arraycopy(game.labelText, 0, labels, 0, labels.length);
        return labels;
    }

    /** Opens the item with the given label on the current menu list. */
    void choose(String label) {
        int index = java.util.Arrays.asList(labels()).indexOf(label);
        assertTrue(label + " in " + java.util.Arrays.toString(labels()), index >= 0);
        while (game.cmdSlot != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Closes the MIDlet as the emulator does, and waits for its loop to end. */
    void close() {
        CTmidlet.instance.destroyApp(true);
        await(() -> CTmidlet.instance == null, 10000, "the MIDlet to end");
    }

    static void await(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
