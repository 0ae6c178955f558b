/*
 * Tests the high-score list, the nick box and uploads against a HighScoreServer run in this JVM.
 * pickPort asks the system for a free port once and points the hs.server property at it, and each
 * test then starts its own server on that port before device() sets an IMEI and starts the MIDlet.
 * prize ends a match with a score on a separate thread and waits for the nick box, and awaitList
 * waits until the list screen is settled. After each test the MIDlet is exited first and the
 * server stopped second.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The high-score list and the upload of a best to the server stand-in. */
public class HighScoreTest {
    /**
     * Chosen once per class and shared by every test, so the URL set in pickPort stays valid when
     * each test starts a new server.
     */
    static int port;
    /**
     * JUnit builds a new instance for each test, so each test gets its own server object, started
     * in startServer.
     */
    HighScoreServer server = new HighScoreServer();
    HighScoreMidlet midlet;

    @BeforeClass
    public static void pickPort() throws Exception {
        HighScoreServer probe = new HighScoreServer();
        // start(0) lets the system pick a free port, and its return value is kept as the port that
        // later servers reuse.
        port = probe.start(0);
        probe.stop();
        // Set before any MIDlet starts here, so uploads go to the local server; Phone's default
        // address applies only while this property is unset.
        System.setProperty("hs.server", "http://127.0.0.1:" + port + "/hs/");
    }

    @Before
    public void startServer() throws Exception {
        server.start(port);
    }

    @After
    public void exit() {
        // Exits the MIDlet from the last device() call; tests that switch devices exit the earlier
        // ones themselves.
        Phone.exit(midlet);
        server.stop();
    }

    private void device(String imei) throws Exception {
        // Must be set before Phone.start so the new MIDlet reads it; a distinct IMEI acts as a
        // distinct device, and reusing one returns as the same device.
        System.setProperty("com.siemens.IMEI", imei);
        midlet = Phone.start();
    }

    /** A match ends with a prize, as the game ends it (showHighScores): the nick box asks for a nick. */
    private void prize(int score) throws Exception {
        midlet.gameCanvas.score = score;
        // showHighScores runs on its own thread, as the game calls it, so this thread stays free
        // to wait for the nick box.
        new Thread(midlet::showHighScores).start();
        Phone.await(() -> Phone.current(midlet) instanceof TextBox);
    }

    private void nick(String nick, Command command) throws Exception {
        ((TextBox) Phone.current(midlet)).setString(nick);
        Phone.press(midlet, command);
    }

    private void awaitList() throws Exception {
        final TennisGameCanvas canvas = midlet.gameCanvas;
        // All five conditions must hold at once: list mode 3, the canvas shown, at most two
        // commands with Back last, and a scroll offset above zero, so later checks see a finished
        // list.
        Phone.await(() -> canvas.gameMode == 3 && Phone.current(midlet) == canvas && canvas.commands.length <= 2
                && canvas.commands[canvas.commands.length - 1] == midlet.backCommand && canvas.scrollOffset > 0);
    }

