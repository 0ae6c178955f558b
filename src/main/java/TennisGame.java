/*
 * Runs a tennis game on a Canvas. It loads images and sounds, draws menu, profile and match
 * screens into an off-screen back buffer, and simulates the ball and both players in integer court
 * units on a game thread. One Runnable serves four threads, and run() picks each thread's loop by
 * comparing the current thread with gameThread, renderThread, soundThread and textThread, so
 * setting one of those fields to null ends its loop. Key handlers, fireAction and backAction move
 * between screens by setting gameMode and screenState and then calling drawScreen, which redraws
 * from those two fields. Match scores, the player's profile and received opponent profiles are
 * stored as byte records, sounds play from a delayed queue drained by runSounds, and a small GIF
 * decoder turns a resource into an array of 4444 pixels.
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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TennisGame extends Canvas implements Runnable {

    NicknameMidlet midlet;
    /**
     * BIT_MASKS[n] equals (1 << n) - 1 for n from 0 to 12, so readCode can keep the low codeSize
     * bits; 12 is also the largest code size decodeGif grows to.
     */
    static final int[] BIT_MASKS = {0,1,3,7,15,31,63,127,255,511,1023,2047,4095};
    /**
     * Decoder state shared by decodeGif and readCode. Because it is static, only one decode can be
     * in progress at a time, on any thread.
     */
    static int codeSize, clearCode, endCode, baseCode, maxCode, nextFree, blockRemaining, bitCount;
    /**
     * Holds one GIF data sub-block. The length byte that readCode reads is at most 255, so 257
     * bytes are enough.
     */
    static byte[] blockBuf = new byte[257];
    /**
     * The LZW table and the output stack. decodeGif allocates them at the start of each decode and
     * sets them to null at the end.
     */
    static byte[] stack, suffixes;
    static short[] prefixes;
    /**
     * curByte is the byte being consumed, bitBuf collects the bits of the current code, and
     * blockPos is the read index into blockBuf.
     */
    static int curByte, bitBuf, blockPos;
    /**
     * Number of LZW table entries, which is 2 to the power 12, the largest code size.
     */
    static final int MAX_TABLE = 4096;

    /**
     * The game loop in run() lasts while this field names the running thread; endRound sets it to
     * null to stop the loop.
     */
    Thread gameThread = null;
    Thread textThread;
    /**
     * ScrollingText tickers for strings wider than the screen. paint draws them, and
     * stopGameThread empties the list.
     */
    Vector scrollingTexts = new Vector();
    Command[] commands;

    Image titleImage;
    Image backBuffer;
    Image background;
    Image scoreboardImage;
    Image courtSource;
    Image loadingLeft;
    Image loadingRight;
    Image tournamentImage;
    Image digitsImage;
    Image courtBuffer;
    Image sideBanner;

    int spareA, spareB;

    /**
     * Selects the flow that drawScreen, fireAction and backAction follow: 1 title, 3 scrolling
     * score list, 5 profile editing, 6 single match, 7 tournament, 8 served-ball practice with one
     * player, and 10 or 11 for the screens that only return to the midlet.
     */
    int gameMode;
    /**
     * Screen within the flow: 0 root, 101 tournament pick, 102 opponent pick, 103 court pick, 104
     * round intro, 105 match in play, 106 profile send, 107 shoes, 108 racket, 109 name, 110 PIN,
     * 111 look, 112 match result, 113 profile reset.
     */
    int screenState;
    /**
     * Court 0 to 2. It selects the court image, courtSpeed for bounce height and movement, and the
     * intro labels.
     */
    int courtIndex;
    /**
     * Index into the ten tournament tables; keyPressed wraps it at both ends.
     */
    byte courtChoice;
    /**
     * Tournament round, counted from 1 up to tournamentRounds[courtChoice]; a lost tournament
     * match sets it back to 0.
     */
    byte roundNumber;
    /**
     * Only stored with a tournament save and restored from it.
     */
    byte extraFlag;
    boolean spritesAdded;

    /**
     * Set by drawTextLayered when it adds a ticker. drawScreen then starts the ticker thread after
     * its repaint and clears the flag.
     */
    boolean textRefresh = false;

    /**
     * Zero or more selects one of the 48 built-in opponents; a negative multiple of 7 selects
     * stored profile -index / 7 - 1 (see showMatchStart).
     */
    byte opponentIndex;
    byte spareByte;
    /**
     * Opponent stats set by showMatchStart. run() uses them for the opponent's reach and
     * acceleration, and the return code uses them for aim and shot speed.
     */
    byte opponentPower;
    byte opponentConsistency;
    byte opponentLevel;
    byte opponentShoe;
    byte opponentRacket;

    static final int TYPE_A = 1;
    static final int TYPE_B = 2;
    static final int TYPE_C = 3;

    /**
     * Keys for the midlet's byte settings; the player's own profile is kept under
     * PROFILE_RECORD_KEY.
     */
    static final int PROFILE_RECORD_KEY = 65281;
    static final int SETTINGS_KEY = 65282;

    static final byte FLAG_1 = 1;
    static final byte FLAG_2 = 2;
    static final byte FLAG_4 = 4;
    static final byte FLAG_8 = 8;
    static final byte FLAG_MASK = 7;
    static final int SIG_G = 71;
    static final int VALUE_101 = 101;

    static final int VALUE_44 = 44;
    static final int START_X = 5000;
    static final int BALL_MAX_Y = 10834;
    static final int HIT_TOLERANCE_X = 3751;

    static final int STEP_1 = 1, STEP_2 = 2, STEP_3 = 3, STEP_4 = 4, STEP_0 = 0, STEP_5 = 5;
    static final int STEP_6 = 6, STEP_7 = 7, STEP_8 = 8, STEP_12 = 12, STEP_13 = 13;
    static final int STEP_12B = 12, STEP_15 = 15;

    /**
     * Minimum ball height when the ball crosses the net in checkNet. resetRound also uses it as
     * the ball's starting height.
     */
    static final int SPEED_BASE = 1660;
    static final int COLOR_RED = 0xff0000;
    /**
     * Subtracted from the vertical ball velocity once per frame; aimShot uses the same value when
     * it solves for the flight time.
     */
    static final int GRAVITY = 81;

    /**
     * Frame sequences for the player sprites, indexed by playerState 0 to 8. States 5 and higher
     * are one-shot: the game loop sets the state back to 0 when the sequence returns to frame 0.
     */
    static final int[][] ANIM_SEQUENCES = {
        {0,1,2,3}, {5,4}, {4,5}, {16,17}, {18,19}, {6,7,8,9,10}, {11,12,13,14,15},
        {20,21,22,23}, {24,25,26,27}
    };

    /**
     * Per player: the Y offset equals the sprite frame height (22 and 16), so the sprite's bottom
     * edge sits on the projected foot point. Half of the X offset centres the sprite horizontally.
     */
    static final byte[] SPRITE_Y_OFFSET = {22, 16};
    static final byte[] SPRITE_X_OFFSET = {20, 16};

    /**
     * Serving x position, indexed by p ^ serveSide. With serveSide 0, player 0 walks to x 2500 and
     * player 1 to x -2500, and each point swaps them.
     */
    static final int[] SIDE_LIMIT = {2500, -2500};
    /**
     * Home depth of each player: player 0 plays at negative y, player 1 at positive y, and the net
     * is at y 0.
     */
    static final int[] NET_LIMIT = {-10834, 10834};

    /**
     * Per-player depth clamps applied while moving: player 0 stays within -13000 to -500, player 1
     * within 500 to 13000.
     */
    static final int[] TOP_LIMIT = {-500, 13000};
    static final int[] BOTTOM_LIMIT = {-13000, 500};

    /**
     * Maps a point count in gamesWon to the number shown on the scoreboard; drawScore shows the
     * value 50 with glyphs 10 and 11 instead of digits.
     */
    static final byte[] scoreValues = {0, 15, 30, 40, 50, 60};
    byte shotFlags;
    /**
     * A number edited in the PIN box (at most two digits). showMatchStart and drawPlayerCard show
     * it under the same label.
     */
    byte pin;
    /**
     * level, consistency and power each start at 1. endRound raises them from coins and caps them
     * at 50.
     */
    byte level = 1;
    byte consistency = 1;
    byte power = 1;
    byte racketIndex;
    byte shoeIndex;
    /**
     * Prize money collected over tournaments; getCoins returns this value.
     */
    int totalMoney;
    /**
     * Training points earned during matches (one per lucky won point, ten per won match). endRound
     * turns them into stat gains. They are saved in the profile's profileKey field.
     */
    int coins;
    String nickname = null;
    NicknameMidlet midletRef;

    LayerManager layerManager;
    Image loadProfile;
    Image courtRightImage;
    Image[][] bodyShirt;
    Image[][] bodyHead;
    Image[][] bodyArms;
    Image[][] playerImages;

    Sprite[] playerSprites = new Sprite[2];
    Sprite courtSprite;
    Sprite targetSprite;
    Sprite shadowSprite;
    Sprite netSprite;
    Sprite ballSprite;
    Sprite loserSprite;
    Sprite winnerSprite;

    String[] tournamentNames = {"US Open", "Australien Open", "French Open", "Wimbledon",
        "Masters Indian Wells", "Masters Hamburg", "Masters Paris", "Masters Monte Carlo",
        "ATP Quebec", "ATP Key Biscaine"};
    /**
     * Prize in thousands, as the " K$" label shows; showResult pays tournamentPrizes * 1000 / 2.
     */
    int[] tournamentPrizes = {5500, 3290, 5450, 5550, 2950, 2828, 2828, 2828, 2450, 2450};
    /**
     * Court index for each tournament; fireAction copies it into courtIndex when the tournament
     * starts.
     */
    byte[] tournamentFieldIndex = {2, 2, 0, 1, 2, 0, 2, 0, 2, 0};
    /**
     * Number of rounds; winning round tournamentRounds[courtChoice] wins the tournament.
     */
    byte[] tournamentRounds = {7, 7, 7, 7, 6, 6, 6, 6, 7, 7};

    /**
     * Player positions in court units: x runs across the court, y along it.
     */
    int[] playerX = new int[2];
    int[] playerY = new int[2];
    int screenX, screenY;
    /**
     * Per-frame ball velocity. The game loop never leaves a component at 0, because updateBall,
     * checkNet and aiReturn divide by these values.
     */
    int ballVX, ballVY, ballVz;
    /**
     * Ball position: ballZ is the height, and a value below 0 means the ball has reached the
     * ground.
     */
    int ballX, ballY, ballZ;
    /**
     * Where the last shot will land, moved one frame further by aimShot. The chasing player heads
     * for this point before the bounce.
     */
    int shotTargetX;
    int spareInt;
    int spareFor;
    int spareIf;
    /**
     * Indexed by the player who must reach the ball, which is the shooter's opponent.
     */
    int[] shotTargetY = new int[2];
    /**
     * Bounces since the last hit on each side of the net (index 0 is negative y). Two bounces on
     * one side end the point.
     */
    int[] bounceCount = new int[2];
    /**
     * Despite the name, this counts points in the current game: 0 to 4 index scoreValues, and a
     * tiebreak counts past 6. onPointScored moves completed games into setScores.
     */
    byte[] gamesWon;
    /**
     * Games per set for up to five sets, as setScores[set][player].
     */
    byte[][] setScores;
    byte[] setsWon;
    boolean[] playerDone = new boolean[2];
    /**
     * Animation and movement state per player, always changed through setPlayerState: 0 idle, 1 to
     * 4 running, 5 and 6 strokes, 7 serve toss.
     */
    int[] playerState;
    /**
     * Toggled by every press of the hit key. In keyPressed, a nonzero value enables aiming even
     * when spinHeld is set.
     */
    int aimFlag;
    int frameCount;
    /**
     * server is the player who serves. serveSide alternates with every point and picks the service
     * half for the serve target and the serving position.
     */
    int serveSide, server;
    /**
     * Projection constants that loadAssets sets once; toScreenX, toScreenY and toScreenYFar map
     * court units to pixels with them.
     */
    int courtScaleA, courtScaleB;
    int projectionScaleX, projectionScaleY;
    int centerX, horizonY;
    /**
     * Direction keys currently held: 1 or 6 for depth, 2 or 5 sideways, 0 after a release.
     */
    int verticalKey;
    int horizontalKey;
    /**
     * Set by the hit key in keyPressed; the game loop handles it once per frame and clears it.
     */
    int hitFlag;
    /**
     * The player due to play the ball next. A serve or return flips it, and updateBall uses it to
     * decide who wins a bounce.
     */
    int hitter;

    /**
     * Serve phase per player: 1 waiting to toss, 2 ball tossed, 3 serve in flight, 0 rally. The
     * sum of both entries tells updateBall and the movement code which phase is running.
     */
    byte[] pointState = new byte[2];
    /**
     * Frame countdown per player. -1 means idle; reaching 0 triggers the toss, the serve or the
     * return check in the game loop.
     */
    byte[] aiCooldown = new byte[2];
    /**
     * Movement bits for each player: 1 and 2 move along the depth, 4 and 8 move sideways.
     */
    byte[] stateFlags = new byte[2];
    /**
     * Tells the game loop to install ANIM_SEQUENCES[playerState] on the sprite on the next frame.
     */
    boolean[] frameDirty = new boolean[2];

    /**
     * True between points. onPointScored ignores further calls while it is set, and the game loop
     * walks the players back to their serving spots.
     */
    boolean rallyOver;
    /**
     * True while the result screen is shown; the game loop then only sleeps.
     */
    boolean resultActive;

    /**
     * Equipment tables indexed 0 to 2 by racketIndex, shoeIndex or courtIndex; run() combines them
     * into reach and acceleration.
     */
    byte[] racketSpeed = {5, 6, 8};
    /**
     * These values also serve as the hit tolerance: run() copies the player's racket entry and
     * entry 0 for the opponent into reachTolerance.
     */
    byte[] racketPrice = {75, 81, 76};
    int[] racketWeight = {350, 380, 370};
    byte[] shoeGrip = {10, 8, 9};
    byte[] shoeSpeed = {20, 25, 22};
    byte[] courtSpeed = {8, 9, 10};
    byte[] courtNet = {80, 50, 65};

    /**
     * Scales the lateral window for a return: the window is 1000 * tolerance / 81, so 75 gives 925
     * units.
     */
    byte[] reachTolerance = new byte[2];
    byte defaultScore = 55;

    /**
     * Overlay offsets indexed [index & 1][part][bank], where the parts are arms, shirt and head,
     * as drawPlayerCard reads them.
     */
    byte[][][] bodyOffsetX = {
        {{9,11,9},{20,21,20},{0,0,0}},
        {{13,14,14},{24,21,23},{0,0,0}}
    };
    byte[][][] bodyOffsetY = {
        {{24,21,23},{34,35,34},{44,43,43}},
        {{27,29,27},{39,41,37},{48,48,48}}
    };

    TextBox nameBox, pinBox;
    byte selectedIndex = -1;
    byte setIndex;
    byte maxSets = 2;
    byte doubleFaults;
    String message;

    /**
     * Target of the player's shots, changed by keyPressed. ballSprite is drawn at this point, and
     * it goes back to 0, 5417 after each return.
     */
    int aimX, aimY;
    byte selectedLook;
    /**
     * Common factor in the reach and acceleration formulas at the start of the game loop.
     */
    int ballSpeed = 20;
    boolean spinHeld, paused;
    boolean winnerBlink;
    boolean tiebreak;
    Thread renderThread, soundThread;
    boolean renderFlip, prizeWon, soundFlip;

    /**
     * One player per entry of soundFiles; an entry stays null until loadPlayer succeeds for it.
     */
    Player[] players;
    Player currentPlayer;
    int savedServer;

    /**
     * One entry per built-in opponent (48 in all). showMatchStart derives the opponent's stats
     * from it and shows the raw value on the card.
     */
    byte[] ballShotTable = {26,21,28,24,25,25,26,19,32,23,34,22,28,24,33,24,28,26,26,23,24,25,25,27,25,23,25,17,34,22,28,18,27,27,25,27,34,29,32,24,34,29,26,31,30,33,31,24};
    PlayerProfile[] profiles;

    String[] soundFiles;
    /**
     * Loading class per sound: 1 loads in loadAssets, 2 when the game thread starts, 0 on first
     * play.
     */
    byte[] soundTypes;
    int pendingWinner;
    boolean pendingResult;

    /**
     * runSounds subtracts the time since lastTime from soundDelay. A new queue entry starts only
     * when soundDelay is below 0.
     */
    long lastTime = System.currentTimeMillis();
    long soundDelay = 0L;
    /**
     * Parallel queues of sound indexes and the delays in milliseconds that each sound gets before
     * the next one starts.
     */
    Vector pendingSounds = new Vector();
    Vector pendingDelays = new Vector();

    Image scrollBackground;
    Font normalFont, boldFont;
    String[] resultLines;
    /**
     * Pixel offset of the scrolling score list. textScrollLoop wraps it at scrollMax plus the
     * screen height; drawScreen lowers scrollMax to the list height.
     */
    int scrollOffset, scrollMax;
    boolean textFlag = false;

    /**
     * Per-player velocities despite the names: x and y speed, accelerated by accel and limited by
     * reachX and reachY.
     */
    int[] spinXVel;
    int[] spinYVel;

    public void setPaused(boolean paused) {}

    public void onSoundEvent(Sound sound, boolean var) {
        if (midlet.soundOn) {}
    }

    public void playSoundHaptic(int var, int duration) {
        // Passes duration to the vibrator, but only while the midlet's vibration option is on; a
        // failing call is ignored.
        if (midlet.vibrateOn) {
            try { Vibrator.triggerVibrator(duration); } catch (Exception e1) {}
        }
    }

    public void setLight(int var, int var2) {
        // Follows the midlet's light option on every call; the arguments do not change the result.
        if (midlet.lightOn) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    // Reads the next LZW code from the GIF data sub-blocks
    static int readCode(InputStream stream) throws IOException {
        // When no bits remain in curByte, the next byte is needed, and a new sub-block is read
        // first once the current one is used up.
        if (bitCount == 0) {
            if (blockRemaining <= 0) {
                blockPos = 0;
                blockRemaining = stream.read();
                if (blockRemaining > 0) {
                    for (int idx = 0; idx < blockRemaining; idx++)
                        blockBuf[idx] = (byte)stream.read();
                }
            }
            curByte = blockBuf[blockPos++] & 0xFF;
            bitCount = 8;
            blockRemaining--;
        }
        // Moves the unused high bits of curByte down to bit 0. Example: with 7 bits left, curByte
        // >> 1 keeps them.
        bitBuf = curByte >> 8 - bitCount;

        // Appends whole bytes above the bits already held until a full code is present. Example:
        // code size 9 from an empty buffer reads two bytes, returns the low 9 of 16 bits and
        // leaves 7 bits for the next call.
        while (codeSize > bitCount) {
            if (blockRemaining <= 0) {
                blockPos = 0;
                blockRemaining = stream.read();
                if (blockRemaining > 0) {
                    for (int idx = 0; idx < blockRemaining; idx++)
                        blockBuf[idx] = (byte)stream.read();
                }
            }
            curByte = blockBuf[blockPos++] & 0xFF;
            bitBuf |= curByte << bitCount;
            bitCount += 8;
            blockRemaining--;
        }
        // The remaining bits stay in curByte, and the next call shifts them down.
        bitCount -= codeSize;
        return bitBuf & BIT_MASKS[codeSize];
    }

    static int readUInt16LE(InputStream stream) throws IOException {
        // Little-endian: the low byte comes first, so bytes 0x40, 0x01 give 320.
        return stream.read() | stream.read() << 8;
    }

    public static short[] loadShorts(int resId) {
        // Any failure, including a missing resource, yields null instead of an exception.
        try {
            return decodeGif(NicknameMidlet.openResourceStream(resId));
        } catch (Exception e1) {
            return null;
        }
    }

    public static short[] loadShortsResource(Object owner, String path) {
        try {
            return decodeGif(new DataInputStream(owner.getClass().getResourceAsStream(path)));
        } catch (Exception e1) {
            return null;
        }
    }

    // Decodes a GIF into 4444 pixels; the first three entries hold width, height and the transparency flag
    public static short[] decodeGif(InputStream stream) throws Exception {
        int idx = 3;
        byte[] buf = new byte[1028];
        // Reads the 6-byte signature and version and requires the ASCII letters G, I, F.
        stream.read(buf, 0, 6);
        if (buf[0] != 71 || buf[1] != 73 || buf[2] != 70) return null;

        // The 7-byte screen descriptor. The low three bits of its packed byte give the size of the
        // global palette, which is always read: 2 << 7 gives 256 colours.
        stream.read(buf, 0, 7);
        int colorCount = 2 << (buf[4] & 7);
        short[] palette = new short[colorCount];
        for (int k = 0; k < colorCount; k++) {
            // Keeps the top 4 bits of each 8-bit channel and sets alpha to full. Example: RGB 255,
            // 128, 0 becomes 0xFF80.
            palette[k] = (short)(0xF000 | (stream.read() >> 4 << 8) | (stream.read() >> 4 << 4) | (stream.read() >> 4));
        }

        int transparent = 0;
        // 33 introduces an extension, read here as a graphic control block: 12 bytes cover it, the
        // image separator and the image position. The low bit of its flags marks the transparent
        // palette index at offset 5. Without the extension, 4 bytes skip only the position.
        if (stream.read() == 33) {
            stream.read(buf, 0, 12);
            // Alpha 0 makes every pixel of the transparent index fully transparent.
            if ((transparent = buf[2] & 1) > 0) palette[buf[5] & 0xFF] = 0;
        } else {
            stream.read(buf, 0, 4);
        }

        int width = readUInt16LE(stream);
        int height = readUInt16LE(stream);
        // Three header entries precede the pixels in row order.
        short[] pixels = new short[width * height + 3];
        pixels[0] = (short)width;
        pixels[1] = (short)height;
        pixels[2] = transparent != 0 ? (short)1 : (short)0;

        // Reads the image's packed flag byte; the decoder does not use its value further.
        stream.read(buf, 1, 1);
        int minCodeSize = stream.read();
        // Rejects code sizes outside 2 to 9, which makes the caller get null.
        if (minCodeSize < 2 || minCodeSize > 9) return null;

        stack = new byte[MAX_TABLE + 1];
        suffixes = new byte[MAX_TABLE + 1];
        prefixes = new short[MAX_TABLE + 1];
        // Example: minimum size 8 gives clear code 256, end code 257, first free entry 258, 9-bit
        // codes and a limit of 512 before the width grows.
        codeSize = minCodeSize + 1;
        maxCode = 1 << codeSize;
        clearCode = 1 << minCodeSize;
        endCode = clearCode + 1;
        nextFree = baseCode = endCode + 1;
        bitCount = 0;
        blockRemaining = 0;

        int lastChar = 0;
        int prevCode = 0;
        int stackTop = 0;
        int code;
        while ((code = readCode(stream)) != endCode) {
            // A clear code resets the table and the width. Further clear codes are skipped, and
            // the first code after them is written out directly as a palette index.
            if (code == clearCode) {
                codeSize = minCodeSize + 1;
                nextFree = baseCode;
                maxCode = 1 << codeSize;
                int firstCode;
                while ((firstCode = readCode(stream)) == clearCode) {}
                if (firstCode == endCode) break;
                // Stands a code that is not yet in the table for index 0.
                if (firstCode >= nextFree) firstCode = 0;
                lastChar = firstCode;
                prevCode = firstCode;
                pixels[idx++] = palette[firstCode];
            } else {
                int cur = code;
                // A code one past the table is the previous string plus its own first character,
                // so lastChar is pushed first and decoding continues from prevCode.
                if (cur >= nextFree) {
                    cur = prevCode;
                    stack[stackTop++] = (byte)lastChar;
                }
                // Follows prefix links down to a root code, pushing each suffix, so the stack
                // holds the string in reverse order and cur ends as its first character.
                for (; cur >= baseCode; cur = prefixes[cur]) {
                    stack[stackTop++] = suffixes[cur];
                }
                stack[stackTop++] = (byte)cur;

                // Adds the previous string plus the first character of this one. Once the table
                // holds maxCode entries, no more entries are added.
                if (nextFree < maxCode) {
                    lastChar = cur;
                    suffixes[nextFree] = (byte)lastChar;
                    prefixes[nextFree++] = (short)prevCode;
                    prevCode = code;
                }
                // Widens codes by one bit when the table fills, up to 12 bits; for example from 9
                // to 10 bits at 512 entries.
                if (nextFree >= maxCode && codeSize < 12) {
                    maxCode <<= 1;
                    codeSize++;
                }

                // Popping the stack writes the string in its forward order.
                while (stackTop > 0) {
                    pixels[idx++] = palette[stack[--stackTop] & 0xFF];
                }
            }
        }
        stream.close();
        // Releases the tables so the garbage collector can reclaim about 10 KB between decodes.
        stack = null;
        suffixes = null;
        prefixes = null;
        System.gc();
        return pixels;
    }

    public Image loadImage(int resId) {
        byte[] data = NicknameMidlet.readResourceData(resId);
        return Image.createImage(data, 0, data.length);
    }

    public TennisGame(NicknameMidlet midlet) {
        setPaused(false);
        this.midlet = midlet;
        midletRef = midlet;
    }

    public void reset() {
        resetRound();
    }

    public void loadAssets(SplashCanvas splash) {
        try {
            // Profiles load first; showTournamentScreen and the opponent picker index the profiles
            // array.
            loadProfiles();

            // Every screen is drawn into this buffer, and paint copies it to the display.
            backBuffer = Image.createImage(getWidth(), getHeight());
            backBuffer.getGraphics().setFont(Font.getFont(0, 0, 8));

            titleImage = Image.createImage("/_title.png");
            background = Image.createImage("/bg.png");
            splash.setProgress(10);

            scoreboardImage = loadImage(24);
            loadingLeft = loadImage(22);
            loadingRight = loadImage(23);
            digitsImage = loadImage(20);
            splash.setProgress(20);

            loserSprite = new Sprite(loadImage(26));
            winnerSprite = new Sprite(loadImage(28));
            ballSprite = new Sprite(loadImage(19));
            sideBanner = loadImage(21);
            splash.setProgress(30);

            netSprite = new Sprite(loadImage(18));
            // The net sprite is placed once here and never moved.
            netSprite.setPosition(9, 41);

            targetSprite = new Sprite(loadImage(17));
            shadowSprite = new Sprite(loadImage(16));
            splash.setProgress(35);

            // The two player sheets use 20x22 and 16x16 frames, matching SPRITE_X_OFFSET and
            // SPRITE_Y_OFFSET.
            playerSprites[0] = new Sprite(
                    Image.createImage("/_spieler_v.png"), 20, 22);
            splash.setProgress(40);

            playerSprites[1] = new Sprite(
                    Image.createImage("/_spieler_h.png"), 16, 16);
            splash.setProgress(45);

            loadProfile = loadImage(25);
            courtRightImage = loadImage(27);
            splash.setProgress(55);

            loserSprite.setVisible(false);
            winnerSprite.setVisible(false);
            loserSprite.setPosition(0, 0);
            // loserSprite sits in the top-left and winnerSprite in the top-right corner; the game
            // loop flashes them in turns while winnerBlink is set.
            winnerSprite.setPosition(getWidth() - winnerSprite.getWidth(), 0);

            // Positions matter: queueSound and playSoundIndex use these indexes, including 6 +
            // points for the spoken score.
            soundFiles = new String[]{
                "tennis.mid", "shit.mmf", "sground.mmf", "t_won.mid",
                "matchlost.mid", "winner.mid",
                "s0.mmf", "s15.mmf", "s30.mmf", "s40.mmf", "sdeuce.mmf",
                "sadv.mmf", "sapplause.mmf", "sfault.mmf",
                "sout.mmf", "snet.mmf", "sgame.mmf", "sset.mmf",
                "smatch.mmf", "sall.mmf"
            };
            soundTypes = new byte[]{
                0, 1, 1, 0, 0, 0,
                2, 2, 2, 2, 0, 0,
                1, 1, 1, 1, 0, 0, 0, 2
            };

            players = new Player[soundFiles.length];
            // Only sounds of class 1 load now. run() loads class 2 when the game thread starts,
            // and playSoundIndex loads the others when they first play.
            for (int idx = 0; idx < soundFiles.length; idx++) {
                if (soundTypes[idx] == TYPE_A) loadPlayer(idx);
            }

            // Indexed [bank][variant] with bank 0 to 2 and variant 0 or 1. Only the bank 0
            // portraits load here; drawPlayerCard loads the others when first needed.
            playerImages = new Image[3][2];
            bodyArms = new Image[3][2];
            bodyShirt = new Image[3][2];
            bodyHead = new Image[3][2];

            for (int i1 = 0; i1 < 3; i1++) {
                for (int i2 = 0; i2 < 2; i2++) {
                    splash.setProgress(78 + i1 * 4 + i2 * 2);
                    if (i1 == 0) {
                        playerImages[i1][i2] = Image.createImage(
                                "/_player" + i1 + "" + i2 + ".png");
                    }
                    // Resource ids step by 5 per variant and 1 per bank: bank 2, variant 1 gives
                    // arms 87, shirt 103 and head 119.
                    bodyArms[i1][i2] = loadImage(80 + i2 * 5 + i1);
                    bodyShirt[i1][i2] = loadImage(96 + i2 * 5 + i1);
                    bodyHead[i1][i2] = loadImage(112 + i2 * 5 + i1);
                }
            }
            splash.setProgress(95);

            NicknameMidlet.releaseResources();
            layerManager = new LayerManager();

            // Starts with rallyOver set, so the first game loop frames walk both players to their
            // serving spots before resetServe.
            rallyOver = true;
            frameDirty[0] = true;
            frameDirty[1] = true;
            pointState[0] = 1;
            pointState[1] = 0;
            playerState = new int[2];

            // Perspective projection parameters of the court
            courtScaleA = -25188;
            courtScaleB = 53750;
            projectionScaleX = 35 * (courtScaleB + 10834) / 5000;
            projectionScaleY = -2700 / (-100 * courtScaleA / courtScaleB
                    + 100 * (0 + courtScaleA) / (courtScaleB - 10834));
            centerX = 50;
            horizonY = 49 + courtScaleA * projectionScaleY / courtScaleB;

            // A missing or unreadable stored profile leaves the defaults and the name "Noname".
            if (!loadProfileFromStore()) {
                nickname = "Noname";
            }

            ScrollingText.owner = this;
            splash.setProgress(100);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Runs even after a loading failure, so the score arrays exist before any match starts.
        resetRound();
    }

    void loadPlayer(int idx) {
        try {
            // realize and prefetch prepare the sound for a quick start. Any failure leaves the
            // slot null, and playSoundIndex then tries again.
            players[idx] = Manager.createPlayer(soundFiles[idx]);
            players[idx].realize();
            players[idx].prefetch();
            VolumeControl control;
            if ((control = (VolumeControl)((Controllable)players[idx]).getControl("VolumeControl")) != null) {
                control.setLevel(100);
            }
        } catch (Exception e1) {}
    }

    void resetRound() {
        tiebreak = false;
        setIndex = 0;
        // New arrays replace the old scores, so a new match starts at 0:0 with five empty sets.
        gamesWon = new byte[2];
        setScores = new byte[5][2];
        setsWon = new byte[2];

        playerState[0] = 0;
        playerState[1] = 0;
        stateFlags[0] = 0;
        stateFlags[1] = 0;
        playerDone[0] = false;
        playerDone[1] = false;
        resultActive = false;
        message = null;

        server = 0;
        serveSide = 0;
        rallyOver = true;

        targetSprite.setPosition(-4, -4);
        // Both players start at x -5000, just off the net at depth -500 and 500; the rallyOver
        // walk then moves them to their serving spots.
        playerX[0] = -5000;
        playerY[0] = -500;
        playerX[1] = -5000;
        playerY[1] = 500;

        ballX = playerX[0];
        ballY = playerY[0];
        // The ball starts at player 0 at height 1660.
        ballZ = SPEED_BASE;

        targetSprite.setVisible(false);
        shadowSprite.setVisible(false);
    }

    void drawCourt() {
        try {
            // Builds a full-screen image: the court at the bottom and two corner images on top.
            // drawScore later draws the scoreboard into the same image.
            courtBuffer = Image.createImage(getWidth(), getHeight());
            courtSource = Image.createImage("court" + courtIndex + ".png");
            courtBuffer.getGraphics().drawImage(courtSource, 0,
                    getHeight() - courtSource.getHeight(), 0);
            courtBuffer.getGraphics().drawImage(loadProfile, 0, 0, 0);
            courtBuffer.getGraphics().drawImage(courtRightImage,
                    getWidth() - courtRightImage.getWidth(), 0, 0);

            // The previous court sprite is removed before the new one replaces it, so the manager
            // never holds two court images.
            if (courtSprite != null) layerManager.remove(courtSprite);

            courtSprite = new Sprite(courtBuffer);
            courtSource = null;

            if (!spritesAdded) {
                layerManager.append(playerSprites[0]);
                layerManager.append(targetSprite);
                layerManager.append(netSprite);
                layerManager.append(shadowSprite);
                layerManager.append(ballSprite);
                layerManager.append(playerSprites[1]);
                layerManager.append(winnerSprite);
                layerManager.append(loserSprite);
                spritesAdded = false;
            }
            // Appended last, the court gets the highest layer index, which LayerManager paints
            // first, behind every other layer.
            layerManager.append(courtSprite);
        } catch (Exception e1) {}
    }

    public int toScreenX(int x, int depth) {
        // Dividing by courtScaleB + depth pulls far points toward centerX 50. Example: x 3751 at
        // depth 0 gives 50 + 3751 * 452 / 53750 = 81.
        return centerX + x * projectionScaleX / (courtScaleB + depth);
    }

    public int toScreenY(int depth) {
        // Ground-level screen y: larger depth gives a smaller y, higher on the screen.
        return horizonY - courtScaleA * projectionScaleY / (courtScaleB + depth);
    }

    public int toScreenYFar(int depth, int y) {
        // Adds the ball height to courtScaleA. Example: height 1660 at depth 0 gives -56 + 98 =
        // 42, seven pixels above the ground point at 49.
        return horizonY - (y + courtScaleA) * projectionScaleY / (courtScaleB + depth);
    }

    void onPointScored(int side) {
        // Only the first call in a rally counts; later calls return until resetServe clears
        // rallyOver.
        if (rallyOver) return;

        rallyOver = true;
        // A point lost by a player whose serve is still in flight is a fault: the first one only
        // restarts the serve, and the second gives the point.
        if (pointState[side ^ 1] == 3) {
            doubleFaults++;
            if (doubleFaults < 2) return;
        }

        // Only player 0's won points can earn a coin. The random draw, taken up to the player's
        // three stats and multiplied by 5, is compared with the opponent's stat total, so a
        // stronger opponent makes the coin more likely.
        if (side == 0 && NicknameMidlet.randomInt(power + consistency + level) * 5
                < opponentPower + opponentLevel + opponentConsistency) {
            coins++;
        }

        doubleFaults = 0;
        gamesWon[side]++;

        // The service half alternates with every point.
        serveSide ^= 1;

        setPlayerState(0, 0);
        setPlayerState(1, 0);

        // In a tiebreak, the serve passes after the first point and then after every two, when the
        // total point count is odd.
        if (tiebreak && (gamesWon[0] + gamesWon[1]) % 2 == 1) {
            server ^= 1;
        }

        // Practice mode counts points but never games or sets.
        if (gameMode == 8) return;

        // A game needs more than 3 points (6 in a tiebreak) and a lead of two. Example: 4:2 wins
        // the game, while 4:3 continues.
        if (gamesWon[side] > (tiebreak ? 6 : 3)) {
            if (gamesWon[side] - gamesWon[side ^ 1] > 1) {
                playSoundHaptic(50, 50);
                winnerBlink = true;
                setScores[setIndex][side]++;
                message = midlet.getString(262);
                queueSound(16, 800);
                serveSide = 0;
                gamesWon[side] = 0;
                gamesWon[side ^ 1] = 0;
                server ^= 1;

                // A set ends at 6 or more games with a two-game lead (6:4, 7:5), or right after a
                // tiebreak game.
                if ((setScores[setIndex][side] > 5 &&
                        setScores[setIndex][side] - setScores[setIndex][side ^ 1] > 1)
                        || tiebreak) {

                    if (tiebreak) {
                        tiebreak = false;
                        // After a tiebreak, the serve passes from the player who served first in
                        // the tiebreak.
                        server = savedServer ^ 1;
                    }
                    message = midlet.getString(263);
                    queueSound(17, 800);
                    setIndex++;
                    setsWon[side]++;

                    // maxSets is the number of sets needed to win, so with 2 the match is best of
                    // three.
                    if (setsWon[side] >= maxSets) {
                        queueSound(18, 800);
                        setWinner(side);
                    }
                }
                else if (setScores[setIndex][0] == 6 &&
                        setScores[setIndex][1] == 6 &&
                        setIndex < maxSets * 2 - 2) {
                    tiebreak = true;
                    savedServer = server;
                }

                queueSound(12, 3000);

                // The score is saved after every completed game, so resumeGame can continue from
                // there.
                writeSave();
            }
            else if (!tiebreak && gamesWon[side] == gamesWon[side ^ 1]) {
                // Deuce: equal scores above 3 drop back to 3:3, so the count stays within
                // scoreValues; a one-point lead shows as 4, drawn as the advantage glyphs.
                gamesWon[side] = 3;
                gamesWon[side ^ 1] = 3;
            }
        }
        queueVoiceLines();
        drawScore();
    }

    void queueVoiceLines() {
        // Nothing is called at 0:0, which includes just after a game.
        if (gamesWon[0] == 0 && gamesWon[1] == 0) return;
        if (!tiebreak) {
            // From 3:3 up, equal scores queue sound 10, otherwise sound 11; in a tiebreak nothing
            // is called.
            if (gamesWon[0] >= 3 && gamesWon[1] >= 3) {
                if (gamesWon[0] == gamesWon[1]) {
                    queueSound(10, 800);
                } else {
                    queueSound(11, 1000);
                }
            } else {
                // The server's score comes first; sounds 6 to 9 match point counts 0 to 3. An
                // equal score adds sound 19 instead of the second number.
                queueSound(gamesWon[server] + 6, 700);
                if (gamesWon[0] == gamesWon[1]) {
                    queueSound(19, 800);
                } else {
                    queueSound(gamesWon[server ^ 1] + 6, 800);
                }
            }
        }
    }

    public void drawScore() {
        // Draws into courtBuffer, which backs the court sprite, so the scoreboard shows on the
        // next layer paint.
        Graphics g = courtBuffer.getGraphics();
        g.drawImage(scoreboardImage, 17, 0, 0);

        if (gameMode == 8) {
            courtBuffer.getGraphics().drawImage(sideBanner, getWidth() / 2, 31, 33);
        }

        // One column 9 pixels wide per set that the match can reach (2 * maxSets - 1 sets), with
        // player 0 at y 0 and player 1 at y 10.
        for (int idx = 0; idx < maxSets * 2 - 1; idx++) {
            drawDigit(g, 21 + idx * 9, 0, setScores[idx][0]);
            drawDigit(g, 21 + idx * 9, 10, setScores[idx][1]);
        }

        // A tiebreak shows raw point counts as two digits; 12 becomes 1 and 2.
        if (tiebreak) {
            drawDigit(g, 75, 0, gamesWon[0] % 10);
            drawDigit(g, 70, 0, gamesWon[0] / 10);
            drawDigit(g, 75, 10, gamesWon[1] % 10);
            drawDigit(g, 70, 10, gamesWon[1] / 10);
        } else {
            if (scoreValues[gamesWon[0]] == 50) {
                drawDigit(g, 70, 0, 10);
                drawDigit(g, 75, 0, 11);
            } else {
                drawDigit(g, 75, 0, scoreValues[gamesWon[0]] % 10);
                drawDigit(g, 70, 0, scoreValues[gamesWon[0]] / 10);
            }
            if (scoreValues[gamesWon[1]] == 50) {
                drawDigit(g, 70, 10, 10);
                drawDigit(g, 75, 10, 11);
            } else {
                drawDigit(g, 75, 10, scoreValues[gamesWon[1]] % 10);
                drawDigit(g, 70, 10, scoreValues[gamesWon[1]] / 10);
            }
        }
    }

    public void drawDigit(Graphics g, int x, int y, int digit) {
        // digitsImage is a vertical strip of 7-pixel glyphs. Shifting it up by digit * 7 behind a
        // 4x7 clip shows a single glyph. The clip stays set on g.
        g.setClip(x, y, 4, 7);
        g.drawImage(digitsImage, x, y - digit * 7, 0);
    }

    void setWinner(int side) {
        message = midlet.getString(264);
        // Defers the result: the game loop calls showResult(pendingWinner) once the sound queue
        // has gone quiet, so a value of 0 means the player won.
        this.pendingWinner = side;
        pendingResult = true;
        rallyOver = false;
    }

    void showResult(int kind) {
        try {
            pendingResult = false;
            resultActive = true;
            screenState = 112;
            Object owner = null;

            int prize = 0;
            Image image;
            String s;

            if (kind == 0) {
                // A won match gives ten coins.
                coins += 10;
                backBuffer.getGraphics().drawImage(background, 0, 0, 0);

                // Only the tournament final pays out on a win: half of tournamentPrizes * 1000, so
                // 5500 gives 2,750,000.
                if (gameMode == 7 && roundNumber == tournamentRounds[courtChoice]) {
                    image = Image.createImage("/_turniersieg.png");
                    prize = tournamentPrizes[courtChoice] * 1000 / 2;
                    queueSound(3, 3000);
                } else {
                    image = Image.createImage("/_winner.png");
                    queueSound(5, 3000);
                }
                s = midlet.getString(266);

            } else {
                s = midlet.getString(267);
                image = Image.createImage("/_gameover.png");
                queueSound(4, 3000);

                if (gameMode == 7) {
                    if (roundNumber > 0) {
                        // A tournament loss pays the final's half prize divided by 4 for each
                        // round short of the final. Example: losing round 5 of 7 gives 2,750,000 /
                        // 16 = 171,875.
                        prize = tournamentPrizes[courtChoice] * 1000 / 2;
                        for (int k = roundNumber; k < tournamentRounds[courtChoice]; k++) {
                            prize /= 4;
                        }
                    }
                    roundNumber = 0;
                }
            }

            totalMoney += prize;
            backBuffer.getGraphics().drawImage(image, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

            if (prize > 0) {
                drawText(backBuffer.getGraphics(),
                        midlet.getString(273) + ": $" + prize,
                        0, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            drawText(backBuffer.getGraphics(), s,
                    getWidth() / 2, getHeight() / 2,
                    Graphics.BASELINE | Graphics.HCENTER);

            // prizeWon makes the game loop call midlet.startGame when it ends, and stops
            // backAction from leaving for the menu.
            if (prize > 0) prizeWon = true;

            // Saving the profile stores totalMoney and the coins immediately.
            saveProfile();
            drawScreen();
        } catch (Exception e1) {}
    }

    void playSoundIndex(int idx) {
        try {
            if (midlet.soundOn) {
                if (players[idx] == null) {
                    loadPlayer(idx);
                    // A sound that has just loaded gets 300 ms more before the next queued sound.
                    soundDelay += 300L;
                }
                currentPlayer = players[idx];
                players[idx].start();
            }
        } catch (Exception e1) {}
    }

    void runSounds() {
        try {
            // Counts real elapsed time down, so the delays hold across frames of any length.
            soundDelay -= System.currentTimeMillis() - lastTime;
            lastTime = System.currentTimeMillis();

            if (soundDelay < 0L && pendingSounds.size() > 0) {
                // Stops the running sound, so every queued sound cuts off the one before it.
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }
                // The delay belongs to the sound that now starts. Example: queueSound(16, 800)
                // then queueSound(12, 3000) plays 12 about 800 ms after 16.
                soundDelay = ((Integer)pendingDelays.elementAt(0)).intValue();
                playSoundIndex(((Integer)pendingSounds.elementAt(0)).intValue());
                pendingSounds.removeElementAt(0);
                pendingDelays.removeElementAt(0);
            }
        } catch (Exception e1) {}
    }

    void waitSound(int idx) {
        // Queues the sound only when nothing is waiting, so repeated bounces do not pile up in the
        // queue.
        if (soundDelay < 0L) {
            queueSound(idx, 500);
        }
    }

    void queueSound(int idx, int delay) {
        pendingSounds.addElement(new Integer(idx));
        pendingDelays.addElement(new Integer(delay));
        // Tries to play at once; if the queue is busy, the entry waits for later runSounds calls.
        runSounds();
    }

    public void stopSounds() {
        try {
            for (int idx = 0; idx < players.length; idx++) {
                if (players[idx] != null) {
                    players[idx].stop();
                }
            }
        } catch (Exception e1) {}
    }

    void updateBall() {
        // Before the serve is struck, one player is in phase 1 or 2 and the other in 0. The tossed
        // ball just bounces with 80 percent of its speed, and no rule is checked.
        if (pointState[0] + pointState[1] == 1) {
            ballZ = 0;
            ballVz = -ballVz * 8 / 10;
            ballX -= 5;
            ballY -= 5;

        } else {
            if (!rallyOver) {
                // The bounce sound plays only while the player due to hit has no bounce counted
                // yet.
                if (bounceCount[hitter] == 0) {
                    waitSound(2);
                }

                int side = 0;
                if (ballY > 0) side = 1;

                bounceCount[side]++;

                // ballZ and ballVz are both negative here, and their quotient counts whole frames
                // below ground, so this steps back toward the landing point. Example: ballZ -300
                // with ballVz -600 steps back 0 frames.
                int ballPredY = ballY - ballZ / ballVz * ballVY;
                int ballPredX = ballX - ballZ / ballVz * ballVX;

                // A bounce on the side of the player who just hit means the shot failed to cross,
                // so the player due to hit wins.
                if (hitter != side) {
                    onPointScored(hitter);

                } else if (bounceCount[side] > 1) {
                    onPointScored(side ^ 1);

                } else if (pointState[hitter ^ 1] == 3) {
                    if (Math.abs(ballPredX) > 3751 ||
                            Math.abs(ballPredY) > 5417 ||
                            (serveSide ^ side) == 0 && ballPredX < 0 ||
                            (serveSide ^ side) == 1 && ballPredX > 0) {

                        message = midlet.getString(239);
                        queueSound(13, 600);
                        onPointScored(hitter);
                    }

                } else if (Math.abs(ballPredX) > 3751 ||
                        Math.abs(ballPredY) > 10834) {
                    message = midlet.getString(235);
                    queueSound(14, 700);
                    onPointScored(side);
                }
            }
            ballZ = 0;
            // The bounce keeps 55 percent of the vertical speed times courtSpeed / 10. Example:
            // -1000 on court 0 gives 440 upward.
            ballVz = -ballVz * 55 / 100 * courtSpeed[courtIndex] / 10;
            ballVX = ballVX * 9 / 10;
            ballVY = ballVY * 9 / 10;
        }
    }

    void checkNet(int side) {
        // Keeps the later division by ballY away from zero.
        if (ballY == 0) ballY = 1;

        // Estimates the height where the ball crossed y 0 by stepping back the fraction of a frame
        // since then. Below SPEED_BASE, the ball hit the net and the other player gets the point.
        if (ballZ - ballVz * ballY / ballVY < SPEED_BASE) {
            onPointScored(side ^ 1);
            message = midlet.getString(236);
            queueSound(15, 700);

            if (ballVY < 0) {
                targetSprite.setVisible(false);
                shadowSprite.setVisible(false);
            }

            if (ballVY == 0) ballVY = 1;

            // Puts the ball one unit back on the side it came from, with near-zero speed, so it
            // drops at the net instead of flying on.
            if (ballY != 0) {
                ballX -= ballVX * ballVY / ballY;
                ballY = -ballVY / Math.abs(ballVY);
            } else {
                ballY = 1;
            }

            ballVX = 1;
            ballVz = -1;
        }
    }

    void resetServe() {
        System.gc();
        message = null;
        winnerBlink = false;
        loserSprite.setVisible(false);
        winnerSprite.setVisible(false);

        // In practice mode player 1 always serves, so the game loop's feeding code starts each
        // point.
        if (gameMode == 8) server = 1;
        aimFlag = 1;

        // The server waits to toss; the other player is in the rally phase.
        pointState[server] = 1;
        pointState[server ^ 1] = 0;
        hitter = server;

        if (server == 1) {
            // The computer server tosses after 25 frames. The human server waits at -1 until the
            // hit key sets the countdown to 1.
            aiCooldown[1] = 25;
        } else {
            aiCooldown[0] = -1;
        }

        rallyOver = false;
        hitFlag = 0;
        playerDone[0] = false;
        playerDone[1] = false;
        // The ball floats 1000 above the server with unit velocities, so no velocity is zero for
        // the divisions that follow.
        ballVz = 1;
        ballVX = 1;
        ballVY = 1;
        ballZ = 1000;
        ballX = playerX[server];
        ballY = playerY[server];

        bounceCount[0] = 0;
        bounceCount[1] = 0;

        targetSprite.setVisible(true);
        shadowSprite.setVisible(true);

        // In practice the feeder takes no turn: its countdown is off and it counts as in place for
        // the between-point walk.
        if (gameMode == 8) {
            aiCooldown[1] = -1;
            ballX = 0;
            playerDone[1] = true;
        }
    }

    void aiReturn(int side) {
        // In practice this acts only when side is the player due to hit, because the countdowns
        // never go below -1.
        if (aiCooldown[hitter] >= -1 && hitter != side) return;

        // Frames until the ball reaches the player's depth, counting the player's own depth speed.
        int t = (playerY[side] - ballY) / (ballVY + spinYVel[side]);

        // Compares where the player and the ball will be after t frames and picks the stroke for
        // that side. Stroke numbers 5 and 6 are mirrored for player 1.
        if (playerX[side] + spinXVel[side] * t > ballX + ballVX * t) {
            if (side == 0) {
                setPlayerState(side, 5);
            } else {
                setPlayerState(side, 6);
            }
        } else if (side == 0) {
            setPlayerState(side, 6);
        } else {
            setPlayerState(side, 5);
        }
        // The game loop's countdown fires the actual hit check four frames later.
        aiCooldown[side] = 4;
    }

    void aimShot(int side, int targetX, int targetY, int speed) {
        // Solves for the flight time so the ball lands at the target. Example: from depth -10000,
        // height 1000, target depth 5000 and speed 3154, the root gives time 176, ballVY 852 and
        // ballVz 658.
        shotTargetX = targetX;
        shotTargetY[side ^ 1] = targetY;

        int dx = targetX - ballX;
        int dy = targetY - ballY;
        int time = sqrtFixed(
                (dy * (ballZ - speed) / ballY + ballZ) * 2 / GRAVITY * 100000
                        / (1000 + ballY * 1000 / dy));

        // time is in tenths of a frame, since the velocities divide dy * 10 by it; 176 means about
        // 17.6 frames.
        ballVY = dy * 10 / time;
        ballVz = -GRAVITY * ballY / 2 / ballVY
                + (ballZ - speed) * ballVY / ballY;
        ballVX = dx * 10 / time;

        int frames = time / 10;
        // The stored targets are shifted by one frame of travel. shotTargetY is indexed by the
        // player who must chase the ball, side ^ 1.
        shotTargetX += ballVX;
        shotTargetY[side ^ 1] += ballVY;
    }

    void aiMove(int playerIdx) {
        int t;
        // Within 3000 across and due to reach the player's depth within -1 to 4 frames.
        if (Math.abs(playerX[playerIdx] - ballX) < 3000
                && (t = (playerY[playerIdx] - ballY) / ballVY) < 5 && t >= -1) {
            aiReturn(playerIdx);
        }
    }

    // Integer square root, bit by bit
    int sqrtFixed(int value) {
        // Zero or negative input returns 0.
        if (value <= 0) return 0;
        int root = 0;
        int bit = 0x8000;
        for (int shift = 15; ; shift--) {
            // Tests one result bit per step from bit 15 down. Example: 31137 yields 176, since 176
            // squared is 30976 and 177 squared is 31329.
            int trial = (root << 1) + bit << shift;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
            if ((bit >>= 1) <= 0) return root;
        }
    }

    public void startRenderThread() {
        renderFlip = false;
        // The new thread runs renderLoop, because run() matches it against renderThread.
        renderThread = new Thread(this);
        renderThread.start();
    }

    public void stopRenderThread() {
        // The loop checks this field, so clearing it ends the loop after its current sleep.
        renderThread = null;
    }

    public void startGameThread() {
        soundFlip = true;
        // Despite the names, this thread runs textLoop, which drives the ticker text.
        soundThread = new Thread(this);
        soundThread.start();
    }

    public void stopGameThread() {
        // Drops every ticker before the thread stops.
        scrollingTexts.removeAllElements();
        soundThread = null;
    }

    public void renderLoop() {
        try {
            // Every 250 ms it repaints and toggles renderFlip, which paint passes on to
            // drawLoadingLogo.
            while (Thread.currentThread() == renderThread) {
                repaint();
                serviceRepaints();
                Thread.currentThread();
                Thread.sleep(250L);
                renderFlip = !renderFlip;
            }
            renderFlip = false;
        } catch (Exception e1) {}
    }

    public void textLoop() {
        try {
            // Repaints once a second and toggles soundFlip, which paint passes to every
            // ScrollingText.
            while (Thread.currentThread() == soundThread) {
                repaint();
                serviceRepaints();
                Thread.currentThread();
                Thread.sleep(1000L);
                soundFlip = !soundFlip;
            }
            soundFlip = true;
        } catch (Exception e1) {}
    }

    public void textScrollLoop() {
        scrollBackground = background;

        if (normalFont == null) {
            normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // 25 lines hold the three header lines plus three per entry, so up to seven entries
            // fit.
            resultLines = new String[25];
        }

        Command[] cmds;
        // Before the first run only the keep command is offered.
        if (!midlet.isFirstRun) {
            cmds = new Command[2];
            cmds[0] = midletRef.clearAllCommand;
            cmds[1] = midletRef.keepCommand;
        } else {
            cmds = new Command[1];
            cmds[0] = midletRef.keepCommand;
        }
        setCommands(cmds);

        int ticks = 0;
        scrollOffset = 0;
        scrollMax = 10000;
        int li = 0;

        resultLines[li++] = "" + midlet.highScore;

        if (midlet.entryCount != 0) {
            int serverTime = midlet.serverTime;

            if (serverTime > 0) {
                resultLines[li++] = midlet.getString(30) + " " + serverTime;
            }

            resultLines[li++] = "TOP " + midlet.entryCount;

            for (int k = 0; k < midlet.entryCount; k++) {
                resultLines[li++] = "" + (k + 1);

                // Names longer than 12 characters are cut to 10 characters plus "..".
                if (midlet.entryNames[k].length() > 12) {
                    resultLines[li++] = midlet.entryNames[k].substring(0, 10) + "..";
                } else {
                    resultLines[li++] = midlet.entryNames[k];
                }
                resultLines[li++] = "" + midlet.entryValues[k];
            }
        } else {
            String text = midlet.getString(29);
            // Splits the message at the first space at or after the middle: for 20 characters the
            // search starts at index 9. Without a space it stays one line, and an empty second
            // line keeps the line count fixed.
            int split = text.indexOf(' ', text.length() / 2 - 1);

            if (split != -1) {
                resultLines[li++] = text.substring(0, split);
                resultLines[li++] = text.substring(split + 1);
            } else {
                resultLines[li++] = text;
                resultLines[li++] = "";
            }
        }

        while (textThread == Thread.currentThread()) {
            drawScreen();
            ticks++;

            // Moves one pixel every 100 ms and starts over once the list has scrolled fully past
            // the top.
            if (scrollOffset < scrollMax + getHeight()) {
                scrollOffset++;
            } else {
                scrollOffset = 0;
            }
            try {
                Thread.currentThread();
                Thread.sleep(100L);
            } catch (Exception e1) {}
        }

        // textFlag is only checked after the loop has ended.
        if (textFlag) {
            textFlag = false;
            midlet.saveAndRun(midlet.highScore);
            midlet.setState(1);
        }
    }

    public void run() {
        // The first matching thread field wins, so each thread runs exactly one loop.
        if (Thread.currentThread() == soundThread) {
            textLoop();
            return;
        }
        if (Thread.currentThread() == renderThread) {
            renderLoop();
            return;
        }
        // Starting the game or text thread clears renderThread, which ends any running render
        // loop.
        renderThread = null;

        if (Thread.currentThread() == textThread) {
            textScrollLoop();
            return;
        }
        // The class 2 sounds are loaded here, on the game thread, before the match begins.
        for (int idx = 0; idx < soundFiles.length; idx++) {
            if (players[idx] == null && soundTypes[idx] == TYPE_B) {
                loadPlayer(idx);
            }
        }

        // ИГРОВОЙ ЦИКЛ

        long spareTime = 0L;
        long lastFrame = 0L;
        int count = 2;
        // Top sideways speed. Example for the player with consistency 1, shoe 0 and ballSpeed 20:
        // 12 * 20 * 21 * 10 / 350 = 144. The depth speed is 252 by the same rule.
        int[] reachX = {
            12 * ballSpeed * (20 + consistency) * shoeGrip[shoeIndex] / 350,
            12 * ballSpeed * (15 + opponentConsistency) * shoeGrip[opponentShoe] / 350
        };
        int[] reachY = {
            15 * ballSpeed * (20 + consistency) * shoeGrip[shoeIndex] / 250,
            15 * ballSpeed * (15 + opponentConsistency) * shoeGrip[opponentShoe] / 250
        };
        // Acceleration per frame. The integer divisions come before the courtSpeed factor.
        // Example: (1 + 10) * 20 * 20 / 2 / 350 = 6, times courtSpeed 8 gives 48; the opponent
        // divides by 4.
        int[] accel = {
            (level + 10) * shoeSpeed[shoeIndex] * ballSpeed / 2 / racketWeight[racketIndex] * courtSpeed[courtIndex],
            (opponentLevel + 10) * shoeSpeed[opponentShoe] * ballSpeed / 4 / racketWeight[opponentRacket] * courtSpeed[courtIndex]
        };

        spinXVel = new int[]{0, 0};
        spinYVel = new int[]{0, 0};
        prizeWon = false;
        // Sets needed to win: 3, or 2 when bit 0 of either the opponent index or the player's look
        // is set.
        maxSets = 3;

        if (((opponentIndex | shotFlags) & 1) > 0) maxSets = 2;

        // Tournament rounds 1 and 2 need one set, later rounds two. The final takes the normal
        // setting.
        if (gameMode == 7) {
            maxSets = 1;
            System.out.println("tr:" + roundNumber);

            if (roundNumber > 2) maxSets = 2;
            if (roundNumber == tournamentRounds[courtChoice]) {
                maxSets = 3;
                if (((opponentIndex | shotFlags) & 1) > 0) maxSets = 2;
            }
        }
        drawScore();
        // The player's racket entry sets the hit window; the opponent always uses racket 0's.
        reachTolerance[0] = racketPrice[racketIndex];
        reachTolerance[1] = racketPrice[0];
        aimX = 0;
        // The default aim is the centre of the far half.
        aimY = 5417;

        int activePlayers;
        if (gameMode == 8) {
            playerSprites[1].setVisible(false);
            activePlayers = 1;
            playerDone[1] = true;
        } else {
            playerSprites[1].setVisible(true);
            activePlayers = 2;
            queueSound(12, 3000);
        }
        System.gc();

        // Each pass is one frame of about 90 ms; any exception only skips the rest of that frame.
        while (gameThread == Thread.currentThread()) {
            try {
                frameCount++;
                if (winnerBlink) {
                    loserSprite.setVisible(frameCount % 2 == 1);
                    winnerSprite.setVisible(frameCount % 2 == 0);
                }
                runSounds();

                // Once the match is decided, the frames only redraw until the queued sounds have
                // played, and then the result screen is drawn.
                if (pendingResult) {
                    rallyOver = false;
                    targetSprite.setVisible(false);
                    shadowSprite.setVisible(false);
                    drawScreen();

                    if (soundDelay < 0L) {
                        showResult(pendingWinner);
                    }
                    Thread.sleep(100L);
                    if (!resultActive) continue;
                }
                if (resultActive) {
                    winnerBlink = false;
                    Thread.sleep(250L);
                    continue;
                }
                // Simple per-frame integration: gravity on the height speed, and a loss of 1/30 of
                // the flat speeds. Example: 852 becomes 824.
                if (!paused) {
                    ballX += ballVX;
                    ballY += ballVY;
                    ballZ += ballVz;
                    ballVz -= GRAVITY;
                    ballVY -= ballVY / 30;
                    ballVX -= ballVX / 30;

                    // No speed stays at 0, because updateBall, checkNet and the hit timing divide
                    // by them.
                    if (ballVY == 0) ballVY = 1;
                    if (ballVz == 0) ballVz = 1;
                    if (ballVX == 0) ballVX = 1;

                    if (ballZ < 0) updateBall();
                    // A ball far past either end gets the same rule checks as a bounce.
                    if (!rallyOver && Math.abs(ballY) > 15167) {
                        updateBall();
                        targetSprite.setVisible(false);
                        shadowSprite.setVisible(false);
                    }

                    // A sign change of y between frames means the ball crossed the net. The
                    // argument is the side it came from.
                    if (ballY >= 0 && ballY - ballVY < 0) checkNet(0);
                    if (ballY <= 0 && ballY - ballVY > 0) checkNet(1);

                    if (gameMode == 8) {
                        playerDone[1] = true;
                        // Feeds each ball from depth 10834 into the service half given by
                        // serveSide, at most 10833 deep. Example: power 1 gives speed 1660 * (11 +
                        // 3) / 10 = 2324.
                        if (pointState[1] == 1) {
                            pointState[1] = 0;
                            ballX = 0;
                            ballY = 10834;
                            ballZ = 1000;
                            hitter = 0;
                            bounceCount[0] = 0;
                            bounceCount[1] = 0;
                            aimShot(1,
                                    (serveSide == 0 ? 1 : -1) * NicknameMidlet.randomInt(3751),
                                    -NicknameMidlet.randomInt(8125) - 2708,
                                    1660 * (11 + 10 / (power + 2)) / 10
                            );
                        }
                    } else if (aiCooldown[1] == -1) {
                        aiMove(1);
                    }

                    // Each hit key press flips aimFlag, which controls aiming in keyPressed.
                    if (hitFlag != 0) aimFlag ^= 1;

                    if (!rallyOver && hitFlag != 0) {
                        // While waiting to serve, the key starts a one-frame countdown to the
                        // toss; in a rally, it swings if the player is due to hit.
                        if (pointState[0] == 1) {
                            aiCooldown[0] = 1;
                        } else if (pointState[0] != 2) {
                            if (hitter == 0) {
                                if (aiCooldown[0] < 0) aiReturn(0);
                            } else {
                                setPlayerState(0, 5);
                            }
                        }
                    }
                    if (hitFlag != 0) hitFlag = 0;

                    // shadowSprite marks the ground point and targetSprite the ball at its height.
                    // Balls deeper than 16250 are hidden.
                    if (ballY < 16251) {
                        screenX = toScreenX(ballX, ballY);
                        screenY = toScreenY(ballY);
                        shadowSprite.setPosition(screenX - 2, screenY - 2);
                        screenY = toScreenYFar(ballY, ballZ);
                        targetSprite.setPosition(screenX - 2, screenY - 3);
                    } else {
                        targetSprite.setVisible(false);
                        shadowSprite.setVisible(false);
                    }

                    for (int p = 0; p < activePlayers; p++) {
                        // Between points, each player walks to the serving spot within its reach.
                        // Once both are in place, resetServe starts the next point.
                        if (rallyOver) {
                            if (!playerDone[p]) {
                                if (playerX[p] + reachX[p] < SIDE_LIMIT[p ^ serveSide]) {
                                    setPlayerState(p, 4);
                                } else if (playerX[p] - reachX[p] > SIDE_LIMIT[p ^ serveSide]) {
                                    setPlayerState(p, 3);
                                } else {
                                    // 0x73 clears the sideways bits 4 and 8, and 0x7C below clears
                                    // the depth bits 1 and 2.
                                    stateFlags[p] &= 0x73;
                                }
                                if (playerY[p] + spinYVel[p] < NET_LIMIT[p]) {
                                    setPlayerState(p, 2);
                                } else if (playerY[p] - spinYVel[p] > NET_LIMIT[p]) {
                                    setPlayerState(p, 1);
                                } else {
                                    stateFlags[p] &= 0x7C;
                                }
                                if (stateFlags[p] == 0) setPlayerState(p, 0);
                                if (playerState[p] == 0) {
                                    playerDone[p] = true;
                                    setPlayerState(p, 0);
                                    if (playerDone[p ^ 1]) {
                                        resetServe();
                                    }
                                    else if (gamesWon[0] >= 3) {
                                        // While waiting, scores of 3 or more set a deuce or
                                        // advantage message.
                                        if (gamesWon[1] == gamesWon[0]) {
                                            message = midlet.getString(237);
                                        }
                                        else if (gamesWon[1] >= 3
                                                && gamesWon[0] > gamesWon[1]) {
                                            message = midlet.getString(238);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            if (aiCooldown[p] > -1) {
                                aiCooldown[p]--;
                            }
                            if (aiCooldown[p] == 0) {
                                // Phase 1 to 2 is the toss: the ball rises from 2000, and the
                                // strike follows four frames later.
                                if (pointState[p] == 1) {
                                    pointState[p] = 2;
                                    ballZ = 2000;
                                    ballVz = 400;
                                    aiCooldown[p] = 4;
                                    setPlayerState(p, 7);
                                } else if (pointState[p] == 2) {
                                    playSoundIndex(1);
                                    ballX = playerX[p];
                                    ballY = playerY[p];

                                    if (p == 0) {
                                        ballX += 100;
                                        // The player's serve scatters around the aim point by
                                        // 40000 / (20 + power) across and half that in depth;
                                        // power 1 gives about 1904 and 952.
                                        int spread = 40000 / (20 + power);
                                        aimShot(p,
                                                aimX + NicknameMidlet.randomInt(spread * 2) - spread,
                                                aimY + NicknameMidlet.randomInt(spread) - spread / 2,
                                                1660 * (110 + 60 / (power + 3)) / 100
                                        );
                                    } else {
                                        ballX -= 100;
                                        // The computer serves into the correct half: 937 to 2811
                                        // from the centre and 2708 to 5415 deep.
                                        if (serveSide == 0) {
                                            aimShot(p,
                                                    NicknameMidlet.randomInt(1875) + 937,
                                                    -NicknameMidlet.randomInt(2708) - 2708,
                                                    1660 * (110 + 30 / opponentPower) / 100
                                            );
                                        } else {
                                            aimShot(p,
                                                    -NicknameMidlet.randomInt(1875) - 937,
                                                    -NicknameMidlet.randomInt(2708) - 2708,
                                                    1660 * (110 + 60 / (opponentPower + 3)) / 100
                                            );
                                        }
                                    }
                                    pointState[p] = 3;
                                    hitter ^= 1;
                                    bounceCount[0] = 0;
                                    bounceCount[1] = 0;
                                } else {
                                    // A return needs the ball within -3 to 5 frames of the
                                    // player's depth and inside the lateral window. A serve must
                                    // bounce before it can be returned.
                                    int t = (playerY[p] - ballY) / ballVY;
                                    if (t < 6 && t > -4
                                            && Math.abs(playerX[p] - ballX - ballVX * t) < 1000 * reachTolerance[p] / 81
                                            && (pointState[p ^ 1] != 3 || bounceCount[p] != 0)) {
                                        playSoundIndex(1);
                                        if (p == 0) {
                                            aimShot(p, aimX, aimY,
                                                    1660 * (11 + 100 / (10 + power + level)) / 10
                                            );
                                            // Lower power adds more random error to the return:
                                            // power 1 gives up to 24 units either way.
                                            int max = Math.max(50 - power, 0);
                                            ballVY += NicknameMidlet.randomInt(max) - max / 2;
                                            ballVX += NicknameMidlet.randomInt(max) - max / 2;
                                            aimX = 0;
                                            aimY = 5417;
                                        } else {
                                            // Example: opponent power 20 aims about 2250 minus up
                                            // to 624 from the centre, on a random side, between
                                            // 2166 and 10290 deep, at speed 1660 * 11 / 10 = 1826.
                                            int divisor = 2 + opponentPower / 5;
                                            int targetX = Math.min(100, opponentPower * 3)
                                                    * 3751 / 100 - NicknameMidlet.randomInt(3751 / divisor);
                                            if (NicknameMidlet.randomInt(10) < 5) targetX = -targetX;
                                            aimShot(p,
                                                    targetX,
                                                    -(NicknameMidlet.randomInt(10834 * Math.min(30, opponentPower * 3) / 40)
                                                    - 108340 / -Math.max(15, Math.min(50, opponentPower * 3))),
                                                    1660 * (11 + 10 / opponentPower) / 10
                                            );
                                        }
                                        hitter ^= 1;
                                        // Ends the opponent's serve phase, because the ball is now
                                        // in a rally.
                                        pointState[p ^ 1] = 0;
                                        bounceCount[0] = 0;
                                        bounceCount[1] = 0;
                                    }
                                }
                            }

                            // Runs only when no serve is pending: both phases 0 (rally) or a serve
                            // in flight (3 and 0).
                            if (pointState[0] + pointState[1] == 0 || pointState[0] + pointState[1] == 3) {
                                if (spinHeld && p == 0 && aimFlag == 0) {
                                    // Pressing against the current sideways or depth movement
                                    // releases that axis (states 12 and 13) instead of reversing.
                                    if (horizontalKey == 2) {
                                        if ((stateFlags[p] & 4) > 0) {
                                            setPlayerState(p, 12);
                                        } else {
                                            setPlayerState(p, 3);
                                        }
                                    } else if (horizontalKey == 5) {
                                        if ((stateFlags[p] & 8) > 0) {
                                            setPlayerState(p, 12);
                                        } else {
                                            setPlayerState(p, 4);
                                        }
                                    }
                                    if (verticalKey == 1) {
                                        if ((stateFlags[p] & 1) > 0) {
                                            setPlayerState(p, 13);
                                        } else {
                                            setPlayerState(p, 2);
                                        }
                                    } else if (verticalKey == 6) {
                                        if ((stateFlags[p] & 2) > 0) {
                                            setPlayerState(p, 13);
                                        } else {
                                            setPlayerState(p, 1);
                                        }
                                    }
                                } else if (hitter == p) {
                                    // hits counts the axes already in place; when both are, the
                                    // player stops.
                                    byte hits = 0;
                                    if (playerX[p] + reachX[p] < shotTargetX) {
                                        setPlayerState(p, 4);
                                    } else if (playerX[p] - reachX[p] > shotTargetX) {
                                        setPlayerState(p, 3);
                                    } else {
                                        hits++;
                                    }

                                    // After the bounce the player follows the ball's depth; before
                                    // it, the predicted landing depth.
                                    if (bounceCount[p] > 0) {
                                        if (playerY[p] + spinYVel[p] < ballY) {
                                            setPlayerState(p, 2);
                                        } else if (playerY[p] - spinYVel[p] > ballY) {
                                            setPlayerState(p, 1);
                                        } else {
                                            hits++;
                                        }
                                    } else if (playerY[p] + spinYVel[p] < shotTargetY[p]) {
                                        setPlayerState(p, 2);
                                    } else if (playerY[p] - spinYVel[p] > shotTargetY[p]) {
                                        setPlayerState(p, 1);
                                    } else {
                                        hits++;
                                    }
                                    if (hits == 2) setPlayerState(p, 0);
                                } else if (playerX[p] + reachX[p] < 0) {
                                    setPlayerState(p, 4);
                                } else if (playerX[p] - reachX[p] > 0) {
                                    setPlayerState(p, 3);
                                } else if (playerY[p] + reachY[p] < NET_LIMIT[p]) {
                                    setPlayerState(p, 2);
                                } else if (playerY[p] - reachY[p] > NET_LIMIT[p]) {
                                    setPlayerState(p, 1);
                                } else {
                                    setPlayerState(p, 0);
                                }
                            }
                        }

                        if ((stateFlags[p] & 2) > 0) {
                            // Moves within the depth clamps. Reaching a clamp stops the player and
                            // sets the position to the clamp value.
                            if (playerY[p] > TOP_LIMIT[p]) {
                                setPlayerState(p, 0);
                                spinYVel[p] = 0;
                                playerY[p] = TOP_LIMIT[p];
                            } else {
                                spinYVel[p] = Math.min(reachY[p], spinYVel[p] + accel[p]);
                            }
                            playerY[p] += spinYVel[p];
                        } else if ((stateFlags[p] & 1) > 0) {
                            if (playerY[p] < BOTTOM_LIMIT[p]) {
                                setPlayerState(p, 0);
                                spinYVel[p] = 0;
                                playerY[p] = BOTTOM_LIMIT[p];
                            } else {
                                spinYVel[p] = Math.max(-reachY[p], spinYVel[p] - accel[p]);
                            }
                            playerY[p] += spinYVel[p];
                        }

                        if ((stateFlags[p] & 4) > 0) {
                            // Sideways movement stops at plus or minus 5500.
                            if (playerX[p] > 5500) {
                                setPlayerState(p, 0);
                            } else {
                                spinXVel[p] = Math.min(reachX[p], spinXVel[p] + accel[p]);
                            }
                            playerX[p] += spinXVel[p];
                        } else if ((stateFlags[p] & 8) > 0) {
                            if (playerX[p] < -5500) {
                                setPlayerState(p, 0);
                            } else {
                                spinXVel[p] = Math.max(-reachX[p], spinXVel[p] - accel[p]);
                            }
                            playerX[p] += spinXVel[p];
                        }

                        // Without a sideways or depth key bit, that speed drops by accel each
                        // frame until it reaches 0.
                        if ((stateFlags[p] & 0xC) == 0) {
                            if (spinXVel[p] > 0) spinXVel[p] = Math.max(0, spinXVel[p] - accel[p]);
                            if (spinXVel[p] < 0) spinXVel[p] = Math.min(0, spinXVel[p] + accel[p]);
                        }
                        if ((stateFlags[p] & 3) == 0) {
                            if (spinYVel[p] > 0) spinYVel[p] = Math.max(0, spinYVel[p] - accel[p]);
                            if (spinYVel[p] < 0) spinYVel[p] = Math.min(0, spinYVel[p] + accel[p]);
                        }

                        playerSprites[p].setPosition(
                                toScreenX(playerX[p], playerY[p]) - SPRITE_X_OFFSET[p] / 2,
                                toScreenY(playerY[p]) - SPRITE_Y_OFFSET[p]
                        );
                        // The idle animation steps every 4 frames, all others every 2.
                        if ((playerState[p] == 0 && frameCount % 4 == 0) ||
                                (playerState[p] != 0 && frameCount % 2 == 0)) {
                            playerSprites[p].nextFrame();
                        }
                        if (playerState[p] >= 5 && playerSprites[p].getFrame() == 0) {
                            playerState[p] = 0;
                        }
                        if (frameDirty[p]) {
                            playerSprites[p].setFrameSequence(ANIM_SEQUENCES[playerState[p]]);
                            frameDirty[p] = false;
                        }
                    }
                    ballSprite.setPosition(
                            toScreenX(aimX, aimY) - 6,
                            toScreenY(aimY) - 3
                    );
                }
                drawScreen();

                // Sleeps 90 ms minus the time since the last sleep ended, but at least 5 ms.
                // Example: 30 ms of work gives a 60 ms sleep.
                long now = System.currentTimeMillis();
                long sleepFor;
                if (lastFrame != 0L) {
                    sleepFor = now - lastFrame;
                } else {
                    sleepFor = 0L;
                }
                if (sleepFor > 85L) sleepFor = 85L;
                Thread.sleep(90L - sleepFor);
                lastFrame = System.currentTimeMillis();
            } catch (Exception e1) {}
        }
        // Runs after endRound has cleared gameThread.
        if (prizeWon) {
            midlet.startGame();
        }
    }

    public void resumeGame() {
        screenState = -1;
        // The fresh score arrays must exist before readSave fills them.
        resetRound();
        readSave();
        startGame();
    }

    public void startGame() {
        stopSounds();
        paused = false;
        // Builds the court sprite for the current courtIndex before the match screen shows.
        drawCourt();
        screenState = 105;
        setCommands(midletRef.commands);

        // Starts a game thread only if none is running, so a second call does not start a second
        // loop.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        stopGameThread();
        stopRenderThread();
    }

    public void endRound() {
        // Clearing gameThread and textThread ends those loops after their current pass.
        gameThread = null;
        textThread = null;
        tournamentImage = null;

        stopRenderThread();
        stopGameThread();

        // Spends coins on stats. Example: 45 coins, power 2, consistency 1, level 1 and a draw of
        // 20 give power 3, consistency 3, level 3 and 5 coins left. Each stat point costs 10 times
        // the stat's current value.
        if ((screenState == 105 || screenState == 112) && coins > 0) {
            int gain = NicknameMidlet.randomInt(coins);
            int powerGain = gain / 10 / power;
            int consistencyGain = (coins - gain) / 10 / consistency;
            level += coins / 20 / level;
            if (level > 50) level = 50;
            coins -= (powerGain * power + consistencyGain * consistency) * 10;
            power += powerGain;
            consistency += consistencyGain;
            if (power > 50) power = 50;
            if (consistency > 50) consistency = 50;
            saveProfile();
            midlet.saveSettings();
        }
        // A match in progress, or any tournament state, is saved for resumeGame; a finished single
        // match deletes the save.
        if (screenState == 105 ||
                screenState == 112 && gameMode == 7) {
            writeSave();
        }
        if (screenState == 112 && gameMode != 7) {
            clearSave();
        }
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn until loadAssets has created the back buffer.
        if (backBuffer == null) return;

        graphics.drawImage(backBuffer, 0, 0, 0);

        for (int idx = 0; idx < scrollingTexts.size(); idx++) {
            ((ScrollingText)scrollingTexts.elementAt(idx)).draw(graphics, soundFlip);
        }
        if (renderFlip) {
            drawLoadingLogo(graphics);
        }
    }

    public void showMatchStart(byte index) {
        if (index < 0) {
            // Example: -14 selects profiles[1], and -7 selects profiles[0].
            PlayerProfile profile = profiles[-index / 7 - 1];
            opponentPower = profile.power;
            opponentConsistency = profile.consistency;
            opponentLevel = profile.level;
            drawPlayerCard(profile.shotFlags,
                    profile.nickname,
                    profile.pin,
                    opponentConsistency,
                    opponentLevel,
                    opponentPower,
                    profile.totalMoney);

        } else {
            // The column index % 7 weighs most. Example: index 10 gives i1 23 and i2 2, so power
            // 24, consistency 23 and level 24.
            int i1 = index % 7 * 7 + index / 7 + 1;
            int i2 = index / 7 + 1;
            opponentPower = (byte)(i1 + ballShotTable[index] % Math.min(i2 + 1, 13));
            opponentConsistency = (byte)(i1 + ballShotTable[index] % Math.min(i2, 17));
            opponentLevel = (byte)(i1 + ballShotTable[index] % Math.min(i1, 11));
            // A built-in opponent's card uses its index as the look and shows its table value
            // under the PIN label.
            drawPlayerCard(index, null, ballShotTable[index], opponentConsistency, opponentLevel, opponentPower, -1);
        }
    }

    public void drawPlayerCard(byte index, String name, int courtType, int groundSpeed, int serviceSpeed, int netSpeed, int coins) {
        try {
            Graphics graphics = backBuffer.getGraphics();
            graphics.drawImage(background, 0, 0, 0);

            // Bits 4 and up pick the bank, bit 0 the portrait variant, and bits 1 to 3 add arms,
            // shirt and head. Example: 27 gives bank 1, variant 1, with arms and head.
            int bank = index >> 4;
            try {
                if (playerImages[bank][index & 1] == null) {
                    // Portraits outside bank 0 load on first use and stay cached in playerImages.
                    playerImages[bank][index & 1] = Image.createImage(
                            "/_player" + bank + "" + (index & 1) + ".png");
                }
                graphics.drawImage(playerImages[bank][index & 1], 0, 0, 0);
            } catch (Exception e1) {}

            if ((index & 2) > 0) {
                graphics.drawImage(bodyArms[bank][index & 1],
                        bodyOffsetX[index & 1][0][bank],
                        bodyOffsetY[index & 1][0][bank], 0);
            }
            if ((index & 4) > 0) {
                graphics.drawImage(bodyShirt[bank][index & 1],
                        bodyOffsetX[index & 1][1][bank],
                        bodyOffsetY[index & 1][1][bank], 0);
            }
            if ((index & 8) > 0) {
                graphics.drawImage(bodyHead[bank][index & 1],
                        bodyOffsetX[index & 1][2][bank],
                        bodyOffsetY[index & 1][2][bank], 0);
            }

            // The lines stack upward from the bottom, 13 pixels apart; a value of -1 skips a line
            // without leaving a gap.
            int textY = getHeight() - 5;
            if (coins > 0) {
                drawText(graphics, "$" + coins, 0, textY,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
            if (netSpeed > -1) {
                drawText(graphics,
                        midlet.getString(242) + ": " + netSpeed,
                        100, textY,
                        Graphics.BOTTOM | Graphics.RIGHT);
                textY -= 13;
            }
            if (groundSpeed > -1) {
                drawText(graphics,
                        midlet.getString(241) + ": " + groundSpeed,
                        100, textY,
                        Graphics.BOTTOM | Graphics.RIGHT);
                textY -= 13;
            }
            if (serviceSpeed > -1) {
                drawText(graphics,
                        midlet.getString(240) + ": " + serviceSpeed,
                        100, textY,
                        Graphics.BOTTOM | Graphics.RIGHT);
                textY -= 13;
            }
            if (courtType > -1) {
                drawText(graphics,
                        midlet.getString(217) + ": " + courtType,
                        100, textY,
                        Graphics.BOTTOM | Graphics.RIGHT);
                textY -= 13;
            }
            if (name != null) {
                drawText(graphics, name, 100, textY,
                        Graphics.BOTTOM | Graphics.RIGHT);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void drawShoeScreen(Graphics graphics) {
        try {
            graphics.drawImage(background, 0, 0, 0);
            // The shoe image loads again on every draw.
            graphics.drawImage(
                    Image.createImage("/tennis_shoe_" + shoeIndex + ".png"),
                    getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            drawText(graphics,
                    midlet.getString(253) + ": " + shoeSpeed[shoeIndex],
                    0, getHeight() - 13,
                    Graphics.BOTTOM | Graphics.LEFT);
            drawText(graphics,
                    midlet.getString(254) + ": " + shoeGrip[shoeIndex],
                    0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void drawRacketScreen(Graphics graphics) {
        try {
            graphics.drawImage(background, 0, 0, 0);
            graphics.drawImage(
                    Image.createImage("/tennis_racket_" + racketIndex + ".png"),
                    getWidth() / 2, getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            drawText(graphics,
                    midlet.getString(250) + ": " + racketSpeed[racketIndex],
                    0, getHeight() - 26,
                    Graphics.BOTTOM | Graphics.LEFT);
            drawText(graphics,
                    midlet.getString(251) + ": " + racketPrice[racketIndex],
                    0, getHeight() - 13,
                    Graphics.BOTTOM | Graphics.LEFT);
            drawText(graphics,
                    midlet.getString(252) + ": " + racketWeight[racketIndex],
                    0, getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void drawLoadingLogo(Graphics graphics) {
        // Draws only when called on the render thread and only while renderFlip is set.
        if (Thread.currentThread() == renderThread && renderFlip) {
            graphics.drawImage(loadingLeft, 0, 2, 0);
            graphics.drawImage(loadingRight, getWidth(), 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void drawCourtIntro(int courtNo) {
        try {
            Graphics graphics = backBuffer.getGraphics();
            graphics.drawImage(background, 0, 0, 0);

            // The court image loads on every redraw, and courtSource keeps it afterwards.
            courtSource = Image.createImage("court" + courtNo + ".png");
            graphics.drawImage(courtSource, 0,
                    (getHeight() - courtSource.getHeight()) / 2, 0);

            drawText(graphics,
                    midlet.getString(222) + ": " + midlet.getString(223 + courtIndex),
                    0, getHeight() - 20,
                    Graphics.BOTTOM | Graphics.LEFT);

            drawText(graphics,
                    midlet.getString(226 + courtIndex),
                    0, getHeight() - 5,
                    Graphics.BOTTOM | Graphics.LEFT);

            drawTextLayered(graphics, midlet.getString(214),
                    50, 10, Graphics.BASELINE | Graphics.HCENTER,
                    0xffffff, COLOR_RED);
        } catch (Exception e1) {}
    }

    public void drawScreen() {
        try {
            // Stops the ticker thread and clears its tickers first. Long text drawn below adds new
            // tickers, and textRefresh restarts the thread at the end.
            stopGameThread();
            Graphics graphics = backBuffer.getGraphics();

            if (screenState == 103) {
                drawCourtIntro(courtIndex);
                startRenderThread();
            }

            if (gameMode == 6) {
                if (screenState == 102) {
                    showMatchStart(opponentIndex);
                    drawTextLayered(graphics,
                            midlet.getString(255),
                            getWidth() / 2, 10,
                            Graphics.BASELINE | Graphics.HCENTER,
                            0xffffff, COLOR_RED);
                    startRenderThread();
                }
            }
            else if (gameMode == 7) {
                if (screenState == 101) {
                    if (tournamentImage == null) {
                        tournamentImage = Image.createImage("/tennis_turnieranfang.png");
                    }
                    graphics.drawImage(tournamentImage, 0, 0, 0);
                    drawTextLayered(graphics, midlet.getString(220),
                            getWidth() / 2, 10,
                            Graphics.BASELINE | Graphics.HCENTER,
                            0xffffff, COLOR_RED);
                    drawText(graphics, tournamentNames[courtChoice],
                            getWidth() / 2, getHeight() / 2,
                            Graphics.BASELINE | Graphics.HCENTER);
                    drawText(graphics,
                            midlet.getString(221) + ": " + tournamentPrizes[courtChoice] + " K$",
                            0, getHeight() - 5,
                            Graphics.BOTTOM | Graphics.LEFT);
                    drawText(graphics,
                            midlet.getString(222) + ": " + midlet.getString(223 + tournamentFieldIndex[courtChoice]),
                            0, getHeight() - 20,
                            Graphics.BOTTOM | Graphics.LEFT);
                    startRenderThread();
                }
                else if (screenState == 104) {
                    showMatchStart(opponentIndex);
                    drawTextLayered(graphics,
                            midlet.getString(234) + " " + roundNumber + " / "
                            + tournamentRounds[courtChoice],
                            getWidth() / 2, 10,
                            Graphics.BASELINE | Graphics.HCENTER,
                            0xffffff, COLOR_RED);
                }
            }
            else if (gameMode == 1) {
                if (screenState == 104) {
                    // Shows the card of the first stored profile, or built-in opponent 0 when
                    // there is none.
                    showMatchStart((byte)(-7 * profiles.length));
                }
            }
            else if (gameMode == 3) {
                // The list's top line sits one line below the screen bottom and rises as
                // scrollOffset grows.
                graphics.drawImage(scrollBackground, 0, 0, 20);
                graphics.setColor(0);

                int lineHeight = normalFont.getHeight();
                int firstY = getHeight() - scrollOffset + lineHeight;
                int li = 0;
                graphics.setFont(boldFont);
                graphics.drawString(resultLines[li++],
                        getWidth() / 2, firstY, Graphics.BASELINE | Graphics.HCENTER);

                int lineY = firstY + lineHeight;
                graphics.setFont(normalFont);
                int bottomY;
                if (midlet.entryCount != 0) {
                    if (midlet.serverTime > 0) {
                        graphics.drawString(resultLines[li++],
                                getWidth() / 2, lineY, Graphics.BASELINE | Graphics.HCENTER);
                        lineY += lineHeight;
                    }
                    int titleY = lineY + lineHeight;
                    graphics.setFont(boldFont);
                    graphics.drawString(resultLines[li++],
                            getWidth() / 2, titleY, Graphics.BASELINE | Graphics.HCENTER);
                    bottomY = titleY + lineHeight;
                    // Each entry has its rank right-aligned at x 12 and its name at x 15, with its
                    // value right-aligned one line below.
                    for (int k = 0; k < midlet.entryCount; k++) {
                        graphics.drawString(resultLines[li++],
                                12, bottomY, Graphics.BASELINE | Graphics.RIGHT);
                        graphics.setFont(normalFont);
                        graphics.drawString(resultLines[li++],
                                15, bottomY, Graphics.BASELINE | Graphics.LEFT);
                        int valueY = bottomY + lineHeight;
                        graphics.setFont(boldFont);
                        graphics.drawString(resultLines[li++],
                                getWidth() - 2, valueY, Graphics.BASELINE | Graphics.RIGHT);
                        bottomY = valueY + lineHeight;
                    }
                } else {
                    int textY = lineY + lineHeight;
                    graphics.drawString(resultLines[li++],
                            getWidth() / 2, textY, Graphics.BASELINE | Graphics.HCENTER);
                    bottomY = textY + lineHeight;
                    graphics.drawString(resultLines[li++],
                            getWidth() / 2, bottomY, Graphics.BASELINE | Graphics.HCENTER);
                }
                // The list height: scrollMax starts at 10000 and drops to this once the list is
                // drawn, so the wrap in textScrollLoop follows the list length.
                int span = bottomY - (getHeight() - scrollOffset + lineHeight);
                if (span < scrollMax) scrollMax = span;
            }

            if (screenState == 105) {
                // The layers include the court sprite with the scoreboard already drawn into it.
                layerManager.paint(graphics, 0, 0);
                if (message != null) {
                    drawText(graphics, message,
                            getWidth() / 2, getHeight() / 2,
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }

            if (screenState == 111) {
                graphics.drawImage(background, 0, 0, 0);
                drawPlayerCard(selectedLook, nickname, pin, -1, -1, -1, -1);
                drawTextLayered(graphics,
                        midlet.getString(216),
                        getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER,
                        0xffffff, COLOR_RED);
                startRenderThread();
            }
            else if (screenState == 108) {
                drawRacketScreen(graphics);
                drawTextLayered(graphics,
                        midlet.getString(218),
                        getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER,
                        0xffffff, COLOR_RED);
                startRenderThread();
            }
            else if (screenState == 107) {
                drawShoeScreen(graphics);
                drawTextLayered(graphics,
                        midlet.getString(219),
                        getWidth() / 2, 10,
                        Graphics.BASELINE | Graphics.HCENTER,
                        0xffffff, COLOR_RED);
                startRenderThread();
            }
            // serviceRepaints makes the new frame show before the method returns.
            repaint();
            serviceRepaints();
            if (textRefresh) {
                startGameThread();
                textRefresh = false;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void showCupScreen() {
        resetRound();
        screenState = 103;
        setCommands(midletRef.pairCommands);
        // Practice mode starts at the court choice.
        gameMode = 8;
        drawScreen();
    }

    public void showTournamentScreen() {
        resetRound();
        // The opponent choice starts at the first stored profile, or at built-in 0 when there is
        // none.
        opponentIndex = (byte)(-7 * profiles.length);
        screenState = 102;
        setCommands(midletRef.pairCommands);
        gameMode = 6;
        drawScreen();
    }

    public void showCourtPick() {
        resetRound();
        screenState = 101;
        setCommands(midletRef.pairCommands);
        gameMode = 7;
        drawScreen();
    }

    public void fireAction() {
        stopRenderThread();
        stopGameThread();

        if (gameMode == 6) {
            if (screenState == 102) {
                screenState = 103;
                drawScreen();
            } else if (screenState == 103) {
                startGame();
            }
        } else if (gameMode == 7) {
            if (screenState == 101) {
                // The tournament fixes the court and begins at round 1 with a random opponent.
                courtIndex = tournamentFieldIndex[courtChoice];
                roundNumber = 1;
                opponentIndex = randomServe(roundNumber);
                screenState = 104;
                tournamentImage = null;
                drawScreen();
            } else if (screenState == 104) {
                startGame();
            }
        } else if (gameMode == 8) {
            if (screenState == 103) {
                startGame();
            }
        } else if (gameMode == 5) {
            if (screenState == 109) {
                // Name, PIN, look and equipment edits are saved to the profile before the profile
                // screen returns.
                nickname = nameBox.getString();
                saveProfile();
                showPlayScreen();
            } else if (screenState == 110) {
                // An empty box keeps the old PIN.
                try {
                    pin = (byte)Integer.parseInt(pinBox.getString());
                } catch (NumberFormatException e1) {}
                saveProfile();
                showPlayScreen();
            } else if (screenState == 111) {
                shotFlags = selectedLook;
                saveProfile();
                showPlayScreen();
            } else if (screenState == 106) {
                try {
                    // Sends the profile with the device-derived key over an SMS connection to the
                    // number in the midlet's name box; any failure shows an alert and returns to
                    // the title.
                    new Connection("SMS:" + midletRef.nameBox.getString() + ":" + midletRef.appKey)
                            .send(profileBytes(true));
                    midlet.setState(1);
                } catch (Exception e1) {
                    Display.getDisplay(midletRef).setCurrent(
                            new Alert(midlet.getString(14), midlet.getString(230), null, null), this);
                    showTitle();
                }
            } else if (screenState == 107) {
                saveProfile();
                showPlayScreen();
            } else if (screenState == 108) {
                saveProfile();
                showPlayScreen();
            } else if (screenState == 113) {
                // Confirming the reset screen clears the stats and money and saves the result at
                // once.
                resetProfile();
                saveProfile();
                Display.getDisplay(midletRef).setCurrent(this);
                showPlayScreen();
            }
        } else if (gameMode == 11) {
            // A received profile replaces a stored one with the same key, or is added as a new
            // one.
            saveProfileRecord(midletRef.receivedData, true);
            midletRef.receivedData = null;
            midlet.setState(1);
        }
    }

    public void backAction() {
        stopRenderThread();
        stopGameThread();

        if (gameMode == 6) {
            if (screenState == 102) {
                midlet.setState(1);
            } else if (screenState == 103) {
                screenState = 102;
                drawScreen();
            }
        } else if (gameMode == 7) {
            if (screenState == 101) {
                midlet.setState(1);
            } else if (screenState == 104) {
                screenState = 101;
                drawScreen();
            }
        } else if (gameMode == 8) {
            if (screenState == 103) {
                midlet.setState(1);
            }
        } else if (gameMode == 5) {
            if (screenState == 107) {
                // keyPressed changes racketIndex and shoeIndex directly, so going back reloads the
                // stored profile to undo the change.
                loadProfileFromStore();
            } else if (screenState == 108) {
                loadProfileFromStore();
            }
            if (screenState == 0) {
                midlet.setState(1);
            } else {
                Display.getDisplay(midletRef).setCurrent(this);
                showPlayScreen();
            }
        } else if (gameMode == 10) {
            midlet.setState(1);
        }

        // Leaving a match or result screen ends the round; with a prize won, the game loop
        // restarts the game instead of going back to the menu.
        if (screenState == 105 || screenState == 112) {
            endRound();
            screenState = 0;
            if (!prizeWon) midlet.setState(1);
        }

        if (gameMode == 3) {
            midletRef.setState(1);
        }
    }

    public int getCoins() {
        return totalMoney;
    }

    public void showError() {
        Display.getDisplay(midletRef).setCurrent(
                new Alert(midlet.getString(2), midlet.getString(200), null, null),
                this
        );
    }

    public void showTitle() {
        stopGameThread();
        backBuffer.getGraphics().drawImage(titleImage, 0, 0, 0);
        gameMode = 1;
        screenState = 0;
        // Dropping the text boxes makes the next name or PIN input start from the current values.
        pinBox = null;
        nameBox = null;
        drawScreen();
    }

    public void clearSave() {
        try {
            RecordStore.deleteRecordStore("sg");
        } catch (Exception e1) {}
    }

    public void writeSave() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1 = new DataOutputStream(stream);

            // Layout: 7 header bytes, then 8 bytes per player, then 3 tournament bytes in mode 7,
            // which makes 23 or 26 bytes. readSave reads the same order, so the two must change
            // together.
            stream1.writeByte(gameMode);
            stream1.writeByte(courtIndex);
            stream1.writeByte(opponentIndex);
            stream1.writeByte(server);
            stream1.writeByte(serveSide);
            stream1.writeByte(tiebreak ? 1 : 0);
            stream1.writeByte(savedServer);

            for (int idx = 0; idx < 2; idx++) {
                stream1.writeByte(gamesWon[idx]);
                stream1.writeByte(setsWon[idx]);
                // setIndex is written once in each player's block.
                stream1.writeByte(setIndex);
                for (int k = 0; k < 5; k++) {
                    stream1.writeByte(setScores[k][idx]);
                }
            }
            if (gameMode == 7) {
                stream1.writeByte(courtChoice);
                stream1.writeByte(roundNumber);
                stream1.writeByte(extraFlag);
            }

            RecordStore store = RecordStore.openRecordStore("sg", true);
            byte[] bytes = stream.toByteArray();

            // The store keeps a single record, which is replaced through the last issued id.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e1) {}
    }

    public void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("sg", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }

            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();

            DataInputStream stream = new DataInputStream(
                    new ByteArrayInputStream(record));

            gameMode = stream.readByte();
            courtIndex = stream.readByte();
            opponentIndex = stream.readByte();
            // Restores the opponent's stats from the index; this also draws the opponent's card
            // into the back buffer.
            showMatchStart(opponentIndex);
            server = stream.readByte();
            serveSide = stream.readByte();
            tiebreak = stream.readByte() == 1;
            savedServer = stream.readByte();

            for (int idx = 0; idx < 2; idx++) {
                gamesWon[idx] = stream.readByte();
                setsWon[idx] = stream.readByte();
                setIndex = stream.readByte();
                for (int k = 0; k < 5; k++) {
                    setScores[k][idx] = stream.readByte();
                }
            }

            if (gameMode == 7) {
                courtChoice = stream.readByte();
                roundNumber = stream.readByte();
                extraFlag = stream.readByte();
            }
        } catch (Exception e1) {}
    }

    public boolean hasSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("sg", true);
            // Any record in the store counts as a save.
            boolean saved = store.getNumRecords() > 0;
            store.closeRecordStore();
            return saved;
        } catch (Exception e1) {}
        return false;
    }

    public boolean loadProfileFromStore() {
        byte[] bytes = midlet.getBytesSetting(PROFILE_RECORD_KEY);
        if (bytes == null) return false;

        try {
            PlayerProfile profile = new PlayerProfile(bytes);
            shotFlags = profile.shotFlags;
            pin = profile.pin;
            level = profile.level;
            consistency = profile.consistency;
            power = profile.power;
            racketIndex = profile.racket;
            shoeIndex = profile.shoe;
            totalMoney = profile.totalMoney;
            // A locally saved profile keeps the coins in profileKey; profileBytes(false) writes
            // them there.
            coins = profile.profileKey;
            nickname = profile.nickname;
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public byte[] profileBytes(boolean useDeviceId) {
        PlayerProfile profile = new PlayerProfile();
        profile.nickname = nickname;
        profile.shotFlags = shotFlags;
        profile.pin = pin;
        profile.level = level;
        profile.consistency = consistency;
        profile.power = power;
        profile.racket = racketIndex;
        profile.shoe = shoeIndex;
        profile.totalMoney = totalMoney;
        profile.profileKey = coins;

        if (useDeviceId) {
            // For sending, the key becomes the hash of the device identifier property, so
            // saveProfileRecord can match later copies from the same device.
            profile.profileKey = System.getProperty("com.siemens.IMEI").hashCode();
        }
        return profile.toBytes();
    }

    public void saveProfile() {
        midlet.putBytesSetting(PROFILE_RECORD_KEY, profileBytes(false), false);
    }

    public void loadProfiles() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Players", true);
            int numRecords = store.getNumRecords();
            // The array is sized first, and each profile keeps its record id, so saveProfileRecord
            // can overwrite it in place.
            profiles = new PlayerProfile[numRecords];
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            for (int idx = 0; idx < numRecords; idx++) {
                Object owner = null;
                int nextRecordID = records.nextRecordId();
                byte[] record = store.getRecord(nextRecordID);
                profiles[idx] = new PlayerProfile(record);
                profiles[idx].recordIndex = nextRecordID;
            }
            records.destroy();
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
        }
    }

    public boolean saveProfileRecord(byte[] bytes, boolean overwrite) {
        try {
            PlayerProfile profile = new PlayerProfile(bytes);
            // Without overwrite, a profile whose key is already stored is refused and returns
            // false.
            if (!overwrite) {
                for (int idx = 0; idx < this.profiles.length; idx++) {
                    if (this.profiles[idx].profileKey == profile.profileKey) return false;
                }
            }
            RecordStore store = RecordStore.openRecordStore("Players", true);
            if (overwrite) {
                for (int idx = 0; idx < this.profiles.length; idx++) {
                    if (this.profiles[idx].profileKey == profile.profileKey) {
                        store.setRecord(this.profiles[idx].recordIndex, bytes, 0, bytes.length);
                        profile.recordIndex = this.profiles[idx].recordIndex;
                        this.profiles[idx] = profile;
                        store.closeRecordStore();
                        return true;
                    }
                }
            }
            profile.recordIndex = store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();

            PlayerProfile[] profiles = this.profiles;
            // The array grows by one, and the new profile goes at the end.
            this.profiles = new PlayerProfile[profiles.length + 1];
            for (int idx = 0; idx < profiles.length; idx++) {
                this.profiles[idx] = profiles[idx];
            }
            this.profiles[this.profiles.length - 1] = profile;
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        // setColor ignores the high byte, so -1 draws a white outline around blue text.
        drawTextLayered(g, text, x, y, anchor, -1, 0xff);
    }

    // Text wider than the screen is handed to a scrolling ticker instead
    public void drawTextLayered(Graphics g, String text, int x, int y, int anchor, int innerColor, int bgColor) {
        if (g.getFont().stringWidth(text) > getWidth()) {
            // The ticker keeps y, anchor, colours and font; the x argument is not passed on.
            scrollingTexts.addElement(new ScrollingText(text, y, anchor, innerColor, bgColor, g.getFont()));
            textRefresh = true;
        } else {
            drawTextOutline(g, text, x, y, anchor, innerColor, bgColor);
        }
    }

    public void drawTextOutline(Graphics g, String text, int x, int y, int anchor, int innerColor, int bgColor) {
        // Four one-pixel offsets in the first colour form an outline, and the text in the second
        // colour is drawn over it.
        g.setColor(innerColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(bgColor);
        g.drawString(text, x, y, anchor);
    }

    public void showPlayScreen() {
        try {
            Display.getDisplay(midletRef).setCurrent(this);
            backBuffer.getGraphics();
            // Shows the player's own card, then sets the profile flow's root state, which
            // backAction leaves for the menu.
            drawPlayerCard(shotFlags, nickname, pin, level, consistency, power, totalMoney);
            gameMode = 5;
            screenState = 0;
            setCommands(midletRef.profileCommands);
        } catch (Exception e1) {}
    }

    public void startGameMode() {
        gameMode = 3;
        // run() sends this thread to textScrollLoop.
        textThread = new Thread(this);
        textThread.start();
    }

    public void setCommands(Command[] commands) {
        // Removes the previous command set before adding the new one, so no stale commands remain.
        if (this.commands != null) {
            for (int idx = 0; idx < this.commands.length; idx++) {
                if (this.commands[idx] != null) {
                    removeCommand(this.commands[idx]);
                }
            }
        }

        this.commands = commands;
        for (int idx = 0; idx < commands.length; idx++) {
            if (commands[idx] != null) {
                addCommand(commands[idx]);
            }
        }
        setCommandListener(midletRef);
        repaint();
    }

    // Bits 1/2 of stateFlags move along the court depth, bits 4/8 sideways
    public void setPlayerState(int p, int state) {
        if (state != playerState[p]) {
            // Strokes and the serve toss (states 5 and up) cannot be interrupted; the game loop
            // sets them back to 0 when their animation ends.
            if (playerState[p] >= 5) return;

            if (state == 4) {
                // A sideways state replaces the sideways bit, keeps any depth bit, and always
                // becomes the animation state.
                stateFlags[p] = (byte) ((stateFlags[p] & 3) + 4);
                playerState[p] = state;
            } else if (state == 3) {
                stateFlags[p] = (byte) ((stateFlags[p] & 3) + 8);
                playerState[p] = state;
            } else if (state == 2) {
                // A depth state keeps the sideways bit, and the animation changes only while no
                // sideways bit is set. Example: moving right (flags 4) and then state 2 gives
                // flags 6 and keeps animation state 4.
                stateFlags[p] = (byte) ((stateFlags[p] & 0xC) + 2);
                if ((stateFlags[p] & 0xC) == 0) {
                    playerState[p] = state;
                }
            } else if (state == 1) {
                stateFlags[p] = (byte) ((stateFlags[p] & 0xC) + 1);
                if ((stateFlags[p] & 0xC) == 0) {
                    playerState[p] = state;
                }
            } else if (state == 12) {
                // Releases sideways movement; the animation falls back to the remaining depth
                // direction or to idle.
                stateFlags[p] = (byte) (stateFlags[p] & 3);
                if (stateFlags[p] == 0) {
                    playerState[p] = 0;
                } else if (stateFlags[p] == 2) {
                    playerState[p] = 2;
                } else {
                    playerState[p] = 1;
                }
            } else if (state == 13) {
                stateFlags[p] = (byte) (stateFlags[p] & 0xC);
                if (stateFlags[p] == 0) {
                    playerState[p] = 0;
                } else if (stateFlags[p] == 8) {
                    playerState[p] = 3;
                } else {
                    playerState[p] = 4;
                }
            } else if (state == 0) {
                stateFlags[p] = 0;
                playerState[p] = state;
            } else {
                playerState[p] = state;
            }

            // A new sequence is installed when the stored state is the one requested, or after a
            // release (12, 13) has set the state of the moves that remain.
            if (playerState[p] == state || state == 12 || state == 13) {
                frameDirty[p] = true;
            }
        }
    }

    public void setPlayerStateIf(int p, int ifState, int expected, int otherState) {
        // Does nothing if the player is already in otherState; otherwise it sets ifState when the
        // current state equals expected, else otherState.
        if (playerState[p] == otherState) return;
        if (expected == playerState[p]) {
            setPlayerState(p, ifState);
        } else {
            setPlayerState(p, otherState);
        }
    }

    public void keyPressed(int keyCode) {
        // Any key ends the pause that hideNotify set.
        paused = false;
        int gameAction = getGameAction(keyCode);

        if (screenState == 105) {
            if (aimFlag > 0 || !spinHeld) {
                // Aim moves 1000 across between -7000 and 7000, and 2000 in depth between 1417 and
                // 15417 from its 5417 start. Keys 1, 3, 7 and 9 move both axes.
                if ((gameAction == Canvas.LEFT || keyCode == KEY_NUM1 ||
                        keyCode == KEY_NUM4 || keyCode == KEY_NUM7) && aimX > -6500) {
                    aimX -= 1000;
                }
                if ((gameAction == Canvas.RIGHT || keyCode == KEY_NUM3 ||
                        keyCode == KEY_NUM6 || keyCode == KEY_NUM9) && aimX < 6500) {
                    aimX += 1000;
                }
                if ((gameAction == Canvas.UP || keyCode == KEY_NUM1 ||
                        keyCode == KEY_NUM2 || keyCode == KEY_NUM3) && aimY < 15167) {
                    aimY += 2000;
                }
                if ((gameAction == Canvas.DOWN || keyCode == KEY_NUM7 ||
                        keyCode == KEY_NUM8 || keyCode == KEY_NUM9) && aimY > 2000) {
                    aimY -= 2000;
                }
            }

            // The digit keys then act as direction keys for the movement state.
            if (keyCode == KEY_NUM4) gameAction = Canvas.LEFT;
            if (keyCode == KEY_NUM6) gameAction = Canvas.RIGHT;
            if (keyCode == KEY_NUM8) gameAction = Canvas.DOWN;
            if (keyCode == KEY_NUM2) gameAction = Canvas.UP;

            if (gameAction == Canvas.DOWN) verticalKey = 6;
            if (gameAction == Canvas.UP) verticalKey = 1;
            if (gameAction == Canvas.LEFT) horizontalKey = 2;
            if (gameAction == Canvas.RIGHT) horizontalKey = 5;
            if (keyCode == -1 || keyCode == KEY_NUM5) hitFlag = 1;

        } else if (screenState == 102) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    // Backward from a built-in index below 7 wraps to index + 41 (6 becomes 47).
                    // From the first stored profile it goes to 41 when no further profile exists.
                    opponentIndex -= 7;
                    if (opponentIndex < 0) {
                        if (-opponentIndex % 7 != 0) {
                            opponentIndex += 48;
                        } else if (opponentIndex < -7 * profiles.length) {
                            opponentIndex = 41;
                        }
                    }
                    drawScreen();
                }
            } else {
                // Forward steps visit all 48 built-ins (0, 7 … 42, 1, 8 …). After 41, the wrap
                // goes into the stored profiles, from the last one (-7 * length) toward -7, and
                // then on to 0.
                opponentIndex += 7;
                if (opponentIndex > 47) {
                    opponentIndex -= 48;
                    if (opponentIndex == 0) {
                        opponentIndex = (byte)(-7 * profiles.length);
                    }
                }
                drawScreen();
            }
        } else if (screenState == 103) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    courtIndex--;
                    if (courtIndex < 0) {
                        courtIndex = 2;
                    }
                    drawScreen();
                }
            } else {
                courtIndex++;
                if (courtIndex > 2) {
                    courtIndex = 0;
                }
                drawScreen();
            }
        } else if (screenState == 101) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    courtChoice--;
                    if (courtChoice < 0) {
                        courtChoice = (byte)(tournamentNames.length - 1);
                    }
                    drawScreen();
                }
            } else {
                courtChoice++;
                if (courtChoice >= tournamentNames.length) {
                    courtChoice = 0;
                }
                drawScreen();
            }
        } else if (screenState == 111) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    // Backward from 0 jumps to 47, then steps by 7 down to 5 and wraps to 47
                    // again; forward from 0 visits 0, 7 … 42 and wraps to 0.
                    selectedLook -= 7;
                    if (selectedLook < 0) {
                        selectedLook = 47;
                    }
                    drawScreen();
                }
            } else {
                selectedLook += 7;
                if (selectedLook > 47) {
                    selectedLook = 0;
                }
                drawScreen();
            }
        } else if (screenState == 108) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    racketIndex--;
                    if (racketIndex < 0) {
                        racketIndex = 2;
                    }
                    drawScreen();
                }
            } else {
                racketIndex++;
                if (racketIndex > 2) {
                    racketIndex = 0;
                }
                drawScreen();
            }
        } else if (screenState == 107) {
            if (gameAction != Canvas.DOWN && gameAction != Canvas.RIGHT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.LEFT) {
                    shoeIndex--;
                    if (shoeIndex < 0) {
                        shoeIndex = 2;
                    }
                    drawScreen();
                }
            } else {
                shoeIndex++;
                if (shoeIndex > 2) {
                    shoeIndex = 0;
                }
                drawScreen();
            }
        } else if (screenState == 112) {
            // Any key on the result screen either moves to the next tournament round with a fresh
            // opponent or returns to the menu.
            resetRound();
            if (gameMode == 7 && roundNumber < tournamentRounds[courtChoice] && roundNumber > 0) {
                endRound();
                roundNumber++;
                opponentIndex = randomServe(roundNumber);
                screenState = 104;
                setCommands(midletRef.pairCommands);
                drawScreen();
            } else {
                midlet.setState(1);
            }
        }
    }

    // Picks a random opponent for the given round, of the other gender bit than the player
    byte randomServe(int round) {
        // Row 0 to 6 times 7 plus round - 1. Since showMatchStart weighs index % 7 most, later
        // rounds draw stronger opponents unless the +7 wraps past 47; for row 3, round 1 gives i1
        // 4 and round 7 gives 46.
        int shot = NicknameMidlet.randomInt(7) * 7 + (round - 1);
        // Adding 7 mod 48 flips bit 0 (7 is odd, 48 even), so the result always has bit 0 equal to
        // shotFlags bit 0. For example, round 1 and row 3 give 21, which becomes 28 when shotFlags
        // is even.
        // Round 7 with row 6 gives 48, which wraps to 0 like the other codes past the built-ins.
        if ((shotFlags & 1) != (shot & 1)) {
            shot = (shot + 7) % 48;
        }
        return (byte)(shot % 48);
    }

    public void keyReleased(int keyCode) {
        // Releasing any key clears both held directions.
        horizontalKey = 0;
        verticalKey = 0;
    }

    public void showShoeScreen() {
        screenState = 107;
        setCommands(midletRef.pairCommands);
        drawScreen();
    }

    public void showRacketScreen() {
        screenState = 108;
        setCommands(midletRef.pairCommands);
        drawScreen();
    }

    public void showNameInput() {
        screenState = 109;
        if (nameBox == null) {
            // A reusable box holding up to 12 characters of any kind, kept until showTitle clears
            // it.
            nameBox = new TextBox(midlet.getString(215), nickname, 12, 0);
            nameBox.addCommand(midletRef.okCommand);
            nameBox.addCommand(midletRef.keepCommand);
            nameBox.setCommandListener(midletRef);
        }
        Display.getDisplay(midlet).setCurrent(nameBox);
    }

    public void showPinInput() {
        screenState = 110;
        if (pinBox == null) {
            // Constraint 2 is numeric, and two characters keep the PIN within 0 to 99, which fits
            // the byte it is parsed into.
            pinBox = new TextBox(midlet.getString(217), "" + pin, 2, 2);
            pinBox.addCommand(midletRef.okCommand);
            pinBox.addCommand(midletRef.keepCommand);
            pinBox.setCommandListener(midletRef);
        }
        Display.getDisplay(midlet).setCurrent(pinBox);
    }

    public void showSaveScreen() {
        screenState = 111;
        // The picker starts on the current look; fireAction stores the choice only when confirmed.
        selectedLook = shotFlags;
        setCommands(midletRef.pairCommands);
        drawScreen();
    }

    public void resetProfile() {
        // Name, PIN, look and equipment stay; only the stats, money and coins are reset.
        power = 1;
        totalMoney = 0;
        level = 1;
        coins = 0;
        consistency = 1;
    }

    public void showAbout() {
        screenState = 113;
        // A form with only a title serves as the reset confirmation; its OK leads to fireAction
        // for state 113.
        Displayable displayable = new Form(midlet.getString(260));
        displayable.addCommand(midletRef.keepCommand);
        displayable.addCommand(midletRef.okCommand);
        displayable.setCommandListener(midletRef);
        Display.getDisplay(midletRef).setCurrent(displayable);
    }

    public void hideNotify() {
        // Pausing freezes the physics and player movement, while the game loop keeps redrawing.
        paused = true;
    }

    public void showNotify() {
        paused = false;
    }
}
