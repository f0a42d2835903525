/*
 * Plays two phones against each other over BlueCove's emulated radio. startRadio brings up the
 * radio once for the class on a free localhost port, and connect() hosts here and spawns LinkPeer
 * with the same registry port and classpath. ask() writes one command line to the child, while a
 * daemon thread queues the child's stdout so ask can wait with a deadline. After each test,
 * close() ends the child before closing the host phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A match between two phones over BlueCove's emulated radio: this JVM runs the radio (EmuServer)
 * and the hosting phone, a child JVM (LinkPeer) the joining one, since BluetoothLink keeps its
 * connections in static fields.
 */
public class LinkTest {
    Phone host;
    Process peer;
    PrintWriter toPeer;
    BlockingQueue<String> fromPeer = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startRadio() throws Exception {
        int port;
        // A ServerSocket on port 0 gets a free port from the system, and try-with-resources
        // releases it so EmuServer can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // These properties select BlueCove's emulator stack and point it at the registry on this
        // port. The host phone started later in this JVM picks them up, and connect() passes the
        // same port to the child.
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "" + port});
    }

    @After
    public void close() throws InterruptedException {
        // peer stays null when a test fails before the child is started, and waitFor bounds the
        // wait for a destroyed child to 10 s.
        if (peer != null) {
            peer.destroy();
            peer.waitFor(10, TimeUnit.SECONDS);
        }
        host.close();
    }

    /** Hosts a game here, lets the peer join it, and returns the peer's random seed. */
    String connect() throws IOException, InterruptedException {
        host = Phone.start().toMainMenu();
        host.choose("Bluetooth");
        host.choose("Host game");
        // The child gets the radio's registry port, the test classpath and a headless AWT. Its
        // stderr is appended to target/link-peer.log, which leaves stdout carrying only LinkPeer's
        // lines.
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
            "-Dbluecove.emu.rmiRegistryPort=" + System.getProperty("bluecove.emu.rmiRegistryPort"),
            "-cp", System.getProperty("java.class.path"), "LinkPeer")
            .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/link-peer.log"))).start();
        toPeer = new PrintWriter(peer.getOutputStream(), true);
        Scanner lines = new Scanner(new InputStreamReader(peer.getInputStream()));
        // Scanner.hasNextLine blocks, so a separate thread drains the child's output into
        // fromPeer, and ask can then poll with a timeout. Because the thread is a daemon, it never
        // keeps the JVM alive.
        Thread reader = new Thread(() -> {
            while (lines.hasNextLine()) {
                fromPeer.add(lines.nextLine());
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The peer answers join only once its own link is ready, and its answer is its seed. The
        // host then waits for its own side of the link.
        String seed = ask("join");
        GameCanvas game = host.game;
        Phone.await(() -> game.link.isReady() && game.screenMode == 5, 10000, "the player select");
        return seed;
    }

    /** Sends a command to the peer and returns its result. */
    String ask(String command) throws InterruptedException {
        toPeer.println(command);
        long end = System.currentTimeMillis() + 150000;
        for (;;) {
            // The poll is given the time left until the shared 150 s deadline. Once that time has
            // passed, poll returns null at once and the assertion fails, while lines without the
            // "= " prefix are skipped.
            String line = fromPeer.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("the peer's answer to " + command, line);
            if (line.startsWith("= ")) {
                return line.substring(2);
            }
        }
    }

    /** ORs the key words that the link decodes for the slot into seen[0] (q) and seen[1] (r). */
    static int[] watchKeys(GameCanvas game, int slot) {
        int[] seen = new int[2];
        Thread watch = new Thread(() -> {
            // The thread stops once game.link is null. ORing every 2 ms keeps any bit seen in any
            // sample, so a key that was down only briefly still shows afterwards.
            while (game.link != null) {
                seen[0] |= game.link.keysHeld[slot];
                seen[1] |= game.link.keysPressed[slot];
                Phone.sleep(2);
            }
        });
        watch.setDaemon(true);
        watch.start();
        return seen;
    }

    static long seed(GameCanvas game) throws ReflectiveOperationException {
        // SeededRandom's seed is private, so it is read by reflection.
        Field seed = SeededRandom.class.getDeclaredField("seed");
        seed.setAccessible(true);
        return seed.getLong(game.random);
    }

    @Test
    public void keysAndTheSeedCrossTheLink() throws Exception {
        String peerSeed = connect();
        // The peer sends its seed as text, which must equal the host's seed.
        assertEquals("the random seed", "" + seed(host.game), peerSeed);
        int[] seen = watchKeys(host.game, 1);
        ask("press " + Phone.LEFT);
        // The peer's LEFT must appear as 4 in the host's slot 1 words. The following "seen" clears
        // the peer's counters, so the next "seen" reports only the host's RIGHT, expected as 8 in
        // both words.
        Phone.await(() -> seen[0] == 4 && seen[1] == 4, 5000, "the peer's LEFT in keysHeld[1] and keysPressed[1]");
        ask("seen");
        host.press(Phone.RIGHT);
        assertEquals("the host's RIGHT in the peer's keysHeld[0] and keysPressed[0]", "8 8", ask("seen"));
    }

    @Test
    public void aLostPeerEndsTheMatchAfterTheNotice() throws Exception {
        connect();
        GameCanvas game = host.game;
        ask("press " + Phone.FIRE);
        host.press(Phone.FIRE);
        // The peer locked its pick first, so the host's FIRE on the same player leaves command 11.
        // RIGHT then FIRE picks another player and reaches command 13.
        assertEquals("the host cannot lock the peer's player", 11, host.command());
        host.press(Phone.RIGHT, Phone.FIRE);
        Phone.await(() -> host.command() == 13, 5000, "the ready menu");
        host.press(Phone.FIRE);
        ask("match");
        Phone.await(() -> game.screenId == 2 && game.menuScreen.started, 30000, "the match");
        assertEquals("the host's pick", 1, game.saveBytes[5]);
        assertEquals("the peer's pick as the opponent", 0, game.saveBytes[6]);

        peer.destroy();
        // isFailed() holds only until the match screen's next update resets the link: watch it unslept
        boolean failed = false;
        long end = System.currentTimeMillis() + 30000;
        // shown records when the notice appeared, and the 4500 ms check leaves 500 ms of slack
        // below the notice's 5 s.
        while (!game.linkLostNotice && System.currentTimeMillis() < end) {
            failed |= game.link.isFailed();
            Thread.yield();
        }
        long shown = System.currentTimeMillis();
        assertTrue("isFailed() once the peer is gone", failed);
        Phone.await(() -> game.screenId == 1, 10000, "the match screen to leave");
        assertTrue("the notice lasts 5 s", System.currentTimeMillis() - shown > 4500);
        Phone.await(() -> game.menuReady && game.commandId == Phone.MENU, 10000, "the main menu");
    }
}
