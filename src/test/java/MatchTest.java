/*
 * Tests quick match, practice, the match keys and resuming a saved match, using the midlet and
 * canvas fields of StartedMidlet. Phone delivers each press on the display's event thread and
 * returns after it runs, so screenState can be checked straight away. The game thread runs on its
 * own, so its effects are awaited.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Quick match, practice, the match's keys, and leaving and resuming a match. */
public class MatchTest extends StartedMidlet {
    /**
     * Takes the default opponent, steps courtSteps times right on the court screen, confirms, and
     * returns once the game thread runs.
     */
    private void enterQuickMatch(int courtSteps) throws Exception {
        Phone.press(midlet, midlet.quickMatchCommand);
        Phone.press(midlet, midlet.submitCommand);
        for (int i = 0; i < courtSteps; i++) {
            Phone.key(midlet, Canvas.RIGHT);
        }
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> canvas.gameThread != null && canvas.gameThread.isAlive());
    }

    @Test
    public void quickMatchIsPlayedAgainstThePickedOpponentOnThePickedCourt() throws Exception {
        Phone.press(midlet, midlet.quickMatchCommand);
        assertEquals(TennisGameCanvas.SCREEN_OPPONENT, canvas.screenState);
        assertEquals("no received players: the first built-in one", 0, canvas.opponentCode);
        Phone.key(midlet, Canvas.RIGHT);
        // One step right from the first built-in opponent gives code 7.
        assertEquals(7, canvas.opponentCode);
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(TennisGameCanvas.SCREEN_COURT, canvas.screenState);
        Phone.press(midlet, midlet.backCommand);
        assertEquals("Back goes one step back", TennisGameCanvas.SCREEN_OPPONENT, canvas.screenState);
        Phone.press(midlet, midlet.submitCommand);
        Phone.key(midlet, Canvas.RIGHT);
        Phone.press(midlet, midlet.submitCommand);

        assertEquals(TennisGameCanvas.SCREEN_GAME, canvas.screenState);
        // One step right from court 0 gives court 1, just as enterQuickMatch(2) gives court 2.
        assertEquals(1, canvas.courtType);
        assertEquals(7, canvas.opponentCode);
        // Checks identity: the canvas holds the midlet's own dismissCommands array.
        assertSame(midlet.dismissCommands, canvas.commands);
        Phone.await(() -> canvas.gameThread.isAlive());
    }

    @Test
    public void theKeysAimAndServe() throws Exception {
        enterQuickMatch(0);
        // Waits for player 0's serve state 1 with animTimer at -1, when the arrow keys aim the
        // serve.
        Phone.await(() -> canvas.serveState[0] == 1 && canvas.animTimer[0] == -1);
        Phone.key(midlet, Canvas.LEFT);
        Phone.key(midlet, Canvas.UP);
        // One LEFT moves the target to x -1000, and one UP puts y at HALF_COURT_WIDTH + 1666 +
        // 2000.
        assertEquals(-1000, canvas.targetX);
        assertEquals(TennisGameCanvas.HALF_COURT_WIDTH + 1666 + 2000, canvas.targetY);
        Phone.keyCode(midlet, Canvas.KEY_NUM5);
        Phone.await(() -> canvas.serveState[0] == 3);
        assertEquals("the receiver is due to hit", 1, canvas.activePlayer);
    }

    @Test
    public void practiceIsPlayedAgainstTheBallMachine() throws Exception {
        Phone.press(midlet, midlet.practiceCommand);
        assertEquals(TennisGameCanvas.SCREEN_COURT, canvas.screenState);
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(TennisGameCanvas.SCREEN_GAME, canvas.screenState);
        // Mode 8 is practice, the same value ScoringTest uses for a match without games.
        assertEquals(8, canvas.gameMode);
        Phone.await(() -> canvas.ballVY < 0);
        assertFalse(canvas.playerSprites[1].isVisible());
    }

    @Test
    public void backSavesTheMatchAndContinueResumesIt() throws Exception {
        // Before any match the first command slot is empty, so no Continue is offered.
        assertNull(canvas.commands[0]);
        enterQuickMatch(2);
        // Called as the platform does when the canvas leaves the screen, before points are given
        // by hand.
        canvas.hideNotify();
        // Five points to player 0: four win a love game, and one more leaves points at 1-0.
        Phone.points(canvas, 0, 5);
        Phone.press(midlet, midlet.backCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        assertSame(midlet.continueCommand, canvas.commands[0]);
        assertEquals("Continue", canvas.commands[0].getLabel());

        // Resets round and court so the values checked afterwards can only come from the saved
        // match.
        canvas.resetRound();
        canvas.courtType = 0;
        Phone.press(midlet, midlet.continueCommand);
        assertEquals(TennisGameCanvas.SCREEN_GAME, canvas.screenState);
        assertEquals(2, canvas.courtType);
        assertArrayEquals(new byte[]{1, 0}, canvas.pointCount);
        assertArrayEquals(new byte[]{1, 0}, canvas.setScores[0]);
    }

    @Test
    public void continueResumesASavedPractice() throws Exception {
        Phone.press(midlet, midlet.practiceCommand);
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> canvas.gameThread != null && canvas.gameThread.isAlive());
        canvas.hideNotify();
        Phone.points(canvas, 1, 6);
        Phone.press(midlet, midlet.backCommand);
        Phone.await(() -> Phone.onTitle(midlet));

        // Starts at a positive value, so a negative ballVY shows that the resumed practice has
        // moved the ball again.
        canvas.ballVY = 1;
        Phone.press(midlet, midlet.continueCommand);
        assertEquals(8, canvas.gameMode);
        Phone.await(() -> canvas.ballVY < 0);
    }
}
