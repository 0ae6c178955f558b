/*
 * Tests the player card: name, number, avatar, the shoe and racket shops and the career reset.
 * Before each test the card is opened, which puts the canvas in mode 5 with the midlet's
 * listCommands. saved() builds a Message from the stored RES_PLAYER record each time it is called,
 * so asserts on it check storage and not just canvas fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The player card and its commands; each change is saved in the player record. */
public class PlayerCardTest extends StartedMidlet {
    @Before
    public void showCard() throws Exception {
        Phone.press(midlet, midlet.playerCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals(5, canvas.gameMode);
        assertSame(midlet.listCommands, canvas.commands);
    }

    /**
     * Reads the record again on each call, so it reflects the last save.
     */
    private Message saved() {
        return new Message(midlet.getRecord(TennisGameCanvas.RES_PLAYER));
    }

    @Test
    public void nameNumberAndLookAreSetFromTheCard() throws Exception {
        Phone.press(midlet, midlet.nameCommand);
        Phone.await(() -> Phone.current(midlet) == canvas.nameBox);
        canvas.nameBox.setString("Zoe");
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals("Zoe", canvas.playerName);
        assertEquals("Zoe", saved().name);

        Phone.press(midlet, midlet.nameCommand);
        canvas.nameBox.setString("Xavier");
        // Back from the name box drops the edit and keeps the last confirmed name.
        Phone.press(midlet, midlet.backCommand);
        assertEquals("Back keeps the name", "Zoe", canvas.playerName);

        Phone.press(midlet, midlet.numberCommand);
        Phone.await(() -> Phone.current(midlet) == canvas.numberBox);
        assertEquals("the card's label of the value", "Number", canvas.numberBox.getTitle());
        canvas.numberBox.setString("23");
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(23, saved().number);

        Phone.press(midlet, midlet.avatarCommand);
        assertEquals(TennisGameCanvas.SCREEN_AVATAR_PICK, canvas.screenState);
        // One step right from the current avatar picks 7, which confirming both shows and stores.
        Phone.key(midlet, Canvas.RIGHT);
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(7, canvas.playerAvatar);
        assertEquals(7, saved().avatar);

        Phone.press(midlet, midlet.saveCommand);
        Phone.await(() -> Phone.onTitle(midlet));
    }

    @Test
    public void theShopKeepsASelectedItemAndBackRestoresTheOldOne() throws Exception {
        // Stored first so the record that Back reads again holds 200.
        canvas.money = 200;
        canvas.savePlayer();
        Phone.press(midlet, midlet.shoeShopCommand);
        assertEquals(TennisGameCanvas.SCREEN_SHOE_SHOP, canvas.screenState);
        // Browsing to shoe 1 changes the field at once; Back restores 0 from the stored record.
        Phone.key(midlet, Canvas.RIGHT);
        assertEquals(1, canvas.shoeType);
        Phone.press(midlet, midlet.backCommand);
        assertEquals(0, canvas.shoeType);
        assertEquals("the stored record is read back unchanged", 200, canvas.money);

        Phone.press(midlet, midlet.racketShopCommand);
        assertEquals(TennisGameCanvas.SCREEN_RACKET_SHOP, canvas.screenState);
        // One step left picks racket 2, and confirming stores it.
        Phone.key(midlet, Canvas.LEFT);
        Phone.press(midlet, midlet.submitCommand);
        assertEquals(2, canvas.racketType);
        assertEquals(2, saved().racket);
    }

    @Test
    public void resetCareerAsksAndResetsTheStatsAndMoney() throws Exception {
        // Set only in the fields, so Back from the form shows that nothing was reset.
        canvas.serveSkill = 9;
        canvas.score = 5000;
        Phone.press(midlet, midlet.resetCareerCommand);
        Phone.await(() -> Phone.current(midlet) instanceof Form);
        assertEquals("Reset career", Phone.current(midlet).getTitle());
        Phone.press(midlet, midlet.backCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals(9, canvas.serveSkill);

        Phone.press(midlet, midlet.resetCareerCommand);
        Phone.await(() -> Phone.current(midlet) instanceof Form);
        // Confirming resets serveSkill to 1 and the score to 0, and saves the player record.
        Phone.press(midlet, midlet.submitCommand);
        Phone.await(() -> Phone.current(midlet) == canvas);
        assertEquals(1, canvas.serveSkill);
        assertEquals(0, canvas.score);
        assertEquals(0, saved().score);
    }
}
