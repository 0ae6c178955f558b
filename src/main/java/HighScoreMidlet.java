/*
 * Keeps a local high-score table, option flags and named settings for a tennis game, stored as one
 * scrambled RMS record, uploads the best score to an HTTP server under a nickname, loads localized
 * strings and packed resources, and routes LCDUI commands to the menu screens and the game canvas.
 * startApp calls initApp, which runs loadResources (strings, then loadState, then the packed
 * resource cache), checks the canvas with canvasReady, builds the commands and enters the splash
 * state. Commands arrive at commandAction, which handles game-specific commands itself and passes
 * the rest to dispatchCommand, which always ends in handleNickCommand. Score upload goes
 * submitScore, then askNick, which polls dialogResult until handleNickCommand sets it, then
 * registerNick. Most changes to the shared state (entries, flags, settings, tries) are followed by
 * saveState.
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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 
 * The Class HighScoreMidlet
 */
public class HighScoreMidlet
	extends MIDlet
	implements ConnectionListener, Runnable, CommandListener {

	/** The load waiting constant. */
	public final static int STATE_LOAD_WAITING = 0;

	/** The splash state. */
	public final static int STATE_SPLASH = 0;

	/** The menu state. */
	public final static int STATE_MENU = 1;

	/** The game state. */
	public final static int STATE_GAME = 2;

	/** The help state. */
	public final static int STATE_HELP = 3;

	/** The high scores state. */
	public final static int STATE_HIGH_SCORES = 4;

	/** The options state. */
	public final static int STATE_OPTIONS = 6;

	/** The hashKey. */
	private int hashKey = -1577856450;

	/** The clickType. */
	private int clickType = 0;

	static {
		// Requests a garbage collection once, when the class is loaded, before any instance
		// exists.
		System.gc();
	}

	/**
	 * Checks if is licensed.
	 * 
	 * @return true, if is licensed
	 */
	public final boolean isLicensed() {
		// Returns true here, so the license branch in canvasReady is not taken.
		return true;
	}

	
	/**
	 * Checks if is index writable.
	 * 
	 * @param index
	 *            the index
	 * @return true if index is writable
	 */
	public boolean isIndexWritable(int index) {
		// Returns true here, so setFlag writes any index that passes its range check.
		return true;
	}

	
	/**
	 * Allow alt command.
	 * 
	 * @return true if alt command is allowed
	 */
	public boolean allowAltCommand() {
		// Returns true here, so initNickBox adds the alternate OK command and submitScore's upload
		// depends only on which OK command the user chose.
		return true;
	}

	
	/**
	 * Convert a string to a utf16 byte array.
	 * 
	 * @param message
	 *            The message.
	 * 
	 * @return The utf16 byte array.
	 */
	public byte[] toUtf16Bytes(String message) {
		// Each char becomes two bytes, high byte first, with no byte-order mark; "A" (0x0041)
		// gives {0x00, 0x41}, which toHex turns into "0041".
		char[] chars = message.toCharArray();
		// The array is exactly twice the char count; an empty message gives an empty array.
		byte[] bytes = new byte[chars.length * 2];
		int index = 0;
		for(index = 0; index < chars.length; index++) {
			// high byte first
			bytes[index * 2 + 0] = (byte) ((chars[index] >> 8) & 0x00ff);
			// The low byte of the char goes second.
			bytes[index * 2 + 1] = (byte) (chars[index] & 0x00ff);
		}
		return bytes;
	}

	
	/** The public application id. */
	public String appId = null;

	
	/** The carrier id. */
	public String carrierId;

	/**
	 * One-shot message slot: takePendingText hands it out once and clears it; submitScore clears
	 * it before an upload and reads it afterwards, and canvasReady uses it as the license error
	 * text.
	 */
	private String pendingText = null;
	
	
	/**
	 * Take pending text.
	 * 
	 * @return The pending text or null if no text is available.
	 */
	public String takePendingText() {
		// Read before clearing, so each stored message is returned at most once and later calls
		// get null.
		String text = pendingText;
		pendingText = null;
		return text;
	}
	
	/**
	 * Records the type of a command that the nick dialog does not handle: OK gives clickType 1,
	 * BACK gives 2, and any other type leaves clickType unchanged.
	 */
	public void setClickType(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.OK)
			clickType = 1;
		else if(command.getCommandType() == Command.BACK) {
			clickType = 2;
		}
	}
	
	
	/**
	 * Convert a byte array to a hex string.
	 * 
	 * @param input
	 *            the input
	 * @return the string
	 */
	public String toHex(
		byte[] input) {
			// Each byte becomes two lowercase hex digits, high nibble first, because
			// Integer.toHexString prints lowercase; {0x00, 0x41} gives "0041", and the byte -1
			// gives "ff".
			StringBuffer output = new StringBuffer();
			int index;
			for(index = 0; index < input.length; index++) {
				// Masking with 0xf0 before the shift keeps the sign bits of negative bytes out, so
				// the digit is always 0 to 15.
				output.append(Integer.toHexString((input[index] & 0xf0) >> 4));
				output.append(Integer.toHexString(input[index] & 0x0F));
			}
			return output.toString();
	}
	
	
	/**
	 * Opens the URL, reads the whole response body into a String using the platform default
	 * encoding, and closes the stream and the connection in the finally block on success or
	 * failure; IOExceptions reach the caller, which in registerNick are caught there.
	 */
	private final String httpGet(String getUrl)
			throws IOException
		{
			// Prints the full request URL to the console.
			System.out.println(getUrl);
			HttpConnection httpConnection = null;
			InputStream httpInputStream = null;
			try {
				httpConnection = (HttpConnection) Connector.open(getUrl);
				httpInputStream = httpConnection.openInputStream();
				httpConnection.getType();
				// HttpConnection.getLength returns -1 when the server sends no content length.
				int length = (int) httpConnection.getLength();
				String response;
				// With an unknown or zero length the body is read one byte at a time until end of
				// stream.
				if(length <= 0) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					int ch;
					while((ch = httpInputStream.read()) != -1) {
						stream.write(ch);
					}
					response = new String(stream.toByteArray());
				} else {
					// With a known length exactly that many bytes are read; readFully throws
					// EOFException if the body ends sooner.
					byte[] buffer = new byte[length];
					new DataInputStream(httpInputStream).readFully(buffer);
					response = new String(buffer);
				}
				return response;
			} finally {
				// Both objects are closed in order, each only if it was opened before the failure.
				if(httpInputStream != null)
					httpInputStream.close();
				if(httpConnection != null)
					httpConnection.close();
			}
		}
		/**
		 * Reads four bytes at offset as a big-endian int; the masks stop sign extension, so the
		 * bytes 00 00 01 2C give 300.
		 */
		private int readInt32(
				byte[] block,
				int offset) {
			return ((block[offset] & 0x000000ff) << 24) |
			((block[offset + 1] & 0x000000ff) << 16) |
			((block[offset + 2] & 0x000000ff) << 8) |
			(block[offset + 3] & 0x000000ff);
		}
		/**
		 * Reads length big-endian UTF-16 units starting at offset and drops every unit whose two
		 * bytes are both zero, so a 12-unit name field holding 00 41 00 42 followed by zeros
		 * yields "AB".
		 */
		private String readUtf16(
				byte[] block,
				int offset,
				int length) {
			String result = "";
			int index;
			for(index = 0; index < length; index++) {
				if((block[index * 2 + offset] | block[index * 2 + offset + 1]) != 0) {
					// The high byte is shifted up by 8 and the low byte added, both masked to
					// 0..255.
					result += (char)(((block[index * 2 + offset] & 0xFF) << 8)
					+(block[index * 2 + offset + 1] & 0xFF));
				}
			}
			return result;
		}
		/**
		 * Decodes pairs of hex digits into bytes; a digit above '9' is taken as a letter counted
		 * from 'A', so "0A" gives 0x0A and "FF" gives -1.
		 */
		private byte[] hexToBytes(String text) {
			byte[] chars = text.getBytes();
			// Integer division drops an odd trailing character; an empty text gives an empty
			// array.
			byte[] result = new byte[chars.length / 2];
			int index;
			for(index = 0; index < result.length; index++) {
				int high = chars[index * 2] - '0';
				if(high > 9)
					high = chars[index * 2] - 'A' + 10;
				int low = chars[index * 2 + 1] - '0';
				if(low > 9)
					low = chars[index * 2 + 1] - 'A' + 10;
				// The high nibble goes in bits 4..7 and the low nibble in bits 0..3, then the int
				// is cut to a byte.
				result[index] =(byte)((high << 4) | low);
			}
			return result;
		}
		
		/** The high score server url; the system property hs.server sets another. */
		private static final String serverUrl = System.getProperty("hs.server") != null ? System.getProperty("hs.server") : "http://203.0.113.1/hs/";
		
		/**
		 * Register nick.
		 * 
		 * @param score
		 *            the score
		 * 
		 * @return true, if register nick
		 */
		public final boolean registerNick(int score) {
			// Loops until the server accepts the nick or the user cancels: each pass registers the
			// nick through user.asp; on "exists" or "registration successful" it sends the
			// scrambled score through hs.asp and loads the reply into the rank and top three
			// entries; on "alternative nick" it adopts the server's suggestion; any other reply
			// becomes the alert text before the nick box is shown again.
			try {
				boolean ok = false;
				String label, result;
				// Device-specific system property; without it nothing is sent and the result is
				// false.
				String imei = System.getProperty("com.siemens.IMEI");
				if(imei == null)
					return false;
				// The info form with string 127 is shown again on every pass while the requests
				// run.
				Form form = new Form("Info");
				form.append(getString(127));
				do {
					Display.getDisplay(this).setCurrent(form);
					try {
						// Pauses 50 ms after setting the form; an interruption is ignored.
						Thread.sleep(50);
					} catch(Exception e) {
					}
					StringBuffer url = new StringBuffer(serverUrl);
					url.append("user.asp?imei=");
					// substring(1) leaves out the first character of the IMEI.
					url.append(imei.substring(1));
					url.append("&nick=");
					// The nick is sent as uppercase hex of its UTF-16 bytes, so "Ab" is sent as
					// "00410062".
					url.append(toHex(toUtf16Bytes(getNick())).toUpperCase());
					url.append("&appid=");
					url.append(appId);
					url.append("&mnc=");
					// StringBuffer.append writes "null" when one of these properties is missing.
					url.append(System.getProperty("com.siemens.MNC"));
					url.append("&mcc=");
					url.append(System.getProperty("com.siemens.MCC"));
					result = httpGet(url.toString());
					// Only the start of the reply is compared to pick the branch.
					if(result.startsWith("exists") || result.startsWith("registration successful")) {
						// The score is xored with hashKey before sending.
						score ^= hashKey;
						StringBuffer getUrl = new StringBuffer(serverUrl);
						getUrl.append("hs.asp?imei=");
						getUrl.append(imei.substring(1));
						getUrl.append("&nick=");
						getUrl.append(toHex(toUtf16Bytes(getNick())));
						getUrl.append("&appid=");
						getUrl.append(appId);
						getUrl.append("&hs=");
						// The four bytes go high first, giving eight hex digits.
						getUrl
							.append(toHex(
								new byte[] {
									(byte) ((score >> 24) & 0xFF),
									(byte) ((score >> 16) & 0xFF),
									(byte) ((score >> 8) & 0xFF),
									(byte) (score & 0xFF)}));
						result = httpGet(getUrl.toString());
						// Reply layout as read below: byte 0 is a status that must be 0, bytes
						// 1..4 the rank, then three 28-byte entries, each a 24-byte name (12
						// units) and a 4-byte score; entry 1 has its name at 33..56 and its score
						// at 57..60.
						byte[] block = hexToBytes(result);
						// The length check comes first because an empty reply decodes to an empty
						// array and block[0] would throw.
						if(result.length() > 0 && block[0] == 0) {
							// The local table is replaced by the server's top three entries, so
							// the entry just inserted by submitScore does not survive.
							resetEntries();
							setRank(readInt32(block, 1));
							int index;
							for(index = 0; index < 3; index++)
								insertEntry(
									readInt32(block, 29 + (28 * index)),
									readUtf16(block, 5 + (28 * index), 12));
							return true;
						} else {
							return false;
						}
					} else if(result.startsWith("alternative nick")) {
						// substring(17) skips the 16-character prefix "alternative nick" plus one
						// separator; the rest is hex of UTF-16, read as resBytes.length / 2 units.
						byte[] resBytes = hexToBytes(result.substring(17));
						label = getString(128);
						setNick(readUtf16(resBytes, 0, resBytes.length / 2));
					} else {
						// Any other reply is shown verbatim as the alert text.
						label = result;
					}
					// The alert appears first and the nick box follows it.
					Alert alert = new Alert("Nickname", label, null, null);
					// askNick returns false on cancel or interruption, which ends the loop with
					// false; OK or alternate OK sends the loop round again with the edited nick.
					ok = !askNick(alert);
				} while(!ok);
				return false;
			} catch(Exception ex) {
				// Any failure, network errors included, yields false without retrying.
				return false;
			}
		}

		
		/**
		 * Load strings.
		 * 
		 * @param stream
		 *            the DataInputStream
		 */
		public void loadStrings(DataInputStream stream) {
			// Reads a language table (count, then pairs of UTF name and int size), picks the first
			// language whose name is a prefix of the device locale, falling back to the last one,
			// skips to that block and reads count pairs of (index, UTF text) into strings.
			try {
				String locale;
				// Without a locale property the empty string matches no non-empty name, so the
				// last language is used.
				if((locale = System.getProperty("microedition.locale")) == null)
					locale = "";
				int langs = stream.readInt();
				int iter = 0;
				String lang;
				int size;
				do {
					lang = stream.readUTF();
					size = stream.readInt();
					iter++;
				} while(iter < langs && !locale.startsWith(lang));
				// Skips the chosen size minus 8 per table entry read minus 4; picking the second
				// entry with size 200 skips 200 - 16 - 4 = 180 bytes.
				stream.skip(size - (iter * 8) - 4);
				int count = stream.readInt();
				int maxIndex = stream.readInt();
				// The array only grows, and earlier entries are copied across, so strings from an
				// earlier load survive where the new block has no index.
				if(maxIndex > strings.length - 1) {
					String[] oldStrings = strings;
					strings = new String[maxIndex + 1];
					System.arraycopy(oldStrings, 0, strings, 0, oldStrings.length);
				}
				int ix;
				int index;
				for(ix = 0; ix < count; ix++) {
					index = stream.readInt();
					// Indexes not listed in the block keep their previous value, which may be
					// null.
					strings[index] = stream.readUTF();
				}
			} catch(Exception ex) {
				// A read error stops loading; strings read before it stay in place.
				System.out.println("ERROR: loadString");
			}
			try {
				// Closed in its own try, so the stream is closed after both success and failure.
				stream.close();
			} catch(Exception ex) {
			}
		}
		
		/** The localized strings. */
		String[] strings = {};

		
		/**
		 * Gets the string.
		 * 
		 * @param index
		 *            the index
		 * 
		 * @return the string
		 */
		public String getString(int index) {
			// No range check: an index past the array throws ArrayIndexOutOfBoundsException, and
			// an index never loaded returns null.
			return strings[index];
		}
		
		/** The record store name. */
		private final String recordStoreName = "DataHS2002";

		/** The random seed. */
		static long randomSeed;
		static {
			// Seeds nextRandom from the clock once, when the class is loaded.
			randomSeed = System.currentTimeMillis();
		}

		
		/** The flags array. */
		public byte[] flagBytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

		/** An unused data buffer. */
		byte[] dataBuffer;

		
		/**
		 * Sets the flag state.
		 * 
		 * @param index
		 *            the index
		 */
		public boolean setFlag(int index) {
			// Returns false for indexes past the array; otherwise marks the flag 1 and returns
			// true.
			if(index >= flagBytes.length)
				return false;
			if(isIndexWritable(index)) {
				flagBytes[index] = 1;
				// Index 0 is only set in memory; every higher index writes the whole state at
				// once, so tryRefill saves after calling setFlag(0).
				if(index > STATE_LOAD_WAITING)
					saveState();
				return true;
			}
			return false;
		}
		/**
		 * Replaces any value stored under name; with doPersist the whole state, not just this
		 * setting, is written; Hashtable rejects a null name or value with NullPointerException.
		 */
		public void putSetting(String name, String value, boolean doPersist) {
			settings.put(name, value);
			if(doPersist)
				saveState();
		}
		public String getSetting(String name) {
			// Returns null for a name that was never stored.
			return(String) settings.get(name);
		}
		public void putRecord(int index, byte[] data, boolean doPersist) {
			// One char a byte, so that any bytes come back unchanged.
			char[] chars = new char[data.length];
			for(int i = 0; i < data.length; i++)
				chars[i] =(char)(data[i] & 0xff);
			// Records share the settings table under keys "_0", "_1" and so on.
			putSetting("_" + index, new String(chars), doPersist);
		}
		public byte[] getRecord(int index) {
			String value;
			// Returns null when no record with that index was stored.
			value = (String) settings.get("_" + index);
			if(value != null) {
				byte[] data = new byte[value.length()];
				for(int i = 0; i < data.length; i++)
					data[i] =(byte) value.charAt(i);
				return data;
			} else {
				return null;
			}
		}
		/**
		 * Name-value strings shared by options (key "cfg") and putRecord data (keys "_" plus
		 * index); saveState writes every pair and loadState adds them back.
		 */
		Hashtable settings = new Hashtable();
		
		/** The game nick name. */
		public String nickname;
		
		/** The max record count. */
		public int maxEntries = 5;
		
		/** The record count. */
		public int entryCount;
		
		/** The highscore record time stamp. */
		public long timestamp;
		
		/** The record names array. */
		public String[] entryNames;
		
		/** The record scores array. */
		public int[] entryValues;
		
		/** The rank reported by the server. */
		public int rank;
		
		/** The best score. */
		public int highScore;
		
		/** The number of upload tries left. */
		int triesLeft;
		
		/** False while the best score has not been uploaded. */
		public boolean bestUploaded = true;
		
		/** The alt ok command constant. */
		public Command altOkCommand;

		
		/** The ok command constant. */
		public Command okCommand;

		
		/** The cancel command. */
		public Command cancelCommand;

		
		
		/** The text box containing the nick name. */
		private TextBox nickBox;

		
		/** The dialog result. */
		private volatile int dialogResult;

		
		
		/**
		 * Gets the nick.
		 * 
		 * @return the nick
		 */
		public String getNick() {
			// Returns whatever was last set by setNick, askNick's dialog, loadState or
			// registerNick.
			return nickname;
		}
		
		
		/**
		 * Sets the nick.
		 * 
		 * @param nickname
		 *            the nick
		 */
		public void setNick(String nickname) {
			this.nickname = nickname;
		}
		/**
		 * Sets the rank.
		 * 
		 * @param rank
		 *            the rank
		 */
		public void setRank(int rank) {
			this.rank = rank;
		}
		/**
		 * Reset entries.
		 */
		public void resetEntries() {
			// New arrays of maxEntries slots, count 0 and a fresh timestamp; insertEntry and
			// loadState need these arrays to exist, which is why initNickBox calls this.
			entryNames = new String[maxEntries];
			entryValues = new int[maxEntries];
			entryCount = 0;
			this.timestamp = System.currentTimeMillis();
		}
		/**
		 * Update high score.
		 * 
		 * @param newValue
		 *            the new value
		 * 
		 * @return true, if successful
		 */
		public final boolean updateHighScore(int newValue) {
			// Only a strictly higher value counts: with highScore 100, 120 returns true and marks
			// the best as not uploaded, while 100 returns false.
			if(newValue > highScore) {
				highScore = newValue;
				bestUploaded = false;
				return true;
			} else {
				return false;
			}
		}

		
		/**
		 * Created on first use by the send-profile command and reused afterwards.
		 */
		public TextBox phoneNumberBox;
		
		/**
		 * Ask for a new nick name.
		 * 
		 * @param alert
		 *            the alert
		 * 
		 * @return true, if successful
		 */
		public boolean askNick(Alert alert) {
			// Cleared first so the result of an earlier dialog cannot end this wait at once.
			dialogResult = 0;
			// The box starts with the current nick, or empty when none is set.
			nickBox.setString(nickname != null ? nickname : "");
			// With an alert, the alert is shown first and the nick box after it.
			if(alert != null)
				display.setCurrent(alert, nickBox);
			else
				display.setCurrent(nickBox);
			try {
				// wait until a nick box command sets the result
				while(dialogResult == 0) {
					Thread.sleep(250);
				}
				// 1 (alternate OK) and 2 (OK) give true, 3 (cancel) gives false; an interruption
				// also gives false.
				return dialogResult < 3;
			} catch(Exception ex) {
				return false;
			}
		}
		public void handleNickCommand(Command command, Displayable srcForm) {
			// Both OK commands take the filtered box text as the nick; fewer than 3 characters
			// shows alert string 23 and leaves dialogResult at 0, so askNick keeps waiting.
			if(command == altOkCommand || command == okCommand) {
				nickname = filterAlnum(nickBox.getString());
				// "a-b" filters to "ab", only 2 characters, and is rejected.
				if(nickname.length() < 3) {
					display.setCurrent(
						new Alert(
							"Info",
							getString(23),
							null,
							null));
				} else {
					if(command == okCommand) {
						// OK gives 2 and the alternate OK gives 1; submitScore uploads only on 1.
						dialogResult = 2;
					} else {
						dialogResult = 1;
					}
				}
			} else if(command == cancelCommand) {
				dialogResult = 3;
			} else {
				// Every command outside the nick dialog ends here, because dispatchCommand calls
				// this method for all commands.
				setClickType(
					command,
					srcForm);
			}
		}

		/** The display controller. */
		public Display display;

		/**
		 * Filter the string and remove all non alpha numeric characters.
		 * 
		 * @param text
		 *            The input text.
		 * 
		 * @return The text.
		 */
		private String filterAlnum(String text) {
			// Keeps ASCII digits and letters plus the three lowercase umlauts ä, ö and ü, dropping
			// everything else; "Jo_3!" becomes "Jo3".
			String newText = "";
			for(int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if((ch >= '0' && ch <= '9')
					|| (ch >= 'A' && ch <= 'Z')
					|| (ch >= 'a' && ch <= 'z')
					|| ch == '\u00e4'
					|| ch == '\u00f6'
					|| ch == '\u00fc') {
					newText += ch;
				}
			}
			return newText;
		}

		/**
		 * Check whether the nick has to be asked for.
		 * 
		 * @return true if the nick box is shown before submitting
		 */
		public boolean needsLogin() {
			// Returns true here, so submitScore always shows the nick box before storing a score.
			return true;
		}
		
		/**
		 * Submit score.
		 * 
		 * @param score
		 *            the score
		 * 
		 * @return true if the score was successfully submitted
		 */
		public final boolean submitScore(int score) {
			// Order: raise the best score, ask for the nick (cancel returns false with nothing
			// stored or saved), clear stale text, insert locally, upload only when the alternate
			// OK was chosen, then save.
			updateHighScore(score);
			if(needsLogin()) {
				if(!askNick(null))
					return false;
			}
			// Clears any old message so the check after registerNick sees only text left by that
			// upload.
			takePendingText();
			boolean submitted = true;
			// The local insert happens even if the upload later fails.
			insertEntry(score, nickname);
			if(allowAltCommand() && dialogResult == 1) {
				// Without a remaining try that can be refilled, returns false before anything is
				// saved.
				if(!tryRefill())
					return false;
				// On success registerNick replaces the local table with the server's top three.
				submitted = registerNick(score);
				// A message from the upload is shown as is; otherwise success marks the best score
				// uploaded and uses up one try, and failure shows string 24.
				String text = takePendingText();
				if(text == null) {
					if(submitted) {
						bestUploaded = true;
						decrementTries();
					} else {
						text = getString(24);
					}
				}
				if(text != null) {
					// showMessage blocks until the alert is dismissed.
					showMessage(text);
				}
			}
			saveState();
			return submitted;
		}
		
		/**
		 * Insert entry.
		 * 
		 * @param value
		 *            The value.
		 * 
		 * @param name
		 *            the name
		 * 
		 * @return true, if insert entry
		 */
		public boolean insertEntry(int value, String name) {
			// Keeps the table sorted high to low; the walk passes every entry greater than or
			// equal to value, so ties go after older equal scores: [500, 300, 100] plus 300 gives
			// [500, 300, 300, 100].
			int index = 0;
			while(index < entryCount && value <= entryValues[index]) {
				index++;
			}
			// Only reachable when the table is full and value beats nothing, for example 50
			// against five entries all at least 50.
			if(index == maxEntries) {
				return false;
			}
			// A full table keeps its count, and the shift below pushes out the lowest entry: [500,
			// 400, 300, 200, 100] plus 250 gives [500, 400, 300, 250, 200].
			if(entryCount < maxEntries)
				entryCount++;
			for(int i = entryCount - 1; i > index; i--) {
				entryNames[i] = entryNames[i - 1];
				entryValues[i] = entryValues[i - 1];
			}
			entryValues[index] = value;
			entryNames[index] = name;
			return true;
		}
		
		/** The resume command, this is the default start command. */
		public Command resumeCommand;
		
		/** The resume allowed flag. */
		boolean resumeAllowed = false;
		
		/** The hide cancel flag. */
		boolean hideCancel = false;
		
		/**
		 * Enable resume.
		 */
		public void enableResume() {
			// Read by initApp when it picks the first menu command: with this flag set it uses
			// startCommand instead of resumeCommand.
			resumeAllowed = true;
		}
		
		/**
		 * Check if the canvas screen is ok.
		 * 
		 * @param canvas
		 *            the canvas
		 * 
		 * @return true if the screen is ok.
		 */
		public boolean isCanvasOk(Canvas canvas) {
			// Returns true here, so canvasReady does not reject the canvas.
			return true;
		}
		
		/**
		 * Check whether canvas and model is ok.
		 * 
		 * @param canvas
		 *            The canvas to check.
		 * 
		 * @return true if canvas and model is ready to go.
		 */
		public boolean canvasReady(Canvas canvas) {
			// Also builds the shared alert (title string 25, 60-second timeout) that showMessage
			// later reuses, so this has to run before any showMessage call.
			display = Display.getDisplay(this);
			alert = new Alert(getString(25), "", null, null);
			alert.setTimeout(60000);
			String errorMessage = null;
			// Checks run in order and the first failure decides the message: canvas, then license,
			// then an unfinished save.
			if(!isCanvasOk(canvas)) {
				errorMessage = getString(15) + " " + getString(17);
			} else if(!isLicensed()) {
				errorMessage = takePendingText();
				if(errorMessage == null) {
					errorMessage = getString(16) + " " + getString(17);
				}
			} else if(saving) {
				errorMessage = getString(26);
			}
			// initApp replaces this exit command with a BACK-type one once the checks pass.
			exitCommand = new Command(getString(9), Command.CANCEL, 10);
			if(errorMessage != null) {
				// An existing Form on screen is left in place rather than replaced.
				if(!(display.getCurrent() instanceof Form)) {
					Form form = new Form(getString(14));
					form.append(errorMessage);
					form.setCommandListener(this);
					form.addCommand(exitCommand);
					display.setCurrent(form);
				}
				// false makes initApp stop before building commands or the splash.
				return false;
			}
			return true;
		}

		/**
		 * Expects a 4-byte big-endian length followed by that many data bytes and returns only the
		 * data; a missing resource, short data or a failed allocation is caught as a Throwable and
		 * gives null.
		 */
		public static byte[] readResourceBytes(
				Object ownerObject,
				String fileName) {
					byte[] data = null;
					try {
						DataInputStream dataStream = new DataInputStream(
							ownerObject.getClass().getResourceAsStream(fileName));
						int length = dataStream.readInt();
						// Collects garbage before allocating the length-sized array.
						System.gc();
						data = new byte[length];
						dataStream.readFully(data);
						dataStream.close();
					} catch(Throwable e) {
						System.out.println("ERROR: Resource " + fileName + " not found!");
						return null;
					}
					return data;
				}
				/**
				 * Class and path used to reopen the packed file when no bytes are cached.
				 */
				static Object resourceOwner;
				static String resourceName;
				/**
				 * Flag byte of the entry found by the last packed lookup.
				 */
				static int resourceFlag;
				/**
				 * Size of the entry found by openPackedStream; readPackedBytes uses it as the
				 * array length.
				 */
				static int resourceLength;
				/**
				 * setResourceOwner caches the packed bytes only while this is true.
				 */
				static boolean ready = true;

				/**
				 * Reads the same length prefix and copies at most the smaller of that length and
				 * target.length into target; a missing resource fails at readInt, is only printed,
				 * and leaves target as it was.
				 */
				public static void readResourceInto(
						Object ownerObject,
						String fileName,
						byte[] target) {
					DataInputStream dataStream = new DataInputStream(
						ownerObject.getClass().getResourceAsStream(fileName));
					try {
						int length = dataStream.readInt();
						dataStream.read(target, 0, Math.min(length, target.length));
						dataStream.close();
					} catch(Exception e) {
						System.out.println("ERROR: Resource " + fileName + " not found!");
					}
				}
				/**
				 * Cached packed file without its 4-byte length prefix; filled by setResourceOwner
				 * and dropped by releaseResources.
				 */
				static byte[] packedData;
				/**
				 * Index of 3-byte entries (id, flag, record id) consulted when the packed data
				 * lives in recordStore.
				 */
				static byte[] packedIndex;
				
				
				/**
				 * Sets the resource owner object.
				 * 
				 * @param ownerObject
				 *            the owner object
				 * @param fileName
				 *            the resource name
				 */
				public static void setResourceOwner(Object ownerObject, String fileName) {
					// Drops the previous cache before switching to the new resource.
					releaseResources();
					resourceOwner = ownerObject;
					resourceName = fileName;
					if(ready) {
						packedData = readResourceBytes(ownerObject, fileName);
					}
				}
				
				/**
				 * Release resource data.
				 */
				public static void releaseResources() {
					// Clears both caches and closes the shared record store, ignoring close
					// errors.
					packedData = null;
					packedIndex = null;
					if(recordStore != null) {
						try {
							recordStore.closeRecordStore();
						} catch(Exception ex) {
						}
					}
					System.gc();
				}
				static RecordStore recordStore;
				/**
				 * Packed layout: one byte with the entry count, then 10-byte headers (id byte,
				 * flag byte, int offset, int size), then the data, with offsets counted from the
				 * end of the header table; the stream comes from the cache, the record store or a
				 * reopened resource, in that order.
				 */
				public static InputStream openPackedStream(int id) {
					try {
						DataInputStream stream;
						if(packedData != null) {
							stream = new DataInputStream(new ByteArrayInputStream(packedData));
						} else {
							if(recordStore != null) {
								int index = 0;
								// Steps through 3-byte index entries looking for the id.
								while((packedIndex[index] & 0xff) != id && index < packedIndex.length)
									index += 3;
								if(index < packedIndex.length) {
									// The record-store path sets resourceFlag but not
									// resourceLength.
									resourceFlag = packedIndex[index + 1] & 0xff;
									return new DataInputStream(
										new ByteArrayInputStream(recordStore.getRecord(
											packedIndex[index + 2] & 0xff)));
								}
								return null;
							}
							stream =
								new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourceName));
							// Skips the 4-byte length prefix that readResourceBytes strips from
							// the cache.
							stream.skip(4);
						}
						// read() returns the count unsigned, 0 to 255.
						int total = stream.read();
						int count = 0;
						int index = 0;
						int oid ;
						int flag;
						int size;
						do {
							oid = stream.readByte() & 0xff;
							flag = stream.readByte() & 0xff;
							index = stream.readInt();
							size = stream.readInt();
							count++;
						} while(count < total && id != oid);
						if(id != oid)
							return null;
						// Skips the remaining headers and then the entry's offset; with 3 entries
						// and a match at the second header, it skips offset + 10.
						stream.skip(index + (10 * (total - count)));
						resourceLength = size;
						resourceFlag = flag;
						// The stream is left at the first data byte of the entry; the caller reads
						// resourceLength bytes and closes it.
						return stream;
					} catch(Exception ex) {
						System.out.println("ERROR: getPackedResourceStream " + id + " : " + ex);
						return null;
					}
				}

				/**
				 * Checks sources in a different order from openPackedStream: record store first,
				 * then the cached bytes, then a stream; any failure prints and returns null.
				 */
				public static byte[] readPackedBytes(int id) {
					try {
						if(recordStore != null) {
							int index = 0;
							while((packedIndex[index] & 0xff) != id && index < packedIndex.length)
								index += 3;
							if(index < packedIndex.length) {
								resourceFlag = packedIndex[index + 1] & 0xff;
								return recordStore.getRecord(packedIndex[index + 2] & 0xff);
							}
							return null;
						} else if(packedData != null) {
							// Here the count byte is read as a signed byte, unlike the unsigned
							// read() in openPackedStream.
							int total = packedData[0];
							int count = 0;
							int index = 1;
							int oid ;
							int flag;
							int offset;
							int size;
							do {
								oid = packedData[index] & 0xff;
								flag = packedData[index + 1] & 0xff;
								// Offset and size are big-endian ints assembled from four bytes
								// each.
								offset =(packedData[index + 2] & 0xff) << 24 | (packedData[index + 3] & 0xff) << 16 | (packedData[index + 4] & 0xff) << 8 | packedData[index + 5] & 0xff;
								size =(packedData[index + 6] & 0xff) << 24 | (packedData[index + 7] & 0xff) << 16 | (packedData[index + 8] & 0xff) << 8 | packedData[index + 9] & 0xff;
								count++;
								index += 10;
							} while(count < total && id != oid);
							if(id != oid)
								return null;
							resourceFlag = flag;
							byte[] result = new byte[size];
							// index already points past the matched header, so the data starts at
							// index + 10 per remaining header + offset; with 2 entries and a match
							// on the first, that is 11 + 10 + offset = 21 + offset.
							System.arraycopy(packedData, index +(offset + (10 * (total - count))), result, 0, size);
							return result;
						} else {
							// When openPackedStream finds nothing it returns null, the read fails,
							// and the catch returns null.
							DataInputStream stream =(DataInputStream) openPackedStream(id);
							byte[] data = new byte[resourceLength];
							stream.readFully(data);
							stream.close();
							return data;
						}
					} catch(Exception ex) {
						System.out.println("ERROR: loadRAWFromPacked " + id + " : " + ex);
						return null;
					}
				}

				/**
				 * Next pseudo random number.
				 * 
				 * @param range
				 *            the exclusive upper bound
				 * @return a number between 0 and range
				 */
				public static int nextRandom(int range) {
					// Linear congruential step on the full 64-bit seed; the & ~0L mask keeps every
					// bit.
					randomSeed = randomSeed * 1091289595L + 2542161L & ~0L;
					// Bits 16..31 give 0..65535, scaled to the range: 32768 with range 10 gives 5;
					// range 0 always gives 0.
					return (int) ((randomSeed >> 16 & 0xffffL) * range / 65536L);
				}

				/**
				 * Reads up to a carriage return (13) or end of stream and skips line feeds (10),
				 * so a CR LF pair ends one line and the LF is dropped at the start of the next;
				 * the terminator is not returned.
				 */
				public static String readLine(InputStreamReader reader) throws IOException {
					StringBuffer text = new StringBuffer();
					int ch = reader.read();
					while(ch != -1 && ch != 13) {
						if(ch != 10) {
							// A 0 or 1 joins the next char as bit 8, so 1 followed by 0x41 yields
							// char 0x141.
							if(ch == 0 || ch == 1)
								ch =(ch & 0x1) << 8 | reader.read();
							// append to the end of this string
							text.append(new String(new char[] {(char) ch}));
						}
						ch = reader.read();
					}
					return text.toString();
				}
				/**
				 * Resets the nick to empty and builds the nick box (title string 18, up to 12
				 * characters, the same width as the name fields read from server replies); its
				 * commands reach handleNickCommand through commandAction and dispatchCommand.
				 */
				public void initNickBox() {
					nickname = "";
					nickBox = new TextBox(getString(18), nickname, 12, TextField.ANY);
					if(allowAltCommand()) {
						altOkCommand = new Command(getString(20), Command.OK, 0);
						nickBox.addCommand(altOkCommand);
					}
					okCommand = new Command(getString(21), Command.OK, 0);
					cancelCommand = new Command(getString(22), Command.BACK, 0);
					nickBox.addCommand(okCommand);
					nickBox.addCommand(cancelCommand);
					nickBox.setCommandListener(this);
					// loadState calls this first, so the entry arrays exist before the saved
					// entries are read into them.
					resetEntries();
				}

		
		/** The state identifier. */
		int state;

		/** The state last entered by setScreenState. */
		int currentState;

		
		/** The saving flag. */
		boolean saving = false;


		/**
		 * Load the state of the MIDlet from the newest valid record.
		 */
		public final void loadState() {
			// Opens the existing store without creating it and tries records from the newest id
			// down; the first record that passes the length, app-id and carrier checks and parses
			// completely is used.
			boolean reset = true;
			RecordStore recordStore = null;
			initNickBox();
			try {
				// A missing store throws here; the outer catch leaves reset true, so defaults are
				// written.
				recordStore = RecordStore.openRecordStore("DataHS2002", false);
				reset = true;
				if(recordStore.getNumRecords() > 0) {
					boolean loaded = false;
					boolean more = true;
					// getNextRecordID is one past the newest id and the pre-decrement starts
					// there; with next id 4 the loop tries 3, 2, 1, then 0 which fails and ends
					// the loop.
					int recordId = recordStore.getNextRecordID();
					while(more && !loaded) {
						try {
							more = --recordId > 0;
							byte[] record = recordStore.getRecord(recordId);
							// xorWithKey is its own inverse, so the same call undoes the
							// scrambling saveState applied.
							xorWithKey(record);
							DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
							// The first short must equal the record length that saveState wrote
							// there; a mismatch moves on to the next older record.
							if(stream.readShort() != record.length)
								throw new IOException();
							String storedAppId = stream.readUTF();
							String storedCarrierId = stream.readUTF();
							// && binds tighter than ||: a stored id that is empty matches any
							// current id.
							if(storedAppId.length() > 0 && !storedAppId.equals(appId)
								|| storedCarrierId.length() > 0 && !storedCarrierId.equals(carrierId))
								throw new IOException();
							String storedImei = stream.readUTF();
							String imei = System.getProperty("com.siemens.IMEI");
							// The saved data is kept when the device reports no IMEI or the same
							// IMEI; a record from another IMEI is still read, but its entries and
							// flags are then cleared below.
							if(imei == null) {
								reset = false;
							} else if(storedImei.equals(imei)) {
								reset = false;
							}
							stream.readFully(flagBytes);
							// Stored in seconds, converted back to milliseconds.
							timestamp = stream.readInt() * 1000L;
							entryCount = stream.readInt();
							highScore = stream.readInt();
							rank = stream.readInt();
							for(int index = 0; index < entryCount; index++) {
								entryNames[index] = stream.readUTF();
								entryValues[index] = stream.readInt();
							}
							bestUploaded = stream.readBoolean();
							nickname = stream.readUTF();
							triesLeft = stream.readInt();
							int settingCount = stream.readInt();
							for(int index = 0; index < settingCount; index++) {
								// Saved settings are added to whatever the table already holds.
								settings.put(stream.readUTF(), stream.readUTF());
							}
							recordStore.closeRecordStore();
							loaded = true;
						} catch(Exception ex) {
							try {
								if(recordStore != null)
									recordStore.closeRecordStore();
							} catch(RecordStoreException ignore) {
							}
						}
					}
				} else {
					reset = true;
				}
			} catch(Exception ex) {
			}
			// Reached with no record, an unreadable store, or another device's IMEI: entries and
			// flags are reset and the state is saved at once.
			if(reset) {
				try {
					// recordStore may be null here; the resulting exception is ignored.
					recordStore.closeRecordStore();
				} catch(Exception ex) {
				}
				resetEntries();
				for(int index = 0; index < flagBytes.length; index++) {
					flagBytes[index] = 0;
				}
				saveState();
				return;
			}
		}
		
		
		/**
		 * Save the state of the MIDlet.
		 */
		public void saveState() {
			// Writes fields in exactly the order loadState reads them, adds the result as a new
			// record and then deletes every other record; adding before deleting means a failure
			// in between still leaves an older record for loadState to find.
			RecordStore recordStore = null;
			try {
				saving = true;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(buffer);
				// Two placeholder bytes, overwritten below with the total length.
				stream.writeShort(0);
				stream.writeUTF(appId != null ? appId : "");
				stream.writeUTF(carrierId != null ? carrierId : "");
				String imei = System.getProperty("com.siemens.IMEI");
				// The IMEI ties the record to the device for loadState's check.
				stream.writeUTF(imei != null ? imei : "");
				stream.write(flagBytes);
				// Stored as whole seconds in an int.
				stream.writeInt((int) (timestamp / 1000));
				stream.writeInt(entryCount);
				stream.writeInt(highScore);
				stream.writeInt(rank);
				int index = 0;
				while(index < entryCount) {
					stream.writeUTF(entryNames[index]);
					stream.writeInt(entryValues[index]);
					index++;
				}
				stream.writeBoolean(bestUploaded);
				stream.writeUTF(nickname != null ? nickname : "");
				stream.writeInt(triesLeft);
				// A count followed by that many key and value pairs.
				stream.writeInt(settings.size());
				if(!settings.isEmpty()) {
					Enumeration keys = settings.keys();
					Enumeration values = settings.elements();
					while(keys.hasMoreElements()) {
						stream.writeUTF((String) keys.nextElement());
						stream.writeUTF((String) values.nextElement());
					}
				}
					byte[] result = buffer.toByteArray();
					// Total length as a big-endian short: 300 bytes gives 0x01, 0x2C.
					result[0] =(byte)(result.length >> 8);
					result[1] =(byte)(result.length & 0x00ff);
					// Scrambled after the length is written, so loadState unscrambles first and
					// then checks it.
					xorWithKey(result);
					recordStore = RecordStore.openRecordStore(recordStoreName, true);
					int recordId = recordStore.addRecord(result, 0, result.length);
					recordStore.closeRecordStore();
					// Cleared once the new record is in the store, before the cleanup.
					saving = false;
					recordStore = RecordStore.openRecordStore(recordStoreName, true);
					RecordEnumeration records =
						recordStore.enumerateRecords(null, null, false);
					int recordCount = recordStore.getNumRecords();
					// Deletes every record except the one just added.
					for(int ix = 0; ix < recordCount; ix++) {
						int entryId = records.nextRecordId();
						if(entryId != recordId)
							recordStore.deleteRecord(entryId);
					}
					recordStore.closeRecordStore();
					return;
			} catch(Exception ex) {
				try {
					if(recordStore != null)
						recordStore.closeRecordStore();
				} catch(RecordStoreException ignore) {
				}
			}
		}

		private String xorKey = "Afgh6Sg";

		/**
		 * Xor the data with the key string and the byte position.
		 * 
		 * @param data
		 *            The data, changed in place.
		 */
		private final void xorWithKey(
			byte[] data) {
			// Each byte is xored with the key byte at index modulo the key length and with the low
			// 8 bits of its index (at index 300 that is 44), so applying it twice restores the
			// data.
			byte[] key = xorKey.getBytes();
			int index = 0;
			while(index < data.length) {
				data[index] ^= key[index % key.length] ^ index;
				index++;
			}
		}
		/**
		 * Refill the upload tries when none are left.
		 * 
		 * @return true, if successful
		 */
		boolean tryRefill() {
			// With tries left this passes at once; with none it needs setFlag(0) to succeed and
			// then grants 10 tries, saving because setFlag does not save index 0.
			if(triesLeft == 0) {
				if(!setFlag(0))
					return false;
				triesLeft = 10;
				saveState();
			}
			return true;
		}
		/**
		 * Decrement tries after a successful upload.
		 */
		void decrementTries() {
			// One try used per successful upload, persisted at once.
			triesLeft--;
			saveState();
		}

		/**
		 * Sets the application id.
		 * 
		 * @param value
		 *            The new application id.
		 */
		public final void setAppId(String value) {
			appId = value;
		}

		
		
		
		/**
		 * Show a message in the alert.
		 * 
		 * @param message
		 *            the message
		 */
		public void showMessage(
				String message) {
			// Reuses the alert built by canvasReady, so that method must have run first.
			alert.setString(message);
			Display.getDisplay(this).setCurrent(alert);
			try {
				// the alert shows a moment later and the screen that follows would replace it at once:
				// wait until it has been dismissed
				do {
					Thread.sleep(250);
				} while(display.getCurrent() == alert);
			} catch(Exception ex) {
			}
		}

		/** The worker thread. */
		Thread worker;
		
		
		/**
		 * Starts the worker thread.
		 */
		public void startWorker() {
			// Runs run() on a new thread.
			worker = new Thread(this);
			worker.start();
		}

		
		public void run() {
			// Loads assets into the splash, then opens the menu only if the splash is still
			// showing, so a screen chosen meanwhile is not replaced.
			menuCanvas.loadAssets(splash);
			if(display.getCurrent() == splash)
				setScreenState(STATE_MENU);
		}

		/** The play command, back to the game. */
		public Command playCommand;

		
		/** The start command. */
		public Command startCommand;

		
		/** The high scores command. */
		public Command highScoresCommand;

		
		/** The load command. */
		public Command loadCommand;

		
		/** The up command. */
		public Command upCommand;

		
		/** The down command. */
		public Command downCommand;

		
		/** The select command. */
		public Command selectCommand;

		
		/** The reload command constant. */
		public Command reloadCommand;

		
		/** The options command constant. */
		public Command optionsCommand;

		
		/** The help command. */
		public Command helpCommand;

		
		/** The second ok command. */
		public Command okCommand2;

		
		/** The save command. */
		public Command saveCommand;

		
		/** The about command. */
		public Command aboutCommand;

		/** The command that shows the options list. */
		public Command optionsListCommand;

		/** The exit command. */
		public Command exitCommand;

		
		/** The default menu commands. */
		public Command[] menuCommands;

		
		/** The option commands. */
		public Command[] optionCommands;

		
		
		
		
		/** The Menu canvas. */
		TennisGameCanvas menuCanvas;

		/** The game canvas. */
		TennisGameCanvas gameCanvas;

		
		/**
		 * Dispatch the midlet defined command.
		 * 
		 * @param command
		 *            the command.
		 * 
		 * @param displayable
		 *            the source screen.
		 */
		public void dispatchCommand(Command command, Displayable displayable) {
			// After any branch the command also reaches handleNickCommand, so nick box commands
			// and click types are handled whether or not a branch matched.
			if(command == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
			} else if(command == resumeCommand) {
				// Resume resets the menu canvas before entering the game.
				menuCanvas.reset();
				setScreenState(STATE_GAME);
			} else if(command == playCommand) {
				setScreenState(STATE_GAME);
			} else if(command == okCommand2 || command == saveCommand) {
				setScreenState(STATE_MENU);
			} else if(command == optionsListCommand) {
				setScreenState(STATE_OPTIONS);
			} else if(command == highScoresCommand) {
				setScreenState(STATE_HIGH_SCORES);
			} else if(command == helpCommand) {
				setScreenState(STATE_HELP);
			}
			handleNickCommand(command, displayable);
		}

		/** The sound option. */
		public boolean sounds = true;

		/** The vibration option. */
		public boolean vibrationOn = true;

		/** The light option. */
		public boolean lightOn = true;

		
		void setOptionSoundOn(boolean enabled) {
			this.sounds = enabled;
		}

		
		void setOptionVibration(boolean enabled) {
			this.vibrationOn = enabled;
		}

		
		void setLightOn(boolean enabled) {
			this.lightOn = enabled;
			if(enabled) {
				// Passes 99 for on and 0 for off as the second argument.
				menuCanvas.updateLight(0, 99);
			} else {
				menuCanvas.updateLight(0, 0);
			}
		}

		/**
		 * Switch the displayed screen to the given state.
		 * 
		 * @param newState
		 *            the new state
		 */
		public void switchState(int newState) {
			// Builds a new TennisGameCanvas on every call and finishes it first; only the game
			// state shows that new canvas.
			TennisGameCanvas canvas = newGameCanvas();
			canvas.finishGame();
			if(splash != null) {
				splash.stop();
			}
			state = newState;
			switch(newState) {
				case STATE_SPLASH:
					display.setCurrent(splash);
					splash.start();
					break;
				case STATE_MENU:
					menuCanvas.setCommands(menuCommands);
					menuCanvas.showTitle();
					// After the menu is reached the splash reference is dropped, so later switches
					// skip stopping it.
					splash = null;
					display.setCurrent(menuCanvas);
					break;
				case STATE_GAME:
					// Once a game starts the first menu command becomes play.
					menuCommands[0] = playCommand;
					display.setCurrent(canvas);
					canvas.enterGame();
					break;
				case STATE_HELP:
					display.setCurrent(menuCanvas);
					menuCanvas.showHelp();
					break;
				case STATE_HIGH_SCORES:
					display.setCurrent(menuCanvas);
					menuCanvas.startScoreboard();
					break;
				case STATE_OPTIONS:
					menuCanvas.setCommands(optionCommands);
					display.setCurrent(menuCanvas);
					menuCanvas.showTitle();
					break;
				default:
					break;
			}
		}

		
		/**
		 * Initialize the application.
		 */
		public void initApp() {
			// loadResources runs on every call; once menuCanvas exists, a later call only returns
			// to the current state.
			try {
				loadResources();
				if(menuCanvas != null) {
					setScreenState(state);
					return;
				}

				// menuCanvas and gameCanvas become the same object, because createGameCanvas also
				// stores it in gameCanvas.
				menuCanvas = createGameCanvas();
				if(!canvasReady(menuCanvas))
					return;

				splash = new SplashCanvas(this);

				resumeCommand = new Command(getString(31), Command.SCREEN, 0);
				startCommand = new Command(getString(13), Command.SCREEN, 0);
				playCommand = new Command(getString(0), Command.SCREEN, 0);
				highScoresCommand = new Command(getString(1), Command.SCREEN, 0);
				optionsListCommand = new Command(getString(11), Command.OK, 0);
				helpCommand = new Command(getString(2), Command.SCREEN, 0);
				okCommand2 = new Command("OK", Command.OK, 0);
				saveCommand = new Command(getString(12), Command.BACK, 0);
				loadCommand = new Command(getString(3), Command.SCREEN, 3);
				upCommand = new Command(getString(4), Command.SCREEN, 2);
				downCommand = new Command(getString(5), Command.SCREEN, 5);
				selectCommand = new Command(getString(6), Command.SCREEN, 4);
				reloadCommand = new Command(getString(7), Command.SCREEN, 7);
				optionsCommand = new Command(getString(8), Command.SCREEN, 6);
				exitCommand = new Command(getString(9), Command.BACK, 10);

				int index = 0;
				// With hideCancel the menu has 4 slots and no high-scores command; otherwise 5.
				menuCommands = new Command[hideCancel ? 4 : 5];
				menuCommands[index++] = resumeAllowed ? startCommand : resumeCommand;
				if(!hideCancel)
				menuCommands[index++] = highScoresCommand;
				menuCommands[index++] = optionsListCommand;
				menuCommands[index++] = helpCommand;
				menuCommands[index++] = exitCommand;

				index = 0;
				optionCommands = new Command[4];
				optionCommands[index++] = upCommand;
				optionCommands[index++] = selectCommand;
				optionCommands[index++] = optionsCommand;
				optionCommands[index++] = saveCommand;
				
				// "cfg" holds one '1' or '0' per option in this order: sound, vibration, light,
				// manual control, as written by destroyApp.
				String cfg = getSetting("cfg");
				if(cfg != null) {
					// A shorter string throws at the missing character; options read before that
					// keep their new values.
					try {
						setOptionSoundOn(cfg.charAt(0) == '1');
						setOptionVibration(cfg.charAt(1) == '1');
						setLightOn(cfg.charAt(2) == '1');
						setManualControl(cfg.charAt(3) == '1');
					} catch(Exception ignore) {
					}
				}
							setScreenState(STATE_SPLASH);
			} catch(Exception e) {
				// Any exception during startup is shown as an error alert with its text.
				Display.getDisplay(this).setCurrent(
					new Alert("ERROR", e.toString(), null, AlertType.ERROR));
			}
		}

		
		/**
		 * Release all resources.
		 * 
		 * @param unconditional
		 *            true if always possible
		 */
		public void destroyApp(boolean unconditional) {
			// Finishes the canvases, stops the splash, saves the options and ends the MIDlet.
			if(menuCanvas != null) {
				menuCanvas.finishGame();
			}
			if(newGameCanvas() != null) {
				newGameCanvas().finishGame();
			}
			if(splash != null) {
				splash.stop();
			}
			// For example sound on, vibration off, light on and manual control off gives "1010";
			// true makes putSetting write the whole state.
			putSetting(
				"cfg",
				"" +(sounds ? '1' : '0') + (vibrationOn ? '1' : '0') + (lightOn ? '1' : '0') + (getManualControl() ? '1' : '0'),
				true);
			notifyDestroyed();
		}

		
		/**
		 * Pause the Application.
		 */
		public void pauseApp() {
			// Pausing runs the full shutdown, which saves the options and ends the MIDlet.
			destroyApp(false);
		}

		
		/** The alert box used in startup. */
		Alert alert;

		
		/**
		 * Load common data, shared with the splash content.
		 */
		public void loadResources() {
			// Strings are reloaded on every call; entryNames is null only before initNickBox, so
			// the saved state is loaded once.
			loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
			if(entryNames == null) {
				loadState();
			}
			setResourceOwner(this, "/res.raw");
		}
		
		/** The splash canvas. */
		SplashCanvas splash;

		
		
		/**
		 * Runs initApp, then replaces its menu commands with a 10-slot set whose slot 0
		 * setScreenState later fills with continue or null, clears optionCommands, builds the
		 * about form and the options list, and opens the connections.
		 */
		public void startApp() {
			initApp();

			quickMatchCommand = new Command(getString(202), Command.SCREEN, 0);
			tournamentCommand = new Command(getString(203), Command.SCREEN, 0);
			playerCommand = new Command(getString(204), Command.SCREEN, 0);
			practiceCommand = new Command(getString(205), Command.SCREEN, 0);
			// Replaces the command of the same label built by initApp.
			highScoresCommand = new Command(getString(1), Command.SCREEN, 0);
			submitCommand = new Command(getString(210), Command.OK, 0);
			backCommand = new Command(getString(211), Command.BACK, 1);
			dismissCommand = new Command(getString(0), Command.OK, 0);
			uploadCommand = new Command(getString(19), Command.OK, 1);

			submitCommands = new Command[2];
			submitCommands[0] = submitCommand;
			submitCommands[1] = backCommand;

			dismissCommands = new Command[2];
			dismissCommands[0] = dismissCommand;
			dismissCommands[1] = backCommand;

			aboutCommand = new Command(getString(10), Command.SCREEN, 0);
			aboutForm = new Form(getString(10));
			aboutForm.append(aboutText);
			// The descriptor's version is appended only when present.
			String appVersionLocal = getAppProperty("MIDlet-Version");
			if(appVersionLocal != null)
				aboutForm.append(appVersionLocal);
			aboutForm.setCommandListener(this);
			aboutForm.addCommand(saveCommand);

			continueCommand = new Command(getString(231), Command.SCREEN, 0);

			menuCommands = new Command[10];
			menuCommands[0] = null;
			menuCommands[1] = quickMatchCommand;
			menuCommands[2] = tournamentCommand;
			menuCommands[3] = playerCommand;
			menuCommands[4] = optionsListCommand;
			menuCommands[5] = practiceCommand;
			menuCommands[6] = highScoresCommand;
			menuCommands[7] = helpCommand;
			menuCommands[8] = aboutCommand;
			menuCommands[9] = exitCommand;

			sendProfileCommand = new Command(getString(206), Command.SCREEN, 0);
			nameCommand = new Command(getString(257), Command.SCREEN, 0);
			numberCommand = new Command(getString(258), Command.SCREEN, 0);
			avatarCommand = new Command(getString(259), Command.SCREEN, 0);
			shoeShopCommand = new Command(getString(207), Command.SCREEN, 0);
			racketShopCommand = new Command(getString(208), Command.SCREEN, 0);
			resetCareerCommand = new Command(getString(260), Command.SCREEN, 0);

			listCommands = new Command[8];
			listCommands[0] = saveCommand;
			listCommands[1] = sendProfileCommand;
			listCommands[2] = nameCommand;
			listCommands[3] = numberCommand;
			listCommands[4] = avatarCommand;
			listCommands[5] = shoeShopCommand;
			listCommands[6] = racketShopCommand;
			listCommands[7] = resetCareerCommand;

			optionCommands = null;

			optionsList = new List(getString(11), List.MULTIPLE);
			optionsList.append(getString(4), null);
			optionsList.append(getString(6), null);
			optionsList.append(getString(8), null);
			optionsList.append(getString(244), null);
			// Checkbox order matches the isSelected indexes 0 to 3 read by commandAction.
			optionsList.setSelectedFlags(new boolean[] {sounds, vibrationOn, lightOn, gameCanvas.manualControl});
			optionsList.addCommand(saveCommand);
			optionsList.setCommandListener(this);

			// A single save command, shown on the game canvas after a received profile is stored.
			tabCommands = new Command[] {saveCommand};
			openConnections();

		}

		
		/** The about form. */
		Form aboutForm;

		
		
		
		/** The options list. */
		List optionsList;

		/** The about text. */
		public String aboutText = "\n(c) 2003\nAcme Soft GmbH\n\nwww.acmesoft.example\n\nVersion: ";

		
		/** The quick match command. */
		public Command quickMatchCommand;

		
		/** The tournament command. */
		public Command tournamentCommand;

		
		/** The player card command. */
		public Command playerCommand;

		
		/** The practice command. */
		public Command practiceCommand;

		
		
		/** The send profile by SMS command. */
		public Command sendProfileCommand;

		
		/** The player name command. */
		public Command nameCommand;

		
		/** The player number command. */
		public Command numberCommand;

		
		/** The avatar command. */
		public Command avatarCommand;

		
		/** The shoe shop command. */
		public Command shoeShopCommand;

		
		/** The racket shop command. */
		public Command racketShopCommand;


		/** The continue command. */
		public Command continueCommand;

		
		/** The reset career command. */
		public Command resetCareerCommand;

		/** The submit command. */
		public Command submitCommand;

		/** The back command. */
		public Command backCommand;

		/** The dismiss command. */
		public Command dismissCommand;

		/** The upload command. */
		public Command uploadCommand;

		/** An extra command, not assigned. */
		public Command extraCommand;

		/** The submit commands. */
		public Command[] submitCommands;

		/** The dismiss commands. */
		public Command[] dismissCommands;

		/** The tab commands. */
		public Command[] tabCommands;

		/** Extra commands, not assigned. */
		public Command[] extraCommands;

		
		/** The viewer screen commands. */
		public Command[] screenCommands;

		
		/** The player card commands. */
		public Command[] listCommands;

		
		
		/**
		 * Instantiates a new high score midlet.
		 */
		public HighScoreMidlet() {
			// Replaces the field's initial about text before startApp appends it to the about
			// form.
			aboutText = "\n(c) 2003\nAcme Soft &\nHandset Partner\n\ndeveloped by\nAcme Soft GmbH\n\nwww.acmesoft.example\n\nVersion: ";
			// appId goes into every server URL and into the saved record, and loadState skips
			// records whose non-empty stored id differs.
			setAppId("YOUR_APP_ID");
		}

		
		/**
		 * Creates the menu canvas.
		 * 
		 * @return the game canvas
		 */
		public TennisGameCanvas createGameCanvas() {
			// Stores the new canvas in gameCanvas as well as returning it.
			return gameCanvas = new TennisGameCanvas(this);
		}

		
		public TennisGameCanvas newGameCanvas() {
			// Returns a new canvas on every call and keeps no reference to it.
			return new TennisGameCanvas(this);
		}

		
		/**
		 * Handle the screen commands.
		 * 
		 * @param command
		 *            the command
		 * 
		 * @param screen
		 *            the screen
		 */
		public void commandAction(Command command, Displayable screen) {
			// Ensures the connections exist, handles game-specific commands here and passes all
			// others to dispatchCommand.
			openConnections();
			System.out.println("commandAction" + command);
			// Save counts as an options save only while currentState is the options state; from
			// other screens it reaches dispatchCommand and returns to the menu.
			if(command == saveCommand && currentState == STATE_OPTIONS) {
				System.out.println("GM Options, advanced+" + optionsList.isSelected(3));
				sounds = optionsList.isSelected(0);
				vibrationOn = optionsList.isSelected(1);
				lightOn = optionsList.isSelected(2);
				if(lightOn) {
					// Switches the backlight at once through the platform Light API.
					Light.setLightOn();
				} else {
					Light.setLightOff();
				}
				gameCanvas.manualControl = optionsList.isSelected(3);
				setScreenState(STATE_MENU);
			} else if(command == optionsListCommand) {
				// Setting the state here is what later makes save read the checkboxes.
				currentState = STATE_OPTIONS;
				display.setCurrent(optionsList);
			} else if(command == aboutCommand) {
				gameCanvas.gameMode = 10;
				display.setCurrent(aboutForm);
			} else if(command == practiceCommand) {
				gameCanvas.startPracticeMode();
			} else if(command == quickMatchCommand) {
				gameCanvas.startQuickMatch();
			} else if(command == tournamentCommand) {
				gameCanvas.startTournament();
			} else if(command == playerCommand) {
				gameCanvas.showPlayerCard();
			} else if(command == playerCommand) {
			} else if(command == continueCommand) {
				gameCanvas.resumeGame();
			} else if(command == backCommand) {
				gameCanvas.handleBack();
			} else if(command == submitCommand) {
				gameCanvas.handleSelect();
			} else if(command == sendProfileCommand) {
				// The phone number box is built once, and its submit and back commands return here
				// to the canvas handlers.
				gameCanvas.screenState = TennisGameCanvas.SCREEN_SMS;
				if(phoneNumberBox == null) {
					phoneNumberBox = new TextBox(getString(213), "", 30, TextField.PHONENUMBER);
					phoneNumberBox.addCommand(submitCommand);
					phoneNumberBox.addCommand(backCommand);
					phoneNumberBox.setCommandListener(this);
				}
				Display.getDisplay(this).setCurrent(phoneNumberBox);
			} else if(command == shoeShopCommand) {
				gameCanvas.openShoeShop();
			} else if(command == racketShopCommand) {
				gameCanvas.openRacketShop();
			} else if(command == nameCommand) {
				gameCanvas.openNameInput();
			} else if(command == numberCommand) {
				gameCanvas.openNumberInput();
			} else if(command == avatarCommand) {
				gameCanvas.openAvatarPicker();
			} else if(command == resetCareerCommand) {
				gameCanvas.openResetForm();
			} else if(command == uploadCommand) {
				// Marks an upload as requested and clears the canvas's scoreboard thread
				// reference.
				gameCanvas.uploadRequested = true;
				gameCanvas.scoreboardThread = null;
			} else {
				dispatchCommand(command, screen);
			}
		}
		
		
		/**
		 * Enter the new state of the MIDlet.
		 * 
		 * @param newState
		 *            the new state
		 */
		public void setScreenState(int newState) {
			// The menu track starts only when coming from another state.
			if(currentState != STATE_MENU && newState == STATE_MENU) {
				gameCanvas.playTrack(0);
			}
			currentState = newState;
			// Any running game is finished on every state change.
			gameCanvas.finishGame();
			if(newState == STATE_MENU) {
				// A received profile waiting to be shown takes over the menu entry, and the method
				// returns without calling switchState.
				if(pendingReceive) {
					gameCanvas.gameMode = 1;
					Alert saveAlert =
						new Alert(getString(232),
							getString(233),
							null,
							null);
					// When the received profile was not stored, a form asks whether to replace the
					// existing one; pendingAck marks that this form was shown.
					if(askReplace) {
						gameCanvas.gameMode = 11;
						Form duplicateForm = new Form(getString(256));
						duplicateForm.append(new StringItem(null, getString(261)));						
						duplicateForm.addCommand(backCommand);
						duplicateForm.addCommand(submitCommand);
						duplicateForm.setCommandListener(this);
						Display.getDisplay(this).setCurrent(saveAlert, duplicateForm);
						pendingAck = true;
					} else {
						pendingReceive = false;
						gameCanvas.setCommands(tabCommands);
						gameCanvas.screenState = TennisGameCanvas.SCREEN_TOURNAMENT_INFO;
						// The player index is set to minus the record count, so 3 records give -3.
						gameCanvas.playerIndex =(byte)(-gameCanvas.playerRecords.length);
						gameCanvas.render();
						// After the replace form the canvas is shown directly; otherwise the
						// received-profile alert comes first.
						if(pendingAck) {
							pendingAck = false;
							display.setCurrent(gameCanvas);
						} else {
							display.setCurrent(saveAlert, gameCanvas);
						}
					}
					return;
				} else {
					display.setCurrent(gameCanvas);
					// Slot 0 of the menu offers continue only when the canvas reports a saved
					// game.
					if(gameCanvas.hasSave()) {
						menuCommands[0] = continueCommand;
					} else {
						menuCommands[0] = null;
					}
				}
			}
			switchState(newState);
		}
		public void setManualControl(boolean manualControl) {
			// Stored on gameCanvas, so it needs the canvas to exist; initApp reads "cfg" after
			// creating it.
			gameCanvas.manualControl = manualControl;
		}
		public boolean getManualControl() {
			return gameCanvas.manualControl;
		}
		public void showHighScores() {
			// Runs the blocking nick dialog and upload through submitScore before showing the
			// scores.
			submitScore(gameCanvas.getScore());
			setScreenState(STATE_HIGH_SCORES);
		}
		public void openConnections() {
			// Built only once, guarded by internalConnection; both connections deliver incoming
			// data to receiveData through this listener.
			if(internalConnection == null) {
				mainConnection = new Connection("SMS:0815:" + gameId);
				mainConnection.setListener(this);
				internalConnection = new Connection("INTERNAL:");
				internalConnection.setListener(this);
			}
		}

		/**
		 * Used only to build the SMS connection address.
		 */
		long gameId = 13239317L;

		private Connection mainConnection = null;
		private Connection internalConnection;

		/**
		 * Tries to store the received profile without overwriting; if that fails, the data is kept
		 * for a replace prompt, unless one is already waiting, in which case the new data is
		 * ignored entirely.
		 */
		public void receiveData(byte[] data) {
			try {
				askReplace = !gameCanvas.storePlayer(data, false);
				if(askReplace) {
					if(pendingData != null)
						return;
					pendingData = data;
				}
				pendingReceive = true;
				// In game mode 1 the menu is entered at once so the profile shows; otherwise it
				// shows on the next menu entry.
				if(gameCanvas.gameMode == 1) {
					setScreenState(STATE_MENU);
				}
			} catch(Exception ex) {
				System.out.println("" + ex);
			}
		}
		/**
		 * Set when a received profile is waiting to be shown at the next menu entry.
		 */
		boolean pendingReceive = false;

		/**
		 * Set while the replace form is shown; the next menu entry then shows the canvas without
		 * the alert.
		 */
		boolean pendingAck = false;

		/**
		 * Bytes of a received profile that could not be stored without replacing one.
		 */
		byte[] pendingData = null;

		/**
		 * True when the last storePlayer call declined to store the profile.
		 */
		boolean askReplace = false;

	}
