package kai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Plays the game's server on port 54321 for one bot process, which answers every situation here:
 * the bot keeps nothing between ticks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KaiTest {

    private static final List<String> FAREWELLS = List.of("SAY Well shit.", "SAY Well fuck.", "SAY Damn.",
            "SAY Bye bye!", "SAY AAAAAAAAHHH!", "SAY Tell my wife I love her.", "SAY See you in hell!");
    // One free square, cut off from another.
    private static final String[] BOX = {"+++", "+.+", "+++", "+.+", "+++"};
    // A corridor with a side way out at its left end.
    private static final String[] CORRIDOR = {"+++++++", "+.....+", "+.+++++", "+++++++"};
    // A row leading to a dead end on the left and a way down on the right.
    private static final String[] FORK = {"+++++", "+...+", "+++.+", "+++.+", "+++++"};
    // A column down to a soft block, with a way out to the right at its top.
    private static final String[] SHAFT = {"+++++", "+...+", "+.+++", "+.+++", "+#+++", "+++++"};
    // A way out past a corner, reached through the last neighbour the search tests.
    private static final String[] CORNER = {"+++++", "++.++", "+..++", "++..+", "+++++"};
    // A row, then a column down to a soft block.
    private static final String[] LANE = {"+++++++", "+.....+", "++.++++", "++.++++", "++#++++", "+++++++"};

    private static ServerSocket server;
    private static Socket socket;
    private static Process bot;
    private static PrintWriter out;
    private static BufferedReader in;

    @BeforeAll
    static void startBot() throws IOException {
        // Loopback with a backlog of one, for the single bot. The 20 s accept timeout fails the
        // setup instead of hanging if the bot never connects.
        server = new ServerSocket(54321, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The bot runs on the test's own JVM and class path. Its output is discarded, but its
        // error stream stays piped so the last test can check that it is empty.
        bot = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "kai.Kai", "localhost")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        socket = server.accept();
        // If the bot fails to answer, a read throws after 10 s rather than blocking the run.
        socket.setSoTimeout(10000);
        out = new PrintWriter(socket.getOutputStream(), true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @AfterAll
    static void stopBot() throws IOException {
        bot.destroyForcibly();
        socket.close();
        server.close();
    }

    private static void send(String players, String bombs, int x, int y, String[] rows) {
        // WIDTH comes from the first row, so every row must be as long as it. For example, BOX
        // gives HEIGHT 5 and WIDTH 3.
        out.print("PLAYERS\n" + players + "ENDPLAYERS\nBOMBS\n" + bombs + "ENDBOMBS\nX " + x + "\nY " + y
                + "\nHEIGHT " + rows.length + "\nWIDTH " + rows[0].length() + "\nMAP\n"
                + String.join("\n", rows) + "\nENDMAP\n");
        out.flush();
    }

    /**
     * Each report must draw exactly one line back. Otherwise every later answer lands on the wrong
     * test.
     */
    private static String answer(String players, String bombs, int x, int y, String[] rows) throws IOException {
        send(players, bombs, x, y, rows);
        return in.readLine();
    }

    @Test
    @Order(1)
    void joinsAfterTheCountdown() throws Exception {
        assertEquals("NAME Kai", in.readLine());
        assertEquals("SAY Kai the Artificial Intelligence,", in.readLine());
        // These are seven of the eight countdown reports, and the bot must stay silent through all
        // of them.
        for (int i = 0; i < 7; i++) {
            send("", "", 1, 1, BOX);
        }
        Thread.sleep(500);
        assertFalse(in.ready());
        send("", "", 1, 1, BOX);
        assertEquals("SAY reporting for duty!", in.readLine());
    }

    @Test
    @Order(2)
    void escapesTheOnlyWayOut() throws IOException {
        assertEquals("RIGHT", answer("", "2,1 5\n", 2, 1, FORK));
        assertEquals("DOWN", answer("", "2,2 4\n", 2, 2, CORNER));
    }

    @Test
    @Order(2)
    void bombsASoftBlockInRange() throws IOException {
        assertEquals("BOMB", answer("", "", 1, 2, SHAFT));
    }

    @Test
    @Order(2)
    void approachesASoftBlockOutOfRange() throws IOException {
        assertEquals("DOWN", answer("", "", 1, 1, SHAFT));
        // The first step lies in a blast still 5 ticks away.
        assertEquals("RIGHT", answer("", "4,1 5\n", 1, 1, LANE));
    }

    @Test
    @Order(2)
    void waitsWhenBoxedIn() throws IOException {
        String line = answer("", "", 1, 1, BOX);
        assertTrue(line.isEmpty() || line.startsWith("SAY ") && !FAREWELLS.contains(line), line);
        line = answer("", "1,3 2\n", 1, 1, BOX);
        assertTrue(FAREWELLS.contains(line), line);
    }

    @Test
    @Order(2)
    void blastReachesTwoSquaresNotThree() throws IOException {
        // A bomb two squares off reaches the bot, so it leaves by the side way. A bomb three
        // squares off does not reach it.
        assertEquals("DOWN", answer("", "3,1 5\n", 1, 1, CORRIDOR));
        String line = answer("", "4,1 5\n", 1, 1, CORRIDOR);
        assertTrue(line.isEmpty() || line.startsWith("SAY "), line);
    }

    @Test
    @Order(2)
    void bombsAPlayerInRange() throws IOException {
        // Cloned so that SHAFT stays unchanged for the other tests. Opening the soft block leaves
        // the player as the only target.
        String[] shaft = SHAFT.clone();
        shaft[4] = "+.+++";
        assertEquals("BOMB", answer("2 1,4\n", "", 1, 2, shaft));
    }

    @Test
    @Order(3)
    void endsQuietlyWhenTheServerCloses() throws Exception {
        // Order 3 runs this after every other test. Closing the socket plays the server going
        // away.
        socket.close();
        assertTrue(bot.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, bot.exitValue());
        assertEquals("", new String(bot.getErrorStream().readAllBytes()));
    }
}
