/*
 * Sends the player's profile by SMS and checks both outcomes: a delivered message returns as a new
 * player that is stored, shown on the tournament info screen and picked first in a quick match,
 * while a failed send leaves the records empty and the title menu in place.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Sending the profile by SMS; the stand-in's loopback brings it back as a profile from a new sender. */
public class SendProfileTest extends StartedMidlet {
    static {
        // Set in a static block so the IMEI is in place before the MIDlet starts for any test.
        System.setProperty("com.siemens.IMEI", "350000000000044");
    }

    @Test
    public void aProfileFromANewSenderIsStoredAndShownAndCanBePlayed() throws Exception {
        Phone.sendProfile(midlet, "01711234567");
        assertEquals("A player was received.", Phone.dismissAlert(midlet));
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals(TennisGameCanvas.SCREEN_TOURNAMENT_INFO, canvas.screenState);
        assertEquals(1, canvas.playerRecords.length);
        assertEquals("Noname", canvas.playerRecords[0].name);
        assertEquals("350000000000044".hashCode(), canvas.playerRecords[0].money);

        Phone.press(midlet, midlet.saveCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        Phone.press(midlet, midlet.quickMatchCommand);
        assertEquals("the received player comes first in the quick match", -7, canvas.opponentCode);
    }

    @Test
    public void aFailedSendIsShownOverTheTitleWithItsCommands() throws Exception {
        // An empty number gives the message nowhere to go, so no profile comes back.
        Phone.sendProfile(midlet, "");
        assertEquals("Sending failed.", Phone.dismissAlert(midlet));
        assertEquals(0, canvas.playerRecords.length);
        assertTrue(Phone.onTitle(midlet));
        assertSame(midlet.menuCommands, canvas.commands);
    }
}
