import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Sending the profile by SMS; the stand-in's loopback brings it back as a profile from a new sender. */
public class SendProfileTest {
    HighScoreMidlet midlet;
    TennisGameCanvas canvas;

    @Before
    public void start() throws Exception {
        System.setProperty("com.siemens.IMEI", "350000000000044");
        midlet = Phone.start();
        canvas = midlet.gameCanvas;
    }

    @After
    public void exit() {
        Phone.exit(midlet);
    }

    private void send(String number) throws Exception {
        Phone.press(midlet, midlet.creditsCommand);
        Phone.press(midlet, midlet.editNickCommand);
        Phone.await(() -> Phone.current(midlet) == midlet.serverBox);
        midlet.serverBox.setString(number);
        Phone.press(midlet, midlet.submitCommand);
    }

    @Test
    public void aProfileFromANewSenderIsStoredAndShownAndCanBePlayed() throws Exception {
        send("01711234567");
        assertEquals("A player was received.", Phone.dismissAlert(midlet));
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals(TennisGameCanvas.SCREEN_TOURNAMENT_INFO, canvas.screenState);
        assertEquals(1, canvas.playerRecords.length);
        assertEquals("Noname", canvas.playerRecords[0].body);
        assertEquals("350000000000044".hashCode(), canvas.playerRecords[0].begin);

        Phone.press(midlet, midlet.saveCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        Phone.press(midlet, midlet.settingsCommand);
        assertEquals("the received player comes first in the quick match", -7, canvas.playerAvatar);
    }

    @Test
    public void aFailedSendIsShown() throws Exception {
        send("");
        assertEquals("Sending failed.", Phone.dismissAlert(midlet));
        assertEquals(0, canvas.playerRecords.length);
    }
}
