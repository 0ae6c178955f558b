/*
 * Runs a tennis game on a MIDP canvas: a small static GIF decoder unpacks images into 4444 ARGB
 * arrays, loadAssets loads images, sounds and saved players, and the other methods drive the menu
 * screens, a match simulation and record-store persistence. gameMode and screenState together
 * decide what render draws into backBuffer, what keyPressed does and where handleSelect and
 * handleBack lead; paint only copies backBuffer and queued wide texts to the screen. One run
 * method serves four threads and picks its job by comparing the current thread with animThreadRef,
 * renderThreadRef, scoreboardThread and gameThread, and each loop ends once its field points
 * elsewhere. In a match the game thread moves the ball in court units, applies the rules through
 * handleBounce, handleNetBounce and onPointScored, and maps positions to pixels with projectX,
 * projectY and projectHeight. loadAssets must run before resetRound or any screen, since both use
 * the sprites and arrays it creates.
 */
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.Connection;
import com.siemens.mp.media.Controllable;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TennisGameCanvas extends Canvas implements Runnable {
    /**
     * Entry n has the low n bits set, so bitMasks[codeSize] cuts one code out of bitBuffer; the
     * table ends at 12 because decodeGif stops codeSize from growing past 12 bits.
     */
    static final int[] bitMasks = {0x0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F, 0x7F, 0xFF,
            0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * State of the LZW reader and string table, shared by readLzwCode and decodeGif through static
     * fields; decodeGif resets it at the start of each image, so only one decode can run at a
     * time.
     */
    static int codeSize;
    static int clearCode;
    static int endCode;
    /**
     * First table code, two above clearCode; smaller codes stand for one palette index each,
     * larger ones for strings held in suffixTable and codeTable.
     */
    static int firstFreeCode;
    /**
     * Number of codes the current codeSize can express; reaching it widens the codes by one bit.
     */
    static int maxCode;
    static int nextCode;
    /**
     * Bytes of the current sub-block still unread; zero or less makes the next byte fetch read a
     * new length byte first.
     */
    static int blockSize;
    /**
     * Bits of currentByte not yet consumed; codes are read least significant bit first, so these
     * are the byte's top bitPos bits.
     */
    static int bitPos;
    /**
     * One GIF data sub-block; its length byte is at most 255, so 257 entries always fit.
     */
    static byte[] blockBuffer = new byte[257];
    /**
     * Used as an output stack: a code's pixels are pushed last to first while its chain is walked,
     * then popped into the result.
     */
    static byte[] prefixTable;
    /**
     * For each table code, the last pixel index of its string.
     */
    static byte[] suffixTable;
    /**
     * For each table code, the code of its string without the last pixel, so each entry links to a
     * shorter one until a single-pixel code is reached.
     */
    static short[] codeTable;
    static int currentByte;
    /**
     * Collects the bits of the code being read; bits above codeSize are dropped by the mask on
     * return.
     */
    static int bitBuffer;
    static int blockIndex;

    /**
     * Codes are at most 12 bits wide, so the string table has at most 4096 entries; the arrays get
     * one spare slot.
     */
    static final int maxTableSize = 4096;

    // Reads the next variable-width LZW code from the GIF data sub-blocks.
    static int readLzwCode(InputStream inputStream) throws IOException {
        // A code may span two or three bytes, so the method first takes what is left of
        // currentByte, then adds whole bytes above it until at least codeSize bits are collected.
        // With codeSize 9 and bitPos 3, the top 3 bits of currentByte become the low bits, the
        // next byte is shifted left by 3 to give 11 bits, 9 are returned and bitPos ends at 2 for
        // the next call.
        if (bitPos == 0) {
            // The sub-block is used up, so the next stream byte is the following block's length,
            // and that many data bytes are read into blockBuffer from index 0.
            if (blockSize <= 0) {
                blockIndex = 0;
                blockSize = inputStream.read();
                if (blockSize > 0) {
                    for (int i = 0; i < blockSize; ++i) {
                        blockBuffer[i] = (byte) inputStream.read();
                    }
                }
            }

            // The & 0xFF keeps bytes above 127 positive, so the shifts below bring in no sign
            // bits.
            currentByte = blockBuffer[blockIndex++] & 0xFF;
            bitPos = 8;
            blockSize--;
        }

        // Moves the unread top bits of the byte down to bit 0 to start the code.
        bitBuffer = currentByte >> (8 - bitPos);
        // Each pass appends one whole byte above the bits gathered so far; a 12-bit code that
        // starts with 1 unread bit needs two more bytes.
        while (codeSize > bitPos) {
            if (blockSize <= 0) {
                blockIndex = 0;
                blockSize = inputStream.read();
                if (blockSize > 0) {
                    for (int i = 0; i < blockSize; ++i) {
                        blockBuffer[i] = (byte) inputStream.read();
                    }
                }
            }

            currentByte = blockBuffer[blockIndex++] & 0xFF;
            bitBuffer |= currentByte << bitPos;
            bitPos += 8;
            blockSize--;
        }

        // Bits left over in the last byte stay counted in bitPos and start the next code.
        bitPos -= codeSize;
        return bitBuffer & bitMasks[codeSize];
    }

    /**
     * GIF stores 16-bit values low byte first, so the bytes 0x40 and 0x01 give 320.
     */
    static int readShort(InputStream inputStream) throws IOException {
        return inputStream.read() | (inputStream.read() << 8);
    }

    public static short[] loadGifById(int resourceId) {
        // Any exception gives null; decodeGif can also return null by itself, so callers must
        // check the result.
        try {
            return decodeGif(HighScoreMidlet.openPackedStream(resourceId));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static short[] loadGifFromClass(Object owner, String resourcePath) {
        try {
            // The path is resolved against owner's class; a missing resource leaves a null stream,
            // which fails on the first read and so also ends in null.
            return decodeGif(new DataInputStream(owner.getClass().getResourceAsStream(resourcePath)));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decodes a GIF into an array holding width, height, a transparency flag and
     * then the pixels as 4444 ARGB values.
     */
    public static short[] decodeGif(InputStream inputStream) throws Exception {
        // Index of the next pixel slot; slots 0 to 2 hold width, height and the transparency flag.
        int pixelCount = 3;
        // Scratch space for header fields that are skipped or read in place.
        byte[] headerBuffer = new byte[1028];

        inputStream.read(headerBuffer, 0, 6);

        // The first three bytes must be the ASCII letters of the GIF signature; the version bytes
        // are not checked.
        if (headerBuffer[0] != 71 || headerBuffer[1] != 73 || headerBuffer[2] != 70) {
            return null;
        }

        // Logical screen descriptor; only its packed byte at index 4 is used.
        inputStream.read(headerBuffer, 0, 7);

        // The low three bits give the global color table size as 2^(n+1), so n = 7 gives 256
        // entries. The global-table flag is not checked, so the file must carry a global color
        // table.
        int colorCount = 2 << (headerBuffer[4] & 7);
        short[] palette = new short[colorCount];
        for (int i = 0; i < colorCount; i++) {
            // Each 8-bit channel keeps its top 4 bits and alpha is set to 15, so the color (255,
            // 128, 0) becomes 0xFF80.
            int r = inputStream.read() >> 4;
            int g = inputStream.read() >> 4;
            int b = inputStream.read() >> 4;
            palette[i] = (short) (0xf000 | (r << 8) | (g << 4) | b);
        }

        boolean hasTransparent = false;
        // A value of 33 (0x21) starts an extension, which must be a graphic control extension; any
        // other value is taken as the image separator.
        int firstByte = inputStream.read();
        if (firstByte == 33) {
            // These 12 bytes are the 7 bytes of the graphic control extension after its
            // introducer, plus the image separator and the 4 bytes of image left and top, so the
            // next read is the width. Index 2 is the extension's packed byte and index 5 its
            // transparent color index.
            inputStream.read(headerBuffer, 0, 12);
            hasTransparent = (headerBuffer[2] & 1) > 0;
            if (hasTransparent) {
                // A zero entry has alpha 0, so every pixel with that index comes out fully
                // transparent.
                palette[headerBuffer[5] & 0xff] = 0;
            }
        } else {
            // Skips image left and top after the separator byte already read.
            inputStream.read(headerBuffer, 0, 4);
        }

        int width = readShort(inputStream);
        int height = readShort(inputStream);
        int totalPixels = width * height;
        // Three header slots plus one short per pixel.
        short[] resultBuffer = new short[totalPixels + 3];
        resultBuffer[0] = (short) width;
        resultBuffer[1] = (short) height;
        resultBuffer[2] = hasTransparent ? (short) 1 : (short) 0;

        // The image descriptor's packed byte is read and ignored, so local color tables and
        // interlacing are not taken into account and rows land in file order.
        inputStream.read(headerBuffer, 1, 1);
        int minCodeSize = inputStream.read();
        // Minimum code sizes outside 2 to 9 are refused with null.
        if (minCodeSize < 2 || minCodeSize > 9) {
            return null;
        }

        // Tables are allocated per decode and dropped at the end, so they take no memory between
        // images.
        prefixTable = new byte[(maxTableSize + 1)];
        suffixTable = new byte[(maxTableSize + 1)];
        codeTable = new short[(maxTableSize + 1)];
        // With minCodeSize 8, codes start 9 bits wide, maxCode is 512, clearCode 256, endCode 257
        // and the first table code 258.
        codeSize = minCodeSize + 1;
        maxCode = 1 << codeSize;
        clearCode = 1 << minCodeSize;
        endCode = clearCode + 1;
        nextCode = endCode + 1;
        firstFreeCode = nextCode;
        bitPos = 0;
        blockSize = 0;
        int firstCode = 0;
        int previousCode = 0;
        int outLen = 0;
        int code;

        // Decodes until the end code; each code writes one or more pixels into resultBuffer.
        while ((code = readLzwCode(inputStream)) != endCode) {
            if (code == clearCode) {
                // A clear code restarts the table and the code width; clear codes that follow it
                // are skipped.
                codeSize = minCodeSize + 1;
                nextCode = firstFreeCode;
                maxCode = 1 << codeSize;
                int readCode;
                do {
                    readCode = readLzwCode(inputStream);
                } while (readCode == clearCode);

                // An end code right after a clear ends the image.
                if (readCode == endCode) {
                    break;
                }

                // The first code after a clear must be a single pixel; a larger value is replaced
                // by index 0 so the palette lookup stays in range.
                if (readCode >= nextCode) {
                    readCode = 0;
                }
                firstCode = readCode;
                previousCode = readCode;
                resultBuffer[pixelCount++] = palette[readCode];
            } else {
                // e walks the chain of the code, pushing pixels from last to first.
                int e = code;
                // The code is not in the table yet, which happens when the encoder used the entry
                // it was just creating: its string is previousCode's string followed by that
                // string's first pixel, so that pixel is pushed first as the last one.
                if (e >= nextCode) {
                    e = previousCode;
                    prefixTable[outLen++] = (byte) firstCode;
                }
                // Follows the links until a single-pixel code is left; that code is the string's
                // first pixel.
                while (e >= firstFreeCode) {
                    prefixTable[outLen++] = suffixTable[e];
                    e = codeTable[e];
                }
                prefixTable[outLen++] = (byte) e;

                // Adds previousCode's string plus this string's first pixel as the next table
                // entry, as long as the table is below maxCode.
                if (nextCode < maxCode) {
                    firstCode = e;
                    suffixTable[nextCode] = (byte) firstCode;
                    codeTable[nextCode++] = (short) previousCode;
                    previousCode = code;
                }

                // When the table fills the current width, codes grow one bit, up to 12: at
                // nextCode 512 with 9-bit codes they become 10 bits and maxCode 1024.
                if (nextCode >= maxCode && codeSize < 12) {
                    maxCode <<= 1;
                    codeSize++;
                }

                // Pops the stack so the pixels come out first to last, each looked up in the
                // palette.
                while (outLen > 0) {
                    outLen--;
                    resultBuffer[pixelCount++] = palette[prefixTable[outLen] & 255];
                }
            }
        }

        // Releases the tables so the memory is free until the next decode.
        inputStream.close();
        prefixTable = null;
        suffixTable = null;
        codeTable = null;
        System.gc();

        return resultBuffer;
    }

    public Image loadImageById(int imageResourceId) {
        // Reads the raw bytes of a packed resource and lets Image.createImage decode them.
        byte[] imageBytes = HighScoreMidlet.readPackedBytes(imageResourceId);
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    /**
     * run compares the current thread with these fields to pick its loop; setting one to null ends
     * that loop after its current pass.
     */
    Thread gameThread = null;
    Thread scoreboardThread;

    /**
     * TextItems for texts wider than the screen, filled by drawTextWithColor and drawn by paint
     * over backBuffer.
     */
    Vector textQueue = new Vector();
    public HighScoreMidlet midlet;

    /**
     * Commands now attached to this canvas, kept so setCommands can remove them before adding new
     * ones.
     */
    Command[] commands;

    Image titleImage;
    /**
     * Screen-sized image that render and the draw helpers paint into; paint copies it to the
     * display.
     */
    Image backBuffer;
    Image backgroundImage;
    Image scoreBoardImage;

    Image courtImage;
    Image loadingLeftImage;
    Image loadingRightImage;
    Image startImage;
    Image digitImage;
    /**
     * Court picture with the side images and the score board, wrapped in courtSprite; drawScore
     * repaints its score area after each point.
     */
    Image courtBuffer;
    Image practiceImage;
    int tempX;
    int tempY;
    /**
     * Selects the flow: 1 title, 3 scoreboard, 5 player card and its editors, 6 set by
     * startQuickMatch, 7 by startTournament, 8 by startPracticeMode, while 10 and 11 are only read
     * by handleBack and handleSelect.
     */
    int gameMode;
    /**
     * One of the SCREEN_ values, or 0 for the title and the player card.
     */
    int screenState;
    int courtType;
    /**
     * Index into tournamentNames, prizeMoney, courtTypes and roundCounts.
     */
    byte tournamentIndex;
    /**
     * Tournament round, starting at 1; a lost tournament match sets it back to 0.
     */
    byte roundIndex;
    byte spareByte;
    boolean layersAdded;
    boolean needsRender = false;
    /**
     * Opponent selector: 0 to 47 pick a built-in player, and negative multiples of 7 pick a stored
     * one, -7 × (k + 1) meaning playerRecords[k].
     */
    byte opponentCode;
    byte playerIndex;
    /**
     * Opponent skills, filled by drawPlayerCard from the selected opponent.
     */
    byte opponentPowerSkill;
    byte opponentReturnSkill;
    byte opponentServeSkill;
    byte opponentShoe;
    byte opponentRacket;

    public void setAudioEnabled(boolean enabled) {
    }

    public void handleSound(Sound sound, boolean enabled) {
        if (midlet.sounds) {

        }
    }

    public void vibrate(int amount, int duration) {
        if (midlet.vibrationOn) {
            // Only duration reaches the vibrator, and only while vibration is switched on;
            // failures are ignored.
            try {
                Vibrator.triggerVibrator(duration);
            } catch (Exception ignored) {
            }
        }
    }

    public void updateLight(int amount, int times) {

        // The arguments are not used; the backlight simply follows midlet.lightOn.
        if (midlet.lightOn) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    /**
     * Indices into the sound list built in loadAssets.
     */
    static final int SOUND_HIT = 1;
    static final int SOUND_TOURNAMENT_WON = 3;
    static final int SOUND_MATCH_LOST = 4;
    static final int SOUND_WINNER = 5;
    static final int SOUND_SCORE_0 = 6;
    static final int SOUND_SCORE_15 = 7;
    static final int SOUND_SCORE_30 = 8;
    static final int SOUND_DEUCE = 10;
    static final int SOUND_ADVANTAGE = 11;
    /**
     * Values of screenState.
     */
    static final int SCREEN_TOURNAMENT = 101;
    static final int SCREEN_OPPONENT = 102;
    static final int SCREEN_COURT = 103;
    static final int SCREEN_TOURNAMENT_INFO = 104;
    static final int SCREEN_GAME = 105;
    static final int SCREEN_SMS = 106;
    static final int SCREEN_SHOE_SHOP = 107;
    static final int SCREEN_RACKET_SHOP = 108;
    static final int SCREEN_NAME_INPUT = 109;
    static final int SCREEN_NUMBER_INPUT = 110;
    static final int SCREEN_AVATAR_PICK = 111;
    static final int SCREEN_GAME_OVER = 112;
    static final int SCREEN_RESET = 113;
    static final int CHOICE_1 = 1;
    static final int CHOICE_2 = 2;
    static final int CHOICE_3 = 3;
    /**
     * Record keys passed to midlet.getRecord and putRecord; RES_PLAYER holds the user's own
     * player.
     */
    static final int RES_PLAYER = 0xff01;
    static final int RES_PLAYER_LIST = 0xff02;
    static final byte BIT_1 = 0x01;
    static final byte BIT_2 = 0x02;
    static final byte BIT_4 = 0x04;
    static final byte BIT_8 = 0x08;
    static final byte BIT_7 = 0x07;
    static final int CHAR_G = 'G';
    static final int VALUE_101 = 101;
    static final int VALUE_44 = 44;
    static final int DEFAULT_DELAY = 5000;
    /**
     * Court units: baselines lie at y = ±10834 and sidelines at x = ±3751, with the net at y = 0;
     * the serve check in handleBounce uses half the length, 5417, as the service line.
     */
    static final int HALF_COURT_LENGTH = 10834;
    static final int HALF_COURT_WIDTH = 3751;
    static final int ANIM_RUN_DOWN = 1;
    static final int ANIM_RUN_UP = 2;
    static final int ANIM_RUN_LEFT = 3;
    static final int ANIM_RUN_RIGHT = 4;
    static final int ANIM_STAND = 0;
    static final int ANIM_SWING_LEFT = 5;
    static final int ANIM_SWING_RIGHT = 6;
    static final int ANIM_SERVE = 7;
    static final int ANIM_8 = 8;
    static final int SCORE_X_OFFSET = 12;
    static final int SCORE_Y_STEP = 13;
    static final int SCORE_Y_OFFSET = 12;
    static final int HUD_LINE_HEIGHT = 15;
    /**
     * Lowest height at which a ball crossing y = 0 clears the net; planShot is also given
     * multiples of it as clearance.
     */
    static final int NET_HEIGHT = 1660;
    static final int COLOR_RED = 0xff0000;
    /**
     * Taken off the vertical speed once per frame.
     */
    static final int GRAVITY = 81;
    /**
     * Frame sequences indexed by animState, one per ANIM_ value.
     */
    static final int[][] frameSeqs = new int[][]{{0, 1, 2, 3}, {5, 4}, {4, 5}, {16, 17}, {18, 19},
            {6, 7, 8, 9, 10}, {11, 12, 13, 14, 15}, {20, 21, 22, 23}, {24, 25, 26, 27}};
    /**
     * Frame heights and widths of the two player sprites; each sprite is moved up by its height
     * and left by half its width so its bottom centre sits on the player's court point.
     */
    static final byte[] spriteOffsetY = new byte[]{22, 16};
    static final byte[] spriteOffsetX = new byte[]{20, 16};
    /**
     * Serve x position, indexed by player ^ servingSide, so the two players stand on opposite
     * diagonals and both switch after each point.
     */
    static final int[] servePositionX = new int[]{2500, -2500};
    /**
     * Baseline y of each player: player 0 at the negative end, player 1 at the positive end.
     */
    static final int[] baselineY = new int[]{-HALF_COURT_LENGTH, HALF_COURT_LENGTH};
    /**
     * Per-player bounds on y: player 0 stays between -13000 and -500 and player 1 between 500 and
     * 13000, so neither crosses the net.
     */
    static final int[] ceilingLimits = new int[]{-500, 13000};
    static final int[] floorLimits = new int[]{-13000, 500};
    /**
     * Displayed game score for each point count; index 4 is drawn by drawScore as the advantage
     * glyphs.
     */
    static final byte[] scoreValues = new byte[]{0, 15, 30, 40, 50, 60};
    byte playerAvatar;
    byte playerNumber;
    /**
     * User skills, capped at 50 by finishGame; they start at 1 because finishGame and planShot's
     * callers divide by them.
     */
    byte serveSkill = 1;
    byte returnSkill = 1;
    byte powerSkill = 1;
    byte racketType;
    byte shoeType;
    /**
     * Career score, raised by tournament prizes in showResultScreen.
     */
    int score;
    /**
     * Earned in matches; finishGame turns it into skill.
     */
    int money;
    String playerName = null;
    HighScoreMidlet midletRef;
    LayerManager layerManager;
    Image leftSideImage;
    Image rightSideImage;
    Image[][] playerLayer2;
    Image[][] playerLayer3;
    Image[][] playerLayer1;
    Image[][] playerBase;
    /**
     * Index 0 is the user and index 1 the opponent; loadAssets gives them different frame sizes.
     */
    Sprite[] playerSprites = new Sprite[2];
    Sprite courtSprite;
    Sprite ballSprite;
    Sprite shadowSprite;
    Sprite scoreSprite;
    Sprite targetSprite;
    Sprite blinkSpriteA;
    Sprite blinkSpriteB;
    /**
     * Parallel to prizeMoney, courtTypes and roundCounts, all indexed by tournamentIndex.
     */
    String[] tournamentNames = new String[]{"US Open", "Australien Open", "French Open", "Wimbledon",
            "Masters Indian Wells", "Masters Hamburg", "Masters Paris", "Masters Monte Carlo",
            "ATP Quebec", "ATP Key Biscaine"};
    /**
     * Shown as thousands of dollars on the tournament screen; showResultScreen pays 500 times the
     * value.
     */
    int[] prizeMoney = new int[]{5500, 3290, 5450, 5550, 2950, 2828, 2828, 2828, 2450, 2450};

    /**
     * Court type of each tournament, an index into courtBounce and the court images.
     */
    byte[] courtTypes = new byte[]{2, 2, 0, 1, 2, 0, 2, 0, 2, 0};
    /**
     * Rounds in each tournament; a match with roundIndex equal to this is the final.
     */
    byte[] roundCounts = new byte[]{7, 7, 7, 7, 6, 6, 6, 6, 7, 7};
    int[] playerX = new int[2];
    int[] playerY = new int[2];
    int ballScreenX;
    int ballScreenY;
    /**
     * Ball speed per frame in court units; z is height above the ground.
     */
    int ballVX;
    int ballVY;
    int ballVZ;
    int ballX;
    int ballY;
    int ballZ;
    /**
     * Sideways goal of the receiving player: planShot sets it to the shot's target plus one frame
     * of travel.
     */
    int aimX;
    int lastHitX;
    int lastHitY;
    int lastHitZ;
    /**
     * Per-player depth goal written by planShot for the receiving player.
     */
    int[] aimYs = new int[2];
    /**
     * Bounces on each half since the last hit, indexed by the half the ball landed on.
     */
    int[] bounceCount = new int[2];
    /**
     * Points in the current game per player; outside a tiebreak 3 stands for 40 and 4 for
     * advantage.
     */
    byte[] pointCount;
    /**
     * Games per set as [set][player], for up to five sets.
     */
    byte[][] setScores;
    byte[] setsWon;
    /**
     * True once a player has walked back after a point; when both are true the next serve starts.
     */
    boolean[] inPosition = new boolean[2];
    /**
     * Current ANIM_ value per player; values of 5 and above are one-shot swings that setPlayerAnim
     * will not interrupt.
     */
    int[] animState;
    /**
     * Set to 1 by startServe and toggled by each hit press; nonzero lets the arrow keys move the
     * aim target, zero lets them steer the user under manual control.
     */
    int phaseFlag;
    int frameCounter;
    /**
     * 0 or 1, toggled after each counted point: picks the serve position and the diagonal service
     * half.
     */
    int servingSide;
    /**
     * Player who serves the current game.
     */
    int serverIndex;
    int perspOffset;
    int perspDist;
    int scaleX;
    int scaleY;
    int centerX;
    int centerY;
    /**
     * Held direction from keyPressed: vertical 1 up and 6 down, horizontal 2 left and 5 right; any
     * key release sets both to 0.
     */
    int verticalKey;
    int horizontalKey;
    /**
     * Set by the hit key and cleared by the game loop once it has acted on it.
     */
    int hitRequest;
    /**
     * Player who must play the ball next; each serve and each return flips it.
     */
    int activePlayer;
    /**
     * Per player: 1 holding the ball, 2 ball tossed, 3 serve in flight, 0 otherwise.
     */
    byte[] serveState = new byte[2];
    /**
     * Frames until a player's pending action; -1 means idle, and reaching 0 triggers the toss, the
     * serve or the hit test.
     */
    byte[] animTimer = new byte[2];
    /**
     * Movement bits: BIT_1 decreasing y, BIT_2 increasing y, BIT_4 increasing x, BIT_8 decreasing
     * x.
     */
    byte[] moveFlags = new byte[2];
    /**
     * Set when animState changes, so the game loop applies the new frame sequence once.
     */
    boolean[] needsSeq = new boolean[2];
    /**
     * True between points: further scoring calls are ignored and players walk back to serve.
     */
    boolean pointOver;
    boolean resultShown;
    /**
     * Per racket type: racketSpeed becomes the user's hit tolerance and racketWeight divides
     * acceleration in run; racketBase is only displayed.
     */
    byte[] racketBase = new byte[]{5, 6, 8};
    byte[] racketSpeed = new byte[]{75, 81, 76};
    int[] racketWeight = new int[]{350, 380, 370};
    /**
     * Per shoe type: shoeBounce scales top speed and shoeGrip acceleration.
     */
    byte[] shoeBounce = new byte[]{10, 8, 9};
    byte[] shoeGrip = new byte[]{20, 25, 22};
    /**
     * Per court type: scales the rebound in handleBounce and the acceleration in run.
     */
    byte[] courtBounce = new byte[]{8, 9, 10};
    byte[] courtSpeedMul = new byte[]{80, 50, 65};
    /**
     * Hit tolerance per player; a hit counts within 1000 × hitRange / GRAVITY units sideways.
     */
    byte[] hitRange = new byte[2];

    byte defaultValue = 55;
    /**
     * Overlay positions indexed as [avatar bit 0][layer][avatar type].
     */
    byte[][][] layerOffsetX = new byte[][][]{{{9, 11, 9}, {20, 21, 20}, {0, 0, 0}},
            {{13, 14, 14}, {24, 21, 23}, {0, 0, 0}}};
    byte[][][] layerOffsetY = new byte[][][]{{{24, 21, 23}, {34, 35, 34}, {44, 43, 43}},
            {{27, 29, 27}, {39, 41, 37}, {48, 48, 48}}};
    TextBox nameBox;
    TextBox numberBox;
    byte lastSpin = -1;
    /**
     * Set in progress, counted from 0.
     */
    byte setIndex;
    /**
     * Sets needed to win the match, chosen in run.
     */
    byte setLimit = 2;
    /**
     * Faults in the current point; the second one costs the point.
     */
    byte faultCount;
    String messageText;
    int targetX;
    int targetY;

    byte avatarSel;
    /**
     * Common factor of reach and acceleration in run.
     */
    int rallyBase = 20;
    boolean manualControl;
    boolean paused;
    boolean showBlink;
    boolean tieBreak;
    Thread renderThreadRef;
    Thread animThreadRef;
    boolean loadingFlag;
    boolean hasWon;
    boolean animFlag;
    Player[] soundPlayers;
    Player currentSound;
    /**
     * Server at the start of a tiebreak; the game after it is served by the other player.
     */
    int savedServer;
    /**
     * One byte per built-in opponent, 48 in all, shown as its number and used to spread its skills
     * in drawPlayerCard.
     */
    byte[] shotTable = new byte[]{26, 21, 28, 24, 25, 25, 26, 19, 32, 23, 34, 22, 28, 24,
            33, 24, 28, 26, 26, 23, 24, 25, 25, 27, 25, 23, 25, 17, 34, 22, 28, 18, 27, 27, 25, 27,
            34, 29, 32, 24, 34, 29, 26, 31, 30, 33, 31, 24};
    /**
     * Stored opponents from the Players record store, each carrying its record ID.
     */
    Message[] playerRecords;
    /**
     * Match winner waiting for the queued sounds to finish before the result screen.
     */
    int pendingWinner;
    boolean resultPending;
    /**
     * processSoundQueue counts musicTimer down by real time; the next queued sound waits until it
     * drops below 0.
     */
    long lastTimeMillis = System.currentTimeMillis();
    long musicTimer = 0L;
    /**
     * Parallel queues: a sound index and how long it holds the queue once started.
     */
    Vector soundQueue = new Vector();
    Vector soundDelays = new Vector();
    Image scoreBgImage;
    Font smallFont;
    Font boldFont;
    String[] scoreLines;
    /**
     * Scoreboard scroll in pixels; scrollLimit is lowered by render to the measured list height.
     */
    int scrollOffset;
    int scrollLimit;
    /**
     * Checked when the scoreboard thread ends; if set, the best score is submitted.
     */
    boolean uploadRequested = false;
    /**
     * Player speeds, bounded by reach and changed by accel in run.
     */
    int[] playerVelX;
    int[] playerVelY;

    public TennisGameCanvas(HighScoreMidlet midlet) {
        setAudioEnabled(false);
        // midlet and midletRef refer to the same object; loadAssets does the real setup.
        this.midlet = midlet;
        midletRef = midlet;
    }

    /**
     * Resets the match state.
     */
    public void reset() {
        resetRound();
    }

    /**
     * Loads the images, sounds, stored opponents and the saved player.
     *
     * @param splash shows the loading progress
     */
    public void loadAssets(SplashCanvas splash) {
        // The stored opponent list is read first; an exception stops the remaining loading and is
        // only printed.
        try {
            loadPlayerList();
            // backBuffer matches the canvas size; every screen is drawn into it.
            backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            backBuffer.getGraphics().setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            titleImage = Image.createImage("/_title.png");
            backgroundImage = Image.createImage("/_bg.png");

            splash.setProgress(10);

            scoreBoardImage = loadImageById(24);
            loadingLeftImage = loadImageById(22);
            loadingRightImage = loadImageById(23);
            digitImage = loadImageById(20);
            splash.setProgress(20);

            blinkSpriteA = new Sprite(loadImageById(26));
            blinkSpriteB = new Sprite(loadImageById(28));
            targetSprite = new Sprite(loadImageById(19));
            practiceImage = loadImageById(21);
            splash.setProgress(30);

            scoreSprite = new Sprite(loadImageById(18));
            scoreSprite.setPosition(9, 41);

            ballSprite = new Sprite(loadImageById(17));
            shadowSprite = new Sprite(loadImageById(16));
            splash.setProgress(35);

            // Frames of 20×22 for the user and 16×16 for the opponent, matching spriteOffsetX and
            // spriteOffsetY.
            playerSprites[0] = new Sprite(Image.createImage("/_spieler_v.png"), 20, 22);

            splash.setProgress(40);
            playerSprites[1] = new Sprite(Image.createImage("/_spieler_h.png"), 16, 16);
            splash.setProgress(45);

            leftSideImage = loadImageById(25);
            rightSideImage = loadImageById(27);

            splash.setProgress(55);

            // The two blink sprites start hidden in the top-left and top-right corners.
            blinkSpriteA.setVisible(false);
            blinkSpriteB.setVisible(false);
            blinkSpriteA.setPosition(0, 0);
            blinkSpriteB.setPosition(this.getWidth() - blinkSpriteB.getWidth(), 0);

            // Sound numbers passed to queueSound and playTrack are positions in this list.
            // pointCount + SOUND_SCORE_0 relies on "_0" to "_40" sitting at 6 to 9.
            String[] soundNames = new String[]{"tennis.mid", "_hit.mmf", "_ground.mmf", "t_won.mid",
                    "matchlost.mid", "winner.mid", "_0.mmf", "_15.mmf", "_30.mmf", "_40.mmf", "_deuce.mmf",
                    "_adv.mmf", "_applause.mmf", "_fault.mmf", "_out.mmf", "_net.mmf", "_game.mmf",
                    "_set.mmf", "_match.mmf", "_all.mmf"};
            soundPlayers = new Player[soundNames.length];

            // Each sound loads on its own, so one that fails leaves a null slot and the rest still
            // load; playTrack and stopAllSounds cope with the null.
            for (int i = 0; i < soundNames.length; i++) {
                try {
                    VolumeControl vc;

                    splash.setProgress(55 + i);
                    soundPlayers[i] = Manager.createPlayer(soundNames[i]);
                    soundPlayers[i].realize();
                    soundPlayers[i].prefetch();
                    // Full volume is set only when the player offers a VolumeControl.
                    if ((vc = (VolumeControl) ((Controllable) soundPlayers[i]).getControl("VolumeControl")) != null) {
                        vc.setLevel(100);
                    }
                } catch (Exception e) {
                }

            }

            playerBase = new Image[3][2];
            playerLayer1 = new Image[3][2];
            playerLayer2 = new Image[3][2];
            playerLayer3 = new Image[3][2];
            // Player pictures by [type][variant]: the base image from a file and three overlays
            // from packed IDs 80, 96 and 112, plus 5 per variant, plus the type.
            for (int i = 0; i < 3; i++)
                for (int e = 0; e < 2; e++) {
                    splash.setProgress(78 + i * 4 + e * 2);
                    playerBase[i][e] = Image.createImage("/_player" + i + "" + e + ".png");
                    playerLayer1[i][e] = loadImageById(80 + e * 5 + i);
                    playerLayer2[i][e] = loadImageById(96 + e * 5 + i);
                    playerLayer3[i][e] = loadImageById(112 + e * 5 + i);
                }
            splash.setProgress(95);
            // Called after the last packed read.
            HighScoreMidlet.releaseResources();


            layerManager = new LayerManager();
            // With pointOver set and both needsSeq flags on, the first frames walk the players to
            // their serve positions and load their frame sequences.
            pointOver = true;
            needsSeq[0] = true;
            needsSeq[1] = true;
            serveState[0] = BIT_1;
            serveState[1] = 0;
            animState = new int[2];

            // Perspective set-up. Traced with these constants: scaleX = 452, the two inner
            // quotients are 46 and -58, so scaleY = -2700 / -12 = 225, and centerY = 49 - 105 =
            // -56. projectY then gives 49 at the net, 76 at y = -10834 and 31 at y = 10834, so
            // player 0's end is drawn lower on screen.
            perspOffset = -25188;
            perspDist = 53750;
            scaleX = 35 * (perspDist + HALF_COURT_LENGTH) / 5000;
            scaleY = -2700 / ((-100 * perspOffset) / perspDist + (100 * (0 + perspOffset)) / (perspDist - HALF_COURT_LENGTH));

            centerX = 50;
            centerY = 49 + (perspOffset * scaleY) / perspDist;
            // Without a stored player only the name is set; the other fields keep their defaults.
            if (!loadPlayer()) {
                playerName = "Noname";
            }
            TextItem.screen = this;
            splash.setProgress(100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        resetRound();

    }

    void resetRound() {
        // Starts a new match score with fresh arrays, no tiebreak and player 0 serving from side
        // 0. Both players are put near the net so that, with pointOver set, the game loop first
        // walks them to their serve positions; animState and the sprites from loadAssets must
        // exist.
        tieBreak = false;
        setIndex = 0;
        pointCount = new byte[2];
        setScores = new byte[5][2];
        setsWon = new byte[2];
        animState[0] = 0;
        animState[1] = 0;
        moveFlags[0] = 0;
        moveFlags[1] = 0;
        inPosition[0] = false;
        inPosition[1] = false;
        resultShown = false;
        messageText = null;
        serverIndex = 0;
        servingSide = 0;
        pointOver = true;
        ballSprite.setPosition(-4, -4);
        playerX[0] = -5000;
        playerY[0] = -500;
        playerX[1] = -5000;
        playerY[1] = 500;
        ballX = playerX[0];
        ballY = playerY[0];
        ballZ = NET_HEIGHT;
        ballSprite.setVisible(false);
        shadowSprite.setVisible(false);
    }


    void buildCourtScene() {
        // Composes the court for courtType into a fresh screen-sized image, with the court picture
        // on the bottom edge and the side images at the top corners; the old courtSprite is
        // removed so repeated calls do not stack courts.
        try {
            courtBuffer = Image.createImage(this.getWidth(), this.getHeight());
            courtImage = Image.createImage("_court" + courtType + ".png");
            courtBuffer.getGraphics().drawImage(courtImage, 0, this.getHeight() - courtImage.getHeight(), 0);
            courtBuffer.getGraphics().drawImage(leftSideImage, 0, 0, 0);
            courtBuffer.getGraphics().drawImage(rightSideImage, this.getWidth() - rightSideImage.getWidth(), 0, 0);
            if (courtSprite != null) {
                layerManager.remove(courtSprite);
            }
            courtSprite = new Sprite(courtBuffer);
            courtImage = null;
            if (!layersAdded) {
                layerManager.append(playerSprites[0]);
                layerManager.append(ballSprite);
                layerManager.append(scoreSprite);
                layerManager.append(shadowSprite);
                layerManager.append(targetSprite);
                layerManager.append(playerSprites[1]);
                layerManager.append(blinkSpriteB);
                layerManager.append(blinkSpriteA);
                layersAdded = false;
            }
            // Appended after the other layers; LayerManager paints later layers beneath earlier
            // ones, so the court forms the background.
            layerManager.append(courtSprite);
        } catch (Exception ignored) {
        }
    }

    /**
     * Dividing by perspDist + y narrows x toward centerX as y grows: x = 3751 maps to 89 at y =
     * -10834 and to 76 at y = 10834.
     */
    public int projectX(int x, int y) {
        return centerX + x * scaleX / (perspDist + y);
    }

    public int projectY(int y) {
        return centerY - (perspOffset * scaleY) / (perspDist + y);
    }

    /**
     * Equals projectY when z is 0 and rises with z: a ball at net height over the net (y 0, z
     * 1660) is drawn at 42, seven pixels above the net's base.
     */
    public int projectHeight(int y, int z) {
        return centerY - (z + perspOffset) * scaleY / (perspDist + y);
    }

    void onPointScored(int winner) {
        // Only the first call per point counts, even if several faults are detected.
        if (pointOver) {
            return;
        }
        pointOver = true;
        // If the loser's serve is in flight this is a fault: the first one ends the point without
        // scoring, so the same server serves again after the walk-back, and the second one gives
        // the point.
        if (serveState[winner ^ 1] == 3) {
            faultCount = (byte) (faultCount + 1);
            if (faultCount < 2) {
                return;
            }
        }
        // On a user point, money grows by 1 when a random draw bounded by the user's skill total,
        // times 5, stays below the opponent's total, so stronger opponents pay more often.
        if (winner == 0 && HighScoreMidlet.nextRandom(powerSkill + returnSkill + serveSkill) * 5 < opponentPowerSkill + opponentServeSkill + opponentReturnSkill) {
            money++;
        }
        faultCount = 0;
        pointCount[winner]++;

        // Alternates the serve side after every counted point.
        servingSide ^= 1;
        setPlayerAnim(0, ANIM_STAND);
        setPlayerAnim(1, ANIM_STAND);

        // In a tiebreak the serve changes after the first point and then every two points, i.e.
        // whenever the total becomes odd.
        if (tieBreak && (pointCount[0] + pointCount[1]) % 2 == 1) {
            serverIndex ^= 1;
        }

        // Practice counts points but no games or sets.
        if (gameMode == 8) {
            return;
        }

        // A game needs more than 3 points (6 in a tiebreak) and a lead of 2: 4-2 wins, 4-3 goes
        // on, and 4-4 outside a tiebreak is set back to 3-3 below.
        if (pointCount[winner] > (tieBreak ? 6 : 3)) {
            if (pointCount[winner] - pointCount[winner ^ 1] > 1) {
                vibrate(50, 50);
                showBlink = true;
                setScores[setIndex][winner] = (byte) (setScores[setIndex][winner] + 1);
                messageText = midlet.getString(262);
                queueSound(16, 800);
                servingSide = 0;
                pointCount[winner] = 0;
                pointCount[winner ^ 1] = 0;
                serverIndex ^= 1;

                // A set is won at 6 games or more with a lead of 2, or by winning the tiebreak
                // game, which makes it 7-6.
                if ((setScores[setIndex][winner] > 5 && setScores[setIndex][winner] - setScores[setIndex][winner ^ 1] > 1)
                        || tieBreak) {
                    // After a tiebreak the player who did not start serving it serves next.
                    if (tieBreak) {
                        tieBreak = false;
                        serverIndex = savedServer ^ 1;
                    }
                    messageText = midlet.getString(263);
                    queueSound(17, 800);
                    setIndex = (byte) (setIndex + 1);
                    setsWon[winner] = (byte) (setsWon[winner] + 1);

                    // The match result waits in deferStateChange until the queued sounds have
                    // played.
                    if (setsWon[winner] >= setLimit) {
                        queueSound(18, 800);
                        deferStateChange(winner);
                    }
                } else if (setScores[setIndex][0] == 6 && setScores[setIndex][1] == 6 && setIndex < setLimit * 2 - 2) {
                    // At 6-6 a tiebreak is played, except in the deciding set: with setLimit 2,
                    // sets 0 and 1 can have one and set 2 cannot.
                    tieBreak = true;
                    savedServer = serverIndex;
                }
                queueSound(12, 3000);
            } else {
                if (!tieBreak && pointCount[winner] == pointCount[winner ^ 1]) {
                    pointCount[winner] = 3;
                    pointCount[winner ^ 1] = 3;
                }
            }
        }
        // Announces the new score and repaints the score board.
        queueGameSounds();
        drawScore();
    }

    public void drawScore() {
        // Paints into courtBuffer: one column per possible set (3 for setLimit 2), 9 pixels apart
        // from x 21, then the current game with tens at x 70 and units at 75; rows 0 and 10 are
        // players 0 and 1. A score of 30 draws 3 and 0, advantage draws glyphs 10 and 11, and a
        // tiebreak shows raw points, 7 as 0 and 7.
        Graphics g = courtBuffer.getGraphics();
        g.drawImage(scoreBoardImage, 17, 0, 0);
        if (gameMode == 8) {
            courtBuffer.getGraphics().drawImage(practiceImage, this.getWidth() / 2, 31, Graphics.BOTTOM | Graphics.HCENTER);
        }
        for (int i = 0; i < setLimit * 2 - 1; i++) {
            drawDigit(g, SCORE_X_OFFSET + 9 + i * 9, 0, setScores[i][0]);
            drawDigit(g, SCORE_X_OFFSET + 9 + i * 9, 10, setScores[i][1]);
        }

        if (tieBreak) {
            drawDigit(g, SCORE_X_OFFSET + 18 + 45, 0, pointCount[0] % 10);
            drawDigit(g, SCORE_X_OFFSET + 18 + 40, 0, pointCount[0] / 10);
            drawDigit(g, SCORE_X_OFFSET + 18 + 45, 10, pointCount[1] % 10);
            drawDigit(g, SCORE_X_OFFSET + 18 + 40, 10, pointCount[1] / 10);
        } else {
            if (scoreValues[pointCount[0]] == 50) {
                drawDigit(g, SCORE_X_OFFSET + 18 + 40, 0, 10);
                drawDigit(g, SCORE_X_OFFSET + 18 + 45, 0, 11);
            } else {
                drawDigit(g, SCORE_X_OFFSET + 18 + 45, 0, scoreValues[pointCount[0]] % 10);
                drawDigit(g, SCORE_X_OFFSET + 18 + 40, 0, scoreValues[pointCount[0]] / 10);
            }
            if (scoreValues[pointCount[1]] == 50) {
                drawDigit(g, SCORE_X_OFFSET + 18 + 40, 10, 10);
                drawDigit(g, SCORE_X_OFFSET + 18 + 45, 10, 11);
            } else {
                drawDigit(g, SCORE_X_OFFSET + 18 + 45, 10, scoreValues[pointCount[1]] % 10);
                drawDigit(g, SCORE_X_OFFSET + 18 + 40, 10, scoreValues[pointCount[1]] / 10);
            }
        }
    }

    /**
     * digitImage is a vertical strip of 7-pixel-high glyphs. The clip shows one 4×7 cell, and the
     * image is shifted up by digit × 7.
     */
    public void drawDigit(Graphics g, int x, int y, int digit) {
        // Digit 3 draws the image at y - 21, so its rows 21 to 27 fill the cell.
        g.setClip(x, y, 4, 7);
        g.drawImage(digitImage, x, y - digit * 7, 0);
    }

    void deferStateChange(int player) {
        // Records the winner and shows the match-end text; the game loop then hides the ball,
        // waits for musicTimer to run out and calls showResultScreen.
        messageText = midlet.getString(264);
        pendingWinner = player;
        resultPending = true;
        pointOver = false;
    }

    void showResultScreen(int winner) {
        try {
            // Draws the result into backBuffer and adds any prize to score. A won tournament final
            // pays 500 × prizeMoney; a tournament loss in round r pays that amount divided by 4
            // once for each round from r up to the final, so losing in round 5 of 7 at 5500 pays
            // 2750000 / 16 = 171875.
            resultPending = false;
            resultShown = true;
            screenState = SCREEN_GAME_OVER;
            Image resultImage = null;
            int prize = 0;
            String text = null;
            if (winner == 0) {
                // Every match win adds 10 to money, whatever the mode.
                money += 10;
                backBuffer.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                if (gameMode == 7 && roundIndex == roundCounts[tournamentIndex]) {
                    resultImage = Image.createImage("/_turniersieg.png");
                    prize = 500 * prizeMoney[tournamentIndex];
                    queueSound(SOUND_TOURNAMENT_WON, 3000);

                } else {
                    resultImage = Image.createImage("/_winner.png");
                    queueSound(SOUND_WINNER, 3000);
                }
                text = midlet.getString(266);
            } else {
                text = midlet.getString(267);
                resultImage = Image.createImage("/_gameover.png");
                queueSound(SOUND_MATCH_LOST, 3000);
                if (gameMode == 7) {
                    if (roundIndex > 0) {
                        prize = 500 * prizeMoney[tournamentIndex];
                        for (int round = roundIndex; round < roundCounts[tournamentIndex]; round++) {
                            prize /= 4;
                        }
                    }
                    roundIndex = 0;
                }
            }
            score += prize;
            backBuffer.getGraphics().drawImage(resultImage, this.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            if (prize > 0) {
                drawText(backBuffer.getGraphics(), midlet.getString(273) + ": $" + prize, 0, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            drawText(backBuffer.getGraphics(), text, this.getWidth() / 2, this.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
            if (prize > 0) {
                // hasWon makes run open the high-score list when the game thread ends.
                hasWon = true;
            }
            render();
        } catch (Exception ex) {
        }
    }

    void playTrack(int sound) {
        // currentSound is kept so the next queued sound can stop it; a null slot or a failing
        // start ends in the catch.
        try {
            if (midlet.sounds) {
                currentSound = soundPlayers[sound];
                soundPlayers[sound].start();
            }
        } catch (Exception ignored) {
        }
    }

    void processSoundQueue() {
        // musicTimer counts down by the real time since the last call; once it is below 0 the
        // queue head stops the current sound, plays, and sets musicTimer to its own delay. Queuing
        // 16 with 800 and then 17 with 800 on an idle queue plays 16 at once and 17 about 800 ms
        // later, since this also runs every frame.
        try {
            musicTimer -= ((System.currentTimeMillis() - lastTimeMillis));
            lastTimeMillis = System.currentTimeMillis();

            if (musicTimer < 0 && soundQueue.size() > 0) {
                if (currentSound != null) {
                    currentSound.stop();
                }
                playTrack(((Integer) soundQueue.elementAt(0)).intValue());
                musicTimer = ((Integer) soundDelays.elementAt(0)).intValue();
                soundQueue.removeElementAt(0);
                soundDelays.removeElementAt(0);
            }
        } catch (Exception ignored) {
        }
    }

    void queueSoundIfIdle(int sound) {
        // Queues only once the last sound's delay has run out, so bounce sounds do not pile up
        // behind announcements.
        if (musicTimer < 0) {
            queueSound(sound, 500);
        }
    }

    void queueSound(int sound, int delay) {
        soundQueue.addElement(new Integer(sound));
        soundDelays.addElement(new Integer(delay));
        processSoundQueue();
    }

    public void stopAllSounds() {
        try {

            // Null slots from failed loads are skipped.
            for (int i = 0; i < soundPlayers.length; i++) {
                if (soundPlayers[i] != null) {
                    soundPlayers[i].stop();
                }
            }
        } catch (Exception ignored) {
        }
    }

    void handleBounce() {
        // While the server holds the ball (serveState sum 1) it only bounces, keeping 80% of its
        // vertical speed, without any rule checks.
        if (serveState[0] + serveState[1] == 1) {
            ballZ = 0;
            ballVZ = -ballVZ * 8 / 10;
            ballX -= 5;
            ballY -= 5;
        } else {
            if (!pointOver) {
                if (bounceCount[activePlayer] == 0) {
                    queueSoundIfIdle(2);
                }
                // side is the half where the ball landed; activePlayer is the player who must play
                // it.
                int side;
                side = 0;
                if (ballY > 0) {
                    side = 1;
                }

                bounceCount[side]++;

                // where the ball touched the ground
                int hitY = ballY - ballZ / ballVZ * ballVY;
                // Steps back ballZ / ballVZ whole frames of horizontal travel: ballZ -900 with
                // ballVZ -400 goes back 2 frames, while a bounce within the current frame gives 0
                // and keeps the current position.
                int hitX = ballX - ballZ / ballVZ * ballVX;

                // Landing on the hitter's own half gives the point to the receiver; a second
                // bounce on the receiver's half gives it to the hitter.
                if (activePlayer != side) {
                    onPointScored(activePlayer);
                } else {
                    if (bounceCount[side] > 1) {
                        onPointScored(side ^ 1);
                    } else {
                        // First bounce of a serve: it must land within the sidelines, no deeper
                        // than 5417 and on the half of x that servingSide picks for that end;
                        // otherwise it is a fault.
                        if (serveState[activePlayer ^ 1] == 3) {
                            if ((Math.abs(hitX) > HALF_COURT_WIDTH) || ((Math.abs(hitY) > 5417)) || ((servingSide ^ side) == 0 && hitX < 0) || ((servingSide ^ side) == 1 && hitX > 0)) {
                                messageText = midlet.getString(239);
                                queueSound(13, 600);

                                onPointScored(activePlayer);
                            }
                        } else {
                            // First bounce in a rally: beyond a sideline or the baseline is out,
                            // and the receiver wins the point.
                            if ((Math.abs(hitX) > HALF_COURT_WIDTH) || ((Math.abs(hitY) > HALF_COURT_LENGTH))) {
                                messageText = midlet.getString(235);
                                queueSound(14, 700);
                                onPointScored(side);
                            }
                        }
                    }
                }
            }
            // Rebound: the vertical speed keeps 55% scaled by courtBounce / 10, so -1000 becomes
            // 550 on court type 2 and 440 on court type 0; horizontal speeds keep 90%.
            ballZ = 0;
            ballVZ = -ballVZ * 55 / 100 * courtBounce[courtType] / 10;
            ballVX = ballVX * 9 / 10;
            ballVY = ballVY * 9 / 10;
        }
    }

    void handleNetBounce(int hitter) {
        // A ballY of 0 is moved to 1 so the repositioning below has a nonzero divisor.
        if (ballY == 0) {
            ballY = 1;
        }
        // Height where the ball crossed y = 0, found by stepping back ballY / ballVY of a frame:
        // ballY 300, ballVY 600, ballZ 1400 and ballVZ -200 give 1500, below NET_HEIGHT, so the
        // ball is in the net.
        int z = ballZ - ((ballVZ * ballY) / ballVY);
        if (z < NET_HEIGHT) {
            // hitter is the player whose shot crossed the net, so the point goes to the other player.
            onPointScored(hitter ^ 1);
            messageText = midlet.getString(236);
            queueSound(15, 700);
            if (ballVY < 0) {
                ballSprite.setVisible(false);
                shadowSprite.setVisible(false);
            }
            if (ballVY == 0) {
                ballVY = 1;
            }
            // Puts the ball one unit from the net on the side it came from, with minimal x and
            // vertical speeds.
            if (ballY != 0) {
                ballX = ballX - (ballVX * ballVY) / ballY;
                ballY = -ballVY / Math.abs(ballVY);
            } else {
                ballY = 1;
            }
            ballVX = 1;
            ballVZ = -1;
        }
    }

    void startServe() {
        // Starts a point: clears the message and blink, gives the ball to serverIndex at height
        // 1000 and resets bounces and the in-position flags.
        System.gc();
        messageText = null;
        showBlink = false;
        blinkSpriteA.setVisible(false);
        blinkSpriteB.setVisible(false);
        if (gameMode == 8) {
            serverIndex = 1;
        }

        // phaseFlag 1 lets the arrow keys aim the serve.
        phaseFlag = 1;
        serveState[serverIndex] = 1;
        serveState[serverIndex ^ 1] = 0;
        activePlayer = serverIndex;
        // The opponent tosses by itself after 25 frames; the user's timer stays at -1 until the
        // hit key sets it.
        if (serverIndex == 1) {
            animTimer[1] = 25;
        } else {
            animTimer[0] = -1;
        }
        pointOver = false;
        hitRequest = 0;
        inPosition[0] = false;
        inPosition[1] = false;
        // Small nonzero speeds keep the game loop's divisions valid while the ball is held.
        ballVZ = 1;
        ballVX = 1;
        ballVY = 1;
        ballZ = 1000;
        ballX = playerX[serverIndex];
        ballY = playerY[serverIndex];
        bounceCount[0] = 0;
        bounceCount[1] = 0;
        ballSprite.setVisible(true);
        shadowSprite.setVisible(true);
        // In practice mode player 1 never plays. It is kept inPosition so the walk-back check can
        // start serves.
        if (gameMode == 8) {

            animTimer[1] = -1;
            ballX = 0;
            inPosition[1] = true;
        }
    }

    void planReturn(int player) {

        // For a player other than activePlayer, the swing is planned only while activePlayer's
        // timer is below -1.
        if (animTimer[activePlayer] >= -1 && activePlayer != player) {
            return;
        }

        // t is the frames until the ball reaches the player's y line, counting both speeds;
        // comparing both predicted x positions then picks the swing side, with the two swing
        // animations swapped for player 1.
        int t = (playerY[player] - ballY) / (ballVY + playerVelY[player]);
        if (playerX[player] + playerVelX[player] * t > ballX + ballVX * t) {
            if (player == 0) {
                setPlayerAnim(player, ANIM_SWING_LEFT);
            } else {
                setPlayerAnim(player, ANIM_SWING_RIGHT);
            }
        } else {
            if (player == 0) {
                setPlayerAnim(player, ANIM_SWING_RIGHT);
            } else {
                setPlayerAnim(player, ANIM_SWING_LEFT);
            }
        }
        // The hit test in the game loop runs when this timer reaches 0, four frames later.
        animTimer[player] = 4;
    }

    void planShot(int side, int x, int y, int heightAtNet) {
        // Sets speeds so the ball flies straight in plan view from its position to (x, y) and
        // passes the net at about heightAtNet. root is ten times the flight time in frames, since
        // both horizontal speeds are distance × 10 / root; ballVZ adds the gravity term for the
        // time to the net to the slope that loses ballZ - heightAtNet by then. ballY and y - ballY
        // must not be 0.
        aimX = x;
        aimYs[side ^ 1] = y;

        int rx = x - ballX;
        int ry = y - ballY;

        int root = integerSqrt((ry * (ballZ - heightAtNet) / ballY + ballZ) * 2 / GRAVITY * 100000 / (1000 + ballY * 1000 / ry));
        ballVY = ry * 10 / root;
        ballVZ = -GRAVITY * ballY / 2 / ballVY + ((ballZ - heightAtNet) * ballVY / ballY);
        ballVX = rx * 10 / root;

        // The receiver's goal is the target plus one more frame of travel.
        aimX += ballVX;
        aimYs[side ^ 1] += ballVY;
    }

    void tryIntercept(int player) {

        // The opponent starts a swing when the ball is within 3000 units sideways and will reach
        // its y line in -1 to 4 frames.
        if (Math.abs(playerX[player] - ballX) < 3000) {
            int t = (playerY[player] - ballY) / ballVY;
            if (t < 5) {
                if (t >= -1) {
                    planReturn(player);
                }

            }

        }
    }

    // Integer square root, computed bit by bit.
    int integerSqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // root collects the result from bit 15 down; trial = (2 × root + bit) × bit is how much
        // adding bit raises root², and value keeps the input minus root². For 10, bit 2 gives
        // trial 4, root 2, value 6, then bit 1 gives trial 5, root 3, value 1, so the result is 3.
        int root = 0;
        int bit = 0x8000;
        int shift = 15;
        do {
            int trial = ((root << 1) + bit) << shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0);
        return root;
    }

    public void startRenderThread() {

        // Each call starts a new thread; the older loop ends on its next check because
        // renderThreadRef no longer points to it.
        loadingFlag = false;
        renderThreadRef = new Thread(this);
        renderThreadRef.start();
    }

    public void stopRenderThread() {

        renderThreadRef = null;
    }

    public void startAnimThread() {

        animFlag = true;
        animThreadRef = new Thread(this);
        animThreadRef.start();
    }

    public void clearTextQueue() {
        // Also stops the animation loop, since animThreadRef no longer matches its thread.
        textQueue.removeAllElements();
        animThreadRef = null;
    }

    public void renderLoop() {
        // Repaints four times a second, flipping loadingFlag so the loading overlay blinks, and
        // clears the flag when it ends.
        try {

            while (Thread.currentThread() == renderThreadRef) {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(250);
                loadingFlag = !loadingFlag;
            }
            loadingFlag = false;
        } catch (Exception ignored) {
        }
    }

    public void animLoop() {
        // Repaints once a second and flips animFlag, which paint hands to each queued TextItem;
        // animFlag is left true when the loop ends.
        try {
            while (Thread.currentThread() == animThreadRef) {

                this.repaint();
                this.serviceRepaints();
                Thread.sleep(1000);
                animFlag = !animFlag;
            }
            animFlag = true;
        } catch (Exception ignored) {
        }

    }

    public void runScoreboard() {
        // Fills scoreLines once, then re-renders every 100 ms while scrolling until
        // scoreboardThread changes.
        scoreBgImage = backgroundImage;
        if (smallFont == null) {
            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN | Font.STYLE_BOLD, Font.SIZE_SMALL);
            scoreLines = new String[25];
        }

        Command[] commands;
        // The upload command is offered only while the best score has not been uploaded.
        if (!midlet.bestUploaded) {
            commands = new Command[]{midletRef.uploadCommand, midletRef.backCommand};
        } else {
            commands = new Command[]{midletRef.backCommand};
        }
        setCommands(commands);
        int line = 0;

        scrollOffset = 0;
        scrollLimit = 10000;
        // Line layout read back by render: the high score, an optional rank line, a TOP line, then
        // three lines per entry (position, name, value); with 25 slots this fits at most seven
        // entries.
        scoreLines[line++] = midlet.highScore + "";
        if (midlet.entryCount != 0) {
            if (midlet.rank > 0) {
                scoreLines[line++] = midlet.getString(30) + " " + midlet.rank;
            }
            scoreLines[line++] = "TOP " + midlet.entryCount;

            for (int i = 0; i < midlet.entryCount; i++) {
                scoreLines[line++] = (i + 1) + "";
                int sp = midlet.entryNames[i].length();
                // Names longer than 12 characters are cut to 10 plus two dots.
                if (sp > 12) {
                    scoreLines[line++] = midlet.entryNames[i].substring(0, 10) + "..";
                } else {
                    scoreLines[line++] = midlet.entryNames[i];

                }
                scoreLines[line++] = midlet.entryValues[i] + "";

            }
        } else {
            String s = midlet.getString(29);
            // The empty-list text is split at the first space from just before its middle on; with
            // no such space the second line stays empty.
            int sp = s.indexOf(' ', s.length() / 2 - 1);
            if (sp != -1) {
                scoreLines[line++] = s.substring(0, sp);
                scoreLines[line++] = s.substring(sp + 1);
            } else {
                scoreLines[line++] = s;
                scoreLines[line++] = "";
            }
        }
        while (scoreboardThread == Thread.currentThread()) {
            render();

            // scrollOffset runs up to the measured list height plus one screen, then starts over.
            if (scrollOffset < scrollLimit + (this.getHeight())) {
                scrollOffset++;
            } else {
                scrollOffset = 0;
            }
            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }

        }
        // The upload runs here, after the scroll loop has stopped.
        if (uploadRequested) {
            uploadRequested = false;
            midlet.submitScore(midlet.highScore);
            midlet.setScreenState(HighScoreMidlet.STATE_MENU);
        }
    }

    public void run() {
        // The same Runnable backs four threads, so each branch compares the current thread with
        // its field.
        if (Thread.currentThread() == animThreadRef) {
            animLoop();
            return;
        }
        if (Thread.currentThread() == renderThreadRef) {
            renderLoop();
            return;
        }
        // Only game and scoreboard threads get here, and any loading animation is stopped first.
        renderThreadRef = null;

        if (Thread.currentThread() == scoreboardThread) {
            runScoreboard();
            return;
        }
        // Game thread from here on; the per-player limits are computed once per match.
        long lastFrameTime = 0L;

        // Top speeds in court units per frame: with rallyBase 20, returnSkill 1 and shoe 0, reachX
        // is 12 × 20 × 21 × 10 / 350 = 144 and reachY 252. The opponent's formulas use 15 where
        // the user's use 20.
        int[] reachX = new int[]{12 * rallyBase * (20 + returnSkill) * shoeBounce[shoeType] / 350, 12 * rallyBase * (15 + opponentReturnSkill)
                * shoeBounce[opponentShoe] / 350};
        int[] reachY = new int[]{15 * rallyBase * (20 + returnSkill) * shoeBounce[shoeType] / 250, 15 * rallyBase * (15 + opponentReturnSkill)
                * shoeBounce[opponentShoe] / 250};
        // Acceleration per frame; the integer division by racket weight comes before the court
        // factor, so serveSkill 1, shoe 0 and racket 0 give 4400 / 2 / 350 = 6, times 8 on court
        // type 0 = 48. The opponent divides by 4 instead of 2.
        int[] accel = new int[]{(serveSkill + 10) * shoeGrip[shoeType] * rallyBase / 2 / racketWeight[racketType]
                * courtBounce[courtType], (opponentServeSkill + 10) * shoeGrip[opponentShoe] * rallyBase / 4
                / racketWeight[opponentRacket] * courtBounce[courtType]};

        playerVelX = new int[]{0, 0};
        playerVelY = new int[]{0, 0};
        hasWon = false;
        // Sets needed: 3 by default and 2 when bit 0 of opponentCode or playerAvatar is set. In a
        // tournament rounds 1 and 2 need one set, later rounds two, and the final uses the default
        // rule.
        setLimit = 3;
        if (((opponentCode | playerAvatar) & 0x1) > 0) {
            setLimit = 2;
        }

        if (gameMode == 7) {
            setLimit = 1;
            System.out.println("tr:" + roundIndex);
            if (roundIndex > 2) {
                setLimit = 2;
            }
            if (roundIndex == roundCounts[tournamentIndex]) {
                setLimit = 3;
                if (((opponentCode | playerAvatar) & 0x1) > 0) {
                    setLimit = 2;
                }
            }
        }

        drawScore();
        hitRange[0] = racketSpeed[racketType];
        // The opponent's hit tolerance is that of racket 0.
        hitRange[1] = racketSpeed[0];
        targetX = 0;
        // Default aim point: the centre line at y 5417, the service line of the opponent's half.
        targetY = HALF_COURT_WIDTH + 1666;

        int activePlayers;
        // Practice has one active player; the opponent stays hidden and counts as in position.
        if (gameMode == 8) {
            playerSprites[1].setVisible(false);
            activePlayers = 1;
            inPosition[1] = true;
        } else {
            playerSprites[1].setVisible(true);
            activePlayers = 2;
            queueSound(12, 3000);
        }
        System.gc();

        // One frame per pass, about 90 ms.
        while (gameThread == Thread.currentThread()) {
            try {
                frameCounter++;
                // After a game the two blink sprites alternate each frame until the next serve.
                if (showBlink) {
                    blinkSpriteA.setVisible(frameCounter % 2 == 1);
                    blinkSpriteB.setVisible(frameCounter % 2 == 0);
                }
                processSoundQueue();
                // Once the match is decided, the loop only redraws until all queued sounds have
                // played (musicTimer < 0), then shows the result. resultShown then keeps the loop
                // idle.
                if (resultPending) {
                    pointOver = false;
                    ballSprite.setVisible(false);
                    shadowSprite.setVisible(false);
                    render();
                    if (musicTimer < 0) {
                        showResultScreen(pendingWinner);
                    }

                    Thread.sleep(100);
                    if (!resultShown) {
                        continue;
                    }
                }
                if (resultShown) {
                    showBlink = false;
                    Thread.sleep(250);
                    continue;
                }
                // Physics stop while paused, but the frame is still rendered.
                if (!paused) {
                    // Per frame, positions gain their speeds, gravity lowers the vertical speed
                    // and the horizontal speeds lose 1/30, so 600 becomes 580.
                    ballX += ballVX;
                    ballY += ballVY;
                    ballZ += ballVZ;
                    ballVZ -= GRAVITY;
                    ballVY -= ballVY / 30;
                    ballVX -= ballVX / 30;
                    // Speeds are never left at 0 because handleBounce, handleNetBounce, planReturn
                    // and the hit test divide by them.
                    if (ballVY == 0) {
                        ballVY = 1;
                    }
                    if (ballVZ == 0) {
                        ballVZ = 1;
                    }
                    if (ballVX == 0) {
                        ballVX = 1;
                    }
                    // Below ground means a bounce this frame.
                    if (ballZ < 0) {
                        handleBounce();
                    }

                    // A ball beyond 15167 units is treated as landing there so the same rules
                    // settle the point, then it is hidden.
                    if (!pointOver && (Math.abs(ballY) > 15167)) {
                        handleBounce();
                        ballSprite.setVisible(false);
                        shadowSprite.setVisible(false);
                    }

                    // A sign change of ballY this frame means the ball crossed the net; the
                    // argument is the player on whose side it came from.
                    if (ballY >= 0 && ballY - ballVY < 0) {
                        handleNetBounce(0);
                    }
                    if (ballY <= 0 && ballY - ballVY > 0) {
                        handleNetBounce(1);
                    }

                    // Practice: the serve state set by startServe is turned into a feed from the
                    // far baseline centre into the user's half, on the diagonal that servingSide
                    // picks, and the user becomes the player to play.
                    if (gameMode == 8) {
                        inPosition[1] = true;
                        if (serveState[1] == 1) {
                            serveState[1] = 0;
                            ballX = 0;
                            ballY = HALF_COURT_LENGTH;
                            ballZ = 1000;

                            activePlayer = 0;

                            bounceCount[0] = 0;
                            bounceCount[1] = 0;
                            int sign;
                            if (servingSide == 0) {
                                sign = 1;
                            } else {
                                sign = -1;
                            }

                            planShot(1, sign * HighScoreMidlet.nextRandom(HALF_COURT_WIDTH), -HighScoreMidlet.nextRandom(8125) - 2708, NET_HEIGHT * (11 + 10 / (powerSkill + 2)) / 10);
                        }
                    } else {
                        // The opponent looks for an interception only while idle.
                        if (animTimer[1] == -1) {
                            tryIntercept(1);
                        }
                    }

                    // Every hit press toggles phaseFlag between aiming and moving.
                    if (hitRequest != 0) {
                        phaseFlag ^= 1;
                    }
                    if (!pointOver && hitRequest != 0) {

                        // While holding the ball, the press schedules the toss, which the player
                        // loop below carries out this same frame; during the toss it does nothing;
                        // otherwise the user swings, and a swing when it is not the user's turn is
                        // only an animation.
                        if (serveState[0] == 1) {
                            animTimer[0] = 1;
                        } else {
                            if (serveState[0] != 2) {
                                if (activePlayer == 0) {
                                    if (animTimer[0] < 0) {
                                        planReturn(0);
                                    }
                                } else {
                                    setPlayerAnim(0, ANIM_SWING_LEFT);
                                }
                            }
                        }
                    }
                    if (hitRequest != 0) {
                        hitRequest = 0;
                    }
                    // ballSprite is drawn at the ball's projected height and
                    // shadowSprite at its ground point. Both are hidden beyond the far drawing
                    // limit.
                    if (ballY < HALF_COURT_LENGTH + 5417) {
                        ballScreenX = projectX(ballX, ballY);
                        ballScreenY = projectY(ballY);
                        shadowSprite.setPosition(ballScreenX - 2, ballScreenY - 2);
                        ballScreenY = projectHeight(ballY, ballZ);
                        ballSprite.setPosition(ballScreenX - 2, ballScreenY - 3);
                    } else {
                        ballSprite.setVisible(false);
                        shadowSprite.setVisible(false);
                    }

                    // activePlayers is 1 in practice, so only the user moves.
                    for (int pl = 0; pl < activePlayers; pl++) {

                        // Between points both players walk back to their serve positions. The next
                        // serve starts only when both have arrived (inPosition true).
                        if (pointOver) {
                            // walk back to the serve position before the next point
                            if (!inPosition[pl]) {
                                // Runs toward the serve position only while farther away than one
                                // frame's top speed; 0x73 and 0x7c clear the bits of the axis that
                                // has arrived.
                                if (playerX[pl] + reachX[pl] < servePositionX[pl ^ servingSide]) {
                                    setPlayerAnim(pl, ANIM_RUN_RIGHT);
                                } else if (playerX[pl] - reachX[pl] > servePositionX[pl ^ servingSide]) {
                                    setPlayerAnim(pl, ANIM_RUN_LEFT);
                                } else {
                                    moveFlags[pl] &= 0x73;
                                }
                                if (playerY[pl] + playerVelY[pl] < baselineY[pl]) {
                                    setPlayerAnim(pl, ANIM_RUN_UP);
                                } else if (playerY[pl] - playerVelY[pl] > baselineY[pl]) {
                                    setPlayerAnim(pl, ANIM_RUN_DOWN);
                                } else {
                                    moveFlags[pl] &= 0x7c;
                                }
                                if (moveFlags[pl] == 0) {
                                    setPlayerAnim(pl, ANIM_STAND);
                                }
                                // A player has arrived when no movement is left. The second to
                                // arrive starts the serve; while waiting, the first one shows text
                                // 237 at an equal score of 3 or more and text 238 when both have 3
                                // or more and player 0 leads.
                                if (animState[pl] == 0) {
                                    inPosition[pl] = true;
                                    setPlayerAnim(pl, ANIM_STAND);
                                    if (inPosition[pl ^ 1]) {
                                        startServe();
                                    } else if (pointCount[0] >= 3) {
                                        if (pointCount[1] == pointCount[0]) {
                                            messageText = midlet.getString(237);
                                        } else if (pointCount[1] >= 3 && pointCount[0] > pointCount[1]) {
                                            messageText = midlet.getString(238);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Counts the pending action down; -1 stays -1.
                            if (animTimer[pl] > -1) {
                                animTimer[pl]--;
                            }
                            if (animTimer[pl] == 0) {
                                // Timer expired while holding the ball: toss it up and serve four
                                // frames later.
                                if (serveState[pl] == 1) {
                                    serveState[pl] = 2;

                                    ballZ = 2000;
                                    ballVZ = 400;

                                    animTimer[pl] = 4;
                                    setPlayerAnim(pl, ANIM_SERVE);

                                } else if (serveState[pl] == 2) {
                                    // Serve hit: the user aims at the target with a random error
                                    // of e = 40000 / (20 + powerSkill), about ±1904 sideways and
                                    // ±952 in depth at powerSkill 1; the opponent serves into the
                                    // half that servingSide picks. The requested net clearance
                                    // falls as power rises.
                                    playTrack(SOUND_HIT);

                                    ballX = playerX[pl];
                                    ballY = playerY[pl];
                                    int e;
                                    if (pl == 0) {
                                        ballX += 100;
                                        e = 40000 / (20 + powerSkill);

                                        planShot(pl, targetX + HighScoreMidlet.nextRandom(e * 2) - e, targetY + HighScoreMidlet.nextRandom(e) - e / 2, NET_HEIGHT * (110 + 60 / (powerSkill + 3)) / 100);
                                    } else {
                                        ballX -= 100;
                                        if (servingSide == 0) {
                                            planShot(pl, HighScoreMidlet.nextRandom(1875) + 937, -HighScoreMidlet.nextRandom(2708) - 2708, NET_HEIGHT * (110 + 30 / opponentPowerSkill) / 100);
                                        } else {
                                            planShot(pl, -HighScoreMidlet.nextRandom(1875) - 937, -HighScoreMidlet.nextRandom(2708) - 2708, NET_HEIGHT * (110 + 60 / (opponentPowerSkill + 3)) / 100);
                                        }

                                    }
                                    // The serve is in flight and the receiver becomes the player
                                    // to play.
                                    serveState[pl] = 3;
                                    activePlayer ^= 1;
                                    bounceCount[0] = 0;
                                    bounceCount[1] = 0;

                                    System.out.println("Aufschlag");
                                } else {
                                    // Rally hit test: the ball must reach this player's y line
                                    // within -3 to 5 frames, and its x at that time must lie
                                    // within 1000 × hitRange / GRAVITY, 925 units for hitRange 75.
                                    int frames = (playerY[pl] - ballY) / ballVY;
                                    if (frames < 6 && frames > -4 && Math.abs(playerX[pl] - ballX - ballVX * frames) < (1000 * hitRange[pl]) / GRAVITY) {
                                        // A serve must bounce before it can be returned.
                                        if (serveState[pl ^ 1] != 3 || bounceCount[pl] != 0) {
                                            playTrack(SOUND_HIT);
                                            if (pl == 0) {
                                                planShot(pl, targetX, targetY, NET_HEIGHT * (11 + 100 / (10 + powerSkill + serveSkill)) / 10);
                                                // The user's shot gets a random speed error that
                                                // shrinks to nothing at powerSkill 50, and the aim
                                                // returns to the default point.
                                                int spread = Math.max(50 - powerSkill, 0);
                                                ballVY += HighScoreMidlet.nextRandom(spread) - spread / 2;
                                                ballVX += HighScoreMidlet.nextRandom(spread) - spread / 2;
                                                targetX = 0;
                                                targetY = HALF_COURT_WIDTH + 1666;
                                            } else {
                                                // Opponent shot: x spreads wider with power, so
                                                // power 10 gives 1125 minus a random draw bounded by
                                                // 937 (3751 / 4), on a random side; y is negative,
                                                // 3611 plus a draw bounded by 8125 units into the
                                                // user's half.
                                                int denom = 2 + opponentPowerSkill / 5;
                                                int xrand = Math.min(100, (opponentPowerSkill * 3));
                                                xrand = xrand * HALF_COURT_WIDTH / 100;
                                                int rand = HighScoreMidlet.nextRandom(HALF_COURT_WIDTH / denom);
                                                xrand = xrand - rand;
                                                if (HighScoreMidlet.nextRandom(10) < 5) {
                                                    xrand = -xrand;
                                                }
                                                int yrand = HighScoreMidlet.nextRandom(((HALF_COURT_LENGTH * (Math.min(30, (opponentPowerSkill * 3)))) / 40));
                                                yrand = yrand - (((HALF_COURT_LENGTH * 10) / -Math.max(15, Math.min(50, (opponentPowerSkill * 3)))));
                                                yrand = -yrand;
                                                System.out.println("xrand:" + xrand + ", yrand=" + yrand);
                                                planShot(pl, xrand, yrand, NET_HEIGHT * (11 + 10 / (opponentPowerSkill)) / 10);
                                            }
                                            activePlayer ^= 1;
                                            // Returning the ball ends the opponent's serve state.
                                            serveState[pl ^ 1] = 0;
                                            bounceCount[0] = 0;
                                            bounceCount[1] = 0;
                                            System.out.println(" geschlagen! x:" + lastHitX + ",y:" + lastHitY + ", z:" + lastHitZ);
                                        }
                                    } else {
                                        if (pl == 0) {
                                            System.out.println("daneben:" + frames);
                                        }
                                    }
                                }
                            }
                            // Movement runs during a rally (sum 0) or while a serve is in flight
                            // (sum 3), not while holding or tossing.
                            if (serveState[0] + serveState[1] == 0 || serveState[0] + serveState[1] == 3) {
                                // Manual steering: pressing against the current direction first
                                // releases that axis (12 or 13) instead of reversing at once.
                                if (manualControl && pl == 0 && phaseFlag == 0) {
                                    if (horizontalKey == 2) {
                                        if ((moveFlags[pl] & BIT_4) > 0) {
                                            setPlayerAnim(pl, 12);
                                        } else {
                                            setPlayerAnim(pl, ANIM_RUN_LEFT);
                                        }
                                    } else if (horizontalKey == 5) {
                                        if ((moveFlags[pl] & BIT_8) > 0) {
                                            setPlayerAnim(pl, 12);
                                        } else {
                                            setPlayerAnim(pl, ANIM_RUN_RIGHT);
                                        }
                                    }
                                    if (verticalKey == 1) {
                                        if ((moveFlags[pl] & BIT_1) > 0) {
                                            setPlayerAnim(pl, 13);
                                        } else {
                                            setPlayerAnim(pl, ANIM_RUN_UP);
                                        }
                                    } else if (verticalKey == 6) {
                                        if ((moveFlags[pl] & BIT_2) > 0) {
                                            setPlayerAnim(pl, 13);
                                        } else {
                                            setPlayerAnim(pl, ANIM_RUN_DOWN);

                                        }
                                    }
                                } else if (activePlayer == pl) {
                                    // The player to play runs to aimX and, once the ball has
                                    // bounced on its side, to the ball's y, otherwise to its
                                    // aimYs; within one frame's top speed an axis counts as done.
                                    byte doneCount = 0;
                                    if (playerX[pl] + reachX[pl] < aimX) {
                                        setPlayerAnim(pl, ANIM_RUN_RIGHT);
                                    } else if (playerX[pl] - reachX[pl] > aimX) {
                                        setPlayerAnim(pl, ANIM_RUN_LEFT);
                                    } else {
                                        doneCount++;
                                    }
                                    if (bounceCount[pl] > 0) {
                                        if (playerY[pl] + playerVelY[pl] < ballY) {
                                            setPlayerAnim(pl, ANIM_RUN_UP);
                                        } else if (playerY[pl] - playerVelY[pl] > ballY) {
                                            setPlayerAnim(pl, ANIM_RUN_DOWN);
                                        } else {
                                            doneCount++;
                                        }
                                    } else if (playerY[pl] + playerVelY[pl] < aimYs[pl]) {
                                        setPlayerAnim(pl, ANIM_RUN_UP);
                                    } else if (playerY[pl] - playerVelY[pl] > aimYs[pl]) {
                                        setPlayerAnim(pl, ANIM_RUN_DOWN);
                                    } else {
                                        doneCount++;
                                    }
                                    if (doneCount == 2) {
                                        setPlayerAnim(pl, ANIM_STAND);
                                    }
                                } else if (playerX[pl] + reachX[pl] < 0) {
                                    // The other player drifts back to the centre line and then its
                                    // baseline.
                                    setPlayerAnim(pl, ANIM_RUN_RIGHT);
                                } else if (playerX[pl] - reachX[pl] > 0) {
                                    setPlayerAnim(pl, ANIM_RUN_LEFT);
                                } else if (playerY[pl] + reachY[pl] < baselineY[pl]) {
                                    setPlayerAnim(pl, ANIM_RUN_UP);
                                } else if (playerY[pl] - reachY[pl] > baselineY[pl]) {
                                    setPlayerAnim(pl, ANIM_RUN_DOWN);
                                } else {
                                    setPlayerAnim(pl, ANIM_STAND);
                                }
                            }
                        }

                        // Applies the movement bits: speed builds by accel up to reach in the held
                        // direction, with stops at the y limits and at x ±5500; on an axis with no
                        // bit the speed decays toward 0 by accel.
                        if ((moveFlags[pl] & BIT_2) > 0) {
                            if (playerY[pl] > ceilingLimits[pl]) {
                                setPlayerAnim(pl, ANIM_STAND);
                                playerVelY[pl] = 0;
                                playerY[pl] = ceilingLimits[pl];
                            } else {
                                playerVelY[pl] = Math.min(reachY[pl], playerVelY[pl] + accel[pl]);
                            }

                            playerY[pl] += playerVelY[pl];

                        } else if ((moveFlags[pl] & BIT_1) > 0) {
                            if (playerY[pl] < floorLimits[pl]) {
                                setPlayerAnim(pl, ANIM_STAND);
                                playerVelY[pl] = 0;
                                playerY[pl] = floorLimits[pl];
                            } else {
                                playerVelY[pl] = Math.max(-reachY[pl], playerVelY[pl] - accel[pl]);
                            }
                            playerY[pl] += playerVelY[pl];
                        }

                        if ((moveFlags[pl] & BIT_4) > 0) {
                            if (playerX[pl] > 5500) {
                                setPlayerAnim(pl, ANIM_STAND);
                            } else {
                                playerVelX[pl] = Math.min(reachX[pl], playerVelX[pl] + accel[pl]);
                            }
                            playerX[pl] += playerVelX[pl];
                        } else if ((moveFlags[pl] & BIT_8) > 0) {
                            if (playerX[pl] < -5500) {
                                setPlayerAnim(pl, ANIM_STAND);
                            } else {
                                playerVelX[pl] = Math.max(-reachX[pl], playerVelX[pl] - accel[pl]);
                            }
                            playerX[pl] += playerVelX[pl];
                        }
                        if ((moveFlags[pl] & (BIT_4 | BIT_8)) == 0) {
                            if (playerVelX[pl] > 0) {
                                playerVelX[pl] = Math.max(0, playerVelX[pl] - accel[pl]);
                            }
                            if (playerVelX[pl] < 0) {
                                playerVelX[pl] = Math.min(0, playerVelX[pl] + accel[pl]);
                            }
                        }
                        if ((moveFlags[pl] & (BIT_1 | BIT_2)) == 0) {
                            if (playerVelY[pl] > 0) {
                                playerVelY[pl] = Math.max(0, playerVelY[pl] - accel[pl]);
                            }
                            if (playerVelY[pl] < 0) {
                                playerVelY[pl] = Math.min(0, playerVelY[pl] + accel[pl]);
                            }
                        }
                        // Places the sprite so its bottom centre sits at the projected court
                        // point.
                        playerSprites[pl].setPosition(projectX(playerX[pl], playerY[pl]) - spriteOffsetX[pl] / 2, projectY(playerY[pl]) - spriteOffsetY[pl]);
                        // Animations advance every second frame while moving or swinging and every
                        // fourth frame while standing.
                        if ((animState[pl] == 0 && frameCounter % 4 == 0) || (animState[pl] != 0 && frameCounter % 2 == 0)) {

                            playerSprites[pl].nextFrame();

                        }
                        // A one-shot swing ends when its sequence wraps to frame 0, which lets
                        // setPlayerAnim change the animation again.
                        if (animState[pl] >= 5) {
                            if (playerSprites[pl].getFrame() == 0) {
                                animState[pl] = 0;
                            }
                        }
                        if (needsSeq[pl]) {
                            playerSprites[pl].setFrameSequence(frameSeqs[animState[pl]]);
                            needsSeq[pl] = false;
                        }
                    }
                    targetSprite.setPosition(projectX(targetX, targetY) - 6, projectY(targetY) - 3);
                }
                render();

                long now = System.currentTimeMillis();
                long elapsed;
                if (lastFrameTime != 0L) {
                    elapsed = now - lastFrameTime;
                } else {
                    elapsed = 0L;
                }

                // The sleep fills the frame up to 90 ms but lasts at least 5 ms; elapsed is the
                // work time since the last sleep ended, so 30 ms of work gives a 60 ms sleep.
                if (elapsed > 85) {
                    elapsed = 85;
                }
                Thread.sleep(90 - elapsed);
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {
                System.out.println("Ingame: " + ex);
            }
        }
        // The loop ends when gameThread changes; a paid prize then opens the high-score list.
        if (hasWon) {
            midlet.showHighScores();
        }
    }


    public void resumeGame() {
        // Restores a saved match: resetRound supplies the score arrays that loadGame fills, then
        // the game screen starts.
        resetRound();
        loadGame();
        enterGame();
    }

    public void enterGame() {
        // Builds the court for courtType and switches to the match; a game thread starts only if
        // none is set, and the menu animation threads are stopped.
        stopAllSounds();
        paused = false;
        buildCourtScene();
        screenState = SCREEN_GAME;
        setCommands(midletRef.dismissCommands);
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        clearTextQueue();
        stopRenderThread();
    }

    public void finishGame() {
        // Stops the game and scoreboard loops, then trains and saves. money is split at random
        // between power and return, each gain being share / 10 / skill, and serveSkill gains money
        // / 20 / serveSkill at no cost: with money 100, a split of 40 and all skills 1, power +4,
        // return +6, serve +5, and money drops by (4 + 6) × 10 to 0.
        gameThread = null;
        scoreboardThread = null;
        startImage = null;
        stopRenderThread();
        clearTextQueue();
        if (screenState == SCREEN_GAME || screenState == SCREEN_GAME_OVER) {
            if (money > 0) {
                int powerShare = HighScoreMidlet.nextRandom(money);
                int powerGain = powerShare / 10 / (powerSkill);
                int returnGain = (money - powerShare) / 10 / (returnSkill);
                serveSkill += money / 20 / (serveSkill);
                if (serveSkill > 50) {
                    serveSkill = 50;
                }
                money -= (powerGain * powerSkill + returnGain * returnSkill) * 10;
                powerSkill += powerGain;
                returnSkill += returnGain;
                if (powerSkill > 50) {
                    powerSkill = 50;
                }
                if (returnSkill > 50) {
                    returnSkill = 50;
                }
                savePlayer();

                midlet.saveState();
            }
        }

        // A running match, or a tournament that goes on after a result, is saved; a finished match
        // outside a tournament deletes the save.
        if (screenState == SCREEN_GAME || (screenState == SCREEN_GAME_OVER && gameMode == 7)) {
            saveGame();
        }

        if (screenState == SCREEN_GAME_OVER && gameMode != 7) {
            deleteSave();
        }

    }

    public void paint(Graphics g) {
        // Only copies backBuffer, then draws the wide texts and the blinking loading overlay on
        // top.
        if (backBuffer == null) {
            return;
        }
        g.drawImage(backBuffer, 0, 0, 0);
        TextItem txt;
        for (int i = 0; i < textQueue.size(); i++) {
            txt = ((TextItem) textQueue.elementAt(i));
            txt.draw(g, animFlag);

        }
        if (loadingFlag) {
            drawLoadingOverlay(g);
        }
    }

    public void drawPlayerCard(byte code) {
        // Fills the opponent skill fields for the given code and draws its card. Code -14 reads
        // playerRecords[1]. A built-in code gets base (code % 7) × 7 + code / 7 + 1, so code 16
        // has base 17 and level 3, and each skill adds shotTable[code] modulo a small bound, here
        // 4, 3 and 11.
        Message msg;
        if (code < 0) {
            msg = playerRecords[-code / 7 - 1];
            opponentPowerSkill = msg.powerSkill;
            opponentReturnSkill = msg.returnSkill;
            opponentServeSkill = msg.serveSkill;
            drawPlayerInfo(msg.avatar, msg.name, msg.number, opponentReturnSkill, opponentServeSkill, opponentPowerSkill, msg.score);
        } else {
            int base = (code % 7) * 7 + (code / 7) + 1;
            int level = (code / 7) + 1;
            opponentPowerSkill = (byte) (base + (shotTable[code] % Math.min(level + 1, 13)));
            opponentReturnSkill = (byte) (base + (shotTable[code] % Math.min(level, 17)));
            opponentServeSkill = (byte) (base + (shotTable[code] % Math.min(base, 11)));
            drawPlayerInfo(code, null, shotTable[code], opponentReturnSkill, opponentServeSkill, opponentPowerSkill, -1);
        }
    }

    public void drawPlayerInfo(byte playerId, String name, int defense, int power, int reply, int drop, int money) {
        // Draws an avatar and stat lines into backBuffer. playerId >> 4 picks one of three types,
        // bit 0 the variant, and bits 1, 2 and 3 each add an overlay, so avatar 23 is type 1,
        // variant 1, with the first two overlays. Stats of -1 or more are skipped below 0 and
        // stack upward from the bottom right 13 pixels apart, in the order drop, power, reply,
        // defense, name; money shows bottom left only above 0.
        Graphics g;
        try {
            g = backBuffer.getGraphics();
            g.drawImage(backgroundImage, 0, 0, 0);
            int type = playerId >> 4;
            g.drawImage(playerBase[type][playerId & 0x01], 0, 0, 0);
            if ((playerId & BIT_2) > 0) {
                g.drawImage(playerLayer1[type][playerId & 0x01],
                        layerOffsetX[playerId & 0x01][0][type], layerOffsetY[playerId & 0x01][0][type], 0);
            }
            if ((playerId & BIT_4) > 0) {
                g.drawImage(playerLayer2[type][playerId & 0x01],
                        layerOffsetX[playerId & 0x01][1][type], layerOffsetY[playerId & 0x01][1][type], 0);
            }
            if ((playerId & BIT_8) > 0) {
                g.drawImage(playerLayer3[type][playerId & 0x01],
                        layerOffsetX[playerId & 0x01][2][type], layerOffsetY[playerId & 0x01][2][type], 0);
            }
            int y = this.getHeight() - 5;
            if (money > 0) {
                drawText(g, "$" + money, 0, y, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (drop > -1) {
                drawText(g, midlet.getString(242) + ": " + drop, 100, y, Graphics.BOTTOM | Graphics.RIGHT);
                y -= SCORE_Y_STEP;
            }
            if (power > -1) {
                drawText(g, midlet.getString(241) + ": " + power, 100, y, Graphics.BOTTOM | Graphics.RIGHT);
                y -= SCORE_Y_STEP;
            }
            if (reply > -1) {
                drawText(g, midlet.getString(240) + ": " + reply, 100, y, Graphics.BOTTOM | Graphics.RIGHT);
                y -= SCORE_Y_STEP;
            }
            if (defense > -1) {
                drawText(g, midlet.getString(217) + ": " + defense, 100, y, Graphics.BOTTOM | Graphics.RIGHT);
                y -= SCORE_Y_STEP;
            }
            if (name != null) {
                drawText(g, name, 100, y, Graphics.BOTTOM | Graphics.RIGHT);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void drawShoeScreen(Graphics g) {
        // Loads the picture for shoeType on every call and shows the shoe's grip and bounce
        // values.
        try {

            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(Image.createImage("/tennis_shoe_" + shoeType + ".png"), this.getWidth() / 2,
                    this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawText(g, midlet.getString(253) + ": " + shoeGrip[shoeType],
                    0, this.getHeight() - SCORE_Y_STEP, Graphics.BOTTOM | Graphics.LEFT);
            drawText(g, midlet.getString(254) + ": " + shoeBounce[shoeType],
                    0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void drawRacketScreen(Graphics g) {
        // Loads the picture for racketType on every call and shows its three values, bottom up.
        try {

            g.drawImage(backgroundImage, 0, 0, 0);
            g.drawImage(Image.createImage("/tennis_racket_" + racketType + ".png"), this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

            drawText(g, midlet.getString(250) + ": " + racketBase[racketType], 0,
                    this.getHeight() - SCORE_Y_STEP * 2, Graphics.BOTTOM | Graphics.LEFT);
            drawText(g, midlet.getString(251) + ": " + racketSpeed[racketType], 0,
                    this.getHeight() - SCORE_Y_STEP, Graphics.BOTTOM | Graphics.LEFT);
            drawText(g, midlet.getString(252) + ": " + racketWeight[racketType],
                    0, this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void drawLoadingOverlay(Graphics g) {
        // Draws only on the render loop's thread and while the blink flag is on.
        if (Thread.currentThread() != renderThreadRef || !loadingFlag) {
            return;
        }
        g.drawImage(loadingLeftImage, 0, 2, 0);
        g.drawImage(loadingRightImage, this.getWidth(), 2, Graphics.RIGHT | Graphics.TOP);
    }

    public void drawCourtPreview(int type) {
        // The picture comes from type, the name and description texts from courtType; render
        // passes courtType for both.
        Graphics g;
        try {
            g = backBuffer.getGraphics();
            g.drawImage(backgroundImage, 0, 0, 0);
            courtImage = Image.createImage("_court" + type + ".png");
            g.drawImage(courtImage, 0, (this.getHeight() - courtImage.getHeight()) / 2, 0);

            drawText(g, midlet.getString(222) + ": " + midlet.getString(223 + courtType), 0, this.getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
            drawText(g, midlet.getString(226 + courtType), 0, this.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
            drawTextWithColor(g, midlet.getString(214), 50, 10, Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
        } catch (Exception ignored) {
        }
    }

    public void render() {

        // Redraws the current screen into backBuffer and pushes it to the display. The text queue
        // is cleared first, so wide texts are queued again on each call; menu screens start a
        // render thread for the loading blink, and a queued wide text starts the animation thread.
        try {
            clearTextQueue();
            Graphics g = backBuffer.getGraphics();

            if (screenState == SCREEN_COURT) {
                drawCourtPreview(courtType);
                startRenderThread();
            }
            if (gameMode == 6) {
                if (screenState == SCREEN_OPPONENT) {
                    drawPlayerCard(opponentCode);

                    drawTextWithColor(g, midlet.getString(255), this.getWidth() / 2, 10,
                            Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                    startRenderThread();
                }
            } else if (gameMode == 7) {
                if (screenState == SCREEN_TOURNAMENT) {
                    if (startImage == null) {
                        startImage = Image.createImage("/tennis_turnieranfang.png");
                    }
                    g.drawImage(startImage, 0, 0, 0);
                    drawTextWithColor(g, midlet.getString(220), this.getWidth() / 2, 10, Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                    drawText(g, tournamentNames[tournamentIndex], this.getWidth() / 2, this.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);

                    drawText(g, midlet.getString(221) + ": " + prizeMoney[tournamentIndex] + " K$",
                            0, this.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                    drawText(g, midlet.getString(222) + ": " + midlet.getString(223 + courtTypes[tournamentIndex]),
                            0, this.getHeight() - 20, Graphics.BOTTOM | Graphics.LEFT);
                    startRenderThread();
                } else if (screenState == SCREEN_TOURNAMENT_INFO) {
                    drawPlayerCard(opponentCode);

                    drawTextWithColor(g, midlet.getString(234) + " " + roundIndex + " / " + roundCounts[tournamentIndex],
                            this.getWidth() / 2, 10, Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                }
            } else if (gameMode == 1) {
                if (screenState == SCREEN_TOURNAMENT_INFO) {
                    // In mode 1 the info screen shows the last stored player, which -7 × length
                    // selects.
                    drawPlayerCard((byte) (-7 * playerRecords.length));
                }
            } else if (gameMode == 3) {
                // Scoreboard: lines are drawn in the order runScoreboard wrote them, starting one
                // line below the bottom edge minus scrollOffset, so the list moves up as the
                // offset grows.
                g.drawImage(scoreBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0);
                int space = smallFont.getHeight();
                int top = (((this.getHeight()) - scrollOffset) + space);
                int y = top;
                int i = 0;
                g.setFont(boldFont);
                g.drawString(scoreLines[i++], this.getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                y += space;
                g.setFont(smallFont);
                if (midlet.entryCount != 0) {
                    if (midlet.rank > 0) {
                        g.drawString(scoreLines[i++], this.getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                        y += space;
                    }

                    y += space;
                    g.setFont(boldFont);
                    g.drawString(scoreLines[i++], this.getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                    y += space;


                    for (int j = 0; j < midlet.entryCount; j++) {
                        g.drawString(scoreLines[i++], 12, y, Graphics.BASELINE | Graphics.RIGHT);
                        g.setFont(smallFont);
                        g.drawString(scoreLines[i++], 15, y, Graphics.BASELINE | Graphics.LEFT);
                        y += space;
                        g.setFont(boldFont);
                        g.drawString(scoreLines[i++], this.getWidth() - 2, y, Graphics.BASELINE | Graphics.RIGHT);
                        y += space;

                    }
                } else {
                    y += space;
                    g.drawString(scoreLines[i++], this.getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                    y += space;
                    g.drawString(scoreLines[i++], this.getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);

                }
                // Measured list height; scrollLimit keeps the smallest value so runScoreboard
                // knows when the list has left the screen.
                int l = y - ((this.getHeight() - scrollOffset) + space);
                if (l < scrollLimit) {
                    scrollLimit = l;

                }

            }
            // In a match the layers, court included, are painted, with any message centred on top.
            if (screenState == SCREEN_GAME) {
                layerManager.paint(g, 0, 0);
                if (messageText != null) {
                    drawText(g, messageText, this.getWidth() / 2, this.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
            if (screenState == SCREEN_AVATAR_PICK) {
                g.drawImage(backgroundImage, 0, 0, 0);
                drawPlayerInfo(avatarSel, playerName, playerNumber, -1, -1, -1, -1);
                drawTextWithColor(g, midlet.getString(216), this.getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                startRenderThread();
            } else if (screenState == SCREEN_RACKET_SHOP) {
                drawRacketScreen(g);
                drawTextWithColor(g, midlet.getString(218), this.getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                startRenderThread();
            } else if (screenState == SCREEN_SHOE_SHOP) {
                drawShoeScreen(g);
                drawTextWithColor(g, midlet.getString(219), this.getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER, 0xffffff, COLOR_RED);
                startRenderThread();
            }
            this.repaint();
            this.serviceRepaints();
            if (needsRender) {
                startAnimThread();
                needsRender = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startPracticeMode() {
        resetRound();
        screenState = SCREEN_COURT;
        setCommands(midletRef.submitCommands);
        gameMode = 8;
        render();
    }

    public void startQuickMatch() {
        // Opens at the opponent choice with the last stored player preselected, or built-in 0 when
        // none is stored.
        resetRound();
        opponentCode = (byte) (-7 * playerRecords.length);
        screenState = SCREEN_OPPONENT;
        setCommands(midletRef.submitCommands);
        gameMode = 6;
        render();
    }

    public void startTournament() {
        resetRound();
        screenState = SCREEN_TOURNAMENT;
        setCommands(midletRef.submitCommands);
        gameMode = 7;
        render();
    }

    public void handleSelect() {
        // Advances the current flow: opponent, court, match for mode 6; tournament, round info,
        // match for mode 7; court then match for practice. The player-card editors save and return
        // to the card, and mode 11 stores the pending player, replacing one with the same key.
        stopRenderThread();

        clearTextQueue();

        if (gameMode == 6) {

            if (screenState == SCREEN_OPPONENT) {
                screenState = SCREEN_COURT;
                render();
            } else if (screenState == SCREEN_COURT) {
                enterGame();
            }
        } else if (gameMode == 7) {
            if (screenState == SCREEN_TOURNAMENT) {

                // A tournament fixes the court and starts at round 1 with an opponent whose bit 0
                // matches playerAvatar's.
                courtType = courtTypes[tournamentIndex];
                roundIndex = 1;
                opponentCode = pickOpponent(roundIndex);
                screenState = SCREEN_TOURNAMENT_INFO;
                startImage = null;
                render();
            } else if (screenState == SCREEN_TOURNAMENT_INFO) {
                enterGame();
            }
        } else if (gameMode == 8) {
            if (screenState == SCREEN_COURT) {
                enterGame();
            }
        } else if (gameMode == 5) {
            if (screenState == SCREEN_NAME_INPUT) {
                playerName = nameBox.getString();
                savePlayer();
                showPlayerCard();
            } else if (screenState == SCREEN_NUMBER_INPUT) {

                // The value is stored as a byte; an empty box keeps the old one.
                try {
                    this.playerNumber = (byte) Integer.parseInt(numberBox.getString());
                } catch (NumberFormatException ex) {
                }
                savePlayer();
                showPlayerCard();
            } else if (screenState == SCREEN_AVATAR_PICK) {
                playerAvatar = avatarSel;
                savePlayer();
                showPlayerCard();
            } else if (screenState == SCREEN_SMS) {
                try {
                    // Sends the user's player, with its key in the money field, to the entered
                    // number as an SMS.
                    Connection conn = new Connection("SMS:" + midletRef.phoneNumberBox.getString() + ":" + midletRef.gameId);
                    conn.send(encodePlayer(true));
                    midlet.setScreenState(HighScoreMidlet.STATE_MENU);
                } catch (Exception ex) {
                    Display.getDisplay(midletRef).setCurrent(new Alert(midlet.getString(14), midlet.getString(230), null, null), this);
                    setCommands(midletRef.menuCommands);
                    showTitle();

                }

            } else if (screenState == SCREEN_SHOE_SHOP) {
                savePlayer();
                showPlayerCard();
            } else if (screenState == SCREEN_RACKET_SHOP) {
                savePlayer();
                showPlayerCard();
            } else if (screenState == SCREEN_RESET) {
                // Confirmed reset: skills, score and money go back to their start values and are
                // saved.
                resetCareer();
                savePlayer();
                Display.getDisplay(midletRef).setCurrent(this);
                showPlayerCard();
            }
        } else if (gameMode == 11) {
            storePlayer(midletRef.pendingData, true);
            midletRef.pendingData = null;
            midletRef.askReplace = false;
            midlet.setScreenState(HighScoreMidlet.STATE_MENU);
        }
    }

    public void handleBack() {
        // Steps one screen back in each flow.
        stopRenderThread();
        clearTextQueue();

        if (gameMode == 6) {
            if (screenState == SCREEN_OPPONENT) {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            } else if (screenState == SCREEN_COURT) {
                screenState = SCREEN_OPPONENT;
                render();
            }
        } else if (gameMode == 7) {
            if (screenState == SCREEN_TOURNAMENT) {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            } else if (screenState == SCREEN_TOURNAMENT_INFO) {
                screenState = SCREEN_TOURNAMENT;
                render();
            }

        } else if (gameMode == 8) {
            if (screenState == SCREEN_COURT) {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            }
        } else if (gameMode == 5) {
            // Leaving a shop reloads the saved player, dropping the unsaved choice.
            if (screenState == SCREEN_SHOE_SHOP) {
                loadPlayer();
            } else if (screenState == SCREEN_RACKET_SHOP) {
                loadPlayer();
            }
            if (screenState == 0) {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            } else {
                Display.getDisplay(midletRef).setCurrent(this);
                showPlayerCard();
            }
        } else if (gameMode == 10) {
            midlet.setScreenState(HighScoreMidlet.STATE_MENU);
        } else if (gameMode == 11) {
            // Back on the "replace?" form keeps the stored player.
            midletRef.pendingData = null;
            midletRef.askReplace = false;
            midlet.setScreenState(HighScoreMidlet.STATE_MENU);
        }

        // Leaving a match finishes it; after a paid prize the game thread opens the high-score
        // list instead of the menu.
        if (screenState == SCREEN_GAME || screenState == SCREEN_GAME_OVER) {
            finishGame();
            screenState = 0;
            if (!hasWon) {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            }
        }
        if (gameMode == 3) {

            midletRef.setScreenState(HighScoreMidlet.STATE_MENU);
        }

    }

    public int getScore() {
        return score;
    }

    public void showHelp() {
        Display.getDisplay(midletRef).setCurrent(new Alert(midlet.getString(2), midlet.getString(200), null, null));
    }

    public void showTitle() {
        clearTextQueue();

        backBuffer.getGraphics().drawImage(titleImage, 0, 0, 0);
        gameMode = 1;
        screenState = 0;
        // Dropping the text boxes makes the next edit start from current values.
        numberBox = null;
        nameBox = null;
        render();
    }

    public void deleteSave() {
        try {
            RecordStore.deleteRecordStore("sg");
        } catch (Exception ignored) {
        }
    }

    public void saveGame() {
        // Record layout, read back by loadGame in the same order: mode, court, opponent, server,
        // side, tiebreak, saved server; then for each player points, sets won, setIndex and five
        // set scores; then three tournament bytes in mode 7. setIndex is written twice with the
        // same value.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream daos = new DataOutputStream(baos);
            daos.writeByte(gameMode);
            daos.writeByte(courtType);
            daos.writeByte(opponentCode);
            daos.writeByte(serverIndex);
            daos.writeByte(servingSide);
            daos.writeByte(tieBreak ? 1 : 0);
            daos.writeByte(savedServer);
            for (int i = 0; i < 2; i++) {
                daos.writeByte(pointCount[i]);
                daos.writeByte(setsWon[i]);
                daos.writeByte(setIndex);
                for (int e = 0; e < 5; e++) {
                    daos.writeByte(setScores[e][i]);
                }
            }
            if (gameMode == 7) {
                daos.writeByte(tournamentIndex);
                daos.writeByte(roundIndex);
                daos.writeByte(spareByte);
            }

            RecordStore rs = RecordStore.openRecordStore("sg", true);
            byte[] data = baos.toByteArray();
            // Keeps one record: the first save adds it and later saves overwrite the one with the
            // highest ID.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public void loadGame() {
        // With no save every field stays as it is; a read error stops midway, keeping the fields
        // read so far.
        try {
            RecordStore rs = RecordStore.openRecordStore("sg", true);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            rs.closeRecordStore();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            gameMode = dis.readByte();
            courtType = dis.readByte();
            opponentCode = dis.readByte();
            // Restores the opponent's skills, drawing its card into backBuffer on the way.
            drawPlayerCard(opponentCode);
            serverIndex = dis.readByte();
            servingSide = dis.readByte();
            tieBreak = dis.readByte() == 1;
            savedServer = dis.readByte();
            for (int i = 0; i < 2; i++) {
                pointCount[i] = dis.readByte();
                setsWon[i] = dis.readByte();
                setIndex = dis.readByte();
                for (int e = 0; e < 5; e++) {
                    setScores[e][i] = dis.readByte();

                }
            }
            // A practice counts points without ever ending a game, and drawScore indexes
            // scoreValues with them, so it resumes at 0-0.
            if (gameMode == 8) {
                pointCount = new byte[2];
            }
            if (gameMode == 7) {
                tournamentIndex = dis.readByte();
                roundIndex = dis.readByte();
                spareByte = dis.readByte();
            }
        } catch (Exception ex) {
        }
    }

    public boolean hasSave() {
        // Opening with create set turns a missing store into an empty one, reported as no save.
        try {
            RecordStore rs = RecordStore.openRecordStore("sg", true);
            boolean saved = rs.getNumRecords() > 0;
            rs.closeRecordStore();
            return saved;
        } catch (Exception ignored) {
        }
        return false;
    }


    public boolean loadPlayer() {
        // Copies every field of the stored player; returns false when none is stored or it cannot
        // be parsed.
        byte[] data = midlet.getRecord(RES_PLAYER);
        if (data == null) {
            return false;
        }
        try {
            Message msg = new Message(data);
            playerAvatar = msg.avatar;
            playerNumber = msg.number;
            serveSkill = msg.serveSkill;
            returnSkill = msg.returnSkill;
            powerSkill = msg.powerSkill;
            racketType = msg.racket;
            shoeType = msg.shoe;
            score = msg.score;
            money = msg.money;
            playerName = msg.name;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public byte[] encodePlayer(boolean generateKey) {
        // With generateKey the money field carries the hash of the com.siemens.IMEI property
        // instead, the key that storePlayer compares to find an already stored sender.
        Message msg = new Message();
        msg.name = playerName;
        msg.avatar = playerAvatar;
        msg.number = playerNumber;
        msg.serveSkill = serveSkill;
        msg.returnSkill = returnSkill;
        msg.powerSkill = powerSkill;
        msg.racket = racketType;
        msg.shoe = shoeType;
        msg.score = score;
        msg.money = money;
        if (generateKey) {
            msg.money = System.getProperty("com.siemens.IMEI").hashCode();
        }
        return msg.toBytes();
    }

    public void savePlayer() {
        midlet.putRecord(RES_PLAYER, encodePlayer(false), false);
    }


    public void loadPlayerList() {
        // Rebuilds playerRecords from every record of the Players store, in enumeration order,
        // each with its record ID.
        try {
            RecordStore rs = RecordStore.openRecordStore("Players", true);
            int num = rs.getNumRecords();
            playerRecords = new Message[num];
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            for (int i = 0; i < num; i++) {
                int recordId = records.nextRecordId();
                byte[] data = rs.getRecord(recordId);
                playerRecords[i] = new Message(data);
                // storePlayer needs the record ID to overwrite an existing entry.
                playerRecords[i].recordId = recordId;
            }
            records.destroy();
            rs.closeRecordStore();

        } catch (Exception ex) {
        }
    }

    public boolean storePlayer(byte[] data, boolean add) {
        try {
            Message msg = new Message(data);
            // Received players carry the sender's key in money (see encodePlayer). Without add, a
            // player whose key is already stored is refused. With add, that entry is replaced in place.
            if (!add) {
                for (int i = 0; i < playerRecords.length; i++) {
                    if (playerRecords[i].money == msg.money) {
                        return false;
                    }
                }
            }
            RecordStore rs = RecordStore.openRecordStore("Players", true);
            if (add) {
                for (int i = 0; i < playerRecords.length; i++) {
                    if (playerRecords[i].money == msg.money) {
                        rs.setRecord(playerRecords[i].recordId, data, 0, data.length);
                        msg.recordId = playerRecords[i].recordId;
                        playerRecords[i] = msg;
                        rs.closeRecordStore();
                        return true;
                    }
                }
            }
            // A new key: the record is added and the array grows by one, so opponentCode -7 ×
            // length now reaches it.
            msg.recordId = rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();

            Message[] newRecords = new Message[this.playerRecords.length + 1];
            for (int i = 0; i < this.playerRecords.length; i++) {
                newRecords[i] = this.playerRecords[i];
            }
            newRecords[newRecords.length - 1] = msg;
            this.playerRecords = newRecords;

        } catch (Exception ex) {
            return false;
        }
        return true;

    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Draws in color 0xFF inside a 1-pixel outline of -1, which Graphics.setColor takes as
        // white because it ignores the top byte.
        drawTextWithColor(g, s, x, y, anchor, -1, 0xFF);
    }


    public void drawTextWithColor(Graphics g, String text, int x, int y, int anchor, int bgcolor, int color) {
        // Texts wider than the screen are queued as TextItems with the current font instead of
        // drawn, and needsRender makes render start the animation thread; x is not passed on for
        // them.
        int ww = g.getFont().stringWidth(text);
        if (ww > this.getWidth()) {
            textQueue.addElement(new TextItem(text, y, anchor, bgcolor, color,
                    g.getFont()));
            needsRender = true;
        } else {
            drawOutlinedText(g, text, x, y, anchor, bgcolor, color);
        }
    }

    public void drawOutlinedText(Graphics g, String text, int x, int y,
                                 int anchor, int bgcolor, int color) {
        // Four copies shifted by one pixel in bgcolor form the outline, then the text in color
        // goes on top.
        g.setColor(bgcolor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void showPlayerCard() {
        try {
            // Shows the user's card on this canvas and sets mode 5 with screenState 0, which
            // handleBack reads as leaving to the menu.
            Display.getDisplay(midletRef).setCurrent(this);
            backBuffer.getGraphics();
            drawPlayerInfo(playerAvatar, playerName, playerNumber, serveSkill, returnSkill, powerSkill, score);

            gameMode = 5;
            screenState = 0;
            setCommands(midletRef.listCommands);
        } catch (Exception ignored) {
        }

    }

    public void startScoreboard() {
        gameMode = 3;
        // The scoreboard runs in its own thread through run.
        scoreboardThread = new Thread(this);
        scoreboardThread.start();
    }

    public void setCommands(Command[] newCommands) {
        // Null entries are skipped in both lists; the midlet stays the command listener.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] == null) {
                    continue;
                }
                this.removeCommand(commands[i]);
            }
        }
        commands = newCommands;
        for (int i = 0; i < newCommands.length; i++) {
            if (newCommands[i] == null) {
                continue;
            }
            this.addCommand(newCommands[i]);
        }
        this.setCommandListener(midletRef);
        this.repaint();

    }

    public void setPlayerAnim(int player, int anim) {
        // Updates moveFlags and animState for a request. A horizontal run replaces the horizontal
        // bits, keeps the vertical ones and takes over the animation; a vertical run shows only
        // when no horizontal bit is set. 12 releases the horizontal axis and 13 the vertical one,
        // showing whichever run remains: running right (flags 4) then up gives flags 6 with the
        // right animation, and 12 then leaves flags 2 and the up animation.
        if (anim == animState[player]) {
            return;
        }
        // Swings and the serve (5 and above) finish before anything else can be set.
        if (animState[player] >= 5) {
            return;
        }
        if (anim == ANIM_RUN_RIGHT) {
            moveFlags[player] = (byte) ((moveFlags[player] & 0x03) + BIT_4);
            animState[player] = anim;
        } else if (anim == ANIM_RUN_LEFT) {
            moveFlags[player] = (byte) ((moveFlags[player] & 0x03) + BIT_8);
            animState[player] = anim;
        } else if (anim == ANIM_RUN_UP) {
            moveFlags[player] = (byte) ((moveFlags[player] & 0xc) + BIT_2);
            if ((moveFlags[player] & 0xc) == 0) {
                animState[player] = anim;
            }
        } else if (anim == ANIM_RUN_DOWN) {
            moveFlags[player] = (byte) ((moveFlags[player] & 0xc) + BIT_1);
            if ((moveFlags[player] & 0xc) == 0) {
                animState[player] = anim;
            }
        } else if (anim == 12) {
            moveFlags[player] = (byte) (moveFlags[player] & 0x3);
            if (moveFlags[player] == 0) {
                animState[player] = ANIM_STAND;
            } else if (moveFlags[player] == 2) {
                animState[player] = ANIM_RUN_UP;
            } else {
                animState[player] = ANIM_RUN_DOWN;
            }
        } else if (anim == 13) {
            moveFlags[player] = (byte) (moveFlags[player] & 0xc);
            if (moveFlags[player] == 0) {
                animState[player] = ANIM_STAND;
            } else if (moveFlags[player] == BIT_8) {
                animState[player] = ANIM_RUN_LEFT;
            } else {
                animState[player] = ANIM_RUN_RIGHT;
            }
        } else if (anim == ANIM_STAND) {
            // Standing clears all movement.
            moveFlags[player] = 0;
            animState[player] = anim;
        } else {
            animState[player] = anim;
        }
        // Releasing a direction (12, 13) sets the animation of the moves that remain.
        if (animState[player] == anim || anim == 12 || anim == 13) {
            needsSeq[player] = true;
        }
    }

    public void setAnimIfState(int player, int setAnim, int ifAnim, int otherwise) {
        // Unless already in otherwise, switches to setAnim when the current animation is ifAnim
        // and to otherwise in every other case.
        if (animState[player] == otherwise) {
            return;
        }
        if (ifAnim == animState[player]) {
            setPlayerAnim(player, setAnim);
        } else {
            setPlayerAnim(player, otherwise);
        }
    }


    public void keyPressed(int keyCode) {
        System.out.println("keypressed" + keyCode);
        // Any key unpauses.
        paused = false;
        int act = getGameAction(keyCode);
        if (screenState == SCREEN_GAME) {
            // Aim keys: left and right move targetX in steps of 1000 up to ±7000; up and down move
            // targetY in steps of 2000, from 5417 up to 15417 or down to 1417. The corner number
            // keys move both axes at once.
            if (phaseFlag > 0 || !manualControl) {
                if ((act == LEFT || keyCode == KEY_NUM1 || keyCode == KEY_NUM4 || keyCode == KEY_NUM7) && targetX > -6500) {
                    targetX -= 1000;
                }
                if ((act == RIGHT || keyCode == KEY_NUM3 || keyCode == KEY_NUM6 || keyCode == KEY_NUM9) && targetX < 6500) {
                    targetX += 1000;
                }
                if ((act == UP || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) && targetY < 15167) {
                    targetY += 2 * 1000;
                }
                if ((act == DOWN || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9) && targetY > 2 * 1000) {
                    targetY -= 2 * 1000;
                }
            }
            // Number keys 2, 4, 6 and 8 also steer; the held direction is read only by the manual
            // steering in the game loop.
            if (keyCode == KEY_NUM4) {
                act = LEFT;
            }
            if (keyCode == KEY_NUM6) {
                act = RIGHT;
            }
            if (keyCode == KEY_NUM8) {
                act = DOWN;
            }
            if (keyCode == KEY_NUM2) {
                act = UP;
            }
            if (act == DOWN) {
                verticalKey = 6;
            }
            if (act == UP) {
                verticalKey = 1;
            }
            if (act == LEFT) {
                horizontalKey = 2;
            }
            if (act == RIGHT) {
                horizontalKey = 5;
            }
            // Key code -1 or 5 requests a hit.
            if (keyCode == -1 || keyCode == KEY_NUM5) {
                hitRequest = 1;
            }
        } else if (screenState == SCREEN_OPPONENT) {
            // Cycles opponents in steps of 7. Forward, built-ins run 0, 7, … 42, then 1, 8, …, and
            // after 41 comes 48, which wraps to 0 and so to the stored players, from -7 × length
            // up to -7 and back to 0; with two stored players: 41, -14, -7, 0.
            if (act == DOWN || act == RIGHT) {
                opponentCode += 7;
                if (opponentCode > 47) {
                    opponentCode -= 48;
                    if (opponentCode == 0) {
                        opponentCode = (byte) (-7 * playerRecords.length);
                    }
                }
                render();
            } else if (act == UP || act == LEFT) {
                // Backward, a built-in code below 0 wraps by adding 48, and stepping past the last
                // stored player goes to 41.
                opponentCode -= 7;
                if (opponentCode < 0) {
                    if (-opponentCode % 7 != 0) {
                        opponentCode += 48;
                    } else {
                        if (opponentCode < -7 * playerRecords.length) {
                            opponentCode = 41;
                        }
                    }
                }

                render();
            }
        } else if (screenState == SCREEN_COURT) {
            if (act == DOWN || act == RIGHT) {
                courtType++;
                if (courtType > 2) {
                    courtType = 0;
                }
                render();
            } else if (act == UP || act == LEFT) {
                courtType--;
                if (courtType < 0) {
                    courtType = 2;
                }
                render();
            }
        } else if (screenState == SCREEN_TOURNAMENT) {
            if (act == DOWN || act == RIGHT) {
                tournamentIndex++;
                if (tournamentIndex >= tournamentNames.length) {
                    tournamentIndex = 0;
                }
                render();
            } else if (act == UP || act == LEFT) {
                tournamentIndex--;
                if (tournamentIndex < 0) {
                    tournamentIndex = (byte) (tournamentNames.length - 1);
                }
                render();
            }
        } else if (screenState == SCREEN_AVATAR_PICK) {
            if (act == DOWN || act == RIGHT) {
                // Avatars step by 7 over 0 to 47, wrapping to 0 past 47 and to 47 below 0.
                avatarSel += 7;
                if (avatarSel > 47) {
                    avatarSel = 0;
                }
                render();
            } else if (act == UP || act == LEFT) {
                avatarSel -= 7;
                if (avatarSel < 0) {
                    avatarSel = 47;
                }
                render();
            }
        } else if (screenState == SCREEN_RACKET_SHOP) {
            if (act == DOWN || act == RIGHT) {
                racketType++;
                if (racketType > 2) {
                    racketType = 0;
                }
                render();
            } else if (act == UP || act == LEFT) {
                racketType--;
                if (racketType < 0) {
                    racketType = 2;
                }
                render();
            }
        } else if (screenState == SCREEN_SHOE_SHOP) {
            if (act == DOWN || act == RIGHT) {
                shoeType++;
                if (shoeType > 2) {
                    shoeType = 0;
                }
                render();
            } else if (act == UP || act == LEFT) {
                shoeType--;
                if (shoeType < 0) {
                    shoeType = 2;
                }
                render();
            }
        } else if (screenState == SCREEN_GAME_OVER) {
            // Any key leaves the result. A won tournament match other than the final moves on to
            // the next round after finishGame has trained and saved; a loss has set roundIndex to
            // 0 and goes to the menu.
            resetRound();

            if (gameMode == 7 && roundIndex < roundCounts[tournamentIndex] && roundIndex > 0) {
                finishGame();
                roundIndex++;
                opponentCode = pickOpponent(roundIndex);
                screenState = SCREEN_TOURNAMENT_INFO;
                setCommands(midletRef.submitCommands);
                render();
            } else {
                midlet.setScreenState(HighScoreMidlet.STATE_MENU);
            }
        }
    }

    // Picks a random opponent for the given round whose lowest bit matches the player's.
    byte pickOpponent(int round) {
        // Adding 7 flips bit 0, so the code returned always has the same bit 0 as playerAvatar. The
        // round sets code mod 7, so later rounds give stronger opponents; for example, round 3
        // with draw 2 gives 16, or 23 for an odd playerAvatar. Codes wrap at 48, the number of
        // built-in players, so round 7 with draw 6 gives 0.
        int code = (HighScoreMidlet.nextRandom(7) * 7) + (round - 1);
        if ((playerAvatar & 0x1) != (code & 0x1)) {
            code = (code + 7) % 48;
        }
        return (byte) (code % 48);
    }

    public void keyReleased(int keyCode) {
        // Clears both held directions, whichever key was released.
        horizontalKey = 0;
        verticalKey = 0;
    }

    public void openShoeShop() {
        screenState = SCREEN_SHOE_SHOP;
        setCommands(midletRef.submitCommands);
        render();
    }

    public void openRacketShop() {
        screenState = SCREEN_RACKET_SHOP;
        setCommands(midletRef.submitCommands);
        render();
    }

    public void openNameInput() {
        screenState = SCREEN_NAME_INPUT;
        if (nameBox == null) {
            // Created once until showTitle drops it, holding the current name and at most 12
            // characters.
            nameBox = new TextBox(midlet.getString(215), playerName, 12, TextField.ANY);
            nameBox.addCommand(midletRef.submitCommand);
            nameBox.addCommand(midletRef.backCommand);
            nameBox.setCommandListener(midletRef);
        }
        Display.getDisplay(midlet).setCurrent(nameBox);
    }

    public void openNumberInput() {
        screenState = SCREEN_NUMBER_INPUT;
        if (numberBox == null) {
            // At most two digits; handleSelect stores the value as a byte.
            numberBox = new TextBox(midlet.getString(217), "" + playerNumber, 2, TextField.NUMERIC);
            numberBox.addCommand(midletRef.submitCommand);
            numberBox.addCommand(midletRef.backCommand);
            numberBox.setCommandListener(midletRef);
        }
        Display.getDisplay(midlet).setCurrent(numberBox);
    }

    public void openAvatarPicker() {
        screenState = SCREEN_AVATAR_PICK;
        avatarSel = playerAvatar;
        setCommands(midletRef.submitCommands);
        render();
    }

    public void resetCareer() {
        powerSkill = 1;
        score = 0;
        serveSkill = 1;
        money = 0;
        returnSkill = 1;
    }

    public void openResetForm() {
        // Confirmation form; its submit reaches handleSelect with SCREEN_RESET.
        screenState = SCREEN_RESET;

        Form form = new Form(midlet.getString(260));
        form.addCommand(midletRef.backCommand);
        form.addCommand(midletRef.submitCommand);
        form.setCommandListener(midletRef);
        Display.getDisplay(midletRef).setCurrent(form);
    }

    public void hideNotify() {
        // Leaving the display pauses the physics; any key or showNotify resumes them.
        paused = true;
    }

    public void showNotify() {
        paused = false;
    }

    void queueGameSounds() {
        // Announces the score after a point: nothing at 0-0, which includes the reset after a
        // game, or in a tiebreak; from 3-3 on, deuce or advantage; otherwise the server's score
        // and then either sound 19 on a tie or the receiver's score. Server 2 and receiver 1 play
        // sounds 8 and 7; 1-1 plays 7 and 19.
        if (pointCount[0] == 0 && pointCount[1] == 0) {
            return;
        }
        if (!tieBreak) {
            if (pointCount[0] >= 3 && pointCount[1] >= 3) {
                if (pointCount[0] == pointCount[1]) {
                    queueSound(SOUND_DEUCE, 800);
                } else {
                    queueSound(SOUND_ADVANTAGE, 1000);
                }
            } else {
                queueSound(pointCount[serverIndex] + SOUND_SCORE_0, 700);
                if (pointCount[0] == pointCount[1]) {
                    queueSound(19, 800);
                } else {
                    queueSound(pointCount[(serverIndex ^ 1)] + SOUND_SCORE_0, 800);
                }
            }
        }
    }
}
