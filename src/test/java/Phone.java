import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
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
    static HighScoreMidlet launch(String rms, String... more) {
        String[] args = {"--rms", rms, "--appclassloader", "system", "HighScoreMidlet"};
        String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        Headless.main(all);
        return (HighScoreMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts HighScoreMidlet with record stores in memory and waits for the title screen. */
    static HighScoreMidlet start() throws Exception {
        return start("memory");
    }

    /** Starts HighScoreMidlet with the record stores given ("memory", or "file" under user.home). */
    static HighScoreMidlet start(String rms, String... more) throws Exception {
        final HighScoreMidlet midlet = launch(rms, more);
        await(() -> midlet.worker != null && !midlet.worker.isAlive() && onTitle(midlet));
        return midlet;
    }

    static boolean onTitle(HighScoreMidlet midlet) throws InterruptedException {
        return current(midlet) == midlet.gameCanvas && midlet.gameCanvas.gameMode == 1;
    }

    /** The screen shown, once the display has carried out the screen changes asked for so far. */
    static Displayable current(HighScoreMidlet midlet) throws InterruptedException {
        CountDownLatch settled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(settled::countDown);
        settled.await(5, TimeUnit.SECONDS);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses a command of the screen shown: its command listener gets it on the event thread, as from a soft key. */
    static void press(HighScoreMidlet midlet, final Command command) throws Exception {
        final Displayable screen = current(midlet);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        final CommandListener commandListener = (CommandListener) listener.invoke(screen);
        onEventThread(midlet, () -> commandListener.commandAction(command, screen));
    }

    /** Runs an action of the player on the display's event thread, where the phone delivers keys and commands. */
    static void onEventThread(HighScoreMidlet midlet, final Runnable action) throws Exception {
        final RuntimeException[] thrown = new RuntimeException[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        done.await();
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Sends the player's profile by SMS from the player card to the number. */
    static void sendProfile(final HighScoreMidlet midlet, String number) throws Exception {
        press(midlet, midlet.playerCommand);
        press(midlet, midlet.sendProfileCommand);
        await(() -> current(midlet) == midlet.phoneNumberBox);
        midlet.phoneNumberBox.setString(number);
        press(midlet, midlet.submitCommand);
    }

    /** Waits for an alert, reads it a moment and dismisses it; returns its text. */
    static String dismissAlert(final HighScoreMidlet midlet) throws Exception {
        await(() -> current(midlet) instanceof Alert);
        Thread.sleep(200);
        Alert alert = (Alert) current(midlet);
        press(midlet, Alert.DISMISS_COMMAND);
        return alert.getString();
    }

    /** Gives player 0 or 1 count points, each ended as the match ends a point. */
    static void points(TennisGameCanvas canvas, int player, int count) {
        for (int i = 0; i < count; i++) {
            canvas.pointOver = false;
            canvas.onPointScored(player);
        }
    }

    /** Ends the MIDlet as its Exit command does, from whatever screen is shown. */
    static void exit(HighScoreMidlet midlet) {
        midlet.commandAction(midlet.exitCommand, null);
    }

    /** Presses and releases the key of a game action (Canvas.LEFT, ...). */
    static void key(HighScoreMidlet midlet, int gameAction) throws Exception {
        keyCode(midlet, midlet.gameCanvas.getKeyCode(gameAction));
    }

    /** Presses and releases a key (Canvas.KEY_NUM5, ...). */
    static void keyCode(HighScoreMidlet midlet, final int code) throws Exception {
        final TennisGameCanvas canvas = midlet.gameCanvas;
        onEventThread(midlet, () -> {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        });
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
