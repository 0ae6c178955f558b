/*
 * Runs a full session on file-backed record stores under a temporary user.home and then starts a
 * second MIDlet on the same files. The checks cover what was read back: name, options, received
 * player, saved match and best. The raw high-score record is also read directly to check that the
 * nick is not stored as plain text.
 */
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The records a session leaves are there after a restart of the MIDlet, with the record stores in files. */
public class PersistenceTest {
    @BeforeClass
    public static void phoneStorage() throws Exception {
        // A fresh directory makes the "file" stores start empty on each run and keeps them out of
        // the real home. The IMEI is set before any MIDlet starts.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        System.setProperty("com.siemens.IMEI", "350000000000066");
    }

    @Test
    public void profileOptionsReceivedPlayersTheSavedMatchAndTheBestSurviveARestart() throws Exception {
        final HighScoreMidlet first = Phone.start("file");
        final TennisGameCanvas canvas = first.gameCanvas;
        Phone.press(first, first.playerCommand);
        Phone.press(first, first.nameCommand);
        canvas.nameBox.setString("Kim");
        Phone.press(first, first.submitCommand);

        // The profile sent here is the one received player found after the restart.
        Phone.sendProfile(first, "0815");
        Phone.dismissAlert(first);
        Phone.await(() -> Phone.current(first) == canvas);
        Phone.press(first, first.saveCommand);

        Phone.press(first, first.optionsListCommand);
        // Sounds off, vibration, light and manual control on; stored as "cfg" when the MIDlet
        // exits.
        first.optionsList.setSelectedFlags(new boolean[]{false, true, true, true});
        Phone.press(first, first.saveCommand);

        Phone.press(first, first.quickMatchCommand);
        Phone.press(first, first.submitCommand);
        Phone.press(first, first.submitCommand);
        // Waits for a drawn frame so the match is under way before Back saves it, which makes
        // Continue available later.
        Phone.await(() -> canvas.frameCounter > 0);
        Phone.press(first, first.backCommand);

        canvas.score = 900;
        new Thread(first::showHighScores).start();
        Phone.await(() -> Phone.current(first) instanceof TextBox);
        ((TextBox) Phone.current(first)).setString("Kim");
        // OK stores the 900 best on the phone without an upload.
        Phone.press(first, first.okCommand);
        Phone.await(() -> canvas.gameMode == 3);
        Phone.press(first, first.backCommand);
        Phone.await(() -> Phone.onTitle(first));
        Phone.press(first, first.exitCommand);

        HighScoreMidlet midlet = Phone.start("file");
        assertEquals("Kim", midlet.gameCanvas.playerName);
        assertFalse(midlet.sounds);
        assertTrue(midlet.gameCanvas.manualControl);
        assertEquals(1, midlet.gameCanvas.playerRecords.length);
        assertEquals("Kim", midlet.gameCanvas.playerRecords[0].name);
        assertSame("Continue is offered", midlet.continueCommand, midlet.gameCanvas.commands[0]);
        assertEquals(900, midlet.highScore);
        assertEquals("Kim", midlet.entryNames[0]);

        // Reads the newest record of the store directly, bypassing the MIDlet, to look at its
        // stored bytes.
        RecordStore store = RecordStore.openRecordStore("DataHS2002", false);
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertFalse("the record is XORed", new String(record, "ISO-8859-1").contains("Kim"));
        Phone.exit(midlet);
    }
}
