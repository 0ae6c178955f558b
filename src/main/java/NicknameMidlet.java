/*
 * Runs a MIDlet game shell: it loads locale strings and packed resources, keeps player state, a
 * sorted score table and key/value settings in three XOR-scrambled record stores, and builds the
 * menus and commands that drive a TennisGame screen. Startup runs startApp, then initScreens, then
 * initResources (strings, then loadState, then the resource file), then checkStartup. After that,
 * commands arrive through commandAction and fall through to dispatchCommand and
 * handleNicknameCommand. Score submission in saveAndRun blocks on a nickname dialog, spends a
 * credit and calls registerNickname, which sends hex-encoded UTF-16 nicknames and an XOR-masked
 * score over HTTP and refills the table from the reply. Static fields hold the loaded resource
 * file shared by the static resource readers, and setState coordinates data from the connection
 * listener with the game screen.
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
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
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

public class NicknameMidlet extends MIDlet implements ConnectionListener,
		Runnable, CommandListener {
	public static final int STATE_IDLE = 0;

	/**
	 * XORed into the score before it goes into the hs.asp request, so the score is never sent as
	 * its plain value.
	 */
	private int xorKey = -1577856450;

	/**
	 * Set by rememberCommandType to 1 for OK-type and 2 for BACK-type commands; commands of any
	 * other type leave it unchanged.
	 */
	private int lastCommandType = 0;

	/**
	 * Sent with both server requests and written first into the user-state store; on load, a
	 * stored non-empty id that differs from this one discards the stored user state.
	 */
	public String appId = null;

	public String label;

	/** Pending message */
	private String pendingMessage = null;

	/** Server URL */
	private static final String serverUrl = "http://203.0.113.10/hs/";

	/** About text */
	public String aboutText = "\n(c) 2003\nSample Studio\n\nwww.samplestudio.example\n\nVersion: ";

	/** Record store names */
	private final String[] storeNames = { "RSF6", "RSHS7", "RSAD8" };

	/** Flags */
	public byte[] flags = new byte[10];

	/** Local display */
	public Display display;

	/** Sound on */
	public boolean soundOn = true;

	/** Vibrate device */
	public boolean vibrateOn = true;

	/** Light on */
	public boolean lightOn = true;

	/** Store failed */
	boolean storeFailed = false;

	/** Local cipher key */
	private String cipherKey = "YOUR_CIPHER_KEY";

	/** Exit command */
	public Command exitCommand;

	/** Settings hash table */
	Hashtable settings = new Hashtable();

	/** Alert */
	Alert alert;

	/** Resource strings */
	String[] resourceStrings = {};

	/** Scratch buffer */
	byte[] scratchBuffer;

	/** XOR key byte array */
	byte[] keyBytes;

	/** Loaded resource object instance */
	static Object resourceOwner;

	/** Loaded resource name */
	static String resourceName;

	/** Loaded resource data length */
	static int dataLength;

	/** Loaded resource data type */
	static int dataType;

	/** Resources loaded at once */
	static byte[] cachedData;

	/** Record store resource index table */
	static byte[] recordIndexTable;

	/** Resource record store */
	static RecordStore recordStore;

	/** Set on class load; enables loading the resource file into memory */
	static boolean initialized;

	/** Random number seed */
	static long seed;

	static {
		// The static block sets initialized, which lets loadResource cache a whole resource file
		// in memory, and seeds randomInt from the clock.
		System.gc();
		initialized = true;
		seed = System.currentTimeMillis();
	}

	/** Nickname */
	public String nickname;

	/** Max. number of entries in the nickname table */
	public int maxEntries = 5;

	/**
	 * Number of filled slots in entryNames and entryValues, from 0 to maxEntries; insertEntry
	 * keeps those slots sorted by descending value.
	 */
	public int entryCount;

	/**
	 * Milliseconds; saveEntries stores it as whole seconds, so sub-second precision is lost on
	 * reload.
	 */
	public long lastSeen;

	public String[] entryNames;

	public int[] entryValues;

	/**
	 * Filled from bytes 1 to 4 of the hs.asp reply and persisted with the score table.
	 */
	public int serverTime;

	public int highScore;

	/**
	 * Refilled to 10 by tryConsumeCredit when it reaches 0, lowered by one after each successful
	 * submission, and persisted in the user-state store.
	 */
	int credits;

	/** Cleared by a new high score, set again once it has been submitted */
	public boolean isFirstRun = true;

	/**
	 * isReady, isAllowed and canUseCommands return true unconditionally; checkStartup, unlockItem,
	 * initNicknameForm and saveAndRun consult them.
	 */
	public final boolean isReady() {
		return true;
	}

	public boolean isAllowed(int action) {
		return true;
	}

	public boolean canUseCommands() {
		return true;
	}

	/** Converts a string to a byte array containing the UTF-16 encoded chars */
	public byte[] toUtf16Bytes(String s) {
		// Each char becomes two bytes, high byte first; for example 'A' (0x0041) becomes 0x00
		// 0x41.
		char[] src = s.toCharArray();
		byte[] ret = new byte[src.length * 2];
		for (int i = 0; i < src.length; i++) {
			ret[i * 2 + 0] = (byte) (src[i] >> 8 & 0xff);
			ret[i * 2 + 1] = (byte) (src[i] & 0xff);
		}
		return ret;
	}

	/** Creates a hex string from a byte array */
	public String toHex(byte[] data) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Two lowercase hex digits per byte, high nibble first, so the bytes 0x00 0x6C become
			// "006c".
			ret.append(Integer.toHexString((data[i] & 0xf0) >> 4));
			ret.append(Integer.toHexString(data[i] & 0x0f));
		}
		return ret.toString();
	}

	/** Fetches a URL and returns the response as a string */
	private final String fetchUrl(String url) throws IOException {
		System.out.println(url);
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			in = ((InputConnection) connection).openInputStream();
			((ContentConnection) connection).getType();
			// A length of zero or below means the server gave no usable length, so the body is
			// read byte by byte until end of stream; otherwise exactly that many bytes are read.
			int bytesAvailable = (int) ((ContentConnection) connection)
					.getLength();
			String ret;
			if (bytesAvailable <= 0) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				int i;
				while ((i = in.read()) != -1)
					outputStream.write(i);
				ret = new String(outputStream.toByteArray());
			} else {
				byte array[] = new byte[bytesAvailable];
				new DataInputStream(in).readFully(array);
				ret = new String(array);
			}
			return ret;
		} finally {
			// The stream and the connection are closed in the finally block even when reading
			// throws, and the exception still reaches the caller.
			if (in != null)
				in.close();
			if (connection != null)
				connection.close();
		}
	}

	/** Returns a 32-bit int */
	private int readInt32(byte[] data, int ofs) {
		// Big-endian: the bytes 00 00 01 02 at ofs give 258.
		return (data[ofs] & 255) << 24 | (data[ofs + 1] & 255) << 16
				| (data[ofs + 2] & 255) << 8 | data[ofs + 3] & 255;
	}

	/** Reads a UTF-16 char array */
	private String readUtf16(byte[] data, int ofs, int n) {
		String ret = "";
		// Reads n big-endian chars from ofs; a char whose two bytes are both zero is skipped, so
		// zero padding in a fixed-width field drops out.
		for (int i = 0; i < n; i++)
			if ((data[i * 2 + ofs] | data[i * 2 + ofs + 1]) != 0)
				ret = ret
						+ (char) ((data[i * 2 + ofs] & 255) * 256 + (data[i * 2
								+ ofs + 1] & 255));
		return ret;
	}

	/** Converts a hex string to a byte array */
	private byte[] fromHex(String s) {
		// Accepts only digits and uppercase A to F; a trailing odd character is ignored, because
		// the output length is src.length / 2.
		byte[] src = s.getBytes();
		byte[] ret = new byte[src.length / 2];
		for (int i = 0; i < ret.length; i++) {
			int hi = src[i * 2] - '0';
			if (hi > 9)
				hi = src[i * 2] - 'A' + 10;
			int lo = src[i * 2 + 1] - '0';
			if (lo > 9)
				lo = src[i * 2 + 1] - 'A' + 10;
			// For example "4F" gives hi 4 and lo 15, so the byte is 0x4F.
			ret[i] = (byte) (hi << 4 | lo);
		}
		return ret;
	}

	/** Registers the nickname and submits the score to the server */
	public final boolean registerNickname(final int hsValue) {
		// Loops until the server accepts the nickname: each rejection lets the user edit the name
		// and retries, while a cancel, a bad score reply or any exception returns false.
		try {
			// Without the device IMEI property no request is made and the method reports failure.
			final String imei = System.getProperty("com.siemens.IMEI");
			if (imei == null)
				return false;
			Form form = new Form("Info");

			form.append(getString(127));
			boolean done = true;
			do {
				// The info form is shown, then the thread pauses 50 ms before the blocking HTTP
				// request.
				Display.getDisplay(this).setCurrent(form);
				try {
					Thread.currentThread().sleep(50);
				} catch (Exception e) {
				}
				;
				String result;
				StringBuffer buf = new StringBuffer(serverUrl);
				buf.append("user.asp?imei=");
				// The IMEI is sent without its first character.
				buf.append(imei.substring(1));
				buf.append("&nick=");
				// The nickname goes as uppercase hex of its UTF-16 bytes, for example "Al" becomes
				// "0041006C"; the hs.asp request further down sends the same bytes in lowercase.
				buf.append(toHex(toUtf16Bytes(getNickname())).toUpperCase());
				buf.append("&appid=");
				buf.append(appId);
				buf.append("&mnc=");
				buf.append(System.getProperty("com.siemens.MNC"));
				buf.append("&mcc=");
				buf.append(System.getProperty("com.siemens.MCC"));
				result = fetchUrl(buf.toString());

				// Any reply starting with neither "exists" nor "registration successful" counts as
				// a rejection, and its text is shown to the user.
				if (!result.startsWith("exists")
						&& !result.startsWith("registration successful")) {
					if (result.startsWith("alternative nick")) {
						// Skips the 16-character "alternative nick" prefix plus one more
						// character, decodes the hex as UTF-16 and takes that as the new nickname;
						// the text shown is then replaced by resource string 128.
						byte[] b = fromHex(result.substring(17));
						result = getString(128);
						setNickname(readUtf16(b, 0, b.length / 2));
					}
					// Cancelling the dialog ends the whole procedure with false; OK or back sets
					// done to false and loops to register the edited name.
					if (!showNicknameDialog(new Alert("Nickname", result,
							null, null)))
						return false;
					done = false;
				} else {

					// The masked score is split high byte first into four bytes, which toHex turns
					// into eight hex digits.
					int hsResult = hsValue ^ xorKey;
					byte[] hsData = { (byte) (hsResult >> 24 & 255),
							(byte) (hsResult >> 16 & 255),
							(byte) (hsResult >> 8 & 255),
							(byte) (hsResult & 255) };
					StringBuffer hsbuf = new StringBuffer(serverUrl);
					hsbuf.append("hs.asp?imei=");
					hsbuf.append(imei.substring(1));
					hsbuf.append("&nick=");
					hsbuf.append(toHex(toUtf16Bytes(getNickname())));
					hsbuf.append("&appid=");
					hsbuf.append(appId);
					hsbuf.append("&hs=");
					hsbuf.append(toHex(hsData));
					result = fetchUrl(hsbuf.toString());
					// Reply layout: byte 0 is a status (0 means success), bytes 1 to 4 hold the
					// server time, and three 28-byte records follow. Each record is a 12-char
					// UTF-16 name followed by a 4-byte value, so record 1 has its name at offset
					// 33 and its value at offset 57.
					byte[] b = fromHex(result);
					if (result.length() > 0 && b[0] == 0) {
						// The local table is emptied before the three server entries are inserted,
						// so after a successful submission it holds exactly the server's list.
						resetEntries();
						setServerTime(readInt32(b, 1));

						for (int i = 0; i < 3; i++)
							insertEntry(readInt32(b, 29 + i * 28),
									readUtf16(b, 5 + i * 28, 12));
						done = true;
					} else
						return false;
				}
			} while (!done);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the pending message and clears it, so each message is handed out once.
	 */
	public String takePendingMessage() {
		String r = pendingMessage;
		pendingMessage = null;
		return r;
	}

	public void rememberCommandType(Command c, Displayable nextScreen) {
		if (c.getCommandType() == Command.OK)
			lastCommandType = 1;
		else if (c.getCommandType() == Command.BACK)
			lastCommandType = 2;
	}

	/**
	 * The stream starts with a count of locale sets, each a UTF key plus an absolute offset. The
	 * first key that the device locale starts with wins, otherwise the last key read. An empty key
	 * matches any locale, including the empty id used when the locale property is null.
	 */
	public void loadResources(DataInputStream in) {
		try {
			String id = System.getProperty("microedition.locale");
			if (id == null)
				id = "";
			int sets = in.readInt();
			int offset;
			int i = 0;
			int n = 4;
			String key;
			do {
				key = in.readUTF();
				offset = in.readInt();
				// Counts bytes consumed: the 4-byte count, then per key a 2-byte UTF length, the
				// key chars and a 4-byte offset. For example a single key "de" gives n = 4 + 4 + 2
				// + 2 = 12. This matches the encoded size only when every key char takes one UTF
				// byte.
				n += 4 + key.length() + 2;
			} while (++i < sets && !id.startsWith(key));
			// The offset is measured from the stream start, so subtracting the bytes already
			// consumed lands on the chosen set.
			in.skip(offset - n);
			n = in.readInt();
			// top is the highest string index in the set; the array grows to top + 1 and keeps
			// strings already loaded, so a later set can add indices on top of an earlier one.
			int top = in.readInt();
			if (top > resourceStrings.length - 1) {
				String[] oldStrings = resourceStrings;
				resourceStrings = new String[top + 1];
				System.arraycopy(oldStrings, 0, resourceStrings, 0,
						oldStrings.length);
			}
			// Each entry is an index followed by a UTF string, so indices may come in any order or
			// leave gaps, which stay null.
			for (i = 0; i < n; i++)
				resourceStrings[in.readInt()] = in.readUTF();
		} catch (Exception e) {
		}
		// The stream is closed whether or not parsing failed; parse errors are swallowed and leave
		// resourceStrings partly filled.
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public String getString(int index) {
		return resourceStrings[index];
	}

	public void initResources() {
		// Strings load first because loadState builds the nickname dialog from them.
		loadResources(new DataInputStream(getClass().getResourceAsStream(
				"/sr.ini")));

		// Saved state is read only once; later calls find entryNames already allocated and skip
		// it.
		if (entryNames == null)
			loadState();

		loadResource(this, "/res.raw");
	}

	/** Unlocks item at specified index */
	public boolean unlockItem(int index) {
		// Out-of-range indices are refused before isAllowed is asked.
		if (index >= flags.length)
			return false;

		if (isAllowed(index)) {
			flags[index] = 1;
			// Unlocking index 0 does not save here; tryConsumeCredit saves after it sets credits.
			if (index > 0)
				saveUserState();
			return true;
		}
		return false;
	}

	/** Adds a setting; optionally stores to disk */
	public void putSetting(String key, String value, boolean autoSave) {
		// A null value removes the key, so saveSettings will no longer write it.
		if (value == null)
			settings.remove(key);
		else
			settings.put(key, value);
		if (autoSave)
			saveSettings();
	}

	/** Reads a setting */
	public String getSetting(String key) {
		return (String) settings.get(key);
	}

	public void putBytesSetting(int id, byte[] data, boolean autoSave) {
		// One char a byte, so that any bytes come back unchanged.
		char[] chars = new char[data.length];
		// For example the byte -1 is stored as char 255, and getBytesSetting casts it back to -1.
		for (int i = 0; i < data.length; i++)
			chars[i] = (char) (data[i] & 0xff);
		putSetting("_" + id, new String(chars), autoSave);
	}

	public byte[] getBytesSetting(int id) {
		// Bytes settings share the settings table under the key "_" plus the id, so id 3 uses
		// "_3".
		String data = (String) settings.get("_" + id);
		if (data != null) {
			byte[] bytes = new byte[data.length()];
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = (byte) data.charAt(i);
			return bytes;
		}
		return null;
	}

	/** Returns a data stream of an existing record store */
	DataInputStream openStoreStream(String storeName) {
		try {
			RecordStore store = null;
			// Opening with create set to false throws for a missing store, which the catch turns
			// into null.
			store = RecordStore.openRecordStore(storeName, false);
			if (store.getNumRecords() > 0) {
				// writeStore keeps a single record, so the most recently issued record id is that
				// record.
				byte[] data = store.getRecord(store.getNextRecordID() - 1);
				store.closeRecordStore();
				// Undoes the XOR applied by writeStore; the same operation both scrambles and
				// restores.
				xorWithKey(data);
				return new DataInputStream(new ByteArrayInputStream(data));
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return null;
	}

	/** Loads persistent data */
	public void loadState() {
		boolean getNew = true;
		RecordStore store = null;
		// Resets the nickname and allocates empty entry arrays, which the score-table read below
		// fills.
		initNicknameForm();

		try {
			DataInputStream in = openStoreStream(storeNames[0]);
			if (in != null) {
				// Each store is read in its own try block, so a damaged store leaves the others
				// loaded; each read order must match the matching save method.
				String loadedAppId = in.readUTF();
				// Check if application has been changed
				if (loadedAppId.length() > 0 && !loadedAppId.equals(appId))
					throw new IOException();
				// Read IMEI
				String imei = in.readUTF();
				// getNew stays true when the user-state store is missing, belongs to another
				// appId, or was saved under a different IMEI; a device without the IMEI property
				// keeps the stored data.
				String currentImei = System.getProperty("com.siemens.IMEI");
				if (currentImei == null)
					getNew = false;
				else if (imei.equals(currentImei))
					getNew = false;
				// Reads exactly flags.length bytes, matching the write in saveUserState.
				in.readFully(flags);
				credits = in.readInt();
			}
		} catch (Exception e) {
		}
		try {
			// Read nickname record store

			DataInputStream in = openStoreStream(storeNames[1]);
			if (in != null) {
				// Stored as seconds, so multiplying by 1000L restores milliseconds without int
				// overflow.
				lastSeen = in.readInt() * 1000L;
				entryCount = in.readInt();
				highScore = in.readInt();
				serverTime = in.readInt();
				// A stored count larger than maxEntries throws on the array write, and the catch
				// leaves the rest of this store unread.
				for (int i = 0; i < entryCount; i++) {
					entryNames[i] = in.readUTF();
					entryValues[i] = in.readInt();
				}
				isFirstRun = in.readBoolean();
				nickname = in.readUTF();
			}
		} catch (Exception e) {
		}
		try {
			// Read settings record store
			DataInputStream in = openStoreStream(storeNames[2]);

			if (in != null) {
				int n = in.readInt(); // Read number of settings
				for (int i = 0; i < n; i++)
					settings.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception e) {
		}
		// If the stored data doesn't belong to this device, reset entries
		// and flags and save the state
		if (getNew) {
			// store is still null at this point, so the close call throws and the catch swallows
			// it.
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			// Stale data is discarded: the score table is emptied and all flags cleared, then both
			// stores are rewritten under the current appId and IMEI.
			resetEntries();
			for (int i = 0; i < flags.length; i++)
				flags[i] = 0;
			saveUserState();
			saveEntries();
		}
	}

	/** Writes a record store */
	void writeStore(String name, byte[] objectData) {
		RecordStore store = null;
		try {
			// Scrambles the caller's array in place; the save methods pass a fresh toByteArray
			// copy, so nothing else sees the change.
			xorWithKey(objectData);
			store = RecordStore.openRecordStore(name, true);
			// An empty store gets its first record; otherwise the last issued record is
			// overwritten, so the store never holds more than one record.
			if (store.getNumRecords() == 0)
				store.addRecord(objectData, 0, objectData.length);
			else
				store.setRecord(store.getNextRecordID() - 1, objectData, 0,
						objectData.length);
			store.closeRecordStore();
			storeFailed = false;
		} catch (Exception e) {
			// storeFailed is checked by checkStartup, which then shows resource string 26 as an
			// error.
			storeFailed = true;
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e1) {
			}
		}
	}

	/** Saves user state */
	public void saveUserState() {
		try {
			ByteArrayOutputStream objects = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(objects);
			// Null appId and IMEI are written as empty strings; on load, an empty appId is
			// accepted for any application.
			out.writeUTF(appId != null ? appId : "");
			String imei = System.getProperty("com.siemens.IMEI");
			out.writeUTF(imei != null ? imei : "");
			out.write(flags, 0, flags.length);
			out.writeInt(credits);
			writeStore(storeNames[0], objects.toByteArray());
		} catch (Exception e) {
		}
	}

	/** Saves entries */
	public void saveEntries() {
		try {
			ByteArrayOutputStream objects = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(objects);
			// Field order here must match the reads in loadState.
			out.writeInt((int) (lastSeen / 1000));
			out.writeInt(entryCount);
			out.writeInt(highScore);
			out.writeInt(serverTime);
			for (int i = 0; i < entryCount; i++) {
				out.writeUTF(entryNames[i]);
				out.writeInt(entryValues[i]);
			}
			// isFirstRun is written with the table, so its value survives restarts.
			out.writeBoolean(isFirstRun);
			out.writeUTF(nickname != null ? nickname : "");
			writeStore(storeNames[1], objects.toByteArray());
		} catch (Exception e) {
		}
	}

	/** Saves game settings */
	public void saveSettings() {
		try {
			ByteArrayOutputStream objects = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(objects);
			// The count is written first so loadState knows how many key/value pairs follow; an
			// empty table writes just 0.
			out.writeInt(settings.size());

			if (!settings.isEmpty()) {

				// The nth key is written with the nth value from the two enumerations of the same
				// table.
				Enumeration keys = settings.keys();
				Enumeration values = settings.elements();
				while (keys.hasMoreElements()) {
					out.writeUTF((String) keys.nextElement());
					out.writeUTF((String) values.nextElement());
				}
			}
			writeStore(storeNames[2], objects.toByteArray());
		} catch (Exception e) {
		}

	}

	/**
	 * Encodes/decodes data using a simple XOR with the key bytes and the
	 * byte index.
	 */
	private final void xorWithKey(byte[] data) {
		// The key string is converted once and then dropped, so later calls reuse keyBytes.
		if (cipherKey != null) {
			keyBytes = cipherKey.getBytes();
			cipherKey = null;
		}
		// Each byte is XORed with the key byte at i modulo the key length and with the low 8 bits
		// of i, for example byte 300 uses 0x2C; applying it twice restores the data.
		for (int i = 0; i < data.length; i++)
			data[i] ^= keyBytes[i % keyBytes.length] ^ i;
	}

	/** Ensures a credit is available, unlocking new credits if needed */
	boolean tryConsumeCredit() {
		// Only an empty balance needs an unlock: unlockItem(0) sets flag 0, then the balance
		// becomes 10 and is saved. The credit itself is deducted later by decrementCredit.
		if (credits == 0) {
			if (!unlockItem(0))
				return false;

			credits = 10;
			saveUserState();
		}
		return true;
	}

	void decrementCredit() {
		// Saved right away, so the spent credit persists even if the application stops before the
		// next save.
		credits--;
		saveUserState();
	}

	/** Sets application ID */
	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isExitAllowed() {
		return true;
	}

	public void showMessage(String message) {
		alert = new Alert(getString(25), message, null, null);
		alert.setTimeout(60000);
		Display.getDisplay(this).setCurrent(alert);
	}

	/** Checks platform and startup state; shows an error form on failure */
	public boolean checkStartup(Canvas canvas) {
		// Also stores display, which showNicknameDialog, switchScreen and setState use later.
		display = Display.getDisplay(this);
		String errorMessage = null;
		// Checks run in order: platform, then readiness (preferring a pending message), then a
		// failed store write; only the first failure is reported.
		if (!isSiemensPlatform(canvas))
			errorMessage = getString(15) + " " + getString(17);
		else if (!isReady()) {
			errorMessage = takePendingMessage();
			if (errorMessage == null)
				errorMessage = getString(16) + " " + getString(17);
		} else if (storeFailed)
			errorMessage = getString(26);

		// This exit command is replaced by a BACK-type one in initScreens once startup passes.
		exitCommand = new Command(getString(9), Command.CANCEL, 10);

		if (errorMessage != null) {
			// If a form is already showing, no second error form is pushed over it.
			if (display.getCurrent() instanceof Form)
				return false;
			Form form = new Form(getString(14));
			form.append(errorMessage);
			form.setCommandListener(this);
			form.addCommand(exitCommand);
			display.setCurrent(form);
			return false;
		}
		return true;
	}

	/** Loads a resource object and returns the data */
	public static byte[] readResourceBytes(Object ownerObject,
			String resourceName) {
		try {
			DataInputStream in = new DataInputStream(ownerObject.getClass()
					.getResourceAsStream(resourceName));
			// The resource starts with a 4-byte length, followed by that many data bytes.
			int len = in.readInt();
			System.gc();
			byte[] data = new byte[len];
			in.readFully(data);
			in.close();
			return data;
		} catch (Throwable e) {
			return null;
		}
	}

	/** Reads a resource object into the given buffer */
	public static void readResourceInto(Object ownerObject,
			String resourceName, byte[] data) {
		DataInputStream in = new DataInputStream(ownerObject.getClass()
				.getResourceAsStream(resourceName));
		try {
			// Copies at most the buffer's size, even if the stored length is larger.
			in.read(data, 0, Math.min(in.readInt(), data.length));
			in.close();
		} catch (Exception e) {
		}
	}

	/** Loads a resource into the memory */
	public static void loadResource(Object ownerObject, String resourceName) {
		// Frees the previous file first, then records owner and name so openResourceStream can
		// reopen the resource when no cached copy exists.
		releaseResources();
		resourceOwner = ownerObject;
		NicknameMidlet.resourceName = resourceName;
		// If reading fails, cachedData stays null and later reads fall back to streaming from the
		// resource.
		if (initialized)
			cachedData = readResourceBytes(ownerObject, resourceName);
	}

	/** Clears cached resources */
	public static void releaseResources() {
		// Closing the record store does not clear the recordStore field itself.
		cachedData = null;
		recordIndexTable = null;
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
		System.gc();
	}

	/** Jumps into specified resource and returns a data stream */
	public static InputStream openResourceStream(int id) {
		try {
			DataInputStream in = null;
			// Source order: the cached bytes, then the indexed record store, then the resource
			// reopened from its start. The cached bytes omit the 4-byte length prefix, which the
			// stream path skips explicitly.
			if (cachedData != null)
				in = new DataInputStream(new ByteArrayInputStream(cachedData));
			else if (recordStore != null) {
				// recordIndexTable holds triples of id, type and record id; the scan steps three
				// bytes at a time.
				int i = 0;
				while ((recordIndexTable[i] & 0xff) != id
						&& i < recordIndexTable.length)
					i += 3;

				if (i >= recordIndexTable.length)
					return null;

				dataType = recordIndexTable[i + 1] & 0xff;
				return new DataInputStream(new ByteArrayInputStream(recordStore
						.getRecord((recordIndexTable[i + 2] & 0xff))));
			} else {
				in = new DataInputStream(resourceOwner.getClass()
						.getResourceAsStream(resourceName));
				in.skip(4);
			}

			// Header layout: one count byte, then 10-byte entries of id, type, a 4-byte offset and
			// a 4-byte length, then the data. The offset is counted from the end of the entry
			// table.
			int numResources = in.read();
			int n = 0;
			int resId, resType, resLength, resOffset;
			// Stops at the matching id or after the last entry; the check below treats a last
			// entry with another id as not found.
			do {
				resId = in.readByte() & 0xff;
				resType = in.readByte() & 0xff;
				resOffset = in.readInt();
				resLength = in.readInt();
			} while (++n < numResources && id != resId);

			if (id != resId)
				return null;
			// Skips the entries not yet read plus the offset. For example with 5 entries and a
			// match at the 2nd, it skips 3 * 10 + offset bytes.
			in.skip(resOffset + 10 * (numResources - n));
			// The static dataLength and dataType are set as a side effect; callers read them right
			// after this returns.
			dataLength = resLength;
			dataType = resType;
			return in;
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns a resouce as byte array */
	public static byte[] readResourceData(int id) {
		try {
			// The same three sources as openResourceStream, but the record store is checked first
			// here.
			if (recordStore != null) {
				int i = 0;
				while ((recordIndexTable[i] & 0xff) != id
						&& i < recordIndexTable.length)
					i += 3;

				if (i >= recordIndexTable.length)
					return null;

				dataType = recordIndexTable[i + 1] & 0xff;
				return recordStore.getRecord((recordIndexTable[i + 2] & 0xff));
			} else if (cachedData != null) {
				int numResources = cachedData[0];
				int n = 0;
				int resId, resType, resLength, resOffset;
				// i starts after the count byte and advances 10 per entry read, so after n entries
				// it equals 1 + 10n.
				int i = 1;
				do {
					resId = cachedData[i++] & 0xff;
					resType = cachedData[i++] & 0xff;
					resOffset = (cachedData[i++] & 0xff) << 24
							| (cachedData[i++] & 0xff) << 16
							| (cachedData[i++] & 0xff) << 8
							| cachedData[i++] & 0xff;
					resLength = (cachedData[i++] & 0xff) << 24
							| (cachedData[i++] & 0xff) << 16
							| (cachedData[i++] & 0xff) << 8
							| cachedData[i++] & 0xff;
				} while (++n < numResources && id != resId);

				if (id != resId)
					return null;
				dataType = resType;
				byte[] ret = new byte[resLength];
				// The data starts at 1 + 10 * numResources + resOffset; for 4 entries and offset
				// 20 that is 61.
				System.arraycopy(cachedData, i + resOffset + 10
						* (numResources - n), ret, 0, resLength);
				return ret;

			} else {
				// This path depends on openResourceStream having set dataLength for the same id.
				DataInputStream in = (DataInputStream) openResourceStream(id);
				byte[] ret = new byte[dataLength];
				in.readFully(ret);
				in.close();
				return ret;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns a random number between 0 and max - 1 */
	public static int randomInt(int max) {
		// One step of a linear congruential generator on the shared static seed.
		seed = seed * 1091289595 + 2542161 & 0xffffffff;
		// Bits 16 to 31 of the seed are scaled into 0 to max - 1; for example 32768 with max 10
		// gives 5.
		return (int) ((seed >> 16 & 0xffff) * max / 65536);
	}

	/** Reads a line from a reader (server) */
	public static String readLine(InputStreamReader reader) throws IOException {
		StringBuffer buf = new StringBuffer();
		// Reading stops at CR (13) or end of stream, and LF (10) is dropped, so CRLF-terminated
		// lines come back without terminators.
		for (int i = reader.read(); i != -1 && i != 13; i = reader.read()) {
			if (i != 10) {
				// A value of 0 or 1 is taken as a high byte and joined with the next value read;
				// for example 1 then 0x23 gives the char 0x0123.
				if (i == 0 || i == 1) {
					i <<= 8;
					i |= reader.read();
				}
				buf.append(new String(new char[] { (char) i }));
			}
		}
		return buf.toString();
	}

	/** Nickname text field */
	private TextBox nickBox;

	/** User interactions */
	public Command nickOkCommand, nickBackCommand, nickCancelCommand;

	/** User reactions */
	private int nickResult;

	/** State of the procedure */
	public static final int STATE_MAIN = 0, STATE_PLAY = 1,
			STATE_SETTINGS = 2, STATE_SCORES = 3, STATE_HELP = 4,
			STATE_QUIT = 6;

	/**
	 * Last index passed to switchScreen; initScreens reapplies it when the screens already exist.
	 */
	int currentScreen;

	/** Worker thread */
	Thread worker;

	/**
	 * Set by markQuit; initScreens reads it only when building the menu, putting resumeCommand in
	 * the first slot.
	 */
	boolean quitRequested = false;

	/**
	 * When set, the main menu leaves out the help command and has 4 slots instead of 5.
	 */
	boolean compactMenu = false;

	public void initNicknameForm() {
		nickname = "";
		// The text box accepts at most 12 characters, the same limit truncateNickname applies.
		nickBox = new TextBox(getString(18), nickname, 12, TextField.ANY);
		// Only nickOkCommand leads to an online submission in saveAndRun; nickBackCommand is also
		// OK-type but just keeps the name locally.
		if (canUseCommands()) {
			nickOkCommand = new Command(getString(20),
					Command.OK, 0);
			nickBox.addCommand(nickOkCommand);
		}
		nickBackCommand = new Command(getString(21),
				Command.OK, 0);
		nickCancelCommand = new Command(getString(22), Command.BACK, 0);
		nickBox.addCommand(nickBackCommand);
		nickBox.addCommand(nickCancelCommand);
		nickBox.setCommandListener(this);

		// Also allocates fresh entry arrays, which loadState relies on before reading the score
		// table.
		resetEntries();
	}

	/** Returns the nickname */
	public String getNickname() {
		return nickname;
	}

	/** Sets a new nickname */
	public void setNickname(String nick) {
		nickname = nick;
	}

	/** Sets the server time */
	public void setServerTime(int u) {
		serverTime = u;
	}

	/** Sets 'new' nickname table */
	public void resetEntries() {
		// New arrays are sized by maxEntries, so changing maxEntries takes effect only on the next
		// reset.
		entryNames = new String[maxEntries];
		entryValues = new int[maxEntries];
		entryCount = 0;
		lastSeen = System.currentTimeMillis();
	}

	/** Updates the stored high score */
	public final boolean updateHighScore(int hsValue) {
		// Only a strictly higher score counts; a new best clears isFirstRun.
		if (hsValue > highScore) {
			highScore = hsValue;
			isFirstRun = false;
			return true;
		}
		return false;
	}

	/** Shows a input nickname dialog */
	public boolean showNicknameDialog(Alert alert) {
		// The dialog shows the current nickname, or an empty box if none is set.
		nickResult = 0;
		nickBox.setString(nickname != null ? nickname : "");
		// With an alert, the alert shows first and the text box follows when it is dismissed.
		if (alert != null)
			display.setCurrent(alert, nickBox);
		else
			display.setCurrent(nickBox);
		try {
			// Polls every 250 ms until handleNicknameCommand sets a result, so it returns only if
			// commands are delivered while this thread waits.
			while (nickResult == 0)
				Thread.currentThread().sleep(250);
		} catch (Exception e) {
			return false;
		}
		// 1 (OK) and 2 (back) count as acceptance; 3 (cancel) and an interrupted wait return
		// false.
		return nickResult < 3;
	}

	/** Processes the events of the nickname dialog */
	public void handleNicknameCommand(Command c, Displayable nextScreen) {
		if (c == nickOkCommand || c == nickBackCommand) {
			nickname = truncateNickname(nickBox.getString());
			// The name is stored even when it is shorter than 3 characters, but the result stays
			// 0, so the dialog keeps waiting.
			if (nickname.length() < 3)
				display.setCurrent(new Alert("Info", getString(23),
						null, null));
			else {
				if (c == nickBackCommand)
					nickResult = 2;
				else
					nickResult = 1;
			}
		} else if (c == nickCancelCommand)
			nickResult = 3;
		else
			rememberCommandType(c, nextScreen);
	}

	/** Truncates the string to 12 characters length */
	public String truncateNickname(String cs) {
		if (cs.length() > 12)
			cs = cs.substring(0, 12);
		return cs;
	}

	/** Asks for the nickname, stores the score and optionally submits it */
	public final boolean saveAndRun(int hsValue) {
		// The new best is recorded before the dialog, so it survives a cancelled dialog in memory,
		// though it is saved only if the method gets as far as saveEntries.
		updateHighScore(hsValue);
		if (isExitAllowed()) {
			if (!showNicknameDialog(null))
				return false;
		}

		// Clears any stale message so only one raised during this submission is shown.
		takePendingMessage();
		// The score enters the local table under the chosen nickname before any server contact.
		insertEntry(hsValue, nickname);

		boolean newMessage = true;

		// Submission happens only when the user confirmed with nickOkCommand.
		if (canUseCommands() && nickResult == 1) {
			// Without a credit the method returns false before saveEntries, so neither the new
			// entry nor the new best is saved.
			if (tryConsumeCredit() == false)
				return false;
			newMessage = registerNickname(hsValue);
			String msg = takePendingMessage();
			// A message raised during registration takes priority; otherwise success spends a
			// credit and failure shows resource string 124.
			if (msg == null) {
				if (newMessage) {
					isFirstRun = true;
					decrementCredit();
				} else {
					msg = getString(124);
				}
			}
			if (msg != null)
				showMessage(msg);
		}
		// Reached for both local-only and submitted scores; the method returns true unless a
		// submission failed.
		saveEntries();
		return newMessage;
	}

	public boolean insertEntry(int score, String name) {
		int oc = 0;
		// Skips entries with a value greater than or equal to the score, so ties go below existing
		// equal values. For example inserting 30 into [50, 30] gives oc = 2.
		while (oc < entryCount && score <= entryValues[oc])
			++oc;
		// A full table with no lower value rejects the score.
		if (oc == maxEntries)
			return false;
		// A full table keeps its count, so the shift below overwrites and drops the lowest entry.
		if (entryCount < maxEntries)
			entryCount++;
		int i = entryCount - 1;
		// Shifts entries down from the end to open slot oc.
		while (i > oc) {
			entryNames[i] = entryNames[i - 1];
			entryValues[i] = entryValues[i - 1];
			--i;
		}
		entryValues[oc] = score;
		entryNames[oc] = name;

		return true;
	}

	public void markQuit() {
		quitRequested = true;
	}

	public void switchScreen(int screenIndex) {
		// A new TennisGame is built on every switch and its round ended; only the settings case
		// shows it.
		TennisGame next = newGameScreen();
		next.endRound();
		if (menuScreen != null)
			menuScreen.stop();
		currentScreen = screenIndex;
		switch (screenIndex) {
		case STATE_MAIN:
			display.setCurrent(menuScreen);
			menuScreen.start();
			break;
		case STATE_PLAY:
			gameScreen.setCommands(mainMenuCommands);
			gameScreen.showTitle();
			// Leaving the menu screen drops its reference, so later calls skip the stop above.
			menuScreen = null;
			display.setCurrent(gameScreen);
			break;
		case STATE_SETTINGS:
			// The settings state puts backToMenuCommand into the first main-menu slot.
			mainMenuCommands[0] = backToMenuCommand;
			display.setCurrent(next);
			next.startGame();
			break;
		case STATE_SCORES:
			display.setCurrent(gameScreen);
			gameScreen.showError();
			break;
		case STATE_HELP:
			display.setCurrent(gameScreen);
			gameScreen.startGameMode();
			break;
		case STATE_QUIT:
			gameScreen.setCommands(subMenuCommands);
			display.setCurrent(gameScreen);
			gameScreen.showTitle();
			break;
		}
	}

	public void startWorker() {
		worker = new Thread(this);

		worker.start();
	}

	public void run() {
		// Runs on the worker thread from startWorker, and switches to play only if the menu screen
		// is still showing.
		gameScreen.setScreen(menuScreen);
		if (display.getCurrent() == menuScreen)
			setState(STATE_PLAY);
	}

	/** Processes events of the main menu */
	public void dispatchCommand(Command c, Displayable nextScreen) {
		// Each branch changes the state, but every command then also reaches handleNicknameCommand
		// below.
		if (c == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		} else if (c == backCommand) {
			gameScreen.gamesWon();
			setState(STATE_SETTINGS);
		} else if (c == backToMenuCommand) {
			setState(STATE_SETTINGS);
		} else if (c == okCommand)
			setState(STATE_PLAY);
		else if (c == startCommand)
			setState(STATE_QUIT);
		else if (c == helpCommand)
			setState(STATE_HELP);
		else if (c == settingsCommand)
			setState(STATE_SCORES);
		// Nickname dialog commands reach their handler here; other commands fall back to
		// rememberCommandType.
		handleNicknameCommand(c, nextScreen);

	}

	/** Enables/disables sound */
	void setSoundOn(boolean on) {
		soundOn = on;
		// Turning sound off also stops sounds already playing on the game screen.
		if (!on)
			gameScreen.stopSounds();
	}

	/** Enables/disables vibration */
	void setVibrateOn(boolean on) {
		vibrateOn = on;
	}

	/** Enables/disables light */
	void setLightOn(boolean on) {
		lightOn = on;
		// Passes 99 for on and 0 for off as the second argument.
		if (on)
			gameScreen.setLight(0, 99);
		else
			gameScreen.setLight(0, 0);
	}

	/** Inits game and GUI components */
	public void initScreens() {
		try {
			initResources();
			// On a repeated start the screens already exist, so only the last screen state is
			// restored.
			if (gameScreen != null) {
				setState(currentScreen);
				return;
			}
			// The game screen must exist before checkStartup, which takes it as its canvas.
			this.gameScreen = createGameScreen();

			if (!checkStartup(this.gameScreen))
				return;
			this.menuScreen = new SplashCanvas(this);
			backCommand = new Command(getString(31),
					Command.SCREEN, 0);
			resumeCommand = new Command(getString(13),
					Command.SCREEN, 0);
			backToMenuCommand = new Command(getString(0),
					Command.SCREEN, 0);
			helpCommand = new Command(getString(1), Command.SCREEN, 0);
			startCommand = new Command(getString(11), Command.OK, 0);
			settingsCommand = new Command(getString(2), Command.SCREEN, 0);
			okCommand = new Command(getString(12), Command.BACK, 0);
			pauseCommand = new Command(getString(3), Command.SCREEN, 3);
			optionAlphaCommand = new Command(getString(4), Command.SCREEN,
					2);
			optionBetaCommand = new Command(getString(5), Command.SCREEN,
					5);
			optionsCommand = new Command(getString(6), Command.SCREEN, 4);
			optionGammaCommand = new Command(getString(7), Command.SCREEN,
					7);
			optionDeltaCommand = new Command(getString(8), Command.SCREEN,
					6);
			exitCommand = new Command(getString(9), Command.BACK, 10);
			int i = 0;

			// Slot layout: first is resume or back, then help unless compactMenu is set, then
			// start, settings and exit.
			mainMenuCommands = new Command[compactMenu ? 4 : 5];
			mainMenuCommands[i++] = quitRequested ? resumeCommand
					: backCommand;
			if (!compactMenu)
				mainMenuCommands[i++] = helpCommand;
			mainMenuCommands[i++] = startCommand;
			mainMenuCommands[i++] = settingsCommand;
			mainMenuCommands[i++] = exitCommand;

			i = 0;
			subMenuCommands = new Command[4];
			subMenuCommands[i++] = optionAlphaCommand;
			subMenuCommands[i++] = optionsCommand;
			subMenuCommands[i++] = optionDeltaCommand;
			subMenuCommands[i++] = okCommand;
			// cfg holds four '1'/'0' characters in the order sound, vibration, light and extra
			// flag, as written by destroyApp.
			String cfg = getSetting("cfg");
			if (cfg != null) {
				// A shorter cfg string throws partway through; settings already applied stay and
				// the rest keep their defaults.
				try {
					setSoundOn(cfg.charAt(0) == '1');
					setVibrateOn(cfg.charAt(1) == '1');
					setLightOn(cfg.charAt(2) == '1');
					setFlagS(cfg.charAt(3) == '1');
				} catch (Exception e) {
				}
			}
			setState(STATE_IDLE);
		} catch (Exception e) {
			// Any startup exception is shown to the user as an error alert.
			Display.getDisplay(this).setCurrent(
					new Alert("ERROR", e.toString(), null, AlertType.ERROR));
		}
	}

	public void destroyApp(boolean unconditional) {
		if (gameScreen != null)
			gameScreen.endRound();
		if (newGameScreen() != null)
			newGameScreen().endRound();
		if (menuScreen != null)
			menuScreen.stop();
		// The four switches are packed into the cfg string that initScreens reads back.
		String cfg = (soundOn ? "1" : "0") + (vibrateOn ? "1" : "0")
				+ (lightOn ? "1" : "0") + (getFlagS() ? "1" : "0");
		// Saved with autoSave, so the settings store is written before the MIDlet ends.
		putSetting("cfg", cfg, true);
		notifyDestroyed();
	}

	public void pauseApp() {
		// Pausing ends the application, saving settings on the way out.
		destroyApp(false);
	}

	/** Menu commands */
	public Command backCommand, backToMenuCommand, resumeCommand, helpCommand,
			pauseCommand, optionAlphaCommand, optionBetaCommand, optionsCommand,
			optionGammaCommand, optionDeltaCommand, settingsCommand,
			startCommand, aboutCommand, okCommand;

	/** Commands for the main menu */
	public Command[] mainMenuCommands, subMenuCommands;

	/** Game screen instance */
	TennisGame gameScreen;

	/** Menu screen instance */
	SplashCanvas menuScreen;

	public Command[] listCommandsA;

	public Command[] listCommandsB;

	public Command scoreCommand;

	public Command rankCommand;
	
	public Command profileCommand;
	
	public Command playCommand;

	public Command nameCommand;

	public Command resetCommand;
	public Command syncCommand;
	public Command clearCommand;
	public Command statsCommand;
	public Command refreshCommand;
	public Command infoCommand;
	public Command logoutCommand;

	public Command reloadCommand;

	public Command[] pairCommands;

	public Command keepCommand;

	public Command discardCommand;

	/** Commands for the misc stuff */
	public Command[] extraCommandsA, extraCommandsB, extraCommandsC;

	public Command noneCommand;

	public Command clearAllCommand;

	/** About screen */
	Form aboutForm;

	/** Settings list */
	List settingsList;

	/**
	 * Created by createGameScreen and the same object initScreens stores in gameScreen; most
	 * command handlers act on it.
	 */
	TennisGame gameScreenInstance;

	/**
	 * Last state set; commandAction also sets it to STATE_QUIT while the settings list is showing.
	 */
	int state;

	/**
	 * Appended to the SMS connection address in ensureConnections.
	 */
	long appKey = 13239317;

	private Connection smsConnection = null;

	private Connection internalConnection;

	/**
	 * Set by receiveData; setState handles it the next time play is entered.
	 */
	boolean pendingResult;

	/**
	 * Tells setState that the pairing form was shown, so the alert is not shown again.
	 */
	boolean resultAnswered;

	/** Name text field */

	public TextBox nameBox;

	/** Deferred received data flags */

	byte[] receivedData = null;

	/**
	 * Result of saveProfileRecord for the latest received data; it selects the pairing form in
	 * setState.
	 */
	boolean lastReceiveFlag = false;

	/** Sets the about text and the application ID */
	public NicknameMidlet() {
		aboutText = "\n(c) 2003\n"
				+ "Sample Studio &\n"
				+ "Partner Mobile\n"
				+ "\n"
				+ "developed by\n"
				+ "Sample Studio\n"
				+ "\n"
				+ "www.samplestudio.example\n"
				+ "\n"
				+ "Version: "; //$NON-NLS-1$

		// The id set here is what loadState compares with the stored one.
		setAppId("YOUR_APP_ID"); //$NON-NLS-1$
	}

	public void startApp() {
		try {
			// Builds the screens, then the commands below, which replace the main menu and clear
			// the sub menu that initScreens set up.
			initScreens();

			scoreCommand = new Command(getString(202),
					Command.SCREEN, 0);
			rankCommand = new Command(getString(203),
					Command.SCREEN, 0);
			profileCommand = new Command(getString(204),
					Command.SCREEN, 0);
			playCommand = new Command(getString(205),
					Command.SCREEN, 0);
			helpCommand = new Command(getString(1),
					Command.SCREEN, 0);
			discardCommand = new Command(getString(210), Command.OK, 0);
			keepCommand = new Command(getString(211), Command.BACK, 1);
			noneCommand = new Command(getString(0), Command.OK, 0);
			clearAllCommand = new Command(getString(19), Command.OK, 1);
			// Discard and keep form a pair used by the name box and the pairing form.
			pairCommands = new Command[] { discardCommand, keepCommand };
			extraCommandsC = new Command[] { noneCommand, keepCommand };
			aboutCommand = new Command(getString(10),
					Command.SCREEN, 0);
			aboutForm = new Form(getString(10));
			aboutForm.append(aboutText);
			// The version comes from the MIDlet-Version application property; without it the about
			// text ends at "Version: ".
			String version = getAppProperty("MIDlet-Version"); //$NON-NLS-1$
			if (version != null)
				aboutForm.append(version);
			aboutForm.setCommandListener(this);
			aboutForm.addCommand(okCommand);

			statsCommand = new Command(getString(231),
					Command.SCREEN, 0);
			// Slot 0 stays null until setState fills it with statsCommand when the game has a
			// save.
			mainMenuCommands = new Command[] { null, scoreCommand, rankCommand,
					profileCommand, startCommand, playCommand, helpCommand,
					settingsCommand, aboutCommand, exitCommand };
			
			nameCommand = new Command(getString(206),
					Command.SCREEN, 0);
			reloadCommand = new Command(getString(257),
					Command.SCREEN, 0);
			refreshCommand = new Command(getString(258),
					Command.SCREEN, 0);
			infoCommand = new Command(getString(259),
					Command.SCREEN, 0);

			resetCommand = new Command(getString(207),
					Command.SCREEN, 0);
			syncCommand = new Command(getString(208),
					Command.SCREEN, 0);

			logoutCommand = new Command(getString(260),
					Command.SCREEN, 0);

			listCommandsB = new Command[] { okCommand, nameCommand,
					reloadCommand, refreshCommand, infoCommand, resetCommand,
					syncCommand, logoutCommand };

			subMenuCommands = null;
			// Multiple-choice list whose four entries map to sound, vibration, light and the extra
			// option, in that order.
			settingsList = new List(getString(11), List.MULTIPLE);
			settingsList
					.append(getString(4), null);
			settingsList
					.append(getString(6), null);
			settingsList
					.append(getString(8), null);
			settingsList.append(getString(244),
					null);
			// Needs gameScreenInstance, which initScreens creates before it runs checkStartup.
			settingsList.setSelectedFlags(new boolean[] { soundOn, vibrateOn,
					lightOn, gameScreenInstance.extraOption });
			settingsList.addCommand(okCommand);
			settingsList.setCommandListener(this);

			extraCommandsB = new Command[] { okCommand };

			// The listeners are also registered from commandAction, on each command.
			ensureConnections();

		} catch (Exception e) {
			System.out.println("Exception:" + e);
		}
	}

	public TennisGame createGameScreen() {
		this.gameScreenInstance = new TennisGame(this);
		return gameScreenInstance;
	}

	public TennisGame newGameScreen() {
		return new TennisGame(this);
	}

	public void commandAction(Command c, Displayable nextScreen) {
		// Safe to call repeatedly; the connections are created only once.
		ensureConnections();
		// state is STATE_QUIT only while the settings list opened by startCommand is on screen.
		if (c == okCommand && state == STATE_QUIT) {
			// Settings complete
			soundOn = settingsList.isSelected(0);
			vibrateOn = settingsList.isSelected(1);
			lightOn = settingsList.isSelected(2);
			// Light changes apply immediately, unlike sound and vibration, which are only stored
			// here.
			if (lightOn)
				Light.setLightOn();
			else
				Light.setLightOff();
			gameScreenInstance.extraOption = settingsList.isSelected(3);
			setState(STATE_PLAY);
		} else if (c == startCommand) {
			// Marks the settings list as open so the next okCommand reads back its selections.
			state = STATE_QUIT;
			display.setCurrent(settingsList);
		} else if (c == aboutCommand) {
			gameScreenInstance.gameMode = 10;
			display.setCurrent(aboutForm);
		} else if (c == this.playCommand) {
			gameScreenInstance.showPlayScreen();
		} else if ((c == this.scoreCommand)) {
			gameScreenInstance.showTournamentScreen();
		} else if ((c == this.rankCommand)) {
			gameScreenInstance.showRankings();
		} else if ((c == this.profileCommand)) {
			gameScreenInstance.showCupScreen();
		}  else if (c == this.profileCommand) {			
		}
		else if(c == this.statsCommand) {
			gameScreenInstance.resumeGame();
		} else if (c == keepCommand) {
			gameScreenInstance.backAction();
		} else if (c == discardCommand) {
			gameScreenInstance.fireAction();
		} else if (c == this.nameCommand) {
			gameScreenInstance.screenState = 106;
			// The box is created once and reused, keeping its text between uses.
			if (nameBox == null) {
				nameBox = new TextBox(getString(213),
						"", 30, TextField.PHONENUMBER);

				nameBox.addCommand(discardCommand);
				nameBox.addCommand(keepCommand);
				nameBox.setCommandListener(this);
			}
			final Display myDisplay = Display.getDisplay(this); //$NON-NLS-1$
			myDisplay.setCurrent(nameBox);
		} else if (c == this.resetCommand) {
			gameScreenInstance.showShoeScreen();
		} else if (c == this.syncCommand) {
			gameScreenInstance.showRacketScreen();
		} else if (c == this.reloadCommand) {
			gameScreenInstance.showNameInput();
		} else if (c == this.refreshCommand) {
			gameScreenInstance.showPinInput();
		} else if (c == this.infoCommand) {
			gameScreenInstance.showInfoScreen();
		} else if (c == this.logoutCommand) {
			gameScreenInstance.showAbout();
		} else if (c == clearAllCommand) {
			// Sets the clear flag and drops the game's text thread reference.
			gameScreenInstance.clearAllRequested = true;
			gameScreenInstance.textThread = null;
		} else
			dispatchCommand(c, nextScreen);
	}

	/** Switches the state of the game */
	public void setState(int newState) {
		// The game is told only on entering play from another state, not when play is set again.
		if (state != STATE_PLAY && newState == STATE_PLAY)
			gameScreenInstance.nothing(0);
		
		state = newState;
		gameScreenInstance.endRound();
		if (newState == STATE_PLAY) {

			// Received data takes over: the method returns without calling switchScreen.
			if (pendingResult) {
				gameScreenInstance.gameMode = 1;
				
				Alert hs = new Alert(getString(232),
						getString(233), null, null);
				
				// Data that saveProfileRecord accepted leads to a keep/discard form after the
				// alert; pendingResult stays set.
				if (lastReceiveFlag) {
					gameScreenInstance.gameMode = 11;
					Form pairForm = new Form(
							getString(256));
					pairForm.append(new StringItem(null, 
							getString(261)));
					pairForm.addCommand(keepCommand);
					pairForm.addCommand(discardCommand);
					Display.getDisplay(this).setCurrent(hs, pairForm);
					resultAnswered = true;
				} else {
					// The pending result is consumed here, so the next entry into play behaves
					// normally.
					pendingResult = false;
					gameScreenInstance.setCommands(extraCommandsB);
					gameScreenInstance.screenState = 104;
					// Stores the negated buffer length as a byte, so lengths above 128 wrap.
					gameScreenInstance.resumeOffset = (byte)-gameScreenInstance.savedBuffer.length;
					gameScreenInstance.drawScreen();
					// After the pairing form the alert was already seen, so the game screen is
					// shown directly.
					if (resultAnswered){
						resultAnswered = false;
						display.setCurrent(gameScreenInstance);
					} else {
						display.setCurrent(hs, gameScreenInstance);
					}
				}
				return;
			} else {

				display.setCurrent(gameScreenInstance);
				// Slot 0 of the main menu offers statsCommand only while the game has a save.
				if (gameScreenInstance.hasSave())
					mainMenuCommands[0] = statsCommand;
				else
					mainMenuCommands[0] = null;
			}
		}
		switchScreen(newState);
	}

	/** Sets the extra option flag */
	public void setFlagS(boolean value) {
		gameScreenInstance.extraOption = value;
	}

	/** Returns the extra option flag */
	public boolean getFlagS() {
		return gameScreenInstance.extraOption;
	}

	/** Submits the game's score, then switches the screen */
	public void startGame() {
		// Submission blocks on the nickname dialog and network before the state changes.
		saveAndRun(gameScreenInstance.getCoins());
		setState(STATE_HELP);
	}

	public void ensureConnections() {
		// internalConnection guards creation, so both connections are made once and both report to
		// receiveData.
		if (internalConnection == null) {
			smsConnection = new Connection("SMS:0815:" + appKey);
			smsConnection.setListener(this);
			internalConnection = new Connection("INTERNAL:");
			internalConnection.setListener(this);
		}
	}

	public boolean isSiemensPlatform(Canvas canvas) {
		final String platform = System
				.getProperty("microedition.platform"); //$NON-NLS-1$
		// Startup requires the platform property to start with "SL5"; any other value makes
		// checkStartup show an error form.
		if (platform.startsWith("SL5")) { //$NON-NLS-1$
			return true;
		} else {
			return false;
		}
	}

	// Callback Methoden des ConnectionListeners
	public void receiveData(byte[] data) {
		try {
			// saveProfileRecord decides whether the data needs the keep/discard form in setState.
			lastReceiveFlag = gameScreenInstance.saveProfileRecord(data,
					false);
			if (lastReceiveFlag) {
				// While earlier data is still held, newer data of this kind returns early without
				// setting pendingResult.
				if (receivedData != null)
					return;
				receivedData = data;
			}
			pendingResult = true;
			// When gameMode is 1, the result is shown right away; otherwise it waits for the next
			// entry into play.
			if (gameScreenInstance.gameMode == 1)
				setState(STATE_PLAY);
		} catch (Exception e) {
		}
	}
}
