/*
 * Tests the options list, help, about and exit, and each test starts its own MIDlet with record
 * stores in memory. The four option flags map to sounds, vibration, light and manual control. On
 * exit they are stored as a string of digits under "cfg".
 */
import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Options, help, about and exit. */
public class OptionsTest {
    @Test
    public void optionsAreAppliedAndStoredOnExit() throws Exception {
        final HighScoreMidlet midlet = Phone.start();
        Phone.press(midlet, midlet.optionsListCommand);
        Phone.await(() -> Phone.current(midlet) == midlet.optionsList);
        boolean[] flags = new boolean[4];
        midlet.optionsList.getSelectedFlags(flags);
        // The defaults turn on the first three flags and leave manual control off.
        assertArrayEquals(new boolean[]{true, true, true, false}, flags);

        // In list order the flags set sounds, vibration, light and manual control, as the asserts
        // below show.
        midlet.optionsList.setSelectedFlags(new boolean[]{false, true, false, true});
        Phone.press(midlet, midlet.saveCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        assertFalse(midlet.sounds);
        assertTrue(midlet.vibrationOn);
        assertFalse(midlet.lightOn);
        assertTrue(midlet.gameCanvas.manualControl);

        Phone.press(midlet, midlet.exitCommand);
        // One digit per flag in list order: 1 for selected, 0 for cleared.
        assertEquals("0101", midlet.getSetting("cfg"));
        // MicroEmulator keeps no context for a MIDlet that has ended.
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void helpShowsTheHelpTextOverTheTitle() throws Exception {
        HighScoreMidlet midlet = Phone.start();
        Phone.press(midlet, midlet.helpCommand);
        // The help alert shows string resource 200.
        assertEquals(midlet.getString(200), Phone.dismissAlert(midlet));
        Phone.exit(midlet);
    }

    @Test
    public void aboutShowsTheTextAndTheSuiteVersion() throws Exception {
        // A JAD on disk, passed with --propertiesjad, supplies the MIDlet-Version that About shows
        // in its second item.
        File jad = File.createTempFile("tennis", ".jad");
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: Tennis\nMIDlet-Version: 1.2.3\nMIDlet-Vendor: Acme Soft GmbH\n");
        writer.close();
        final HighScoreMidlet midlet = Phone.start("memory", "--propertiesjad", jad.getPath());
        Phone.press(midlet, midlet.aboutCommand);
        Phone.await(() -> Phone.current(midlet) == midlet.aboutForm);
        assertEquals("About", midlet.aboutForm.getTitle());
        assertEquals(midlet.aboutText, ((StringItem) midlet.aboutForm.get(0)).getText());
        assertEquals("1.2.3", ((StringItem) midlet.aboutForm.get(1)).getText());
        // On the About form the save command leads back to the title.
        Phone.press(midlet, midlet.saveCommand);
        Phone.await(() -> Phone.onTitle(midlet));
        Phone.exit(midlet);
    }
}
