/*
 * Builds PNG files in memory from raw image resources and keeps the decoded MIDP images in a cache
 * split into groups. encodePng takes imageWidth, imageHeight, paletteIndex and the pixel bytes at
 * a given offset in imageData. It writes an indexed or RGBA PNG back to the start of the same
 * buffer and leaves its length in pngSize. flipImage and transposeImage rebuild the pixels in
 * imageData from the pixelData copy and set transposed, which encodePng reads to choose which
 * dimension it writes as the width. All encoder state is static, so only one image can be built at
 * a time. loadImageGroup reads the palettes once and then fills a group's image slots, which
 * unloadImageGroup clears again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import com.nokia.mid.ui.DeviceControl;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;

/**
 * Every member shown is static, so the image cache and the encoder buffers are shared by all
 * instances of the screen.
 *
 * Every member is static, so the layout, map and timers are one shared set for any instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    //  PNG encoder state
    /**
     * CRC-32 lookup table, built on first use
     */
    private static int[] crcTable;
    /**
     * Running CRC of the chunk being written
     */
    private static int crc;
    /**
     * Write position inside imageData while encoding
     */
    private static int pngLength;
    /**
     * Length of the last encoded PNG
     */
    private static int pngSize;
    /**
     * True when the current image is written as RGBA instead of indexed colour
     */
    private static boolean hasAlpha;
    /**
     * Chunk type tags passed to writeChunk, which writes the first four bytes of each and adds
     * them to the checksum.
     */
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    /**
     * PNG chunk type tags as ASCII bytes, per the PNG format.
     */
    private static byte[] trnsType = "tRNS".getBytes();
    /**
     * PNG chunk type names (end and image data) as byte arrays.
     */
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    /**
     * RGB565 palettes, read from resource "p"
     */
    private static short[][] palettes;
    /**
     * Set only after every palette has been read; it stays false if reading failed, so the next
     * loadImageGroup call tries again.
     */
    private static boolean palettesLoaded = false;
    /**
     * Payload of the chunk being written
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Source pixel data and PNG output buffer
     *
     * imageData is the work buffer that encodePng encodes from, and pixelData keeps an unflipped
     * copy of the pixels so each flip variant can start from the original.
     */
    private static byte[] imageData = new byte[17431];
    /**
     * Palette of the current image; 255 means RGBA
     */
    private static int paletteIndex;
    /**
     * True when width and height of the current image are swapped
     */
    private static boolean transposed;
    /**
     * These keep the source pixels' own order, since transposeImage does not swap them; only the
     * transposed flag makes encodePng swap width and height.
     */
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Copy of the pixel data used by the flip and transpose transforms
     */
    private static byte[] pixelData = new byte[17431];
    /**
     * pixelData index i corresponds to imageData[dataStart + i], and its first four bytes hold the
     * stored width and height as two-byte pairs, which transposeImage swaps.
     */
    private static int dataStart;
    /**
     * Indexed the same way as flipCodes; a group owns the slots from shortTable[group + 35]
     * up to the next group's start.
     *
     * Indexed by frame slot; flipCodes records the flip code stored with each extra variant and
     * 15 after the last one.
     */
    private static Image[] images = new Image[465];
    /**
     * Searched by findImageIndex, where the value 15 ends a group's key list.
     */
    private static int[] flipCodes = new int[465];
    /**
     * Offset of the pixel data relative to dataStart
     */
    private static int pixelOffset;
    private static int priorityEndTick = 0;
    private static int playingPriority = 0;
    /**
     * Per sound group state: 0 not requested, 1 requested, 2 loaded into cacheEntries.
     */
    private static byte[] soundGroupState;
    private static Player currentPlayer;
    private static int volume = 100;
    /**
     * Sound slots holding either a prefetched Player or the raw bytes of a sample.
     */
    private static Object[] cacheEntries;
    /**
     * Becomes true once initSounds has allocated soundGroupState and cacheEntries; the sound methods check
     * it first.
     */
    private static boolean soundsInitialized = false;
    /**
     * The fonts used: proportional and bold in the small, medium and large sizes, and the system
     * face, plain and small.
     */
    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textEffectColor;
    /**
     * drawText reuses cachedFontNumber and cachedFontFrame as the cached font number and frame number, to skip
     * redundant setFont calls.
     */
    private static int cachedFontNumber = -1;
    private static int cachedFontFrame = -1;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameNumber;
    /**
     * Smoothed game clock in milliseconds, advanced by updateTimer
     */
    private static int tick;
    private static int currentTime;
    /**
     * Subtracted from `playedCellBlinkTimer` on each `drawStageBoard` call, so it is the elapsed time per
     * frame in the same units as `tick`.
     */
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean gameOver;
    private static int timerLastUpdate;
    private static int previousFrameTick;
    /**
     * Number of valid entries in timerHistory, capped at 4.
     */
    private static int timerSampleCount;
    private static int averageFrame;
    private static int timerStartTime;
    /**
     * Ring of the last four timer readings that updateTimer uses to average frame length, despite
     * the name.
     */
    private static int[] timerHistory = new int[4];
        /**
     * Options record of exactly 94 bytes stored as "ropt"; any other length is discarded and
     * replaced by defaults at startup.
     */
    /**
     * Option bytes. Index 0 is the sound flag (toggling it stops music), index 1 triggers a
     * vibration when switched on, and index 2 is the level the sound slider shows; indices 4 to 92
     * are wiped by the progress reset.
     */
    /**
     * Slot 2 holds a level from 0 to 64 in steps of 8, and slot 0 is 1 whenever that level is
     * nonzero (see adjustOption).
     */
    /**
     * Level cell values at index 4 + world*30 + stage*5 + cell, with 0 meaning not cleared, 1
     * cleared and 2 cleared with every star taken (playerState[12] reached starsRequired); a result
     * never lowers a value.
     */
    // per stage and label results: 0 = none, 1 = ghost, 2 = cleared
    private static byte[] boardState;
    private static byte[] sampleTypes;
    /**
     * Index table into the resources; image groups start at entry 35
     */
        /**
     * Filled by run() from the resource; the menu code reads shortTable[758 + item * 4 + 2] as a
     * per-item state: 0 shown, 1 greyed (the cursor skips it), 2 hidden.
     */
    // menu items are stored as 4 shorts each from offset 758: kind, argument, state, label
    /**
     * Mixed table: an item list is reached through offsets 736 and 638, and each menu item has
     * four entries from 758, where the third entry set to 1 marks the item locked and greyed.
     */
    private static short[] shortTable;
    private static int[] dataInts;
    private static boolean initialized;
    private static byte startupOption;
    private static boolean layoutBusy;
    private static int loadingDots;
    private static DataInputStream dataStream;
    /**
     * Holds 281 entries, which paint reads by fixed index for its messages and titles.
     *
     * Indexed directly by script operands in opcodes 13, 14, 17 and 18, so a script index outside
     * 0..280 throws.
     *
     * Text looked up by numeric id; drawing code skips or waits on an entry that is still null.
     *
     * Text table indexed by number; for example 75 is the value caption and 33 + 2n / 34 + 2n are
     * the two lines describing card n.
     */
    private static String[] stringTable = new String[281];
    /**
     * queuedKeys and queuedKeyPressed form a queue of key events: a code in 0..110 and true for a
     * press or false for a release.
     *
     * Pending key events, queuedKeyCount entries long: queuedKeys holds the code and queuedKeyPressed tells
     * press from release; run() drains and resets the queue every pass.
     */
    private static int[] queuedKeys = new int[20];
    /**
     * Indexed directly by key code, so every queued code must lie in 0..110.
     */
    private static boolean[] keysDown = new boolean[111];
    private static boolean[] queuedKeyPressed = new boolean[20];
    private static int queuedKeyCount = 0;
    private static boolean keyEventArrived;
    /**
     * Graphics that all drawing goes to
     */
    private static Graphics graphics;
    private static boolean paintRequested = false;
    private static boolean frameRendered;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean inPause;
    public static boolean paused;
    private static boolean needsRepaint;
    private static GameMidlet midlet;
    /**
     * Setting this to null makes run() return at its next check, including from inside the paused
     * sleep loop.
     */
    public static Thread loop;
    private static GameScreen instance;
    private static int lastKeyPressTime;
    /**
     * keyPressed calls notifyAll on this object, so any thread waiting on it wakes on each key
     * press.
     *
     * The idle menu loop waits on this lock for up to 10 seconds, so a notify on it wakes the loop
     * early.
     */
    private static Object keyLock = new Object();
    private static boolean idle;
    private static boolean leaveMenuRequested;
    private static boolean inSplash;
    private static boolean confirmActive;
    private static boolean splashStarted;
    private static boolean menuStateInitialized;
    private static int pendingConfirmItem;
    private static String confirmText;
    /**
     * One page id per menu level, indexed by menuDepth; the current page is screenStack[menuDepth].
     *
     * Open menu ids, deepest at menuDepth; selectedSlot keeps each level's cursor while a child is
     * open, so nesting is limited to nine levels.
     *
     * Screen ids; the entry at `menuDepth` decides what `drawScreen` paints and whether it paints
     * at all.
     */
    private static int[] screenStack = new int[9];
    private static int[] selectedSlot = new int[9];
    /**
     * Ids of the visible items of the current list menu, in display order; menuItemCount is how
     * many are valid.
     */
    private static int[] menuItems = new int[30];
    /**
     * -1 means no menu is open, so the next pushMenu has no cursor to save.
     */
    private static int menuDepth;
    private static int cursorIndex;
    private static int menuItemCount;
    private static int menuLayout;
    private static int titleIndex;
    private static int firstVisibleRow;
    private static int queuedMenu;
    private static int resumeMenu;
    private static int textScrollLine;
    private static int visibleRows;
    private static int cursorY;
    private static int dialogPage;
    /**
     * Lines per page, never below 1.
     */
    private static int linesPerPage;
    /**
     * Count of wrapped lines produced by setText.
     */
    private static int lineCount;
    /**
     * Number of pages the last setText layout needs, rounded up.
     */
    private static int pageCount;
    /**
     * Index of the first line on the last page (lines minus lines per page); negative when
     * everything fits on one page with room left.
     */
    private static int lastPageStart;
    /**
     * Per-line alignment style, or -65535 for a label/value line whose value sits in lineValues.
     */
    private static int[] lineStyles = new int[250];
    /**
     * Per wrapped line: the text, or the label part of a label/value line; setText clears all 250
     * slots before each layout.
     */
    private static String[] lineLabels = new String[250];
    private static String[] lineValues = new String[250];
    /**
     * False while setText is filling the line arrays, so drawLines draws nothing from a half-built
     * layout.
     */
    private static boolean linesReady;
    /**
     * Widest wrapped line seen; setText only raises it, and layoutBox resets it to 0 first.
     */
    private static int maxLineWidth;
    /**
     * Holds the wrap width, not a height; setText sets it and drawLines uses it to offset centered
     * and right-aligned lines.
     */
    private static int wrapWidth;
    /**
     * Outer box from layoutBox: boxX is its left edge, boxY its top edge, boxWidth its width
     * and boxHeight its height.
     */
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Top-left point where layoutBox places the text lines, x then y.
     */
    private static int textX;
    private static int textY;
    private static int textFont;
    /**
     * Index of the first line on the visible page; turnPage moves it by whole pages.
     */
    private static int boxScrollLine;
    private static int messageFont;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    /**
     * 360-entry tables in 16.16 fixed point (65536 is 1.0), indexed by whole degrees and built once
     * in run().
     *
     * Sine table in whole degrees
     */
    private static int[] sinTable;
    private static int[] cosTable;
    private static Random random;
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Tile records of four shorts each, read as first frame id, frame count in the low byte, and
     * ticks per frame.
     */
    private static short[] tileRecords;
    /**
     * Cells in row-major order, then pairs of animation id and duration, with the map width and
     * height in the last two shorts.
     */
    private static short[] collisionMap;
    private static int worldTheme;
    /**
     * Per animation code 0..31: start tick in animBase and length in ticks in animDuration.
     */
    private static int[] animBase;
    private static int[] animDuration;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapTop;
    private static int bottomBarY;
    private static int mapLeft;
    private static int mapRight;
    private static int bottomBarHeight;
    private static int sideBarHeight;
    private static int rightBarWidth;
    /**
     * Map index currently loaded into collisionMap, -1 when none.
     */
    private static int loadedMap;
    private static short[] tileSounds;
    private static int soundCooldown;
    private static int lastSoundTick;
    /**
     * Player record of 14 ints: run() reads [0],[1] as position, [2],[3] as the aim direction with
     * 10 fractional bits, [6],[7] as the starting camera point, [10] as the score that
     * displayedScore counts towards and bit 4 of [13] as a flag that stops the follow camera.
     *
     * handleKey reads elements 0 and 1 as a position, scales each by 22/16 and truncates it to a
     * multiple of 1024 before centring the camera on it.
     */
    private static int[] playerState;
    private static int[] enemyX;
    private static int[] actorState;
    private static int sampleStep;
    /**
     * Rotation in 1/256 degree units, kept in 0..92159 by stepSpin and read as whole degrees via
     * angle >> 8.
     */
    private static int angle;
    private static int angularVel;
    private static int playerScreenX;
    private static int playerScreenY;
    private static int sampledVelX;
    private static int sampledVelY;
    private static int bonusX;
    private static int bonusY;
    private static int bonusStartY;
    private static int bonusValue;
    private static int badgeFlashStart;
    private static int aimOriginX;
    private static int aimOriginY;
    private static int displayedAngle;
    private static boolean optionFlag;
    private static int aimLinePhase;
    /**
     * Camera position and target are 10-bit fixed point; the drawing code shifts them right by 10
     * to get pixels.
     *
     * Camera position in the same fixed point as world coordinates; the projection and view helpers
     * compare against it after shifting by 10.
     */
    private static int camX;
    private static int camY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    /**
     * Script program: -6 and -4 stop a run, -7 closes a block, -8 starts an else-if, -9 an else,
     * and -11..-14 open conditionals.
     */
    private static int[] objectScript;
    /**
     * Ten ints per object; drawMap needs slot 3 to equal 256, reads slot 5 as a tile record index
     * and slot 6 as a mode in the top byte with a start tick in the low 24 bits.
     *
     * Ten ints per entity: slots 0 and 1 hold script positions for runScript (0 means none), 2 a
     * type byte, 5 and 8 a second byte, 9 the collision map cell.
     *
     * Ten ints per object: 2 is the sprite group id, 3 and 4 are on/off fields that must both be
     * nonzero for the object to collide, 5 is a tile id, 6 holds an animation mode in the top byte and its start time below,
     * 7 is a per-object script variable and 9 is a row-major tile position.
     *
     * Ten ints per entity: slot 8 holds the type, and slots 3 to 7 are reset from it whenever a
     * level restarts.
     */
    private static int[] objects;
    private static int entityCount;
    private static int stepScriptPc;
    private static int hookEntryPc;
    private static int[] scriptVars;
    /**
     * Set by runScript; the operand -1 resolves to this index.
     */
    private static int currentObject;
    /**
     * Sprite group of the current object; the operand -2 resolves to this value.
     */
    private static int currentObjectType;
    private static int starsRequired;
    /**
     * While true, opcodes 6, 9 and 16 neither spawn sparks nor call playTileSound.
     */
    private static boolean startScriptRunning;
    private static int timeLeft;
        // 8 ints per particle: x, y, vx, vy, type, life, collision mode, unused
    private static int[] particleState;
    /**
     * Next slot to fill in the 220-entry ring; when the ring is full, the oldest particle is
     * overwritten.
     */
    private static int particleIndex;
    private static boolean launched;
    private static boolean flag24;
    private static int hitTileId;
    private static int hitObjectCell;
    private static int playerSpeed;
    /**
     * Added to the vertical velocity of every particle with a nonzero mode on each update, and
     * also sets the minimum upward speed after a bounce.
     */
    private static int gravity;
    private static int bounceCount;
    private static int lastIdleTime;
    private static int dragFixedPt;
    private static int startBonusTime;
    private static int value108;
    private static int value109;
    private static int value110;
    private static int value111;
    private static int value112;
    private static int value113;
    private static int value114;
    private static int value115;
    private static short[] collisionCells;
    private static int knockoutVelX;
    private static int knockoutVelY;
    /**
     * Degrees times 256; directionAngle >> 8 gives the table index, so the starting value 34560 is 135
     * degrees.
     *
     * Set by the eight-way choice in state 12 or stepped by 256 per held key in state 10; state 10
     * then copies it into displayedAngle.
     *
     * Angle in degrees scaled by 256; setState shifts it right by 8 and reduces it mod 360 to
     * index sinTable and cosTable.
     */
    private static int directionAngle;
    /**
     * Kept between 3072 and 10240 by the up and down keys while aiming.
     */
    private static int aimPower;
    /**
     * The direction (as directionAngle) along which the flight last turned the velocity; -1 while
     * no direction is chosen.
     */
    private static int turnedAngle;
    private static int value121;
    /**
     * Set once the first key in state 12 has picked one of the eight directions; after that, keys
     * only bend an axis direction into a diagonal.
     */
    private static boolean directionChosen;
    /**
     * Bar fill value on a 0..17000 scale, mapped by drawHud onto 116 pixels.
     */
    private static int barTarget;
    private static int actionCount;
    private static int cachedTileX;
    private static int cachedTileY;
    private static int value126;
    private static int value127;
    /**
     * 3x3 grid of map cells; isNearTarget reads only its bottom row, slots 6, 7 and 8.
     */
    private static short[] surroundingCells;
    /**
     * Weight from 0 to 40 for blending the aiming camera into the follow camera; 40 or more means
     * the camera follows the player alone.
     */
    private static int flightSteps;
    private static boolean pauseAllowed;
    private static int turnStartTime;
    private static boolean accelerating;
    private static int knockoutTime;
    /**
     * Bits read in handleKey: 1 allows state 12, 2 allows turning, 8 allows state 11 and 0x10
     * allows direction choice in state 12.
     */
    private static int controlFlags;
    /**
     * Ring of 1000 particles with six ints each; a birth time of -1 marks a slot the update skips.
     *
     * Holds 1000 slots of six ints; a start tick of -1 marks a free slot.
     */
    private static int[] particles;
    /**
     * Next particle slot to overwrite, always kept in 0..999 so that slot * 6 stays inside the
     * 6000-int array.
     */
    private static int nextParticleSlot;
    private static int animOffset;
    /**
     * Leftover frame time, under 30 after each drawRankPage, carried into the next frame's fixed
     * steps.
     */
    private static int animAccum;
    private static boolean[] burstPlayed;
    /**
     * Scenery records of 7 ints: sprite id, start and end of the visible range, kind, x, y, and a
     * flag that shows the record in phase 0.
     */
    private static int[] objPos;
    private static int splashTime;
    private static int phaseTime;
    private static int particleTick;
    private static int splashPhase;
    private static int lastSplashPhase;
    private static boolean hasPlayed;
    private static int barPrev;
    private static int barVelocity;
    private static int tapBarTimer;
    private static int displayedScore;
    private static int value144;
    private static boolean newRecord;
    private static boolean messageOpen;
    private static int messageNextState;
    private static int sparkleEndTime;
    private static int nextSparkleTick;
    private static int sparkleFrame;
    private static int messageLockEnd;
    private static boolean messageDelayed;
    private static boolean dialogOpen;
    private static int stepStartTime;
    private static int stepType;
    private static int requestedStep;
    private static int scoreBeforeBonus;
    private static int loadStatus;
    private static int stepDuration;
    private static int scrollPosition;
    private static int oldCellValue;
    private static int resultCode;
    private static int value159;
    private static boolean resultStepsDone;
    private static int oldBestScore;
    private static boolean waitForStep;
    /**
     * Below 7 the current message can still be skipped ahead to step 7; 9 is written when a
     * following message is queued.
     */
    private static byte messageStep;
    private static boolean stepping;
    private static int attemptCount;
    private static boolean blinkFlag;
    private static boolean hasNextMessage;
    private static boolean hasPenalty;
    private static boolean downPressed;
    private static int currentStep;
    private static int lastIndex;
    /**
     * Best level scores, using the same world*30 + stage*5 + cell layout as boardState without the
     * 4-byte offset.
     */
    private static int[] bestScores;
    /**
     * Any value other than -1 makes toScreenY follow the camera at a quarter rate and lifts the
     * tower background's ground line.
     */
    private static int specialMode;
    private static int releaseY;
    private static boolean dragActive;
    private static int[] dragPath;
    private static boolean quitRequested;
    /**
     * Tick counter that getTileFrame, drawMap and the animation timers read as the current time.
     */
    private static int levelTime;
    private static int stepDelta;
    private static int stateTimer;
    /**
     * Unconsumed milliseconds for the fixed 25 ms simulation step.
     */
    private static int simAccumulator;
    private static int screenId;
    /**
     * With savedAimPower, holds the angle and aimPower saved when screen 12 is entered; -1 means
     * nothing is saved, and screens 9 and 10 restore the values and reset both to -1.
     */
    private static int savedAngle;
    private static int savedAimPower;
    private static int deathCount;
    private static int retryFlag;
    private static int launchCount;
    private static int hintStartTime;
    private static int arrowHintStartTime;
    private static int arrowHintX;
    private static int arrowHintY;
    private static boolean cameraPanning;
    private static int panTime;
    /**
     * Pan position in whole units; it is shifted left by 10 before it is passed to setCameraTarget.
     */
    private static int panX;
    private static int panY;
    private static int panAxis;
    private static int panStepX;
    private static int panStepY;
    /**
     * One bit per direction key; state 27 accepts a key only when its bit is set.
     */
    private static short allowedDirections;
    private static int aimCameraX;
    private static int aimCameraY;
    /**
     * Used as an earlier total of cell values: onMenuBuilt subtracts it from the current sum to
     * get how much the last result added.
     */
    private static int startCellSum;
    /**
     * 108 ints per world and 18 per stage: entry 1 is the stage's cell count, entry 2 its unlock
     * threshold, and entry 3 + cell*3 + 2 the cell's target score.
     */
    private static int[] levelTable;
    private static boolean exitRequested;
    private static boolean boardChanged;
    private static int worldIndex;
    private static int stageIndex;
    private static int cellIndex;
    private static int playedCell;
    private static int playedCellOldValue;
    private static int playedCellBlinkTimer;
    private static boolean allLevelsCleared;
    private static boolean allStarsTaken;
    private static boolean allTargetsBeaten;
    private static boolean bonusModeUnlocked;
    private static boolean secretUnlocked;
    private static boolean playModeUnlocked;
    private static boolean exitFlag;
    private static int selectedCard;
    private static boolean introPlaying;
    private static boolean unlocksDirty;
    private static int animStart;
    private static boolean lastPageWasCards;
    private static int perfectCellCount;
    private static int partialCellCount;

    /**
     * Adds the first length bytes of data to the running CRC-32.
     */
    private static void updateCrc(byte[] data, int length) {
        // The table is built on the first call only; each entry is the reflected CRC-32 remainder
        // of one byte value after eight shift steps.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Reflected polynomial, because bits are processed lowest first.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // One table lookup per byte; the caller sets crc to -1 before the first byte and
            // complements it after the last, as writeChunk does.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Stores value big-endian into chunkData at offset.
     */
    private static void putInt(int offset, int value) {
        // Most significant byte first, as PNG needs for lengths and dimensions; the arithmetic
        // shift on the top byte is harmless because the cast keeps only eight bits.
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    /**
     * Writes at pngLength and moves it forward with no bounds check, so the whole PNG must fit in
     * the 17431-byte imageData or an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            imageData[pngLength++] = data[n];
        }
    }

    /**
     * Same big-endian order as putInt, but appended to the output at pngLength instead of written
     * into chunkData.
     */
    private static void appendInt(int value) {
        imageData[pngLength++] = (byte) (value >> 24);
        imageData[pngLength++] = (byte) (value >>> 16);
        imageData[pngLength++] = (byte) (value >>> 8);
        imageData[pngLength++] = (byte) value;
    }

    /**
     * Writes a PNG chunk of the given type with length bytes of chunkData as payload.
     */
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and payload but not the length field; starting at -1 and
        // complementing at the end gives the standard PNG chunk CRC.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        // The payload comes from chunkData, so length can be at most 4096.
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    /**
     * Encodes the raw pixels at offset in imageData as a PNG written to the start of
     * imageData, using stored (uncompressed) deflate blocks. Returns the offset after
     * the consumed pixel data.
     */
    private static int encodePng(int offset) {
        // Output restarts at byte 0 of imageData, the array the pixels are read from, so the read
        // offset must stay ahead of the growing write position.
        pngLength = 0;
        // Every PNG begins with its fixed eight-byte signature, written before the first chunk.
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // When transposed is set, the stored height becomes the written width; for example, a 10
        // by 4 image after transposeImage is written 4 wide and 10 high.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // Bit depth 8; colour type 6 is RGBA and 3 is indexed; the compression, filter and
        // interlace bytes are all 0.
        chunkData[8] = 8;
        // The assignment also stores hasAlpha for later flipImage and transposeImage calls;
        // paletteIndex 255 selects RGBA.
        if (hasAlpha = palette == 255) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short color;
                // Each 5- or 6-bit channel is widened by repeating its high bits, so full
                // intensity stays full: red 31 gives (31 << 3) + (31 >> 2) = 248 + 7 = 255.
                int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3f;
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[palette].length * 3 + 3);
            // The one-byte tRNS payload is chunkData[0], still the top byte of the width, which is
            // 0 for any width below 2^24, so palette entry 0 becomes fully transparent.
            writeChunk(trnsType, 1);
        }
        // Kept relative to dataStart so flipImage and transposeImage can find the same pixels in
        // pixelData.
        pixelOffset = offset - dataStart;
        // zlib header
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 starts at a = 1 and b = 0 and runs over every uncompressed byte, the filter
        // bytes included.
        int adlerA = 1;
        int adlerB = 0;
        // Units to emit are one filter byte plus one pixel per row; a 16 by 8 image gives 17 × 8 =
        // 136.
        int remaining = (width + 1) * height;
        int column = 0;
        // The do-while always writes at least one block, so an image with zero rows still ends
        // with an empty final block.
        do {
            int blockSize = remaining;
            // The caps keep header plus payload within chunkData's 4096 bytes: 5 + 4087 = 4092 for
            // indexed pixels, and 5 + 1015 × 4 = 4065 for RGBA, where one unit can take four
            // bytes.
            if (palette == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (palette == 255) {
                // Payload starts at chunkData[5], after the stored-block header; outPos counts
                // bytes while n counts units.
                int outPos = 0;
                int n = 0;
                while (n < blockSize) {
                    int value = 0;
                    // the first byte of every row is the filter type 0
                    if (column % (width + 1) != 0) {
                        int first = imageData[offset];
                        offset++;
                        int second = imageData[offset];
                        offset++;
                        int third = imageData[offset];
                        offset++;
                        int alpha = imageData[offset];
                        offset++;
                        // Java bytes are signed, so 256 is added to get 0..255 before each value
                        // enters the checksum.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (third < 0) {
                            third += 256;
                        }
                        if (second < 0) {
                            second += 256;
                        }
                        if (first < 0) {
                            first += 256;
                        }
                        // The first three source bytes come out in reverse order, and the fourth
                        // follows them as the last byte of the pixel.
                        chunkData[outPos + 5] = (byte) third;
                        int sumA = adlerA + third;
                        int sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) second;
                        sumA = adlerA + second;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        chunkData[outPos + 5] = (byte) first;
                        sumA = adlerA + first;
                        sumB = adlerB + sumA;
                        adlerA = sumA % 65521;
                        adlerB = sumB % 65521;
                        outPos++;
                        value = alpha;
                    }
                    column++;
                    chunkData[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                    n++;
                    outPos++;
                }
                // LEN must be the byte count, not the unit count; a filter byte plus three pixels
                // is 4 units but 13 bytes.
                blockSize = outPos;
            } else {
                // One byte per unit: a palette index, or 0 for each row's filter byte.
                for (int n = 0; n < blockSize; n++) {
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = imageData[offset];
                        offset++;
                    }
                    column++;
                    chunkData[n + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 65521;
                    adlerB = sumB % 65521;
                }
            }
            // stored deflate block header: final flag, LEN and NLEN
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian, unlike the PNG fields, and NLEN is its ones' complement; 4087
            // gives LEN bytes F7 0F and NLEN bytes 08 F0.
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            // Subtraction binds tighter than >>>, so this shifts the complement itself.
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatType, blockSize + 5);
        } while (remaining > 0);
        // Adler-32 checksum of the zlib stream
        putInt(0, (adlerB << 16) + adlerA);
        // Adding adlerA cannot carry into the upper half, because it is always below 65521.
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngSize is the byte count to pass to Image.createImage, counted from index 0.
        pngSize = pngLength;
        // The offset now points just past the last pixel byte, which is offset + 4 × width ×
        // height for RGBA input.
        return offset;
    }

    /**
     * The middle argument is ignored; decoding always starts at index 0, where encodePng writes
     * its PNG.
     */
    private static Image createImage(byte[] data, int unused, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Copies pixelData back into imageData, mirrored horizontally and/or vertically.
     */
    private static void flipImage(boolean mirrorX, boolean mirrorY) {
        // Cleared so the next encodePng writes the stored width and height unswapped.
        transposed = false;
        int step = 1;
        int rowStep = 0;
        // Only the pixels from pixelOffset on are rewritten; hasAlpha, imageWidth, imageHeight and
        // pixelOffset must already describe this image.
        int target = dataStart + pixelOffset;
        int source = pixelOffset;
        // Mirroring X walks each target row backwards from its last pixel, so one row leaves the
        // target one width back and a rowStep of two widths reaches the end of the next row; width
        // 4 writes 3, 2, 1, 0, then -1 + 8 = 7.
        if (mirrorX) {
            step = -1;
            target += hasAlpha ? imageWidth - 1 << 2 : imageWidth - 1;
            if (!mirrorY) {
                rowStep = imageWidth << 1;
            }
        }
        // Mirroring Y starts at the last row and walks forwards, and minus two widths returns to
        // the start of the row above; with both flags, step -1 from the very last pixel and
        // rowStep 0 reverse the whole image.
        if (mirrorY) {
            target += hasAlpha ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1);
            if (!mirrorX) {
                rowStep = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                // Reading from the separate pixelData copy lets pixels land in any order without
                // overwriting ones not yet read.
                imageData[target] = pixelData[source];
                if (hasAlpha) {
                    imageData[target + 1] = pixelData[source + 1];
                    imageData[target + 2] = pixelData[source + 2];
                    imageData[target + 3] = pixelData[source + 3];
                    // An RGBA pixel is four bytes, so every step is scaled by 4 while the four
                    // bytes keep their order.
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowStep << 2 : rowStep;
        }
    }

    /**
     * Copies pixelData back into imageData with rows and columns swapped,
     * optionally mirrored.
     */
    private static void transposeImage(boolean mirrorX, boolean mirrorY) {
        // Makes encodePng write imageHeight as the width and imageWidth as the height.
        transposed = true;
        // swap the stored width and height
        imageData[dataStart] = pixelData[2];
        imageData[dataStart + 1] = pixelData[3];
        imageData[dataStart + 2] = pixelData[0];
        imageData[dataStart + 3] = pixelData[1];
        // Source pixel (r, c) goes to output row c, column r, in rows imageHeight long: step moves
        // down one output row per source column, and rowStep undoes the w × h advance and moves
        // one column right; with w = 3 and h = 2 the targets are 0, 2, 4, then 6 - 6 + 1 = 1, 3,
        // 5.
        int step = imageHeight;
        int rowStep = -imageWidth * imageHeight + 1;
        int target = dataStart + pixelOffset;
        int source = pixelOffset;
        // With both flags, the walk starts at the last pixel and runs backwards, sending (r, c) to
        // w·h − 1 − c·h − r; with w = 3 and h = 2 the targets are 5, 3, 1, then 4, 2, 0.
        if (mirrorX && mirrorY) {
            step = -imageHeight;
            rowStep = imageHeight * imageWidth - 1;
            target += hasAlpha ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1;
        } else if (mirrorX) {
            rowStep = -imageHeight * imageWidth - 1;
            target += hasAlpha ? imageHeight - 1 << 2 : imageHeight - 1;
        } else if (mirrorY) {
            rowStep = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += hasAlpha ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1);
        }
        // The loops follow the source shape, imageHeight rows of imageWidth pixels, whatever the
        // output shape.
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageData[target] = pixelData[source];
                if (hasAlpha) {
                    imageData[target + 1] = pixelData[source + 1];
                    imageData[target + 2] = pixelData[source + 2];
                    imageData[target + 3] = pixelData[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowStep << 2 : rowStep;
        }
    }

    /**
     * Returns the base image index of the sprite, or the index after the entry with
     * the given key; the key list ends at the value 15.
     */
    private static int findImageIndex(int spriteIndex, int key) {
        // The base index comes from entry spriteIndex + 43 of shortTable, whereas loading and
        // unloading an image group use group + 35.
        int index = shortTable[spriteIndex + 43];
        // Key 0 skips the search and returns the base index.
        if (key != 0) {
            int current;
            // The index moves forward before the compare, so a match returns the slot after it;
            // with keys 5, 7, 15 from the base, key 7 returns base + 2, and a missing key 9 also
            // stops at the 15 and returns base + 2.
            while ((current = flipCodes[index]) != 15) {
                index++;
                if (current == key) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Uses the sprite's base image, which must already be loaded or a NullPointerException is
     * thrown.
     */
    private static int getImageHeight(int spriteIndex) {
        int index = findImageIndex(spriteIndex, 0);
        return images[index].getHeight();
    }

    /**
     * Same lookup and precondition as getImageHeight.
     */
    private static int getImageWidth(int spriteIndex) {
        int index = findImageIndex(spriteIndex, 0);
        return images[index].getWidth();
    }

    /**
     * Loads the palettes once and then all images of the group, unless they are loaded.
     */
    private static void loadImageGroup(int group) {
        // The range ends at the next group's start, entry group + 36.
        int index = shortTable[group + 35];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int count;
                // Counts and sizes are single bytes read as unsigned, giving 0..255.
                if ((count = dataStream.readByte()) < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int palette = 0; palette < count; palette++) {
                    int size;
                    if ((size = dataStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[palette] = new short[size];
                    // Entry 0 is not stored in the resource and stays 0; encodePng skips it too.
                    for (int entry = 1; entry < size; entry++) {
                        palettes[palette][entry] = dataStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception e) {}
        }
        // Only the group's first slot is checked, so the group counts as loaded once that image
        // exists.
        if (images[index] != null) {
            return;
        }
        try {
            // The resource name is "g" followed by the group number in decimal, for example g12.
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // The index moves by whatever loadSprite returns, not by one.
            for (; index < shortTable[35 + (group + 1)]; index = loadSprite(index)) {
                tickFrame(2, index);
            }
            closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears every slot from the group's start up to the next group's start, so the next
     * loadImageGroup finds images[start] null and reads the group again; the Image objects can
     * then be collected once nothing else refers to them.
     */
    private static void unloadImageGroup(int group) {
        for (int index = shortTable[group + 35]; index < shortTable[35 + (group + 1)]; index++) {
            images[index] = null;
        }
    }


	/**
	 * Size of the key flag table; keyPressed and keyReleased shift codes by 50, so only raw codes
	 * from -50 to 60 fit.
	 */
	private static final int KEY_COUNT = 111;
	/**
	 * Style bits combined with a font number in drawText and getTextWidth; the font number itself
	 * sits in the low 7 bits.
	 */
	private static final int LETTER_SHADOW = 512;
	private static final int LETTER_OUTLINE = 1024;
	private static final int LETTER_UPPERCASE = 8192;
	private static final int LETTER_LOWERCASE = 16384;

    /*
     * Runs a MIDP game canvas's shared static services: sprite frames decoded from a packed resource
     * into images and flipped or rotated variants, a grouped sound cache, text drawing with shadow and
     * outline effects, a smoothed frame timer, record-store persistence, resource stream reading and a
     * queue of raw key events. All state is static and shared, so most helpers assume earlier setup.
     * openResource must place dataStream before the read helpers run, graphics must be set before
     * drawing, and shortTable, dataInts and sampleTypes must already be loaded because the sound,
     * string and key lookups index into them.
     */

	/**
	 * Reads one frame header and its pixels from dataStream into images[imageSlot], then
	 * builds one extra image per flip code that follows. Width and height are unsigned shorts; a
	 * depth byte of 255 means 4 bytes per pixel, else 1. Example: width 10, height 5, depth 255
	 * gives 200 bytes, read at 17431 - 200 - 1 = 17230. Each variant goes in the next slot, with
	 * its code in flipCodes, and 15 marks the end. Returns the first free slot after the frames.
	 * If an exception occurs the rest is skipped, but a slot index is still returned.
	 */
	private static int loadSprite(int imageSlot) {
		try {
			imageWidth = dataStream.readUnsignedShort();
			imageHeight = dataStream.readUnsignedShort();
			int length = ((paletteIndex = dataStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth)
					* imageHeight;
			// pixel data is read into the tail of the buffer
			int start = 17431 - length - 1;
			readResource(start, length, imageData);
			transposed = false;
			dataStart = start;
			for (int i = 0; i < length; i++) {
				pixelData[i] = imageData[i + start];
			}

			encodePng(start);
			images[imageSlot] = createImage(imageData, 0, pngSize);

			int flipFlags = dataStream.readByte();

			// The low nibble of the flag byte is the number of flip codes that follow.
			int flipCount = flipFlags & 0x0F;
			if (flipCount > 0) {
				int[] flips = new int[flipCount];
				for (int i = 0; i < flipCount; i++)
					flips[i] = dataStream.readByte();
				for (int flipIndex = 0; flipIndex < flipCount; flipIndex++) {
					int flip = flips[flipIndex];
					// Copies back the pixels before pixelOffset (none, as encodePng starts at dataStart);
					// every variant is made from the unflipped frame, as the transforms read pixelData.
					for (int i = 0; i < pixelOffset; i++) {
						imageData[i + dataStart] = pixelData[i];
					}
					switch (flip) {
						case 1:
							transposeImage(true, false);
							break;
						case 2:
							flipImage(true, true);
							break;
						case 3:
							transposeImage(false, true);
							break;
						case 4:
							flipImage(true, false);
							break;
						case 5:
							flipImage(false, true);
							break;
						case 6:
							transposeImage(false, false);
							break;
						case 7:
							transposeImage(true, true);
							break;
					}
					encodePng(dataStart);
					images[imageSlot + 1] = createImage(imageData, 0, pngSize);
					flipCodes[imageSlot] = flips[flipIndex];
					imageSlot++;
				}

				flipCodes[imageSlot] = 15;
			}
		} catch (Exception ex) {
		}

		return imageSlot + 1;

	}

	private static void drawSprite(int spriteIndex, int xPos, int yPos, int anchor, int flip) {
		int rectWidth = getImageWidth(spriteIndex);
		int rectHeight = getImageHeight(spriteIndex);
		// These are the codes that loadSprite handles with transposeImage, so the box is rotated
		// and width and height swap.
		if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
			int swap = rectWidth;
			rectWidth = rectHeight;
			rectHeight = swap;
		}
		// The anchor bits match the MIDP Graphics constants: 1 centres horizontally and 8 aligns
		// right; 2 centres vertically and 32 aligns bottom. Example: width 20 with anchor 1 moves
		// x left by 10. The image is then drawn top-left with anchor 0.
		xPos -= ((anchor & 1) != 0 ? rectWidth >> 1 : (anchor & 8) != 0 ? rectWidth : 0);
		yPos -= ((anchor & 2) != 0 ? rectHeight >> 1 : (anchor & 32) != 0 ? rectHeight : 0);

		int rotatedIndex = findImageIndex(spriteIndex, flip);
		graphics.drawImage(images[rotatedIndex], xPos, yPos, 0);

	}

	/**
	 * Maps a sampleTypes sample type to the MIME type passed to Manager.createPlayer; unlisted
	 * types give null.
	 */
	private static String getMimeType(int sampleType) {
		switch (sampleType) {
			case 1:
				return "audio/midi";
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			default:
				return null;
			case 3:
				return "audio/x-wav";
			case 4:
				return "audio/amr";
			case 9:
				return "audio/mpeg";
			case 15:
				return "audio/aac";
			case 16:
				return "audio/mp4";
		}
	}

	private static void setVolume(int level) {
		if (!soundsInitialized) {
			initSounds();
		}

		// Scales a level where 64 means 100 percent: 64 * 100 >> 6 is 100 and 32 gives 50. The <<
		// 8 >> 8 sign-extends the low 24 bits before the result is clamped to 0..100.
		level = level * 100 >> 6 << 8 >> 8;

		if (level > 100) {
			level = 100;
		} else if (level < 0) {
			level = 0;
		}

		volume = level;

		// Applies the new level to every prefetched player and to the current streaming player;
		// devices with no VolumeControl are ignored.
		for (int i = 0; i < 23; i++) {
			if ((cacheEntries[i] instanceof Player)) {
				try {
					((VolumeControl) ((Player) cacheEntries[i]).getControl("VolumeControl"))
							.setLevel(volume);
				} catch (Exception ignored) {
				}
			}
		}

		if ((currentPlayer instanceof Player)) {
			try {
				((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volume);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Allocates the sound tables lazily and marks every group as not requested.
	 */
	private static void initSounds() {
		soundGroupState = new byte[3];
		cacheEntries = new Object[23];
		for (int i = 0; i < 3; i++) {
			soundGroupState[i] = 0;
		}
		soundsInitialized = true;
	}

	/**
	 * Loads every group that is marked requested (1) and marks it loaded (2). shortTable[457 + i]
	 * is the group's first sample, shortTable[454 + i] the sample count, and dataInts[first + 4]
	 * the offset in resource "s". The samples are read one after another from there.
	 */
	private static void loadSounds() {
		if (!soundsInitialized) {
			initSounds();
		}

		for (int i = 0; i < 3; i++) {
			if (soundGroupState[i] == 1) {
				int firstSample = shortTable[i + 457];
				int num = shortTable[i + 454];
				openResource("s", dataInts[firstSample + 4]);
				System.gc();
				for (int k = firstSample; k < firstSample + num; k++) {
					tickFrame(3, k);
					// Type 0 leaves the slot empty and type 3 becomes a prefetched Player set to
					// the current volume. All other types keep the raw bytes, and playSample
					// builds a player for them each time they play.
					int type = sampleTypes[k + 0];
					int size = dataInts[k + 50];
					int cacheSlot = shortTable[k + 460];
					try {
						byte[] data = new byte[size];
						readResource(0, size, data);
						try {
							if (type == 0) {
								cacheEntries[cacheSlot] = null;
							} else if (type == 3) {
								cacheEntries[cacheSlot] = Manager.createPlayer(
										new ByteArrayInputStream(data), getMimeType(type));
								((Player) cacheEntries[cacheSlot]).prefetch();
								try {
									((VolumeControl) ((Player) cacheEntries[cacheSlot]).getControl("VolumeControl"))
											.setLevel(volume);
								} catch (Exception ignored) {
								}
							} else {
								cacheEntries[cacheSlot] = data;
							}
						} catch (Exception ignored) {
						}
					} catch (Exception ex) {
					}
				}
				soundGroupState[i] = 2;
			}
		}
	}

	/**
	 * Marks a group as requested once; repeat calls are ignored while it is requested or loaded.
	 * Loading happens now only when boardState[0] is nonzero; otherwise the group stays at 1 until
	 * loadSounds runs.
	 */
	private static void requestSoundGroup(int index) {
		if (!soundsInitialized) {
			initSounds();
		}
		if (soundGroupState[index] > 0) {
			return;
		}
		soundGroupState[index] = 1;
		// boardState is the options record saved as "ropt"; byte 0 gates all sound.
		if (boardState[0] != 0) {
			loadSounds();
		}
	}

	/**
	 * Stops a group, closes and clears its player-type slots so their memory can be reclaimed, and
	 * sets the group back to not requested.
	 */
	private static void releaseSoundGroup(int index) {
		if (!soundsInitialized) {
			return;
		}

		stopSoundGroup(index);
		if (soundGroupState[index] == 2) {
			int firstSample = shortTable[index + 457];
			int num = shortTable[index + 454];
			for (int k = firstSample; k < firstSample + num; k++) {
				int type;
				if (((type = sampleTypes[k + 0]) == 1)
						|| (type == 4)
						|| (type == 3)
						|| (type == 9)
						|| (type == 16)
						|| (type == 15)) {
					int cacheSlot = shortTable[k + 460];
					try {
						if ((cacheEntries[cacheSlot] instanceof Player)) {
							((Player) cacheEntries[cacheSlot]).close();
						}
						cacheEntries[cacheSlot] = null;
					} catch (Exception ignored) {
					}
				}
			}
		}
		soundGroupState[index] = 0;
	}

	/**
	 * priority works for every type except 3. While tick is below priorityEndTick, a
	 * sample with a lower value than the one playing is dropped. Example: a priority 5 sound with
	 * a 500 ms window blocks priority 3 sounds for 500 ms, but not another priority 5. Type 3
	 * players bypass this because each has its own prefetched Player.
	 */
	private static void playSample(int sample, int priority, int data) {
		int type = sampleTypes[sample + 0];
		if ((boardState[0] == 0) || (type == 0)) {
			return;
		}
		if ((type != 3) && (priority < playingPriority) && (tick < priorityEndTick)) {
			return;
		}
		if (type != 3) {
			priorityEndTick = tick + dataInts[sample + 27];
			playingPriority = priority;
		}
		int cacheSlot = shortTable[sample + 460];
		if ((type == 1) || (type == 4) || (type == 3) || (type == 9) || (type == 16) || (type == 15)) {
			try {
				if ((cacheEntries[cacheSlot] instanceof Player)) {
					((Player) cacheEntries[cacheSlot]).setMediaTime(0L);
					((Player) cacheEntries[cacheSlot]).start();
					return;
				}
				// Raw-byte samples share one player, so starting one closes the previous one.
				if (currentPlayer != null) {
					currentPlayer.close();
				}

				currentPlayer = Manager.createPlayer(
						new ByteArrayInputStream((byte[]) cacheEntries[cacheSlot]), getMimeType(type));

				// Volume is set after realize because MMAPI controls are unavailable on an
				// unrealized player.
				currentPlayer.realize();
				try {
					((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volume);
				} catch (Exception ignored) {
				}
				currentPlayer.prefetch();
				currentPlayer.setMediaTime(0L);
				currentPlayer.start();
				return;
			} catch (Exception ignored) {
			}
		}
	}

	private static void stopSoundGroup(int index) {
		if (soundGroupState[index] == 2) {
			int firstSample = shortTable[index + 457];
			int num = shortTable[index + 454];
			for (int k = firstSample; k < firstSample + num; k++) {
				int cacheSlot = shortTable[k + 460];
				int type = sampleTypes[k + 0];
				if ((boardState[0] != 0)
						&& ((type == 1)
								|| (type == 4)
								|| (type == 3)
								|| (type == 9)
								|| (type == 16) || (type == 15))) {
					if (type != 3) {
						// Ends any priority window so the next sample is not blocked.
						priorityEndTick = -2147483647;
					}
					try {
						if ((cacheEntries[cacheSlot] instanceof Player)) {
							((Player) cacheEntries[cacheSlot]).stop();
						} else if (currentPlayer != null) {
							currentPlayer.close();
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	private static void stopAllSounds() {
		if (soundsInitialized) {
			for (int k = 0; k < 3; k++) {
				stopSoundGroup(k);
			}
		}
	}

	/**
	 * Case flags apply first; the font is set only when the graphics, frame or font number
	 * changes. Shadow and outline copies are drawn in textEffectColor at one-pixel offsets: shadow
	 * down-left, outline in four directions. The text is then drawn on top in the caller's color,
	 * which is restored first.
	 */
	private static void drawText(int fontAndStyle, String s, int x, int y, int anchor) {
		if ((fontAndStyle & LETTER_UPPERCASE) != 0) {
			s = s.toUpperCase();
		}
		if ((fontAndStyle & LETTER_LOWERCASE) != 0) {
			s = s.toLowerCase();
		}
		Graphics g = graphics;
		int font = fontAndStyle & 0x7F;
		Graphics newG = g;
		int newFont = font & 0x7F;
		if (screenGraphics != newG || cachedFontFrame != frameNumber || cachedFontNumber != newFont) {
			screenGraphics = newG;
			cachedFontFrame = frameNumber;
			cachedFontNumber = newFont;
			newG.setFont(getFont(newFont));
		}
		int savedColor = graphics.getColor();

		graphics.setColor(textEffectColor);

		if ((fontAndStyle & LETTER_SHADOW) != 0) {
			graphics.drawString(s, x - 1, y + 1, anchor);
		}
		if ((fontAndStyle & LETTER_OUTLINE) != 0) {
			graphics.drawString(s, x - 1, y, anchor);
			graphics.drawString(s, x, y - 1, anchor);
			graphics.drawString(s, x + 1, y, anchor);
			graphics.drawString(s, x, y + 1, anchor);
		}
		graphics.setColor(savedColor);
		graphics.drawString(s, x, y, anchor);
	}

	private static int getTextWidth(int fontAndStyle, String string) {
		if ((fontAndStyle & LETTER_UPPERCASE) != 0) {
			string = string.toUpperCase();
		}
		if ((fontAndStyle & LETTER_LOWERCASE) != 0) {
			string = string.toLowerCase();
		}
		Font font = getFont(fontAndStyle);
		return font.stringWidth(string);
	}

	private static Font getFont(int fontNumber) {
		switch (fontNumber & 0x7F) {
			case 0:
				return smallFont;
			case 1:
				return mediumFont;
			case 2:
				return largeFont;
			case 16:
				return defaultFont;
		}

		return null;
	}

	/**
	 * Returns -1 for font numbers with no font, matching the null from getFont.
	 */
	private static int getFontHeight(int fontNumber) {
		switch (fontNumber & 0x7F) {
			case 0:
				return smallFont.getHeight();
			case 1:
				return mediumFont.getHeight();
			case 2:
				return largeFont.getHeight();
			case 16:
				return defaultFont.getHeight();
		}

		return -1;
	}

	private static void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Timer Events
	private static void resetTimer() {
		// Clearing timerSampleCount and the history makes the first updateTimer produce an average of 0, so
		// stale readings do not skew the new run.
		frameNumber = 0;
		timerSampleCount = 0;
		frameDelta = 0;
		currentTime = 0;
		gameOver = false;
		tick = (int) System.currentTimeMillis() - timerStartTime;

		for (int i = 0; i < 4; i++)
			timerHistory[i] = 0;

		blinkOn = true;
		blinkTime = 0;
	}

	private static void updateTimer() {
		frameNumber++;

		previousFrameTick = tick;
		timerLastUpdate = (int) System.currentTimeMillis() - timerStartTime;
		int delta = timerLastUpdate - previousFrameTick;

		// keep the last four update times to average the frame length
		for (int i = 0; i < 3; i++) {
			timerHistory[i] = timerHistory[(1 + i)];
		}
		timerHistory[3] = timerLastUpdate;

		if (timerSampleCount < 4) {
			timerSampleCount += 1;
		}

		if (timerSampleCount > 1) {
			// Average of the recorded gaps: readings 100, 130, 160, 190 with timerSampleCount 4 give (190 -
			// 100) / 3 = 30.
			averageFrame = ((timerLastUpdate - timerHistory[(4 - timerSampleCount)]) / (timerSampleCount - 1));
		} else {
			averageFrame = 0;
		}

		// advance by the average frame and ease a quarter of the way toward the real time
		frameDelta = tick;
		tick += averageFrame;
		// Example: tick 150 plus 30 is 180; with the real time at 190 it adds (190 - 180) >>
		// 2 = 2, giving 182 and frameDelta 32.
		tick += (timerLastUpdate - tick >> 2);
		frameDelta = tick - frameDelta;
		// Gaps beyond one second, such as after the app was hidden, count as a 10 ms step so game
		// time does not jump.
		if ((delta < -1000) || (delta > 1000)) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (inGame) {
			currentTime += frameDelta;
		}

		// Toggles the blink flag every 300 ms of smoothed time.
		if (tick - blinkTime > 300) {
			blinkOn = (!blinkOn);
			blinkTime = tick;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", boardState);
	}

	/**
	 * Called inside long loading loops. Once initialized is true it advances the timer and calls
	 * pauseAndSync at most once per 100 ms; lastIdleTime is reset when tick has gone back
	 * below it after a timer reset.
	 */
	private static void tickFrame(int profilePoint, int index) {
		if (!initialized) {
			return;
		}

		updateTimer();

		if (lastIdleTime > tick) {
			lastIdleTime = 0;
		}

		if (tick - lastIdleTime > 100) {
			pauseAndSync();
			lastIdleTime = tick;
		}
	}

	public final void hideNotify() {
		if ((inSplash) && (!confirmActive)) {
			// Feeds a synthetic key press; subtracting 50 cancels the offset keyPressed adds, so
			// the recorded code is shortTable[17].
			instance.keyPressed(shortTable[17] - 50);
		}
		stopAllSounds();
		if (inGame) {
			leaveGame();
		}
		paused = true;
	}

	public final void showNotify() {
		// Clears queued events and held flags so keys released while hidden do not stay down.
		resetKeys();
		needsRepaint = true;
		if ((inSplash) && (!confirmActive)) {
			instance.keyPressed(shortTable[17] - 50);
		}
		paused = false;
	}

	/**
	 * Reads record 1 of the named store, or returns null if the store is missing or unreadable;
	 * the store is always closed.
	 */
	private static byte[] readRecord(String name) {
		RecordStore db = null;
		byte[] data = null;
		try {
			db = RecordStore.openRecordStore(name, false);
			data = db.getRecord(1);
		} catch (Exception ignored) {
		}
		try {
			if (db != null) {
				db.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
		return data;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore db = null;
		boolean success = true;
		try {
			db = RecordStore.openRecordStore(name, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			baos.write(data, 0, data.length);
			byte[] rec = baos.toByteArray();

			// The first save adds record 1; later saves overwrite it, so each store holds one
			// record.
			if (db.getNumRecords() == 0) {
				db.addRecord(rec, 0, rec.length);
			} else {
				db.setRecord(1, rec, 0, rec.length);
			}
		} catch (Exception error) {
			success = false;
		}
		try {
			if (db != null) {
				db.closeRecordStore();
			}
		} catch (Exception ignored) {
		}

		return success;
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ignored) {
		}
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ignored) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String resourceName, long offset) {
		try {
			tickFrame(4, (int) offset);

			closeResource();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(
					"/" + resourceName));
			// skip may skip fewer bytes than asked, so it repeats until the whole offset is
			// consumed.
			while (offset > 0L) {
				offset -= dis.skip(offset);
			}

			dataStream = dis;
		} catch (Exception error) {

		}
	}

	private static void readResource(int offset, int length, byte[] bytes) throws IOException {
		int bytesRead;
		// read may return fewer bytes than requested, so the loop continues until length bytes
		// have arrived.
		while (length > 0) {
			bytesRead = dataStream.read(bytes, offset, length);
			offset += bytesRead;
			length -= bytesRead;
		}
	}

	private static byte[] loadBytes(int number, int offset, int length, byte[] data) {
		data = new byte[length];

		try {
			openResource("b" + number, offset);
			readResource(0, length, data);
			closeResource();
		} catch (IOException error) {
		}
		return data;
	}

	private static int[] loadIntArray(int number, int offset, int length, int[] data) {
		data = new int[length >> 2];
		byte[] bytes = loadBytes(number, offset, length, null);

		// Big-endian 4-byte values: bytes 00 00 01 02 give 258. A trailing partial group is not
		// allowed, so length should be a multiple of 4.
		for (int i = 0; i < length; i += 4)
			data[(i >> 2)] = ((bytes[i] & 255) << 24 | (bytes[(i + 1)] & 255) << 16
					| (bytes[(i + 2)] & 255) << 8 | bytes[(i + 3)] & 255);

		return data;
	}

	private static short[] loadShortArray(int number, int offset, int length, short[] data) {
		data = new short[length >> 1];
		byte[] bytes = loadBytes(number, offset, length, null);

		for (int i = 0; i < length; i += 2) {
			// Big-endian signed 16-bit values: FF FE gives -2.
			data[(i >> 1)] = ((short) ((bytes[i] & 255) << 8 | bytes[(i + 1)] & 255));
		}
		return data;
	}

	private static void vibrate(int ms) {
		// boardState[1] is the vibration option; the running vibration is stopped before the new
		// one starts at level 50.
		if (boardState[1] != 0) {
			try {
				DeviceControl.stopVibra();
				DeviceControl.startVibra(50, ms);
			} catch (Exception ignored) {
			}
		}
	}

	private static void clearStrings(int bank) {
		// Bank b owns stringTable indices from shortTable[30 + b] up to but not including
		// shortTable[31 + b].
		for (int i = shortTable[(30 + bank)]; i < shortTable[(30 + bank + 1)]; i++) {
			stringTable[i] = null;
		}
	}

	private static void loadStrings(int bank) {
		int index = shortTable[(30 + bank)];
		// A bank counts as loaded when its first string is non-null, so loading happens at most
		// once until clearStrings.
		if (stringTable[index] != null) {
			return;
		}

		try {
			openResource("l", dataInts[bank + 0]);
			for (int i = shortTable[(30 + bank)]; i < shortTable[(30 + bank + 1)]; i++) {
				stringTable[i] = dataStream.readUTF();
			}

			closeResource();
		} catch (Exception ignored) {
		}
	}

	private static void resetKeys() {
		queuedKeyCount = 0;
		for (int k = 0; k < KEY_COUNT; k++) {
			keysDown[k] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Stores the time of the last key press in lastKeyPressTime, for idle timing elsewhere.
		lastKeyPressTime = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();

			// Codes from -50 to 60 are accepted and shifted to 0..110. Example: -1 becomes index
			// 49.
			if (keyCode + 50 >= KEY_COUNT || keyCode < -50) {
				return;
			}
		}

		keyEventArrived = true;
		// queuedKeys has 20 entries, so the queue and all held flags are cleared when 19 events
		// are pending.
		if (queuedKeyCount >= 19) {
			resetKeys();
		}
		keyCode += 50;
		queuedKeys[queuedKeyCount] = keyCode;
		queuedKeyPressed[queuedKeyCount] = true;
		queuedKeyCount += 1;

	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= KEY_COUNT || keyCode < -50) {
			return;
		}

		keyEventArrived = true;
		if (queuedKeyCount >= 19) {
			resetKeys();
		}
		keyCode += 50;
		queuedKeys[queuedKeyCount] = keyCode;
		queuedKeyPressed[queuedKeyCount] = false;
		queuedKeyCount += 1;

	}

	private static boolean isKeyDown(int key) {
		// A value under 65536 is a single flag index. A larger value packs a count in the high 16
		// bits and a start index into shortTable in the low 16 bits. Example: (2 << 16) | 100 is
		// true if the flag for shortTable[100] or shortTable[101] is set.
		if (key < 65536) {
			if (key < KEY_COUNT) {
				return keysDown[key];
			}
		} else {
			// high half holds the count of key codes listed in shortTable from the low half
			for (int i = 0; i < key >> 16; i++) {
				int keyIndex;
				if (((keyIndex = shortTable[((key & 0xFFFF) + i)]) < KEY_COUNT)
						&& keysDown[keyIndex]) {
					return true;
				}
			}
		}
		return false;
	}

    /*
     * Draws a full-screen 240x320 game canvas that only paints a frame when the game thread asks for
     * one. requestRepaint arms the paintRequested flag and blocks in serviceRepaints, and paint clears the
     * flag and sets frameRendered once it finishes. paint picks one of three paths: a paused path
     * showing a boxed animated message or the loading screen, a menu path, or the in-game path. The
     * in-game path draws clipped world layers, then border bars, panels, HUD and title text. All state
     * is static and shared with the constructor, which records the midlet and this instance.
     */

	// A candidates value below 65536 is a single value; otherwise its high 16 bits give a count
	// and its low 16 bits an offset into shortTable.
	private static boolean containsValue(int value, int candidates)
	{
		if(candidates < 65536)
		{
			if(value == candidates)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// For example, candidates (3 << 16) | 10 compares value against shortTable[10], [11] and [12].
		for(int i = 0; i < (candidates >> 16); i++)
		{
			if(shortTable[(candidates & 0xffff) + i] == value)
			{
				return true;
			}
		}
		return false;
	}

	private void requestRepaint()
	{
		// Clearing frameRendered first lets pauseAndSync wait until this new frame has finished
		// drawing.
		frameRendered = false;
		paintRequested = true;
		// serviceRepaints makes the pending paint run before this method returns, so the caller
		// continues only after the frame is drawn.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics canvasGraphics)
	{
		int textHeight;
		// cachedFontNumber is reset on every paint call, including the ones that return early.
		cachedFontNumber = -1;
		// Repaints the system asks for on its own draw nothing unless requestRepaint has armed
		// paintRequested.
		if(!paintRequested)
		{
			return;
		}
		paintRequested = false;
		DirectUtils.getDirectGraphics(canvasGraphics);
		graphics = canvasGraphics;
		if(inPause)
		{
			if(layoutBusy)
			{
				String loadingText = stringTable[19];
				// Appends 1, 2 or 3 dots, cycling each frame; for example, loadingDots 5 gives 5 %
				// 3 = 2, so three dots.
				for(int i1 = 0; i1 < 1 + loadingDots % 3; i1++)
				{
					loadingText = new StringBuffer().append(loadingText).append(".").toString();
				}
				loadingDots++;
				int textWidth, panelWidth;
				// The box is sized for the message with three dots, so it does not resize as the
				// dots change, and it adds a quarter for padding; 80 pixels of text gives a width
				// of 100.
				textWidth = getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString());
				panelWidth = textWidth + (textWidth >> 2);
				textHeight = smallFont.getHeight();
				// The box is 2h tall and starts 1.5h above y 160; its black copy, 1 pixel left and
				// 2 down, is drawn first as a shadow.
				int panelTop = 160 - (textHeight >> 1) - textHeight;
				graphics.setColor(0);
				graphics.fillRect(120 - (panelWidth >> 1) - 1, panelTop + 2, panelWidth, textHeight << 1);
				graphics.setColor(0xffffff);
				graphics.fillRect(120 - (panelWidth >> 1), panelTop, panelWidth, textHeight << 1);
				graphics.setColor(0);
				graphics.drawRect(120 - (panelWidth >> 1), panelTop, panelWidth, textHeight << 1);
				// The left edge is fixed from the full three-dot width, and anchor 36 is
				// BOTTOM|LEFT, so the text does not shift as dots are added.
				drawText(0, loadingText, 120 - (getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), 120 + 40, 36);
				// Clearing the flag makes later paused frames fall through to drawLoadingScreen.
				layoutBusy = false;
			}
			else
			{
				drawLoadingScreen();
			}
		}
		else if(!inGame)
		{
			paintMenu();
		}
		else
		{
			setClipRect(mapOffsetX, mapOffsetY, 120 + 120 - mapOffsetX, 160 + 160 - mapOffsetY);
			switch(worldTheme)
			{
			case 1: 
				drawTowerBackground();
				break;
			default: 
				break;
			case 2: 
				drawDeepBackground();
				break;
			case 3: 
				drawLandscapeBackground();
				break;
			}
			// The scene is drawn in two passes, one before the map and particles and one after
			// them, which sets their layering.
			drawPlayer(true);
			drawMap(camX >> 10, camY >> 10);
			if(screenId != 26 && screenId != 27)
			{
				// World values are 10-bit fixed point scaled by 22/16. For example, aimOriginX 16384
				// becomes 22528 >> 10 = 22 pixels, shifted by the clip origin, the camera
				// (camX >> 10) and half the view. The last argument maps aimPower from 3072 up to
				// 10240 onto 0..256, so 6656 gives (3584 << 8) / 7168 = 128.
				drawAimGuide((120 + 120 - mapOffsetX) / 2 + (((((aimOriginX * 22) / 16) >> 10) + mapOffsetX) - (camX >> 10)),
					(160 + 160 - mapOffsetY) / 2 + (((((aimOriginY * 22) / 16) >> 10) + mapOffsetY) - (camY >> 10)), displayedAngle >> 8, ((aimPower - (3 << 10)) << 8) / 7168);
			}
			drawPlayer(false);
			if(!messageOpen && screenId != 27)
			{
				drawParticles();
			}
			// The clip is reset to the whole screen so the bars around the world view can be
			// filled in colour 0x7F0010.
			setClipRect(0, 0, 240, 320);
			graphics.setColor(127 << 16 | 16);
			if(mapTop > 0)
			{
				graphics.fillRect(0, 0, 240, mapTop);
			}
			if(bottomBarY < 320)
			{
				graphics.fillRect(0, bottomBarY, 240, bottomBarHeight);
			}
			if(mapLeft > 0)
			{
				graphics.fillRect(0, mapTop, mapLeft, sideBarHeight);
			}
			if(mapRight < 240)
			{
				graphics.fillRect(mapRight, mapTop, rightBarWidth, sideBarHeight);
			}
			// While the camera pans, panels and the HUD are skipped, and only titles 149 and 146
			// are drawn below.
			if(!cameraPanning)
			{
				if(dialogOpen)
				{
					drawResultPanel();
				}
				else if(messageOpen)
				{
					drawMessageBox();
				}
				if(!messageOpen && !dialogOpen)
				{
					if(screenId == 12 && bonusY > 0)
					{
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						drawNumberText(new StringBuffer().append("").append(bonusValue).toString(),
							(120 + 120 - mapOffsetX) / 2 + (((((bonusX * 22) / 16) >> 10) + mapOffsetX) - (camX >> 10)),
							(160 + 160 - mapOffsetY) / 2 + (((((bonusY * 22) / 16) >> 10) + mapOffsetY) - (camY >> 10)), 1 | 16);
					}
					drawHud();
				}
			}
			if(!messageOpen && !dialogOpen)
			{
				if(screenId == 10)
				{
					drawSoftKeys((controlFlags & 8) != 0 ? 145 : -1, 146);
					graphics.setColor(255 << 16 | 255 << 8 | 255);
					textEffectColor = 0;
					if(levelTime - hintStartTime < 1500)
					{
						drawText(LETTER_OUTLINE, stringTable[150], 120, 160 - (getFontHeight(LETTER_OUTLINE) / 2), 1 | 16);
					}
					if(worldIndex == 0 && stageIndex == 0 && levelTime - hintStartTime > 1500 && levelTime - arrowHintStartTime < 3400)
					{
						// The sign of this value matters because Java division truncates toward
						// zero. A difference of 3000 gives -400 / 500 = 0, so the four icons are
						// drawn, while 2800 gives -1, an odd value, so icon 8 is drawn.
						if((((levelTime - arrowHintStartTime - 3400) / 500) & 1) == 0)
						{
							drawKeyIcon(1, arrowHintX, arrowHintY - 30);
							drawKeyIcon(3, arrowHintX - 30, arrowHintY);
							drawKeyIcon(4, arrowHintX + 30, arrowHintY);
							drawKeyIcon(6, arrowHintX, arrowHintY + 30);
						}
						else
						{
							drawKeyIcon(8, arrowHintX, arrowHintY);
						}
					}
				}
				else if(screenId == 11)
				{
					drawSoftKeys((controlFlags & 8) != 0 ? 144 : -1, 146);
					if(levelTime - hintStartTime < 1500)
					{
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						textEffectColor = 0;
						drawText(LETTER_OUTLINE, stringTable[151], 120, 160 - (getFontHeight(LETTER_OUTLINE) / 2), 1 | 16);
					}
				}
				else
				{
					// Blinks on and off every 500 units of currentTime.
					if(screenId == 27 && (((currentTime / 500) & 1) == 0))
					{
						// The eight icons form a ring around the player's screen position,
						// starting 40 pixels up and left and moving clockwise. The top row shows
						// bits 0, 1 and 2, then bit 4 at the right, bits 7, 6 and 5 along the
						// bottom and bit 3 at the left. Each icon is drawn only when its bit is
						// set in allowedDirections.
						int iconX = ((120 + 120 - mapOffsetX) / 2 + (((((playerState[0] * 22) / 16) >> 10) + mapOffsetX) - (camX >> 10))) - 40;
						int iconY = ((160 + 160 - mapOffsetY) / 2 + (((((playerState[1] * 22) / 16) >> 10) + mapOffsetY) - (camY >> 10))) - 40;
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						textEffectColor = 0;
						if((allowedDirections & (1)) != 0) drawKeyIcon(0, iconX, iconY);
						iconX += 40;
						if((allowedDirections & (1 << 1)) != 0) drawKeyIcon(1, iconX, iconY);
						iconX += 40;
						if((allowedDirections & (1 << 2)) != 0) drawKeyIcon(2, iconX, iconY);
						iconY += 40;
						if((allowedDirections & (1 << 4)) != 0) drawKeyIcon(4, iconX, iconY);
						iconY += 40;
						if((allowedDirections & (1 << 7)) != 0) drawKeyIcon(7, iconX, iconY);
						iconX -= 40;
						if((allowedDirections & (1 << 6)) != 0) drawKeyIcon(6, iconX, iconY);
						iconX -= 40;
						if((allowedDirections & (1 << 5)) != 0) drawKeyIcon(5, iconX, iconY);
						iconY -= 40;
						if((allowedDirections & (1 << 3)) != 0) drawKeyIcon(3, iconX, iconY);
					}
					else drawSoftKeys(-1, -1);
				}
			}
			if(cameraPanning)
			{
				drawSoftKeys(149, 146);
			}
		}
		frameRendered = true;
	}

	private static void pauseAndSync()
	{
		// Returns without waiting if the previous frame has not finished.
		if(!frameRendered)
		{
			return;
		}
		needsRepaint = false;
		// inPause routes paint to the paused path, and the loop then yields until paint sets
		// frameRendered.
		inPause = true;
		instance.requestRepaint();
		do
		try
		{
			Thread.yield();
		}
		catch(Exception exception) { }
		while(!frameRendered);
		inPause = false;
	}

	/**
	 * This constructor leaves midlet, instance and loop unset.
	 */
	public GameScreen()
	{
		super(false);
	}

	public GameScreen(GameMidlet gameMidlet)
	{
		super(false);
		midlet = gameMidlet;
		instance = this;
		setFullScreenMode(true);
		// The thread is only created here, not started.
		loop = new Thread(this);
	}

    /*
     * Runs the game's single background loop. run() first reads a packed resource into header bytes
     * and short and int tables, restores a 94-byte options record, builds fixed-point sine and cosine
     * tables and resets menu and level state. It then repeats until the static loop thread reference
     * is cleared. Each pass drains the queued key events into keysDown and routes them to the dialog,
     * splash, menu or in-game handler. It then advances either the game (camera pan, cutscene steps or
     * fixed 25 ms simulation steps) or the splash animation and menu layout. Nearly all state is
     * static and shared with the painting side through flags such as needsRepaint, keyEventArrived
     * and frameRendered, so the loop asks for a repaint and yields until the request has been served.
     */

  public final void run()
  {
    // Cleared here, so the initialisation block below always runs once per call of run().
    initialized = false;
    frameRendered = true;
    try
    {
      // Reads the whole resource in a fixed order: 23 header bytes, then 894 shorts, then 693
      // ints. An IOException abandons the remaining reads silently and leaves the rest of the
      // tables at zero.
      openResource("i", 0L);
      sampleTypes = new byte[23];
      readResource(0, 23, sampleTypes);
      shortTable = new short[894];
      for (int index = 0; index < 894; index++) {
        shortTable[index] = dataStream.readShort();
      }
      dataInts = new int[693];
      for (int index = 0; index < 693; index++) {
        dataInts[index] = dataStream.readInt();
      }
      closeResource();
    }
    catch (IOException ignored) {}
    if (!initialized)
    {
      // Milliseconds truncated to int; later timing only uses differences of such values.
      timerStartTime = (int)System.currentTimeMillis();
      tick = 0;
      timerLastUpdate = 0;
      previousFrameTick = 0;
      freeMemory();
      // A missing record, or one of the wrong length, is replaced by 94 zero bytes with bytes 0
      // and 1 set to 1.
      if (((boardState = readRecord("ropt")) == null) || (boardState.length != 94))
      {
        boardState = new byte[94];
        for (int index = 0; index < 94; index++) {
          boardState[index] = 0;
        }
        boardState[0] = 1;
        boardState[1] = 1;
        boardState[2] = 0;
      }
      // Byte 2 is read once into startupOption and then cleared in memory, so it affects only this
      // start.
      boardState[0] = 0;
      startupOption = boardState[2];
      boardState[2] = 0;
      requestSoundGroup(0);
      inSplash = true;
      queuedMenu = -1;
      splashStarted = false;
      menuStateInitialized = false;
      titleIndex = -1;
      resumeMenu = -1;
      cursorY = -1;
      confirmActive = false;
      optionFlag = false;
      if (false == false)
      {
        optionFlag = true;
        aimLinePhase = 0;
      }
      specialMode = -1;
      particles = null;
      objPos = null;
      burstPlayed = null;
      if (sinTable == null)
      {
        // 16.16 fixed-point cosine per degree, from cos(n) = 2cos(1)cos(n-1) - cos(n-2)
        sinTable = new int[360];
        cosTable = new int[360];
        // Both seeds have 30 fractional bits: 1073741824 is cos 0 and 1073578287 is cos 1 degree;
        // shifting right by 14 leaves 16 fractional bits, so cosTable[0] is 65536.
        long previous = 1073741824L;
        long current = 1073578287L;
        cosTable[0] = (int)(previous >> 14);
        cosTable[1] = (int)(current >> 14);
        for (int degree = 2; degree < 90; degree++)
        {
          // 2147156574 is exactly twice the cos 1 seed, i.e. 2cos(1) with 30 fractional bits; the
          // product is shifted back by 30 before subtracting cos(n-2).
          long next = (current * 2147156574L >> 30) - previous;
          cosTable[degree] = (int)(next >> 14);
          previous = current;
          current = next;
        }
        // Only 0..89 come from the recurrence; the other quadrants are mirrored so rounding drift
        // cannot build up past 90 degrees.
        cosTable[90] = 0;
        // cos(90 + d) = -cos(90 - d); for example cosTable[120] = -cosTable[60].
        for (int degree = 89; degree > 0; degree--) {
          cosTable[degree + 90] = -cosTable[90 - degree];
        }
        cosTable[180] = -65536;
        // cos(180 + d) = cos(180 - d), which fills 181..359 from the second quadrant.
        for (int degree = 179; degree > 0; degree--) {
          cosTable[degree + 180] = cosTable[180 - degree];
        }
        // sin(a) = cos(a + 270)
        for (int degree = 359; degree >= 0; degree--) {
          // For example sinTable[90] = cosTable[0] = 65536 and sinTable[0] = cosTable[270] = 0.
          sinTable[degree] = cosTable[(degree + 270) % 360];
        }
      }
      worldIndex = 0;
      stageIndex = 0;
      cellIndex = 0;
      // Level table of 1296 ints; the menu reads the level count of a stage at worldIndex * 108 +
      // stageIndex * 18 + 1.
      levelTable = loadIntArray(4, 0, 1296, (int[])null);
      worldTheme = -1;
      loadedMap = -1;
      tileRecords = loadShortArray(0, 0, 568, (short[])null);
      hintStartTime = 0;
      arrowHintStartTime = 0;
      messageOpen = false;
      dialogOpen = false;
      cameraPanning = false;
      messageDelayed = false;
      allowedDirections = 255;
      loadBestScores();
      unlocksDirty = true;
      loadStrings(0);
      initialized = true;
      loadImageGroup(0);
      // The splash starts here: while inSplash is set, returnToMenu loads its images and texts
      // and asks the sound question.
      returnToMenu();
    }
    // These flags are reset on every entry to run(), so the loop always starts in menu mode with
    // no pending repaint or held keys.
    gameStarted = false;
    inGame = false;
    inPause = false;
    needsRepaint = false;
    layoutBusy = false;
    paused = false;
    resetKeys();
    resetTimer();
    while (loop != null)
    {
      idle = false;
      // While paused, the thread polls every 100 ms instead of busy-waiting and still honours a
      // cleared loop reference.
      while (paused)
      {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception ignored) {}
        if (loop == null) {
          return;
        }
      }
      updateTimer();
      // Events are handled in arrival order, so a press and a release of the same key in one pass
      // both take effect.
      for (int event = 0; event < queuedKeyCount; event++)
      {
        int key = queuedKeys[event];
        if (queuedKeyPressed[event])
        {
          // Press handling has four exclusive targets: the dialog, the splash, the menu types and,
          // once inGame is set, handleKey.
          keysDown[key] = true;
          if (!inGame)
          {
            if (!leaveMenuRequested)
            {
              if (confirmActive)
              {
                if (containsValue(key, 196625)) {
                  activateItem(12, 1);
                }
                if (containsValue(key, 43)) {
                  activateItem(13, 1);
                }
                // Dialog scrolling keeps dialogPage within 0..pageCount - 1 by clamping, not
                // wrapping.
                if ((containsValue(key, 131085)) && (--dialogPage < 0)) {
                  dialogPage = 0;
                }
                if ((containsValue(key, 131087)) && (++dialogPage >= pageCount - 1)) {
                  dialogPage = pageCount - 1;
                }
              }
              else if (inSplash)
              {
                // Key presses before splashStarted is set are ignored, so the splash cannot be
                // skipped before its first frame has been prepared.
                if ((splashStarted) && (containsValue(key, 262166)))
                {
                  inSplash = false;
                  setupStateAudio(1);
                  setupState(1);
                  resetKeys();
                  resetTimer();
                }
              }
              else
              {
                switch (menuLayout)
                {
                  case 0:
                  case 5:
                  {
                    // Direction is -1 or 1 for the two navigation keys and 0 otherwise, in which
                    // case the skip loop below does nothing.
                    int direction = 0;
                    if (containsValue(key, 131085)) {
                      direction = -1;
                    }
                    if (containsValue(key, 131087)) {
                      direction = 1;
                    }
                    // items whose flag is set are skipped
                    while (direction != 0)
                    {
                      blinkOn = true;
                      blinkTime = tick;
                      // Selection wraps at both ends: with menuItemCount 4, moving up from 0 gives 3
                      // and moving down from 3 gives 0.
                      if ((cursorIndex += direction) < 0) {
                        cursorIndex = menuItemCount - 1;
                      }
                      if (cursorIndex >= menuItemCount) {
                        cursorIndex = 0;
                      }
                      if (shortTable[758 + ((menuItems[cursorIndex] << 2) + 2)] == 0) {
                        direction = 0;
                      }
                    }
                    int item = menuItems[cursorIndex];
                    // Only three keys activate the item, each with its own mode: 196625 gives 1,
                    // 131098 gives 2 and 131100 gives 3.
                    if ((!containsValue(key, 196625)) && (!containsValue(key, 131098)) && (!containsValue(key, 131100))) {
                      break;
                    }
                    int mode = 1;
                    if (!containsValue(key, 196625))
                    {
                      if (containsValue(key, 131098)) {
                        mode = 2;
                      } else if (containsValue(key, 131100)) {
                        mode = 3;
                      }
                    }
                    activateItem(item, mode);
                    break;
                  }
                  case 1:
                    if (containsValue(key, 131087)) {
                      textScrollLine += linesPerPage;
                    }
                    if (containsValue(key, 131085)) {
                      textScrollLine -= linesPerPage;
                    }
                    // Clamped after both adjustments, so textScrollLine always ends within
                    // 0..lastPageStart.
                    if (textScrollLine > lastPageStart) {
                      textScrollLine = lastPageStart;
                    }
                    if (textScrollLine < 0) {
                      textScrollLine = 0;
                    }
                    break;
                  case 2:
                  {
                    // Case 2 dispatches on the current page id and ends with continue, so the
                    // shared back-key handling after the switch never runs for these pages.
                    int page = screenStack[menuDepth];
                    boolean scrollable = false;
                    switch (page)
                    {
                      case 5:
                        if (containsValue(key, 196625))
                        {
                          boardChanged = false;
                          activateItem(15, 1);
                        }
                        else if (containsValue(key, 43))
                        {
                          boardChanged = false;
                          activateItem(11, 1);
                        }
                        scrollable = true;
                        break;
                      case 6:
                        // Confirming on page 6 only works for an unlocked world, and then shows
                        // page 7 + selectedCard.
                        if ((containsValue(key, 196625)) && (hasUnlockedStage(selectedCard)))
                        {
                          // another world's stages have other cells: its stage list starts at cell 0
                          if (worldIndex != selectedCard) {
                            cellIndex = 0;
                          }
                          worldIndex = selectedCard;
                          pushMenu(7 + selectedCard);
                          break;
                        }
                        if (containsValue(key, 43))
                        {
                          returnToMenu();
                          break;
                        }
                        // selectedCard is clamped to 0..2 rather than wrapped.
                        if (containsValue(key, 131076))
                        {
                          if (--selectedCard < 0) {
                            selectedCard = 0;
                          }
                          break;
                        }
                        if ((containsValue(key, 131078)) && (++selectedCard > 2)) {
                          selectedCard = 2;
                        }
                        break;
                      case 10:
                        if (containsValue(key, 196625)) {
                          activateItem(20, 1);
                        } else if (containsValue(key, 43)) {
                          activateItem(11, 1);
                        }
                        // Level selection wraps: moving left from 0 goes to the last level of the
                        // stage and moving right past the last goes back to 0.
                        if ((containsValue(key, 131076)) && (--cellIndex < 0)) {
                          cellIndex = levelTable[worldIndex * 108 + stageIndex * 18 + 1] - 1;
                        }
                        if ((containsValue(key, 131078)) && (++cellIndex > levelTable[worldIndex * 108 + stageIndex * 18 + 1] - 1)) {
                          cellIndex = 0;
                        }
                        break;
                      case 16:
                      case 17:
                      case 19:
                      case 20:
                      case 21:
                        if (containsValue(key, 196625)) {
                          activateItem(11, 1);
                        }
                        scrollable = true;
                        break;
                      case 18:
                        // Page 18 needs two confirms. The first, while specialMode is not 99, saves
                        // and calls requestResult(99); once specialMode is 99, the next one saves
                        // and goes back, and only then can the text scroll.
                        if ((containsValue(key, 196625)) && (specialMode == 99))
                        {
                          saveOptions();
                          activateItem(11, 1);
                        }
                        if (specialMode != 99)
                        {
                          if (containsValue(key, 196625))
                          {
                            saveOptions();
                            requestResult(99);
                          }
                          break;
                        }
                        scrollable = true;
                        break;
                      default:
                        break;
                    }
                    // Scrolling applies only to pages that set scrollable, with 131074 giving
                    // turnPage(1) and 131072 giving turnPage(3).
                    if (scrollable)
                    {
                      if (containsValue(key, 131074)) {
                        turnPage(1);
                      }
                      if (containsValue(key, 131072)) {
                        turnPage(3);
                      }
                    }
                    // The two navigation keys only restart the selection highlight timing on these
                    // pages.
                    if ((!containsValue(key, 131085)) && (!containsValue(key, 131087))) {
                      continue;
                    }
                    blinkOn = true;
                    blinkTime = tick;
                    continue;
                  }
                  default:
                    break;
                }
                // The back key at depth 0 picks its action by gameStarted; at any deeper level it
                // always runs action 11.
                if (containsValue(key, 43))
                {
                  if (menuDepth == 0)
                  {
                    if (gameStarted) {
                      activateItem(9, 1);
                    } else {
                      activateItem(5, 1);
                    }
                  }
                  else
                  {
                    activateItem(11, 1);
                  }
                }
              }
            }
          }
          else
          {
            handleKey(key);
          }
        }
        else if (keysDown[key])
        {
          // A release clears the held state only if it was set, so stray releases have no effect.
          keysDown[key] = false;
        }
      }
      // The queue is emptied after every pass, so events are never replayed.
      queuedKeyCount = 0;
      if (loop == null) {
        return;
      }
      if (inGame)
      {
        needsRepaint = true;
        boolean continueGame;
        update:
        {
          if (cameraPanning)
          {
            // the camera sweeps the level bounds, one axis at a time
            if (currentTime - panTime > 20)
            {
              // Runs only after more than 20 ms and moves one step per 10 ms elapsed: after 35 ms,
              // steps is 3.
              int steps = (currentTime - panTime) / 10;
              panTime = currentTime;
              if (panAxis == 0)
              {
                panX += panStepX * steps;
                if (panStepX > 0)
                {
                  // Bounds are in 10-bit fixed point and shifted down to whole units. Reaching the
                  // far edge clamps inside it, switches axis (the & 1 toggles between 0 and 1) and
                  // reverses the step, so the camera goes round the bounds: along X, along Y, back
                  // along X, back along Y.
                  if (panX >= camMaxX >> 10)
                  {
                    panX = (camMaxX >> 10) - 1;
                    panAxis = panAxis + 1 & 1;
                    panStepX = -panStepX;
                  }
                }
                else if (panX <= (camMinX >> 10) - 1)
                {
                  panX = camMinX >> 10;
                  panAxis = panAxis + 1 & 1;
                  panStepX = -panStepX;
                }
              }
              else
              {
                panY += panStepY * steps;
                if (panStepY > 0)
                {
                  if (panY >= camMaxY >> 10)
                  {
                    panY = (camMaxY >> 10) - 1;
                    panAxis = panAxis + 1 & 1;
                    panStepY = -panStepY;
                  }
                }
                else if (panY <= (camMinY >> 10) - 1)
                {
                  panY = camMinY >> 10;
                  panAxis = panAxis + 1 & 1;
                  panStepY = -panStepY;
                }
              }
            }
            stepDelta = frameDelta;
            levelTime += stepDelta;
            // The pan position is shifted back to 10-bit fixed point, and false is passed here
            // just as in the manual camera mode.
            setCameraTarget(panX << 10, panY << 10, false);
            smoothCamera();
            continueGame = !quitRequested;
          }
          else if (dialogOpen)
          {
            currentStep = requestedStep;
            if (!resultStepsDone)
            {
              int elapsed = currentTime - stepStartTime;
              if (stepDuration > elapsed)
              {
                // Step type 6 lowers scrollPosition by at least 15 per frame while its step is
                // still running.
                if (stepType == 6)
                {
                  int step;
                  if ((step = frameDelta) < 15) {
                    step = 15;
                  }
                  scrollPosition -= step;
                }
              }
              else if ((!waitForStep) || (currentStep == requestedStep))
              {
                // Once a step's time is up, the clock is restarted and stepDuration is zeroed
                // before the next step is loaded.
                stepStartTime = currentTime;
                stepDuration = 0;
                nextResultStep();
              }
            }
            continueGame = !quitRequested;
          }
          else if (messageOpen)
          {
            // The shift pair keeps the low 22 bits of frameDelta as a signed value, so ordinary
            // frame times pass through unchanged.
            stepDelta = frameDelta << 10 >> 10;
            smoothCamera();
            continueGame = !quitRequested;
          }
          else if (screenId == 27)
          {
            // Phase 27 does no updates at all and only checks for quit.
            continueGame = !quitRequested;
          }
          else if (screenId != 29)
          {
            stepDelta = frameDelta << 10 >> 10;
            levelTime += stepDelta;
            stateTimer += stepDelta;
            // Aiming phase: bit 2 of controlFlags allows turning and bit 4 allows changing power.
            if (screenId == 10)
            {
              if ((controlFlags & 2) != 0)
              {
                boolean turnLeft = isKeyDown(131076);
                boolean turnRight = isKeyDown(131078);
                int heldTime;
                // A turn key must be held for 50 ms before the aim starts to move, so a short tap
                // does not turn.
                if (((turnLeft) || (turnRight)) && ((heldTime = levelTime - turnStartTime) >= 50))
                {
                  int delta;
                  if ((delta = stepDelta) > 100) {
                    delta = 100;
                  }
                  heldTime -= 50;
                  if (heldTime > 1000) {
                    heldTime = 1000;
                  }
                  // turning speeds up the longer the key is held
                  int turn;
                  // The rate runs from 1 to 180 degrees per second, scaled by 256. For example,
                  // after a full second of holding, (1 + 179) << 8 = 46080, and with a 25 ms step
                  // the turn is 46080 * 25 / 1000 = 1152, or 4.5 degrees. The clamp at 10000
                  // limits one step to about 39 degrees.
                  if ((turn = (1 + heldTime * 179 / 1000 << 8) * delta / 1000) > 10000) {
                    turn = 10000;
                  }
                  if (turnLeft) {
                    directionAngle += turn;
                  } else {
                    directionAngle -= turn;
                  }
                  wrapDirectionAngle();
                  // The normalized angle is also kept in displayedAngle.
                  displayedAngle = directionAngle;
                }
              }
              if ((controlFlags & 4) != 0)
              {
                int delta;
                if ((delta = stepDelta) > 100) {
                  delta = 100;
                }
                // Power changes by 8 per millisecond, with each step capped at 100 ms, so sweeping
                // the whole 3072..10240 range takes about 0.9 seconds of holding.
                if ((isKeyDown(131072)) && (aimPower < 10240) && ((aimPower += delta << 3) > 10240)) {
                  aimPower = 10240;
                }
                if ((isKeyDown(131074)) && (aimPower > 3072) && ((aimPower -= delta << 3) < 3072)) {
                  aimPower = 3072;
                }
              }
            }
            if (screenId == 11)
            {
              // Free camera mode: besides the four direction keys, 101, 107, 99 and 105 each move
              // along both axes. Left is tested after right, and down after up, so when both of a
              // pair are held the later one wins.
              int moveX = 0;
              int moveY = 0;
              if ((isKeyDown(131078)) || (isKeyDown(101)) || (isKeyDown(107))) {
                // frameDelta << 8 moves a quarter of a whole unit (1024) per millisecond.
                moveX = frameDelta << 8;
              }
              if ((isKeyDown(131076)) || (isKeyDown(99)) || (isKeyDown(105))) {
                moveX = -frameDelta << 8;
              }
              if ((isKeyDown(131072)) || (isKeyDown(101)) || (isKeyDown(99))) {
                moveY = -frameDelta << 8;
              }
              if ((isKeyDown(131074)) || (isKeyDown(107)) || (isKeyDown(105))) {
                moveY = frameDelta << 8;
              }
              setCameraTarget(cameraTargetX + moveX, cameraTargetY + moveY, false);
            }
            // fixed 25 ms simulation steps, at most five per frame
            if ((simAccumulator += stepDelta) > 125) {
              simAccumulator = 125;
            }
            // After the cap there are at most five steps, and any remainder below 25 carries over:
            // a 60 ms frame gives two steps and leaves 10.
            while (simAccumulator >= 25)
            {
              simAccumulator -= 25;
              if (screenId != 22) {
                runScript(stepScriptPc, -1);
              }
              // If a step ends the level, the rest of the frame is abandoned through the labelled
              // break and no repaint is requested.
              if (messageOpen)
              {
                needsRepaint = false;
                continueGame = !quitRequested;
                break update;
              }
              if (screenId == 12)
              {
                // Phase 12 also runs stepFlight each step, then checks again for the level
                // ending before applying the player's direction and updating objects.
                stepFlight();
                if (messageOpen)
                {
                  needsRepaint = false;
                  continueGame = !quitRequested;
                  break update;
                }
                stepSpin(playerState[2], playerState[3]);
                updateParticles();
              }
              // the shown score counts up towards the real one
              if (displayedScore + 100 <= playerState[10])
              {
                displayedScore += 100;
                // Only one increment is made per simulation step, and continue skips the smaller
                // ones: a gap of 250 closes as 100, 100 and then five steps of 10.
                continue;
              }
              if (displayedScore + 10 <= playerState[10])
              {
                displayedScore += 10;
                continue;
              }
              if (displayedScore + 1 <= playerState[10]) {
                displayedScore++;
              }
            }
            // The flag is compared against the stored best for the current world, stage and level
            // every frame and is never cleared here once set.
            if (displayedScore > getBestScore(worldIndex, stageIndex, cellIndex)) {
              newRecord = true;
            }
            if (screenId != 11) {
              if (screenId == 10)
              {
                // Both values are shifted from 16 fractional bits down to 10, so a full unit of
                // direction is 1024.
                playerState[2] = sinTable[((directionAngle >> 8) % 360)] >> 6;
                playerState[3] = cosTable[((directionAngle >> 8) % 360)] >> 6;
                // The aim camera is pushed ahead of the player by up to one and a half times a
                // screen margin. With mapOffsetX 0, the margin is (240 / 2 / 22 - 1) * 22 + 11
                // = 99, so the push is up to 148 units, which the clamp below limits to 99 << 10.
                // Vertically, with mapOffsetY 0, the margin is 121.
                int offsetX = playerState[2] * ((((240 - mapOffsetX) / 2 / 22 - 1) * 22 + 11) * 3 / 2);
                int offsetY = playerState[3] * ((((320 - mapOffsetY) / 2 / 22 - 2) * 22 + 11) * 3 / 2);
                if (offsetX < -(((240 - mapOffsetX) / 2 / 22 - 1) * 22 + 11 << 10)) {
                  offsetX = -(((240 - mapOffsetX) / 2 / 22 - 1) * 22 + 11 << 10);
                } else if (offsetX > ((240 - mapOffsetX) / 2 / 22 - 1) * 22 + 11 << 10) {
                  offsetX = ((240 - mapOffsetX) / 2 / 22 - 1) * 22 + 11 << 10;
                }
                if (offsetY < -(((320 - mapOffsetY) / 2 / 22 - 2) * 22 + 11 << 10)) {
                  offsetY = -(((320 - mapOffsetY) / 2 / 22 - 2) * 22 + 11 << 10);
                } else if (offsetY > ((320 - mapOffsetY) / 2 / 22 - 2) * 22 + 11 << 10) {
                  offsetY = ((320 - mapOffsetY) / 2 / 22 - 2) * 22 + 11 << 10;
                }
                // The player position is scaled by 22/16, and the shift pair clears the 10
                // fractional bits, so the camera target is always on a whole unit.
                aimCameraX = (playerState[0] * 22 / 16 >> 10 << 10) + offsetX;
                aimCameraY = (playerState[1] * 22 / 16 >> 10 << 10) + offsetY;
                setCameraTarget(aimCameraX, aimCameraY, false);
              }
              else if ((playerState[13] & 4) == 0)
              {
                // The follow camera is skipped entirely while bit 4 of player[13] is set.
                int targetX = playerState[0] * 22 / 16 >> 10 << 10;
                int targetY = playerState[1] * 22 / 16 >> 10 << 10;
                // blend from the aiming view to the player over 40 steps
                if (flightSteps < 40)
                {
                  // Linear blend: with flightSteps 10 the target is one quarter of the player
                  // position plus three quarters of the last aim camera.
                  int remaining = 40 - flightSteps;
                  targetX = targetX * flightSteps / 40 + aimCameraX * remaining / 40;
                  targetY = targetY * flightSteps / 40 + aimCameraY * remaining / 40;
                }
                setCameraTarget(targetX, targetY, true);
              }
            }
            smoothCamera();
            continueGame = !quitRequested;
          }
          else
          {
            // Phase 29 only waits for currentTime to pass stateTimer and then switches to phase 12.
            if (currentTime > stateTimer) {
              screenId = 12;
            }
            continueGame = !quitRequested;
          }
        }
        // On quit, all level arrays are dropped before unloading asset group 2 and freeing memory,
        // and then the loop runs in menu mode with a fresh clock.
        if (!continueGame)
        {
          if (loop == null) {
            return;
          }
          objectScript = null;
          objects = null;
          scriptVars = null;
          particleState = null;
          collisionCells = null;
          surroundingCells = null;
          animBase = null;
          animDuration = null;
          enemyX = null;
          actorState = null;
          playerState = null;
          tileSounds = null;
          releaseSoundGroup(2);
          setupState(3);
          setupStateAudio(3);
          freeMemory();
          gameStarted = false;
          inGame = false;
          needsRepaint = false;
          resetKeys();
          resetTimer();
        }
      }
      else
      {
        boolean stayInMenu;
        // The splash runs on its own timer: its phases change at 3, 6, 9 and 12 seconds, and after
        // 16 seconds a key press is injected through keyPressed with the code shortTable[17] - 50.
        if (inSplash)
        {
          if (!confirmActive)
          {
            if (!splashStarted)
            {
              // First splash frame: the splash is set up, its timers are zeroed and sound 0 is
              // started once, guarded by splashStarted.
              initEffectBuffers();
              splashTime = 0;
              splashPhase = 0;
              phaseTime = 0;
              lastSplashPhase = 0;
              hasPlayed = false;
              playSample(0, 128, 1);
              introPlaying = true;
              splashStarted = true;
            }
            if ((splashTime += frameDelta) > 3000) {
              splashPhase = 1;
            }
            if (splashTime > 6000) {
              splashPhase = 2;
            }
            if (splashTime > 9000) {
              splashPhase = 3;
            }
            if (splashTime > 12000) {
              splashPhase = 4;
            }
            if (splashTime > 16000) {
              instance.keyPressed(shortTable[17] - 50);
            }
            // On each phase change except the last, a burst of particles is spawned on a grid of
            // about 9 by 9 cells around the point (120, 160), with random offsets inside each cell
            // and start times spread over 400 ms.
            if (splashPhase != lastSplashPhase)
            {
              phaseTime = 0;
              if (splashPhase != 4)
              {
                int areaWidth = splashPhase == 2 ? 133 : 87;
                int areaHeight = splashPhase == 2 ? 45 : 114;
                // The cell size is an eighth of the area: an 87 by 114 area gives steps of 10 and
                // 14, so the offsets run 0..80 and 0..112.
                int stepX = areaWidth >> 3;
                int stepY = areaHeight >> 3;
                for (int offsetY = 0; offsetY < areaHeight; offsetY += stepY) {
                  for (int offsetX = 0; offsetX < areaWidth; offsetX += stepX) {
                    spawnParticles(120 - (areaWidth >> 1) + offsetX + nextRandomPositive() % stepX, 160 - (areaHeight >> 1) + offsetY + nextRandomPositive() % stepY, 5, 200, 2000, tick + nextRandomPositive() % 400);
                  }
                }
              }
            }
            lastSplashPhase = splashPhase;
            particleTick += frameDelta;
            // Particles advance in fixed 30 ms ticks, however long the frame was.
            while (particleTick >= 30)
            {
              if (splashPhase == 4)
              {
                int particleX;
                // In the last phase, up to 25 particles are emitted per tick at x = (phaseTime >>
                // 1) * 240, which sweeps across the screen width in 10-bit fixed point. Emission
                // stops once x passes 245760 (240 << 10), after about 2 seconds.
                for (int count = 0; (count < 25) && ((particleX = (phaseTime >> 1) * 240) <= 245760); count++)
                {
                  int particleY = nextRandomPositive() % 320 << 10;
                  int speedX = 400 + nextRandomPositive() % 800;
                  int speedY = -15 + nextRandomPositive() % 1280;
                  particles[(nextParticleSlot * 6)] = particleX;
                  particles[(nextParticleSlot * 6 + 1)] = particleY;
                  particles[(nextParticleSlot * 6 + 2)] = speedX;
                  particles[(nextParticleSlot * 6 + 3)] = speedY;
                  particles[(nextParticleSlot * 6 + 4)] = tick;
                  particles[(nextParticleSlot * 6 + 5)] = 250 + nextRandomPositive() % 1000;
                  // The ring index wraps at 1000, so new particles overwrite the oldest slots.
                  nextParticleSlot = (nextParticleSlot + 1) % 1000;
                }
              }
              // each particle: x, y, speed x, speed y, birth time, lifetime
              for (int offset = 0; offset < 6000; offset += 6)
              {
                int age;
                // A particle moves only after its birth time has passed and before its lifetime
                // runs out; a birth time of -1 marks a slot that is never used.
                if ((particles[(offset + 4)] != -1) && ((age = tick - particles[(offset + 4)]) >= 0) && (age < particles[(offset + 5)]))
                {
                  // Adds 32 to the vertical speed every tick before the position is moved, so
                  // particles curve downward.
                  particles[(offset + 3)] += 32;
                  particles[offset] += particles[(offset + 2)];
                  particles[(offset + 1)] += particles[(offset + 3)];
                }
              }
              particleTick -= 30;
              phaseTime += 30;
            }
          }
          needsRepaint = true;
          stayInMenu = true;
        }
        else if (leaveMenuRequested)
        {
          stayInMenu = false;
        }
        else
        {
          // Scrolls the visible window just far enough that cursorIndex lies within
          // firstVisibleRow .. firstVisibleRow + visibleRows - 1.
          while (firstVisibleRow > cursorIndex) {
            firstVisibleRow--;
          }
          while (firstVisibleRow + visibleRows <= cursorIndex) {
            firstVisibleRow++;
          }
          if ((menuLayout != 0) && (menuLayout != 5))
          {
            cursorY = -1;
          }
          else
          {
            int rowHeight = getFontHeight(LETTER_OUTLINE);
            if (menuLayout == 5) {
              rowHeight = getRowHeight();
            }
            // Only menu types 0 and 5 reach this line, so the cursor sits at 88 plus one row
            // height for each row below the first visible one. For example, two rows down with
            // rows 20 high it is at 128.
            cursorY = 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) + (cursorIndex - firstVisibleRow) * rowHeight;
          }
          if (confirmActive) {
            cursorY = -1;
          }
          needsRepaint = true;
          stayInMenu = true;
        }
        if (!stayInMenu)
        {
          if (loop == null) {
            return;
          }
          needsRepaint = false;
          inGame = true;
          // Builds the game only on the first start. Scene, assets, level, player, objects,
          // effects and HUD are set up in that order before loadLevel and the first camera move,
          // which rely on the player array created here.
          if (!gameStarted)
          {
            setupStateAudio(2);
            setupState(2);
            releaseSoundGroup(1);
            confirmText = null;
            freeMemory();
            gameStarted = true;
            loadImageGroup(3);
            loadStrings(3);
            requestSoundGroup(2);
            initTileSounds();
            playerState = new int[14];
            loadWobbleTables();
            allocateTileBuffers();
            loadMap(-1);
            initParticles();
            initHud();
            quitRequested = false;
            levelTime = 0;
            stepDelta = 0;
            stateTimer = 0;
            specialMode = -1;
            newRecord = false;
            // The aim starts at 135 degrees with power 6656, inside the 3072..10240 range.
            directionAngle = 34560;
            aimPower = 6656;
            savedAngle = -1;
            savedAimPower = -1;
            displayedAngle = directionAngle;
            screenId = 0;
            retryFlag = 0;
            loadLevel();
            setCameraTarget(playerState[6], playerState[7], true);
            startCellSum = sumCellValues();
            playedCell = cellIndex;
            setState(5);
            introPlaying = false;
            saveOptions();
          }
          else if (messageText != null)
          {
            // When resuming a game that is already running, the pending message is shown again.
            setText(messageFont, messageText, messageWidth, messageHeight, false);
          }
          resetTimer();
        }
      }
      if (loop == null) {
        return;
      }
      if (needsRepaint)
      {
        // After requesting a repaint, the loop yields until paint has set frameRendered and
        // keyEventArrived has not been set again during the yield.
        instance.requestRepaint();
        do
        {
          keyEventArrived = false;
          try
          {
            Thread.yield();
          }
          catch (Exception ignored) {}
        } while ((!frameRendered) || (keyEventArrived));
        needsRepaint = false;
      }
      else
      {
        if (loop == null) {
          return;
        }
        try
        {
          Thread.yield();
        }
        catch (Exception ignored) {}
      }
      // When the menu is idle and no wait has happened in the last 10 seconds, the thread waits on
      // keyLock for up to 10 seconds, or until it is notified.
      if (!inGame & idle & lastKeyPressTime + 10000 < (int)System.currentTimeMillis()) {
        synchronized (keyLock)
        {
          try
          {
            keyLock.wait(10000L);
          }
          catch (Exception interrupted)
          {
            lastKeyPressTime = (int)System.currentTimeMillis();
          }
        }
      }
    }
  }

    /*
     * Runs the menu layer of a 240x320 game canvas: a stack of menu screens described by a packed
     * short table, the actions their items trigger, and the painting of list menus, text pages, the
     * splash sequence and the in-game view. Navigation goes through pushMenu or popMenu into
     * buildMenu, which reads the screen layout from shortTable and collects the visible items.
     * activateItem then dispatches on an item's kind, sometimes via checkConfirmation, which holds the
     * item back until the user confirms it. paintMenu draws whatever buildMenu prepared. All state is
     * static and shared, so the code relies on menuDepth, cursorIndex and menuItems staying
     * consistent between these calls.
     */

   /**
    * Ends the game loop (loop is set to null), stops every sound and then writes the options
    * record.
    */
   public static void stopGame() {
      loop = null;
      stopAllSounds();
      saveOptions();
   }

   /**
    * Stops every sound and clears inGame before returnToMenu, which picks the splash, the pause
    * menu or the root menu by inSplash and gameStarted.
    */
   private static void leaveGame() {
      stopAllSounds();
      inGame = false;
      returnToMenu();
   }

   /**
    * Rebuilds the menu stack from scratch. From the splash it only loads resource set 1, turns
    * sound off and asks the item-7 question. From the pause menu it reopens the remembered menu
    * (resumeMenu, or menu 2 when that is -1). Otherwise it loads set 2, starts music 1 and opens
    * root menu 0, plus any queued submenu in queuedMenu.
    */
   private static void returnToMenu() {
      if(inSplash) {
         loadImageGroup(1);
         loadStrings(1);
         boardState[0] = 0;
         checkConfirmation(7);
         return;
      }

      leaveMenuRequested = false;
      menuDepth = -1;
      if(gameStarted) {
         if(resumeMenu != -1) {
            pushMenu(resumeMenu);
            resumeMenu = -1;
         } else {
            pushMenu(2);
         }

         stopAllSounds();
         return;
      }

      // Unlock flags are recomputed only when unlocksDirty is set. The three flags are cleared
      // before checkAchievements, and earned progress then re-grants them; bonus mode needs both
      // allStarsTaken and allTargetsBeaten.
      loadImageGroup(2);
      loadStrings(2);
      requestSoundGroup(1);
      if(!menuStateInitialized && !menuStateInitialized) {
         playedCell = 0;
         playedCellOldValue = 0;
         cameraPanning = false;
         exitRequested = false;
         exitFlag = false;
         selectedCard = 0;
         introPlaying = false;
         if(unlocksDirty) {
            bonusModeUnlocked = false;
            secretUnlocked = false;
            playModeUnlocked = false;
            checkAchievements();
            if(allLevelsCleared) {
               playModeUnlocked = true;
            }

            if(allStarsTaken) {
               secretUnlocked = true;
            }

            if(allStarsTaken && allTargetsBeaten) {
               bonusModeUnlocked = true;
            }

            unlocksDirty = false;
         }

         menuStateInitialized = true;
      }

      pushMenu(0);
      // queuedMenu works as a one-shot request: it opens on top of the root menu and is reset to -1
      // so it does not reopen next time.
      if(queuedMenu != -1) {
         pushMenu(queuedMenu);
         queuedMenu = -1;
      }

   }

   // returns false and opens the confirmation text when the item needs to be confirmed first
   private static boolean checkConfirmation(int itemIndex) {
      // Items of kind 2 and 3 reuse the argument field as a confirm flag; a value of 1 means the
      // action waits for confirmation.
      short needsConfirm = shortTable[758 + ((itemIndex << 2) + 1)];
      // While a confirmation is open this returns true, which is what lets item 12 replay the held
      // item without opening a second prompt.
      if(!confirmActive && needsConfirm == 1) {
         confirmActive = true;
         pendingConfirmItem = itemIndex;
         String template = stringTable[4];
         String itemName = stringTable[shortTable[758 + ((itemIndex << 2) + 3)]];
         // "%1" in the template is replaced by the item's label
         int pos = template.indexOf("%1");
         confirmText = pos == -1 ? template
               : template.substring(0, pos) + itemName + template.substring(pos + 2, template.length());
         // The text is wrapped to 226 pixels and to the height left below the header and above the
         // soft-key line, the same area buildMenu uses.
         setText(LETTER_OUTLINE, confirmText, 226, 319 - getFontHeight(0) - (4 + (menuLayout != 1?84:8 + getFontHeight(0))), false);
         dialogPage = 0;
         return false;
      }

      return true;
   }

   /**
    * clickType 1 is a select press; for sliders 2 and 3 step the value up and down. Several kinds
    * check clickType, so other press types leave toggles, submenus and actions alone.
    */
   private static void activateItem(int itemIndex, int clickType) {
      short kind = shortTable[758 + (itemIndex << 2)];
      short arg = shortTable[758 + ((itemIndex << 2) + 1)];
      if(kind == 1 && clickType == 1) {
         pushMenu(arg);
      }

      if(kind == 4 && clickType == 1) {
         // Toggles flip between 0 and 1 and are saved at once, so a crash right after the toggle
         // still keeps the new value.
         boardState[arg] = (byte)(1 - boardState[arg]);
         saveOptions();
         if(arg == 0) {
            stopAllSounds();
         }

         if(arg == 1 && boardState[1] != 0) {
            vibrate(200);
         }
      }

      if(kind == 5) {
         if(clickType == 1) {
            adjustOption(arg, 100);
         }

         if(clickType == 2) {
            adjustOption(arg, 1);
         }

         if(clickType == 3) {
            adjustOption(arg, -1);
         }

         // A slider with argument 0 that reaches zero stops the music, the same as switching the
         // sound flag off.
         if(arg == 0 && boardState[arg] == 0) {
            stopAllSounds();
         }

         saveOptions();
      }

      // checkConfirmation is evaluated last, so non-selecting presses never open a prompt.
      if(kind == 2 && clickType == 1 && checkConfirmation(itemIndex)) {
         if(itemIndex == 9) {
            leaveMenuRequested = true;
         }

         if(itemIndex == 5) {
            midlet.destroyApp(false);
         }

         if(itemIndex == 11) {
            popMenu();
         }

         // confirmActive is still true during the recursive call, so checkConfirmation lets the
         // held item through; clearing it first would reopen the same prompt forever.
         if(itemIndex == 12) {
            activateItem(pendingConfirmItem, 1);
            confirmActive = false;
         }

         if(itemIndex == 13) {
            confirmActive = false;
         }

         // Restores the sound level from startupOption, using 64 when that is zero, turns
         // sound on and restarts playback at the new volume.
         if(itemIndex == 7) {
            boardState[2] = startupOption;
            if(boardState[2] == 0) {
               boardState[2] = 64;
            }

            boardState[0] = 1;
            setVolume(boardState[2]);
            loadSounds();
         }
      }

      if(kind == 3 && clickType == 1 && checkConfirmation(itemIndex)) {
         if(itemIndex == 33) {
            // A locked mode opens an info menu (21 here, 20 and 19 below) instead of starting,
            // unless progress has already earned it.
            if(!playModeUnlocked && !allLevelsCleared) {
               pushMenu(21);
               return;
            }

            levelTime = 0;
            stepDelta = 0;
            loadImageGroup(3);
            requestSoundGroup(2);
            freeMemory();
            // A new round needs fresh per-level counters and entity state before setTileset and
            // the player, item and timer setup that read them.
            playerState = new int[14];
            initHudCounts();
            initEntities();
            initView();
            freeMemory();
            setTileset(1);
            loadMap(3);
            initCameraBounds();
            initTimers();
            dragPath = loadIntArray(0, 5316, 288, (int[])null);
            stateTimer = 0;
            dragFixedPt = -1;
            requestResult(0);
            startBonusTime = 144000;
            pushMenu(18);
         } else {
            if(itemIndex == 32) {
               if(!secretUnlocked && !allStarsTaken) {
                  pushMenu(20);
               } else {
                  pushMenu(17);
               }
            }

            if(itemIndex == 31) {
               if(!bonusModeUnlocked && (!allStarsTaken || !allTargetsBeaten)) {
                  pushMenu(19);
               } else {
                  pushMenu(16);
               }
            }

            if(itemIndex == 20) {
               leaveMenuRequested = true;
            }

            if(itemIndex == 10) {
               cameraPanning = true;
               leaveMenuRequested = true;
               beginMapView();
            }

            // Items 21 to 27 pick a stage of the world shown; for example item 23 selects stage 2.
            // The cell index is reset when the stage changes (page 6 resets it when the world
            // changes), so re-entering the same stage of the same world keeps the chosen cell.
            if(itemIndex >= 21 && itemIndex <= 27) {
               if(stageIndex != itemIndex - 21) {
                  cellIndex = 0;
               }

               stageIndex = itemIndex - 21;
               pushMenu(10);
            }

            if(itemIndex == 14) {
               retryFlag = 0;
               setState(5);
               // play resumes with its clock restarted at 0 (resetTimer), so the pan starts there
               panTime = 0;
               leaveMenuRequested = true;
            }

            // Progress reset: it clears the "tchs" store, scores and unlocks and zeroes settings 4
            // to 92. Settings 0 to 3 keep the user's options.
            if(itemIndex == 29) {
               deleteRecord("tchs");
               bestScores = null;
               loadBestScores();
               bonusModeUnlocked = false;
               secretUnlocked = false;
               playModeUnlocked = false;

               for(int i = 4; i < 93; i++) {
                  boardState[i] = 0;
               }

               cellIndex = 0;
               stageIndex = 0;
               worldIndex = 0;
               checkAchievements();
               pushMenu(14);
            }
         }
      }

   }

   /**
    * Reads the layout of the menu at the top of the stack. Type 0 and 5 are item lists, 1 is a
    * wrapped text page and 2 is a custom screen. It sets menuItemCount to the number of
    * entries and visibleRows to how many fit on screen.
    */
   private static void buildMenu() {
      int menuId = screenStack[menuDepth];
      short menuOffset = shortTable[menuId + 736];
      menuLayout = shortTable[638 + menuOffset];
      titleIndex = shortTable[638 + (menuOffset + 1)];
      menuItemCount = 0;
      firstVisibleRow = 0;
      int rowSize = getFontHeight(LETTER_OUTLINE);
      if(menuLayout == 5) {
         rowSize = getRowHeight();
      }

      // Usable height is 319 minus the soft-key font height minus the header (88 pixels for
      // non-text screens). With a font height of 20 and rows of 16 this gives (319 - 20 - 88) / 16
      // = 13 rows.
      visibleRows = (319 - getFontHeight(0) - (4 + (menuLayout != 1?84:8 + getFontHeight(0)))) / rowSize;
      if(menuLayout == 5) {
         visibleRows = (319 - getFontHeight(0) - (4 + (menuLayout != 1?84:8 + getFontHeight(0)))) / getRowHeight();
      } else {
         visibleRows = (319 - getFontHeight(0) - (4 + (menuLayout != 1?84:8 + getFontHeight(0)))) / getFontHeight(LETTER_OUTLINE);
      }

      if(menuLayout != 0 && menuLayout != 5) {
         if(menuLayout == 1) {
            String text = "";
            short source = shortTable[638 + (menuOffset + 2)];
            short textId = shortTable[638 + (menuOffset + 3)];
            switch(source) {
            case 1:
               text = stringTable[textId];
               if(menuId == 3) {
                  // Menu 3 gets an extra paragraph appended from string 62.
                  text = text + "\n\n" + stringTable[62];
               }
               break;
            default:
               break;
            }

            setText(LETTER_OUTLINE, text, 226, 319 - getFontHeight(0) - (4 + (menuLayout != 1?84:8 + getFontHeight(0))), false);
            textScrollLine = 0;
            // A text page counts as one entry, so list code that checks menuItemCount still
            // sees a non-empty screen.
            menuItemCount++;
         } else if(menuLayout == 2) {
            initCustomPage(menuId);
         }
      } else {
         int firstEnabled = -1;

         for(int i = 3; i < shortTable[638 + (menuOffset + 2)] + 3; i++) {
            short item;
            // State 2 hides an item entirely; state 1 keeps it visible but greyed and
            // unselectable.
            if((item = shortTable[638 + (menuOffset + i)]) != -1 && shortTable[758 + ((item << 2) + 2)] != 2) {
               menuItems[menuItemCount] = item;
               if(firstEnabled == -1 && shortTable[758 + ((item << 2) + 2)] == 0) {
                  firstEnabled = menuItemCount;
               }

               menuItemCount++;
            }
         }

         // If the restored cursor sits on a greyed item, it moves to the first selectable one;
         // when none exists the cursor stays put.
         if(shortTable[758 + ((menuItems[cursorIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
            cursorIndex = firstEnabled;
         }
      }

      onMenuBuilt(menuId);
   }

   /**
    * Saves the current level's cursor before going deeper, so popMenu can put it back. New menus
    * always start at the top.
    */
   private static void pushMenu(int menuId) {
      if(menuDepth >= 0) {
         selectedSlot[menuDepth] = cursorIndex;
      }

      menuDepth++;
      screenStack[menuDepth] = menuId;
      cursorIndex = 0;
      buildMenu();
   }

   /**
    * The caller must not pop the root: menuDepth would become -1 and the array read would fail.
    */
   private static void popMenu() {
      menuDepth--;
      cursorIndex = selectedSlot[menuDepth];
      buildMenu();
   }

   private static void drawScrollArrows(boolean upArrow, boolean downArrow) {
      if(layoutBusy) {
         return;
      }

      // Subtraction binds before the shift, so this is (getFontHeight + 1) / 2. For a font height of
      // 16 the arrows are 8 pixels tall, centred on y = 312.
      int size = 320 - (319 - getFontHeight(LETTER_OUTLINE)) >> 1;
      int centerY = 320 - size;
      int halfWidth = size;
      // shadow first, then the arrows one pixel up and right
      graphics.setColor(0);
      if(upArrow) {
         // DirectGraphics takes an ARGB colour, so the current RGB colour is forced fully opaque.
         DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY - 1, 120, centerY - size - 1, halfWidth + 120, centerY - 1, graphics.getColor() & 0xffffff | 0xff000000);
      }

      if(downArrow) {
         DirectUtils.getDirectGraphics(graphics).fillTriangle(120 - halfWidth, centerY + 1, 120, centerY + size + 1, halfWidth + 120, centerY + 1, graphics.getColor() & 0xffffff | 0xff000000);
      }

      centerY--;
      graphics.setColor(16763904);
      if(upArrow) {
         DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - halfWidth, centerY - 1, 121, centerY - size - 1, halfWidth + 121, centerY - 1, graphics.getColor() & 0xffffff | 0xff000000);
      }

      if(downArrow) {
         DirectUtils.getDirectGraphics(graphics).fillTriangle(121 - halfWidth, centerY + 1, 121, centerY + size + 1, halfWidth + 121, centerY + 1, graphics.getColor() & 0xffffff | 0xff000000);
      }

   }

   /**
    * Labels are string indices, and -1 leaves that side empty. The left label sits at x = 3 and
    * the right one ends at x = 237 on the bottom text line.
    */
   private static void drawSoftKeys(int leftLabel, int rightLabel) {
      if(layoutBusy) {
         return;
      }

      textEffectColor = 0;
      graphics.setColor(16763904);
      if(leftLabel != -1) {
         drawText(LETTER_OUTLINE, stringTable[leftLabel], 3, 319 - getFontHeight(LETTER_OUTLINE), 20);
      }

      if(rightLabel != -1) {
         drawText(LETTER_OUTLINE, stringTable[rightLabel], 237, 319 - getFontHeight(LETTER_OUTLINE), 24);
      }

   }

   /**
    * Draws in priority order: an open confirmation replaces everything, then the splash, then the
    * current menu by its layout type.
    */
   private static void paintMenu() {
      setClipRect(0, 0, 240, 320);
      if(confirmActive) {
         drawScreen();
         int top = 4 + (menuLayout != 1?84:8 + getFontHeight(0));
         graphics.setColor(16777215);
         // The confirmation scrolls by pages: dialogPage counts pages of linesPerPage lines, so
         // the page starts at line dialogPage * linesPerPage.
         drawLines(LETTER_OUTLINE, 7, top, dialogPage * linesPerPage);
         drawScrollArrows(dialogPage > 0, dialogPage < pageCount - 1);
         drawSoftKeys(2, 3);
         return;
      }

      if(inSplash) {
         // The wipe position grows with phaseTime. At phaseTime 1024 it is 512 * 240 / 1024 =
         // 120 pixels, and it reaches the full 240 at 2048.
         int reveal = (phaseTime >> 1) * 240 >> 10;
         if(splashPhase < 4) {
            graphics.setColor(13421772);
            graphics.fillRect(0, 0, 240, 320);
         } else {
            int alpha;
            // reveal 120 gives alpha 128; alpha is capped at 255 once the wipe has covered the
            // screen.
            if((alpha = (reveal << 8) / 240) > 255) {
               alpha = 255;
            }

            fillScreenGradient(0, 0, 240, 320, blendColor(13421772, 3324159, alpha), blendColor(13421772, 12183551, alpha), 12);
         }

         if(splashPhase > 0 && phaseTime < 500 || splashPhase == 4 && phaseTime < 2500 || splashPhase < 4 && phaseTime > 5750) {
            drawSprite(13, 120, 240, 3, 0);
         } else {
            drawSprite(14, 120, 240, 3, 0);
         }

         if(splashPhase == 1) {
            drawSprite(49, 120, 174, 33, 0);
            drawSprite(50, 120, 174, 17, 0);
         }

         if(splashPhase == 2) {
            drawSprite(47, 120, 160, 3, 0);
         }

         if(splashPhase == 3) {
            drawSprite(46, 120, 160, 3, 0);
         }

         if(splashPhase == 4) {
            // Frame 4 is a horizontal wipe: image 46 stays right of the reveal column while image
            // 48 and the bottom-left image 9 appear to its left.
            setClipRect(reveal, 0, 240 - reveal, 320);
            drawSprite(46, 120, 160, 3, 0);
            setClipRect(0, 0, 240, 320);
            setClipRect(0, 0, reveal, 320);
            drawSprite(48, 120, 160, 3, 0);
            drawSprite(9, 1, 320 - getFontHeight(LETTER_OUTLINE), 36, 0);
            setClipRect(0, 0, 240, 320);
         }

         // each particle takes 6 ints: x, y, ..., start tick, lifetime
         for(int p = 0; p < 6000; p += 6) {
            int age;
            // Only live particles are drawn, from their start tick up to, but not including, start
            // plus lifetime.
            if(particles[p + 4] != -1 && (age = tick - particles[p + 4]) >= 0 && age < particles[p + 5]) {
               if(age == 0) {
                  age = 1;
               }

               int phase;
               // Age is split into quarters of the lifetime and capped at 3. For a lifetime of 40,
               // age 25 gives 100 / 40 = 2, so image 6; phase 0 uses image 12.
               if((phase = (age << 2) / particles[p + 5]) >= 3) {
                  phase = 3;
               }

               int image = 5 + (phase - 1);
               if(phase == 0) {
                  image = 12;
               }

               // Particle positions carry 10 fractional bits and are shifted down to pixels.
               drawSprite(image, particles[p] >> 10, particles[p + 1] >> 10, 3, 0);
            }
         }

         drawSoftKeys(59, -1);
         return;
      }

      idle = true;
      drawScreen();
      int y = 4 + (menuLayout != 1?84:8 + getFontHeight(0));
      int leftKey = -1;
      boolean up = false;
      boolean down = false;
      int rightKey;
      // The right soft key reads 6 in a submenu, 9 in the pause menu and 8 at the root.
      if(menuDepth > 0) {
         rightKey = 6;
      } else if(gameStarted) {
         rightKey = 9;
      } else {
         rightKey = 8;
      }

      switch(menuLayout) {
      case 0:
         // Only the window from firstVisibleRow down to visibleRows rows is drawn, so scrolling just changes
         // firstVisibleRow.
         for(int row = firstVisibleRow; row < menuItemCount && row - firstVisibleRow < visibleRows; row++) {
            int itemBase = menuItems[row] << 2;
            short kind = shortTable[itemBase + 758];
            short arg = shortTable[758 + (itemBase + 1)];
            short state = shortTable[758 + (itemBase + 2)];
            short labelId = shortTable[758 + (itemBase + 3)];
            String text = stringTable[labelId];
            int color = 16763904;
            if(kind == 4) {
               String prefix = text + " : ";
               // Toggles show string 10 when the setting is 1 and string 11 otherwise.
               if(boardState[arg] == 1) {
                  text = prefix + stringTable[10];
               } else {
                  text = prefix + stringTable[11];
               }
            }

            int x = 120;
            if(kind == 5) {
               text = text + " : ";
               int textWidth = getTextWidth(LETTER_OUTLINE, text);
               // The label plus a 60-pixel slider is centred on x = 120. For a label 80 wide the
               // group spans 50 to 190, the slider starts at 130 and the label is centred at 90.
               int sliderX = 120 - (textWidth + 60 >> 1) + textWidth;
               x = sliderX - (textWidth >> 1);
               if(arg == 0) {
                  // The slider with argument 0 shows settings[2], the stored level, rather than
                  // the on/off byte.
                  drawSliderBar(sliderX, y, 60, getFontHeight(LETTER_OUTLINE), boardState[2]);
               } else {
                  drawSliderBar(sliderX, y, 60, getFontHeight(LETTER_OUTLINE), boardState[arg]);
               }
            }

            // Greyed items never take the highlight or set a left-key label, even under the
            // cursor.
            if(state == 1) {
               color = 6710886;
            } else if(row == cursorIndex) {
               color = 16777215;
               if(kind == 4) {
                  leftKey = 7;
               } else if(kind == 5) {
                  if(arg == 0) {
                     leftKey = boardState[2] != 0?11:10;
                  } else {
                     leftKey = boardState[arg] != 0?11:10;
                  }
               } else {
                  leftKey = 5;
               }
            }

            textEffectColor = 0;
            graphics.setColor(color);
            drawText(LETTER_OUTLINE, text, x, y, 17);
            if((kind == 5 || kind == 6) && row == cursorIndex) {
               // side arrows around the selected adjustable item
               int labelWidth = getTextWidth(LETTER_OUTLINE, stringTable[shortTable[758 + ((itemBase >> 2 << 2) + 3)]] + (kind == 5?" : ":""));
               int arrowY = y;
               int spanWidth = labelWidth + (kind == 5?60:1) + 2 + 3;
               if(!layoutBusy) {
                  int centerY = arrowY + (getFontHeight(LETTER_OUTLINE) >> 1);
                  int halfHeight = getFontHeight(LETTER_OUTLINE) >> 1;
                  int halfSpan = spanWidth >> 1;
                  int left = 120 - halfSpan;
                  int right = halfSpan + 120;
                  // The arrow width is forced odd. A font height of 16 gives half height 8 and
                  // arrow width 9.
                  int arrowWidth = (halfHeight & 1) != 0?halfHeight:halfHeight + 1;
                  boolean clamped = false;
                  if(left - arrowWidth < 0) {
                     left = arrowWidth;
                     clamped = true;
                  }

                  if(right + arrowWidth >= 240) {
                     right = 240 - arrowWidth;
                     clamped = true;
                  }

                  // When an arrow would leave the 240-pixel screen it is pulled inward. Then both
                  // arrows are drawn only if blinkOn is set.
                  if(!clamped || blinkOn) {
                     graphics.setColor(16763904);
                     DirectUtils.getDirectGraphics(graphics).fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                     DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                  }
               }
            }

            y += getFontHeight(LETTER_OUTLINE);
         }

         if(firstVisibleRow > 0) {
            up = true;
         }

         if(firstVisibleRow < menuItemCount - visibleRows) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(leftKey, rightKey);
         return;
      case 1:
         graphics.setColor(16763904);
         drawLines(LETTER_OUTLINE, 7, 4 + (menuLayout != 1?84:8 + getFontHeight(0)), textScrollLine);
         if(textScrollLine > 0) {
            up = true;
         }

         if(textScrollLine < lastPageStart) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(-1, rightKey);
         return;
      case 2:
         switch(screenStack[menuDepth]) {
         case 5:
            drawRankPage();
            drawSoftKeys(57, 6);
            return;
         case 6:
            drawScreen();
            return;
         case 10:
            drawScreen();
            drawStageBoard();
            return;
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
            drawScreen();
            drawPageText();
            drawSoftKeys(31, -1);
            return;
         case 18:
            // specialMode 99 shows the results screen in place of the play field.
            if(specialMode == 99) {
               drawPageText();
               drawSoftKeys(31, -1);
               return;
            }

            smoothCamera();
            drawTowerBackground();
            if(dragActive) {
               drawPlayer(true);
            }

            // Camera coordinates also carry 10 fractional bits.
            drawMap(camX >> 10, camY >> 10);
            if(dragActive) {
               drawPlayer(false);
            }

            drawHud();
            if(specialMode == 35) {
               textEffectColor = 0;
               graphics.setColor(16777215);
               // The text rises as releaseY grows. At 4096 it starts at y = 320 - 160 = 160, and
               // at 8192 it reaches the top.
               drawLines(LETTER_SHADOW, 0, 320 - (320 * releaseY >> 13), 0);
               return;
            }

            textEffectColor = 0;
            graphics.setColor(16777215);
            drawLines(textFont, textX, textY, boxScrollLine);
            return;
         default:
            return;
         }
      case 5:
         // Same windowed loop as layout 0, but each row is drawn by drawStageRow and uses getRowHeight for
         // spacing.
         for(int row = firstVisibleRow; row < menuItemCount && row - firstVisibleRow < visibleRows; row++) {
            int itemBase = menuItems[row] << 2;
            short kind = shortTable[itemBase + 758];
            if(shortTable[758 + (itemBase + 2)] != 1 && row == cursorIndex) {
               if(kind != 4 && kind != 5) {
                  leftKey = 5;
               } else {
                  leftKey = 7;
               }
            }

            drawStageRow(y, itemBase >> 2);
            y += getRowHeight();
         }

         if(firstVisibleRow > 0) {
            up = true;
         }

         if(firstVisibleRow < menuItemCount - visibleRows) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(leftKey, rightKey);
         return;
      default:
         break;
      }
   }

    /*
     * Text layout, menu widgets and tile-map drawing for a 240x320 canvas, with all state held in
     * static fields. setText wraps a string into the shared line arrays, layoutBox fits a box around
     * the result, and drawLines with turnPage show and page through it. loadMap reads a grid whose
     * cells hold tile ids or object references, sets the map's screen offsets and per-animation
     * timers, and picks a frame set via setTileset. drawMap then draws the visible cells around a
     * camera, turning tile ids into frames through getTileFrame and the tick counter levelTime. Number
     * strings are drawn as digit sprites by drawNumberText, using widths from measureNumberText.
     */

    private static void adjustOption(int option, int action) {
        if (option == 0) {
            // Action 100 toggles between 0 and 64; other positive actions step up, zero or
            // negative ones step down.
            if (action == 100) {
                if (boardState[2] > 0) {
                    boardState[2] = 0;
                } else {
                    boardState[2] = 64;
                }
            } else if (action > 0) {
                // Steps of 8 wrap around: 64 + 8 = 72 becomes 0, and 0 - 8 becomes 64.
                boardState[2] += 8;
                if (boardState[2] > 64) {
                    boardState[2] = 0;
                }
            } else {
                boardState[2] -= 8;
                if (boardState[2] < 0) {
                    boardState[2] = 64;
                }
            }
            // Slot 0 mirrors whether the level is nonzero; sounds are loaded before the volume is
            // applied.
            if (boardState[2] == 0) {
                boardState[0] = 0;
            } else {
                boardState[0] = 1;
                loadSounds();
            }
            setVolume(boardState[2]);
            // Options other than 0 change nothing.
            return;
        }
    }

    /**
     * Draws eight segments with one-pixel gaps; a value from 0 to 64 lights value / 8 of them.
     */
    private static void drawSliderBar(int x, int y, int width, int height, int value) {
        // Segment pitch in 8.8 fixed point: width 80 gives 2560, so each segment is 10 px apart
        // and 9 px wide.
        int left = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // (value << 3) >> 6 equals value / 8 for non-negative values; value 24 lights segments
            // 0 to 2.
            if (((value << 3) >> 6) > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + (i * (left >> 8)), y + 1, (left >> 8) - 1, height - 2);
        }

    }

    // Wraps the text into lines no wider than maxWidth; control characters switch the alignment
    // and split a line into a label and a value.
    private static void setText(int fontId, String text, int maxWidth, int height, boolean store) {
        if (store) {
            messageFont = fontId;
            messageText = text;
            messageWidth = maxWidth;
            messageHeight = height;
        }
        // scanPos is the scan position, lastBreak the index just before the current line's
        // start, lastSpace the last space in the line, and lineStyle its style; 17, 20 and 24 match
        // Graphics TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
        int scanPos = 0;
        int lastBreak = -1;
        int lastSpace = -1;
        int lineStyle = 17;
        // Old lines are dropped before gc so their strings can be freed; the text must wrap into
        // at most 250 lines, the capacity of the arrays.
        for (int i = 0; i < 250; i++) {
            lineLabels[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        wrapWidth = maxWidth;
        // Lines per page come from the available height and never fall below 1, so paging always
        // moves.
        linesPerPage = height / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        // labelText and splitPos record a label/value split: splitPos is the position of the char 21
        // that split the line, or -1 when there is none.
        String labelText = null;
        int splitPos = -1;
        int lineHasText = 0;
        // Start time for the 250 ms check below; only differences are used, and these stay correct
        // across int wraparound.
        int yieldTime = (int) System.currentTimeMillis();
        linesReady = false;
        while (scanPos < text.length()) {
            // Unless gameStarted and inGame are both set, a long layout calls pauseAndSync about every
            // 250 ms, with layoutBusy raised until the layout ends.
            if (!gameStarted || (!inGame && gameStarted)) {
                boolean yieldDue = ((int) (System.currentTimeMillis() - yieldTime)) > 250;
                if (yieldDue) {
                    layoutBusy = true;
                    pauseAndSync();
                    yieldTime = (int) System.currentTimeMillis();
                }
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int breakPos = scanPos;
            int pendingStyle = -1;
            char nextChar = text.charAt(scanPos);
            // A newline leaves breakLine true with breakPos on the newline, so the line ends
            // before it and the newline is skipped.
            if (nextChar != '\n') {
                // Chars 20, 22 and 21 request a style; at a line start it applies at once, and
                // inside a line it ends the line and applies to the next one.
                if (nextChar == 20) {
                    pendingStyle = 20;
                } else if (nextChar == 22) {
                    pendingStyle = 17;
                } else if (nextChar == 21) {
                    // Inside a left-aligned line, the first char 21 splits it into label and value
                    // and then counts as a space, so it can also serve as a break point.
                    if (lineStyle == 20 && splitPos < 0) {
                        labelText = text.substring(lastBreak + 1, scanPos);
                        splitPos = scanPos;
                        breakLine = false;
                        nextChar = ' ';
                    } else {
                        pendingStyle = 24;
                    }
                } else {
                    // lineHasText becomes 1 once the line holds an ordinary character; after that, style
                    // chars break the line instead of restyling it.
                    lineHasText = 1;
                    breakLine = false;
                }
            }
            // Leading style char: change the style and move the line start past it, so it is not
            // part of the text.
            if (lineHasText == 0 && pendingStyle != -1) {
                lineStyle = pendingStyle;
                breakLine = false;
                pendingStyle = -1;
                lastBreak++;
            } else if (breakLine == false && getTextWidth(fontId, text.substring(lastBreak + 1, scanPos + 1)) >= wrapWidth) {
                breakLine = true;
                // Overflow after a split emits the label as its own line, and the value continues
                // as right-aligned lines.
                if (splitPos >= 0) {
                    breakPos = splitPos;
                    splitPos = -1;
                    pendingStyle = 24;
                } else if (lastSpace != -1) {
                    breakPos = lastSpace;
                } else {
                    // No space to break at: the line keeps chars up to two before the overflowing
                    // one, and the next line starts at the char just before it.
                    breakPos = scanPos - 1;
                    splitWord = true;
                }
            }
            if (nextChar == ' ') {
                lastSpace = scanPos;
            }
            // The last character closes the final line, with breakPos at the text length so
            // that character is included.
            if (breakLine == false && scanPos == text.length() - 1) {
                breakLine = true;
                breakPos = text.length();
            }
            if (breakLine) {
                // A pending split yields one label/value line marked -65535; the value runs from
                // just after the char 21 to the break.
                if (splitPos >= 0) {
                    lineLabels[lineCount] = labelText;
                    lineValues[lineCount] = text.substring(splitPos + 1, breakPos);
                    lineStyles[lineCount] = -65535;
                    splitPos = -1;
                } else {
                    lineLabels[lineCount] = text.substring(lastBreak + 1, breakPos);
                    lineStyles[lineCount] = lineStyle;
                }
                // Scanning resumes at the break and the loop increment steps past it; with
                // splitWord, lastBreak is one lower so that char starts the next line.
                lastBreak = breakPos;
                scanPos = breakPos;
                if (splitWord) {
                    lastBreak--;
                }
                lineCount++;
                lastSpace = -1;
                lineHasText = 0;
                // A style carried by the break (split overflow or mid-line style char) takes
                // effect from the next line.
                if (pendingStyle != -1) {
                    lineStyle = pendingStyle;
                }
                // For label/value lines, only the label counts toward maxLineWidth.
                int lineWidth = getTextWidth(fontId, lineLabels[lineCount - 1]);
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
            }
            scanPos++;
        }
        // Page count rounded up: 10 lines at 4 per page gives 3.
        pageCount = 0;
        while ((pageCount * linesPerPage) < lineCount) {
            pageCount++;
        }
        // Start of the last page, for example 10 - 4 = 6.
        lastPageStart = lineCount - linesPerPage;
        linesReady = true;
        layoutBusy = false;
        System.gc();
    }

    /**
     * Draws one page starting at line index firstLine, moving down by the font height per line, and
     * passes each line's style to drawText.
     */
    private static void drawLines(int fontId, int x, int y, int firstLine) {
        if (!linesReady) {
            return;
        }
        for (int i = firstLine; i < firstLine + linesPerPage && i < lineCount; i++) {
            if (i >= 0 && i < 250) {
                int lineAnchor = lineStyles[i];
                int labelX = x;
                boolean hasValue = false;
                // Label/value line: the label is left-aligned at x, and the value is right-aligned
                // at x plus the wrap width.
                if (lineAnchor == -65535) {
                    lineAnchor = 20;
                    hasValue = true;
                }
                // The HCENTER bit moves x to the middle of the wrap width and the RIGHT bit to its
                // right edge, matching the anchor given to drawText.
                if ((lineAnchor & 1) != 0) {
                    labelX = x + (wrapWidth >> 1);
                }
                if ((lineAnchor & 8) != 0) {
                    labelX = x + (wrapWidth);
                }
                drawText(fontId, lineLabels[i], labelX, y, lineAnchor);
                if (hasValue) {
                    drawText(fontId, lineValues[i], labelX + (wrapWidth), y, 24);
                }
                y += getFontHeight(fontId);
            }
        }
    }

    /**
     * Margin pads left and right, padding pads top and bottom; alignFlags bits 4 and 8 shrink the
     * box vertically (single page only), and bits 1 and 2 shrink it horizontally.
     */
    private static void layoutBox(int fontId, String text, int x, int y, int width, int height, int margin, int padding, int alignFlags, boolean scrollToEnd) {
        maxLineWidth = 0;
        // Text wraps to the inner width and pages by the inner height.
        setText(fontId, text, width - (margin << 1), height - (padding << 1), true);
        boxX = x + margin;
        boxY = y + padding;
        boxWidth = width - (margin << 1);
        boxHeight = height - (padding << 1);
        textX = boxX;
        textY = boxY;
        // Height of the text block; when it is shorter than the inner height, the text origin is
        // centered vertically.
        int textHeight = lineCount * getFontHeight(fontId);
        if (textHeight < boxHeight) {
            textY += (boxHeight >> 1) - (textHeight >> 1);
        }
        if (alignFlags != 0) {
            // Vertical shrinking applies only when all lines fit on one page.
            if (pageCount == 1) {
                int spareHeight = (height - (padding << 1)) - textHeight;
                // Bits 4 and 8 shrink the box to the text and keep it centered; 4 alone moves it
                // to the bottom of the area; 8 alone keeps its top.
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spareHeight >> 1;
                    boxHeight -= spareHeight;
                } else if ((alignFlags & 4) != 0) {
                    textY = (boxY = boxY + boxHeight - textHeight);
                    boxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    textY = boxY;
                    boxHeight = textHeight;
                }
            }
            int availWidth = (width - (margin << 1)) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += availWidth >> 1;
                boxWidth -= availWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += availWidth >> 1;
                boxWidth -= availWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= availWidth >> 1;
            }
        }
        // Turn the inner rectangle back into the outer box, including margin and padding.
        boxX -= margin;
        boxY -= padding;
        boxWidth += margin << 1;
        boxHeight += padding << 1;
        textFont = fontId;
        // Start on the first page.
        boxScrollLine = 0;
    }

    /**
     * Direction 1 moves forward one page and 3 moves back one; at either end it returns false and
     * leaves boxScrollLine unchanged, and any other direction returns true without moving.
     */
    private static boolean turnPage(int direction) {
        if (direction == 1) {
            boxScrollLine += linesPerPage;
            // The last valid page start is lastPageStart + linesPerPage - 1; with 10 lines at 4 per
            // page the starts are 0, 4 and 8, and 12 is refused.
            if (boxScrollLine > (lastPageStart + linesPerPage) - 1) {
                boxScrollLine -= linesPerPage;
                return false;
            }
        } else if (direction == 3) {
            boxScrollLine -= linesPerPage;
            if (boxScrollLine < 0) {
                boxScrollLine += linesPerPage;
                return false;
            }
        }
        return true;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * The shared Random is created on first use.
     */
    private static int nextRandomPositive() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Fills 320 rows at the full 240-pixel width in segments bands, blending each RGB channel
     * linearly from fromColor to toColor.
     */
    private static void fillScreenGradient(int x, int y, int width, int height, int fromColor, int toColor, int segments) {
        // Band height in 8.8 fixed point: 16 segments give 5120, which is 20 rows, and each band
        // is drawn 21 rows tall so rounding leaves no gaps.
        int stepY = (320 << 8) / segments;
        int bandSize = (stepY >> 8) + 1;
        int fromRed = (fromColor >> 16) & 255;
        int fromGreen = (fromColor >> 8) & 255;
        int fromBlue = fromColor & 255;
        // Channel spans are scaled to 8.8 fixed point, so the per-band step delta / segments keeps
        // its fraction.
        int deltaRed = (((toColor >> 16) & 255) - fromRed) << 8;
        int deltaGreen = (((toColor >> 8) & 255) - fromGreen) << 8;
        int deltaBlue = ((toColor & 255) - fromBlue) << 8;
        int curRed = fromRed << 8;
        int curGreen = fromGreen << 8;
        int curBlue = fromBlue << 8;
        int at = 0;
        while (at < 320 << 8) {
            if ((at >> 8) >= 320) {
                break;
            }
            // Integer parts of the channels: red moves from bits 8-15 to 16-23, green is already
            // in 8-15, and blue moves down to 0-7.
            graphics.setColor((curRed << 8) & 16711680 | curGreen & 65280 | (curBlue >> 8) & 255);
            graphics.fillRect(0, at >> 8, 240, bandSize);
            curRed += deltaRed / segments;
            curGreen += deltaGreen / segments;
            curBlue += deltaBlue / segments;
            at += stepY;
        }
    }

    /**
     * Digits use their sprite widths, '/' 12, '*' 13, space 4 and any other char 0; each non-space
     * char except the last overlaps the next by one pixel, so "12" measures the two digit widths
     * minus 1.
     */
    private static int measureNumberText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isSpace = c == ' ';
            if (c >= '0' && c <= '9') {
                width += getImageWidth(26 + (c - '0'));
            } else if (c == '/') {
                width += 12;
            } else if (c == '*') {
                width += 13;
            } else if (isSpace) {
                width += 4;
            }
            if (isSpace == false) {
                if (i < text.length() - 1) {
                    width--;
                }
            }
        }
        return width;
    }

    /**
     * Flags 8 and 1 align the string right or centered on x; flags 32 and 2 align a 20-pixel line
     * bottom or middle on y.
     */
    private static void drawNumberText(String text, int x, int y, int alignFlags) {
        // y moves to the line's bottom because each glyph is drawn with anchor 36, which matches
        // Graphics BOTTOM|LEFT.
        y += 20;
        int width = measureNumberText(text);
        int height = 20;
        if ((alignFlags & 8) != 0) {
            x -= width;
        } else if ((alignFlags & 1) != 0) {
            x -= width >> 1;
        }
        if ((alignFlags & 32) != 0) {
            y -= height;
        } else if ((alignFlags & 2) != 0) {
            y -= height >> 1;
        }
        for (int i = 0; i < text.length(); i++) {
            int id = -1;
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                id = 26 + (c - '0');
                width = getImageWidth(id);
            } else if (c == ' ') {
                // A space only moves x by 4, which matches measureNumberText, where spaces take no
                // overlap.
                x += 4;
            } else if (c == '*') {
                id = 37;
                width = 13;
            } else if (c == '/') {
                id = 36;
                width = 12;
            }
            if (id != -1) {
                drawSprite(id, x, y, 36, 0);
                // Glyphs overlap by one pixel; unsupported characters are neither drawn nor
                // advanced.
                x += width - 1;
            }
        }
    }

    // Approximate length of the vector (vecX, vecY) without a square root.
    private static int approxDistance(int vecX, int vecY) {
        // Computes (441 * min + 1007 * max) / 1024, minus 40 * max / 1024 when max < 16 * min; (3,
        // 4) gives (1323 + 4028 - 160) >> 10 = 5, and (10, 0) gives 9.
        if (vecX < 0) {
            vecX = -vecX;
        }
        if (vecY < 0) {
            vecY = -vecY;
        }
        int min = Math.min(vecX, vecY);
        int max = Math.max(vecX, vecY);
        int dist = min * 441 + max * 1007;
        if (max < min << 4) {
            dist -= max * 40;
        }
        return dist >> 10;
    }

    /**
     * A string starting with a digit is drawn as digit sprites centered both ways (flags 3); other
     * text uses font 1024 with TOP|HCENTER, raised by half its height. Non-null text must be
     * non-empty.
     */
    private static void drawCenteredText(String text, int x, int y) {
        if (text != null) {
            if (text.charAt(0) >= '0' && text.charAt(0) <= '9') {
                drawNumberText(text, x, y, 3);
            } else {
                drawText(LETTER_OUTLINE, text, x, y - getFontHeight(LETTER_OUTLINE) / 2, 17);
            }
        }
    }

    /**
     * Nine icons in a 3x3 layout: ids 0-2 the top row, 3 and 4 left and right, 5-7 the bottom row
     * and 8 the center; each sprite shifts 2 pixels toward its side, and its stringTable label is
     * centered on (x, y).
     */
    private static void drawKeyIcon(int keyIcon, int x, int y) {
        switch (keyIcon) {
            case 0:
                drawSprite(90, x - 2, y - 2, 3, 3);
                drawCenteredText(stringTable[26], x, y);
                break;
            case 1:
                drawSprite(89, x, y - 2, 3, 0);
                drawCenteredText(stringTable[24], x, y);
                break;
            case 2:
                drawSprite(90, x + 2, y - 2, 3, 0);
                drawCenteredText(stringTable[27], x, y);
                break;
            case 3:
                drawSprite(89, x - 2, y, 3, 3);
                drawCenteredText(stringTable[22], x, y);
                break;
            case 4:
                drawSprite(89, x + 2, y, 3, 1);
                drawCenteredText(stringTable[23], x, y);
                break;
            case 5:
                drawSprite(90, x - 2, y + 2, 3, 2);
                drawCenteredText(stringTable[28], x, y);
                break;
            case 6:
                drawSprite(89, x, y + 2, 3, 5);
                drawCenteredText(stringTable[25], x, y);
                break;
            case 7:
                drawSprite(90, x + 2, y + 2, 3, 1);
                drawCenteredText(stringTable[29], x, y);
                break;
            case 8:
                drawSprite(85, x, y, 3, 0);
                drawCenteredText(stringTable[30], x, y);
                break;
        }
    }

    /**
     * Adds adjust to the first-frame id of every tile record except record 0, skipping negative
     * ids, then pins records 47 and 48 to frames 91 and 92 so they never follow the shift.
     */
    private static void shiftTileIds(int adjust) {
        for (int i = 4; i < tileRecords.length; i += 4) {
            if (tileRecords[i] >= 0) {
                tileRecords[i] += adjust;
            }
        }
        tileRecords[188] = 91;
        tileRecords[192] = 92;
    }

    /**
     * The old phase's shift is undone before its frames are unloaded, then the new set is loaded
     * and shifted by its length; phases 1, 2 and 3 use sets 6, 4 and 5, and other values load
     * nothing and shift by 0.
     */
    private static void setTileset(int theme) {
        if (worldTheme != theme) {
            switch (worldTheme) {
                case 1:
                    shiftTileIds(-getTilesetBase(worldTheme));
                    unloadImageGroup(6);
                    break;
                case 2:
                    shiftTileIds(-getTilesetBase(worldTheme));
                    unloadImageGroup(4);
                    break;
                case 3:
                    shiftTileIds(-getTilesetBase(worldTheme));
                    unloadImageGroup(5);
                    break;
            }
            switch (theme) {
                case 1:
                    loadImageGroup(6);
                    break;
                case 2:
                    loadImageGroup(4);
                    break;
                case 3:
                    loadImageGroup(5);
                    break;
            }
            shiftTileIds(getTilesetBase(theme));
            worldTheme = theme;
        }
    }

    /**
     * Sets each animation's start to now minus its duration, so every window ends at the current
     * tick and later ticks show frame offset 0 in getTileFrame.
     */
    private static void updateAnimBases() {
        for (int j = 0; j < 32; j++) {
            animBase[j] = levelTime - animDuration[j];
        }
    }

    /**
     * With -1 the map comes from the current world and stage; reloading the map already held only
     * strips its object references.
     */
    private static void loadMap(int index) {
        int mapIndex = index;
        if (mapIndex == -1) {
            // levelTable holds 18 ints per stage and 6 stages per world; the first int of each
            // stage block is the map index.
            int worldBase = worldIndex * 18 * 6;
            int stageBase = stageIndex * 18;
            mapIndex = levelTable[worldBase + stageBase];
        }
        if (mapIndex != loadedMap) {
            if (loadedMap != -1) {
                collisionMap = null;
            }
            loadedMap = mapIndex;
            // Three ints per map, starting at offset 228 in dataInts, are passed to
            // loadShortArray.
            int baseOffset = 228 + (loadedMap * 3);
            collisionMap = loadShortArray(dataInts[baseOffset], dataInts[baseOffset + 1], dataInts[baseOffset + 2], (short[]) null);
        } else {
            // Cells that referenced objects (bit 14) keep only their bit-15 flag, dropping the
            // object index.
            for (int j1 = 0; j1 < collisionMap.length; j1++) {
                if ((collisionMap[j1] & 16384) != 0) {
                    collisionMap[j1] &= 32768;
                }
            }
        }
        int dataSize = collisionMap.length;
        mapWidth = collisionMap[dataSize - 2];
        mapHeight = collisionMap[dataSize - 1];
        // Horizontal offset that centers 22-pixel cells in 240 pixels: 8 columns give (240 - 176)
        // / 2 = 32; 0 when the map is wider.
        mapOffsetX = ((240 - mapWidth * 22) / 2);
        if (mapOffsetX < 0) {
            mapOffsetX = 0;
        }
        // Vertical offset that centers the map in the height left above one line of font 0,
        // clamped to 0.
        mapOffsetY = ((319 - getFontHeight(0)) - (mapHeight * 22)) / 2;
        if (mapOffsetY < 0) {
            mapOffsetY = 0;
        }
        // Screen bounds of the map: mapTop and bottomBarY are its top and bottom y, mapLeft and
        // mapRight its left and right x; the other fields are sizes derived from them.
        mapTop = mapOffsetY;
        bottomBarY = mapOffsetY + mapHeight * 22;
        mapLeft = mapOffsetX;
        mapRight = mapOffsetX + mapWidth * 22;
        bottomBarHeight = 320 - mapTop;
        sideBarHeight = bottomBarY - mapTop;
        rightBarWidth = 240 - mapRight;
        // Worlds 0 and 1 use phases 1 and 3; every other world uses phase 2.
        if (index == -1) {
            setTileset((worldIndex == 0) ? 1 : ((worldIndex == 1) ? 3 : 2));
        }
        animBase = new int[32];
        animDuration = new int[32];
        // After the cells come (id, duration) pairs in rising id order; ids missing from the list
        // get duration 0, and the scan stops before the width/height trailer.
        for (int readPos = mapWidth * mapHeight, animId = 0; animId < 32 && readPos < collisionMap.length - 2; animId++) {
            if (collisionMap[readPos] == animId) {
                animDuration[animId] = collisionMap[++readPos];
                readPos++;
            } else {
                animDuration[animId] = 0;
            }
            animBase[animId] = levelTime - animDuration[animId];
        }

    }

    private static int getTilesetBase(int theme) {
        // Amount by which setTileset shifts tile ids for each phase; 0 for any other phase.
        return (theme == 1) ? 314 : ((theme == 2) ? 95 : ((theme == 3) ? 207 : 0));
    }

    /**
     * Clamps a cell to the grid and returns its row-major index; on a 10-wide map, (12, -3)
     * becomes (9, 0), index 9.
     */
    private static int clampCellIndex(int cellX, int cellY) {
        if (cellX < 0) {
            cellX = 0;
        } else if (cellX >= mapWidth) {
            cellX = mapWidth - 1;
        }
        if (cellY < 0) {
            cellY = 0;
        } else if (cellY >= mapHeight) {
            cellY = mapHeight - 1;
        }
        return cellX + cellY * mapWidth;
    }

    /**
     * The low 8 bits of tileId select the record, and bits 8-12 an animation code.
     */
    private static int getTileFrame(int tileId) {
        int base = tileId & 255;
        int frameCount;
        int frame = 0;
        if ((frameCount = tileRecords[(base << 2) + 1] & 255) > 1) {
            // Code 0 loops on the global tick; any other code plays frames 1 to count-1 during its
            // animation window and shows the first frame outside it.
            int code = (tileId & 7936) >> 8;
            int time = levelTime;
            if (code != 0) {
                int animElapsed;
                if (((animElapsed = time - animBase[code])) <= animDuration[code]) {
                    if (((frame = 1 + animElapsed / tileRecords[(base << 2) + 2])) >= frameCount) {
                        frame = frameCount - 1;
                    }
                }
            } else {
                frame = time / tileRecords[(base << 2) + 2];
            }

            // With first frame 100, 4 frames and 5 ticks per frame, code 0 at tick 23 gives 4 % 4
            // = 0, so frame 100; a coded tile 7 ticks into its window gives 1 + 7 / 5 = 2, so
            // frame 102.
            return tileRecords[base << 2] + (frame % frameCount);
        }
        return tileRecords[base << 2];
    }

    /**
     * Map pixel p appears at screen x mapOffsetX + p - offsetX, and likewise for y; offsets must be
     * non-negative for cellX and rowStart to index the grid.
     */
    private static void drawMap(int cameraX, int cameraY) {
        // 11 is half a cell, so the cell whose left edge is cameraX gets its center in the middle
        // of the span from mapOffsetX to 240; beginX is the left edge of the first visible column.
        int offsetX = cameraX - ((240 - mapOffsetX) / 2 - 11);
        int beginX = -(offsetX % 22) + mapOffsetX;
        int cellX = offsetX / 22;
        int offsetY = cameraY - ((320 - mapOffsetY) / 2 - 11);
        int beginY = -(offsetY % 22) + mapOffsetY;
        int rowStart = offsetY / 22 * mapWidth;
        int endIndex = mapWidth * mapHeight;
        int lineEnd = rowStart + mapWidth;
        // Frame drawn under any cell that has bit 15 set.
        int defaultTile = getTileFrame(45);
        int lastTileId = -1;
        int lastTileFrame = -1;
        // Rows step by 22 to the screen bottom and stop after the last map row.
        for (int y = beginY; y < 320; y += 22) {
            int idx = cellX + rowStart;
            for (int x = beginX; x < 240; x += 22) {
                short cellData = collisionMap[idx];
                // Empty cells (0) are skipped.
                if (cellData != 0) {
                    if ((cellData & 32768) != 0) {
                        drawSprite(defaultTile, x, y, 20, 0);
                    }
                    int frame;
                    // Bit 14: the low 13 bits index objects, and the object is drawn only when
                    // its slot 3 is 256.
                    if ((cellData & 16384) != 0) {
                        int objIndex = cellData & 8191;
                        if (objects[objIndex * 10 + 3] == 256) {
                            int tileId = objIndex;
                            int recordBase = objects[tileId * 10 + 5] << 2;
                            int actMode;
                            // Mode 0 shows the record's first frame; other modes count steps of
                            // duration ticks since the object's start tick.
                            if ((actMode = objects[tileId * 10 + 6] >> 24) == 0) {
                                frame = tileRecords[recordBase];
                            } else {
                                int frames = tileRecords[recordBase + 1] & 255;
                                int duration = tileRecords[recordBase + 2];
                                int actStep = 0;
                                if (frames > 1) {
                                    actStep = 1 + ((levelTime - (objects[tileId * 10 + 6] & 16777215)) / duration);
                                }
                                // Mode 1 returns to step 0 after the last frame, mode 2 holds the
                                // last frame, and mode 3 loops.
                                if (actMode == 1) {
                                    if (actStep >= frames) {
                                        actStep = 0;
                                    }
                                } else if (actMode == 2) {
                                    if (actStep >= frames) {
                                        actStep = frames - 1;
                                    }
                                } else if (actMode == 3) {
                                    if (frames != 0) {
                                        actStep %= frames;
                                    }
                                } else if (actMode == 4) {
                                    // Mode 4 ping-pongs with period 2 * (frames - 1); with 4
                                    // frames, steps 0 to 5 show 0, 1, 2, 3, 2, 1.
                                    if (frames >= 3) {
                                        actStep %= (frames - 1) << 1;
                                        if (actStep >= frames) {
                                            actStep = ((frames << 1) - 2) - actStep;
                                        }
                                    } else if (frames > 0) {
                                        actStep %= frames;
                                    }
                                } else if (actMode == 5) {
                                    // Mode 5 counts down from the last frame (step 1 shows frame
                                    // frames - 1) as time passes, never below 0.
                                    actStep = frames > 1 ? frames - actStep : 0;
                                    if (actStep < 0) {
                                        actStep = 0;
                                    }
                                }
                                frame = tileRecords[recordBase] + actStep;
                            }
                        } else {
                            frame = 0;
                        }
                    } else {
                        // Plain tile: when the id repeats from the previous cell its frame is
                        // reused, which saves a getTileFrame call.
                        int tileId = cellData & 8191;
                        if (lastTileId == tileId) {
                            frame = lastTileFrame;
                        } else {
                            frame = getTileFrame(lastTileId = tileId);
                            lastTileFrame = frame;
                        }
                    }
                    // Frames of 0 or less are not drawn.
                    if (frame > 0) {
                        drawSprite(frame, x, y, 20, 0);
                    }
                }
                // Columns past the map's right edge are never read.
                if (++idx >= lineEnd) {
                    break;
                }
            }
            lineEnd += mapWidth;
            if ((rowStart += mapWidth) >= endIndex) {
                break;
            }
        }
    }

    /*
     * A J2ME GameCanvas that keeps all game state in static fields and drives it through static
     * helpers. loadLevel reads a level resource into the collision map, the per-entity objects and
     * the int script in objectScript, then resolves script labels so processEntityFlags can later hand
     * entity handlers to runScript. Each frame, stepSpin advances a damped rotation fed by the flight
     * velocity, and smoothCamera eases the 10-bit fixed-point camera towards its target inside the
     * limits that resetCameraBounds computed. drawPlayer and drawAimGuide turn player and camera
     * positions into screen coordinates and emit sprites through drawSprite, with screenId choosing
     * which effects appear.
     */

    /**
     * tileSounds is indexed by key & 255 in playTileSound; clearing both fields lets the first
     * trigger pass its cooldown check.
     */
    private static void initTileSounds() {
        tileSounds = loadShortArray(0, 5604, 142, (short[]) null);
        soundCooldown = 0;
        lastSoundTick = 0;
    }

    /**
     * Acts only on screen 12 and once more than soundCooldown ticks have passed since lastSoundTick; the next
     * cooldown comes from dataInts even when the table entry plays no sample.
     */
    private static void playTileSound(int tileCode, int pitch) {
        if (screenId == 12 && tick > lastSoundTick + soundCooldown) {
            short sound;
            if ((sound = tileSounds[tileCode & 255]) > 0) {
                playSample(sound, pitch, 1);
            }
            soundCooldown = dataInts[sound + 27];
            lastSoundTick = tick;
        }
    }

    private static void drawBall(boolean skipDraw) {
        if (!skipDraw) {
            int frame;
            // Maps whole degrees onto 32 steps: at 100 degrees, 800 / 90 = 8, so sprite 14 + (8 &
            // 7) = 14 and dir = (8 >> 3) & 3 = 1.
            int dir = (frame = (angle >> 8 << 3) / 90) >> 3 & 3;
            int sprite = 14 + (frame & 7);
            if (screenId == 10 || screenId == 11) {
                sprite = 13;
                dir = 0;
            }
            drawSprite(sprite, playerScreenX, playerScreenY, 3, dir);
        }
    }

    // Derives a direction from (x, y) with a fixed-point arctangent approximation and nudges the actor joints towards it.
    private static void rotateWobble(int x, int y, int pullDivisor) {
        int px = x;
        int py = y;
        int denom;
        // denom is |y| but at least 1, so both divisors below (px + denom with px >= 0, denom - px
        // with px < 0) stay positive.
        if ((denom = y < 0 ? -py : py) == 0) {
            denom = 1;
        }
        int absAngle;
        if (px >= 0) {
            absAngle = 51471 - (51471 * ((px - denom << 8) / (px + denom)) >> 8);
        } else {
            absAngle = 154415 - (51471 * ((px + denom << 8) / (denom - px)) >> 8);
        }
        int deg;
        // The signed result is scaled to degrees and wrapped into 0..359.
        if ((deg = (py < 0 ? -absAngle : absAngle) * 180 / 205887) < 0) {
            deg += 360;
        }
        // deg is 0..359, so 630 - deg stays positive before the modulo; deg 90 gives 540 % 360 =
        // 180.
        int rot = (630 - deg) % 360;
        int weight;
        // The pull scales with the vector's length, clamped to 0..256.
        if ((weight = approxDistance(x, y) >> 6) < 0) {
            weight = 0;
        } else if (weight > 256) {
            weight = 256;
        }
        // Five joints of 18 ints each; fields 8 and 15 are compared against rot and fields 7 and
        // 14 receive the change.
        for (int j = 0; j < 5; j++) {
            int base = j * 18;
            int d0;
            // Squared error times weight over pullDivisor, plus 1, then given the sign of d0: d0 =
            // 90, weight 256, pullDivisor 2500 gives 8100 * 256 / 2500 + 1 = 830.
            int delta1 = (d0 = 180 - (actorState[base + 8] + rot) % 360) * d0 * weight / pullDivisor + 1;
            if (d0 < 0) {
                delta1 = -delta1;
            }
            actorState[base + 7] += delta1;
            int d1;
            int delta2 = (d1 = 180 - (actorState[base + 15] + rot) % 360) * d1 * weight / pullDivisor + 1;
            if (d1 < 0) {
                delta2 = -delta2;
            }
            actorState[base + 14] += delta2;
        }
    }

    private static void loadWobbleTables() {
        actorState = loadIntArray(0, 568, 360, (int[]) null);
        for (int k = 0; k < 5; k++) {
            int base = k * 18;
            // Same 22/16 factor that drawPlayer and drawAimGuide apply to positions and sine
            // values; 160 becomes 220.
            actorState[base] = actorState[base] * 22 / 16;
            actorState[base + 1] = actorState[base + 1] * 22 / 16;
        }
        enemyX = loadIntArray(0, 928, 256, (int[]) null);
        for (int k = 0; k < enemyX.length; k++) {
            enemyX[k] = enemyX[k] * 22 / 16;
        }
    }

    private static void stepSpin(int velX, int velY) {
        // The velocity is sampled only when sampleStep is 0, every fourth call, since sampleStep
        // cycles 0..3 below.
        if (sampleStep == 0) {
            // The velocity itself pulls weakly (divisor 2500); its change since the last
            // sample, passed as new minus old, pulls harder (divisor 350).
            rotateWobble(velX, velY, 2500);
            int oldX = sampledVelX;
            sampledVelX = velX;
            int dx = oldX - sampledVelX;
            int oldY = sampledVelY;
            sampledVelY = velY;
            rotateWobble(-dx, -(oldY - sampledVelY), 350);
        }
        angle += angularVel;
        // Damps velocity by 245/256, about 4% per call.
        angularVel = angularVel * 245 >> 8;
        int turn;
        // turn is the angle in degrees folded into -179..180, and subtracting twice that springs
        // the angle back towards 0: 270 degrees becomes -90 and angularVel rises by 180.
        if ((turn = angle >> 8) > 180) {
            turn = -(360 - turn);
        }
        angularVel -= turn << 1;
        // angle is kept in 1/256 degree units, 92160 = 360 << 8
        while (angle < 0) {
            angle += 92160;
        }
        while (angle >= 92160) {
            angle -= 92160;
        }
        while (angle < 0) {
            angle += 92160;
        }
        while (angle >= 92160) {
            angle -= 92160;
        }
        if (++sampleStep == 4) {
            sampleStep = 0;
        }
        // bonusY drops 1024 per call; once it is more than 65536 below bonusStartY it restarts at
        // -10240.
        bonusY -= 1024;
        if (bonusStartY - bonusY > 65536) {
            bonusY = -10240;
        }
    }

    private static void drawPlayer(boolean firstPass) {
        // Screen x: half of the room left over in a 240-wide view, plus the player's x scaled by
        // 22/16 in pixels, minus the camera in pixels; baseY does the same against 320.
        int baseX = (240 - mapOffsetX) / 2 + ((playerState[0] * 22 / 16 >> 10) + mapOffsetX - (camX >> 10));
        int baseY = (320 - mapOffsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + mapOffsetY - (camY >> 10));
        if (screenId == 12) {
            // Ring size follows barTarget: 17000 gives 40 sprites. Even entries turn one way and
            // odd ones the other, each at its own speed.
            for (int k = 0; k < barTarget * 40 / 17000; k++) {
                int ang = ((k & 1) == 0 ? 0 : Integer.MAX_VALUE)
                        + ((k & 1) == 0 ? 1 : -1) * ((currentTime * (128 + k * 7) >> 10) + (hash(k * 13) >> 1)) + (angle >> 8);
                int ox = (sinTable[ang % 360] * 40 >> 17) * 170 >> 8;
                int oy = (sinTable[(ang + 90) % 360] * 40 >> 17) * 170 >> 8;
                int frame;
                // Animation phase 0..3 that advances every 256 time units, offset per sprite by k
                // * 314 so the sprites do not change frame together.
                if ((frame = currentTime + k * 314 >> 8 & 3) == 1) {
                    frame = 1;
                }
                if (frame == 2) {
                    frame = 2;
                }
                if (frame == 3) {
                    frame = 3;
                }
                drawSprite(12, baseX + ox, baseY + oy, 3, frame);
            }
        }
        // In the first pass the screen position is only stored in playerScreenX (x) and playerScreenY (y),
        // and drawBall(true) draws nothing; the second pass draws at that stored
        // spot.
        if (firstPass) {
            playerScreenX = baseX;
            playerScreenY = baseY;
            drawBall(firstPass);
            return;
        }
        drawBall(firstPass);
        // For 2000 time units after badgeFlashStart the badge switches 3 sprites higher on alternate
        // 200-unit steps; sprite 41 marks playerState[12] equal to starsRequired.
        if ((playerState[13] & 2) != 0 && timeLeft != 0) {
            int elapsed;
            drawSprite(((elapsed = currentTime - badgeFlashStart) <= 2000 && (elapsed / 200 & 1) == 0 ? 3 : 0)
                    + (playerState[12] == starsRequired ? 41 : 40), baseX, baseY - 40 - 13 + 11, 3, 0);
        }
    }

    private static void showScorePopup(int popupPoints, int popupX, int popupY) {
        // Ignored in world 0, stage 0. bonusY and bonusStartY start equal, so stepSpin's 1024-per-call
        // drift passes 65536 on the 65th call.
        if (worldIndex != 0 || stageIndex != 0) {
            bonusValue = popupPoints;
            bonusX = popupX;
            bonusY = popupY;
            bonusStartY = popupY;
        }
    }

    private static void drawAimGuide(int x, int y, int aimAngle, int range) {
        // Effects are drawn one pixel above the given point.
        y--;
        if (screenId == 12 && !messageOpen) {
            // Higher stateTimer means fewer particles; from 1536 upward count is 0 or less and
            // none are drawn.
            int count = 24 - (stateTimer >> 6);
            for (int p = 0; p < count; p++) {
                // Guards the modulo below against a zero range.
                if (range == 0) {
                    range = 1;
                }
                int m;
                int slot;
                // m is the particle's distance; slot, at least 1, is the angular spread around
                // aimAngle.
                if ((slot = (m = hash(aimAngle * p) % range) >> 3) == 0) {
                    slot = 1;
                }
                int ang;
                // Adds 360 until the angle is non-negative, because % can return a negative value.
                for (ang = (aimAngle + hash(p) % slot - (slot >> 1)) % 360; ang < 0; ang += 360) {
                }
                int sx = sinTable[ang] * 22 / 16;
                int sy = cosTable[ang] * 22 / 16;
                int dx1 = (sx >> 8) * m >> 10;
                int dy1 = (sy >> 8) * m >> 10;
                int rnd = 512 + (hash(p * aimAngle) & 511);
                // Particles rise with stateTimer, each by a random factor between 512/1024 and
                // 1023/1024.
                int lift = -(stateTimer * rnd >> 10) >> 5;
                int variant;
                if ((variant = (p + (stateTimer >> 6)) * 3 / 8) > 2) {
                    variant = 2;
                }
                drawSprite(variant + 10, x + dx1, y + dy1 + lift, 3, (levelTime + p * 377 >> 8) + hash(p) & 3);
            }
            return;
        }
        if (screenId == 10 || screenId == 11) {
            int sinV = sinTable[aimAngle % 360] * 22 / 16;
            int cosV = cosTable[aimAngle % 360] * 22 / 16;
            // Segment length grows with range: range 64 gives 30 * 256 >> 8 = 30 pixels.
            int radius = 30 * (range + 192) >> 8;
            int endY = y + (radius * cosV >> 16);
            int endX = x + (radius * sinV >> 16);
            int dxSeg = endX - x;
            int dySeg = endY - y;
            int ddx = dxSeg << 10;
            int ddy = dySeg << 10;
            int negDy = -dySeg;
            int len = approxDistance(dxSeg << 10, dySeg << 10);
            // unit normal of the segment in 10-bit fixed point
            int normalX = (negDy << 20) / len;
            int normalY = (dxSeg << 20) / len;
            // The phase runs faster on longer segments, so the sprites' speed along the line
            // follows its length.
            aimLinePhase += (len >> 8) * frameDelta;
            int baseXs = x << 10;
            int baseYs = y << 10;
            for (int j = 0; j < 120; j++) {
                // wob in 0..1023 is each sprite's fraction of the way along the segment in 10-bit
                // fixed point.
                int wob = (currentTime * (j + 128) + aimLinePhase >> 9) + j * 17 + (hash(j * 17 + 53) >> 1) & 1023;
                int sinJ = sinTable[((currentTime >> 3) + (hash(j) >> 1)) % 360];
                // Sideways sine wobble along the normal, shrinking to nothing as wob nears 1024 at
                // the far end.
                int offX = ((normalX * sinJ >> 10) * 240 >> 10) * (1024 - wob) >> 10;
                int offY = ((normalY * sinJ >> 10) * 240 >> 10) * (1024 - wob) >> 10;
                int spr = 5 + (j & 3);
                int flip = 0;
                if ((j & 3) == 3) {
                    spr = 12;
                    if ((flip = currentTime + j * 314 >> 8 & 3) == 1) {
                        flip = 1;
                    }
                    if (flip == 2) {
                        flip = 2;
                    }
                    if (flip == 3) {
                        flip = 3;
                    }
                }
                drawSprite(spr, offX + baseXs + (ddx * wob >> 10) >> 10, offY + baseYs + (ddy * wob >> 10) >> 10, 3, flip);
            }
            int ballX = (240 - mapOffsetX) / 2 + ((playerState[0] * 22 / 16 >> 10) + mapOffsetX - (camX >> 10));
            int ballY = (320 - mapOffsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + mapOffsetY - (camY >> 10));
            // Thirty sprites around the player, fanned up to 180 degrees either side of aimAngle and
            // scaled by 220 rather than drawPlayer's 170.
            for (int k = 0; k < 30; k++) {
                int ang2 = 180 - ((currentTime * (128 + k * 7) >> 10) + (hash(k * 13) >> 1)) % 180;
                if ((k & 1) == 0) {
                    ang2 = -ang2;
                }
                int ang3 = aimAngle + 360 + ang2;
                int ox2 = (sinTable[ang3 % 360] * 40 >> 17) * 220 >> 8;
                int oy2 = (sinTable[(ang3 + 90) % 360] * 40 >> 17) * 220 >> 8;
                int fr;
                if ((fr = currentTime + k * 314 >> 8 & 3) == 1) {
                    fr = 1;
                }
                if (fr == 2) {
                    fr = 2;
                }
                if (fr == 3) {
                    fr = 3;
                }
                drawSprite(12, ballX + ox2, ballY + oy2, 3, fr);
            }
            // Final sprite marks the segment's end point.
            drawSprite(8, x + (radius * sinV >> 16), y + (radius * cosV >> 16), 3, 0);
        }
    }

    private static void resetCameraBounds() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        camY = 0;
        camX = 0;
        // Limits are 10-bit fixed point. With mapOffsetX 0 and mapWidth 20: camMinX = (120 - 11) <<
        // 10 and camMaxX = (440 - 120 - 11) << 10.
        camMinX = (240 - mapOffsetX) / 2 - 11 << 10;
        camMinY = (320 - mapOffsetY) / 2 - 11 << 10;
        camMaxX = mapWidth * 22 - (240 - mapOffsetX) / 2 - 11 << 10;
        camMaxY = mapHeight * 22 - (320 - mapOffsetY) / 2 - 11 << 10;
        // A map smaller than the view would give max < min; raising max pins the camera at min.
        if (camMinY > camMaxY) {
            camMaxY = camMinY;
        }
        if (camMinX > camMaxX) {
            camMaxX = camMinX;
        }
    }

    private static void setCameraTarget(int targetX, int targetY, boolean snap) {
        cameraTargetX = targetX;
        cameraTargetY = targetY;
        // snap jumps at once; otherwise smoothCamera closes the gap over later frames.
        if (snap) {
            camX = cameraTargetX;
            camY = cameraTargetY;
            clampCamera();
        }
    }

    private static void smoothCamera() {
        int lerp;
        // stepDelta 75 gives 512, halving the gap each call; 150 or more jumps straight to the
        // target.
        if ((lerp = (stepDelta << 10) / 150) > 1024) {
            lerp = 1024;
        }
        camX += (cameraTargetX - camX) * lerp >> 10;
        camY += (cameraTargetY - camY) * lerp >> 10;
        clampCamera();
    }

    private static void clampCamera() {
        if (camX > camMaxX) {
            // The target is clamped too, so smoothCamera stops pulling towards a point outside the
            // limits.
            cameraTargetX = camX = camMaxX;
        } else if (camX < camMinX) {
            cameraTargetX = camX = camMinX;
        }
        if (camY > camMaxY) {
            cameraTargetY = camY = camMaxY;
            // The early return cannot skip a needed check, since resetCameraBounds keeps camMinY
            // <= camMaxY.
            return;
        }
        if (camY < camMinY) {
            cameraTargetY = camY = camMinY;
        }
    }

    /**
     * Linear search returning the first matching index, or -1.
     */
    private static int findScriptIndex(int value) {
        for (int index = 0; index < objectScript.length; index++) {
            if (objectScript[index] == value) {
                return index;
            }
        }
        return -1;
    }

    private static void parseScriptLabels() {
        // Entries follow marker -4 and run to -3 or -5; each entry is an opcode, an operand, then
        // data up to -6. With no -4, the search's -1 makes the scan start at 0.
        for (int p = findScriptIndex(-4) + 1; objectScript[p] != -3 && objectScript[p] != -5; p++) {
            int op = objectScript[p];
            p++;
            if (op == 3) {
                // hookEntryPc gets the operand's position; loadLevel sets it to -1 first, so it
                // stays -1 when no opcode 3 exists.
                hookEntryPc = p;
            } else if (op == 1) {
                // Handler positions are p + 1, so they are never 0, and 0 in objects still
                // means no handler.
                objects[(objectScript[p] - 67108864) * 10] = p + 1;
            } else {
                // Other opcodes bind slot 1 of every entity whose type byte matches the operand
                // after the offset is removed.
                for (int k = 0; k < entityCount; k++) {
                    if (objects[k * 10 + 2] == objectScript[p] - 134217728) {
                        objects[k * 10 + 1] = p + 1;
                    }
                }
            }
            // skip to the end-of-entry marker
            for (; objectScript[p] != -6; p++) {
            }
        }
    }

    private static void loadLevel() {
        // levelTable takes 108 ints per world, 18 per stage and 3 per cell from offset 3; the
        // cell's first value selects a three-int descriptor at dataInts[228 + 3n].
        objectScript = loadIntArray(dataInts[228 + levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3],
                dataInts[228 + (levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 1)],
                dataInts[228 + (levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 2)], (int[]) null);
        for (int k = 0; k < 14; k++) {
            playerState[k] = 0;
        }
        int objectFile = levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 1];
        openResource(new StringBuffer().append("b").append(shortTable[objectFile + 483]).toString(), (long) dataInts[objectFile + 73]);
        try {
            // Start position is stored in 10-bit fixed point and copied into playerState[0..1] at
            // the end.
            playerState[6] = dataStream.readShort() << 10;
            playerState[7] = dataStream.readShort() << 10;
            objects = new int[(entityCount = dataStream.readShort()) * 10];
            int entry = -1;
            for (int k = 0; k < entityCount; k++) {
                int skip;
                // one or two byte delta to the next map cell holding an entity
                if ((skip = dataStream.readByte()) < 0) {
                    // Deltas over 127 use two bytes: 0x81 0x02 gives (1 << 8) + 2 = 258, moving
                    // entry forward 259 cells.
                    skip = ((skip & 127) << 8) + (dataStream.readByte() & 255);
                }
                entry += skip + 1;
                // Keeps only bit 32768 of the cell and stores k + 16384, which processEntityFlags
                // decodes.
                collisionMap[entry] &= 32768;
                collisionMap[entry] |= (short)(k + 16384);
                objects[k * 10 + 2] = dataStream.readByte();
                objects[k * 10 + 5] = dataStream.readByte();
                objects[k * 10 + 8] = objects[k * 10 + 5];
                objects[k * 10 + 9] = entry;
            }
        } catch (Exception e) {
        }
        // A read failure is swallowed, leaving the entities read so far; the resource is closed
        // either way.
        closeResource();
        scriptVars = new int[7];
        hookEntryPc = -1;
        parseScriptLabels();
        // stepScriptPc gets the position of the -5 marker.
        stepScriptPc = findScriptIndex(-5);
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void processEntityFlags(int flags) {
        // Bit 16384 marks a cell that loadLevel linked to an entity; the low 13 bits give its
        // index.
        if ((flags & 16384) != 0) {
            int idx = flags & 8191;
            int handler1;
            if ((handler1 = objects[idx * 10]) != 0) {
                // Slot 0 runs before slot 1, and either may be absent.
                runScript(handler1, idx);
            }
            int handler2;
            if ((handler2 = objects[idx * 10 + 1]) != 0) {
                runScript(handler2, idx);
            }
        }
    }

    /*
     * Runs per-object scripts stored as a flat int program in objectScript, and keeps a fixed ring of
     * particles. runScript steps through opcodes, reads operands through loadValue and writes results
     * through storeValue. findScriptEnd and skipConditionalBlock move pc past the branches of if /
     * else-if / else chains that are not taken. Operands are tagged ints that name constants, slots of
     * objects (10 ints per object), sprite groups, scriptVars, playerState or named game values.
     * Several opcodes switch objects on or off and scatter sparks into particleState, which
     * updateParticles advances and drawParticles renders. All state is static, so objects,
     * objectScript, playerState, collisionMap and particleState must be allocated before any of these
     * methods run.
     */

    /**
     * Executes from pc until an end marker (-6 or -4), the end of the array or opcode 21. Each
     * case leaves pc on its last operand, and the loop's pc++ then moves onto the next opcode.
     */
    private static void runScript(int pc, int objectIndex) {
        currentObject = objectIndex;
        if (objectIndex >= 0) {
            // Only a real object updates the sprite group; with a negative index, the previous
            // value stays in force for -2 operands.
            currentObjectType = objects[objectIndex * 10 + 2];
        }
        for (; pc < objectScript.length && objectScript[pc] != -6 && objectScript[pc] != -4; pc++) {
            int opcode = objectScript[pc];
            switch (objectScript[pc]) {
            case -14:
            case -13:
            case -12:
            // Comparison opcodes read two operands; objectScript[pc - 2] recovers the opcode after
            // both increments. The returned offset is 0 when the condition holds, so the body runs
            // next; otherwise pc lands on the marker of the next branch to run.
            case -11: {
                int lhs = loadValue(objectScript[++pc]);
                int rhs = loadValue(objectScript[++pc]);
                pc += skipConditionalBlock(pc, lhs, rhs, objectScript[pc - 2]);
                break;
            }
            // Reaching -8 or -9 by straight execution means the branch that was taken has
            // finished, so pc jumps to the block's -7, and the loop increment steps past it.
            case -9:
            case -8:
                pc = findScriptEnd(pc, false);
                break;
            // The slot operand is both read and written, so it may be any tagged reference that
            // storeValue accepts.
            case 22: {
                int slot;
                storeValue(slot = objectScript[++pc], loadValue(slot) - 1);
                break;
            }
            case 2: {
                int slot;
                storeValue(slot = objectScript[++pc], loadValue(slot) + 1);
                break;
            }
            // Operand order is left, right, destination.
            case 3: {
                int lhs = loadValue(objectScript[++pc]);
                int rhs = loadValue(objectScript[++pc]);
                storeValue(objectScript[++pc], lhs + rhs);
                break;
            }
            // Java evaluates arguments left to right, so the first operand is the destination and
            // the second is the source.
            case 1: {
                storeValue(objectScript[++pc], loadValue(objectScript[++pc]));
                break;
            }
            case 15:
                startKnockOut();
                break;
            // Sets field 5 of a single object, or of every object whose field 2 matches a sprite
            // group. For example, target 0x8000000 + 3 updates every entity in group 3.
            case 4: {
                int target = objectScript[++pc];
                int value = loadValue(objectScript[++pc]);
                // The operand -1 has every tag bit set, so it is excluded here and reaches
                // decodeObjectIndex as the current object.
                if ((target & 0x8000000) != 0 && target != -1 || target == -2) {
                    int objectType = decodeObjectType(target);
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == objectType) {
                            objects[entity * 10 + 5] = value;
                        }
                    }
                    break;
                }
                objects[decodeObjectIndex(target) * 10 + 5] = value;
                break;
            }
            // Adds 250 to playerState[10] and counts playerState[12]; the sample played depends on
            // whether that count has reached starsRequired.
            case 16:
                playerState[10] += 250;
                playerState[12]++;
                if (playerState[12] < starsRequired) {
                    playSample(11, 200, 1);
                } else {
                    playSample(10, 160, 1);
                    badgeFlashStart = currentTime;
                }
                showScorePopup(250, playerState[0], playerState[1]);
                // falls through: the target object is then switched off
            case 5:
            case 6:
            case 7:
            case 8: {
                // Opcode 5 sets field 3 to 256, 6 sets it to 0, 7 sets field 4 to 1 and 8 sets it
                // to 0. Opcode 16 ignores field and fieldValue and clears both fields.
                int field = 0;
                int fieldValue = 0;
                if (opcode == 5 || opcode == 6) {
                    field = 3;
                    if (opcode == 5) {
                        fieldValue = 256;
                    } else if (opcode == 6) {
                        fieldValue = 0;
                    }
                } else if (opcode == 7 || opcode == 8) {
                    field = 4;
                    if (opcode == 7) {
                        fieldValue = 1;
                    } else if (opcode == 8) {
                        fieldValue = 0;
                    }
                }
                int target;
                if (((target = objectScript[++pc]) & 0x8000000) != 0 && target != -1 || target == -2) {
                    int objectType = decodeObjectType(target);
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == objectType) {
                            if (opcode == 16) {
                                objects[entity * 10 + 4] = 0;
                                objects[entity * 10 + 3] = 0;
                            } else {
                                objects[entity * 10 + field] = fieldValue;
                            }
                            if ((opcode == 16 || opcode == 6) && !startScriptRunning) {
                                int tilePos;
                                // Column is tilePos % mapWidth and row is tilePos / mapWidth; the
                                // first shift converts 16-pixel tiles to pixels and the second to
                                // the 10-bit fixed point that particles use. With mapWidth 20 and
                                // tilePos 43, the sparks centre on 49152, 32768.
                                spawnSparks((tilePos = objects[entity * 10 + 9]) % mapWidth << 4 << 10, tilePos / mapWidth << 4 << 10);
                            }
                        }
                    }
                } else {
                    if (opcode == 16) {
                        objects[decodeObjectIndex(target) * 10 + 4] = 0;
                        objects[decodeObjectIndex(target) * 10 + 3] = 0;
                    } else {
                        objects[decodeObjectIndex(target) * 10 + field] = fieldValue;
                    }
                    if ((opcode == 16 || opcode == 6) && !startScriptRunning) {
                        int tilePos;
                        spawnSparks((tilePos = objects[decodeObjectIndex(target) * 10 + 9]) % mapWidth << 4 << 10, tilePos / mapWidth << 4 << 10);
                    }
                }
                break;
            }
            // Opcodes 14, 13 and 17 all take a string index and differ only in the number passed
            // to showMessage.
            case 14: {
                showMessage(stringTable[objectScript[++pc]], 22);
                break;
            }
            case 13:
                showMessage(stringTable[objectScript[++pc]], -2);
                break;
            // Sets the flag and then falls into opcode 17 to show the message.
            case 18:
                messageDelayed = true;
            case 17: {
                int textIndex = objectScript[++pc];
                showMessage(stringTable[textIndex], -1);
                break;
            }
            case 10:
                setState(20);
                break;
            case 12:
                setState(21);
                break;
            // Sets bit 2 of playerState[13]; startKnockOut later clears that bit and releases
            // sparks when it finds it set.
            case 11:
                playerState[13] |= 2;
                badgeFlashStart = currentTime;
                playSample(10, 160, 1);
                break;
            // Operands are the alpha first, then the target. In the group case only the first
            // matching entity can call playTileSound, because skipSound becomes true after that entity;
            // the call happens only when byte 3 of its tileRecords entry is zero.
            case 9: {
                int alpha = objectScript[++pc];
                int target;
                if (((target = objectScript[++pc]) & 0x8000000) != 0 && target != -1 || target == -2) {
                    int objectType = decodeObjectType(target);
                    boolean skipSound = startScriptRunning;
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == objectType) {
                            objects[entity * 10 + 6] = alpha << 24 | levelTime;
                            if (!skipSound && (tileRecords[((objects[entity * 10 + 5] & 0xff) << 2) + 3] & 0xff) == 0) {
                                playTileSound(objects[entity * 10 + 5], 50);
                            }
                            skipSound = true;
                        }
                    }
                    break;
                }
                int slot = decodeObjectIndex(target);
                objects[slot * 10 + 6] = alpha << 24 | levelTime;
                int tileId = objects[slot * 10 + 5];
                if (startScriptRunning) {
                    break;
                }
                // tileRecords holds four shorts per tile id, indexed by the low byte of the id; entry
                // 3 is the one tested for collision.
                if ((tileRecords[((tileId & 0xff) << 2) + 3] & 0xff) == 0) {
                    playTileSound(tileId, 130);
                }
                break;
            }
            case 19:
                setState(objectScript[++pc]);
                break;
            case 20:
                // The same slot is read back through loadValue code 20. For world 1, stage 2,
                // level 3, the index is 4 + 30 + 10 + 3 = 47.
                boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = (byte) objectScript[++pc];
                break;
            case 21:
                return;
            }
        }
    }

    /**
     * The destination tag decides the store: the 0x2000000 tag writes scriptVars, 0x10000000
     * writes a named game value chosen by the low 24 bits, and 0x40000000 writes
     * playerState[(target & 0xfff) - 100]. Named codes that are not listed are ignored. Every
     * caller passes a value already resolved through loadValue, so it is stored as it is.
     */
    private static void storeValue(int target, int value) {
        if ((target & 0x2000000) != 0) {
            scriptVars[target - 33554432] = value;
        } else if ((target & 0x10000000) != 0) {
            int code;
            if ((code = target & 0xffffff) == 12) {
                starsRequired = value;
            } else if (code == 14) {
                controlFlags = value;
            } else if (code == 19) {
                // Stored times 40 and divided by 40 in loadValue, so whole values round-trip
                // unchanged.
                timeLeft = value * 40;
            } else if (code == 13) {
                // Three presets: 0 and 1 select the first two, and any other value selects the
                // third.
                directionAngle = value == 0 ? 57600 : value == 1 ? 46080 : 34560;
            } else if (code == 23) {
                allowedDirections = (short) value;
            } else if (code == 22) {
                objects[currentObject * 10 + 7] = value;
            }
        } else if ((target & 0x40000000) != 0) {
            playerState[(target & 0xfff) - 100] = value;
        }
    }

    // Operands below 0x2000000 are constants; higher bits tag object, sprite, variable or game-value references.
    private static int loadValue(int operand) {
        // Nonnegative values below 0x2000000 are literal constants and are returned unchanged.
        if (operand >= 0 && operand < 33554432) {
            return operand;
        }
        // Object references are checked before sprite references because -1 carries every tag bit.
        if ((operand & 0x4000000) != 0 || operand == -1) {
            return decodeObjectIndex(operand);
        } else if ((operand & 0x8000000) != 0 || operand == -2) {
            return decodeObjectType(operand);
        }
        if ((operand & 0x2000000) != 0) {
            return scriptVars[operand - 33554432];
        } else if ((operand & 0x10000000) != 0) {
            int code;
            if ((code = operand & 0xffffff) == 12) {
                return starsRequired;
            } else if (code == 5) {
                return -playerSpeed;
            } else if (code == 6) {
                if (directionChosen) {
                    return 1;
                }
                return 0;
            } else if (code == 7) {
                return bounceCount;
            } else if (code == 10) {
                return screenId;
            } else if (code == 14) {
                return controlFlags;
            } else if (code == 15) {
                return deathCount;
            } else if (code == 16) {
                return actionCount;
            } else if (code == 17) {
                return retryFlag;
            } else if (code == 18) {
                return launchCount;
            } else if (code == 19) {
                return timeLeft / 40;
            } else if (code == 20) {
                return boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex];
            } else if (code == 21) {
                // Scaled by 1000/40, so 80 ticks read as 2000.
                return flightSteps * 1000 / 40;
            } else if (code == 22) {
                return objects[currentObject * 10 + 7];
            } else if (code == 8 || code == 9) {
                // Codes 8 and 9 both yield 2 when isNearTarget finds group 2 below the player,
                // otherwise -10.
                if (isNearTarget()) {
                    return 2;
                }
                return -10;
            }
        } else if ((operand & 0x40000000) != 0) {
            return playerState[(operand & 0xfff) - 100];
        }
        // Unrecognised tags and codes read as 0.
        return 0;
    }

    /**
     * Scans forward for the -7 at nesting depth 0, and with stopAtElse also for -8 or -9. Each
     * comparison opcode met on the way raises the depth, except the one that follows a -8 (it
     * belongs to a chain already counted), and each deeper -7 lowers it. If no match is found,
     * the result is objectScript.length.
     */
    private static int findScriptEnd(int pc, boolean stopAtElse) {
        int depth = 0;
        for (; pc < objectScript.length; pc++) {
            if (depth == 0) {
                if (stopAtElse ? objectScript[pc] == -7 || objectScript[pc] == -8 || objectScript[pc] == -9 : objectScript[pc] == -7) {
                    return pc;
                }
            } else if (objectScript[pc] == -7) {
                depth--;
            }
            // An else-if's comparison opens no new level: the chain ends at a single -7.
            if (objectScript[pc] == -8) {
                pc++;
                continue;
            }
            if (objectScript[pc] == -11 || objectScript[pc] == -12 || objectScript[pc] == -14 || objectScript[pc] == -13) {
                depth++;
            }
        }
        return pc;
    }

    /**
     * Returns how far pc must advance from start, which is the position of the comparison's last
     * operand. A true condition returns 0. A false one moves to the next branch marker, where an
     * else is treated as an always-true compare of 0 with 0, so pc lands on the -9 and the loop
     * steps into its body.
     */
    private static int skipConditionalBlock(int start, int leftVal, int rightVal, int opCode) {
        int startPc = start;
        // -11 tests equality, -12 inequality, -14 greater-than and -13 less-than.
        if (opCode == -11 && leftVal == rightVal || opCode == -12 && leftVal != rightVal || opCode == -14 && leftVal > rightVal || opCode == -13 && leftVal < rightVal) {
            return startPc - start;
        }
        int endPc;
        // A chain that runs off the end returns an offset past the last element, so runScript's
        // loop ends.
        if ((endPc = findScriptEnd(startPc, true)) >= objectScript.length) {
            return endPc - start;
        }
        int nextOp;
        int nextLeft;
        int nextRight;
        if (objectScript[endPc] == -9) {
            nextOp = -11;
            nextLeft = 0;
            nextRight = 0;
        } else if (objectScript[endPc] == -8) {
            // An else-if is followed by its own comparison opcode and two operands; endPc ends on
            // the last of these, so recursion measures from there just as for the first condition.
            nextOp = objectScript[++endPc];
            nextLeft = loadValue(objectScript[++endPc]);
            nextRight = loadValue(objectScript[++endPc]);
        } else if (objectScript[endPc] == -7) {
            return endPc - start;
        } else {
            return endPc - start;
        }

        return endPc - start + skipConditionalBlock(endPc, nextLeft, nextRight, nextOp);
    }

    /**
     * Example: 0x4000000 + 7 gives 7. An untagged value gives -1, which would index before objects
     * if it were used.
     */
    private static int decodeObjectIndex(int index) {
        if (index == -1) {
            return currentObject;
        }
        if ((index & 0x4000000) != 0) {
            return index - 67108864;
        }
        return -1;
    }

    private static int decodeObjectType(int index) {
        if (index == -2) {
            return currentObjectType;
        }
        if ((index & 0x8000000) != 0) {
            return index - 134217728;
        }
        return -1;
    }

    private static void initParticles() {
        // 220 particles, each with eight ints.
        particleState = new int[220 * 8];
        clearParticles();
    }

    private static void clearParticles() {
        for (int index = 0; index < 220 * 8; index++) {
            particleState[index] = 0;
        }
        particleIndex = 0;
    }

    /**
     * Moves each active particle (field 4 > 0) by its velocity. Nonzero mode applies gravity; mode
     * 1 also tests the map cell under the particle's centre. Life is decremented every update and
     * the particle is switched off once it drops below zero, so a life of 10 gives 11 updates.
     */
    private static void updateParticles() {
        for (int p = 0; p < 220; p++) {
            if (particleState[(p << 3) + 4] > 0) {
                particleState[p << 3] += particleState[(p << 3) + 2];
                particleState[(p << 3) + 1] += particleState[(p << 3) + 3];
                if (particleState[(p << 3) + 6] != 0) {
                    if (particleState[(p << 3) + 6] == 1) {
                        int x = particleState[p << 3];
                        int y = particleState[(p << 3) + 1];
                        // Positions are pixels shifted left 10 bits; adding 8 samples the centre
                        // of a 16-pixel sprite before dividing into tile coordinates.
                        int px = (x >> 10) + 8;
                        int py = (y >> 10) + 8;
                        int tileX = px / 16;
                        int tileY = py / 16;
                        int cellValue;
                        int cellHit;
                        // Bits 0xa000 are masked off before the empty test. A remaining 0x4000
                        // marks a cell that holds an object index in its low 13 bits, and that
                        // object collides only when fields 3 and 4 are both set.
                        if ((cellValue = collisionMap[clampCellIndex(tileX, tileY)] & ~0xa000) == 0) {
                            cellHit = 0;
                        } else {
                            hitObjectCell = 0;
                            if ((cellValue & 0x4000) != 0) {
                                int objectIdx = cellValue & 0x1fff;
                                if (objects[objectIdx * 10 + 4] == 0 || objects[objectIdx * 10 + 3] == 0) {
                                    cellHit = 0;
                                } else {
                                    // hitObjectCell, hitTileId and collisionCells[0] are written
                                    // as side effects of this test.
                                    collisionCells[0] = (short) cellValue;
                                    hitObjectCell = cellValue;
                                    cellValue = objects[objectIdx * 10 + 5];
                                    hitTileId = cellValue;
                                    cellHit = tileRecords[((cellValue & 0xff) << 2) + 3] & 0xff;
                                }
                            } else {
                                hitTileId = cellValue;
                                cellHit = tileRecords[((cellValue & 0xff) << 2) + 3] & 0xff;
                            }
                        }
                        if ((cellHit != 0)) {
                            // The bounce reverses half the fall speed but is forced to at least
                            // gravity upward. With vy 200 and gravity 160, -100 becomes -160,
                            // and gravity then brings it back to 0.
                            int bounce = -particleState[(p << 3) + 3] >> 1;
                            if (-gravity < bounce) {
                                bounce = -gravity;
                            }
                            particleState[(p << 3) + 3] = bounce;
                            // Type-2 particles with less than 450 life left end on contact: life 0
                            // drops below zero at this same update.
                            if (particleState[(p << 3) + 4] == 2 && particleState[(p << 3) + 5] < 450) {
                                particleState[(p << 3) + 5] = 0;
                            }
                        }
                    }
                    particleState[(p << 3) + 3] += gravity;
                }
                if (--particleState[(p << 3) + 5] < 0) {
                    particleState[(p << 3) + 4] = 0;
                }
            }
        }
    }

    private static void addParticle(int x, int y, int vx, int vy, int particleType, int life, int mode, int extra) {
        particleState[particleIndex << 3] = x;
        particleState[(particleIndex << 3) + 1] = y;
        particleState[(particleIndex << 3) + 2] = vx;
        particleState[(particleIndex << 3) + 3] = vy;
        particleState[(particleIndex << 3) + 4] = particleType;
        particleState[(particleIndex << 3) + 5] = life;
        particleState[(particleIndex << 3) + 6] = 0;
        particleState[(particleIndex << 3) + 7] = 0;
        // Pre-increment then modulo wraps the ring, so slot 219 is followed by slot 0.
        particleIndex = ++particleIndex % 220;
    }

    private static void spawnSparks(int centerX, int centerY) {
        for (int n = 0; n < 3; n++) {
            // Masking bounds every offset whatever the random value. Position falls within ±4096
            // of the centre, vx in -63..64, vy in -382..-127 (upward), and life in 10..41, always
            // as type 1.
            addParticle(centerX - 4096 + (nextRandomPositive() & 0x1fff), centerY - 4096 + (nextRandomPositive() & 0x1fff), -63 + (nextRandomPositive() & 0x7f), -127 - (nextRandomPositive() & 0xff), 1, 10 + (nextRandomPositive() & 0x1f), 0, 0);
        }
    }

    private static void drawParticles() {
        for (int p = 0; p < 220; p++) {
            if (particleState[(p << 3) + 4] > 0) {
                // World fixed point is scaled by 22/16, shifted down to pixels, offset by the
                // camera and centred using mapOffsetX; startFlight uses the same transform for the
                // player.
                int screenX = (240 - mapOffsetX) / 2 + ((particleState[p << 3] * 22 / 16 >> 10) + mapOffsetX - (camX >> 10));
                int screenY = (320 - mapOffsetY) / 2 + ((particleState[(p << 3) + 1] * 22 / 16 >> 10) + mapOffsetY - (camY >> 10));
                switch (particleState[(p << 3) + 4]) {
                case 1:
                    // Adding p * 6813 before the shift gives each particle a different phase, so
                    // sparks do not animate in lockstep.
                    drawSprite(12, screenX, screenY, 3, tick + p * 6813 >> 8 & 3);
                    break;
                case 3: {
                    int frame;
                    // Frame follows remaining life: life 40 gives 2, drawing sprite 10, and the
                    // clamp keeps the sprite between 10 and 12.
                    if ((frame = particleState[(p << 3) + 5] * 3 / 50) > 2) {
                        frame = 2;
                    }
                    if (frame < 0) {
                        frame = 0;
                    }
                    drawSprite(12 - frame, screenX, screenY, 3, tick + p * 6813 >> 7 & 3);
                    break;
                }
                case 4:
                    // Type 4 is drawn at its raw pixel position with no camera transform; type 2
                    // is never drawn here.
                    drawSprite(41, particleState[p << 3] >> 10, particleState[(p << 3) + 1] >> 10, 3, 0);
                    break;
                }
            }
        }
    }

    /**
     * Marks bit 4 of playerState[13]. When bit 2 from opcode 11 is set, it clears that bit and
     * releases three bursts of three sparks above the player. It then stops the sounds, plays the
     * knock-out sample, vibrates and starts the knock-out hop, straight up from knockoutTime.
     */
    private static void startKnockOut() {
        playerState[13] |= 4;
        if ((playerState[13] & 2) != 0) {
            playerState[13] &= ~2;
            for (int n = 0; n < 3; n++) {
                spawnSparks(playerState[0], playerState[1] - 37981);
            }
        }
        stopAllSounds();
        playSample(4, 128, 1);
        vibrate(70);
        knockoutVelX = 0;
        knockoutVelY = -5632;
        knockoutTime = levelTime;
    }

    private static void allocateTileBuffers() {
        collisionCells = new short[3 * 3];
        surroundingCells = new short[3 * 3];
    }

    private static void startFlight() {
        // (directionAngle >> 8) % 360 indexes the tables, so 57600 selects entry 225; aimPower scales the
        // magnitude and >> 16 removes the tables' fixed point.
        playerState[2] = sinTable[(directionAngle >> 8) % 360] * aimPower >> 16;
        playerState[3] = cosTable[(directionAngle >> 8) % 360] * aimPower >> 16;
        launched = false;
        gravity = 160;
        barTarget = 0;
        for (int i = 0; i < 5; i++) {
            // Each of the five 18-int actor records gets staggered starting counters, so the
            // actors do not run in phase; fields 5 and 12 must be nonzero or the modulo throws.
            actorState[i * 18 + 6] = i * 234 % actorState[i * 18 + 5];
            actorState[i * 18 + 7] = 0;
            actorState[i * 18 + 13] = i * 134 % actorState[i * 18 + 12];
            actorState[i * 18 + 14] = 0;
        }
        angle = (directionAngle + 23040) % 92160;
        angularVel = 0;
        sampledVelX = 0;
        sampledVelY = 0;
        playerScreenX = (240 - mapOffsetX) / 2 + ((playerState[0] * 22 / 16 >> 10) + mapOffsetX - (camX >> 10));
        playerScreenY = (320 - mapOffsetY) / 2 + ((playerState[1] * 22 / 16 >> 10) + mapOffsetY - (camY >> 10));
        bonusX = 0;
        bonusY = -100;
        bonusStartY = 0;
        sampleStep = 0;
        badgeFlashStart = 0;
        // -1 is outside any valid tile index.
        cachedTileX = -1;
        cachedTileY = -1;
        actionCount = 0;
        barPrev = 0;
        accelerating = false;
        directionChosen = false;
    }

    /**
     * Checks the bottom row of surroundingCells; object-tagged cells give that object's sprite
     * group, other cells give 0. The middle cell wins when it holds an object. Otherwise a player
     * in the left half of the tile (pixel x & 15 < 8) uses slot 8 and one in the right half uses
     * slot 6. Returns true only when the chosen group is 2.
     */
    private static boolean isNearTarget() {
        short cellBelowLeft;
        int typeBelowLeft;
        if (((cellBelowLeft = surroundingCells[6]) & 0x4000) != 0) {
            typeBelowLeft = objects[(cellBelowLeft & 0x1fff) * 10 + 2];
        } else {
            typeBelowLeft = 0;
        }
        short cellBelow;
        int typeBelow;
        if (((cellBelow = surroundingCells[7]) & 0x4000) != 0) {
            typeBelow = objects[(cellBelow & 0x1fff) * 10 + 2];
        } else {
            typeBelow = 0;
        }
        short cellBelowRight;
        int typeBelowRight;
        if (((cellBelowRight = surroundingCells[8]) & 0x4000) != 0) {
            typeBelowRight = objects[(cellBelowRight & 0x1fff) * 10 + 2];
        } else {
            typeBelowRight = 0;
        }
        if ((typeBelow == 0 ? (playerState[0] >> 10 & 0xf) < 8 ? typeBelowRight : typeBelowLeft : typeBelow) == 2) {
            return true;
        }
        return false;
    }

    /*
     * Draws parallax backgrounds for a 240 by 320 MIDP GameCanvas and routes key presses according to
     * the current game state. World coordinates use 10 fraction bits. toScreenX and toScreenY project
     * them around the screen centre (120,160) relative to the camera, scaled by a depth at which 128
     * is one to one, and viewLeft and viewRight invert that projection to find the visible world
     * range. The layer helpers tile, alternate or scatter sprites across that range, taking offsets
     * from hash of world positions so each item stays in place as the camera moves. The three
     * background routines stack gradients and layers back to front in rising depth, while handleKey
     * reads and changes the shared static state.
     */

   /**
    * Fills a vertical gradient of 12 bands; bit 1 of fillMode also fills the
    * area above, bit 2 the area below.
    */
   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int bands,
         int fillMode) {
      // Skips any strip that lies fully off the 240 pixel width or has no area.
      if (x < 240 && x + width >= 0 && width > 0 && height > 0) {
         // The strip starts below the screen, so only the area above it can be visible; bit 1
         // paints that whole column with the top colour.
         if (y >= 320) {
            if ((fillMode & 1) != 0) {
               graphics.setColor(topColor);
               graphics.fillRect(x, 0, width, 320);
            }
            return;
         }
         // The strip ends above the screen; bit 2 paints the whole column below it with the bottom
         // colour.
         if (y + height < 0) {
            if ((fillMode & 2) != 0) {
               graphics.setColor(bottomColor);
               graphics.fillRect(x, 0, width, 320);
            }
            return;
         }
         int stepFixed;
         // Band positions use 8 fraction bits, and the band height gets one extra pixel so
         // rounding never leaves gaps; for a height of 120, stepFixed is 2560 and bandHeight is
         // 11.
         int bandHeight = ((stepFixed = (height << 8) / 12) >> 8) + 1;
         int red = topColor >> 16 & 0xff;
         int green = topColor >> 8 & 0xff;
         int blue = topColor & 0xff;
         // Per-band colour steps also use 8 fraction bits; a red going from 32 to 128 gives
         // (96<<8)/12 = 2048, which is 8 per band.
         int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / 12;
         int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / 12;
         int blueStep = ((bottomColor & 0xff) - blue << 8) / 12;
         int redFixed = red << 8;
         int greenFixed = green << 8;
         int blueFixed = blue << 8;
         int posFixed = y << 8;
         // Bands above the screen are skipped in a single step; with y = -25 and bandHeight 11,
         // (25<<8)/11 = 581 and >>8 = 2, so posFixed and all colours advance by two bands.
         if (y < 0) {
            int skipped = (-y << 8) / bandHeight >> 8;
            posFixed += stepFixed * skipped;
            redFixed += redStep * skipped;
            greenFixed += greenStep * skipped;
            blueFixed += blueStep * skipped;
         } else if ((fillMode & 1) != 0) {
            graphics.setColor(topColor);
            graphics.fillRect(x, 0, width, y);
         }
         // Keeps the clipped height of the last band so the bottom fill below can start exactly
         // where that band ends.
         int drawHeight = bandHeight;
         // Stops at the end of the strip (the +1 admits a band that starts on the last row) or at
         // the bottom of the screen.
         for (; posFixed < (y + height << 8) + 1 && posFixed >> 8 < 320; posFixed += stepFixed) {
            // Takes the integer part of each fixed-point channel and shifts it into its RGB byte.
            graphics.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
            // Trims the final band so it does not spill past y + height.
            if ((posFixed >> 8) + bandHeight > y + height) {
               drawHeight = y + height - (posFixed >> 8);
            }
            graphics.fillRect(x, posFixed >> 8, width, drawHeight);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
         // posFixed has already moved one step past the last band, so subtracting bandHeight and
         // adding drawHeight gives that band's bottom edge.
         if ((fillMode & 2) != 0 && (posFixed >> 8) - bandHeight < 320) {
            graphics.setColor(bottomColor);
            int bottomY = (posFixed >> 8) - bandHeight + drawHeight;
            graphics.fillRect(x, bottomY, width, 320 - bottomY);
         }
         return;
      }
   }

   /**
    * World x to screen x at the given depth
    */
   private static int toScreenX(int worldX, int depth) {
      // The camera's x projects to 120; a point 10 pixels to its right (10240) at depth 64 lands
      // at 120 + (10*64>>7) = 125.
      return 120 + (((worldX >> 10) - (camX >> 10)) * depth >> 7);
   }

   /**
    * World y to screen y at the given depth
    */
   private static int toScreenY(int worldY, int depth) {
      // With specialMode set, camY is shifted by 12 and not 10, so vertical scrolling is four
      // times slower than horizontal.
      if (specialMode != -1) {
         return 160 + (((worldY >> 10) - (camY >> 12)) * depth >> 7);
      }
      return 160 + (((worldY >> 10) - (camY >> 10)) * depth >> 7);
   }

   /**
    * Leftmost visible world x at the given depth
    */
   private static int viewLeft(int depth) {
      // Inverts toScreenX for screen x 0: at depth 128 this gives camX - 122880, which toScreenX
      // maps to 120 - 120 = 0; smaller depths give a wider world span.
      int center = camX + 240;
      return (-122880 + camX - center << 7) / depth + center;
   }

   /**
    * Rightmost visible world x at the given depth
    */
   private static int viewRight(int depth) {
      int center = camX + 240;
      return (122880 + camX - center << 7) / depth + center;
   }

   private static void drawTileRow(int worldY, int depth, int offsetX, int spriteId, int anchor) {
      drawRepeatedLayer(worldY, depth, offsetX, spriteId, anchor, 0);
   }

   /**
    * Repeats one sprite across the screen, optionally with a random vertical
    * jitter
    */
   private static void drawRepeatedLayer(int worldY, int depth, int offsetX, int spriteId, int anchor, int jitter) {
      int tileWidth = getImageWidth(spriteId);
      // World width of one tile at this depth; a 32 pixel tile at depth 64 gives (32<<7)/64 = 64,
      // then <<10, which projects back to 32 pixels.
      int spacing = (tileWidth << 7) / depth << 10;
      int start;
      // Rounds the start down to a multiple of spacing (for a non-negative start) and steps one
      // tile further left, so the first tile covers the left edge.
      int firstX = toScreenX((start = viewLeft(depth) + offsetX) - start % spacing - spacing - offsetX, depth);
      int screenY = toScreenY(worldY, depth);
      // The tile's index in world space; it keys the jitter so each tile keeps its offset while
      // scrolling.
      int column = start / spacing;
      for (int drawX = firstX; drawX < 240; drawX += getImageWidth(spriteId)) {
         // Jitter 0 draws the row flat; otherwise the vertical offset is hash of the column,
         // halved, modulo jitter.
         drawSprite(spriteId, drawX, screenY + (jitter == 0 ? 0 : (hash(column * 7 + column * 13) >> 1) % jitter),
               anchor, 0);
         column++;
      }
   }

   /**
    * Repeats two neighbouring sprites in turn across the screen
    */
   private static void drawAlternatingLayer(int worldY, int depth, int offsetX, int spriteId, int anchor, int jitter,
         boolean raiseOdd) {
      int pairWidth = 0;
      for (int k = 0; k < 2; k++) {
         pairWidth += getImageWidth(spriteId + k);
      }
      // Same alignment as drawRepeatedLayer, but the repeat unit is the combined width of the two
      // sprites.
      int spacing = (pairWidth << 7) / depth << 10;
      int left;
      int firstX = toScreenX((left = viewLeft(depth)) - left % spacing - spacing, depth);
      int screenY = toScreenY(worldY, depth);
      int index = 0;
      // index has already been increased, so (index - 1) % 2 picks the width of the sprite that
      // was just drawn.
      for (int drawX = firstX; drawX < 240; drawX += getImageWidth(spriteId + (index - 1) % 2)) {
         int currentId = spriteId + index % 2;
         int lift = 0;
         if (raiseOdd && index % 2 == 1) {
            // Raises every second sprite by an eighth of its height.
            lift = -getImageHeight(currentId) >> 3;
         }
         drawSprite(spriteId + index % 2, drawX, screenY + lift, 36, 0);
         index++;
      }
   }

   /**
    * Scatters a sprite at pseudo-random positions and depths
    */
   private static void drawScatteredLayer(int worldY, int depth, int offsetX, int depthRange, int spread, int spacing,
         int spriteId, int anchor) {
      int start;
      // Grid positions every spacing world units, starting one step before the view's left edge.
      int first = (start = viewLeft(depth) + offsetX) - start % spacing - spacing;
      // Items are shifted left by up to spread, so the loop goes that much past the right edge to
      // catch items that move back into view.
      int end = viewRight(depth) + spread;
      for (int pos = first; pos < end + spacing; pos += spacing) {
         // Depth and the left shift come from hash of the grid position, so each item keeps the
         // same placement on every frame.
         int itemDepth = depth + hash(pos + depth) % depthRange;
         int screenY = toScreenY(worldY, itemDepth);
         drawSprite(spriteId, toScreenX(pos - hash(pos) % spread - offsetX, itemDepth), screenY, 33, 0);
      }
   }

   private static void drawWorldSprite(int worldX, int worldY, int depth, int spriteId, int anchor) {
      drawSprite(spriteId, toScreenX(worldX, depth), toScreenY(worldY, depth), anchor, 0);
   }

   private static void drawParticleLayer(int unused, int depth, int spriteId) {
      // The scroll grows with tick, so the whole particle field drifts over time.
      drawFallingLayer(0, depth, spriteId, tick << 5, true);
   }

   /**
    * Draws a grid of scattered sprites down to bottomY; the second pass adds
    * splashes at the bottom row
    */
   private static void drawFallingLayer(int bottomY, int depth, int spriteId, int scroll, boolean withSplashes) {
      // Pass 0 draws the sprites; pass 1 only adds splashes, so they are drawn on top of every
      // particle.
      int passes = withSplashes ? 2 : 1;
      for (int pass = 0; pass < passes; pass++) {
         int left = viewLeft(depth) + scroll;
         int right = viewRight(depth) + scroll;
         int centerTop = camY + 320;
         // Vertical counterpart of viewLeft, giving the top world y visible at this depth; the
         // next step gives the bottom, capped at bottomY.
         int top = (-163840 + camY - centerTop << 7) / depth + centerTop;
         int centerBottom = camY + 320;
         int bottom;
         if ((bottom = (163840 + camY - centerBottom << 7) / depth + centerBottom) > bottomY) {
            bottom = bottomY;
         }
         int baseCell = 35840;
         // Cells are 35840<<4 = 573440 world units square; each holds one sprite.
         int cell = baseCell << 4;
         int height = getImageHeight(spriteId);
         // Starts one sprite height plus two cells above the top, aligned to the cell grid, so
         // sprites crossing the top edge are still drawn.
         for (int cellY = top - ((height << 7) / depth << 10) - (cell << 1) - top % cell; cellY < bottom; cellY += cell) {
            int width = getImageWidth(spriteId);
            for (int cellX = left - ((width << 7) / depth << 10) - (cell << 1) - left % cell; cellX < right
                  + cell; cellX += cell) {
               // Offsets within the cell are keyed on cellX & cellY; x may move up to two cells
               // and then subtracts scroll, so the drift changes no item's hash key.
               int itemY = cellY + hash(((cellX & cellY) << 2) + 2) % cell;
               int itemX = cellX + hash(((cellX & cellY) << 2) + 1) % (cell << 1) - scroll;
               if (pass == 0) {
                  drawWorldSprite(itemX, itemY, depth, spriteId, 3);
               }
               // Splashes appear only in the bottom row, and only when six bits of a hash that
               // changes every 8192 units of tick + itemX are all zero.
               if (pass == 1 && cellY + cell >= bottom
                     && ((hash(cellX * 19 + cellY * 7 + (tick + itemX >> 13)) >> 1 >> 8) & 0x3f) == 0) {
                  int screenX = toScreenX(itemX, depth);
                  int screenY = toScreenY(itemY, depth) + (getImageHeight(spriteId) >> 1);
                  // Bit 12 of tick + itemX + itemY switches the last argument between 0 and 4.
                  drawSprite(312, screenX, screenY, 17, (tick + itemX + itemY >> 12 & 1) == 0 ? 0 : 4);
                  // Five drop sprites, 18 pixels apart (offsets 0 to 72), below the splash, each
                  // shifted sideways by hash % 23 minus 11.
                  for (int dropY = screenY; dropY < screenY + 81; dropY += 18) {
                     int dropX = screenX - 11 + hash(dropY + (tick >> 7)) % 23;
                     int frame = 0;
                     int phase;
                     // The frame equals the low two bits of the phase, so it cycles 0 to 3 every
                     // 128 units of tick + itemX + itemY.
                     if (((phase = tick + itemX + itemY >> 7) & 3) == 1) {
                        frame = 1;
                     } else if ((phase & 3) == 2) {
                        frame = 2;
                     } else if ((phase & 3) == 3) {
                        frame = 3;
                     }
                     drawSprite(313, dropX, dropY, 17, frame);
                  }
               }
            }
         }
      }
   }

   private static void drawLandscapeBackground() {
      int spacing = 51200;
      int groundY;
      // groundY is the top of the last 22-pixel row in fixed point; skyTop works out to 0, so the
      // sky runs from world y 0 down to the ground.
      int skyTop = (groundY = mapHeight * 22 - 22 << 10) - groundY;
      int skyTopColor = 4134425;
      int skyBottomColor = 6310520;
      int groundTopColor = 5518133;
      int groundBottomColor = 6981694;
      int skyScreenY = toScreenY(skyTop, 50);
      int depth = 50;
      // Height of that span on screen at depth 50; with mapHeight 10, groundY is 198<<10 and
      // 198*50>>7 gives 77.
      int skyHeight = groundY * depth >> 7 >> 10;
      int groundScreenY = toScreenY(groundY, depth);
      int groundBottomY = toScreenY(groundY, 100);
      // Mode 1 also fills the screen above the sky with its top colour.
      fillGradient(0, skyScreenY, 240, skyHeight + 1, skyTopColor, skyBottomColor, 12, 1);
      drawParticleLayer(0, 20, 300);
      drawParticleLayer(0, 40, 301);
      // Runs from the ground line at depth 50 to the ground line at depth 100; mode 2 fills
      // whatever lies below.
      fillGradient(0, groundScreenY, 240, groundBottomY - groundScreenY, groundTopColor, groundBottomColor, 12, 2);
      drawAlternatingLayer(groundY, depth, 0, 302, 36, 2, false);
      // Both sprites sit at half the map width, one drawn with 40 and one with 36, so they meet at
      // that x; in Graphics, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
      drawWorldSprite(mapWidth * 22 << 9, groundY, 60, 310, 40);
      drawWorldSprite(mapWidth * 22 << 9, groundY, 60, 311, 36);
      drawScatteredLayer(groundY, 71, 0, 4, spacing, spacing * 5, 306, 33);
      // Quarter of the map width in fixed point.
      int bridgeX = mapWidth * 22 << 8;
      int bridgeY = groundY;
      int leftX = toScreenX(bridgeX, 75);
      int bridgeScreenY = toScreenY(bridgeY, 75);
      // Repeats sprite 308 leftwards every 82 pixels from the anchor point, and rightwards from
      // 114 pixels past it, leaving a gap for sprite 309.
      for (; leftX > 0; leftX -= 82) {
         drawSprite(308, leftX, bridgeScreenY, 40, 0);
      }
      for (int rightX = toScreenX(bridgeX, 75) + 114; rightX < 240; rightX += 82) {
         drawSprite(308, rightX, bridgeScreenY, 36, 0);
      }
      drawWorldSprite(bridgeX, bridgeY, 75, 309, 36);
      drawScatteredLayer(groundY, 75, spacing * 3 - 25600, 4, spacing, spacing * 5, 306, 33);
      int frontSprite = 304;
      int frontSpacing = spacing * 5;
      int frontSpread = spacing;
      int frontRange = 6;
      int frontOffset = spacing * 3;
      int frontDepth = 110;
      int frontY = groundY;
      int start;
      // Same placement as drawScatteredLayer at depth 110, but two sprites are drawn at each
      // position.
      int first = (start = viewLeft(frontDepth) + frontOffset) - start % frontSpacing - frontSpacing;
      int end = viewRight(frontDepth) + frontSpread;
      for (int pos = first; pos < end + frontSpacing; pos += frontSpacing) {
         int itemDepth = frontDepth + hash(pos + frontDepth) % frontRange;
         int screenY = toScreenY(frontY, itemDepth);
         drawSprite(frontSprite, toScreenX(pos - hash(pos) % frontSpread - frontOffset, itemDepth), screenY, 36, 0);
         // 304 is drawn with 36 and 305 with 40 at the same x, so the pair meets at that point.
         drawSprite(305, toScreenX(pos - hash(pos) % frontSpread - frontOffset, itemDepth), screenY, 40, 0);
      }
      drawScatteredLayer(groundY, 110, 0, 6, spacing << 1, spacing * 6, 307, 33);
   }

   /**
    * Draws one sprite per depth step between fromDepth and toDepth
    */
   private static void drawDepthSprites(int worldY, int fromDepth, int toDepth, boolean singleSprite) {
      // One sprite every 5 depth units; x is hash of depth and worldY modulo the map width, so
      // positions are stable over time.
      for (int depth = fromDepth; depth < toDepth; depth += 5) {
         // With singleSprite, every step uses id 200; otherwise ids run 201, 202 and so on, so 59
         // to 89 draws 201 through 206.
         drawWorldSprite(hash((depth << 1) + (worldY << 1)) % (mapWidth * 22 << 10), worldY, depth,
               (singleSprite ? 0 : 1 + (depth - fromDepth) / 5) + 200, 33);
      }
   }

   private static void drawDeepBackground() {
      int groundY = mapHeight * 22 - 22 << 10;
      int topColor = 2438196;
      int midColor = 4346729;
      int groundColor = 5858857;
      int bottomColor = 5201190;
      // Three gradients at depth 14 cover -groundY to groundY/2 to groundY; a fourth spans groundY
      // from depth 14 down to depth 94.
      int topScreenY = toScreenY(-groundY, 14);
      int midScreenY = toScreenY(groundY >> 1, 14);
      int groundScreenY = toScreenY(groundY, 14);
      int bottomScreenY = toScreenY(groundY, 94);
      fillGradient(0, topScreenY, 240, midScreenY - topScreenY, topColor, midColor, 12, 1);
      fillGradient(0, midScreenY, 240, groundScreenY - midScreenY, midColor, groundColor, 12, 0);
      fillGradient(0, groundScreenY, 240, bottomScreenY - groundScreenY, groundColor, bottomColor, 12, 2);
      int centerX = toScreenX(mapWidth * 22 << 9, 16);
      int centerY = toScreenY(groundY, 16);
      // Far rows at depth 9: a tile row scrolling with tick<<6 and a falling field scrolling twice
      // as fast, cut off at upperY.
      drawTileRow(groundY - 1689600, 9, tick << 6, 191, 20);
      int upperY;
      drawFallingLayer(upperY = groundY - 1914880, 9, 192, tick << 7, false);
      drawTileRow(groundY, 9, 0, 198, 36);
      drawSprite(199, toScreenX(mapWidth * 22 << 9, 12), toScreenY(groundY, 12), 33, 0);
      drawSprite(193, centerX, centerY, 36, 0);
      drawSprite(194, centerX + 97, centerY, 36, 0);
      // The same sprites are drawn again with the last argument 4 and the mirrored anchor, 97
      // pixels to the left.
      drawSprite(193, centerX, centerY, 40, 4);
      drawSprite(194, centerX - 97, centerY, 40, 4);
      drawRepeatedLayer(groundY, 18, 0, 197, 36, 6);
      drawRepeatedLayer(groundY, 24, 0, 196, 36, 6);
      drawRepeatedLayer(groundY, 30, 0, 195, 36, 6);
      drawDepthSprites(groundY, 44, 59, true);
      drawDepthSprites(groundY, 59, 89, false);
      int bottomY = toScreenY(groundY, 94) - 21;
      int mapPixels = mapWidth * 22;
      int depth = 94;
      int span;
      // span is the map width at depth 94; x runs down from span by tick<<6 and wraps every two
      // spans.
      drawSprite(190, toScreenX((span = (mapPixels << 7) / depth << 10) - (tick << 6) % (span + span), depth), bottomY,
            36, 0);
      for (int k = 0; k < 2; k++) {
         // Two sprites that swap ids every 256 ticks, with phases 64 apart.
         int spriteId = 188 + ((tick >> 8) + k) % 2;
         int phase = (tick >> 6) + (k << 6);
         // Each coordinate adds a sine and a half-amplitude sine at a different rate, so the two
         // paths wander around a quarter of the map width, above the ground.
         drawWorldSprite(((sinTable[phase % 360] + (sinTable[(phase / 2 + 42) % 360] >> 1)) * 22 * 3 >> 3)
               + (mapWidth * 22 << 8),
               ((sinTable[(phase + 90) % 360] + (sinTable[((phase << 1) + 74) % 360] >> 1)) * 22 * 3 >> 3)
                     + (groundY - 1126400),
               14, spriteId, 3);
      }
   }

   private static void drawTowerBackground() {
      int groundY = mapHeight * 22 - 22 << 10;
      // With specialMode set, the ground sits a quarter of the way down the map.
      if (specialMode != -1) {
         groundY = (mapHeight * 22 >> 2) - 22 << 10;
      }
      int stripeTopColor = 3258623;
      int stripeBottomColor = 11724031;
      int stripe2TopColor = 3258623;
      int stripe2BottomColor = 11724031;
      int groundTopColor = 6930510;
      int groundBottomColor = 11252276;
      int baseY = groundY;
      int wallDepth = 22;
      int wallOffset = 28672;
      int wallY;
      // (28672<<7)/22 = 166818 world units, which toScreenY at depth 22 turns back into 27 pixels
      // above the ground line.
      int wallTop = wallY = groundY - (wallOffset << 7) / wallDepth;
      int roofDepth = 20;
      int roofOffset = 15872;
      int roofY = wallTop - (roofOffset << 7) / roofDepth;
      int skyTopY = toScreenY(-groundY, 24);
      int roofScreenY = toScreenY(roofY, 24);
      int groundScreenY = toScreenY(groundY, 24);
      int bottomScreenY = toScreenY(groundY, 104);
      int stripeDepth = 20;
      int stripeWidth = 44;
      // Sky stripes repeat every 44 pixels at depth 20; each 44-pixel column is two 22-pixel
      // gradients, aligned to the world so they scroll with parallax.
      int spacing = (stripeWidth << 7) / stripeDepth << 10;
      int left;
      for (int stripeX = toScreenX((left = viewLeft(stripeDepth)) - left % spacing - spacing, stripeDepth); stripeX < 240; stripeX += stripeWidth) {
         fillGradient(stripeX, skyTopY, 22, roofScreenY - skyTopY, stripeTopColor, stripeBottomColor, 12, 1);
         fillGradient(stripeX + 22, skyTopY, 22, roofScreenY - skyTopY, stripe2TopColor, stripe2BottomColor, 12, 1);
      }
      fillGradient(0, groundScreenY, 240, bottomScreenY - groundScreenY, groundTopColor, groundBottomColor, 12, 2);
      drawTileRow(roofY, 16, 0, 407, 36);
      drawAlternatingLayer(wallY, 18, 0, 2, 36, 2, false);
      // Placed at x 0, with roofY - wallY as its world y.
      drawWorldSprite(0, roofY - wallY, 20, 4, 36);
      drawAlternatingLayer(baseY, 24, 0, 0, 36, 2, false);
      int frontDepth = 32;
      int frontOffset = 37600;
      int frontY;
      // Front row sits (37600<<7)/32 below the base and raises every second sprite.
      drawAlternatingLayer(frontY = baseY + (frontOffset << 7) / frontDepth, frontDepth, 0, 408, 36, 2, true);
      // Sprite 410 at depths 34 to 38, at half the map width scaled by 600, 400, 100 and 20 out of
      // 256, then unscaled.
      drawWorldSprite((mapWidth * 22 << 9) * 600 >> 8, frontY, 34, 410, 33);
      drawWorldSprite((mapWidth * 22 << 9) * 400 >> 8, frontY, 35, 410, 33);
      drawWorldSprite((mapWidth * 22 << 9) * 100 >> 8, frontY, 36, 410, 33);
      drawWorldSprite((mapWidth * 22 << 9) * 20 >> 8, frontY, 37, 410, 33);
      drawWorldSprite(mapWidth * 22 << 9, frontY, 38, 410, 33);
   }

   /**
    * Handles a key for the current game state
    */
   private static void handleKey(int key) {
      // Re-enabled on every key; the menu check at the end reads it.
      pauseAllowed = true;
      if (cameraPanning) {
         if (containsValue(key, 196616)) {
            // Centres the camera on the player's scaled position, then leaves the map view.
            setCameraTarget(playerState[0] * 22 / 16 >> 10 << 10, playerState[1] * 22 / 16 >> 10 << 10, false);
            endMapView();
            cameraPanning = false;
            return;
         }
         if (pauseAllowed && containsValue(key, 131092)) {
            leaveGame();
            resetKeys();
         }
         return;
      }
      if (dialogOpen) {
         // Key 196616 advances the message: it first skips to step 7, then goes to the queued next
         // message with a sound, and otherwise closes and marks the game finished.
         if (containsValue(key, 196616)) {
            if (messageStep < 7) {
               advanceTo(7);
               return;
            }
            if (hasNextMessage) {
               messageStep = 9;
               hasNextMessage = false;
               playSample(14, 128, 1);
               return;
            }
            checkBoardChanged();
            pauseAllowed = false;
            exitRequested = true;
            dialogOpen = false;
            return;
         }
         // From step 7 on, key 43 leaves the message and switches to state 5.
         if (containsValue(key, 43) && messageStep >= 7) {
            setState(5);
            dialogOpen = false;
         }
         return;
      }
      if (messageOpen) {
         handleMessageKeys(key);
         return;
      }
      switch (screenId) {
         case 5:
         case 20:
         case 21:
         case 22:
            handleMessageKeys(key);
            return;
         case 10:
            if ((controlFlags & 1) != 0 && containsValue(key, 131083)) {
               setState(12);
            }
            // Key 44 returns even when bit 8 is clear, so it never reaches the menu check.
            if (containsValue(key, 44)) {
               if ((controlFlags & 8) != 0) {
                  setState(11);
               }
               return;
            }
            if ((controlFlags & 2) != 0) {
               // Held keys turn by 256 on each call, then angle and turnStartTime take the current
               // values.
               if (isKeyDown(131078)) {
                  directionAngle -= 256;
                  wrapDirectionAngle();
               }
               if (isKeyDown(131076)) {
                  directionAngle += 256;
                  wrapDirectionAngle();
               }
               displayedAngle = directionAngle;
               turnStartTime = levelTime;
            }
            break;
         case 11:
            if (!containsValue(key, 44) && !containsValue(key, 131083)) {
               break;
            }
            setState(10);
            return;
         case 12:
            if ((controlFlags & 0x10) != 0) {
               // The first key picks one of eight directions 11520 apart: four direction keys give
               // the axis values and keys 107, 101, 99 and 105 give the diagonals.
               if (!directionChosen) {
                  if (containsValue(key, 131074)) {
                     directionAngle = 0;
                     directionChosen = true;
                  } else if (containsValue(key, 131078)) {
                     directionAngle = 23040;
                     directionChosen = true;
                  } else if (containsValue(key, 131072)) {
                     directionAngle = 46080;
                     directionChosen = true;
                  } else if (containsValue(key, 131076)) {
                     directionAngle = 69120;
                     directionChosen = true;
                  } else if (containsValue(key, 107)) {
                     directionAngle = 11520;
                     directionChosen = true;
                  } else if (containsValue(key, 101)) {
                     directionAngle = 34560;
                     directionChosen = true;
                  } else if (containsValue(key, 99)) {
                     directionAngle = 57600;
                     directionChosen = true;
                  } else if (containsValue(key, 105)) {
                     directionAngle = 80640;
                     directionChosen = true;
                  }
               } else if (containsValue(key, 131074)) {
                  // A later key bends only an axis direction; here 69120 becomes 80640 and 23040
                  // becomes 11520, and diagonals stay unchanged.
                  if (directionAngle == 69120) {
                     directionAngle = 80640;
                  } else if (directionAngle == 23040) {
                     directionAngle = 11520;
                  }
               } else if (containsValue(key, 131078)) {
                  if (directionAngle == 46080) {
                     directionAngle = 34560;
                  } else if (directionAngle == 0) {
                     directionAngle = 11520;
                  }
               } else if (containsValue(key, 131072)) {
                  if (directionAngle == 69120) {
                     directionAngle = 57600;
                  } else if (directionAngle == 23040) {
                     directionAngle = 34560;
                  }
               } else if (containsValue(key, 131076)) {
                  if (directionAngle == 46080) {
                     directionAngle = 57600;
                  } else if (directionAngle == 0) {
                     directionAngle = 80640;
                  }
               }
            }
            if (containsValue(key, 44)) {
               setState(26);
               return;
            }
            break;
         case 27:
            // Accepts a key only when its bit is set in allowedDirections.
            if (containsValue(key, 131076) && (allowedDirections & 8) != 0
                  || containsValue(key, 131078) && (allowedDirections & 0x10) != 0
                  || containsValue(key, 131072) && (allowedDirections & 2) != 0
                  || containsValue(key, 131074) && (allowedDirections & 0x40) != 0
                  || containsValue(key, 99) && (allowedDirections & 1) != 0
                  || containsValue(key, 101) && (allowedDirections & 4) != 0
                  || containsValue(key, 105) && (allowedDirections & 0x20) != 0
                  || containsValue(key, 107) && (allowedDirections & 0x80) != 0) {
               // Sets screenId directly and handles the same key again, so the state 12 branch
               // uses it to pick the direction.
               screenId = 12;
               handleKey(key);
            }
            break;
         // State 29 ignores every key, including the menu key.
         case 29:
            return;
         default:
            if (containsValue(key, 131083)) {
               setState(10);
            }
            break;
      }
      // Reached only by branches that break; the menu opens only while pauseAllowed is still true.
      if (pauseAllowed && containsValue(key, 131092)) {
         leaveGame();
         resetKeys();
      }
   }

    /*
     * A static-state game canvas that paints the rank page and the in-game overlays and handles key input
     * for message boxes. Scenery comes from 7-int records in objPos, and particles live in a
     * 1000-slot ring buffer that advances in fixed 30-unit steps. A HUD bar animates changes in
     * barTarget, and message boxes with tiled borders lock out input for a while. tick, currentTime
     * and frameDelta drive all animation. initEffectBuffers must run before drawRankPage or drawBackground,
     * because both index particles, objPos and burstPlayed, which releaseEffectBuffers sets back to null.
     */

    /**
     * Keeps directionAngle in 0..92159 and handles any multiple of the period, e.g. -100 becomes
     * 92060 and 92200 becomes 40.
     */
    private static void wrapDirectionAngle() {
        while (directionAngle < 0) {
            directionAngle += 92160;
        }
        while (directionAngle >= 92160) {
            directionAngle -= 92160;
        }
    }

    /**
     * Returns the index of the last threshold not above rankPoints; thresholds ascend, so later matches
     * win, e.g. 50 gives 3 and any value below 8 gives 0. bonusModeUnlocked forces the top tier 7.
     */
    private static int rankTier(int rankPoints) {
        if (bonusModeUnlocked) {
            return 7;
        }
        int[] thresholds = { 0, 8, 16, 40, 64, 85, 105, 130 };
        int t = 0;
        for (int i = 0; i < 8; i++) {
            if (rankPoints >= thresholds[i])
                t = i;
        }
        return t;
    }

    // Particles take 6 ints each: x, y (fixed point << 10), dx, dy, start tick, lifetime.
    private static void initEffectBuffers() {
        // -1 in the start-tick slot marks a particle as unused; both particle loops in drawRankPage
        // skip such slots.
        particles = new int[6000];
        for (int i = 0; i < 6000; i++)
            particles[i] = -1;
        nextParticleSlot = 0;
        objPos = new int[147];
        // 147 ints make 21 records of 7, and each record gets one flag so its burst of particles
        // plays only once.
        burstPlayed = new boolean[objPos.length / 7];
    }

    private static void releaseEffectBuffers() {
        particles = null;
        objPos = null;
        burstPlayed = null;
    }

    /**
     * Writes particleCount particles at (spawnX, spawnY) with random velocity offsets from -800, a start tick startTick and
     * a lifetime of minLifetime plus a random value modulo lifetimeRange, so lifetimeRange must be nonzero. Because nextParticleSlot
     * wraps at 1000, a large burst overwrites the oldest particles.
     */
    private static void spawnParticles(int spawnX, int spawnY, int particleCount, int minLifetime, int lifetimeRange, int startTick) {
        for (int i = 0; i < particleCount; i++) {
            int velX = -800 + nextRandomPositive() % 1600;
            int velY = -800 + nextRandomPositive() % 1600;
            particles[nextParticleSlot * 6 + 0] = spawnX << 10;
            particles[nextParticleSlot * 6 + 1] = spawnY << 10;
            particles[nextParticleSlot * 6 + 2] = velX;
            particles[nextParticleSlot * 6 + 3] = velY;
            particles[nextParticleSlot * 6 + 4] = startTick;
            particles[nextParticleSlot * 6 + 5] = minLifetime + nextRandomPositive() % lifetimeRange;
            nextParticleSlot = (nextParticleSlot + 1) % 1000;
        }
    }

    private static void drawBackground(int tier, int progress) {
        int upperTopColor = 0x31B8FF;
        int upperBottomColor = 0xBFE9FF;
        int lowerTopColor = 0x6BC04D;
        int lowerBottomColor = 0xACB333;
        // progress is progress within a phase, 0..1023; phase 2 always uses the final tint.
        if (tier == 1 || tier == 2) {
            int tintProgress = progress;
            if (tier == 2)
                tintProgress = 1024;
            if (tintProgress < 256) {
                // For tintProgress below 256 the blend amount equals tintProgress, e.g. 128 * 1024 / 256 = 512, and
                // 512 >> 2 = 128.
                int tintWeight = (tintProgress << 10) / 256 >> 2;
                upperTopColor = blendColor(upperTopColor, 16777215, tintWeight);
                upperBottomColor = blendColor(upperBottomColor, 16777215, tintWeight);
                lowerTopColor = blendColor(lowerTopColor, 16777215, tintWeight);
                lowerBottomColor = blendColor(lowerBottomColor, 16777215, tintWeight);
            } else {
                // Past 256 every band gets the same blend between two fixed colours, e.g. tintProgress 1024
                // gives 768 * 768 >> 10 = 576, and 576 >> 2 = 144.
                int tintWeight = (tintProgress - 256) * 768 >> 10 >> 2;
                upperTopColor = blendColor(16777215, 13421772, tintWeight);
                upperBottomColor = blendColor(16777215, 13421772, tintWeight);
                lowerTopColor = blendColor(16777215, 13421772, tintWeight);
                lowerBottomColor = blendColor(16777215, 13421772, tintWeight);
            }
        }
        // The two gradient bands fill the 240x320 screen: 178 rows on top and 142 below.
        fillGradient(0, 0, 240, 178, upperTopColor, upperBottomColor, 12, 0);
        fillGradient(0, 178, 240, 142, lowerTopColor, lowerBottomColor, 12, 0);
        for (int i = 0; i < objPos.length; i += 7) {
            // A record draws when (phase << 10) + progress lies in [start, end), e.g. phase 1 at
            // progress 300 gives key 1324; the phase 0 flag forces it on regardless.
            if (((tier << 10) + progress >= objPos[i + 1] && (tier << 10) + progress < objPos[i + 2]) || (tier == 0 && objPos[i + 6] == 1)) {
                if (objPos[i + 3] == 0) {
                    int gid = objPos[i];
                    // Sprite 14 becomes 13 except when progress is 0, in phase 1 from progress 256
                    // on, or in phase 2 at 1023.
                    if (gid == 14 && progress != 0 && (progress < 256 || tier != 1) && (progress != 1023 || tier != 2)) {
                        gid = 13;
                    }
                    int offy = objPos[i + 5];
                    if (gid == 53) {
                        // Sprite 53 bobs vertically, moving one sinTable step every 4 ticks.
                        offy += 1 + ((sinTable[(tick >> 2) % 360] << 1) >> 16);
                    }
                    drawSprite(gid, objPos[i + 4], offy, 20, 0);
                    // When boardChanged is set, each drawn record bursts once: its frame is split
                    // into cells of roughly 16 pixels, e.g. width 40 gives tw 2, so 3 columns of
                    // 13 pixels, and each cell spawns 25 particles with starts spread over 250
                    // ticks.
                    if (boardChanged && burstPlayed[i / 7] == false) {
                        int tw = getImageWidth(objPos[i]);
                        int th = getImageHeight(objPos[i]);
                        tw >>= 4;
                        th >>= 4;
                        int pw = getImageWidth(objPos[i]) / (tw + 1);
                        int ph = getImageHeight(objPos[i]) / (th + 1);
                        int sy = objPos[i + 5] + (ph >> 1);
                        for (int j = 0; j < th + 1; j++) {
                            int px = objPos[i + 4] + (pw >> 1);
                            for (int k = 0; k < tw + 1; k++) {
                                spawnParticles(px + (nextRandomPositive() % pw - nextRandomPositive() % pw), sy + (nextRandomPositive() % ph - nextRandomPositive() % ph), 25, 250, 1000, tick + nextRandomPositive() % 250);
                                px += pw;
                            }
                            sy += ph;
                        }
                        burstPlayed[i / 7] = true;
                    }
                } else {
                    int cnt = 0;
                    // Kind-nonzero records tile across to x 240, alternating id and id + 1. The
                    // step uses the width of the sprite just drawn, because cnt has already been
                    // incremented when the update runs.
                    for (int x = objPos[i + 4]; x < 240; x += getImageWidth(objPos[i] + (cnt - 1 & 1))) {
                        drawSprite(objPos[i] + (cnt & 1), x, objPos[i + 5], 20, 0);
                        cnt++;
                    }
                }
            }
        }
    }

    private static void drawRankPage() {
        // Cells cleared with every star count twice and other cleared cells once, e.g. 3 and 4
        // give 10.
        int score = (perfectCellCount << 1) + partialCellCount;
        int tierProgress = animOffset >> 2;
        // rankState packs the tier into the bits above 10 and the transition progress into the low 10
        // bits, e.g. tier 3 with tierProgress 500 gives 3572. Tier 0 never carries progress.
        int rankState = rankTier(score) << 10;
        if (rankState != 0)
            rankState += tierProgress;
        // Without boardChanged the transition counts as finished, and the check below then shows
        // the next tier at progress 0.
        if (boardChanged == false) {
            tierProgress = 1024;
        }
        if (rankState != 0 && tierProgress > 1023) {
            rankState = (rankTier(score) + 1) << 10;
        }
        animAccum += frameDelta;
        // Physics runs in fixed steps of 30 time units, e.g. a frameDelta of 70 runs two steps
        // and carries 10.
        while (animAccum >= 30) {
            // During the tier 3 transition, 16 particles per step start on the moving split line
            // (progress * 240 is already in << 10 units), at a random height, moving right.
            if ((rankState >> 10) == 3 && tierProgress < 1024) {
                for (int i = 0; i < 16; i++) {
                    int sweepX = (rankState & 0x3FF) * 240;
                    int sweepY = nextRandomPositive() % 320 << 10;
                    int sweepDx = 400 + nextRandomPositive() % 800;
                    int sweepDy = -15 + nextRandomPositive() % (1280 + 0);
                    particles[nextParticleSlot * 6 + 0] = sweepX;
                    particles[nextParticleSlot * 6 + 1] = sweepY;
                    particles[nextParticleSlot * 6 + 2] = sweepDx;
                    particles[nextParticleSlot * 6 + 3] = sweepDy;
                    particles[nextParticleSlot * 6 + 4] = tick;
                    particles[nextParticleSlot * 6 + 5] = 250 + nextRandomPositive() % 1000;
                    nextParticleSlot = (nextParticleSlot + 1) % 1000;
                }
            }
            for (int i = 0; i < 6000; i += 6) {
                if (particles[i + 4] != -1) {
                    int delta = tick - particles[i + 4];
                    if (delta >= 0 && delta < particles[i + 5]) {
                        // Gravity adds 32 to dy each step, which is 1/32 pixel in the << 10
                        // coordinates.
                        particles[i + 3] += 32;
                        particles[i + 0] += particles[i + 2];
                        particles[i + 1] += particles[i + 3];
                    }
                }
            }
            animAccum -= 30;
        }
        idle = false;
        // Maps progress onto screen width, e.g. 512 gives 120.
        int screenSplitPos = (rankState & 0x3FF) * 240 >> 10;
        if ((rankState >> 10) == 1) {
            drawBackground(1, rankState & 0x3FF);
        } else if ((rankState >> 10) != 3) {
            drawBackground(rankState >> 10, rankState & 0x3FF);
        } else {
            // The tier 3 split draws phase 3 at the current progress left of the split and phase 2
            // fully tinted on the right. The clip is restored afterwards because later drawing
            // assumes the full screen.
            int leftTier = rankState >> 10;
            int leftProgress = rankState & 0x3FF;
            int rightTier = (rankState >> 10) - 1;
            int rightProgress = rankState & 0x3FF;
            if (leftTier == 1 || leftTier == 2)
                leftProgress = 1023;
            if (rightTier == 1 || rightTier == 2)
                rightProgress = 1023;
            setClipRect(0, 0, screenSplitPos, 320);
            drawBackground(leftTier, leftProgress);
            setClipRect(screenSplitPos, 0, 240 - screenSplitPos, 320);
            drawBackground(rightTier, rightProgress);
            setClipRect(0, 0, 240, 320);
        }
        // After the transition, 4 * score sprites fall in four speed layers chosen by i & 3. Their
        // x and y offsets come from hash(i), so each keeps its place from frame to frame, and y
        // wraps over a 640-pixel span starting at -160.
        int fallCount = 4 * score;
        if (tierProgress >= 1024) {
            graphics.setColor(16777215);
            for (int i = 0; i < fallCount; i++) {
                int layerSpeed = 256 - 64 * (i & 3);
                int fallX = hash(i * 51 + i * 41 + i * 31) % 240;
                int fallY = -160 + ((((animOffset * layerSpeed) >> 8) * 320 >> 12) + (hash(i * 31 + i * 7 + i * 5) >> 1)) % (640 + 0);
                int sprite = 5;
                if ((i & 3) >= 2)
                    sprite = 6;
                drawSprite(sprite, fallX, fallY, 3, 0);
            }
        }
        graphics.setColor(0);
        drawText(0, stringTable[69], 120, getFontHeight(LETTER_OUTLINE), 17);
        String s = "" + score;
        // 28 extra pixels leave room for the icon, so the score text and icon together are centred
        // on x 120.
        int size = measureNumberText(s) + 28;
        int py = getFontHeight(LETTER_OUTLINE) << 1;
        drawNumberText(s, 120 - (size >> 1), py, 20);
        drawSprite(70, 120 + (size >> 1), py - 2 + 20, 40, 0);
        for (int i = 0; i < 6000; i += 6) {
            if (particles[i + 4] != -1) {
                int delta = tick - particles[i + 4];
                if (delta >= 0 && delta < particles[i + 5]) {
                    if (delta == 0)
                        delta = 1;
                    // Lifetime quarters pick the frame: sprite 12 in the first quarter, then 5, 6
                    // and 7 (phase is capped at 3).
                    int phase = 4 * delta / particles[i + 5];
                    if (phase >= 3)
                        phase = 3;
                    int sprite = 5 + (phase - 1);
                    if (phase == 0) {
                        sprite = 12;
                    }
                    drawSprite(sprite, particles[i + 0] >> 10, particles[i + 1] >> 10, 3, 0);
                }
            }
        }
        // Advanced after drawing, so this frame's time affects the next frame's tierProgress.
        animOffset += frameDelta;
        if (tierProgress >= 1024)
            drawLines(textFont, textX, textY, boxScrollLine);
        drawScrollArrows(boxScrollLine > 0, boxScrollLine < lastPageStart);
    }

    private static void drawLoadingScreen() {
        graphics.setColor(0xCBE1);
        graphics.fillRect(0, 0, 240, 320);
        if (stringTable[19] == null)
            return;
        String s = stringTable[19];
        // Adds 0 to 3 dots, cycling every 256 ticks.
        for (int i = 0; i < (tick >> 8 & 3); i++)
            s = s + ".";
        graphics.setColor(16777215);
        drawText(0, s, 1, 320, 36);
    }

    private static void drawHud() {
        // The bar shows only when controlFlags has bit 0x10 and the screen is not 10, 11 or 25; on
        // screen 29 it blinks every 200 time units.
        if (screenId != 11 && screenId != 10 && screenId != 25 && (controlFlags & 0x10) != 0 && (screenId != 29 || (currentTime / 200 & 1) == 0)) {
            // Scales 0..17000 to 0..116 pixels, e.g. 8500 gives 58. changeWidth uses barVelocity as it
            // stood before this frame's update below.
            int fillWidth = barTarget * 116 / 17000;
            int changeWidth = barVelocity * 116 / 17000;
            for (int i = 6; i <= 110; i += 14)
                drawSprite(86, i, 318, 36, 0);
            graphics.setColor(0);
            // Black covers the unfilled part of the bar from the fill edge to x 119.
            graphics.fillRect(fillWidth + 3, 306, 116 - fillWidth, 10);
            tapBarTimer += frameDelta;
            // barPrev is set to barTarget at the end of the block, so a change is seen once: it
            // stores the difference and restarts the timer.
            if (barTarget != barPrev) {
                barVelocity = barTarget - barPrev;
                tapBarTimer = 0;
            }
            setClipRect(7, 0, 108, 320);
            drawSprite(88, fillWidth + 3, 318, 36, 0);
            setClipRect(0, 0, 240, 320);
            if (tapBarTimer > 1500)
                barVelocity = 0;
            int sparkleDuration = 1500;
            // Decreases animate for a quarter of the time increases do.
            if (barVelocity < 0)
                sparkleDuration = 1500 / 4;
            if (tapBarTimer < sparkleDuration) {
                setClipRect(fillWidth + 3, 306, 116 - fillWidth, 10);
                // Sparkle count falls off linearly, e.g. an increase 750 units in gives 750 * 25 /
                // 1500 = 12. For a decrease it starts at twice the pixel drop, so a zero pixel
                // drop gives no sparkles and the modulo by -changeWidth below never runs.
                int cnt = (sparkleDuration - tapBarTimer) * (barVelocity > 0 ? 25 : -changeWidth << 1) / sparkleDuration;
                for (int i = 0; i < cnt; i++) {
                    int phase = 0;
                    int sprite = i & 3;
                    // Every fourth sparkle is sprite 12 with an animated frame taken from
                    // currentTime; the rest use sprites 5 to 7.
                    if (sprite >= 3) {
                        sprite = 12;
                        phase = (currentTime + i * 314 >> 8) & 3;
                        if (phase == 1)
                            phase = 1;
                        if (phase == 2)
                            phase = 2;
                        if (phase == 3)
                            phase = 3;
                    } else {
                        sprite += 5;
                    }
                    int sparkX, sparkY;
                    // Rising sparkles wobble around the fill edge; falling ones scatter across the
                    // width just lost.
                    if (barVelocity > 0) {
                        sparkX = fillWidth + 3 + (sinTable[((hash(i) >> 1) % 360 + sprite + (tick >> 3)) % 360] * 3 >> 16);
                        sparkY = 309 + (sinTable[(i * 150 + sprite + (tick >> 4)) % 360] * 9 >> 16);
                    } else {
                        sparkX = fillWidth + 3 + (hash(i * 31) >> 1) % (0 + -changeWidth);
                        sparkY = 299 + (hash(i * 51) >> 1) % (0 + 19);
                    }
                    drawSprite(sprite, sparkX, sparkY, 3, phase);
                }
                setClipRect(0, 0, 240, 320);
            }
            drawSprite(87, 3, 318, 36, 0);
            drawSprite(87, 117, 318, 36, 4);
            // Remembered after drawing so the next frame can detect a change.
            barPrev = barTarget;
        }
        if (screenId == 12 || screenId == 10) {
            int countX = 2;
            // worldTheme 1..3 picks an icon and moves the count text 18 pixels right; other values
            // draw no icon.
            switch (worldTheme) {
            case 1:
                drawSprite(22, countX, 2, 20, 0);
                countX += 18;
                break;
            case 2:
                drawSprite(24, countX, 2, 20, 0);
                countX += 18;
                break;
            case 3:
                drawSprite(23, countX, 2, 20, 0);
                countX += 18;
                break;
            }
            drawNumberText("" + playerState[12] + "/" + starsRequired, countX, 2, 20);
            if (worldIndex != 0 || stageIndex != 0) {
                String s = "" + displayedScore;
                int tx = 238 - measureNumberText(s);
                drawNumberText(s, tx, 2, 20);
                if (newRecord)
                    drawSprite(45, tx, 2, 24, 0);
            }
        }
        if (screenId != 11) {
            // Time starts counting 39 units late and shows in units of 40. From 400 down it blinks
            // every 20 units, except that it stays visible at 0, e.g. 120 shows 3 and is visible
            // because 120 / 20 is even.
            int clockSteps = timeLeft - 39;
            if (clockSteps < 0)
                clockSteps = 0;
            if (worldIndex != 0 || stageIndex != 0) {
                if (clockSteps > 400 || ((clockSteps / 20 & 1) == 0) || clockSteps == 0) {
                    String s = "" + clockSteps / 40;
                    int px = 120 - ((measureNumberText(s) + 19) >> 1);
                    drawSprite(38, px, 2, 20, 0);
                    drawNumberText(s, px + 20, 2, 20);
                }
            }
        }
        if (screenId == 11) {
            // On screen 11 four icons pulse in from the top, right, bottom and left edges by the
            // absolute sine value scaled to screen size.
            int w = ((sinTable[(currentTime >> 2) % 360] >> 8) * 240 * 6) >> 14;
            int h = (((sinTable[(currentTime >> 2) % 360] >> 8) * 320 * 6) >> 14);
            if (w < 0)
                w = -w;
            if (h < 0)
                h = -h;
            graphics.setColor(16777215);
            textEffectColor = 0;
            drawKeyIcon(1, 120, h - 1 - 6);
            drawKeyIcon(4, 240 - w + 5, 160);
            drawKeyIcon(6, 120, 321 - h + 6);
            drawKeyIcon(3, w + 0 - 5, 160);
        }
    }

    private static void showMessage(String boxText, int closeState) {
        // Opens the message box and records the follow-up: messageNextState is the state to enter on
        // dismissal, -1 means none and -2 exits. Sparkles run for 50 time units per character, and
        // input is held off for 1900 units when messageDelayed is set.
        layoutBox(0, boxText, 54, 80, 170, 220 - getFontHeight(0), 0, 0, 4, true);
        messageOpen = true;
        messageNextState = closeState;
        sparkleEndTime = currentTime + boxText.length() * 50;
        nextSparkleTick = 0;
        messageLockEnd = currentTime + 1900;
    }

    private static void handleMessageKeys(int pressedKey) {
        // While the lockout runs, keys are ignored; drawMessageBox clears messageDelayed on its first draw
        // after it.
        if (messageDelayed && currentTime < messageLockEnd)
            return;
        if (containsValue(pressedKey, 196616)) {
            // A false result from turnPage(1) closes the message and applies its follow-up.
            if (turnPage(1) == false) {
                messageOpen = false;
                if (screenId == 29) {
                    stateTimer = currentTime + 2500;
                }
                if (messageNextState != -1) {
                    // retryFlag must be set before setState, which may read it.
                    if (screenId == 26)
                        retryFlag = 1;
                    setState(messageNextState);
                }
                if (messageNextState == -2) {
                    checkBoardChanged();
                    exitRequested = true;
                }
            }
            pauseAllowed = false;
        }
        if (screenId == 22 && containsValue(pressedKey, 43)) {
            messageOpen = false;
            checkBoardChanged();
            pauseAllowed = false;
            exitRequested = true;
        } else if (screenId == 26 && containsValue(pressedKey, 43)) {
            messageOpen = false;
            screenId = 12;
            return;
        }
        if (containsValue(pressedKey, 131074))
            turnPage(1);
        if (containsValue(pressedKey, 131072))
            turnPage(3);
        if (pauseAllowed == true && containsValue(pressedKey, 131092)) {
            leaveGame();
            resetKeys();
        }
    }

    private static void drawMessageBox() {
        if (messageDelayed && currentTime < messageLockEnd)
            return;
        messageDelayed = false;
        graphics.setColor(16777215);
        // Corners use sprite 84 with transforms 0 to 3. Edges tile sprite 83 every 8 pixels under
        // a clip so the last tile cannot overrun the box.
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        drawSprite(84, boxX, boxY + boxHeight, 24, 0);
        drawSprite(84, boxX, boxY, 40, 1);
        drawSprite(84, boxX + boxWidth, boxY, 36, 2);
        drawSprite(84, boxX + boxWidth, boxY + boxHeight, 20, 3);
        setClipRect(boxX, 0, boxWidth, 320);
        for (int i = boxX; i < boxX + boxWidth; i += 8) {
            drawSprite(83, i, boxY, 36, 2);
            drawSprite(83, i, boxY + boxHeight, 20, 0);
        }
        setClipRect(0, boxY, 240, boxHeight);
        for (int i = boxY; i < boxY + boxHeight; i += 8) {
            drawSprite(83, boxX, i, 24, 1);
            drawSprite(83, boxX + boxWidth, i, 20, 3);
        }
        setClipRect(0, 0, 240, 320);
        graphics.setColor(6080998);
        // Footer strip one font line high, with a one-pixel line on top.
        graphics.fillRect(0, 320 - getFontHeight(0), 240, getFontHeight(0));
        graphics.setColor(11659258);
        graphics.fillRect(0, 320 - getFontHeight(0), 240, 1);
        graphics.setColor(0);
        {
            textEffectColor = 16777215;
            drawLines(textFont, textX, textY, boxScrollLine);
            int gid;
            // While the message is still within its sparkle time, a random frame is picked about
            // every 60 or more ticks. Afterwards the frame settles on 3 for screens 21 and 28 and
            // on 0 otherwise.
            if (currentTime < sparkleEndTime) {
                if (tick > nextSparkleTick) {
                    nextSparkleTick = tick + nextRandomPositive() % 15 * (nextRandomPositive() % 15) + 60;
                    sparkleFrame = nextRandomPositive() % 4;
                }
            } else if (currentTime >= sparkleEndTime) {
                if (screenId == 21 || screenId == 28)
                    sparkleFrame = 3;
                else
                    sparkleFrame = 0;
            }
            // Each worldTheme owns four frames starting at 71, e.g. phase 2 with frame 1 gives 76.
            gid = 71 + (worldTheme - 1 << 2);
            gid += sparkleFrame;
            drawSprite(gid, 0, 320 - getFontHeight(0), 36, 0);
        }
        drawScrollArrows(boxScrollLine > 0, boxScrollLine < lastPageStart);
        if (screenId == 22 || screenId == 26)
            drawSoftKeys(138, 139);
        else
            drawSoftKeys(57, 146);
    }

    /**
     * Calls nextResultStep until messageStep reaches targetStep or resultStepsDone is set, so nextResultStep must advance one of
     * them for the loop to end. stepping is true only during the loop.
     */
    private static void advanceTo(int targetStep) {
        stepping = true;
        if (messageStep < targetStep) {
            while (messageStep < targetStep && resultStepsDone == false) {
                nextResultStep();
            }
        }
        stepping = false;
    }

    /*
     * A MIDP game canvas keeps all of its state in static fields and moves between play screens
     * through a single state-change routine. Restarting a level resets actors, camera and player
     * state, and finishing a level scores the run, upgrades the level cell's stored value and writes
     * best scores to a record. Stage unlocking rests on one rule: a stage opens once the total of all
     * stored cell values reaches that stage's threshold in levelTable. The menu code reads the same
     * board and threshold tables to pick the next world, stage and cell, award badges and draw stage
     * rows, and it writes lock flags into shortTable.
     */

    /**
     * Starts all three flags true and clears each one on the first visited cell that fails it, so
     * they stay true only if every real cell passes. A cell with value 0 clears allLevelsCleared, a
     * value under 2 clears allStarsTaken, and a best score not above the cell's target clears
     * allTargetsBeaten,
     * except in world 0 stage 0, which never affects allTargetsBeaten.
     */
    private static void checkAchievements() {
        allLevelsCleared = true;
        allStarsTaken = true;
        allTargetsBeaten = true;
        for (int world = 0; world < 3; ++world) {
            for (int stage = 0; stage < (world == 0 ? 6 : 5); ++stage) {
                for (int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; ++cell) {
                    byte value;
                    if ((value = boardState[4 + world * 6 * 5 + stage * 5 + cell]) == 0) {
                        allLevelsCleared = false;
                    }
                    if (value < 2) {
                        allStarsTaken = false;
                    }
                    if (getBestScore(world, stage, cell) <= levelTable[world * 108 + stage * 18 + 3 + cell * 3 + 2]
                            && (world != 0 || stage != 0)) {
                        allTargetsBeaten = false;
                    }
                }
            }
        }
    }

    /**
     * Marks boardChanged only when the current total of cell values falls in a different rankTier
     * than startCellSum; quitRequested is set either way.
     */
    private static void checkBoardChanged() {
        int cellSum = sumCellValues();
        if (rankTier(startCellSum) != rankTier(cellSum)) {
            boardChanged = true;
        }
        quitRequested = true;
    }

    /**
     * Every branch falls through to the final screenId assignment except 29, 5 and 9, which return
     * early. For 5 and 9 the nested calls have already set screenId, so it ends as 10 or 11 and
     * never as 5 or 9.
     */
    private static void setState(int screen) {
        resetKeys();
        // Returns before the reset below, so accumulator keeps its value; stateTimer becomes a
        // deadline 2500 after the current time.
        if (screen == 29) {
            screenId = screen;
            stateTimer = currentTime + 2500;
            return;
        }
        if (screen != 26) {
            simAccumulator = 0;
            stateTimer = 0;
        }
        // Tested before screenId is overwritten, so leaving screen 22 sets retryFlag and
        // prevents the camera pan of screen 5.
        if (screenId == 22) {
            retryFlag = 1;
        }
        // Restart: resets via screen 9, which chains into 10; then, if retryFlag is 0, moves to
        // 11 and pans the camera except in world 0 stage 0.
        if (screen == 5) {
            resetCameraBounds();
            messageOpen = false;
            setState(9);
            if (retryFlag == 0) {
                setState(11);
                if (worldIndex == 0 && stageIndex == 0) {
                    return;
                }
                // Scales the spawn point by 22/16 and drops the low 10 bits. Example: 5000*22/16 =
                // 6875, and 6875 >> 10 << 10 = 6144.
                setCameraTarget(playerState[6] * 22 / 16 >> 10 << 10, playerState[7] * 22 / 16 >> 10 << 10,
                        true);
                panX = camX >> 10;
                panY = camY >> 10;
                panAxis = 0;
                // The pan directions are +1 when the start lies in the left or top half of the
                // map, scaled by 22, and -1 otherwise.
                panStepX = panX < mapWidth * 22 / 2 ? 1 : -1;
                panStepY = panY < mapHeight * 22 / 2 ? 1 : -1;
                panTime = currentTime;
                cameraPanning = true;
            }
            return;
        }
        // startScriptRunning stays true while the actors, script and player are reset, and it is cleared
        // once the start script has run.
        if (screen == 9) {
            controlFlags = 31;
            startScriptRunning = true;
            for (int slot = 0; slot < 7; ++slot) {
                scriptVars[slot] = 0;
            }
            for (int obj = 0; obj < entityCount; ++obj) {
                objects[obj * 10 + 3] = 256;
                objects[obj * 10 + 4] = 1;
                objects[obj * 10 + 5] = objects[obj * 10 + 8];
                objects[obj * 10 + 7] = 0;
                // Reads the entity type's second entry in tileRecords. Example: 0x0105 has low byte
                // 5 > 1 and high byte 1, so slot 6 becomes 4 << 24. Because the value is a short,
                // the shift keeps its sign, so a negative high byte ends in the default case and
                // gives 0.
                int typeIndex = objects[obj * 10 + 8] << 2;
                int typeFlag;
                if ((tileRecords[typeIndex + 1] & 0xFF) > 1) {
                    switch (tileRecords[typeIndex + 1] >> 8) {
                        case 0: {
                            typeFlag = 3;
                            break;
                        }
                        case 1: {
                            typeFlag = 4;
                            break;
                        }
                        default: {
                            typeFlag = 0;
                        }
                    }
                } else {
                    typeFlag = 0;
                }
                objects[obj * 10 + 6] = typeFlag << 24;
            }
            starsRequired = 0;
            timeLeft = -1;
            playerState[13] = 0;
            playerState[6] = playerState[6];
            playerState[7] = playerState[7];
            playerState[10] = 0;
            playerState[12] = 0;
            controlFlags = 31;
            setCameraTarget(playerState[6], playerState[7], true);
            runScript(findScriptIndex(-3), -1);
            startScriptRunning = false;
            newRecord = false;
            updateAnimBases();
            clearParticles();
            // If an angle was saved on screen 12, it is restored here and marked used, so the next
            // restart will not restore it again.
            if (savedAngle != -1) {
                directionAngle = savedAngle;
                aimPower = savedAimPower;
                savedAimPower = -1;
                savedAngle = -1;
            }
            displayedAngle = directionAngle;
            angle = 0;
            deathCount = 1;
            launchCount = 0;
            flightSteps = 0;
            displayedScore = 0;
            cachedTileX = -1;
            cachedTileY = -1;
            newRecord = false;
            playerState[0] = playerState[6];
            // Places the player 1024 units above the spawn point. With directionAngle 23040, (23040 >>
            // 8) % 360 = 90, so the sin and cos entries for 90 degrees, shifted right by 6, become
            // the direction.
            playerState[1] = playerState[7] - 1024;
            playerState[2] = sinTable[(directionAngle >> 8) % 360] >> 6;
            playerState[3] = cosTable[(directionAngle >> 8) % 360] >> 6;
            setState(10);
            return;
        }
        // Has no return, so it falls through to the tests for screens 11 to 28 and then sets
        // screenId to 10.
        if (screen == 10) {
            aimOriginX = playerState[0];
            aimOriginY = playerState[1] + 3584;
            if (savedAngle != -1) {
                directionAngle = savedAngle;
                aimPower = savedAimPower;
                savedAimPower = -1;
                savedAngle = -1;
            }
            hintStartTime = levelTime;
            arrowHintX = 120;
            arrowHintY = 160;
            arrowHintStartTime = levelTime;
        }
        if (screen == 11) {
            hintStartTime = levelTime;
        }
        // Saves the angle only if none is saved yet, so entering 12 again before a restart keeps
        // the first saved angle.
        if (screen == 12) {
            if (savedAngle == -1) {
                savedAngle = directionAngle;
                savedAimPower = aimPower;
            }
            simAccumulator = 0;
            startFlight();
            stopAllSounds();
            playSample(2, 128, 1);
            vibrate(200);
            // Counts entries to screen 12 since the last restart; screen 9 resets the count to 0.
            ++launchCount;
        }
        if (screen == 21) {
            showMessage(stringTable[140], 22);
            // nextRandomPositive() >> 1 & 3 is in 0..3, so one of samples 15 to 18 plays.
            playSample(15 + (nextRandomPositive() >> 1 & 3), 160, 1);
        }
        if (screen == 20) {
            // Keeps the cell's value from before this result in resultCode and oldCellValue.
            // scoreBeforeBonus keeps the score before the bonuses below are added.
            resultCode = oldCellValue = boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex];
            scoreBeforeBonus = playerState[10];
            loadStatus = 0;
            oldBestScore = getBestScore(worldIndex, stageIndex, cellIndex);
            dialogOpen = true;
            resultStepsDone = false;
            blinkFlag = false;
            hasNextMessage = false;
            hasPenalty = false;
            downPressed = false;
            // valueGain predicts how much this result will raise the cell's value: +1 if the cell
            // was never cleared, and +1 more if the score matches and the old value was below 2.
            int valueGain = 0;
            if (oldCellValue < 1) {
                valueGain = 1;
            }
            if (starsRequired == playerState[12]) {
                playerState[10] += 1000;
                if (oldCellValue < 2) {
                    ++valueGain;
                }
            }
            // The prediction runs for every result, not only when all targets were taken: a first
            // clear with a target missed still adds 1 to the total and can open a stage.
            int cellSum;
            // probeSum is the projected total after the upgrade. Example: a sum of 10 with an
            // old value of 0 and a matching score gives a valueGain of 2, so probeSum is 12.
            int sum = cellSum = sumCellValues();
            int probeSum = valueGain + cellSum;
            int baseSum = sum;
            int gained = 0;
            int openedWorlds = 0;
            // Compare which stages unlock before and after this result
            for (int group = 0; group < 3; ++group) {
                int groupSize = group == 0 ? 6 : 5;
                int openBefore = 0;
                int openAfter = 0;
                for (int stage = 0; stage < groupSize; ++stage) {
                    // Here the third argument is a total, so each test asks whether that stage
                    // of world 'group' unlocks at that total.
                    boolean wasOpen = isStageUnlocked(group, stage, baseSum);
                    boolean isOpen = isStageUnlocked(group, stage, probeSum);
                    if (wasOpen) {
                        ++openBefore;
                    }
                    if (isOpen) {
                        ++openAfter;
                    }
                    if (wasOpen || !isOpen) continue;
                    ++gained;
                }
                // openedWorlds counts worlds that had no unlocked stage before and have at least
                // one after; gained counts each newly unlocked stage.
                if (openBefore != 0 || openAfter <= 0) continue;
                ++openedWorlds;
            }
            hasNextMessage = (gained << 16 | openedWorlds) != 0;
            // The time bonus adds 10 points per whole second left (40 steps). Example: 95 steps
            // give 95/40 = 2, so 20 points are added.
            if (timeLeft > 0) {
                playerState[10] += timeLeft / 40 * 10;
            }
            int scaled;
            // Scales barTarget to 0..1000 and clamps it. Example: 8500 gives 500 bonus points, and
            // negative values give 0.
            int clamped = (scaled = 1000 * barTarget / 17000) < 0 ? 0 : scaled > 1000 ? 1000 : scaled;
            playerState[10] += clamped * 1000 / 1000;
            if (oldCellValue == 0) {
                oldCellValue = 1;
            }
            stepDuration = 1000;
            stepType = 0;
            messageStep = 1;
            stepStartTime = currentTime;
            stepping = false;
            attemptCount = 0;
            // waitForStep is true only when the cell had never been cleared before this result.
            waitForStep = resultCode == 0;
            lastIndex = 0;
            // A matching or higher score earns 2; otherwise 1. The stored value is then raised to
            // at least this, never lowered.
            byte newValue = 1;
            if (playerState[12] >= starsRequired) {
                newValue = 2;
            }
            playSample(19 + nextRandomPositive() % 3, 160, 1);
            byte oldValue;
            if ((oldValue = boardState[4 + worldIndex * 6 * 5 + stageIndex * 5
                    + cellIndex]) > newValue) {
                newValue = oldValue;
            }
            boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = newValue;
            saveOptions();
            int levelScore = playerState[10];
            // The best score is replaced only by a strictly higher one.
            if (levelScore > bestScores[worldIndex * 6 * 5 + stageIndex * 5 + cellIndex]) {
                bestScores[worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] = levelScore;
            }
            // Writes one 4-byte int per real cell in world, stage, cell order, using each stage's
            // cell count. Reading the record must follow the same order and counts. Any exception
            // is ignored, and the in-memory best scores stay updated.
            try {
                saveBuffer = new ByteArrayOutputStream();
                saveStream = new DataOutputStream(saveBuffer);
                for (int world = 0; world < 3; ++world) {
                    for (int stage = 0; stage < (world == 0 ? 6 : 5); ++stage) {
                        for (int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; ++cell) {
                            saveStream.writeInt(bestScores[world * 6 * 5 + stage * 5 + cell]);
                        }
                    }
                }
                byte[] data = saveBuffer.toByteArray();
                saveBuffer = null;
                saveStream = null;
                writeRecord("tchs", data);
            }
            catch (Exception e) {
            }
        }
        if (screen == 22) {
            showMessage(stringTable[142], 5);
        }
        if (screen == 26) {
            showMessage(stringTable[143], 5);
        }
        if (screen == 28) {
            showMessage(stringTable[141], 22);
            playSample(15 + (nextRandomPositive() >> 1 & 3), 160, 1);
        }
        // Entries to screens 26, 29 and the others all end here.
        screenId = screen;
    }

    // Blends two RGB colours; weight 0 gives color1, 256 gives color2
    private static int blendColor(int color1, int color2, int weight) {
        // Red and blue are weighted together under mask 0xFF00FF, and green separately, with
        // weights summing to 256. Example: black and white at weight 128 give 0x7F007F00 |
        // 0x7F0000, which shifts right by 8 to 0x7F7F7F.
        return ((color1 & 0xFF00FF) * (256 - weight) + (color2 & 0xFF00FF) * weight & 0xFF00FF00
                | (color1 & 0xFF00) * (256 - weight) + (color2 & 0xFF00) * weight & 0xFF0000) >> 8;
    }

    /**
     * Moves the box's top up by 42 and adds 42 to its height, so the bottom stays at 319 minus the
     * font height. Example: when menuLayout is not 1, the top is 46 and the height is 273 minus
     * the font height.
     */
    private static void layoutPageText(int stringIndex) {
        layoutBox(LETTER_OUTLINE, stringTable[stringIndex], 7,
                4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) - 42, 226,
                319 - getFontHeight(0) - (4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0))) + 42, 0, 0, 0,
                true);
    }

    private static void drawPageText() {
        graphics.setColor(16763904);
        drawLines(textFont, textX, textY, boxScrollLine);
        // boxScrollLine is a scroll position from 0 to lastPageStart: the up arrow shows above 0, and
        // the down arrow shows below the maximum.
        drawScrollArrows(boxScrollLine > 0, boxScrollLine < lastPageStart);
    }

    /**
     * Draws one stage row: the title, then the stage's cell icons. item is a menu item id, and its
     * position in the current list is the stage index.
     */
    private static void drawStageRow(int y, int item) {
        idle = false;
        // Linear search through the list at 638 + menuOffset, where entry menuOffset+2 is the count and the
        // ids follow from menuOffset+3. If the id is absent, the index is -1.
        int menuId = screenStack[menuDepth];
        int target = item;
        short menuOffset = shortTable[menuId + 736];
        int probe = 0;
        int foundIndex;
        while (true) {
            if (probe >= shortTable[638 + (menuOffset + 2)]) {
                foundIndex = -1;
                break;
            }
            if (shortTable[638 + (menuOffset + 3 + probe)] == target) {
                foundIndex = probe;
                break;
            }
            ++probe;
        }
        int itemIndex = foundIndex;
        graphics.setColor(16763904);
        // The greyed colour for locked items is set last, so it overrides the highlight.
        if (cursorIndex == itemIndex) {
            graphics.setColor(16777215);
        }
        if (shortTable[758 + ((item << 2) + 2)] == 1) {
            graphics.setColor(6710886);
        }
        // Anchor 17 is HCENTER | TOP, so the title is centred on x = 120.
        drawText(LETTER_OUTLINE, stringTable[39 + worldIndex * 6 + itemIndex], 120, y, 17);
        int rowY = y + getFontHeight(LETTER_OUTLINE);
        int cellCount = levelTable[worldIndex * 108 + itemIndex * 18 + 1];
        int bounce = 0;
        // Icons sit in 24-pixel slots centred on 120 with anchor TOP | LEFT. Example: 5 cells
        // start at x = 60 and span 60 to 180.
        for (int cell = 0; cell < cellCount; ++cell) {
            if (cursorIndex == itemIndex) {
                // Only the highlighted stage bounces. Its offset is never positive, so icons only
                // rise, and each cell is 45 degrees further along the wave.
                bounce = -abs(sinTable[(cell * 45 + (tick >> 2)) % 360]) * 23 >> 17;
            }
            drawSprite(39 + boardState[4 + worldIndex * 6 * 5 + itemIndex * 5 + cell],
                    120 - (cellCount * 24 >> 1) + cell * 24, rowY + bounce, 20, 0);
            // Uses the same target test as allTargetsBeaten; the extra sprite is centred in its 24-pixel
            // slot.
            if (getBestScore(worldIndex, itemIndex, cell) > levelTable[worldIndex * 108 + itemIndex * 18
                    + 3 + cell * 3 + 2]) {
                drawSprite(45, 120 - (cellCount * 24 >> 1) + cell * 24 - 1 + 12 + 1, rowY + 4, 17, 0);
            }
        }
    }

    /**
     * Height of one drawStageRow row: a line of text plus 28 pixels for the icon row and the
     * gaps.
     */
    private static int getRowHeight() {
        return getFontHeight(LETTER_OUTLINE) + 23 + 1 + 4;
    }

    /**
     * Adds all 90 slots whatever each stage's cell count is, so unused slots count too unless they
     * are zero.
     */
    private static int sumCellValues() {
        int total = 0;
        for (int world = 0; world < 3; ++world) {
            for (int stage = 0; stage < 6; ++stage) {
                for (int cell = 0; cell < 5; ++cell) {
                    total += boardState[4 + world * 6 * 5 + stage * 5 + cell];
                }
            }
        }
        return total;
    }

    /**
     * True when at least one stage of the world is unlocked at the current total; it decides
     * whether the menu may advance to the next world.
     */
    private static boolean hasUnlockedStage(int world) {
        int groupSize = world == 0 ? 6 : 5;
        int cellSum = sumCellValues();
        for (int stage = 0; stage < groupSize; ++stage) {
            if (!isStageUnlocked(world, stage, cellSum)) continue;
            return true;
        }
        return false;
    }

    /**
     * The third argument is a total of cell values, not a cell: the stage counts as unlocked once
     * the total reaches its threshold. Example: threshold 12 and total 12 gives true.
     */
    private static boolean isStageUnlocked(int world, int stage, int cellTotal) {
        if (cellTotal >= levelTable[world * 108 + stage * 18 + 2]) {
            return true;
        }
        return false;
    }

    /**
     * Every page except 5 calls releaseEffectBuffers; page 0 also calls it first the very first
     * time, so it runs twice then.
     */
    private static void onMenuBuilt(int menuId) {
        resetKeys();
        if (menuId == 0 && !hasPlayed) {
            releaseEffectBuffers();
            hasPlayed = true;
        }
        if (menuId != 5) {
            releaseEffectBuffers();
        }
        if (menuId == 0) {
            shortTable[876] = 0;
        }
        if (menuId == 2) {
            shortTable[876] = 2;
        }
        // After a result, this picks where the menus return to. Badges or a board change can
        // cancel that move by clearing exitRequested.
        if (menuId == 0 && exitRequested) {
            checkAchievements();
            int cellSum = sumCellValues();
            int hasEmpty = 1;
            // hasEmpty stays 1 when the total has not changed or the current cell is still 0; that
            // opens the cell menu below.
            if (startCellSum != cellSum
                    && boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex] > 0) {
                int cellCount = levelTable[worldIndex * 108 + stageIndex * 18 + 1];
                hasEmpty = 0;
                // playedCellOldValue is the blinking cell's value minus what the last result added to the
                // total.
                playedCellOldValue = boardState[4 + worldIndex * 6 * 5 + stageIndex * 5
                        + playedCell] - (cellSum - startCellSum);
                playedCellBlinkTimer = 2000;
                // Searches cyclically from the current cell for a cell with value 0, then for
                // value 1. Example: 4 cells, cellIndex 2 and values [2,0,1,2] give cellIndex 1. If
                // no cell matches, cellIndex is unchanged.
                for (int step = 0; step < cellCount; ++step) {
                    if (boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + (cellIndex + step)
                            % cellCount] == 0) {
                        hasEmpty = 1;
                        cellIndex = (cellIndex + step) % cellCount;
                        break;
                    }
                }
                if (hasEmpty == 0) {
                    for (int step = 0; step < cellCount; ++step) {
                        if (boardState[4 + worldIndex * 6 * 5 + stageIndex * 5
                                + (cellIndex + step) % cellCount] != 1)
                            continue;
                        cellIndex = (cellIndex + step) % cellCount;
                        break;
                    }
                }
            }
            // introPlaying makes the sample play only once, and never while gameStarted.
            if (!introPlaying && !gameStarted) {
                stopAllSounds();
                playSample(0, 128, 1);
                introPlaying = true;
            }
            if (boardChanged) {
                pushMenu(5);
                exitRequested = false;
            }
            // Each badge is awarded once, and awarding it skips the navigation below.
            if (!bonusModeUnlocked && allStarsTaken && allTargetsBeaten) {
                shortTable[884] = 0;
                activateItem(31, 1);
                bonusModeUnlocked = true;
                exitRequested = false;
            }
            if (!secretUnlocked && allStarsTaken) {
                shortTable[888] = 0;
                activateItem(32, 1);
                secretUnlocked = true;
                exitRequested = false;
            }
            if (!playModeUnlocked && allLevelsCleared) {
                shortTable[892] = 0;
                activateItem(33, 1);
                playModeUnlocked = true;
                exitRequested = false;
            }
            // exitFlag is true only while the menus are pushed here.
            if (exitRequested) {
                exitFlag = true;
                pushMenu(5);
                pushMenu(7 + worldIndex);
                if (hasEmpty != 0) {
                    pushMenu(10);
                } else {
                    // Moves the cursor to the next stage if it is unlocked and in this world.
                    // Otherwise it may advance to the next world if a stage there is open.
                    int nextStage = stageIndex + 1;
                    int lastStage = (worldIndex == 0 ? 6 : 5) - 1;
                    if (shortTable[758 + ((nextStage + 21 << 2) + 2)] == 0 && nextStage <= lastStage) {
                        cursorIndex = nextStage;
                    } else {
                        // Advancing pops the current world menu, pushes the next one and resets
                        // the stage and cell to 0, so the cursor lands on stage 0.
                        if (worldIndex < 2 && hasUnlockedStage(worldIndex + 1)) {
                            exitRequested = false;
                            popMenu();
                            selectedCard = ++worldIndex;
                            stageIndex = 0;
                            cellIndex = 0;
                            pushMenu(7 + worldIndex);
                        }
                        cursorIndex = stageIndex;
                    }
                }
                exitFlag = false;
            }
            exitRequested = false;
        }
        if (menuId == 6) {
            cursorIndex = worldIndex;
        }
        // Commands 7 to 9 rebuild the lock flags of the current world's stages (items 21 and up)
        // from the current total.
        if (menuId == 7 || menuId == 8 || menuId == 9) {
            int cellSum = sumCellValues();
            for (int stage = 0; stage < (worldIndex == 0 ? 6 : 5); ++stage) {
                if (isStageUnlocked(worldIndex, stage, cellSum)) {
                    shortTable[758 + ((stage + 21 << 2) + 2)] = 0;
                    continue;
                }
                shortTable[758 + ((stage + 21 << 2) + 2)] = 1;
                // If a locked stage is at or before stageIndex, stageIndex goes back to 0.
                // Example: stage 3 locked and stageIndex 4 gives 0.
                if (stageIndex < stage) continue;
                stageIndex = 0;
            }
            cursorIndex = stageIndex;
        }
        // lastPageWasCards still holds the previous call's value, so animStart gets the tick only on the
        // page right after a 6. Example: 6 then 7 sets animStart.
        animStart = -1;
        if (lastPageWasCards) {
            animStart = tick;
        }
        if (menuId == 6) {
            lastPageWasCards = true;
        } else {
            lastPageWasCards = false;
        }
    }

    /*
     * Draws the stage board, the card-selection screen and the sliding-card animation, and handles a
     * few menu commands. All state is static and shared: `levelTable` and `boardState` are read with the
     * same world/stage index arithmetic in drawing and in command handling. `tick` drives blinking,
     * with a 500-unit phase toggling visibility. `drawScreen` always branches on the screen id at
     * `screenStack[menuDepth]`. `initCustomPage` with page 5 tallies saved results, resets the
     * rank animation, fills the `objPos` record table and lays out a text box from the tallied score.
     */

	private static void drawStageBoard() {

		// draw Stage
		int nextLabelY = 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0));
		// `levelTable` holds 108 ints per world and 18 per stage. Offset 1 is the stage's cell count,
		// and each cell owns three ints starting at offset 3.
		int stageCellCount = levelTable[worldIndex * 108 + stageIndex * 18 + 1];
		int iconsWidth = 20;
		for (int i = 0; i < stageCellCount; i++) {
			iconsWidth += getImageWidth(i + 27);
		}
		// Leftover width out of 226 is split into equal gaps. For example, three cell icons 30 wide
		// give `iconsWidth` 110, `gap` (226-110)/6 = 19 and `rowWidth` 19*4+110 = 186, so the row starts
		// at x = 120-93 = 27.
		int gap = (226 - iconsWidth) / 6;
		int rowWidth = gap * (stageCellCount + 1) + iconsWidth;
		// True for `tick` 0..499 and false for 500..999, so the end sprites blink.
		boolean endArrowsShown = (tick / 500 & 1) == 0;

		if (endArrowsShown)
			drawSprite(51, 120 - (rowWidth >> 1), nextLabelY, 17, 4);

		int x = 0 + (gap + 10);
		int cardX = 0;
		// The temporary override (`playedCell`, `playedCellOldValue`) shows only while `playedCellBlinkTimer` is
		// positive. When it runs out, `playedCellOldValue` falls back to 0.
		if (playedCellBlinkTimer > 0 && (playedCellBlinkTimer -= frameDelta) <= 0) {
			playedCellOldValue = 0;
		}

		for (int i = 0; i < stageCellCount; i++) {
			if (i == cellIndex) {
				graphics.setColor(0xffffff);
				graphics.drawRect(120 - (rowWidth >> 1) + x - (gap >> 1), nextLabelY - 2, gap, 24);
			}
			drawSprite(i + 27, 120 - (rowWidth >> 1) + x, nextLabelY, 17, 0);

			if (i != cellIndex) {
				if (i == playedCell && playedCellBlinkTimer > 0 && (tick / 500 & 1) == 0) {
					drawSprite(39 + playedCellOldValue, 120 - (rowWidth >> 1) + x, nextLabelY + 20 + 5, 17, 0);
				} else {
					// `boardState` skips 4 leading bytes, then holds 30 bytes per world and 5 per
					// stage. The stored result 0..2 picks sprite 39..41.
					drawSprite(39 + boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + i], 120 - (rowWidth >> 1) + x, nextLabelY + 20 + 5, 17, 0);
				}
			} else {
				// The selected item gets no small result sprite. Its x is kept so the larger
				// result sprite (42 + result) can be drawn one row below after the loop.
				cardX = 120 - (rowWidth >> 1) + x;
			}
			x += getImageWidth(i + 27) + gap;
		}
		if (endArrowsShown)
			drawSprite(51, 120 - (rowWidth >> 1) + x, nextLabelY, 17, 0);

		nextLabelY += 25;

		if (cellIndex == playedCell && playedCellBlinkTimer > 0 && (tick / 500 & 1) == 0) {
			drawSprite(42 + playedCellOldValue, cardX, nextLabelY, 17, 0);
		} else {
			drawSprite(42 + boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex], cardX, nextLabelY, 17, 0);
		}

		// The value line is skipped only for label 0 of menu 0.
		if (worldIndex != 0 || stageIndex != 0) {
			nextLabelY += 27 + getFontHeight(LETTER_OUTLINE) * 3 / 2;
			String bestText = "" + getBestScore(worldIndex, stageIndex, cellIndex);
			int strWidth = 0;
			strWidth += measureNumberText(bestText);
			drawText(0, stringTable[75], 120, nextLabelY - 1, 33);

			// mark the best score when it exceeds the cell's target score
			if (getBestScore(worldIndex, stageIndex, cellIndex) > levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 2]) {
				// Widening by 25 keeps marker and text centred on x = 120: the marker sits at the
				// left edge of the widened block and the text is placed from its right edge.
				strWidth += 25;
				drawSprite(45, 120 - (strWidth >> 1), nextLabelY + 4, 20, 0);
			}
			drawNumberText(bestText, 120 + (strWidth >> 1), nextLabelY, 24);
		}

		drawSoftKeys(5, 6);
	}

	private static void initCustomPage(int menuId) {
		if (menuId == 5) {
			perfectCellCount = 0;
			partialCellCount = 0;
			// Counts every stored result over 3 worlds, 6 stages and 5 cells: value 1 adds to
			// `partialCellCount`, value 2 to `perfectCellCount`, and 0 to neither.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++) {
					for (int k = 0; k < 5; k++) {
						byte v = boardState[4 + i * 6 * 5 + j * 5 + k];
						if (v == 1)
							++partialCellCount;
						else if (v == 2)
							++perfectCellCount;
					}
				}
			animOffset = 0;
			initEffectBuffers();
			animAccum = 0;
			nextParticleSlot = 0;

			// Loads 21 records of seven ints each, so record n starts at index 7n. The third field
			// is 20480 in every record except the one at index 84.
			objPos[0] = 2;
			objPos[1] = 3072;
			objPos[2] = 20480;
			objPos[3] = 1;
			objPos[4] = 0;
			objPos[5] = 72;
			objPos[6] = 1;
			objPos[7] = 0;
			objPos[8] = 3072;
			objPos[9] = 20480;
			objPos[10] = 1;
			objPos[11] = -97;
			objPos[12] = 122;
			objPos[13] = 1;
			objPos[14] = 4;
			objPos[15] = 6400;
			objPos[16] = 20480;
			objPos[17] = 0;
			objPos[18] = 60;
			objPos[19] = 36;
			objPos[20] = 1;
			objPos[21] = 57;
			objPos[22] = 4224;
			objPos[23] = 20480;
			objPos[24] = 0;
			objPos[25] = 159;
			objPos[26] = 101;
			objPos[27] = 1;
			objPos[28] = 59;
			objPos[29] = 3328;
			objPos[30] = 20480;
			objPos[31] = 0;
			objPos[32] = 35;
			objPos[33] = 265;
			objPos[34] = 1;
			objPos[35] = 59;
			objPos[36] = 3584;
			objPos[37] = 20480;
			objPos[38] = 0;
			objPos[39] = 65;
			objPos[40] = 280;
			objPos[41] = 1;
			objPos[42] = 59;
			objPos[43] = 3840;
			objPos[44] = 20480;
			objPos[45] = 0;
			objPos[46] = 185;
			objPos[47] = 291;
			objPos[48] = 1;
			objPos[49] = 62;
			objPos[50] = 5248;
			objPos[51] = 20480;
			objPos[52] = 0;
			objPos[53] = 30;
			objPos[54] = 132;
			objPos[55] = 0;
			objPos[56] = 64;
			objPos[57] = 7169;
			objPos[58] = 20480;
			objPos[59] = 0;
			objPos[60] = 8;
			objPos[61] = 198;
			objPos[62] = 0;
			objPos[63] = 60;
			objPos[64] = 5504;
			objPos[65] = 20480;
			objPos[66] = 0;
			objPos[67] = 30;
			objPos[68] = 236;
			objPos[69] = 0;
			objPos[70] = 59;
			objPos[71] = 2176;
			objPos[72] = 20480;
			objPos[73] = 0;
			objPos[74] = 2;
			objPos[75] = 229;
			objPos[76] = 1;
			objPos[77] = 59;
			objPos[78] = 2432;
			objPos[79] = 20480;
			objPos[80] = 0;
			objPos[81] = 205;
			objPos[82] = 274;
			objPos[83] = 1;
			objPos[84] = 58;
			objPos[85] = 2560;
			objPos[86] = 3072;
			objPos[87] = 0;
			objPos[88] = 71;
			objPos[89] = 198;
			objPos[90] = 0;
			objPos[91] = 63;
			objPos[92] = 6656;
			objPos[93] = 20480;
			objPos[94] = 0;
			objPos[95] = 110;
			objPos[96] = 173;
			objPos[97] = 0;
			objPos[98] = 14;
			objPos[99] = 0;
			objPos[100] = 20480;
			objPos[101] = 0;
			objPos[102] = 100;
			objPos[103] = 198;
			objPos[104] = 1;
			objPos[105] = 61;
			objPos[106] = 5888;
			objPos[107] = 20480;
			objPos[108] = 0;
			objPos[109] = 180;
			objPos[110] = 40;
			objPos[111] = 0;
			objPos[112] = 56;
			objPos[113] = 6912;
			objPos[114] = 20480;
			objPos[115] = 0;
			objPos[116] = 147;
			objPos[117] = 169;
			objPos[118] = 1;
			objPos[119] = 9;
			objPos[120] = 4608;
			objPos[121] = 20480;
			objPos[122] = 0;
			objPos[123] = 84;
			objPos[124] = 248;
			objPos[125] = 1;
			objPos[126] = 9;
			objPos[127] = 4864;
			objPos[128] = 20480;
			objPos[129] = 0;
			objPos[130] = 159;
			objPos[131] = 240;
			objPos[132] = 1;
			objPos[133] = 52;
			objPos[134] = 7680;
			objPos[135] = 20480;
			objPos[136] = 0;
			objPos[137] = 112;
			objPos[138] = 301;
			objPos[139] = 0;
			objPos[140] = 53;
			objPos[141] = 7680;
			objPos[142] = 20480;
			objPos[143] = 0;
			objPos[144] = 110;
			objPos[145] = 233;
			objPos[146] = 0;

			// Clears every burst-played flag and sets entry 10's, so scenery record 10 never bursts.
			for (int r = 0; r < burstPlayed.length; r++)
				burstPlayed[r] = false;
			burstPlayed[10] = true;

			// Cleared results count double when choosing the text: 4 cleared and 3 ghost give 11
			// for `rankTier`, and its result offsets from text 76. The box begins 2 pixels
			// below the board top and extends toward the bottom minus one font-0 line.
			layoutBox(0, stringTable[76 + rankTier((perfectCellCount << 1) + partialCellCount)], 7, 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) + 2, 226,
					319 - getFontHeight(0) - (4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0))) + 2, 0, 0, 8, true);

			// The sample is started unless onMenuBuilt is pushing the menus back after a result.
			if (!exitFlag) {
				playSample(1, 128, 1);
				return;
			}
		} else if (menuId == 17) {
			layoutPageText(96);
		} else if (menuId == 16) {
			layoutPageText(95);
		} else if (menuId >= 19 && menuId <= 21) {
			// Commands 19, 20 and 21 map to messages 92, 93 and 94.
			layoutPageText(92 + (menuId - 19));
		}
	}

	private static void drawScreen() {

		// Screen 5 draws nothing, and screen 18 draws only once `specialMode` is 99.
		if (screenStack[menuDepth] == 5) {
			return;
		} else if (screenStack[menuDepth] == 18 && specialMode != 99)
			return;
		fillScreenGradient(0, 0, 240, 320, 0x32b8ff, 0xb9e7ff, 32);

		// Card selection: three slots at x 34, 93 and 152 (step 59). A card the player lacks is
		// drawn with frame 68, and the confirm footer is hidden when the selected card is missing.
		if (screenStack[menuDepth] == 6) {
			boolean canPlay = hasUnlockedStage(selectedCard);
			graphics.setColor(0xffffff);
			textEffectColor = 0;

			drawText(LETTER_OUTLINE, stringTable[titleIndex], 120, 4, 17);

			graphics.setColor(canPlay ? 0xffcc00 : 0x666666);

			textEffectColor = 0;
			int sideArrowsShown = (tick / 500 & 1) == 0 ? 1 : 0;
			int slotX = 34;
			int y = -15 + (4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) - -15 >> 1);

			// Each blinking arrow appears only if a card exists on that side of the selection, 0
			// on the left and 2 on the right.
			if (sideArrowsShown != 0 && selectedCard > 0)
				drawSprite(51, 30, y + 19, 10, 4);
			for (int i = 0; i < 3; i++) {
				boolean gotCard = hasUnlockedStage(i);
				int frame = i + 65;
				if (!gotCard) {
					frame = 68;
				}
				drawSprite(frame, slotX, y, 20, 0);
				if (i == selectedCard)
					drawSprite(69, slotX + 27, y + 19, 3, 0);

				slotX += 59;
			}

			if (sideArrowsShown != 0 && selectedCard < 2)
				drawSprite(51, slotX, y + 19, 6, 0);

			drawText(LETTER_OUTLINE, "" + (selectedCard + 1) + ". " + stringTable[33 + (selectedCard << 1)], 120, 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)), 17);
			drawText(LETTER_OUTLINE, stringTable[34 + (selectedCard << 1)], 120, 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) + getFontHeight(LETTER_OUTLINE), 17);

			drawSoftKeys(canPlay ? 5 : -1, 6);
		}

		if (screenStack[menuDepth] >= 7 && screenStack[menuDepth] <= 9 || screenStack[menuDepth] == 10) {
			int slideX = 93;
			int y = -15 + (4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) - -15 >> 1);
			// Screens 7 to 9 with `animStart` set. The card moves linearly over
			// 250 `tick` units from its slot to x = 93. For card 2 at r = 125: 125*93/250 +
			// 152*125/250 = 46 + 76 = 122.
			if (screenStack[menuDepth] >= 7 && screenStack[menuDepth] <= 9 && animStart != -1) {
				// slide the selected card from its slot to the center
				int slideStartX = 34 + selectedCard * 59;
				int r = tick - animStart;
				if (r > 250)
					r = 250;
				slideX = r * 93 / 250 + slideStartX * (250 - r) / 250;
			}
			drawSprite(65 + selectedCard, slideX, y, 20, 0);
		}

		// Screen 0 shows sprite 54 instead of the text title; other screens show `stringTable[titleIndex]`
		// unless it is -1.
		if (screenStack[menuDepth] == 0 && !confirmActive) {
			drawSprite(54, 120, 24, 17, 0);
		} else if (titleIndex != -1 && !confirmActive) {
			textEffectColor = 0;
			graphics.setColor(0xffffff);
			drawText(LETTER_OUTLINE, stringTable[titleIndex], 120, 4, 17);
		}

		if (screenStack[menuDepth] == 0 || screenStack[menuDepth] == 6 || screenStack[menuDepth] == 10 ||
				screenStack[menuDepth] >= 7 && screenStack[menuDepth] <= 8) {
			drawSprite(9, 1, 320 - getFontHeight(LETTER_OUTLINE), 36, 0);
		}

		// While `confirmActive` is set, the side markers below are not drawn.
		if (confirmActive) return;

		// Markers are drawn at both screen edges beside row `cursorY`, but only when that row lies
		// below the board top and the current nav entry is not 6.
		if (menuItems[cursorIndex] != 6 && 4 + (menuLayout != 1 ? 84 : 8 + getFontHeight(0)) < cursorY + getFontHeight(LETTER_OUTLINE)) {
			drawSprite(25, 7, cursorY + (getFontHeight(LETTER_OUTLINE) >> 1), 6, 0);
			drawSprite(25, 233, cursorY + (getFontHeight(LETTER_OUTLINE) >> 1), 10, 4);
		}
	}


    /*
     * Scatter values, best scores, result requests, the results panel, the flight and the set-up
     * steps of each state and level.
     */

    /**
     * Scatter value for the background layers, the aim guide, the flight ring, the HUD sparkles
     * and the rank screen. The same argument always gives the same value; every value lies in
     * 2^30..2^31-1, so sums with the callers' time terms cannot overflow, and its middle bits are
     * well mixed.
     */
    private static int hash(int x) {
        x *= 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        return (x & 0x3FFFFFFF) | 0x40000000;
    }

    /**
     * Best score of a cell, kept in bestScores at world * 30 + stage * 5 + cell.
     */
    private static int getBestScore(int world, int stage, int cell) {
        return bestScores[world * 30 + stage * 5 + cell];
    }

    /**
     * Rebuilds bestScores from the record "tchs", read in the order setState(20) writes it: one
     * int per real cell, world by world and stage by stage. A missing or short record leaves the
     * remaining scores at 0.
     */
    private static void loadBestScores() {
        bestScores = new int[90];
        byte[] data = readRecord("tchs");
        if (data == null) {
            return;
        }
        try {
            byteInput = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(byteInput);
            for (int world = 0; world < 3; world++) {
                for (int stage = 0; stage < (world == 0 ? 6 : 5); stage++) {
                    for (int cell = 0; cell < levelTable[world * 108 + stage * 18 + 1]; cell++) {
                        bestScores[world * 30 + stage * 5 + cell] = dataInput.readInt();
                    }
                }
            }
        }
        catch (Exception ignored) {}
        byteInput = null;
        dataInput = null;
    }

    /**
     * Sets the special mode of page 18 (-1 normally, 99 while it shows the results) and lays out
     * its text in the menu text box: string 98 for the results, string 97 otherwise.
     */
    private static void requestResult(int code) {
        specialMode = code;
        layoutPageText(code == 99 ? 98 : 97);
    }

    /**
     * Moves the results panel on by one step. Step 1 (set by setState(20)) shows the panel; steps
     * 2 to 6 each count up one line in 600 ms: 2 the stars, 3 the time bonus, 4 the bar bonus, 5
     * the total and 6 the best score, while the cell's result icon slides in from the right (step
     * type 6 makes run() lower scrollPosition). Step 7 is the last: there resultStepsDone halts the
     * sequence. advanceTo calls this in a loop with stepping set, so every call raises
     * messageStep or sets resultStepsDone, and a skipped slide ends in place.
     */
    private static void nextResultStep() {
        if (messageStep < 7) {
            messageStep++;
        }
        stepStartTime = currentTime;
        stepType = messageStep == 6 ? 6 : 0;
        stepDuration = messageStep >= 7 ? 0 : 600;
        scrollPosition = messageStep == 6 && !stepping ? 240 : 0;
        resultStepsDone = messageStep >= 7;
    }

    /**
     * Draws the results panel over the level, from what setState(20) computed: one line per step
     * (see nextResultStep), each counting up from 0 (the total from the score before the bonuses,
     * the best from the old best) while its step runs, then the cell's new result icon (42 + value,
     * as page 10 draws it). From step 7 a new record blinks and the soft keys are OK and "Restart
     * level"; before it OK only fast-forwards. At step 9 the title tells that a stage has opened.
     */
    private static void drawResultPanel() {
        int fontH = getFontHeight(LETTER_OUTLINE);
        int panelX = 24;
        int panelW = 192;
        int panelY = 44;
        int panelH = 8 + fontH + 6 + 5 * 22 + 6 + 40 + 8;
        // A dark box (the message box's footer blue, darkened) with a light edge, so that the
        // digit sprites show as they do over the field.
        graphics.setColor(blendColor(6080998, 0, 192));
        graphics.fillRect(panelX, panelY, panelW, panelH);
        graphics.setColor(11659258);
        graphics.drawRect(panelX, panelY, panelW - 1, panelH - 1);
        textEffectColor = 0;
        graphics.setColor(16763904);
        int y = panelY + 8;
        drawText(LETTER_OUTLINE, stringTable[messageStep == 9 ? 159 : 153], 120, y, 17);
        graphics.setColor(16777215);
        y += fontH + 6;
        // part is how far the current step has run, 0..256; lines of earlier steps are complete.
        int part = 256;
        int elapsed = currentTime - stepStartTime;
        if (!resultStepsDone && stepDuration > 0 && elapsed < stepDuration) {
            part = (elapsed << 8) / stepDuration;
        }
        // The same parts setState(20) added to the score, in the same order.
        boolean allStars = starsRequired == playerState[12];
        int timeBonus = timeLeft > 0 ? timeLeft / 40 * 10 : 0;
        int barBonus = 1000 * barTarget / 17000;
        if (barBonus < 0) {
            barBonus = 0;
        } else if (barBonus > 1000) {
            barBonus = 1000;
        }
        int best = getBestScore(worldIndex, stageIndex, cellIndex);
        boolean record = playerState[10] > oldBestScore;
        int valueX = panelX + panelW - 6;
        // Text lines are centred on the 20-pixel digit line.
        int textDy = 20 - fontH >> 1;
        for (int line = 0; line < 5 && line + 2 <= messageStep; line++) {
            int lineStep = line + 2;
            int shown = part;
            if (messageStep > lineStep) {
                shown = 256;
            }
            drawText(LETTER_OUTLINE, stringTable[154 + line], panelX + 6, y + textDy, 20);
            String value;
            if (line == 0) {
                // Stars: the count rises to the stars taken; +1000 when all were taken.
                value = "" + (playerState[12] * shown >> 8) + "/" + starsRequired;
                if (allStars && shown == 256) {
                    drawNumberText("1000", valueX, y, 8);
                    drawText(LETTER_OUTLINE, "+", valueX - measureNumberText("1000") - 1, y + textDy, 24);
                }
                drawNumberText(value, valueX - 60, y, 8);
            } else if (line == 4) {
                // Best: the old best, rising to the new one when this run beat it.
                value = "" + (record ? oldBestScore + ((best - oldBestScore) * shown >> 8) : oldBestScore);
                if (!record || messageStep < 7 || (currentTime >> 8 & 3) != 0) {
                    drawNumberText(value, valueX, y, 8);
                }
                // Marker 45 when the best is above the cell's target, as on page 10.
                if (shown == 256 && best > levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 2]) {
                    drawSprite(45, valueX - measureNumberText(value) - 3, y + 2, 24, 0);
                }
            } else {
                int full = line == 1 ? timeBonus : line == 2 ? barBonus : playerState[10] - scoreBeforeBonus;
                int from = line == 3 ? scoreBeforeBonus : 0;
                drawNumberText("" + (from + (full * shown >> 8)), valueX, y, 8);
            }
            // A rule above the total.
            if (line == 2) {
                graphics.setColor(11659258);
                graphics.fillRect(panelX + 6, y + 21, panelW - 12, 1);
                graphics.setColor(16777215);
            }
            y += 22;
        }
        y += 6;
        // The cell's new result slides in during step 6; scrollPosition only falls, so it is
        // clamped at 0.
        if (messageStep >= 6) {
            int slide = scrollPosition > 0 ? scrollPosition : 0;
            drawSprite(42 + boardState[4 + worldIndex * 6 * 5 + stageIndex * 5 + cellIndex], 120 + slide, y, 17, 0);
        }
        drawSoftKeys(57, messageStep >= 7 ? 16 : -1);
    }

    /**
     * One 25 ms step of the flight (phase 12). run() calls it after the per-step script hook and
     * before the spin and wobble (stepSpin) and the sparks (updateParticles).
     *
     * Positions are world pixels in 10-bit fixed point, the character's being its centre. The map
     * is drawn half a cell (11 screen, 8 world pixels) up and left of the positions (drawMap,
     * resetCameraBounds), so cell c spans world pixels c * 16 - 8 to c * 16 + 8 and the cell of a
     * position p is (p + 8192) >> 14. The character is a box 7 pixels either side of its centre;
     * cells below the map are empty, and the other edges repeat (clampCellIndex).
     *
     * Gravity (gravity) joins the vertical velocity, then x moves and then y, each by at most 12
     * pixels, so no wall can be passed. When the face leading a move enters a solid cell (class,
     * tileRecords entry 3, not 0; an object counts with its own tile while fields 3 and 4 are set),
     * the box stops against it. A hit faster than four steps of gravity bounces back at half speed,
     * sounds the tile (playTileSound), throws sparks when faster than 4 pixels a step, and is kept in
     * hitTileId and counted in bounceCount (since the restart; script code 7). A slower hit
     * only stops that axis. On the ground the roll loses an eighth of its speed each step; slower
     * than one step of gravity, the character is at rest and aims again from there (setState(10)).
     *
     * An active object under the box runs its handlers once per touch (processEntityFlags): its
     * cell stays in cachedTileX and cachedTileY until the box has left it, and actionCount counts
     * the touches of the flight (script code 16). If a handler opens a message or the results, or
     * leaves phase 12, the step ends there.
     *
     * A direction picked or bent in flight (handleKey in state 12, or at the gate of state 27)
     * launches the character afresh along it with the launch power. The knock-out of opcode 15
     * hops by knockoutVelX and knockoutVelY through everything and ends in state 28 after 2.5 s, out of view;
     * a fall below the map fails the level (state 21). A script's time limit counts down here.
     */
    private static void stepFlight() {
        // flightSteps counts the steps since the restart; the count of bounces starts with it.
        if (flightSteps++ == 0) {
            bounceCount = 0;
        }
        // Script code 19 sets seconds * 40, one per step.
        if (timeLeft > 0) {
            timeLeft--;
        }
        if ((playerState[13] & 4) != 0) {
            playerState[0] += knockoutVelX;
            playerState[1] += knockoutVelY;
            knockoutVelY += gravity;
            if (levelTime - knockoutTime > 2500) {
                setState(28);
            }
            return;
        }
        if (!directionChosen) {
            turnedAngle = -1;
        } else if (turnedAngle != directionAngle) {
            // The same velocity as startFlight gives at launch, along the chosen direction.
            turnedAngle = directionAngle;
            playerState[2] = sinTable[(directionAngle >> 8) % 360] * aimPower >> 16;
            playerState[3] = cosTable[(directionAngle >> 8) % 360] * aimPower >> 16;
        }
        playerState[3] += gravity;
        boolean grounded = false;
        for (int axis = 0; axis < 2; axis++) {
            int v = playerState[2 + axis];
            if (v > 12288) {
                v = 12288;
            } else if (v < -12288) {
                v = -12288;
            }
            playerState[2 + axis] = v;
            playerState[axis] += v;
            // The column (axis 0) or row (axis 1) of cells that the leading face is in, tested
            // along the span of the box on the other axis.
            int lead = playerState[axis] + (v > 0 ? 7168 : -7168) + 8192 >> 14;
            int across = playerState[1 - axis];
            for (int c = across - 7168 + 8192 >> 14; v != 0 && c <= across + 7168 + 8192 >> 14; c++) {
                int cellX = axis == 0 ? lead : c;
                int cellY = axis == 0 ? c : lead;
                // 0x5fff drops the flags 0x8000 and 0x2000 (and the sign the short brings).
                int tile = cellY >= mapHeight ? 0 : collisionMap[clampCellIndex(cellX, cellY)] & 0x5fff;
                if ((tile & 0x4000) != 0) {
                    int obj = (tile & 0x1fff) * 10;
                    tile = objects[obj + 3] != 0 && objects[obj + 4] != 0 ? objects[obj + 5] : 0;
                }
                if (tile == 0 || (tileRecords[((tile & 0xff) << 2) + 3] & 0xff) == 0) {
                    continue;
                }
                // 15360 = 7168 + 8192: the box ends just short of the cell's face.
                playerState[axis] = v > 0 ? (lead << 14) - 15361 : (lead << 14) + 15360;
                if (v > gravity << 2 || v < -(gravity << 2)) {
                    playerState[2 + axis] = -v / 2;
                    playTileSound(tile, 130);
                    hitTileId = tile;
                    bounceCount++;
                    if (v > 4096 || v < -4096) {
                        int face = v > 0 ? 7168 : -7168;
                        spawnSparks(playerState[0] + (axis == 0 ? face : 0), playerState[1] + (axis == 1 ? face : 0));
                    }
                } else {
                    playerState[2 + axis] = 0;
                }
                grounded = axis == 1 && v > 0;
                break;
            }
        }
        if (grounded) {
            playerState[2] -= playerState[2] >> 3;
        }
        playerSpeed = approxDistance(playerState[2], playerState[3]);
        int cellX = playerState[0] + 8192 >> 14;
        int cellY = playerState[1] + 8192 >> 14;
        for (int k = 0; k < 9; k++) {
            surroundingCells[k] = collisionMap[clampCellIndex(cellX + k % 3 - 1, cellY + k / 3 - 1)];
        }
        if (playerState[1] - 7168 + 8192 >> 14 >= mapHeight) {
            setState(21);
            return;
        }
        // Objects under the four corners of the box; the first active one is the one touched.
        int touchX = -1;
        int touchY = -1;
        int touched = 0;
        for (int k = 0; k < 4 && touchX < 0; k++) {
            int x = playerState[0] + ((k & 1) == 0 ? -7168 : 7168) + 8192 >> 14;
            int y = playerState[1] + ((k & 2) == 0 ? -7168 : 7168) + 8192 >> 14;
            if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight
                    && ((touched = collisionMap[x + y * mapWidth] & 0x5fff) & 0x4000) != 0
                    && objects[(touched & 0x1fff) * 10 + 3] != 0 && objects[(touched & 0x1fff) * 10 + 4] != 0) {
                touchX = x;
                touchY = y;
            }
        }
        if (touchX != cachedTileX || touchY != cachedTileY) {
            cachedTileX = touchX;
            cachedTileY = touchY;
            if (touchX >= 0) {
                hitObjectCell = touched;
                actionCount++;
                processEntityFlags(touched);
                if (screenId != 12 || messageOpen || dialogOpen) {
                    return;
                }
            }
        }
        if (grounded && playerSpeed < gravity) {
            setState(10);
        }
    }

    /**
     * Sets up the scene after scene leftScene (1 splash, 2 menus, 3 game) is left: after the splash and
     * after play the menus are built again. gameStarted and inGame are cleared first, so that
     * returnToMenu opens the root menu and not the pause menu.
     */
    private static void setupState(int leftScene) {
        if (leftScene == 1 || leftScene == 3) {
            gameStarted = false;
            inGame = false;
            returnToMenu();
        }
    }

    /**
     * Sound side of a scene change: the menu sounds stop when the game starts. After play the menu
     * music has just been started again, so nothing stops there.
     */
    private static void setupStateAudio(int leftScene) {
        if (leftScene == 2) {
            stopAllSounds();
        }
    }

    /**
     * Lets the garbage collector take the arrays just released.
     */
    private static void freeMemory() {
        System.gc();
    }

    /**
     * Starts the map view from the pause menu: the pan starts at the camera's place without moving
     * it, heading towards the far side of the map on each axis.
     */
    private static void beginMapView() {
        panTime = 0;
        panX = camX >> 10;
        panY = camY >> 10;
        panAxis = 0;
        panStepX = panX < mapWidth * 22 / 2 ? 1 : -1;
        panStepY = panY < mapHeight * 22 / 2 ? 1 : -1;
    }

    /**
     * Ends the map view: the hint of the look mode is shown again for its full time.
     */
    private static void endMapView() {
        hintStartTime = levelTime;
    }

    /**
     * The HUD values are reset by setState(9), so the level build has nothing to add here.
     */
    private static void initHud() {
    }

    /*
     * Play-mode setup of page 18 (item 33). run() gives page 18 no game step, only paint: the
     * tower background, map 3 and the HUD under the text box. activateItem calls the first three
     * before the map is loaded and the last two after it, so these set what that paint reads,
     * which may still hold the values of the last level played.
     */

    /**
     * The HUD counts start empty: no stars needed or taken and a score of 0, as setState(9) sets
     * them for a level (playerState is new).
     */
    private static void initHudCounts() {
        starsRequired = 0;
        displayedScore = 0;
        newRecord = false;
    }

    /**
     * Map 3 has no object cells (only loadLevel places objects), so no level object belongs to
     * play mode.
     */
    private static void initEntities() {
        entityCount = 0;
    }

    /**
     * drawHud shows the aiming phase's HUD: star count, score and clock at the top, no bar, which
     * would run under the text box.
     */
    private static void initView() {
        screenId = 10;
    }

    /**
     * Camera limits for the map just loaded; the camera starts at its top left, where clampCamera
     * puts it on the first smoothCamera, and stays there because stepDelta is 0.
     */
    private static void initCameraBounds() {
        resetCameraBounds();
    }

    /**
     * No time limit: the clock shows 0.
     */
    private static void initTimers() {
        timeLeft = -1;
    }
}
