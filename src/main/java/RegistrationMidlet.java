/*
 * Runs a phone game's application shell: start-up checks, localized strings, records masked by
 * xorBytes, a local best-value nick list that registerNickname can upload over HTTP, lookup of
 * chunks in a packed resource file, and routing of commands to MainScreen and MenuScreen. startApp
 * calls initApp, which loads strings, records and resources, creates the canvases, runs
 * checkStartup and builds commands; startApp then rebuilds the menus and opens the connections.
 * Commands arrive in commandAction, which forwards item commands to gameCanvas and sends screen
 * changes through setScreenState to switchScreen. runRegistration blocks in showNickDialog until
 * handleNickCommand, reached from a command callback, sets dialogResult, so it must not run on the
 * thread that delivers those callbacks. The static resource fields are shared by all resource
 * methods, and loadResource fills them before lookups.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.Connection;
import com.siemens.mp.io.ConnectionListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * The base application class
 */
public class RegistrationMidlet extends MIDlet implements ConnectionListener,
        Runnable, CommandListener {
    /**
     * Screen state that switchScreen maps to showing and starting menuScreen; initApp ends by
     * entering it.
     */
    public static final int STATE_START = 0;

    /**
     * Mask XORed into the value before its four bytes are hex-encoded into the hs parameter of the
     * upload request in registerNickname.
     */
    private int xorKey = -1577856450;

    /**
     * Set by trackCommandType to 1 for OK-type and 2 for BACK-type commands; commands of other
     * types leave it unchanged.
     */
    private int lastCommandType = 0;

    /**
    * the (unique) identifier for the title
    */
    public String appId = null;

    public String appTitle;

    /**
     * a pending message returned by takePendingNick
     */
    private String pendingNick = null;

    /**
     * the server url
     */
    private static final String SERVER_URL = "http://203.0.113.10/hs/";

    /**
     * the info text
     */
    public String aboutText = "\n(c) 2003\nAcme Games\n\nwww.acmegames.example\n\nVersion: ";

    /**
     * the record names
     */
    private final String[] recordNames = { "RSF6", "RSHS7", "RSAD8" };

    /**
     * the enabled item flags
     */
    public byte[] enabledFlags = new byte[10];

    /**
     * the current Display object
     */
    public Display display;

    /**
     * the sound flag
     */
    public boolean soundOn = true;

    /**
     * the vibrate flag
     */
    public boolean vibrateOn = true;

    /**
     * the backlight flag
     */
    public boolean backlightOn = true;

    /**
     * a marker that the last record save failed
     */
    boolean saveFailed = false;

    /**
     * the seed of the record key
     */
    private String keySeed = "KEY_PLACEHOLDER";

    /**
     * the exit command
     */
    public Command exitCommand;

    /**
     * additional configuration settings
     */
    Hashtable settings = new Hashtable();

    /**
     * the current alert that is used for displaying messages
     */
    Alert alert;

    /**
     * localized strings, loaded on first use
     */
    public String[] strings = new String[0];

    byte[] extraBytes;

    /**
     * the bytes used for encryption
     */
    byte[] keyBytes;

    /**
     * the record name for the time stamps
     */
    static final String TIME_RECORD = "TS";

    /**
     * the Object, which provides the resources
     */
    static Object resourceOwner;

    /**
     * the name of the resources
     */
    static String resourceName;

    /**
     * the current resource length
     */
    static int resourceLength;

    /**
     * the current resource flag
     */
    static int currentFlag;

    /**
     * the bytes of the main resource
     */
    static byte[] resourceData;

    /**
     * the bytes of the record indexes
     */
    static byte[] recordIndex;

    /**
     * the recordstore, which has the resources in it
     */
    static RecordStore recordStore;

    /**
     * When false, loadResource only records owner and name, so findResourceStream reopens the
     * resource file on each lookup instead of parsing an in-memory copy.
     */
    static boolean resourcesEnabled = true;

    /**
     * Seeded with the class-load time and afterwards advanced as the state of the generator in
     * nextRandom.
     */
    static long startTime;

    static {
        System.gc();
        // The load time doubles as the random seed, so the sequence from nextRandom differs
        // between runs.
        startTime = System.currentTimeMillis();
    }

    /**
     * the nick name
     */
    public String nick;

    /**
     * the max count of entries in the nick list
     */
    public int maxEntries = 5;

    /**
     * a marker that the best value was uploaded
     */
    public boolean listFlag = true;

    /**
     * the text box for nick names
     */
    private TextBox nickBox;

    /**
     * buttons for the dialog
     */
    public Command okCommand;
    /**
     * Despite its name this has type OK; handleNickCommand accepts the nick with it but sets
     * dialogResult to 2, so runRegistration keeps the nick locally without uploading.
     */
    public Command cancelCommand;
    /**
     * Leaves the nick dialog with dialogResult 3, which makes showNickDialog return false.
     */
    public Command backCommand;

    /**
     * 0 while the nick dialog waits, 1 for okCommand (upload), 2 for cancelCommand (local only), 3
     * for backCommand; volatile because showNickDialog polls it while a command callback on
     * another thread writes it.
     */
    private volatile int dialogResult;
    /**
     * Values 0 to 4 and 6 select cases in switchScreen; setScreenState also gives 1 and 6 their
     * own handling for the main menu and settings.
     */
    public static final int SCREEN_0 = 0;
    public static final int SCREEN_1 = 1;
    public static final int SCREEN_2 = 2;
    public static final int SCREEN_3 = 3;
    public static final int SCREEN_4 = 4;
    public static final int SCREEN_6 = 6;

    /**
     * Remembered by switchScreen so that a repeated initApp, when mainCanvas already exists,
     * returns to the same screen.
     */
    int lastScreen;

    Thread worker;

    /**
     * When set before initApp builds the menu, the first main-menu entry becomes continueCommand
     * instead of startCommand.
     */
    boolean quitRequested = false;

    /**
     * a marker for running in single mode, which disables the help command
     */
    boolean singleMode = false;

    public Command startCommand;
    public Command registerCommand;
    public Command continueCommand;
    public Command helpCommand;
    public Command sortCommand;
    public Command sortNameCommand;
    public Command sortTimeCommand;
    public Command menuCommand;
    public Command listCommand;
    public Command rankCommand;
    public Command aboutCommand;
    public Command newCommand;
    public Command settingsCommand;
    public Command backToMenuCommand;
    /**
     * Built by initApp and then replaced by a ten-entry array in startApp; setScreenState switches
     * slot 0 between resumeCommand and null, and switchScreen's case 2 puts registerCommand there.
     */
    public Command mainMenu[];
    /**
     * Four commands shown by switchScreen for screen 6; startApp sets it to null after initApp has
     * built it.
     */
    public Command subMenu[];
    MainScreen mainCanvas;
    MenuScreen menuScreen;
    public Command menuCommands[];
    public Command listCommands[];

    public Command helpItemCommand;
    public Command infoItemCommand;
    public Command playItemCommand;
    public Command scoreItemCommand;
    public Command statsItemCommand;
    public Command nameItemCommand;
    public Command resetItemCommand;
    public Command openItemCommand;
    public Command resumeCommand;
    public Command doneCommand;
    public Command refreshCommand;
    public Command extraCommand;
    public Command selectCommand;
    public Command pairCommands[];
    public Command deleteCommand;
    public Command saveCommand;
    public Command optionCommands[];
    public Command optionsMenu[];
    public Command nullCommands[];
    public Command skipCommand;
    public Command clearCommand;

    Form infoForm;
    List settingsList;
    /**
     * Assigned in createMainCanvas, whose result initApp stores in mainCanvas, so both fields
     * refer to the same MainScreen.
     */
    MainScreen gameCanvas;

    /**
     * Current logical screen; 1 is the main menu and 6 the settings list opened by newCommand, and
     * commandAction reads the settings list back only when backToMenuCommand arrives in state 6.
     */
    int screenState;

    /**
     * Appended to the SMS connection address built in ensureConnections.
     */
    long connectionId = 13239317L;

    /**
     * the SMS and internal connections
     */
    private Connection smsConnection = null;
    /**
     * Its null check in ensureConnections decides whether both connections still need to be
     * created.
     */
    private Connection internalConnection;

    /**
     * a marker that received data is pending
     */
    boolean hasPendingData;

    /**
     * Set when the import-failure form is shown; the next pass through setScreenState(1) with data
     * to present clears it and shows gameCanvas without the alert.
     */
    boolean waitingReply;

    /**
     * Created lazily on the first nameItemCommand and reused afterwards.
     */
    public TextBox nameBox;

    /**
     * Instantiates this application
     */
    public RegistrationMidlet() {
        // Replaces the field's default about text; startApp appends this text, followed by the
        // MIDlet-Version property, to infoForm.
        aboutText = "\n(c) 2003\nAcme Games &\nNorthwind Phones\n\ndeveloped by\nAcme Games"
                + "\n\nwww.acmegames.example\n\nVersion: ";
        // Must be set before loadAllRecords, which rejects a stored identity record whose
        // non-empty app id differs from this one.
        setAppId("YOUR_APP_ID");
    }

    /**
     * Checked by checkStartup; while it returns true, the pending-nick branch there is not taken.
     */
    public final boolean isSupported() {
        return true;
    }

    /**
     * Gate for tryEnableItem; returning true lets any index within enabledFlags be enabled.
     */
    public boolean canUseSlot(int index) {
        return true;
    }

    /**
     * Decides whether the nick box gets okCommand and whether runRegistration may upload.
     */
    public boolean hasLocalCommand() {
        return true;
    }

    /**
     * Encodes each char as two big-endian bytes, high byte first, so 'A' (0x0041) becomes 0x00
     * 0x41; registerNickname hex-encodes the result for the nick parameter.
     */
    public byte[] toUtf16Bytes(String value) {
        char chars[] = value.toCharArray();
        byte bytes[] = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            bytes[i * 2 + 0] = (byte) (chars[i] >> 8 & 255);
            bytes[i * 2 + 1] = (byte) (chars[i] & 255);
        }

        return bytes;
    }

    /**
     * Emits two lowercase hex digits per byte, high nibble first, so {0x0A, 0xFF} gives "0aff";
     * masking before the shift keeps negative bytes from sign-extending into the digit.
     */
    public String toHex(byte[] value) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < value.length; i++) {
            stringBuffer.append(Integer.toHexString((value[i] & 0xf0) >> 4));
            stringBuffer.append(Integer.toHexString(value[i] & 0xf));
        }

        return stringBuffer.toString();
    }

    /**
     * Performs a GET on the URL and returns the whole body decoded with the platform default
     * charset; stream and connection are closed in finally, and any IOException reaches the
     * caller.
     */
    private final String fetchUrl(String value) throws IOException {
        System.out.println(value);
        InputStream dataInput = null;
        HttpConnection httpConnection = null;
        try {
            httpConnection = (HttpConnection) Connector.open(value);
            dataInput = ((InputConnection) httpConnection).openInputStream();
            httpConnection.getType();
            int i = (int) httpConnection.getLength();
            String str;
            // Without a content length (getLength gives -1) the body is read byte by byte until
            // end of stream; otherwise exactly that many bytes are read, and readFully throws if
            // the stream ends early.
            if (i <= 0) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int j;
                while ((j = dataInput.read()) != -1)
                    byteArrayOutputStream.write(j);
                str = new String(byteArrayOutputStream.toByteArray());
            } else {
                byte buffer[] = new byte[i];
                new DataInputStream(dataInput).readFully(buffer);
                str = new String(buffer);
            }
            return str;
        } finally {
            if (dataInput != null)
                dataInput.close();
            if (httpConnection != null)
                httpConnection.close();
        }
    }

    /**
     * Reads four bytes big-endian from offset, e.g. 00 00 01 02 gives 258; masking with 0xff stops
     * negative bytes from sign-extending.
     */
    private int readInt32(byte value[], int offset) {
        return (value[offset] & 0xff) << 24 | (value[offset + 1] & 0xff) << 16
                | (value[offset + 2] & 0xff) << 8 | (value[offset + 3] & 0xff);
    }

    /**
     * Decodes len big-endian UTF-16 chars starting at offset and skips every char whose two bytes
     * are both zero, wherever it occurs, so a zero-padded fixed-width field yields just its text.
     */
    private String readUtf16(byte value[], int offset, int len) {
        String result = "";
        for (int index = 0; index < len; index++) {
            if ((value[index * 2 + offset] | value[index * 2 + offset + 1]) != 0) {
                result = new StringBuffer()
                        .append(result)
                        .append(
                                (char) (((value[index * 2 + offset] & 0xff) << 8) + (value[index
                                        * 2 + offset + 1] & 0xff))).toString();
            }
        }

        return result;
    }

    /**
     * Turns each pair of hex digits into one byte by subtracting '0', or 55 for letters, so "0A1F"
     * gives {10, 31}; it expects uppercase letters, and a trailing odd digit is ignored.
     */
    private byte[] hexToBytes(String value) {
        byte tmp[] = value.getBytes();
        byte result[] = new byte[tmp.length / 2];
        for (int i = 0; i < result.length; i++) {
            int val1 = tmp[i * 2] - 48;
            if (val1 > 9)//10 = A =ASCII 65
                val1 = tmp[i * 2] - 55;
            int val2 = tmp[i * 2 + 1] - 48;
            if (val2 > 9)
                val2 = tmp[i * 2 + 1] - 55;
            result[i] = (byte) (val1 << 4 | val2);
        }

        return result;
    }

    /**
     * Registers the current nick with the server and uploads value, looping through the nick
     * dialog until the server accepts the nick or the user backs out. Returns true only when the
     * upload reply parses as status 0 with a counter and three ranked entries, which then replace
     * the local nick list.
     */
    public final boolean registerNickname(int value) {
        StringBuffer buffer;
        try {
            String imei = System.getProperty("com.siemens.IMEI");
            // Returns false before any network or screen work when the IMEI property is absent.
            if (imei == null)
                return false;
            // Shows string 127 while each request runs; it is set as current again on each loop
            // pass because the nick dialog replaces it.
            Form waitForm = new Form("Info");
            waitForm.append(getString(127));
            while (true) {
                Display.getDisplay(this).setCurrent(waitForm);
                try {
                    Thread.currentThread();
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                buffer = new StringBuffer(SERVER_URL);
                buffer.append("user.asp?imei=");
                // The first character of the IMEI property is dropped before sending.
                buffer.append(imei.substring(1));
                buffer.append("&nick=");
                // The nick goes out as uppercase hex of its UTF-16 bytes, e.g. "Bo" becomes
                // 0042006F; the score request below sends the same bytes without upper-casing.
                buffer.append(toHex(toUtf16Bytes(getNick())).toUpperCase());
                buffer.append("&appid=");
                buffer.append(appId);
                buffer.append("&mnc=");
                buffer.append(System.getProperty("com.siemens.MNC"));
                buffer.append("&mcc=");
                buffer.append(System.getProperty("com.siemens.MCC"));

                String reply = fetchUrl(buffer.toString());
                // Either reply means the nick is usable, so the score upload follows in the same
                // pass.
                if (reply.startsWith("exists")
                        || reply.startsWith("registration successful")) {
                    // value is masked with xorKey, then its four bytes are sent big-endian as
                    // eight hex digits.
                    value ^= xorKey;
                    buffer = new StringBuffer(SERVER_URL);
                    buffer.append("hs.asp?imei=");
                    buffer.append(imei.substring(1));
                    buffer.append("&nick=");
                    buffer.append(toHex(toUtf16Bytes(getNick())));
                    buffer.append("&appid=");
                    buffer.append(appId);
                    buffer.append("&hs=");
                    buffer.append(toHex(new byte[] {
                            (byte) (value >> 24 & 255),
                            (byte) (value >> 16 & 255),
                            (byte) (value >> 8 & 255), (byte) (value & 255) }));

                    reply = fetchUrl(buffer.toString());
                    byte result[] = hexToBytes(reply);
                    // The decoded reply needs at least 89 bytes: byte 0 is the status and must be
                    // 0, bytes 1 to 4 the counter, then three 28-byte entries at 5, 33 and 61,
                    // each a 12-char UTF-16 nick followed by a 4-byte value at 29, 57 and 85.
                    if (reply.length() > 0 && result.length >= 5 + 28 * 3
                            && result[0] == 0) {
                        // Clearing first leaves only the server's three entries, ordered by
                        // insertNick, and also resets lastUpdate to now.
                        resetNickList();
                        setCounter(readInt32(result, 1));
                        for (int i = 0; i < 3; i++)
                            insertNick(readInt32(result, 29 + 28 * i), readUtf16(
                                    result, 5 + 28 * i, 12));
                        return true;
                    }
                    // A short reply or a non-zero status ends with false; the nick dialog is not
                    // shown again.
                    return false;
                }
                // The server proposes a nick: the hex after the 16-char prefix and one more
                // character is decoded as UTF-16 and becomes the current nick, and string 128
                // replaces the reply as the dialog message.
                if (reply.startsWith("alternative nick")) {
                    byte nickBytes[] = hexToBytes(reply.substring(17));
                    reply = getString(128);
                    setNick(readUtf16(nickBytes, 0, nickBytes.length / 2));
                }
                // leaving the dialog with back ends the loop, and nothing is sent
                if (!showNickDialog(new Alert("Nickname", reply, null, null)))
                    break;
            }
        } catch (Exception exception) {
            // Any exception while connecting, reading or decoding yields false.
            return false;
        }
        // Reached only when the user leaves the nick dialog with back.
        return false;
    }

    /**
     * Returns and clears pendingNick, so each message is handed out once; runRegistration calls it
     * before uploading to drop any stale value and again afterwards, treating a non-null result as
     * a message to show.
     */
    public String takePendingNick() {
        String nick = pendingNick;
        pendingNick = null;
        return nick;
    }

    public void trackCommandType(Command command, Displayable source) {
        if (command.getCommandType() == Command.OK)
            lastCommandType = 1;
        else if (command.getCommandType() == Command.BACK)
            lastCommandType = 2;
    }

    /**
     * Reads a string table: an int locale count, then per locale a UTF name and an int absolute
     * offset of its strings. The first locale whose name prefixes the device locale is chosen, or
     * the last one; then come an int string count, an int highest index, and index/UTF pairs.
     * Errors are swallowed and the stream is always closed.
     */
    public void loadLocalizedStrings(DataInputStream input) {
        try {
            String prop = System.getProperty("microedition.locale");
            if (prop == null)
                prop = "";
            int numLocal = input.readInt();
            int count = 0;
            int index = 4;
            int len = 0;
            do {
                String locName = input.readUTF();
                len = input.readInt();
                // Tracks bytes consumed: 4 for the count, then per entry 4 for the offset, 2 for
                // the UTF length prefix and one per name char; e.g. entries "en" then "de" bring
                // index to 12 and then 20.
                index += 4 + locName.length() + 2;
                // Stops at a matching locale or after the last entry, so the last locale acts as
                // the fallback; an empty name matches any device locale.
                if ((++count >= numLocal) || (prop.startsWith(locName)))
                    break;
            } while (true);
            // Moves from the position reached to the chosen locale's absolute offset, e.g. offset
            // 100 after consuming 20 bytes skips 80.
            input.skip(len - index);
            int numStrings = input.readInt();
            int maxCode = input.readInt(); // max
            // Grows strings to the highest index plus one while keeping existing entries, so a
            // later table only overwrites the indexes it contains.
            if (maxCode > strings.length - 1) {
                String tmp[] = strings;
                strings = new String[maxCode + 1];
                System.arraycopy(tmp, 0, strings, 0, tmp.length);
            }
            for (int i = 0; i < numStrings; i++) {
                int index2 = input.readInt();
                strings[index2] = input.readUTF();
            }
        } catch (Exception exception) {
        }
        try {
            input.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Loads the table on first use while strings is empty; an index the table does not define
     * returns null, which checkTimeLimit relies on for index 98.
     */
    public String getString(int index) {
        if (strings.length == 0)
            loadLocalizedStrings(new DataInputStream(getClass()
                    .getResourceAsStream("/sr.ini")));
        return strings[index];
    }

    /**
     * Reloads the strings on each call, reads the records only on the first one (nicks stays null
     * until setupNickScreen runs inside loadAllRecords) and reopens /res.raw.
     */
    public void initResources() {
        loadLocalizedStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
        if (nicks == null)
            loadAllRecords();
        loadResource(this, "/res.raw");
    }

    /**
     * Sets the flag when index lies within enabledFlags and canUseSlot allows it; indexes above 0
     * are saved at once, while index 0 is saved by checkAttempts after it resets attemptsLeft.
     */
    public boolean tryEnableItem(int index) {
        if (index >= enabledFlags.length)
            return false;
        if (canUseSlot(index)) {
            enabledFlags[index] = 1;
            if (index > 0)
                saveIdentity();
            return true;
        }
        return false;
    }

    /**
     * A null value deletes the key; with save true the whole table is rewritten to the third
     * record store at once.
     */
    public void putSetting(String key, String value, boolean save) {
        if (value == null)
            settings.remove(key);
        else
            settings.put(key, value);
        if (save)
            saveSettings();
    }

    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * Stores the bytes under "_" plus the number, e.g. key 3 becomes "_3"; getBinarySetting
     * truncates each char back to a byte to reverse it.
     */
    public void putBinarySetting(int key, byte value[], boolean save) {
        // One char a byte, so that any bytes come back unchanged.
        char chars[] = new char[value.length];
        for (int i = 0; i < value.length; i++)
            chars[i] = (char) (value[i] & 0xff);
        putSetting(new StringBuffer().append("_").append(key).toString(), new String(chars), save);
    }

    public byte[] getBinarySetting(int key) {
        String tmp = (String) settings.get(new StringBuffer().append("_").append(key).toString());
        if (tmp != null) {
            byte bytes[] = new byte[tmp.length()];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) tmp.charAt(i);
            return bytes;
        }
        return null;
    }

    /**
     * Opens an existing store without creating it, reads the record at the highest ID ever issued
     * (getNextRecordID minus one), closes the store and unmasks the bytes with xorBytes. Returns
     * null when the store is missing or empty or reading fails.
     */
    public DataInputStream openRecordInput(String name) {
        try {
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore.getNumRecords() > 0) {
                byte buf[] = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                recordStore.closeRecordStore();
                xorBytes(buf);
                return new DataInputStream(new ByteArrayInputStream(buf));
            } else
                recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return null;
    }

    /**
     * Loads the identity, the nick list and the settings
     */
    public void loadAllRecords() {
        // Starts at 1, so flags and nick list are wiped unless the identity record is read, its
        // app id is accepted, and its IMEI matches the current one or no IMEI property exists.
        int reset = 1;
        RecordStore recordStore = null;
        // Clears the nick, builds the nick box and allocates an empty nick list, so the reads
        // below have arrays to fill.
        setupNickScreen();

        // check enabled flags
        DataInputStream input = null;
        try {
            input = openRecordInput(recordNames[0]);
            if (input != null) {
                String cur = input.readUTF();
                // A stored non-empty app id differing from appId aborts the read, leaving reset at
                // 1.
                if (cur.length() > 0 && !cur.equals(appId))
                    throw new IOException();
                String imei = input.readUTF();
                String currentIMEI = System.getProperty("com.siemens.IMEI");
                if (currentIMEI == null)
                    reset = 0;
                else if (imei.equals(currentIMEI))
                    reset = 0;
                // Fills exactly enabledFlags.length bytes, matching what saveIdentity writes, so
                // the array length must not change between versions of stored data.
                input.readFully(enabledFlags);
                attemptsLeft = input.readInt();
            }
        } catch (Exception exception) {
        }
        try {
            // Fields are read in exactly the order saveNickList writes them; if reading fails
            // midway, whatever was read up to that point stays.
            input = openRecordInput(recordNames[1]);
            if (input != null) {
                // The record keeps lastUpdate in whole seconds; multiplying by 1000 restores
                // milliseconds without the sub-second part.
                lastUpdate = input.readInt() * 1000L;
                entryCount = input.readInt();
                maxK = input.readInt();
                counter = input.readInt();

                for (int i = 0; i < entryCount; i++) {
                    nicks[i] = input.readUTF();
                    nickValues[i] = input.readInt();
                }

                listFlag = input.readBoolean();
                nick = input.readUTF();
            }

        } catch (Exception exception) {
        }
        try {
            input = openRecordInput(recordNames[2]);
            if (input != null) {
                // Pairs are merged into settings, so keys already present in memory but absent
                // from the record remain.
                int numKeys = input.readInt();
                for (int i = 0; i < numKeys; i++)
                    settings.put(input.readUTF(), input.readUTF());
            }
        } catch (Exception exception) {
        }
        // The reset rewrites the identity and nick-list records, so the next start finds a
        // matching identity; settings are kept.
        if (reset != 0) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception1) {
            }
            resetNickList();
            for (int i = 0; i < enabledFlags.length; i++)
                enabledFlags[i] = 0;
            saveIdentity();
            saveNickList();
        }
    }

    /**
     * Masks bytes in place with xorBytes, so the caller's array is changed. The store keeps one
     * record, added when empty and otherwise overwritten at the last issued ID; saveFailed
     * reflects only the latest call and is read by checkStartup.
     */
    public void saveRecord(String name, byte bytes[]) {
        RecordStore recordStore = null;
        try {
            xorBytes(bytes);
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0)
                recordStore.addRecord(bytes, 0, bytes.length);
            else
                recordStore.setRecord(recordStore.getNextRecordID() - 1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
            saveFailed = false;
        } catch (Exception e) {
            saveFailed = true;
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (RecordStoreException recordStoreException) {
            }
        }
    }

    /**
     * Writes app id, IMEI (empty when absent), enabledFlags and attemptsLeft, the layout
     * loadAllRecords reads back; an empty stored app id is accepted there for any appId.
     */
    public void saveIdentity() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteArrayOutputStream);
            output.writeUTF(appId != null ? appId : "");
            String IMEI = System.getProperty("com.siemens.IMEI");
            output.writeUTF(IMEI != null ? IMEI : "");
            output.write(enabledFlags);
            output.writeInt(attemptsLeft);
            saveRecord(recordNames[0], byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
        }
    }

    /**
     * Layout: lastUpdate in seconds, entryCount, maxK, counter, entryCount nick/value pairs,
     * listFlag and nick; a null entry in nicks makes writeUTF throw, and then nothing is saved.
     */
    public void saveNickList() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt((int) (lastUpdate / 1000L));
            dataOutputStream.writeInt(entryCount);
            dataOutputStream.writeInt(maxK);
            dataOutputStream.writeInt(counter);
            for (int i = 0; i < entryCount; i++) {
                dataOutputStream.writeUTF(nicks[i]);
                dataOutputStream.writeInt(nickValues[i]);
            }
            dataOutputStream.writeBoolean(listFlag);
            dataOutputStream.writeUTF(nick != null ? nick : "");
            saveRecord(recordNames[1], byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
        }
    }

    /**
     * Writes the count and then each key followed by its value, relying on keys() and elements()
     * walking the table in the same order so each pair stays together.
     */
    public void saveSettings() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration elements = settings.elements();
                while (keys.hasMoreElements()) {
                    dataOutputStream.writeUTF((String) keys.nextElement());
                    dataOutputStream.writeUTF((String) elements.nextElement());
                }
            }
            saveRecord(recordNames[2], byteArrayOutputStream.toByteArray());
        } catch (Exception exception) {
        }
    }

    /**
     * Each byte is XORed with the key byte at i modulo the key length and with the low eight bits
     * of i, so applying it twice restores the data, which lets saveRecord and openRecordInput
     * share it. keyBytes is derived from keySeed on the first call, after which keySeed is
     * dropped.
     */
    private final void xorBytes(byte value[]) {
        if (keySeed != null) {
            keyBytes = keySeed.getBytes();
            keySeed = null;
        }
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) ((value[i]) ^ keyBytes[i % keyBytes.length] ^ i);
        }
    }

    /**
     * With no uploads left it tries to re-enable item 0 and on success grants 10 more and saves;
     * it returns false only when that enabling fails.
     */
    boolean checkAttempts() {
        if (attemptsLeft == 0) {
            if (!tryEnableItem(0))
                return false;
            attemptsLeft = 10;
            saveIdentity();
        }
        return true;
    }

    /**
     * Saved at once so the count survives a restart.
     */
    void decrementAttempts() {
        attemptsLeft--;
        saveIdentity();
    }

    public final void setAppId(String id) {
        appId = id;
    }

    /**
     * While true, runRegistration always asks for a nick before storing the value.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Shows an alert
     * 
     * @param message
     */
    public void showMessage(String message) {
        // Titled with string 25 and shown for up to 60 seconds, after which the display returns to
        // the previously current screen.
        alert = new Alert(getString(25), message, null, null);
        alert.setTimeout(60000);
        Display.getDisplay(this).setCurrent(alert);
    }

    /**
     * Checks the time limit
     */
    public boolean checkTimeLimit() {
        // No string 98 means no limit; otherwise it is a number of days, and a non-numeric value
        // throws. Each call stores now and an accumulated total in the TS record, and returns
        // false when the time stored by the previous call lies in the future or more than that
        // many days back, e.g. days 30 and 31 days back give 2,678,400,000 ms against a limit of
        // 2,592,000,000.
        String limit = getString(98);
        if (limit == null)
            return true;
        int days = Integer.parseInt(limit);
        long now = System.currentTimeMillis();
        long start = now;
        long elapsed = 0L;
        DataInputStream dataInputStream = openRecordInput(TIME_RECORD);
        try {
            if (dataInputStream != null) {
                start = dataInputStream.readLong();
                elapsed = dataInputStream.readLong();
            }
        } catch (Exception e) {
            start = now;
        }
        // Negative differences count as zero, so a clock set back does not reduce the stored
        // total.
        elapsed += Math.max(0L, now - start);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(now);
            dataOutputStream.writeLong(elapsed);
        } catch (Exception exception) {
        }
        saveRecord(TIME_RECORD, byteArrayOutputStream.toByteArray());
        if (start > now || (now - start) > (1000L * 60 * 60 * 24 * days))
            return false;
        return true;
    }

    /**
     * Checks platform, time limit and storage; shows a warning and returns
     * false if one of them fails
     */
    public boolean checkStartup(Canvas canvas) {
        display = Display.getDisplay(this);
        String reason = null;
        // Only the first failing check supplies the reason, in this order: platform, isSupported,
        // time limit, then the outcome of the last record save.
        if (!isSupportedPlatform(canvas))
            reason = new StringBuffer().append(getString(15))
                    .append(" ").append(getString(17)).toString();
        else if (!isSupported()) {
            if ((reason = takePendingNick()) == null)
                reason = new StringBuffer().append(getString(16))
                        .append(" ").append(getString(17)).toString();
        } else if (!checkTimeLimit())
            reason = getString(99);
        else if (saveFailed)
            reason = getString(26);
        // Created before the result is known so the warning form can offer it; initApp later
        // replaces it with a BACK-type command with the same label.
        exitCommand = new Command(getString(9), Command.CANCEL, 10);
        if (reason != null) {
            // When a Form is already showing, no new warning is pushed, but false is still
            // returned.
            if (!(display.getCurrent() instanceof Form)) {
                Form warning = new Form(getString(14));
                warning.append(reason);
                warning.setCommandListener(this);
                warning.addCommand(exitCommand);
                display.setCurrent(warning);
            }
            return false;
        }
        return true;
    }

    /**
     * Reads a resource file and returns its bytes
     * 
     * @return the resource bytes
     */
    public static byte[] readResourceBytes(Object owner, String resName) {
        // The resource starts with a 4-byte big-endian length followed by that many bytes, which
        // are returned without the length; Throwable is caught, so a missing resource or an
        // allocation failure for a large length both yield null.
        try {
            DataInputStream input = new DataInputStream(owner.getClass()
                    .getResourceAsStream(resName));
            int i = input.readInt();
            System.gc();
            byte bytes[] = new byte[i];
            input.readFully(bytes);
            input.close();
            return bytes;
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Reads a resource file into a preallocated byte array
     * 
     * @param bytes
     *            the preallocated byte array
     */
    public static void readResourceInto(Object owner, String resName,
            byte bytes[]) {
        // Reads at most bytes.length bytes after the length header in a single read call, which
        // may deliver fewer; bytes not read keep their previous content.
        DataInputStream input = new DataInputStream(owner.getClass()
                .getResourceAsStream(resName));
        try {
            input.read(bytes, 0, Math.min(input.readInt(), bytes.length));
            input.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Loads a resource file
     */
    public static void loadResource(Object resourceOwner, String resName) {
        // Any earlier resource is released first; owner and name are kept so findResourceStream
        // can reopen the file when its bytes are not held in memory.
        releaseResources();
        RegistrationMidlet.resourceOwner = resourceOwner;
        resourceName = resName;
        if (resourcesEnabled)
            resourceData = readResourceBytes(resourceOwner, resName);
    }

    /**
     * Removes a previous loaded resource file
     */
    public static void releaseResources() {
        // Drops the in-memory copy and the record index and closes the resource record store when
        // one is set.
        resourceData = null;
        recordIndex = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        System.gc();
    }

    /**
     * Returns the stream for the specified resource
     * 
     * @param resId
     *            the resource identifier
     */
    public static InputStream findResourceStream(int resId) {
        // Layout after the 4-byte length: a count byte, count directory entries of 10 bytes (id,
        // flag, 4-byte offset, 4-byte length), then the data, with offsets counted from the end of
        // the directory. Returns the stream at the chunk's first byte after setting resourceLength
        // and currentFlag, or null when the id is absent or reading fails.
        DataInputStream input;
        try {
            if (resourceData != null) {
                input = new DataInputStream(new ByteArrayInputStream(
                        resourceData));
            } else {
                if (recordStore != null) {
                    // recordIndex holds triples of id, flag and record ID, one byte each, searched
                    // in steps of 3.
                    int index = 0;
                    while ((recordIndex[index] & 0xff) != resId
                            && index < recordIndex.length) {
                        index += 3;
                    }
                    if (index >= recordIndex.length)
                        return null;
                    currentFlag = recordIndex[index + 1] & 0xff;
                    return new DataInputStream(new ByteArrayInputStream(
                            recordStore.getRecord(recordIndex[index + 2] & 0xff)));
                }
                input = new DataInputStream(resourceOwner.getClass()
                        .getResourceAsStream(resourceName));
                // Skips the 4-byte length header, which the in-memory copy in resourceData lacks.
                input.skip(4);
            }
            int resCount = input.read();
            int index = 0;
            int currentResId, flag, offset, len;
            do {
                currentResId = input.readByte() & 0xff;
                flag = input.readByte() & 0xff;
                offset = input.readInt();
                len = input.readInt();
            } while (++index < resCount && resId != currentResId);
            if (resId != currentResId)
                return null;
            // Skips the directory entries not yet read plus the offset; e.g. 3 entries with a
            // match at the second leave index 2, so 10 + offset bytes are skipped.
            input.skip((resCount - index) * 10 + offset);
            resourceLength = len;
            currentFlag = flag;
        } catch (Exception e) {
            return null;
        }
        return input;
    }

    /**
     * Reads a resource chunk by id
     * 
     * @param resId
     *            the resource identifier
     */
    public static byte[] readResourceById(int resId) {
        // Tries the record store, then the in-memory copy, then the stream from
        // findResourceStream, and returns a new array with the chunk, or null when the id is
        // missing or anything fails.
        try {
            if (recordStore != null) {
                int index = 0;
                while ((recordIndex[index] & 0xff) != resId
                        && index < recordIndex.length) {
                    index += 3;
                }
                if (index >= recordIndex.length)
                    return null;
                currentFlag = recordIndex[index + 1] & 0xff;
                return recordStore.getRecord(recordIndex[index + 2] & 0xff);
            }
            if (resourceData != null) {
                byte resCount = resourceData[0];
                int index = 0;
                int i = 1;
                int currentResId, flag, offset, len;
                do {
                    currentResId = resourceData[i] & 0xff;
                    flag = resourceData[i + 1] & 0xff;
                    offset = (resourceData[i + 2] & 0xff) << 24
                            | (resourceData[i + 3] & 0xff) << 16
                            | (resourceData[i + 4] & 0xff) << 8
                            | (resourceData[i + 5] & 0xff);
                    len = (resourceData[i + 6] & 0xff) << 24
                            | (resourceData[i + 7] & 0xff) << 16
                            | (resourceData[i + 8] & 0xff) << 8
                            | (resourceData[i + 9] & 0xff);
                    i += 10;
                } while (++index < resCount && resId != currentResId);
                if (resId != currentResId)
                    return null;
                currentFlag = flag;
                byte bytes[] = new byte[len];
                // The data starts after the whole directory plus the offset; e.g. 3 entries and a
                // match at the first leave i at 11 and index 1, so copying starts at 11 + 20 +
                // offset, i.e. 1 + 30 + offset.
                System.arraycopy(resourceData, i + (resCount - index) * 10
                        + offset, bytes, 0, len);
                return bytes;
            }
            // Reached when neither a store nor an in-memory copy is present; findResourceStream
            // sets resourceLength, which sizes the array.
            DataInputStream i = (DataInputStream) findResourceStream(resId);
            byte bytes[] = new byte[resourceLength];
            i.readFully(bytes);
            i.close();
            return bytes;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Advances a 64-bit linear congruential state kept in startTime and scales bits 16 to 31 into
     * 0 to maxValue - 1; e.g. those bits at 32768 and maxValue 10 give 32768 * 10 / 65536 = 5.
     */
    public static int nextRandom(int maxValue) {
        startTime = startTime * 1091289595L + 2542161L & 0xffffffffffffffffL;
        return (int) ((startTime >> 16 & 0xffffL) * maxValue / 65536L);
    }

    /**
     * Reads chars until end of stream or a carriage return, which is consumed, and drops line
     * feeds. A char 0 or 1 combines with the next char into a 9-bit code, e.g. 1 then 0x41 gives
     * 0x141, and 0 then 13 puts a carriage return into the line instead of ending it.
     */
    public static String readLine(InputStreamReader reader) throws IOException {
        StringBuffer line = new StringBuffer();
        int i = reader.read();
        while ((i != -1) && i != 0x0D) {
            if (i != 0x0A) {
                if (i == 0 || i == 1)
                    i = (i & 1) << 8 | reader.read();
                line.append(new String(new char[] { (char) i }));
            }
            i = reader.read();
        }
        return line.toString();
    }

    /**
     * Sets up the nick name text box and its commands
     */
    public void setupNickScreen() {
        // Builds a 12-char nick box with okCommand when hasLocalCommand allows it, cancelCommand
        // and backCommand, all routed to commandAction, then empties the nick list; loadAllRecords
        // calls this before reading, so a stored nick replaces the cleared one.
        nick = "";
        nickBox = new TextBox(getString(18), nick,
                12, 0);
        if (hasLocalCommand()) {
            okCommand = new Command(getString(20), Command.OK, 0);
            nickBox.addCommand(okCommand);
        }
        cancelCommand = new Command(getString(21),
                Command.OK, 0);
        backCommand = new Command(getString(22), Command.BACK, 0);
        nickBox.addCommand(cancelCommand);
        nickBox.addCommand(backCommand);
        nickBox.setCommandListener(this);
        resetNickList();
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String value) {
        nick = value;
    }

    public void setCounter(int value) {
        counter = value;
    }

    /**
     * the highest value passed so far
     */
    public int maxK;

    /**
     * the last update of the nicklist
     */
    public long lastUpdate;

    /**
     * the nick name list
     */
    public String nicks[];

    /**
     * the values of the nick list
     */
    public int nickValues[];

    /**
     * the count of entries in the nick list
     */
    public int entryCount;

    /**
     * the counter received from the server
     */
    public int counter;

    /**
     * the uploads left before item 0 must be enabled again
     */
    int attemptsLeft;

    /**
     * Resets the nick list
     */
    public void resetNickList() {
        // Arrays are sized from maxEntries, so a change to maxEntries takes effect only on the
        // next reset; lastUpdate becomes now.
        nicks = new String[maxEntries];
        nickValues = new int[maxEntries];
        entryCount = 0;
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Records only a strictly higher value and then clears listFlag, marking the new best as not
     * yet uploaded; runRegistration sets the flag again after a successful upload.
     */
    public final boolean updateMaxK(int newK) {
        if (newK > maxK) {
            maxK = newK;
            listFlag = false;
            return true;
        }
        return false;
    }

    /**
     * Pops up a nick name dialog
     * 
     * @param alert
     * @return false if the dialog was left with back
     */
    public boolean showNickDialog(Alert alert) {
        // Fills the box with the current nick, shows the optional alert first and then the box,
        // and polls every 250 ms until handleNickCommand sets a result; 1 and 2 return true, 3
        // returns false. display must already be assigned by checkStartup.
        dialogResult = 0;
        nickBox.setString(nick != null ? nick : "");
        if (alert != null)
            display.setCurrent(alert, nickBox);
        else
            display.setCurrent(nickBox);
        try {
            while (dialogResult == 0) {
                Thread.currentThread();
                Thread.sleep(250L);
            }
            return dialogResult < 3;
        } catch (Exception e) {
        }
        // An interrupted wait counts the same as leaving with back.
        return false;
    }

    /**
     * Both OK-type commands keep at most 12 chars of the box; a name shorter than 3 chars shows
     * string 23 and leaves dialogResult at 0, so the dialog keeps waiting. Commands unrelated to
     * the nick box only update lastCommandType.
     */
    public void handleNickCommand(Command cmd, Displayable source) {
        if (cmd == okCommand || cmd == cancelCommand) {
            nick = truncateNick(nickBox.getString());
            if (nick.length() < 3)
                display.setCurrent(new Alert("Info", getString(23),
                        null, null));
            else if (cmd == cancelCommand) {
                dialogResult = 2;
            } else
                dialogResult = 1;
        } else if (cmd == backCommand) {
            dialogResult = 3;
        } else if (cmd == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception exception2) {
            }
        } else
            trackCommandType(cmd, source);
    }

    /**
     * Keeps the first 12 chars, the same limit as the nick box and the 12-char nick fields of the
     * server reply.
     */
    public String truncateNick(String name) {
        if (name.length() > 12)
            name = name.substring(0, 12);
        return name;
    }

    /**
     * Records rank as a possible new best, asks for a nick, inserts rank with it locally and
     * uploads it when okCommand was chosen. Returns false when the dialog was left with back or no
     * attempt could be granted, otherwise true unless the upload failed; a successful upload
     * replaces the list, including the entry just inserted, with the server's entries.
     */
    public final boolean runRegistration(int rank) {
        updateMaxK(rank);
        if (isActive() && !showNickDialog(null))
            return false;
        takePendingNick();
        insertNick(rank, nick);
        boolean updated = true;
        // dialogResult 2 from cancelCommand skips the upload and keeps updated true.
        if (hasLocalCommand() && dialogResult == 1) {
            if (!checkAttempts())
                return false;
            updated = registerNickname(rank);
            String message = takePendingNick();
            // With no pending message, success sets listFlag and uses one attempt, while failure
            // shows string 124.
            if (message == null) {
                if (updated) {
                    listFlag = true;
                    decrementAttempts();
                } else
                    message = getString(124);
            }
            if (message != null)
                showMessage(message);
        }
        saveNickList();
        return updated;
    }

    /**
     * Inserts a nick name into the nick list
     * 
     * @param value
     * @param name
     * @return false if the value does not fit into the list
     */
    public boolean insertNick(int value, String name) {
        // Keeps the list sorted by value, highest first, with an equal value placed after existing
        // ones; a full list drops its last entry, and a value not above any of maxEntries entries
        // is rejected. E.g. with 5 entries 90,70,50,30,10, inserting 60 stops at index 2 and gives
        // 90,70,60,50,30.
        int targetIndex = 0;
        while ((targetIndex < entryCount)
                && (value <= nickValues[targetIndex]))
            targetIndex++;
        if (targetIndex == maxEntries)
            return false;
        if (entryCount < maxEntries)
            entryCount++;
        for (int j = entryCount - 1; j > targetIndex; j--) {
            nicks[j] = nicks[j - 1];
            nickValues[j] = nickValues[j - 1];
        }
        nickValues[targetIndex] = value;
        nicks[targetIndex] = name;
        return true;
    }

    /**
     * Only affects the menu built by a later initApp that constructs the commands.
     */
    public void markQuit() {
        quitRequested = true;
    }

    public void switchScreen(int screen) {
        // Creates a new MainScreen on each call and stops it at once; that instance is shown only
        // for screen 2, where startGame runs on it. Screen 1 installs mainMenu on mainCanvas and
        // drops menuScreen.
        MainScreen additional = createSubCanvas();
        additional.stop();
        if (menuScreen != null)
            menuScreen.stop();
        lastScreen = screen;
        switch (screen) {
        case STATE_START:
            display.setCurrent(menuScreen);
            menuScreen.start();
            break;
        case SCREEN_1:
            mainCanvas.setCommands(mainMenu);
            mainCanvas.showMenu();
            menuScreen = null;
            display.setCurrent(mainCanvas);
            break;
        case SCREEN_2:
            mainMenu[0] = registerCommand;
            display.setCurrent(additional);
            additional.startGame();
            break;
        case SCREEN_3:
            display.setCurrent(mainCanvas);
            mainCanvas.showAbout();
            break;
        case SCREEN_4:
            display.setCurrent(mainCanvas);
            mainCanvas.showHelp();
            break;
        case SCREEN_6:
            mainCanvas.setCommands(subMenu);
            display.setCurrent(mainCanvas);
            mainCanvas.showMenu();
            break;
        default:
            break;
        }
    }

    public void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Prepares mainCanvas against menuScreen on the worker thread and moves to the main menu only
     * if menuScreen is still showing when that finishes.
     */
    public void run() {
        mainCanvas.prepare(menuScreen);
        if (display.getCurrent() == menuScreen)
            setScreenState(1);
    }

    /**
     * Performs a common command action
     * 
     * @param cmd
     * @param source
     */
    public void dispatchCommand(Command cmd, Displayable source) {
        // Maps screen-changing commands to setScreenState and then passes every command except
        // exitCommand to handleNickCommand, which only records the type of commands not tied to
        // the nick box.
        if (cmd == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
            return;
        } else if (cmd == startCommand) {
            // startCommand resets the game before entering state 2, while registerCommand enters
            // it without a reset.
            mainCanvas.resetGame();
            setScreenState(2);
        } else if (cmd == registerCommand) {
            setScreenState(2);
        } else if (cmd == backToMenuCommand) {
            setScreenState(1);
        } else if (cmd == newCommand) {
            setScreenState(6);
        } else if (cmd == helpCommand) {
            setScreenState(4);
        } else if (cmd == aboutCommand) {
            setScreenState(3);
        }
        handleNickCommand(cmd, source);
    }

    void setSoundOn(boolean flag) {
        soundOn = flag;
        // Turning sound off also stops any playing sound on mainCanvas, so mainCanvas must exist.
        if (!flag)
            mainCanvas.stopSound();
    }

    void setVibrateOn(boolean flag) {
        vibrateOn = flag;
    }

    void setBacklightOn(boolean flag) {
        backlightOn = flag;
        if (flag)
            mainCanvas.setLight(0, 99);
        else
            mainCanvas.setLight(0, 0);
    }

    /**
     * On a repeat call, when mainCanvas exists, it reloads resources and returns to lastScreen;
     * the first call creates the canvases, checks startup, builds commands and menus and applies
     * the saved cfg flags. Any exception is shown in an error alert.
     */
    public void initApp() {
        try {
            initResources();
            if (mainCanvas != null) {
                setScreenState(lastScreen);
                return;
            }

            mainCanvas = createMainCanvas();
            // A failed check returns with the warning showing and leaves menuScreen and the menu
            // commands unset.
            if (!checkStartup(mainCanvas))
                return;

            menuScreen = new MenuScreen(this);
            startCommand = new Command(getString(31), Command.SCREEN, 0);
            continueCommand = new Command(getString(13), Command.SCREEN, 0);
            registerCommand = new Command(getString(0), Command.SCREEN, 0);
            helpCommand = new Command(getString(1), Command.SCREEN, 0);
            newCommand = new Command(getString(11), Command.OK, 0);
            aboutCommand = new Command(getString(2), Command.SCREEN, 0);
            backToMenuCommand = new Command(getString(12), Command.BACK, 0);
            sortCommand = new Command(getString(3), Command.SCREEN, 3);
            sortNameCommand = new Command(getString(4), Command.SCREEN, 2);
            sortTimeCommand = new Command(getString(5), Command.SCREEN, 5);
            menuCommand = new Command(getString(6), Command.SCREEN, 4);
            listCommand = new Command(getString(7), Command.SCREEN, 7);
            rankCommand = new Command(getString(8), Command.SCREEN, 6);
            exitCommand = new Command(getString(9), Command.BACK, 10);

            int i = 0;
            // singleMode drops helpCommand and shrinks the array by one, so the order becomes
            // start, new, about, exit.
            mainMenu = new Command[singleMode ? 4 : 5];
            mainMenu[i++] = quitRequested ? continueCommand : startCommand;
            if (!singleMode)
                mainMenu[i++] = helpCommand;
            mainMenu[i++] = newCommand;
            mainMenu[i++] = aboutCommand;
            mainMenu[i++] = exitCommand;

            i = 0;
            subMenu = new Command[4];
            subMenu[i++] = sortNameCommand;
            subMenu[i++] = menuCommand;
            subMenu[i++] = rankCommand;
            subMenu[i++] = backToMenuCommand;

            // cfg holds four '0'/'1' chars for sound, vibrate, backlight and the canvas option
            // flag, written by destroyApp; a shorter string applies the flags up to the first
            // missing char.
            String settingsStr = getSetting("cfg");
            if (settingsStr != null) {
                try {
                    setSoundOn(settingsStr.charAt(0) == '1');
                    setVibrateOn(settingsStr.charAt(1) == '1');
                    setBacklightOn(settingsStr.charAt(2) == '1');
                    setFlag(settingsStr.charAt(3) == '1');
                } catch (Exception exception) {
                }
            }

            setScreenState(STATE_START);
        } catch (Exception exception1) {
            Display.getDisplay(this).setCurrent(
                    new Alert("ERROR", exception1.toString(), null, AlertType.ERROR));
        }
    }

    /**
     * Stops the canvases and menu screen, saves the four flags as the cfg setting (sound on,
     * vibrate off, backlight on, option off gives "1010") and ends the MIDlet.
     */
    public void destroyApp(boolean cond) {
        if (mainCanvas != null)
            mainCanvas.stop();
        if (createSubCanvas() != null)
            createSubCanvas().stop();
        if (menuScreen != null)
            menuScreen.stop();
        putSetting("cfg", new StringBuffer().append(soundOn ? "1" : "0").append(vibrateOn ? "1" : "0").append(backlightOn ? "1" : "0").append(
                getFlag() ? "1" : "0").toString(), true);
        notifyDestroyed();
    }

    /**
     * Pausing ends the application, saving the settings on the way.
     */
    public void pauseApp() {
        destroyApp(false);
    }

    /**
     * Runs initApp, then builds the item commands, a ten-slot mainMenu, listCommands, infoForm and
     * the settings list, and opens the connections; any exception is only printed.
     */
    public void startApp() {
        try {
            initApp();

            helpItemCommand = new Command(getString(202), Command.SCREEN, 0);
            infoItemCommand = new Command(getString(203), Command.SCREEN, 0);
            playItemCommand = new Command(getString(204), Command.SCREEN, 0);
            scoreItemCommand = new Command(getString(205), Command.SCREEN, 0);
            helpCommand = new Command(getString(1), Command.SCREEN, 0);
            saveCommand = new Command(getString(210), Command.OK, 0);
            deleteCommand = new Command(getString(211), Command.BACK, 1);
            skipCommand = new Command(getString(0), Command.OK, 0);
            clearCommand = new Command(getString(19), Command.OK, 1);
            pairCommands = new Command[] { saveCommand, deleteCommand };
            nullCommands = new Command[] { skipCommand, deleteCommand };

            settingsCommand = new Command(getString(10), Command.SCREEN, 0);
            infoForm = new Form(getString(10));
            infoForm.append(aboutText);
            String appVersion = getAppProperty("MIDlet-Version");
            if (appVersion != null)
                infoForm.append(appVersion);
            infoForm.setCommandListener(this);
            infoForm.addCommand(backToMenuCommand);

            resumeCommand = new Command(getString(231), Command.SCREEN, 0);
            mainMenu = new Command[10];
            // Slot 0 is filled later by setScreenState with resumeCommand or left null.
            mainMenu[0] = null;
            mainMenu[1] = helpItemCommand;
            mainMenu[2] = infoItemCommand;
            mainMenu[3] = playItemCommand;
            mainMenu[4] = newCommand;
            mainMenu[5] = scoreItemCommand;
            mainMenu[6] = helpCommand;
            mainMenu[7] = aboutCommand;
            mainMenu[8] = settingsCommand;
            mainMenu[9] = exitCommand;

            nameItemCommand = new Command(getString(206), Command.SCREEN, 0);
            selectCommand = new Command(getString(257), Command.SCREEN, 0);
            doneCommand = new Command(getString(258), Command.SCREEN, 0);
            refreshCommand = new Command(getString(259), Command.SCREEN, 0);
            statsItemCommand = new Command(getString(207), Command.SCREEN, 0);
            resetItemCommand = new Command(getString(208), Command.SCREEN, 0);
            extraCommand = new Command(getString(260), Command.SCREEN, 0);

            listCommands = new Command[8];
            listCommands[0] = backToMenuCommand;
            listCommands[1] = nameItemCommand;
            listCommands[2] = selectCommand;
            listCommands[3] = doneCommand;
            listCommands[4] = refreshCommand;
            listCommands[5] = statsItemCommand;
            listCommands[6] = resetItemCommand;
            listCommands[7] = extraCommand;

            subMenu = null;

            // The four choices mirror soundOn, vibrateOn, backlightOn and the canvas option flag;
            // commandAction reads them back when leaving state 6.
            settingsList = new List(getString(11), Choice.MULTIPLE);
            settingsList.append(getString(4), null);
            settingsList.append(getString(6), null);
            settingsList.append(getString(8), null);
            settingsList.append(getString(244), null);
            settingsList.setSelectedFlags(new boolean[] { soundOn, vibrateOn,
                    backlightOn, gameCanvas.optionFlag });
            settingsList.addCommand(backToMenuCommand);
            settingsList.setCommandListener(this);
            optionsMenu = new Command[] { backToMenuCommand };
            ensureConnections();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception:").append(
                    exception).toString());
        }
    }

    public MainScreen createMainCanvas() {
        gameCanvas = new MainScreen(this);
        return gameCanvas;
    }

    /**
     * Returns a new MainScreen on every call.
     */
    public MainScreen createSubCanvas() {
        return new MainScreen(this);
    }

    /**
     * Handles the command callbacks
     * 
     * @param c
     * @param source
     */
    public void commandAction(Command c, Displayable source) {
        // Each callback first makes sure the connections exist; item commands go to gameCanvas
        // handlers and anything unmatched to dispatchCommand.
        ensureConnections();
        // Leaving the settings list applies its four selections, switches the phone light directly
        // and returns to the main menu.
        if (c == backToMenuCommand && screenState == 6) {
            soundOn = settingsList.isSelected(0);
            vibrateOn = settingsList.isSelected(1);
            backlightOn = settingsList.isSelected(2);
            if (backlightOn)
                Light.setLightOn();
            else
                Light.setLightOff();
            gameCanvas.optionFlag = settingsList.isSelected(3);
            setScreenState(1);
        } else if (c == newCommand) {
            // Marks state 6 and shows the settings list without calling setScreenState, so
            // switchScreen does not run.
            screenState = 6;
            display.setCurrent(settingsList);
        } else if (c == settingsCommand) {
            gameCanvas.viewMode = 10;
            display.setCurrent(infoForm);
        } else if (c == scoreItemCommand) {
            gameCanvas.handleScoreItem();
        } else if (c == helpItemCommand) {
            gameCanvas.handleHelpItem();
        } else if (c == infoItemCommand) {
            gameCanvas.handleInfoItem();
        } else if (c == playItemCommand) {
            gameCanvas.handlePlayItem();
        } else if (c == playItemCommand) {
            // unreachable, handled by the branch above
        } else if (c == resumeCommand) {
            gameCanvas.handleResume();
        } else if (c == deleteCommand) {
            gameCanvas.handleDelete();
        } else if (c == saveCommand) {
            gameCanvas.handleSave();
        } else if (c == nameItemCommand) {
            gameCanvas.dialogMode = 106;
            // Created once, limited to 30 chars of phone-number input, and offering saveCommand
            // and deleteCommand, which the branches above route to gameCanvas.
            if (nameBox == null) {
                nameBox = new TextBox(getString(213),
                        "", 30, TextField.PHONENUMBER);
                nameBox.addCommand(saveCommand);
                nameBox.addCommand(deleteCommand);
                nameBox.setCommandListener(this);
            }
            Display.getDisplay(this).setCurrent(nameBox);
        } else if (c == statsItemCommand) {
            gameCanvas.handleStatsItem();
        } else if (c == resetItemCommand) {
            gameCanvas.handleResetItem();
        } else if (c == selectCommand) {
            gameCanvas.handleSelect();
        } else if (c == doneCommand) {
            gameCanvas.handleDone();
        } else if (c == refreshCommand) {
            gameCanvas.handleRefresh();
        } else if (c == extraCommand) {
            gameCanvas.handleExtra();
        } else if (c == clearCommand) {
            // Marks the canvas input as cancelled and drops its pending input.
            gameCanvas.cancelled = true;
            gameCanvas.pendingInput = null;
        } else
            dispatchCommand(c, source);
    }

    /**
     * Entering state 1 from another state first calls prepareMenu(0), and the canvas is stopped on
     * every change. In state 1 with pending data, the import-failure form or the received data is
     * shown and the method returns without switchScreen; otherwise slot 0 of mainMenu follows
     * canResume.
     */
    public void setScreenState(int state) {
        if (screenState != 1 && state == 1)
            gameCanvas.prepareMenu(0);
        screenState = state;
        gameCanvas.stop();
        if (state == 1) {
            gameCanvas.viewMode = 1;
            if (hasPendingData) {
                Alert alert = new Alert(getString(232),
                        getString(233), null, null);
                alert.setTimeout(-2);
                // On a failed import the form offers deleteCommand and saveCommand, and
                // hasPendingData stays set.
                if (receiveError) {
                    gameCanvas.viewMode = 11;
                    Form warning = new Form(getString(256));
                    warning.append(new StringItem(null, getString(261)));
                    warning.addCommand(deleteCommand);
                    warning.addCommand(saveCommand);
                    warning.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(alert, warning);
                    waitingReply = true;
                } else {
                    hasPendingData = false;
                    gameCanvas.setCommands(optionsMenu);
                    gameCanvas.dialogMode = 104;
                    gameCanvas.scrollOffset = (byte) -gameCanvas.items.length;
                    gameCanvas.showReceivedData();

                    if (waitingReply) {
                        waitingReply = false;
                        display.setCurrent(gameCanvas);
                    } else
                        display.setCurrent(alert, gameCanvas);
                }
                return;
            }

            display.setCurrent(gameCanvas);
            if (gameCanvas.canResume())
                mainMenu[0] = resumeCommand;
            else
                mainMenu[0] = null;
        }
        switchScreen(state);
    }

    public void setFlag(boolean flag) {
        gameCanvas.optionFlag = flag;
    }

    public boolean getFlag() {
        return gameCanvas.optionFlag;
    }

    /**
     * Runs the blocking registration with the canvas score and then shows state 4, switchScreen's
     * help case, whatever the outcome.
     */
    public void runAndShow() {
        runRegistration(gameCanvas.getScore());
        setScreenState(4);
    }

    /**
     * Creates an SMS connection whose address ends in connectionId and an internal connection,
     * both with this object as listener; the check on internalConnection makes later calls do
     * nothing.
     */
    public void ensureConnections() {
        if (internalConnection == null) {
            smsConnection = new Connection(new StringBuffer().append("SMS:0815:").append(
                    connectionId).toString());
            smsConnection.setListener(this);
            internalConnection = new Connection("INTERNAL:");
            internalConnection.setListener(this);
        }
    }

    /**
     * Accepts only platform strings starting with S56 or SL5; a missing platform property throws,
     * which initApp turns into an error alert.
     */
    public boolean isSupportedPlatform(Canvas canvas) {
        if (System.getProperty("microedition.platform").startsWith("S56"))
            return true;
        if (System.getProperty("microedition.platform").startsWith("SL5"))
            return true;
        return false;
    }

    /**
     * Holds the first payload whose import failed; later failing payloads are ignored while it is
     * set.
     */
    byte[] pendingBytes = null;

    boolean receiveError = false;

    /**
     * Imports the payload on gameCanvas; a failure keeps the first failing payload, or returns at
     * once if one is already held. Otherwise data is marked pending and, when the canvas is in
     * view mode 1, state 1 is refreshed so setScreenState presents it.
     */
    public void receiveData(byte receiveData[]) {
        try {
            receiveError = !gameCanvas.importData(receiveData, false);

            if (receiveError) {
                if (pendingBytes != null)
                    return;
                pendingBytes = receiveData;
            }
            this.hasPendingData = true;

            if (gameCanvas.viewMode == 1) {
                setScreenState(1);
            }
        } catch (Exception exception) {
        }
    }
}
