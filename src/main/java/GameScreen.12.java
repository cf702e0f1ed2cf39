/*
 * Draws the stage board, the card-selection screen and the sliding-card animation, and handles a
 * few menu commands. All state is static and shared: `levelTable` and `saveData` are read with the
 * same menu/label index arithmetic in drawing and in command handling. `tick` drives blinking,
 * with a 500-unit phase toggling visibility. `drawScreen` always branches on the screen id at
 * `screenStack[stackTop]`. `handleCommand2` with command 5 tallies saved results, resets the
 * level, fills the `objPos` record table and lays out a text box from the tallied score.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] valueTable;
	private static int mode;
	private static byte[] iendTag = "IEND".getBytes();
	private static int lineHeight;
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int bgColor;
	private static int phase;
	private static int tick;
	private static int frameCount;
	/**
	 * Subtracted from `stopPSTimer` on each `drawStageBoard` call, so it is the elapsed time per
	 * frame in the same units as `tick`.
	 */
	private static int diff;
	private static int timer;
	// per stage and label results: 0 = none, 1 = ghost, 2 = cleared
	private static byte[] saveData;
	private static short[] imgPos;
	/**
	 * Text table indexed by number; for example 75 is the value caption and 33 + 2n / 34 + 2n are
	 * the two lines describing card n.
	 */
	private static String[] obj = new String[281];
	private static boolean[] flags = new boolean[111];
	private static Graphics g;
	private static boolean isActive;
	/**
	 * Screen ids; the entry at `stackTop` decides what `drawScreen` paints and whether it paints
	 * at all.
	 */
	private static int[] screenStack = new int[9];
	private static int[] nav = new int[30];
	private static int stackTop;
	private static int navIndex;
	private static int aboutIndex;
	private static int titleIndex;
	private static int levelState;
	private static int magic;
	private static int scrollPos;
	private static int scrollTarget;
	private static int nextLevelTicker;
	private static int actIndex;
	private static int mapStart;
	private static boolean[] needDraw;
	private static int[] objPos;
	private static int pendingCmd;
	private static int[] levelTable;
	private static int currentMenu;
	private static int currentLabelNo;
	private static int nextLabel;
	private static int nextStopP;
	private static int nextStopS;
	private static int stopPSTimer;
	private static boolean isPlaying;
	private static int selectedCard;
	private static int slideStart;
	private static int count;
	private static int ghostCount;

	private static void drawStageBoard() {

		// draw Stage
		int nextLabelY = 4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0));
		// `levelTable` holds 108 ints per menu and 18 per label. Offset 1 is the number of frames
		// to draw, and each item owns three ints starting at offset 3.
		int count = levelTable[currentMenu * 108 + currentLabelNo * 18 + 1];
		int line_w = 20;
		for (int i = 0; i < count; i++) {
			line_w += getFrameWidth(i + 27);
		}
		// Leftover width out of 226 is split into equal gaps. For example, three frames 30 wide
		// give `line_w` 110, `val` (226-110)/6 = 19 and `tmpW` 19*4+110 = 186, so the row starts
		// at x = 120-93 = 27.
		int val = (226 - line_w) / 6;
		int tmpW = val * (count + 1) + line_w;
		// True for `tick` 0..499 and false for 500..999, so the end sprites blink.
		boolean showPort = (tick / 500 & 1) == 0;
		int sX = 0;

		if (showPort)
			drawSprite(51, 120 - (tmpW >> 1), nextLabelY, 17, 4);

		int x = 0 + (val + 10);
		int cardX = 0;
		// The temporary override (`nextStopP`, `nextStopS`) shows only while `stopPSTimer` is
		// positive. When it runs out, `nextStopS` falls back to 0.
		if (stopPSTimer > 0 && (stopPSTimer -= diff) <= 0) {
			nextStopS = 0;
		}

		for (int i = 0; i < count; i++) {
			if (i == nextLabel) {
				g.setColor(0xffffff);
				g.drawRect(120 - (tmpW >> 1) + x - (val >> 1), nextLabelY - 2, val, 24);
			}
			drawSprite(i + 27, 120 - (tmpW >> 1) + x, nextLabelY, 17, 0);

			if (i != nextLabel) {
				if (i == nextStopP && stopPSTimer > 0 && (tick / 500 & 1) == 0) {
					drawSprite(39 + nextStopS, 120 - (tmpW >> 1) + x, nextLabelY + 20 + 5, 17, 0);
				} else {
					// `saveData` skips 4 leading bytes, then holds 30 bytes per menu and 5 per
					// label. The stored result 0..2 picks sprite 39..41.
					drawSprite(39 + saveData[4 + currentMenu * 6 * 5 + currentLabelNo * 5 + i], 120 - (tmpW >> 1) + x, nextLabelY + 20 + 5, 17, 0);
				}
			} else {
				// The selected item gets no small result sprite. Its x is kept so the larger
				// result sprite (42 + result) can be drawn one row below after the loop.
				cardX = 120 - (tmpW >> 1) + x;
			}
			x += getFrameWidth(i + 27) + val;
		}
		if (showPort)
			drawSprite(51, 120 - (tmpW >> 1) + x, nextLabelY, 17, 0);

		nextLabelY += 25;

		if (nextLabel == nextStopP && stopPSTimer > 0 && (tick / 500 & 1) == 0) {
			drawSprite(42 + nextStopS, cardX, nextLabelY, 17, 0);
		} else {
			drawSprite(42 + saveData[4 + currentMenu * 6 * 5 + currentLabelNo * 5 + nextLabel], cardX, nextLabelY, 17, 0);
		}

		// The value line is skipped only for label 0 of menu 0.
		if (currentMenu != 0 || currentLabelNo != 0) {
			nextLabelY += 27 + getFontHeight(1024) * 3 / 2;
			String str_card = "" + getCard(currentMenu, currentLabelNo, nextLabel);
			int strWidth = 0;
			strWidth += measureText(str_card);
			drawText(0, obj[75], 120, nextLabelY - 1, 33);

			// mark the value when it exceeds the stage's target
			if (getCard(currentMenu, currentLabelNo, nextLabel) > levelTable[currentMenu * 108 + currentLabelNo * 18 + 3 + nextLabel * 3 + 2]) {
				// Widening by 25 keeps marker and text centred on x = 120: the marker sits at the
				// left edge of the widened block and the text is placed from its right edge.
				strWidth += 25;
				drawSprite(45, 120 - (strWidth >> 1), nextLabelY + 4, 20, 0);
			}
			drawPlainText(str_card, 120 + (strWidth >> 1), nextLabelY, 24);
		}

		drawTitleAndFooter(5, 6);
	}

	private static void handleCommand2(int cmd) {
		if (cmd == 5) {
			count = 0;
			ghostCount = 0;
			// Counts every stored result over 3 menus, 6 labels and 5 items: value 1 adds to
			// `ghostCount`, value 2 to `count`, and 0 to neither.
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 6; j++) {
					for (int k = 0; k < 5; k++) {
						byte v = saveData[4 + i * 6 * 5 + j * 5 + k];
						if (v == 1)
							++ghostCount;
						else if (v == 2)
							++count;
					}
				}
			actIndex = 0;
			initLevel();
			mapStart = 0;
			nextLevelTicker = 0;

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

			// Clears every pending redraw flag so that only entry 10 stays set.
			for (int r = 0; r < needDraw.length; r++)
				needDraw[r] = false;
			needDraw[10] = true;

			// Cleared results count double when choosing the text: 4 cleared and 3 ghost give 11
			// for `getTimeLevel`, and its result offsets from text 76. The box begins 2 pixels
			// below the board top and extends toward the bottom minus one font-0 line.
			layoutBox(0, obj[76 + getTimeLevel((count << 1) + ghostCount)], 7, 4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)) + 2, 226,
					319 - getFontHeight(0) - (4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0))) + 2, 0, 0, 8, true);

			// The sample is started only when nothing is playing.
			if (!isPlaying) {
				playSample(1, 128, 1);
				return;
			}
		} else if (cmd == 17) {
			message(96);
		} else if (cmd == 16) {
			message(95);
		} else if (cmd >= 19 && cmd <= 21) {
			// Commands 19, 20 and 21 map to messages 92, 93 and 94.
			message(92 + (cmd - 19));
		}
	}

	private static void drawScreen() {

		// Screen 5 draws nothing, and screen 18 draws only once `pendingCmd` is 99.
		if (screenStack[stackTop] == 5) {
			return;
		} else if (screenStack[stackTop] == 18 && pendingCmd != 99)
			return;
		drawGradientRect(0, 0, 240, 320, 0x32b8ff, 0xb9e7ff, 32);

		// Card selection: three slots at x 34, 93 and 152 (step 59). A card the player lacks is
		// drawn with frame 68, and the confirm footer is hidden when the selected card is missing.
		if (screenStack[stackTop] == 6) {
			boolean canPlay = hasCard(selectedCard);
			g.setColor(0xffffff);
			bgColor = 0;

			drawText(1024, obj[titleIndex], 120, 4, 17);

			g.setColor(canPlay ? 0xffcc00 : 0x666666);

			bgColor = 0;
			int k = (tick / 500 & 1) == 0 ? 1 : 0;
			int curTime = 0;
			int val = 34;
			int val2 = 0;
			int y = -15 + (4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)) - -15 >> 1);

			// Each blinking arrow appears only if a card exists on that side of the selection, 0
			// on the left and 2 on the right.
			if (k != 0 && selectedCard > 0)
				drawSprite(51, 30, y + 19, 10, 4);
			for (int i = 0; i < 3; i++) {
				boolean gotCard = hasCard(i);
				int frame = i + 65;
				if (!gotCard) {
					frame = 68;
				}
				drawSprite(frame, val, y, 20, 0);
				if (i == selectedCard)
					drawSprite(69, val + 27, y + 19, 3, 0);

				val += 59;
			}

			if (k != 0 && selectedCard < 2)
				drawSprite(51, val, y + 19, 6, 0);

			drawText(1024, "" + (selectedCard + 1) + ". " + obj[33 + (selectedCard << 1)], 120, 4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)), 17);
			drawText(1024, obj[34 + (selectedCard << 1)], 120, 4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)) + getFontHeight(1024), 17);

			drawTitleAndFooter(canPlay ? 5 : -1, 6);
		}

		if (screenStack[stackTop] >= 7 && screenStack[stackTop] <= 9 || screenStack[stackTop] == 10) {
			int tmpX = 93;
			int y = -15 + (4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)) - -15 >> 1);
			// Parsed as screen 7, or screen 9 with `slideStart` set. The card moves linearly over
			// 250 `tick` units from its slot to x = 93. For card 2 at r = 125: 125*93/250 +
			// 152*125/250 = 46 + 76 = 122.
			if (screenStack[stackTop] == 7 || screenStack[stackTop] == 9 && slideStart != -1) {
				// slide the selected card from its slot to the center
				int tempX = 34 + selectedCard * 59;
				int r = tick - slideStart;
				if (r > 250)
					r = 250;
				tmpX = r * 93 / 250 + tempX * (250 - r) / 250;
			}
			drawSprite(65 + selectedCard, tmpX, y, 20, 0);
		}

		// Screen 0 shows sprite 54 instead of the text title; other screens show `obj[titleIndex]`
		// unless it is -1.
		if (screenStack[stackTop] == 0 && !isActive) {
			drawSprite(54, 120, 24, 17, 0);
		} else if (titleIndex != -1 && !isActive) {
			bgColor = 0;
			g.setColor(0xffffff);
			drawText(1024, obj[titleIndex], 120, 4, 17);
		}

		if (screenStack[stackTop] == 0 || screenStack[stackTop] == 6 || screenStack[stackTop] == 10 ||
				screenStack[stackTop] >= 7 && screenStack[stackTop] <= 8) {
			drawSprite(9, 1, 320 - getFontHeight(1024), 36, 0);
		}

		// While `isActive` is set, the side markers below are not drawn.
		if (isActive) return;

		// Markers are drawn at both screen edges beside row `magic`, but only when that row lies
		// below the board top and the current nav entry is not 6.
		if (nav[navIndex] != 6 && 4 + (aboutIndex != 1 ? 84 : 8 + getFontHeight(0)) < magic + getFontHeight(1024)) {
			drawSprite(25, 7, magic + (getFontHeight(1024) >> 1), 6, 0);
			drawSprite(25, 233, magic + (getFontHeight(1024) >> 1), 10, 4);
		}
	}

}
