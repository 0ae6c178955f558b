/*
 * Checks the scoring rules by calling the canvas directly, on one MIDlet started for the whole
 * class with its court scene built. Before each test the round is reset, mode 6 is set with a set
 * limit of 2, and both serve states are cleared. Phone.points clears pointOver before each
 * onPointScored, so every call counts as a new point.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the match rests on: onPointScored, the bounce and net calls. */
public class ScoringTest {
    /**
     * Shared by all tests; newMatch resets the fields the tests change.
     */
    static TennisGameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Phone.start().gameCanvas;
        canvas.buildCourtScene();
    }

    @Before
    public void newMatch() {
        canvas.resetRound();
        canvas.gameMode = 6;
        canvas.setLimit = 2;
        // All zeros, so no serve is in progress and no point counts as a fault.
        canvas.serveState = new byte[2];
    }

    private void games(int player, int count) {
        // Four points in a row win a love game, so count games take 4 * count points.
        Phone.points(canvas, player, 4 * count);
    }

    /**
     * Alternates one game each, leaving the score at count-all.
     */
    private void gamesAll(int count) {
        for (int i = 0; i < count; i++) {
            games(0, 1);
            games(1, 1);
        }
    }

    @Test
    public void deuceAndAdvantageNeedTwoPointsClear() {
        // At 3-3 a point gives 4-3, and a point back returns to 3-3; two in a row from deuce win
        // the game and switch the server.
        Phone.points(canvas, 0, 3);
        Phone.points(canvas, 1, 3);
        assertArrayEquals(new byte[]{3, 3}, canvas.pointCount);
        Phone.points(canvas, 0, 1);
        assertArrayEquals(new byte[]{4, 3}, canvas.pointCount);
        Phone.points(canvas, 1, 1);
        assertArrayEquals("back to deuce", new byte[]{3, 3}, canvas.pointCount);
        int server = canvas.serverIndex;
        Phone.points(canvas, 1, 2);
        assertArrayEquals(new byte[]{0, 1}, canvas.setScores[0]);
        assertArrayEquals(new byte[]{0, 0}, canvas.pointCount);
        assertEquals(server ^ 1, canvas.serverIndex);
    }

    @Test
    public void aSetNeedsSixGamesAndTwoClear() {
        // At 5-5 one game gives 6-5, which is not yet a set; the next gives 7-5 and moves setIndex
        // on.
        gamesAll(5);
        games(0, 1);
        assertEquals(0, canvas.setIndex);
        games(0, 1);
        assertArrayEquals(new byte[]{7, 5}, canvas.setScores[0]);
        assertEquals(1, canvas.setIndex);
        assertEquals(1, canvas.setsWon[0]);
    }

    @Test
    public void sixAllIsDecidedByATieBreakToSevenAndTwoClear() {
        // At 6-6 a tie-break starts: 7-6 in points is not enough, 8-6 wins the set 7-6, and the
        // player after the first tie-break server serves next.
        gamesAll(6);
        assertTrue(canvas.tieBreak);
        int firstServer = canvas.serverIndex;
        Phone.points(canvas, 0, 6);
        Phone.points(canvas, 1, 6);
        Phone.points(canvas, 0, 1);
        assertEquals("7-6 in the tie-break is not enough", 0, canvas.setIndex);
        Phone.points(canvas, 0, 1);
        assertFalse(canvas.tieBreak);
        assertArrayEquals(new byte[]{7, 6}, canvas.setScores[0]);
        assertEquals(1, canvas.setsWon[0]);
        assertEquals(firstServer ^ 1, canvas.serverIndex);
    }

    @Test
    public void theDecidingSetHasNoTieBreak() {
        // The third set with sets at 1-1: at 6-6 there is no tie-break, and two games to player 1
        // (8-6) give the second set needed.
        canvas.setIndex = 2;
        canvas.setsWon = new byte[]{1, 1};
        gamesAll(6);
        assertFalse(canvas.tieBreak);
        games(1, 2);
        assertEquals(2, canvas.setsWon[1]);
        assertTrue(canvas.resultPending);
        assertEquals(1, canvas.pendingWinner);
    }

    @Test
    public void theMatchEndsWhenTheSetLimitIsReached() {
        // With a limit of 1, a 5-0 lead leaves no result, and the sixth game ends the match with
        // "Match".
        canvas.setLimit = 1;
        games(0, 5);
        assertFalse(canvas.resultPending);
        games(0, 1);
        assertTrue(canvas.resultPending);
        assertEquals(0, canvas.pendingWinner);
        assertEquals("Match", canvas.messageText);
    }

    @Test
    public void onlyTheSecondFaultOfAServeScores() {
        // With player 1's serve at state 3, the first point to player 0 counts only as a fault,
        // and the second one scores.
        canvas.serveState[1] = 3;
        Phone.points(canvas, 0, 1);
        assertArrayEquals(new byte[]{0, 0}, canvas.pointCount);
        Phone.points(canvas, 0, 1);
        assertArrayEquals(new byte[]{1, 0}, canvas.pointCount);
    }

    @Test
    public void practiceCountsPointsButNoGames() {
        // In practice mode points add up with no games, so five points stay as 5 rather than a
        // game and 1.
        canvas.gameMode = 8;
        Phone.points(canvas, 0, 5);
        assertEquals(5, canvas.pointCount[0]);
        assertEquals(0, canvas.setScores[0][0]);
    }

    /** Player 0's shot crosses the net plane below the net's height. */
    @Test
    public void aNetBallGivesThePointToTheOtherPlayer() {
        canvas.pointOver = false;
        canvas.ballY = 100;
        canvas.ballVY = 200;
        canvas.ballZ = 500;
        canvas.ballVZ = -100;
        // With this position and velocity of player 0's shot, the point goes to player 1 with the
        // message "Net".
        canvas.handleNetBounce(0);
        assertArrayEquals(new byte[]{0, 1}, canvas.pointCount);
        assertEquals("Net", canvas.messageText);
    }

    /**
     * Sets up a bounce: ball at x 0 and the given y, just below the ground (z -10) and falling,
     * with bounce counts cleared.
     */
    private void bounce(int activePlayer, int y) {
        canvas.pointOver = false;
        canvas.activePlayer = activePlayer;
        canvas.bounceCount = new int[2];
        canvas.ballX = 0;
        canvas.ballVX = 1;
        canvas.ballY = y;
        canvas.ballVY = 100;
        canvas.ballZ = -10;
        canvas.ballVZ = -100;
        canvas.handleBounce();
    }

    @Test
    public void aRallyBallBehindTheBaselineIsOut() {
        // y 8000 is in and counts a bounce for player 1, while y 12000 is out and gives player 1
        // the point.
        bounce(1, 8000);
        assertArrayEquals("in", new byte[]{0, 0}, canvas.pointCount);
        assertEquals(1, canvas.bounceCount[1]);
        bounce(1, 12000);
        assertArrayEquals(new byte[]{0, 1}, canvas.pointCount);
        assertEquals("Out", canvas.messageText);
    }

    @Test
    public void aServeBeyondTheServiceBoxIsAFault() {
        // With player 0's serve at state 3, y 8000 is a fault: no point is given and faultCount
        // becomes 1.
        canvas.serveState[0] = 3;
        bounce(1, 8000);
        assertEquals("Fault", canvas.messageText);
        assertArrayEquals(new byte[]{0, 0}, canvas.pointCount);
        assertEquals(1, canvas.faultCount);
    }

    @Test
    public void theMoneyOfAFinishedMatchBuysSkills() {
        canvas.screenState = TennisGameCanvas.SCREEN_GAME_OVER;
        canvas.money = 100;
        // At the game-over screen finishGame spends the money on skills; serveSkill ends at 6.
        canvas.finishGame();
        assertEquals(6, canvas.serveSkill);
        // Counts the points gained in power and return over 2; each costs 10, so 9 gained leaves
        // 10 of the 100.
        int gained = canvas.powerSkill + canvas.returnSkill - 2;
        assertTrue(gained == 9 || gained == 10);
        assertEquals(100 - gained * 10, canvas.money);
    }
}
