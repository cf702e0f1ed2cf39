/*
 * Runs a MIDP game canvas's shared static services: sprite frames decoded from a packed resource
 * into images and flipped or rotated variants, a grouped sound cache, text drawing with shadow and
 * outline effects, a smoothed frame timer, record-store persistence, resource stream reading and a
 * queue of raw key events. All state is static and shared, so most helpers assume earlier setup.
 * openResource must place dataStream before the read helpers run, graphics must be set before
 * drawing, and shortTable, dataInts and configData must already be loaded because the sound,
 * string and key lookups index into them.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Size of the key flag table; keyPressed and keyReleased shift codes by 50, so only raw codes
	 * from -50 to 60 fit.
	 */
	private static final int VARCOUNT = 111;

	/**
	 * Style bits combined with a font number in drawText and getTextWidth; the font number itself
	 * sits in the low 7 bits.
	 */
	private static final int LETTER_SHADOW = 512;
	private static final int LETTER_OUTLINE = 1024;
	private static final int LETTER_UPPERCASE = 8192;
	private static final int LETTER_LOWERCASE = 16384;

	private static int[] palette;
	private static int bufferPos;
	private static int scrollOffset;
	private static int cursor;
	private static byte[] ihdrTag;
	private static byte[] iendTag;
	private static byte[] idatTag;
	private static short[][] paletteTable;
	private static byte[] chunkBuffer;
	/**
	 * bufferA is the work buffer that writeRectPNG encodes from, and bufferB keeps an unflipped
	 * copy of the pixels so each flip variant can start from the original.
	 */
	private static byte[] bufferA;
	private static int bitDepth;
	private static boolean flipped;
	private static int frameWidth;
	private static int frameDelta;
	private static byte[] bufferB;
	private static int pixelOffset;
	/**
	 * Indexed by frame slot; angleTable records the flip code stored with each extra variant and
	 * 15 after the last one.
	 */
	private static Image[] frameImages;
	private static int[] angleTable;
	private static int posBufB;
	private static int frameTick2;
	private static int frameCounter2;
	/**
	 * Per sound group state: 0 not requested, 1 requested, 2 loaded into cacheEntries.
	 */
	private static byte[] dataBuf;
	private static Player currentPlayer;
	private static int volume;
	/**
	 * Sound slots holding either a prefetched Player or the raw bytes of a sample.
	 */
	private static Object[] cacheEntries;
	/**
	 * Becomes true once initSounds has allocated dataBuf and cacheEntries; the sound methods check
	 * it first.
	 */
	private static boolean paused2;
	private static Font smallFont;
	private static Font boldFont;
	private static Font largeFont;
	private static Font defaultFont;
	private static int fillColor;
	/**
	 * drawText reuses lastKey and lastAction as the cached font number and frame number, to skip
	 * redundant setFont calls.
	 */
	private static int lastKey;
	private static int lastAction;
	private static Graphics screenGraphics;
	private static int clipX2;
	private static int clipY;
	private static int clipWidth2;
	private static int clipHeight;
	private static int frameNumber;
	private static int frameTick;
	private static int currentTime;
	private static int frameDelta2;
	private static boolean arrowsAlwaysVisible;
	private static int blinkTime;
	private static boolean gameOver;
	private static int timerLastUpdate;
	private static int previousFrameTick;
	/**
	 * Number of valid entries in gradientColors, capped at 4.
	 */
	private static int level;
	private static int averageFrame;
	private static int timerStartTime;
	/**
	 * Ring of the last four timer readings that updateTimer uses to average frame length, despite
	 * the name.
	 */
	private static int[] gradientColors;
	private static byte[] boardState;
	private static byte[] configData;
	private static short[] shortTable;
	private static int[] dataInts;
	private static boolean initFailed;
	private static DataInputStream dataStream;
	private static String[] stringTable;
	/**
	 * activeKeys and achievedFlags form a queue of key events: a code in 0..110 and true for a
	 * press or false for a release.
	 */
	private static int[] activeKeys;
	private static boolean[] flags;
	private static boolean[] achievedFlags;
	private static int activeKeyCount;
	private static boolean frameReady;
	private static Graphics graphics;
	private static boolean inGame;
	public static boolean paused;
	private static boolean inBattle;
	private static GameScreen instance;
	private static int levelIndex;
	/**
	 * keyPressed calls notifyAll on this object, so any thread waiting on it wakes on each key
	 * press.
	 */
	private static Object keyLock;
	private static boolean inSplash;
	private static boolean demoMode;
	private static int lastIdleTime;

	static {
		ihdrTag = "IHDR".getBytes();
		iendTag = "IEND".getBytes();
		idatTag = "IDAT".getBytes();
		chunkBuffer = new byte[4096];
		bufferA = new byte[17431];
		bufferB = new byte[17431];
		frameImages = new Image[465];
		angleTable = new int[465];
		frameTick2 = 0;
		frameCounter2 = 0;
		volume = 100;
		paused2 = false;
		// Proportional bold fonts in small, medium and large sizes, plus the plain small system
		// font as font number 16.
		smallFont = Font.getFont(64, 1, 8);
		boldFont = Font.getFont(64, 1, 0);
		largeFont = Font.getFont(64, 1, 16);
		defaultFont = Font.getFont(0, 0, 8);
		lastKey = -1;
		lastAction = -1;
		screenGraphics = null;
		gradientColors = new int[4];
		stringTable = new String[281];
		activeKeys = new int[20];
		flags = new boolean[VARCOUNT];
		achievedFlags = new boolean[20];
		activeKeyCount = 0;
		keyLock = new Object();
	}

	/**
	 * Reads one frame header and its pixels from dataStream into frameImages[resource], then
	 * builds one extra image per flip code that follows. Width and height are unsigned shorts; a
	 * depth byte of 255 means 4 bytes per pixel, else 1. Example: width 10, height 5, depth 255
	 * gives 200 bytes, read at 17431 - 200 - 1 = 17230. Each variant goes in the next slot, with
	 * its code in angleTable, and 15 marks the end. Returns the first free slot after the frames.
	 * If an exception occurs the rest is skipped, but a slot index is still returned.
	 */
	private static int loadFrames2(int resource) {
		try {
			frameWidth = dataStream.readUnsignedShort();
			frameDelta = dataStream.readUnsignedShort();
			int length = ((bitDepth = dataStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth)
					* frameDelta;
			// pixel data is read into the tail of the buffer
			int start = 17431 - length - 1;
			readResource(start, length, bufferA);
			flipped = false;
			pixelOffset = start;
			for (int i = 0; i < length; i++) {
				bufferB[i] = bufferA[i + start];
			}

			writeRectPNG(start);
			frameImages[resource] = createFrameImage(bufferA, 0, cursor);

			int flipFlags = dataStream.readByte();

			// The low nibble of the flag byte is the number of flip codes that follow.
			int flipCount = flipFlags & 0x0F;
			if (flipCount > 0) {
				int[] flips = new int[flipCount];
				for (int i = 0; i < flipCount; i++)
					flips[i] = dataStream.readByte();
				for (int flipData = 0; flipData < flipCount; flipData++) {
					int flip = flips[flipData];
					// Restores the original pixels before each transform, so every variant is made
					// from the unflipped frame and not from the previous variant.
					for (int i = 0; i < posBufB; i++) {
						bufferA[i + pixelOffset] = bufferB[i];
					}
					switch (flip) {
						case 1:
							rotatePixels(true, false);
							break;
						case 2:
							mirrorPixels(true, true);
							break;
						case 3:
							rotatePixels(false, true);
							break;
						case 4:
							mirrorPixels(true, false);
							break;
						case 5:
							mirrorPixels(false, true);
							break;
						case 6:
							rotatePixels(false, false);
							break;
						case 7:
							rotatePixels(true, true);
							break;
					}
					writeRectPNG(pixelOffset);
					frameImages[resource + 1] = createFrameImage(bufferA, 0, cursor);
					angleTable[resource] = flips[flipData];
					resource++;
				}

				angleTable[resource] = 15;
			}
		} catch (Exception ex) {
		}

		return resource + 1;

	}

	private static void drawSprite(int resource, int xPos, int yPos, int anchor, int flip) {
		int rectWidth = getFrameWidth(resource);
		int rectHeight = getFrameHeight(resource);
		// These are the codes that loadFrames2 handles with rotatePixels, so the box is rotated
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

		int rotatedIndex = findFrameIndex(resource, flip);
		graphics.drawImage(frameImages[rotatedIndex], xPos, yPos, 0);

	}

	/**
	 * Maps a configData sample type to the MIME type passed to Manager.createPlayer; unlisted
	 * types give null.
	 */
	private static String getMimeType(int docType) {
		switch (docType) {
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
		if (!paused2) {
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
				} catch (Exception localException) {
				}
			}
		}

		if ((currentPlayer instanceof Player)) {
			try {
				((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(volume);
			} catch (Exception localException2) {
			}
		}
	}

	/**
	 * Allocates the sound tables lazily and marks every group as not requested.
	 */
	private static void initSounds() {
		dataBuf = new byte[3];
		cacheEntries = new Object[23];
		for (int i = 0; i < 3; i++) {
			dataBuf[i] = 0;
		}
		paused2 = true;
	}

	/**
	 * Loads every group that is marked requested (1) and marks it loaded (2). shortTable[457 + i]
	 * is the group's first sample, shortTable[454 + i] the sample count, and dataInts[first + 4]
	 * the offset in resource "s". The samples are read one after another from there.
	 */
	private static void loadSounds() {
		if (!paused2) {
			initSounds();
		}

		for (int i = 0; i < 3; i++) {
			if (dataBuf[i] == 1) {
				int sound = shortTable[i + 457];
				int num = shortTable[i + 454];
				openResource("s", dataInts[sound + 4]);
				System.gc();
				for (int k = sound; k < sound + num; k++) {
					GameScreen.tickFrame(3, k);
					// Type 0 leaves the slot empty and type 3 becomes a prefetched Player set to
					// the current volume. All other types keep the raw bytes, and playSample
					// builds a player for them each time they play.
					int type = configData[k + 0];
					int size = dataInts[k + 50];
					int nth = shortTable[k + 460];
					try {
						byte[] data = new byte[size];
						readResource(0, size, data);
						try {
							if (type == 0) {
								cacheEntries[nth] = null;
							} else if (type == 3) {
								cacheEntries[nth] = Manager.createPlayer(
										new ByteArrayInputStream(data), getMimeType(type));
								((Player) cacheEntries[nth]).prefetch();
								try {
									((VolumeControl) ((Player) cacheEntries[nth]).getControl("VolumeControl"))
											.setLevel(volume);
								} catch (Exception localException6) {
								}
							} else {
								cacheEntries[nth] = data;
							}
						} catch (Exception localException7) {
						}
					} catch (Exception ex) {
					}
				}
				dataBuf[i] = 2;
			}
		}
	}

	/**
	 * Marks a group as requested once; repeat calls are ignored while it is requested or loaded.
	 * Loading happens now only when boardState[0] is nonzero; otherwise the group stays at 1 until
	 * loadSounds runs.
	 */
	private static void requestSound(int index) {
		if (!paused2) {
			initSounds();
		}
		if (dataBuf[index] > 0) {
			return;
		}
		dataBuf[index] = 1;
		// boardState is the options record saved as "ropt"; byte 0 gates all sound.
		if (boardState[0] != 0) {
			loadSounds();
		}
	}

	/**
	 * Stops a group, closes and clears its player-type slots so their memory can be reclaimed, and
	 * sets the group back to not requested.
	 */
	private static void releaseSound(int index) {
		if (!paused2) {
			return;
		}

		stopSound(index);
		if (dataBuf[index] == 2) {
			int sound = shortTable[index + 457];
			int num = shortTable[index + 454];
			for (int k = sound; k < sound + num; k++) {
				int type;
				if (((type = configData[k + 0]) == 1)
						|| (type == 4)
						|| (type == 3)
						|| (type == 9)
						|| (type == 16)
						|| (type == 15)) {
					int nth = shortTable[k + 460];
					try {
						if ((cacheEntries[nth] instanceof Player)) {
							((Player) cacheEntries[nth]).close();
						}
						cacheEntries[nth] = null;
					} catch (Exception localException) {
					}
				}
			}
		}
		dataBuf[index] = 0;
	}

	/**
	 * delay works as a priority for every type except 3. While frameTick is below frameTick2, a
	 * sample with a lower value than the one playing is dropped. Example: a priority 5 sound with
	 * a 500 ms window blocks priority 3 sounds for 500 ms, but not another priority 5. Type 3
	 * players bypass this because each has its own prefetched Player.
	 */
	private static void playSample(int sample, int delay, int data) {
		int type = configData[sample + 0];
		if ((boardState[0] == 0) || (type == 0)) {
			return;
		}
		if ((type != 3) && (delay < frameCounter2) && (frameTick < frameTick2)) {
			return;
		}
		if (type != 3) {
			frameTick2 = frameTick + dataInts[sample + 27];
			frameCounter2 = delay;
		}
		int nth = shortTable[sample + 460];
		if ((type == 1) || (type == 4) || (type == 3) || (type == 9) || (type == 16) || (type == 15)) {
			try {
				if ((cacheEntries[nth] instanceof Player)) {
					((Player) cacheEntries[nth]).setMediaTime(0L);
					((Player) cacheEntries[nth]).start();
					return;
				}
				// Raw-byte samples share one player, so starting one closes the previous one.
				if (currentPlayer != null) {
					currentPlayer.close();
				}

				currentPlayer = Manager.createPlayer(
						new ByteArrayInputStream((byte[]) cacheEntries[nth]), getMimeType(type));

				// Volume is set after realize because MMAPI controls are unavailable on an
				// unrealized player.
				currentPlayer.realize();
				try {
					((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(volume);
				} catch (Exception localException1) {
				}
				currentPlayer.prefetch();
				currentPlayer.setMediaTime(0L);
				currentPlayer.start();
				return;
			} catch (Exception localException2) {
			}
		}
	}

	private static void stopSound(int index) {
		if (dataBuf[index] == 2) {
			int sound = shortTable[index + 457];
			int num = shortTable[index + 454];
			for (int k = sound; k < sound + num; k++) {
				int nth = shortTable[k + 460];
				int type = configData[k + 0];
				if ((boardState[0] != 0)
						&& ((type == 1)
								|| (type == 4)
								|| (type == 3)
								|| (type == 9)
								|| (type == 16) || (type == 15))) {
					if (type != 3) {
						// Ends any priority window so the next sample is not blocked.
						frameTick2 = -2147483647;
					}
					try {
						if ((cacheEntries[nth] instanceof Player)) {
							((Player) cacheEntries[nth]).stop();
						} else if (currentPlayer != null) {
							currentPlayer.close();
						}
					} catch (Exception localException) {
					}
				}
			}
		}
	}

	private static void stopAllSounds() {
		if (paused2) {
			for (int k = 0; k < 3; k++) {
				stopSound(k);
			}
		}
	}

	/**
	 * Case flags apply first; the font is set only when the graphics, frame or font number
	 * changes. Shadow and outline copies are drawn in fillColor at one-pixel offsets: shadow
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
		if (screenGraphics != newG || lastAction != frameNumber || lastKey != newFont) {
			screenGraphics = newG;
			lastAction = frameNumber;
			lastKey = newFont;
			newG.setFont(getFont(newFont));
		}
		int p = graphics.getColor();

		graphics.setColor(fillColor);

		if ((fontAndStyle & LETTER_SHADOW) != 0) {
			graphics.drawString(s, x - 1, y + 1, anchor);
		}
		if ((fontAndStyle & LETTER_OUTLINE) != 0) {
			graphics.drawString(s, x - 1, y, anchor);
			graphics.drawString(s, x, y - 1, anchor);
			graphics.drawString(s, x + 1, y, anchor);
			graphics.drawString(s, x, y + 1, anchor);
		}
		graphics.setColor(p);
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
				return boldFont;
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
				return boldFont.getHeight();
			case 2:
				return largeFont.getHeight();
			case 16:
				return defaultFont.getHeight();
		}

		return -1;
	}

	private static void setClipRect(int x2, int y2, int w2, int h2) {
		clipX2 = x2;
		clipY = y2;
		clipWidth2 = w2;
		clipHeight = h2;

		graphics.setClip(clipX2, clipY, clipWidth2, clipHeight);
	}

	// Timer Events
	private static void resetTimer() {
		// Clearing level and the history makes the first updateTimer produce an average of 0, so
		// stale readings do not skew the new run.
		frameNumber = 0;
		level = 0;
		frameDelta2 = 0;
		currentTime = 0;
		gameOver = false;
		frameTick = (int) System.currentTimeMillis() - timerStartTime;

		for (int i = 0; i < 4; i++)
			gradientColors[i] = 0;

		arrowsAlwaysVisible = true;
		blinkTime = 0;
	}

	private static void updateTimer() {
		frameNumber++;

		previousFrameTick = frameTick;
		timerLastUpdate = (int) System.currentTimeMillis() - timerStartTime;
		int delta = timerLastUpdate - previousFrameTick;

		// keep the last four update times to average the frame length
		for (int i = 0; i < 3; i++) {
			gradientColors[i] = gradientColors[(1 + i)];
		}
		gradientColors[3] = timerLastUpdate;

		if (level < 4) {
			level += 1;
		}

		if (level > 1) {
			// Average of the recorded gaps: readings 100, 130, 160, 190 with level 4 give (190 -
			// 100) / 3 = 30.
			averageFrame = ((timerLastUpdate - gradientColors[(4 - level)]) / (level - 1));
		} else {
			averageFrame = 0;
		}

		// advance by the average frame and ease a quarter of the way toward the real time
		frameDelta2 = frameTick;
		frameTick += averageFrame;
		// Example: frameTick 150 plus 30 is 180; with the real time at 190 it adds (190 - 180) >>
		// 2 = 2, giving 182 and frameDelta2 32.
		frameTick += (timerLastUpdate - frameTick >> 2);
		frameDelta2 = frameTick - frameDelta2;
		// Gaps beyond one second, such as after the app was hidden, count as a 10 ms step so game
		// time does not jump.
		if ((delta < -1000) || (delta > 1000)) {
			frameDelta2 = 10;
		}

		if (frameDelta2 < 0) {
			frameDelta2 = 0;
		}

		if (inGame) {
			currentTime += frameDelta2;
		}

		// Toggles the blink flag every 300 ms of smoothed time.
		if (frameTick - blinkTime > 300) {
			arrowsAlwaysVisible = (!arrowsAlwaysVisible);
			blinkTime = frameTick;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", boardState);
	}

	/**
	 * Called inside long loading loops. Once initFailed is true it advances the timer and calls
	 * pauseAndSync at most once per 100 ms; lastIdleTime is reset when frameTick has gone back
	 * below it after a timer reset.
	 */
	private static void tickFrame(int profilePoint, int index) {
		if (!initFailed) {
			return;
		}

		updateTimer();

		if (lastIdleTime > frameTick) {
			lastIdleTime = 0;
		}

		if (frameTick - lastIdleTime > 100) {
			pauseAndSync();
			lastIdleTime = frameTick;
		}
	}

	public final void hideNotify() {
		if ((inSplash) && (!demoMode)) {
			// Feeds a synthetic key press; subtracting 50 cancels the offset keyPressed adds, so
			// the recorded code is shortTable[17].
			instance.keyPressed(shortTable[17] - 50);
		}
		stopAllSounds();
		if (inGame) {
			resetState();
		}
		paused = true;
	}

	public final void showNotify() {
		// Clears queued events and held flags so keys released while hidden do not stay down.
		resetKeys();
		inBattle = true;
		if ((inSplash) && (!demoMode)) {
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
		} catch (Exception localException) {
		}
		try {
			if (db != null) {
				db.closeRecordStore();
			}
		} catch (Exception localException1) {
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
		} catch (Exception localException1) {
		}

		return success;
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception localException) {
		}
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception localException) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String type, long offset) {
		try {
			tickFrame(4, (int) offset);

			closeResource();
			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(
					"/" + type));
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
		int k;
		// read may return fewer bytes than requested, so the loop continues until length bytes
		// have arrived.
		while (length > 0) {
			k = dataStream.read(bytes, offset, length);
			offset += k;
			length -= k;
		}
	}

	private static byte[] loadBytes(int number, int offset, int length, byte[] data) {
		int fileLength = length;
		data = new byte[fileLength];

		try {
			openResource("b" + number, offset);
			readResource(0, fileLength, data);
			closeResource();
		} catch (IOException error) {
		}
		return data;
	}

	private static int[] loadIntArray(int number, int offset, int length, int[] data) {
		int fileLength = length;
		data = new int[length >> 2];
		byte[] bytes = loadBytes(number, offset, length, null);

		// Big-endian 4-byte values: bytes 00 00 01 02 give 258. A trailing partial group is not
		// allowed, so length should be a multiple of 4.
		for (int i = 0; i < fileLength; i += 4)
			data[(i >> 2)] = ((bytes[i] & 255) << 24 | (bytes[(i + 1)] & 255) << 16
					| (bytes[(i + 2)] & 255) << 8 | bytes[(i + 3)] & 255);

		return data;
	}

	private static short[] loadShortArray(int number, int offset, int length, short[] data) {
		int fileLength = length;
		data = new short[length >> 1];
		byte[] bytes = loadBytes(number, offset, length, null);

		for (int i = 0; i < fileLength; i += 2) {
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
			} catch (Exception localException) {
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
		} catch (Exception localException) {
		}
	}

	private static void resetKeys() {
		activeKeyCount = 0;
		for (int k = 0; k < VARCOUNT; k++) {
			flags[k] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Stores the time of the last key press in levelIndex, for idle timing elsewhere.
		levelIndex = (int) System.currentTimeMillis();
		synchronized (keyLock) {
			keyLock.notifyAll();

			// Codes from -50 to 60 are accepted and shifted to 0..110. Example: -1 becomes index
			// 49.
			if (keyCode + 50 >= VARCOUNT / 1 || keyCode < -50) {
				return;
			}
		}

		frameReady = true;
		// activeKeys has 20 entries, so the queue and all held flags are cleared when 19 events
		// are pending.
		if (activeKeyCount >= 19) {
			resetKeys();
		}
		keyCode += 50;
		activeKeys[activeKeyCount] = keyCode;
		achievedFlags[activeKeyCount] = true;
		activeKeyCount += 1;

	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= VARCOUNT / 1 || keyCode < -50) {
			return;
		}

		frameReady = true;
		if (activeKeyCount >= 19) {
			resetKeys();
		}
		keyCode += 50;
		activeKeys[activeKeyCount] = keyCode;
		achievedFlags[activeKeyCount] = false;
		activeKeyCount += 1;

	}

	private static boolean isKeyDown(int key) {
		// A value under 65536 is a single flag index. A larger value packs a count in the high 16
		// bits and a start index into shortTable in the low 16 bits. Example: (2 << 16) | 100 is
		// true if the flag for shortTable[100] or shortTable[101] is set.
		if (key < 65536) {
			if (key < VARCOUNT) {
				return flags[key];
			}
		} else {
			// high half holds the count of key codes listed in shortTable from the low half
			for (int i = 0; i < key >> 16; i++) {
				int var;
				if (((var = shortTable[((key & 0xFFFF) + i)]) < VARCOUNT)
						&& flags[var]) {
					return true;
				}
			}
		}
		return false;
	}
}
