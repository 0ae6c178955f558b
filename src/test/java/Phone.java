import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the suite in MicroEmulator, headless and in this JVM, and acts as the player on it. */
class Phone {
    static {
        // No test reaches the high-score server's fixed address: an unused local port unless a test sets one.
        if (System.getProperty("hs.server") == null) {
            System.setProperty("hs.server", "http://127.0.0.1:1/hs/");
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts HighScoreMidlet as the phone does (startApp) and returns it at once. */
    static HighScoreMidlet launch(String rms) {
        Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "HighScoreMidlet"});
        return (HighScoreMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts HighScoreMidlet with record stores in memory and waits for the title screen. */
    static HighScoreMidlet start() throws Exception {
        return start("memory");
    }

    /** Starts HighScoreMidlet with the record stores given ("memory", or "file" under user.home). */
    static HighScoreMidlet start(String rms) throws Exception {
        final HighScoreMidlet midlet = launch(rms);
        await(() -> onTitle(midlet));
        return midlet;
    }

    static boolean onTitle(HighScoreMidlet midlet) {
        return current(midlet) == midlet.gameCanvas && midlet.gameCanvas.gameMode == 1;
    }

    static Displayable current(HighScoreMidlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a command of the screen shown: its command listener gets it, as from the soft keys. */
    static void press(HighScoreMidlet midlet, Command command) throws Exception {
        Displayable screen = current(midlet);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    /** Ends the MIDlet as its Exit command does, from whatever screen is shown. */
    static void exit(HighScoreMidlet midlet) {
        midlet.commandAction(midlet.exitCommand, current(midlet));
    }

    /** Presses and releases the key of a game action (Canvas.LEFT, ...). */
    static void key(TennisGameCanvas canvas, int gameAction) {
        int code = canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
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
