/*
 * One device sends its own profile repeatedly under new names. From the second send on the sender
 * is known, so a "Replace?" form appears. sendAs names the player on the card, sends the profile
 * and dismisses the sent alert. storedName reloads the player list from storage and requires
 * exactly one record.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A profile from a known sender: the "replace?" form replaces it on confirm and keeps it on back. */
public class ReplaceProfileTest {
    HighScoreMidlet midlet;
    TennisGameCanvas canvas;

    /**
     * Starts from the title, so each caller must have returned there with Save.
     */
    private void sendAs(String name) throws Exception {
        Phone.press(midlet, midlet.playerCommand);
        Phone.press(midlet, midlet.nameCommand);
        Phone.await(() -> Phone.current(midlet) == canvas.nameBox);
        canvas.nameBox.setString(name);
        Phone.press(midlet, midlet.submitCommand);
        Phone.sendProfile(midlet, "0815");
        Phone.dismissAlert(midlet);
    }

    private String storedName() {
        // Reloads from the record store, so the name checked is the stored one, not one held in
        // memory.
        canvas.loadPlayerList();
        assertEquals(1, canvas.playerRecords.length);
        return canvas.playerRecords[0].name;
    }

    @Test
    public void confirmReplacesTheStoredPlayerAndBackKeepsIt() throws Exception {
        // Set before start, so every send comes from the same sender.
        System.setProperty("com.siemens.IMEI", "350000000000055");
        midlet = Phone.start();
        canvas = midlet.gameCanvas;
        sendAs("Ann");
        Phone.await(() -> Phone.current(midlet) == canvas);
        Phone.press(midlet, midlet.saveCommand);

        sendAs("Ben");
        Phone.await(() -> Phone.current(midlet) instanceof Form);
        assertEquals("Replace?", Phone.current(midlet).getTitle());
        // Confirming replaces the single received player rather than adding a second one.
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals("Ben", canvas.playerRecords[0].name);
        Phone.press(midlet, midlet.saveCommand);

        sendAs("Cid");
        Phone.await(() -> Phone.current(midlet) instanceof Form);
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals("a player replaced twice in a session is stored", "Cid", storedName());
        Phone.press(midlet, midlet.saveCommand);

        sendAs("Dan");
        Phone.await(() -> Phone.current(midlet) instanceof Form);
        // Back drops the pending profile and leaves the stored one unchanged.
        Phone.press(midlet, midlet.backCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertNull(midlet.pendingData);
        assertEquals("Cid", storedName());
        Phone.exit(midlet);
    }
}
