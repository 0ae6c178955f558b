import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the suite in MicroEmulator, headless and in this JVM, and waits on what the phone shows. */
class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts HighScoreMidlet as the phone does (startApp) and returns it at once. */
    static HighScoreMidlet launch() {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HighScoreMidlet"});
        return (HighScoreMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts HighScoreMidlet and waits for the title screen. */
    static HighScoreMidlet start() throws Exception {
        final HighScoreMidlet midlet = launch();
        await(() -> current(midlet) instanceof TennisGameCanvas && midlet.gameCanvas.gameMode == 1);
        return midlet;
    }

    static Displayable current(HighScoreMidlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }
}
