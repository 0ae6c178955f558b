/*
 * Launches the MIDlet, follows it from the splash screen to the title, and checks that images,
 * player frames and sounds were loaded and that the title's commands carry the menu in order.
 */
import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class StartTest {
    @Test
    public void splashLoadsTheAssetsAndGivesWayToTheTitleMenu() throws Exception {
        final HighScoreMidlet midlet = Phone.launch("memory");
        Phone.await(() -> Phone.current(midlet) instanceof SplashCanvas);
        SplashCanvas splash = (SplashCanvas) Phone.current(midlet);
        // Waiting on the mode as well as the displayable keeps the checks below from running
        // before the title is set up.
        Phone.await(() -> Phone.current(midlet) == midlet.gameCanvas && midlet.gameCanvas.gameMode == 1);
        assertEquals("the progress bar ran to its end", 100, splash.progress);

        TennisGameCanvas canvas = midlet.gameCanvas;
        assertNotNull(canvas.titleImage);
        assertNotNull(canvas.playerLayer3[2][1]);
        assertNotNull(canvas.soundPlayers[19]);
        // The title screen carries the menu as its commands; the first (Continue) only with a saved match.
        assertNull(canvas.commands[0]);
        // One slot shorter than the commands because slot 0 is left out, so index i goes to i - 1.
        String[] labels = new String[canvas.commands.length - 1];
        for (int i = 1; i < canvas.commands.length; i++) {
            Command command = canvas.commands[i];
            labels[i - 1] = command.getLabel();
        }
        assertArrayEquals(new String[]{"Quick match", "Tournament", "Player", "Options", "Practice", "High scores",
                "Help", "About", "Exit"}, labels);
    }
}
