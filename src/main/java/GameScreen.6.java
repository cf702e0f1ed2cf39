/*
 * Text layout, menu widgets and tile-map drawing for a 240x320 canvas, with all state held in
 * static fields. setText wraps a string into the shared line arrays, layoutBox fits a box around
 * the result, and drawLines with moveCursor show and page through it. loadMap reads a grid whose
 * cells hold tile ids or object references, sets the map's screen offsets and per-animation
 * timers, and picks a frame set via setLevel2. drawMap then draws the visible cells around a
 * camera, turning tile ids into frames through getTileFrame and the tick counter colorBits. Number
 * strings are drawn as digit sprites by drawNumberText, using widths from measureText.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so the layout, map and timers are one shared set for any instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static String[] stringTable = new String[281];
    /**
     * Tick counter that getTileFrame, drawMap and the animation timers read as the current time.
     */
    private static int colorBits;

    private static int activeMode;

    /**
     * Number of pages the last setText layout needs, rounded up.
     */
    private static int itemTotal2;
    /**
     * Per wrapped line: the text, or the label part of a label/value line; setText clears all 250
     * slots before each layout.
     */
    private static String[] lineLabels = new String[250];
    private static String[] lineValues = new String[250];
    /**
     * Per-line alignment style, or -65535 for a label/value line whose value sits in lineValues.
     */
    private static int[] lineStyles = new int[250];
    /**
     * Index of the first line on the last page (lines minus lines per page); negative when
     * everything fits on one page with room left.
     */
    private static int armorIndex;
    /**
     * Lines per page, never below 1.
     */
    private static int bonusTimer;
    /**
     * Count of wrapped lines produced by setText.
     */
    private static int equipShield;
    /**
     * Widest wrapped line seen; setText only raises it, and layoutBox resets it to 0 first.
     */
    private static int maxLineWidth;
    /**
     * Holds the wrap width, not a height; setText sets it and drawLines uses it to offset centered
     * and right-aligned lines.
     */
    private static int lineHeight;

    /**
     * False while setText is filling the line arrays, so drawLines draws nothing from a half-built
     * layout.
     */
    private static boolean confirmed;

    /**
     * Outer box from layoutBox: boxX is its left edge, boxWidth its top edge, pageIndex its width
     * and boxHeight its height.
     */
    private static int boxX;
    private static int boxWidth;
    private static int pageIndex;
    private static int boxHeight;

    /**
     * Top-left point where layoutBox places the text lines, x then y.
     */
    private static int fadeAlpha;
    private static int fadeTarget;

    /**
     * Tile records of four shorts each, read as first frame id, frame count in the low byte, and
     * ticks per frame.
     */
    private static short[] fontWidths;

    private static Random random;

    /**
     * Index of the first line on the visible page; moveCursor moves it by whole pages.
     */
    private static int eventIndex;

    private static int mapId;
    private static String currentName;
    private static int msgY;
    private static int msgColor;

    private static boolean alphaMode;
    private static int rowBytes;
    private static int frameWidth;
    private static int frameDelta;
    private static int bitDepth;
    private static int pixelOffset;
    private static int[] palette;

    private static Graphics screenGraphics = null;
    private static Graphics graphics;
    private static int clipWidth2;
    private static boolean paused = false;
    private static boolean exitRequested2;
    private static byte[] chunkBuffer = new byte[4096];
    private static int scrollOffset;
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int volume = 100;
    private static int fillColor;

    private static int lastKey = -1;
    private static int lastAction = -1;

    private static int[] angleTable = new int[465];

    private static boolean inMenu;
    private static boolean inGame;

    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_LARGE);

    /**
     * Slot 2 holds a level from 0 to 64 in steps of 8, and slot 0 is 1 whenever that level is
     * nonzero (see adjustOption).
     */
    private static byte[] boardState;
    private static short[] shortTable;
    private static int[] dataInts;

    private static int colorIndex;

    private static int animPhase;
    private static int mapHeight;

    /**
     * Cells in row-major order, then pairs of animation id and duration, with the map width and
     * height in the last two shorts.
     */
    private static short[] collisionMap;
    /**
     * Per animation code 0..31: start tick in animBase and length in ticks in animDuration.
     */
    private static int[] animBase;
    private static int[] animDuration;
    private static int clipHeightInv;

    /**
     * Ten ints per object; drawMap needs slot 3 to equal 256, reads slot 5 as a tile record index
     * and slot 6 as a mode in the top byte with a start tick in the low 24 bits.
     */
    private static int[] objectTable;

    private static int clipLeft;
    private static int clipWidth;
    private static int animLoops;
    private static int bottomBarY;
    private static int animIndex;
    private static int mapWidth;

    /**
     * Map index currently loaded into collisionMap, -1 when none.
     */
    private static int lastBg;

    private static int[] levelTable;
    private static int clipTop;
    private static int worldIndex;

    private static int clipRight;
    private static int bottomBarHeight;
    private static int stageIndex;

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
    private static void drawProgressBar(int x, int y, int width, int height, int value) {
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
            mapId = fontId;
            currentName = text;
            msgY = maxWidth;
            msgColor = height;
        }
        // frameOffset is the scan position, frameTimer the index just before the current line's
        // start, lastSpace the last space in the line, and state its style; 17, 20 and 24 match
        // Graphics TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
        int frameOffset = 0;
        int frameTimer = -1;
        int lastSpace = -1;
        int state = 17;
        // Old lines are dropped before gc so their strings can be freed; the text must wrap into
        // at most 250 lines, the capacity of the arrays.
        for (int i = 0; i < 250; i++) {
            lineLabels[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        lineHeight = maxWidth;
        // Lines per page come from the available height and never fall below 1, so paging always
        // moves.
        bonusTimer = height / getFontHeight(fontId);
        if (bonusTimer < 1) {
            bonusTimer = 1;
        }
        equipShield = 0;
        // labelText and action record a label/value split: action is the position of the char 21
        // that split the line, or -1 when there is none.
        String labelText = null;
        int action = -1;
        int slot = 0;
        // Start time for the 250 ms check below; only differences are used, and these stay correct
        // across int wraparound.
        int random2 = (int) System.currentTimeMillis();
        confirmed = false;
        while (frameOffset < text.length()) {
            // Unless inMenu and inGame are both set, a long layout calls pauseAndSync about every
            // 250 ms, with exitRequested2 raised until the layout ends.
            if (!inMenu || (!inGame && inMenu)) {
                boolean doBreak = ((int) (System.currentTimeMillis() - random2)) > 250;
                if (doBreak) {
                    exitRequested2 = true;
                    pauseAndSync();
                    random2 = (int) System.currentTimeMillis();
                }
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int frameCounter = frameOffset;
            int pendingState = -1;
            char nextChar = text.charAt(frameOffset);
            // A newline leaves breakLine true with frameCounter on the newline, so the line ends
            // before it and the newline is skipped.
            if (nextChar != '\n') {
                // Chars 20, 22 and 21 request a style; at a line start it applies at once, and
                // inside a line it ends the line and applies to the next one.
                if (nextChar == 20) {
                    pendingState = 20;
                } else if (nextChar == 22) {
                    pendingState = 17;
                } else if (nextChar == 21) {
                    // Inside a left-aligned line, the first char 21 splits it into label and value
                    // and then counts as a space, so it can also serve as a break point.
                    if (state == 20 && action < 0) {
                        labelText = text.substring(frameTimer + 1, frameOffset);
                        action = frameOffset;
                        breakLine = false;
                        nextChar = ' ';
                    } else {
                        pendingState = 24;
                    }
                } else {
                    // slot becomes 1 once the line holds an ordinary character; after that, style
                    // chars break the line instead of restyling it.
                    slot = 1;
                    breakLine = false;
                }
            }
            // Leading style char: change the style and move the line start past it, so it is not
            // part of the text.
            if (slot == 0 && pendingState != -1) {
                state = pendingState;
                breakLine = false;
                pendingState = -1;
                frameTimer++;
            } else if (breakLine == false && getTextWidth(fontId, text.substring(frameTimer + 1, frameOffset + 1)) >= lineHeight) {
                breakLine = true;
                // Overflow after a split emits the label as its own line, and the value continues
                // as right-aligned lines.
                if (action >= 0) {
                    frameCounter = action;
                    action = -1;
                    pendingState = 24;
                } else if (lastSpace != -1) {
                    frameCounter = lastSpace;
                } else {
                    // No space to break at: the line keeps chars up to two before the overflowing
                    // one, and the next line starts at the char just before it.
                    frameCounter = frameOffset - 1;
                    splitWord = true;
                }
            }
            if (nextChar == ' ') {
                lastSpace = frameOffset;
            }
            // The last character closes the final line, with frameCounter at the text length so
            // that character is included.
            if (breakLine == false && frameOffset == text.length() - 1) {
                breakLine = true;
                frameCounter = text.length();
            }
            if (breakLine) {
                // A pending split yields one label/value line marked -65535; the value runs from
                // just after the char 21 to the break.
                if (action >= 0) {
                    lineLabels[equipShield] = labelText;
                    lineValues[equipShield] = text.substring(action + 1, frameCounter);
                    lineStyles[equipShield] = -65535;
                    action = -1;
                } else {
                    lineLabels[equipShield] = text.substring(frameTimer + 1, frameCounter);
                    lineStyles[equipShield] = state;
                }
                // Scanning resumes at the break and the loop increment steps past it; with
                // splitWord, frameTimer is one lower so that char starts the next line.
                frameTimer = frameCounter;
                frameOffset = frameCounter;
                if (splitWord) {
                    frameTimer--;
                }
                equipShield++;
                lastSpace = -1;
                slot = 0;
                // A style carried by the break (split overflow or mid-line style char) takes
                // effect from the next line.
                if (pendingState != -1) {
                    state = pendingState;
                }
                // For label/value lines, only the label counts toward maxLineWidth.
                int retval = getTextWidth(fontId, lineLabels[equipShield - 1]);
                if (retval > maxLineWidth) {
                    maxLineWidth = retval;
                }
            }
            frameOffset++;
        }
        // Page count rounded up: 10 lines at 4 per page gives 3.
        itemTotal2 = 0;
        while ((itemTotal2 * bonusTimer) < equipShield) {
            itemTotal2++;
        }
        // Start of the last page, for example 10 - 4 = 6.
        armorIndex = equipShield - bonusTimer;
        confirmed = true;
        exitRequested2 = false;
        System.gc();
    }

    /**
     * Draws one page starting at line index lines, moving down by the font height per line, and
     * passes each line's style to drawText.
     */
    private static void drawLines(int fontId, int x, int y, int lines) {
        if (!confirmed) {
            return;
        }
        for (int i = lines; i < lines + bonusTimer && i < equipShield; i++) {
            if (i >= 0 && i < 250) {
                int osi = lineStyles[i];
                int indent = x;
                boolean doIndent = false;
                // Label/value line: the label is left-aligned at x, and the value is right-aligned
                // at x plus the wrap width.
                if (osi == -65535) {
                    osi = 20;
                    doIndent = true;
                }
                // The HCENTER bit moves x to the middle of the wrap width and the RIGHT bit to its
                // right edge, matching the anchor given to drawText.
                if ((osi & 1) != 0) {
                    indent = x + (lineHeight >> 1);
                }
                if ((osi & 8) != 0) {
                    indent = x + (lineHeight);
                }
                drawText(fontId, lineLabels[i], indent, y, osi);
                if (doIndent) {
                    drawText(fontId, lineValues[i], indent + (lineHeight), y, 24);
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
        boxWidth = y + padding;
        pageIndex = width - (margin << 1);
        boxHeight = height - (padding << 1);
        fadeAlpha = boxX;
        fadeTarget = boxWidth;
        // Height of the text block; when it is shorter than the inner height, the text origin is
        // centered vertically.
        int availHeight = equipShield * getFontHeight(fontId);
        if (availHeight < boxHeight) {
            fadeTarget += (boxHeight >> 1) - (availHeight >> 1);
        }
        if (alignFlags != 0) {
            // Vertical shrinking applies only when all lines fit on one page.
            if (itemTotal2 == 1) {
                int availHeight2 = (height - (padding << 1)) - availHeight;
                // Bits 4 and 8 shrink the box to the text and keep it centered; 4 alone moves it
                // to the bottom of the area; 8 alone keeps its top.
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxWidth += availHeight2 >> 1;
                    boxHeight -= availHeight2;
                } else if ((alignFlags & 4) != 0) {
                    fadeTarget = (boxWidth = boxWidth + boxHeight - availHeight);
                    boxHeight = availHeight;
                } else if ((alignFlags & 8) != 0) {
                    fadeTarget = boxWidth;
                    boxHeight = availHeight;
                }
            }
            int availWidth = (width - (margin << 1)) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += availWidth >> 1;
                pageIndex -= availWidth;
            } else if ((alignFlags & 1) != 0) {
                boxX += availWidth >> 1;
                pageIndex -= availWidth >> 1;
            } else if ((alignFlags & 2) != 0) {
                pageIndex -= availWidth >> 1;
            }
        }
        // Turn the inner rectangle back into the outer box, including margin and padding.
        boxX -= margin;
        boxWidth -= padding;
        pageIndex += margin << 1;
        boxHeight += padding << 1;
        activeMode = fontId;
        // Start on the first page.
        eventIndex = 0;
    }

    /**
     * Direction 1 moves forward one page and 3 moves back one; at either end it returns false and
     * leaves eventIndex unchanged, and any other direction returns true without moving.
     */
    private static boolean moveCursor(int direction) {
        if (direction == 1) {
            eventIndex += bonusTimer;
            // The last valid page start is armorIndex + bonusTimer - 1; with 10 lines at 4 per
            // page the starts are 0, 4 and 8, and 12 is refused.
            if (eventIndex > (armorIndex + bonusTimer) - 1) {
                eventIndex -= bonusTimer;
                return false;
            }
        } else if (direction == 3) {
            eventIndex -= bonusTimer;
            if (eventIndex < 0) {
                eventIndex += bonusTimer;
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
    private static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int segments) {
        // Band height in 8.8 fixed point: 16 segments give 5120, which is 20 rows, and each band
        // is drawn 21 rows tall so rounding leaves no gaps.
        int stepY = (320 << 8) / segments;
        int boxSize = (stepY >> 8) + 1;
        int from0 = (fromColor >> 16) & 255;
        int from1 = (fromColor >> 8) & 255;
        int from2 = fromColor & 255;
        // Channel spans are scaled to 8.8 fixed point, so the per-band step delta / segments keeps
        // its fraction.
        int delta0 = (((toColor >> 16) & 255) - from0) << 8;
        int delta1 = (((toColor >> 8) & 255) - from1) << 8;
        int delta2 = ((toColor & 255) - from2) << 8;
        int offset0 = from0 << 8;
        int offset1 = from1 << 8;
        int offset2 = from2 << 8;
        int at = 0;
        while (at < 320 << 8) {
            if ((at >> 8) >= 320) {
                break;
            }
            // Integer parts of the channels: red moves from bits 8-15 to 16-23, green is already
            // in 8-15, and blue moves down to 0-7.
            graphics.setColor((offset0 << 8) & 16711680 | offset1 & 65280 | (offset2 >> 8) & 255);
            graphics.fillRect(0, at >> 8, 240, boxSize);
            offset0 += delta0 / segments;
            offset1 += delta1 / segments;
            offset2 += delta2 / segments;
            at += stepY;
        }
    }

    /**
     * Digits use their sprite widths, '/' 12, '*' 13, space 4 and any other char 0; each non-space
     * char except the last overlaps the next by one pixel, so "12" measures the two digit widths
     * minus 1.
     */
    private static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean isSpace = c == ' ';
            if (c >= '0' && c <= '9') {
                width += getFrameWidth(26 + (c - '0'));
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
        int width = measureText(text);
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
                width = getFrameWidth(id);
            } else if (c == ' ') {
                // A space only moves x by 4, which matches measureText, where spaces take no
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

    // Approximate length of the vector (x1, y1) without a square root.
    private static int approxDistance(int x1, int y1) {
        // Computes (441 * min + 1007 * max) / 1024, minus 40 * max / 1024 when max < 16 * min; (3,
        // 4) gives (1323 + 4028 - 160) >> 10 = 5, and (10, 0) gives 9.
        if (x1 < 0) {
            x1 = -x1;
        }
        if (y1 < 0) {
            y1 = -y1;
        }
        int min = Math.min(x1, y1);
        int max = Math.max(x1, y1);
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
                drawText(1024, text, x, y - getFontHeight(1024) / 2, 17);
            }
        }
    }

    /**
     * Nine icons in a 3x3 layout: ids 0-2 the top row, 3 and 4 left and right, 5-7 the bottom row
     * and 8 the center; each sprite shifts 2 pixels toward its side, and its stringTable label is
     * centered on (x, y).
     */
    private static void drawMenuIcon(int iconId, int x, int y) {
        switch (iconId) {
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
        for (int i = 4; i < fontWidths.length; i += 4) {
            if (fontWidths[i] >= 0) {
                fontWidths[i] += adjust;
            }
        }
        fontWidths[188] = 91;
        fontWidths[192] = 92;
    }

    /**
     * The old phase's shift is undone before its frames are unloaded, then the new set is loaded
     * and shifted by its length; phases 1, 2 and 3 use sets 6, 4 and 5, and other values load
     * nothing and shift by 0.
     */
    private static void setLevel2(int level) {
        if (animPhase != level) {
            switch (animPhase) {
                case 1:
                    shiftTileIds(-getTrackLength(animPhase));
                    unloadFrames(6);
                    break;
                case 2:
                    shiftTileIds(-getTrackLength(animPhase));
                    unloadFrames(4);
                    break;
                case 3:
                    shiftTileIds(-getTrackLength(animPhase));
                    unloadFrames(5);
                    break;
            }
            switch (level) {
                case 1:
                    loadFrames(6);
                    break;
                case 2:
                    loadFrames(4);
                    break;
                case 3:
                    loadFrames(5);
                    break;
            }
            shiftTileIds(getTrackLength(level));
            animPhase = level;
        }
    }

    /**
     * Sets each animation's start to now minus its duration, so every window ends at the current
     * tick and later ticks show frame offset 0 in getTileFrame.
     */
    private static void updateAnimBases() {
        for (int j = 0; j < 32; j++) {
            animBase[j] = colorBits - animDuration[j];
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
        if (mapIndex != lastBg) {
            if (lastBg != -1) {
                collisionMap = null;
            }
            lastBg = mapIndex;
            // Three ints per map, starting at offset 228 in dataInts, are passed to
            // loadShortArray.
            int baseOffset = 228 + (lastBg * 3);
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
        animIndex = ((240 - mapWidth * 22) / 2);
        if (animIndex < 0) {
            animIndex = 0;
        }
        // Vertical offset that centers the map in the height left above one line of font 0,
        // clamped to 0.
        animLoops = ((319 - getFontHeight(0)) - (mapHeight * 22)) / 2;
        if (animLoops < 0) {
            animLoops = 0;
        }
        // Screen bounds of the map: clipLeft and bottomBarY are its top and bottom y, clipTop and
        // clipRight its left and right x; the other fields are sizes derived from them.
        clipLeft = animLoops;
        bottomBarY = animLoops + mapHeight * 22;
        clipTop = animIndex;
        clipRight = animIndex + mapWidth * 22;
        bottomBarHeight = 320 - clipLeft;
        clipWidth = bottomBarY - clipLeft;
        clipHeightInv = 240 - clipRight;
        // Worlds 0 and 1 use phases 1 and 3; every other world uses phase 2.
        if (index == -1) {
            setLevel2((worldIndex == 0) ? 1 : ((worldIndex == 1) ? 3 : 2));
        }
        animBase = new int[32];
        animDuration = new int[32];
        // After the cells come (id, duration) pairs in rising id order; ids missing from the list
        // get duration 0, and the scan stops before the width/height trailer.
        for (int k1 = mapWidth * mapHeight, j2 = 0; j2 < 32 && k1 < collisionMap.length - 2; j2++) {
            if (collisionMap[k1] == j2) {
                animDuration[j2] = collisionMap[++k1];
                k1++;
            } else {
                animDuration[j2] = 0;
            }
            animBase[j2] = colorBits - animDuration[j2];
        }

    }

    private static int getTrackLength(int level) {
        // Amount by which setLevel2 shifts tile ids for each phase; 0 for any other phase.
        return (level == 1) ? 314 : ((level == 2) ? 95 : ((level == 3) ? 207 : 0));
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
        int cb;
        int frame = 0;
        if ((cb = fontWidths[(base << 2) + 1] & 255) > 1) {
            // Code 0 loops on the global tick; any other code plays frames 1 to count-1 during its
            // animation window and shows the first frame outside it.
            int code = (tileId & 7936) >> 8;
            int time = colorBits;
            if (code != 0) {
                int dur;
                if (((dur = time - animBase[code])) <= animDuration[code]) {
                    if (((frame = 1 + dur / fontWidths[(base << 2) + 2])) >= cb) {
                        frame = cb - 1;
                    }
                }
            } else {
                frame = time / fontWidths[(base << 2) + 2];
            }

            // With first frame 100, 4 frames and 5 ticks per frame, code 0 at tick 23 gives 4 % 4
            // = 0, so frame 100; a coded tile 7 ticks into its window gives 1 + 7 / 5 = 2, so
            // frame 102.
            return fontWidths[base << 2] + (frame % cb);
        }
        return fontWidths[base << 2];
    }

    /**
     * Map pixel p appears at screen x animIndex + p - offsetX, and likewise for y; offsets must be
     * non-negative for cellX and rowStart to index the grid.
     */
    private static void drawMap(int cameraX, int cameraY) {
        // 11 is half a cell, so the cell whose left edge is cameraX gets its center in the middle
        // of the span from animIndex to 240; beginX is the left edge of the first visible column.
        int offsetX = cameraX - ((240 - animIndex) / 2 - 11);
        int beginX = -(offsetX % 22) + animIndex;
        int cellX = offsetX / 22;
        int offsetY = cameraY - ((320 - animLoops) / 2 - 11);
        int beginY = -(offsetY % 22) + animLoops;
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
                short data = collisionMap[idx];
                // Empty cells (0) are skipped.
                if (data != 0) {
                    if ((data & 32768) != 0) {
                        drawSprite(defaultTile, x, y, 20, 0);
                    }
                    int frame;
                    // Bit 14: the low 13 bits index objectTable, and the object is drawn only when
                    // its slot 3 is 256.
                    if ((data & 16384) != 0) {
                        int objIndex = data & 8191;
                        if (objectTable[objIndex * 10 + 3] == 256) {
                            int tileId = objIndex;
                            int actId = objectTable[tileId * 10 + 5] << 2;
                            int actMode;
                            // Mode 0 shows the record's first frame; other modes count steps of
                            // duration ticks since the object's start tick.
                            if ((actMode = objectTable[tileId * 10 + 6] >> 24) == 0) {
                                frame = fontWidths[actId];
                            } else {
                                int frames = fontWidths[actId + 1] & 255;
                                int duration = fontWidths[actId + 2];
                                int actStep = 0;
                                if (frames > 1) {
                                    actStep = 1 + ((colorBits - (objectTable[tileId * 10 + 6] & 16777215)) / duration);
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
                                    // Mode 5 counts steps down as time passes, never below 0.
                                    actStep = (frames - actStep) + 1;
                                    if (actStep < 0) {
                                        actStep = 0;
                                    }
                                }
                                frame = fontWidths[actId] + actStep;
                            }
                        } else {
                            frame = 0;
                        }
                    } else {
                        // Plain tile: when the id repeats from the previous cell its frame is
                        // reused, which saves a getTileFrame call.
                        int tileId = data & 8191;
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

}
