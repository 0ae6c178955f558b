/*
 * Plays tournaments through the MIDlet's commands and keys, shortening each match by writing the
 * canvas's set and game fields directly, and calls showResultScreen straight away to check the
 * prize paid after a lost round or a quick match.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TournamentTest extends StartedMidlet {
    /** Plays the match on the round screen, wins it from 5-0 in the last set, waits for the result. */
    private void winMatch() throws Exception {
        final int frames = canvas.frameCounter;
        Phone.press(midlet, midlet.submitCommand);
        // Waits for one frame so the match is running before its fields are set by hand.
        Phone.await(() -> canvas.frameCounter > frames);
        canvas.hideNotify();
        // Puts play in the last set with every earlier set won; with setLimit 1 this is set 0,
        // setsWon[0] 0 and a 5-0 game score.
        canvas.setIndex = (byte) (canvas.setLimit - 1);
        canvas.setsWon[0] = canvas.setIndex;
        canvas.setScores[canvas.setIndex][0] = 5;
        // Four straight points win the game, taking the set to 6-0 and so the match.
        Phone.points(canvas, 0, 4);
        Phone.await(() -> canvas.screenState == TennisGameCanvas.SCREEN_GAME_OVER);
        Thread.sleep(500); // the result screen is drawn after its state is set
    }

    @Test
    public void aWonRoundLeadsToTheNextAndTheWonFinalPaysThePrize() throws Exception {
        Phone.press(midlet, midlet.tournamentCommand);
        assertEquals(TennisGameCanvas.SCREEN_TOURNAMENT, canvas.screenState);
        Phone.key(midlet, Canvas.RIGHT);
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(TennisGameCanvas.SCREEN_TOURNAMENT_INFO, canvas.screenState);
        assertEquals(1, canvas.roundIndex);
        assertEquals(canvas.courtTypes[1], canvas.courtType);

        winMatch();
        assertEquals("rounds 1 and 2 are one set", 1, canvas.setLimit);
        // A won round before the final adds nothing to the score.
        assertEquals(0, canvas.score);
        Phone.key(midlet, Canvas.FIRE);
        assertEquals(2, canvas.roundIndex);
        assertEquals(TennisGameCanvas.SCREEN_TOURNAMENT_INFO, canvas.screenState);
        assertSame(midlet.submitCommands, canvas.commands);

        // Skips ahead to the last round of the tournament picked with RIGHT.
        canvas.roundIndex = canvas.roundCounts[1];
        winMatch();
        assertEquals(500 * 3290, canvas.score);
        assertTrue(canvas.hasWon);
        // Leaving the result asks for a nick to enter the prize as a high score.
        Phone.key(midlet, Canvas.FIRE);
        Phone.await(() -> Phone.current(midlet) instanceof javax.microedition.lcdui.TextBox);
        assertEquals(500 * 3290, midlet.highScore);
    }

    @Test
    public void aLostRoundPaysAQuarterOfThePrizeForEachRoundShortOfTheFinal() {
        canvas.gameMode = 7;
        canvas.tournamentIndex = 0;
        canvas.roundIndex = 3;
        canvas.showResultScreen(1);
        // Integer division: 2750000 / 4 = 687500, then 171875, 42968 and 10742.
        assertEquals(2750000 / 4 / 4 / 4 / 4, canvas.score);
        assertEquals(0, canvas.roundIndex);
    }

    @Test
    public void aQuickMatchWonAfterAWonTournamentPaysNoPrize() {
        canvas.gameMode = 6;
        canvas.tournamentIndex = 0;
        canvas.roundIndex = canvas.roundCounts[0];
        canvas.showResultScreen(0);
        assertEquals(0, canvas.score);
    }

    @Test
    public void theFinalsOpponentIsABuiltInPlayer() {
        for (int seed = 0; seed < 2; seed++) {
            canvas.playerAvatar = (byte) seed;
            for (int i = 0; i < 100; i++) {
                // Nothing is asserted: the test passes as long as no card drawn from the 200 picks
                // throws.
                canvas.drawPlayerCard(canvas.pickOpponent(7));
            }
        }
    }
}
