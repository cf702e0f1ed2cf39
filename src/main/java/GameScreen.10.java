/*
 * A static-state game canvas that paints the play screen and its overlays and handles key input
 * for message boxes. Scenery comes from 7-int records in hitPoints, and particles live in a
 * 1000-slot ring buffer that advances in fixed 30-unit steps. A HUD bar animates changes in
 * barTarget, and message boxes with tiled borders lock out input for a while. tick, currentTime
 * and frameDelta2 drive all animation. initTiles must run before drawGame or drawBackground,
 * because both index particles, hitPoints and dirtyRegions, which releaseTiles sets back to null.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] intTable;
    private static int cursor;
    private static int clipHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static boolean paused = false;
    private static int eventCount;
    private static int currentEvent = 0;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static int fillColor;
    private static Graphics screenGraphics = null;
    private static int itemTotal;
    private static int angle;
    private static int tick;
    private static int currentTime;
    private static int frameDelta2;
    private static short[] shortTable;
    /**
     * Text looked up by numeric id; drawing code skips or waits on an entry that is still null.
     */
    private static String[] stringTable = new String[281];
    private static boolean[] achievedFlags = new boolean[20];
    private static Graphics graphics;
    private static boolean showMenuBox;
    private static boolean drawingGame;
    private static int camTarget;
    private static int camRange;
    private static int playerX;
    private static int playerY;
    private static int sliderX;
    private static int sliderY;
    private static int gridRows;
    private static int listRows;
    private static int armorIndex;
    private static int boxX;
    private static int pageIndex;
    private static int boxWidth;
    private static int boxHeight;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int activeMode;
    private static int eventIndex;
    private static int[] sinTable;
    private static int animPhase;
    private static int[] playerState;
    private static int baseScore;
    private static int bonusPoints;
    private static int scrollOffset;
    /**
     * Bar fill value on a 0..17000 scale, mapped by drawHud onto 116 pixels.
     */
    private static int barTarget;
    private static boolean italicText;
    private static int inputFlags;
    private static int[] particles;
    /**
     * Next particle slot to overwrite, always kept in 0..999 so that slot * 6 stays inside the
     * 6000-int array.
     */
    private static int cacheSize;
    private static int animOffset;
    /**
     * Leftover frame time, under 30 after each drawGame, carried into the next frame's fixed
     * steps.
     */
    private static int animAccum;
    private static boolean[] dirtyRegions;
    /**
     * Scenery records of 7 ints: sprite id, start and end of the visible range, kind, x, y, and a
     * flag that shows the record in phase 0.
     */
    private static int[] hitPoints;
    private static int barPrev;
    private static int barVelocity;
    private static int tapBarTimer;
    private static int bonusValue;
    private static boolean bonusVisible;
    private static boolean dead;
    private static int debugLine;
    private static int debugLevel;
    private static int debugCount;
    private static int sparkleFrame;
    private static int errorLogCount;
    private static boolean autoSave;
    private static boolean dodged;
    private static byte loadCount;
    private static boolean stepping;
    private static int comboCount;
    private static int screenId;
    private static int blockChance;
    private static boolean exitRequested;
    private static boolean boardChanged;
    private static int worldIndex;
    private static int stageIndex;
    private static boolean badgeOneEarned;
    private static int bonusCount;
    private static int diamondCount;

    /**
     * Keeps scrollOffset in 0..92159 and handles any multiple of the period, e.g. -100 becomes
     * 92060 and 92200 becomes 40.
     */
    private static void wrapScroll() {
        while (scrollOffset < 0) {
            scrollOffset += 92160;
        }
        while (scrollOffset >= 92160) {
            scrollOffset -= 92160;
        }
    }

    /**
     * Returns the index of the last threshold not above p1; thresholds ascend, so later matches
     * win, e.g. 50 gives 3 and any value below 8 gives 0. badgeOneEarned forces the top tier 7.
     */
    private static int speedTier(int p1) {
        if (badgeOneEarned) {
            return 7;
        }
        int[] thresholds = { 0, 8, 16, 40, 64, 85, 105, 130 };
        int t = 0;
        for (int i = 0; i < 8; i++) {
            if (p1 >= thresholds[i])
                t = i;
        }
        return t;
    }

    // Particles take 6 ints each: x, y (fixed point << 10), dx, dy, start tick, lifetime.
    private static void initTiles() {
        // -1 in the start-tick slot marks a particle as unused; both particle loops in drawGame
        // skip such slots.
        particles = new int[6000];
        for (int i = 0; i < 6000; i++)
            particles[i] = -1;
        cacheSize = 0;
        hitPoints = new int[147];
        // 147 ints make 21 records of 7, and each record gets one flag so its burst of particles
        // plays only once.
        dirtyRegions = new boolean[hitPoints.length / 7];
    }

    private static void releaseTiles() {
        particles = null;
        hitPoints = null;
        dirtyRegions = null;
    }

    /**
     * Writes p3 particles at (p1, p2) with random velocity offsets from -800, a start tick p6 and
     * a lifetime of p4 plus a random value modulo p5, so p5 must be nonzero. Because cacheSize
     * wraps at 1000, a large burst overwrites the oldest particles.
     */
    private static void spawnParticles(int p1, int p2, int p3, int p4, int p5, int p6) {
        for (int i = 0; i < p3; i++) {
            int phi2 = -800 + nextRandomPositive() % 1600;
            int phi3 = -800 + nextRandomPositive() % 1600;
            particles[cacheSize * 6 + 0] = p1 << 10;
            particles[cacheSize * 6 + 1] = p2 << 10;
            particles[cacheSize * 6 + 2] = phi2;
            particles[cacheSize * 6 + 3] = phi3;
            particles[cacheSize * 6 + 4] = p6;
            particles[cacheSize * 6 + 5] = p4 + nextRandomPositive() % p5;
            cacheSize = (cacheSize + 1) % 1000;
        }
    }

    private static void drawBackground(int p1, int p2) {
        int b0 = 0x31B8FF;
        int b1 = 0xBFE9FF;
        int b2 = 0x6BC04D;
        int b3 = 0xACB333;
        // p2 is progress within a phase, 0..1023; phase 2 always uses the final tint.
        if (p1 == 1 || p1 == 2) {
            int fp = p2;
            if (p1 == 2)
                fp = 1024;
            if (fp < 256) {
                // For fp below 256 the blend amount equals fp, e.g. 128 * 1024 / 256 = 512, and
                // 512 >> 2 = 128.
                int col = (fp << 10) / 256 >> 2;
                b0 = blendColor(b0, 16777215, col);
                b1 = blendColor(b1, 16777215, col);
                b2 = blendColor(b2, 16777215, col);
                b3 = blendColor(b3, 16777215, col);
            } else {
                // Past 256 every band gets the same blend between two fixed colours, e.g. fp 1024
                // gives 768 * 768 >> 10 = 576, and 576 >> 2 = 144.
                int col = (fp - 256) * 768 >> 10 >> 2;
                b0 = blendColor(16777215, 13421772, col);
                b1 = blendColor(16777215, 13421772, col);
                b2 = blendColor(16777215, 13421772, col);
                b3 = blendColor(16777215, 13421772, col);
            }
        }
        // The two gradient bands fill the 240x320 screen: 178 rows on top and 142 below.
        fillGradientBand(0, 0, 240, 178, b0, b1, 12, 0);
        fillGradientBand(0, 178, 240, 142, b2, b3, 12, 0);
        for (int i = 0; i < hitPoints.length; i += 7) {
            // A record draws when (phase << 10) + progress lies in [start, end), e.g. phase 1 at
            // progress 300 gives key 1324; the phase 0 flag forces it on regardless.
            if (((p1 << 10) + p2 >= hitPoints[i + 1] && (p1 << 10) + p2 < hitPoints[i + 2]) || (p1 == 0 && hitPoints[i + 6] == 1)) {
                if (hitPoints[i + 3] == 0) {
                    int gid = hitPoints[i];
                    // Sprite 14 becomes 13 except when progress is 0, in phase 1 from progress 256
                    // on, or in phase 2 at 1023.
                    if (gid == 14 && p2 != 0 && (p2 < 256 || p1 != 1) && (p2 != 1023 || p1 != 2)) {
                        gid = 13;
                    }
                    int offy = hitPoints[i + 5];
                    if (gid == 53) {
                        // Sprite 53 bobs vertically, moving one sinTable step every 4 ticks.
                        offy += 1 + ((sinTable[(tick >> 2) % 360] << 1) >> 16);
                    }
                    drawSprite(gid, hitPoints[i + 4], offy, 20, 0);
                    // When boardChanged is set, each drawn record bursts once: its frame is split
                    // into cells of roughly 16 pixels, e.g. width 40 gives tw 2, so 3 columns of
                    // 13 pixels, and each cell spawns 25 particles with starts spread over 250
                    // ticks.
                    if (boardChanged && dirtyRegions[i / 7] == false) {
                        int tw = getFrameWidth(hitPoints[i]);
                        int th = getFrameHeight(hitPoints[i]);
                        tw >>= 4;
                        th >>= 4;
                        int pw = getFrameWidth(hitPoints[i]) / (tw + 1);
                        int ph = getFrameHeight(hitPoints[i]) / (th + 1);
                        int sy = hitPoints[i + 5] + (ph >> 1);
                        for (int j = 0; j < th + 1; j++) {
                            int px = hitPoints[i + 4] + (pw >> 1);
                            for (int k = 0; k < tw + 1; k++) {
                                spawnParticles(px + (nextRandomPositive() % pw - nextRandomPositive() % pw), sy + (nextRandomPositive() % ph - nextRandomPositive() % ph), 25, 250, 1000, tick + nextRandomPositive() % 250);
                                px += pw;
                            }
                            sy += ph;
                        }
                        dirtyRegions[i / 7] = true;
                    }
                } else {
                    int cnt = 0;
                    // Kind-nonzero records tile across to x 240, alternating id and id + 1. The
                    // step uses the width of the sprite just drawn, because cnt has already been
                    // incremented when the update runs.
                    for (int x = hitPoints[i + 4]; x < 240; x += getFrameWidth(hitPoints[i] + (cnt - 1 & 1))) {
                        drawSprite(hitPoints[i] + (cnt & 1), x, hitPoints[i + 5], 20, 0);
                        cnt++;
                    }
                }
            }
        }
    }

    private static void drawGame() {
        // Diamonds count once and bonuses twice, e.g. 3 bonuses and 4 diamonds give 10.
        int score = (bonusCount << 1) + diamondCount;
        int t = animOffset >> 2;
        // state packs the tier into the bits above 10 and the transition progress into the low 10
        // bits, e.g. tier 3 with t 500 gives 3572. Tier 0 never carries progress.
        int state = speedTier(score) << 10;
        if (state != 0)
            state += t;
        // Without boardChanged the transition counts as finished, and the check below then shows
        // the next tier at progress 0.
        if (boardChanged == false) {
            t = 1024;
        }
        if (state != 0 && t > 1023) {
            state = (speedTier(score) + 1) << 10;
        }
        animAccum += frameDelta2;
        // Physics runs in fixed steps of 30 time units, e.g. a frameDelta2 of 70 runs two steps
        // and carries 10.
        while (animAccum >= 30) {
            // During the tier 3 transition, 16 particles per step start on the moving split line
            // (progress * 240 is already in << 10 units), at a random height, moving right.
            if ((state >> 10) == 3 && t < 1024) {
                for (int i = 0; i < 16; i++) {
                    int p6 = (state & 0x3FF) * 240;
                    int p7 = nextRandomPositive() % 320 << 10;
                    int phi2 = 400 + nextRandomPositive() % 800;
                    int phi3 = -15 + nextRandomPositive() % (1280 + 0);
                    particles[cacheSize * 6 + 0] = p6;
                    particles[cacheSize * 6 + 1] = p7;
                    particles[cacheSize * 6 + 2] = phi2;
                    particles[cacheSize * 6 + 3] = phi3;
                    particles[cacheSize * 6 + 4] = tick;
                    particles[cacheSize * 6 + 5] = 250 + nextRandomPositive() % 1000;
                    cacheSize = (cacheSize + 1) % 1000;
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
        drawingGame = false;
        // Maps progress onto screen width, e.g. 512 gives 120.
        int screenSplitPos = (state & 0x3FF) * 240 >> 10;
        if ((state >> 10) == 1) {
            drawBackground(1, state & 0x3FF);
        } else if ((state >> 10) != 3) {
            drawBackground(state >> 10, state & 0x3FF);
        } else {
            // The tier 3 split draws phase 3 at the current progress left of the split and phase 2
            // fully tinted on the right. The clip is restored afterwards because later drawing
            // assumes the full screen.
            int nm = state >> 10;
            int p5 = state & 0x3FF;
            int m = (state >> 10) - 1;
            int p6 = state & 0x3FF;
            if (nm == 1 || nm == 2)
                p5 = 1023;
            if (m == 1 || m == 2)
                p6 = 1023;
            setClipRect(0, 0, screenSplitPos, 320);
            drawBackground(nm, p5);
            setClipRect(screenSplitPos, 0, 240 - screenSplitPos, 320);
            drawBackground(m, p6);
            setClipRect(0, 0, 240, 320);
        }
        // After the transition, 4 * score sprites fall in four speed layers chosen by i & 3. Their
        // x and y offsets come from hash(i), so each keeps its place from frame to frame, and y
        // wraps over a 640-pixel span starting at -160.
        int pstate = 4 * score;
        if (t >= 1024) {
            graphics.setColor(16777215);
            for (int i = 0; i < pstate; i++) {
                int alpha = 256 - 64 * (i & 3);
                int p2 = hash(i * 51 + i * 41 + i * 31) % 240;
                int p3 = -160 + ((((animOffset * alpha) >> 8) * 320 >> 12) + (hash(i * 31 + i * 7 + i * 5) >> 1)) % (640 + 0);
                int sprite = 5;
                if ((i & 3) >= 2)
                    sprite = 6;
                drawSprite(sprite, p2, p3, 3, 0);
            }
        }
        graphics.setColor(0);
        drawText(0, stringTable[69], 120, getFontHeight(1024), 17);
        String s = "" + score;
        // 28 extra pixels leave room for the icon, so the score text and icon together are centred
        // on x 120.
        int size = measureText(s) + 28;
        int py = getFontHeight(1024) << 1;
        drawText(s, 120 - (size >> 1), py, 20);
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
        // Advanced after drawing, so this frame's time affects the next frame's t.
        animOffset += frameDelta2;
        if (t >= 1024)
            drawLines(activeMode, fadeAlpha, fadeTarget, eventIndex);
        drawScrollArrows(eventIndex > 0, eventIndex < armorIndex);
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
        // The bar shows only when inputFlags has bit 0x10 and the screen is not 10, 11 or 25; on
        // screen 29 it blinks every 200 time units.
        if (screenId != 11 && screenId != 10 && screenId != 25 && (inputFlags & 0x10) != 0 && (screenId != 29 || (currentTime / 200 & 1) == 0)) {
            // Scales 0..17000 to 0..116 pixels, e.g. 8500 gives 58. p2 uses barVelocity as it
            // stood before this frame's update below.
            int p1 = barTarget * 116 / 17000;
            int p2 = barVelocity * 116 / 17000;
            for (int i = 6; i <= 110; i += 14)
                drawSprite(86, i, 318, 36, 0);
            graphics.setColor(0);
            // Black covers the unfilled part of the bar from the fill edge to x 119.
            graphics.fillRect(p1 + 3, 306, 116 - p1, 10);
            tapBarTimer += frameDelta2;
            // barPrev is set to barTarget at the end of the block, so a change is seen once: it
            // stores the difference and restarts the timer.
            if (barTarget != barPrev) {
                barVelocity = barTarget - barPrev;
                tapBarTimer = 0;
            }
            setClipRect(7, 0, 108, 320);
            drawSprite(88, p1 + 3, 318, 36, 0);
            setClipRect(0, 0, 240, 320);
            if (tapBarTimer > 1500)
                barVelocity = 0;
            int p4 = 1500;
            // Decreases animate for a quarter of the time increases do.
            if (barVelocity < 0)
                p4 = 1500 / 4;
            if (tapBarTimer < p4) {
                setClipRect(p1 + 3, 306, 116 - p1, 10);
                // Sparkle count falls off linearly, e.g. an increase 750 units in gives 750 * 25 /
                // 1500 = 12. For a decrease it starts at twice the pixel drop, so a zero pixel
                // drop gives no sparkles and the modulo by -p2 below never runs.
                int cnt = (p4 - tapBarTimer) * (barVelocity > 0 ? 25 : -p2 << 1) / p4;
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
                    int p7, p8;
                    // Rising sparkles wobble around the fill edge; falling ones scatter across the
                    // width just lost.
                    if (barVelocity > 0) {
                        p7 = p1 + 3 + (sinTable[((hash(i) >> 1) % 360 + sprite + (tick >> 3)) % 360] * 3 >> 16);
                        p8 = 309 + (sinTable[(i * 150 + sprite + (tick >> 4)) % 360] * 9 >> 16);
                    } else {
                        p7 = 3 + (hash(i * 31) >> 1) % (0 + -p2);
                        p8 = 299 + (hash(i * 51) >> 1) % (0 + 19);
                    }
                    drawSprite(sprite, p7, p8, 3, phase);
                }
                setClipRect(0, 0, 240, 320);
            }
            drawSprite(87, 3, 318, 36, 0);
            drawSprite(87, 117, 318, 36, 4);
            // Remembered after drawing so the next frame can detect a change.
            barPrev = barTarget;
        }
        if (screenId == 12 || screenId == 10) {
            int p3 = 2;
            // animPhase 1..3 picks an icon and moves the count text 18 pixels right; other values
            // draw no icon.
            switch (animPhase) {
            case 1:
                drawSprite(22, p3, 2, 20, 0);
                p3 += 18;
                break;
            case 2:
                drawSprite(24, p3, 2, 20, 0);
                p3 += 18;
                break;
            case 3:
                drawSprite(23, p3, 2, 20, 0);
                p3 += 18;
                break;
            }
            drawText("" + playerState[12] + "/" + baseScore, p3, 2, 20);
            if (worldIndex != 0 || stageIndex != 0) {
                String s = "" + bonusValue;
                int tx = 238 - measureText(s);
                drawText(s, tx, 2, 20);
                if (bonusVisible)
                    drawSprite(45, tx, 2, 24, 0);
            }
        }
        if (screenId != 11) {
            // Time starts counting 39 units late and shows in units of 40. From 400 down it blinks
            // every 20 units, except that it stays visible at 0, e.g. 120 shows 3 and is visible
            // because 120 / 20 is even.
            int secs = bonusPoints - 39;
            if (secs < 0)
                secs = 0;
            if (worldIndex != 0 || stageIndex != 0) {
                if (secs > 400 || ((secs / 20 & 1) == 0) || secs == 0) {
                    String s = "" + secs / 40;
                    int px = 120 - ((measureText(s) + 19) >> 1);
                    drawSprite(38, px, 2, 20, 0);
                    drawText(s, px + 20, 2, 20);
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
            fillColor = 0;
            drawMenuIcon(1, 120, h - 1 - 6);
            drawMenuIcon(4, 240 - w + 5, 160);
            drawMenuIcon(6, 120, 321 - h + 6);
            drawMenuIcon(3, w + 0 - 5, 160);
        }
    }

    private static void showMessage(String p1, int p2) {
        // Opens the message box and records the follow-up: debugLine is the state to enter on
        // dismissal, -1 means none and -2 exits. Sparkles run for 50 time units per character, and
        // input is held off for 1900 units when autoSave is set.
        layoutBox(0, p1, 54, 80, 170, 220 - getFontHeight(0), 0, 0, 4, true);
        dead = true;
        debugLine = p2;
        debugLevel = currentTime + p1.length() * 50;
        debugCount = 0;
        errorLogCount = currentTime + 1900;
    }

    private static void handleKeys(int p1) {
        // While the lockout runs, keys are ignored; drawMenu clears autoSave on its first draw
        // after it.
        if (autoSave && currentTime < errorLogCount)
            return;
        if (containsValue(p1, 196616)) {
            // A false result from moveCursor(1) closes the message and applies its follow-up.
            if (moveCursor(1) == false) {
                dead = false;
                if (screenId == 29) {
                    comboCount = currentTime + 2500;
                }
                if (debugLine != -1) {
                    // blockChance must be set before setState, which may read it.
                    if (screenId == 26)
                        blockChance = 1;
                    setState(debugLine);
                }
                if (debugLine == -2) {
                    checkBoardChanged();
                    exitRequested = true;
                }
            }
            italicText = false;
        }
        if (screenId == 22 && containsValue(p1, 43)) {
            dead = false;
            checkBoardChanged();
            italicText = false;
            exitRequested = true;
        } else if (screenId == 26 && containsValue(p1, 43)) {
            dead = false;
            screenId = 12;
            return;
        }
        if (containsValue(p1, 131074))
            moveCursor(1);
        if (containsValue(p1, 131072))
            moveCursor(3);
        if (italicText == true && containsValue(p1, 131092)) {
            resetState();
            resetKeys();
        }
    }

    private static void drawMenu() {
        if (autoSave && currentTime < errorLogCount)
            return;
        autoSave = false;
        graphics.setColor(16777215);
        // Corners use sprite 84 with transforms 0 to 3. Edges tile sprite 83 every 8 pixels under
        // a clip so the last tile cannot overrun the box.
        graphics.fillRect(boxX, pageIndex, boxWidth, boxHeight);
        drawSprite(84, boxX, pageIndex + boxHeight, 24, 0);
        drawSprite(84, boxX, pageIndex, 40, 1);
        drawSprite(84, boxX + boxWidth, pageIndex, 36, 2);
        drawSprite(84, boxX + boxWidth, pageIndex + boxHeight, 20, 3);
        setClipRect(boxX, 0, boxWidth, 320);
        for (int i = boxX; i < boxX + boxWidth; i += 8) {
            drawSprite(83, i, pageIndex, 36, 2);
            drawSprite(83, i, pageIndex + boxHeight, 20, 0);
        }
        setClipRect(0, pageIndex, 240, boxHeight);
        for (int i = pageIndex; i < pageIndex + boxHeight; i += 8) {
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
            fillColor = 16777215;
            drawLines(activeMode, fadeAlpha, fadeTarget, eventIndex);
            int gid;
            // While the message is still within its sparkle time, a random frame is picked about
            // every 60 or more ticks. Afterwards the frame settles on 3 for screens 21 and 28 and
            // on 0 otherwise.
            if (currentTime < debugLevel) {
                if (tick > debugCount) {
                    debugCount = tick + nextRandomPositive() % 15 * (nextRandomPositive() % 15) + 60;
                    sparkleFrame = nextRandomPositive() % 4;
                }
            } else if (currentTime >= debugLevel) {
                if (screenId == 21 || screenId == 28)
                    sparkleFrame = 3;
                else
                    sparkleFrame = 0;
            }
            // Each animPhase owns four frames starting at 71, e.g. phase 2 with frame 1 gives 76.
            gid = 71 + (animPhase - 1 << 2);
            gid += sparkleFrame;
            drawSprite(gid, 0, 320 - getFontHeight(0), 36, 0);
        }
        drawScrollArrows(eventIndex > 0, eventIndex < armorIndex);
        if (screenId == 22 || screenId == 26)
            drawTitleAndFooter(138, 139);
        else
            drawTitleAndFooter(57, 146);
    }

    /**
     * Calls loadStep until loadCount reaches p1 or dodged is set, so loadStep must advance one of
     * them for the loop to end. stepping is true only during the loop.
     */
    private static void advanceTo(int p1) {
        stepping = true;
        if (loadCount < p1) {
            while (loadCount < p1 && dodged == false) {
                loadStep();
            }
        }
        stepping = false;
    }

}