    private void assertTop(String[] names, int[] scores) {
        // Only the first names.length entries are compared; entryCount must match exactly.
        assertEquals(names.length, midlet.entryCount);
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], midlet.entryNames[i]);
            assertEquals(scores[i], midlet.entryValues[i]);
        }
    }

    @Test
    public void theListShowsTheBestAndOffersToUploadABestNotSent() throws Exception {
        device("350000000000001");
        Phone.press(midlet, midlet.highScoresCommand);
        awaitList();
        assertArrayEquals(new Command[]{midlet.backCommand}, midlet.gameCanvas.commands);
        assertEquals("0", midlet.gameCanvas.scoreLines[0]);
        assertEquals("No scores yet", midlet.gameCanvas.scoreLines[1] + " " + midlet.gameCanvas.scoreLines[2]);
        Phone.press(midlet, midlet.backCommand);
        Phone.await(() -> Phone.onTitle(midlet));

        prize(700);
        // OK keeps the best on the phone; the list then puts Upload before Back because nothing
        // was sent.
        nick("Al", midlet.okCommand);
        assertEquals("a nick under 3 letters is refused", "The nickname needs at least 3 letters or digits.",
                Phone.dismissAlert(midlet));
        Phone.await(() -> Phone.current(midlet) instanceof TextBox);
        // The hyphen is dropped, leaving "Al2", which has the three letters or digits needed.
        nick("Al-2", midlet.okCommand);
        awaitList();
        assertTop(new String[]{"Al2"}, new int[]{700});
        // The first five lines are the best, the "TOP 1" heading, then rank, nick and score of the
        // one entry.
        assertArrayEquals(new String[]{"700", "TOP 1", "1", "Al2", "700"},
                java.util.Arrays.copyOf(midlet.gameCanvas.scoreLines, 5));
        assertArrayEquals(new Command[]{midlet.uploadCommand, midlet.backCommand}, midlet.gameCanvas.commands);
    }

    @Test
    public void uploadsGiveTheRankAndTheTopThreeFromTheServer() throws Exception {
        device("350000000000011");
        prize(1000);
        nick("Anna", midlet.altOkCommand);
        awaitList();
        assertEquals(1, midlet.rank);
        // After an upload the top three come from the server, padded with empty names and zero
        // scores.
        assertTop(new String[]{"Anna", "", ""}, new int[]{1000, 0, 0});
        assertTrue(midlet.bestUploaded);
        Phone.exit(midlet);

        device("350000000000022");
        prize(5000);
        nick("Anna", midlet.altOkCommand);
        // A second device asking for a nick already held gets an alert, then the nick box refilled
        // with "Anna2".
        assertEquals("This nickname is taken. Try this one.", Phone.dismissAlert(midlet));
        Phone.await(() -> Phone.current(midlet) instanceof TextBox);
        assertEquals("Anna2", ((TextBox) Phone.current(midlet)).getString());
        Phone.press(midlet, midlet.altOkCommand);
        awaitList();
        assertEquals(1, midlet.rank);
        assertTop(new String[]{"Anna2", "Anna", ""}, new int[]{5000, 1000, 0});
        Phone.exit(midlet);

        // The first IMEI again: "Anna" is accepted as its own nick, and 3000 replaces its 1000,
        // ranking second behind 5000.
        device("350000000000011");
        prize(3000);
        nick("Anna", midlet.altOkCommand);
        awaitList();
        assertEquals(2, midlet.rank);
        assertTop(new String[]{"Anna2", "Anna", ""}, new int[]{5000, 3000, 0});
    }

    @Test
    public void cancellingTheNickBoxAfterTheServersAnswerUploadsNothing() throws Exception {
        device("350000000000044");
        prize(900);
        nick("Dora", midlet.altOkCommand);
        awaitList();
        Phone.exit(midlet);

        device("350000000000045");
        prize(950);
        nick("Dora", midlet.altOkCommand);
        Phone.dismissAlert(midlet);
        Phone.await(() -> Phone.current(midlet) instanceof TextBox);
        // Cancelling the suggested nick ends the upload with a failure alert, and the best stays
        // unsent.
        Phone.press(midlet, midlet.cancelCommand);
        assertEquals("Upload failed.", Phone.dismissAlert(midlet));
        assertFalse(midlet.bestUploaded);
    }

    @Test
    public void aFailedUploadIsShownAndTheBestCanBeUploadedFromTheListLater() throws Exception {
        server.stop();
        // Waits until connections are refused, so the upload cannot reach a server that is still
        // closing.
        Phone.await(() -> {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                return false;
            } catch (java.net.ConnectException refused) {
                return true;
            }
        });
        device("350000000000033");
        prize(800);
        nick("Carl", midlet.altOkCommand);
        Phone.await(() -> Phone.current(midlet) instanceof Alert);
        // Keeps the alert on screen for a while before checking it, to show it does not time out
        // on its own.
        Thread.sleep(500);
        assertEquals("the alert stays until dismissed", "Upload failed.", ((Alert) Phone.current(midlet)).getString());
        assertFalse(midlet.bestUploaded);

        // Restarted before dismissing, so the later upload from the list reaches a server.
        server.start(port);
        Phone.dismissAlert(midlet);
        awaitList();
        assertEquals(midlet.uploadCommand, midlet.gameCanvas.commands[0]);
        Phone.press(midlet, midlet.uploadCommand);
        Phone.await(() -> Phone.current(midlet) instanceof TextBox);
        // The nick box reopens with the stored nick; alt OK sends it, and the flow ends on the
        // title.
        Phone.press(midlet, midlet.altOkCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        assertTrue(midlet.bestUploaded);
        assertEquals(1, midlet.rank);
        assertEquals("Carl", midlet.entryNames[0]);
    }
}
