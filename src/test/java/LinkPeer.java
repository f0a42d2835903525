import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The joining phone of LinkTest, in a JVM of its own. Runs one command a line from stdin and
 * answers each with a line "= result": join (the result is the random seed once the link is
 * ready), press KEY, seen (the host's key words seen since the last seen), match (waits for it).
 */
public class LinkPeer {
    /**
     * Slot 0 is the host's; watching starts before the join so no key the host sends is missed.
     */
    public static void main(String[] args) throws Exception {
        Phone phone = Phone.start().toMainMenu();
        GameCanvas game = phone.game;
        int[] seen = LinkTest.watchKeys(game, 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.split(" ");
            String result = "";
            if (words[0].equals("join")) {
                phone.choose("Bluetooth");
                phone.choose("Join game");
                Phone.await(() -> game.link.isReady() && game.screenMode == 5, 120000, "the link to the host");
                // The seed is read only once the link is ready and the player select is up, so
                // LinkTest compares it with the host's at the same point.
                result += LinkTest.seed(game);
            } else if (words[0].equals("press")) {
                phone.press(Integer.parseInt(words[1]));
            } else if (words[0].equals("seen")) {
                result = seen[0] + " " + seen[1];
                // Clearing after each report makes the next "seen" cover only keys that arrived
                // since.
                seen[0] = seen[1] = 0;
            } else if (words[0].equals("match")) {
                Phone.await(() -> game.screenId == 2 && game.menuScreen.started, 30000, "the match");
            }
            // Every command answers with a "= " line, even one with no result, because ask() on
            // the host waits for it.
            System.out.println("= " + result);
        }
    }
}
