import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts CTmidlet in the headless MicroEmulator of this JVM, as the emulator starts it from the
 * JAD, and drives its GameCanvas with key presses.
 */
class Phone {
    /**
     * These codes go straight to keyPressed and keyReleased; digit keys use their character codes,
     * as PracticeTest does with 49 and 51.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The main menu's mark in commandId; command() masks this bit off, so on the main menu it
     * returns 0.
     */
    static final int MENU = Integer.MIN_VALUE;

    GameCanvas game;

    /** Exceptions the game printed while it ran (the emulator prints those of paint and events). */
    static final StringBuffer errors = new StringBuffer();

    static {
        // the record store lives in files under user.home, so it outlives a restart of the MIDlet
        // in this JVM, and each JVM starts with an empty one
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Every byte still reaches the real stderr; only whole lines containing "Exception" are
        // collected for close().
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            StringBuilder line = new StringBuilder();

            public void write(int b) {
                err.write(b);
                if (b != '\n') {
                    // Bytes are appended as chars, which is enough for the ASCII words the filter
                    // looks for.
                    line.append((char) b);
                    return;
                }
                // not the game's: the emulator's MIDI player finds no audio line here, and the
                // emulator may fail to restart its own launcher after a MIDlet ends
                if (line.indexOf("Exception") >= 0 && line.indexOf("MidiUnavailable") < 0 && line.indexOf("No line matching") < 0
                        && line.indexOf("launcher") < 0 && line.indexOf("org.microemu") < 0) {
                    errors.append(line).append('\n');
                }
                line.setLength(0);
            }
        }, true));
    }

    /** Starts the MIDlet with the application properties of the given JAD. */
    static Phone start(String jad) {
        // The previous start's canvas, so the wait below can tell it from the new one.
        GameCanvas old = GameCanvas.instance;
        // The system class loader lets the tests read the game's static fields; "file" RMS keeps
        // the record store under user.home; the screen is 128 by 160.
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
            "--resizableDevice", "128", "160", "CTmidlet", "--propertiesjad", jad}));
        // A daemon thread, so an emulator that never returns does not keep the JVM alive.
        emulator.setDaemon(true);
        emulator.start();
        Phone phone = new Phone();
        // Waits for a new canvas that CTmidlet also holds, not just any change of instance.
        await(() -> GameCanvas.instance != old && CTmidlet.canvas == GameCanvas.instance, 30000, "the game canvas");
        phone.game = GameCanvas.instance;
        return phone;
    }

    /** A copy of the packaged JAD with one text replaced, for starts with other application properties. */
    static String jad(String text, String replacement) throws java.io.IOException {
        java.nio.file.Path jad = java.nio.file.Paths.get("target/tennis.jad");
        java.nio.file.Path copy = java.nio.file.Files.createTempFile(jad.getParent(), "tennis", ".jad");
        // Every occurrence of the text is replaced; text that is not found leaves the copy
        // identical to the packaged JAD.
        java.nio.file.Files.write(copy, new String(java.nio.file.Files.readAllBytes(jad), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
        return copy.toString();
    }

    static Phone start() {
        return start("target/tennis.jad");
    }

    /** Presses keys through the attract screen until the main menu is up. */
    Phone toMainMenu() {
        long end = System.currentTimeMillis() + 40000;
        while (game.screenId != 1 && System.currentTimeMillis() < end) {
            // FIRE is pressed only in attract states 1 and 3, at most every 300 ms, until the
            // menus are up.
            if (game.attractState == 1 || game.attractState == 3) {
                press(FIRE);
            }
            sleep(300);
        }
        // screenId turns 1 before the menu is ready, so readiness and the main menu's mark are
        // awaited separately.
        await(() -> game.screenId == 1 && game.menuReady && game.commandId == MENU, 10000, "the main menu");
        return this;
    }

    void press(int key) {
        game.keyPressed(key);
        // Two frames after each edge give the game loop time to see the key down, then up.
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
        // The deadline is 5 s plus 200 ms a frame, e.g. 5.4 s for two frames; on timeout this
        // returns without failing, unlike await().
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
        // labelText can hold more than the list; only the first commandCount entries are shown.
        String[] labels = new String[game.commandCount];
        System.arraycopy(game.labelText, 0, labels, 0, labels.length);
        return labels;
    }

    /** Opens the item with the given label on the current menu list. */
    void choose(String label) {
        int index = java.util.Arrays.asList(labels()).indexOf(label);
        assertTrue(label + " in " + java.util.Arrays.toString(labels()), index >= 0);
        // cmdSlot is the highlighted item; DOWN moves it one at a time until it reaches the label.
        while (game.cmdSlot != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Closes the MIDlet as the emulator does, waits for its loop to end, and checks it threw nothing. */
    void close() {
        if (CTmidlet.instance != null) {
            // Only a MIDlet still running is destroyed; one that ended itself, as after "More
            // games" Yes, has already cleared instance.
            CTmidlet.instance.destroyApp(true);
        }
        await(() -> CTmidlet.instance == null, 10000, "the MIDlet to end");
        // errors gathers output since the JVM started, so an exception printed during an earlier
        // test in this JVM fails here as well.
        assertTrue("the game threw:\n" + errors, errors.length() == 0);
    }

    /** Opens the match screen from the main menu: Play, the given entry, player select, Start match. */
    MenuScreen startMatch(String entry) {
        choose("Play");
        choose(entry);
        if (entry.equals("Tournament")) {
            choose("New tournament");
        }
        // FIRE takes the player under the cursor at player select.
        press(FIRE);
        choose("Start match");
        await(() -> game.screenId == 2 && game.menuScreen != null && game.menuScreen.started, 30000, "the match");
        return game.menuScreen;
    }

    /** Plays the match without returning a ball, serving weak serves, until it is over. */
    void loseMatch(MenuScreen match) {
        long end = System.currentTimeMillis() + 240000;
        while (!match.finished) {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            MenuScreen.Tank tank = match.tanks[0];
            // FIRE only in the player's serve stance while play is active, so it always starts a
            // weak serve.
            if (tank.action == 4 && tank.mode == 7 && match.playersActive) {
                press(FIRE);
            }
            sleep(10);
        }
    }

    static void await(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails on timeout instead of returning, unlike frames().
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
