import org.junit.After;
import org.junit.Before;

/** A test that starts the MIDlet, with its record stores in memory, before each test and ends it after. */
public abstract class StartedMidlet {
    HighScoreMidlet midlet;
    TennisGameCanvas canvas;

    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        canvas = midlet.gameCanvas;
    }

    @After
    public void exit() {
        Phone.exit(midlet);
    }
}
