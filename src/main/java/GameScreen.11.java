/*
 * A MIDP game canvas keeps all of its state in static fields and moves between play screens
 * through a single state-change routine. Restarting a level resets actors, camera and player
 * state, and finishing a level scores the run, upgrades the level cell's stored value and writes
 * best scores to a record. Stage unlocking rests on one rule: a stage opens once the total of all
 * stored cell values reaches that stage's threshold in levelTable. The menu code reads the same
 * board and threshold tables to pick the next world, stage and cell, award badges and draw stage
 * rows, and it writes lock flags into shortTable.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
        extends GameCanvas
        implements Runnable {
    private static int[] intBuffer;
    private static int gridRows;
    private static int pageIndex;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] bufferA = new byte[17431];
    private static int fontHeight;
    private static int scrollOffset;
    private static byte[] bufferB = new byte[17431];
    private static int frameTick = 0;
    private static byte[] dataBytes;
    private static int volume = 100;
    private static Font defaultFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static Graphics screenGraphics = null;
    private static int frameDelta;
    private static int frameWidth;
    private static int tick;
    private static int currentTime;
    private static int frameDelta2;
    private static int clipWidth2;
    private static int[] rectValues = new int[4];
    /**
     * Level cell values at index 4 + world*30 + stage*5 + cell, with 0 meaning not cleared, 1
     * cleared and 2 cleared with score equal to playerState[12]; a result never lowers a value.
     */
    private static byte[] boardState;
    /**
     * Mixed table: an item list is reached through offsets 736 and 638, and each menu item has
     * four entries from 758, where the third entry set to 1 marks the item locked and greyed.
     */
    private static short[] shortTable;
    private static String[] stringTable = new String[281];
    private static boolean[] achievedFlags = new boolean[111];
    private static boolean[] flags = new boolean[20];
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveStream;
    private static boolean inMenu;
    private static int elapsedInSeconds;
    private static boolean menuDirty;
    private static int[] itemCounts = new int[9];
    private static int currentLevel;
    private static int cursorIndex;
    private static int aboutState;
    private static int level;
    private static int armorIndex;
    private static int tileWidth;
    private static int tileHeight;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int activeMode;
    private static int eventIndex;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] fontWidths;
    private static int[] playerState;
    private static int angle;
    private static int cameraX;
    private static int cameraY;
    private static int focusIndex;
    private static int cameraX2;
    private static int cameraY2;
    /**
     * Ten ints per entity: slot 8 holds the type, and slots 3 to 7 are reset from it whenever a
     * level restarts.
     */
    private static int[] objectTable;
    private static int entityCount;
    private static int[] tempInts;
    private static int score;
    private static boolean keyDownFlag;
    private static int hp;
    /**
     * Angle in degrees scaled by 256; setState shifts it right by 8 and reduces it mod 360 to
     * index sinTable and cosTable.
     */
    private static int angleTick;
    private static int clipW;
    private static int barTarget;
    private static int cachedTileX;
    private static int cachedTileY;
    private static int elapsedTicks;
    private static int inputFlags;
    private static boolean hasPlayed;
    private static int bonusValue;
    private static boolean drawingGame;
    private static boolean dead;
    private static boolean dialogOpen;
    private static int startTime2;
    private static int fallKind;
    private static int fallBase;
    private static int loadStatus;
    private static int delayTicks;
    private static int maxRetries;
    private static int resultCode;
    private static boolean dodged;
    private static int costValue;
    private static boolean firstStep;
    private static byte loadCount;
    private static boolean canRespawn;
    private static int attemptCount;
    private static boolean blinkFlag;
    private static boolean exitPending;
    private static boolean hasPenalty;
    private static boolean downPressed;
    private static int lastIndex;
    /**
     * Best level scores, using the same world*30 + stage*5 + cell layout as boardState without the
     * 4-byte offset.
     */
    private static int[] bestScores;
    private static boolean selectActive;
    private static int baseClock;
    private static int comboCount;
    private static int accumulator;
    private static int screenId;
    /**
     * With dodgeChance, holds the angle and clipW saved when screen 12 is entered; -1 means
     * nothing is saved, and screens 9 and 10 restore the values and reset both to -1.
     */
    private static int critChance;
    private static int dodgeChance;
    private static int deathCount;
    private static int blockChance;
    private static int keyCount;
    private static int bonusCount;
    private static int bonusMultiplier;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static boolean cameraPanning;
    private static int bossPhase;
    private static int bossHp;
    private static int bossAtk;
    private static int bossDef;
    private static int bossSpeed;
    private static int bossTimer;
    /**
     * Used as an earlier total of cell values: handleCommand subtracts it from the current sum to
     * get how much the last result added.
     */
    private static int cameraDefault;
    /**
     * 108 ints per world and 18 per stage: entry 1 is the stage's cell count, entry 2 its unlock
     * threshold, and entry 3 + cell*3 + 2 a per-cell card threshold.
     */
    private static int[] levelTable;
    private static boolean exitRequested;
    private static boolean boardChanged;
    private static int worldIndex;
    private static int stageIndex;
    private static int cellIndex;
    private static int blinkIndex;
    private static int blinkSymbol;
    private static int blinkTimer;
    private static boolean canSolveAll;
    private static boolean hasBonus;
    private static boolean hasMaster;
    private static boolean badgeOneEarned;
    private static boolean badgeTwoEarned;
    private static boolean badgeThreeEarned;
    private static boolean exitFlag;
    private static int selectedOption;
    private static boolean confirmExit;
    private static int animStart;
    private static boolean loginOk;

    /**
     * Starts all three flags true and clears each one on the first visited cell that fails it, so
     * they stay true only if every real cell passes. A cell with value 0 clears canSolveAll, a
     * value under 2 clears hasBonus, and a card not above its per-cell threshold clears hasMaster,
     * except in world 0 stage 0, which never affects hasMaster.
     */
    private static void checkAchievements() {
        canSolveAll = true;
        hasBonus = true;
        hasMaster = true;
        for (int world = 0; world < 3; ++world) {
            for (int stage = 0; stage < (world == 0 ? 6 : 5); ++stage) {
                for (int cell = 0; cell < GameScreen.levelTable[world * 108 + stage * 18 + 1]; ++cell) {
                    byte value;
                    if ((value = GameScreen.boardState[4 + world * 6 * 5 + stage * 5 + cell]) == 0) {
                        canSolveAll = false;
                    }
                    if (value < 2) {
                        hasBonus = false;
                    }
                    if (GameScreen.getCard(world, stage, cell) <= GameScreen.levelTable[world * 108 + stage * 18 + 3 + cell * 3 + 2]
                            && (world != 0 || stage != 0)) {
                        hasMaster = false;
                    }
                }
            }
        }
    }

    /**
     * Marks boardChanged only when the current total of cell values falls in a different speedTier
     * than cameraDefault; selectActive is set either way.
     */
    private static void checkBoardChanged() {
        int cellSum = GameScreen.sumCellValues();
        if (GameScreen.speedTier(GameScreen.cameraDefault) != GameScreen.speedTier(cellSum)) {
            GameScreen.boardChanged = true;
        }
        GameScreen.selectActive = true;
    }

    /**
     * Every branch falls through to the final screenId assignment except 29, 5 and 9, which return
     * early. For 5 and 9 the nested calls have already set screenId, so it ends as 10 or 11 and
     * never as 5 or 9.
     */
    private static void setState(int screen) {
        GameScreen.resetKeys();
        // Returns before the reset below, so accumulator keeps its value; comboCount becomes a
        // deadline 2500 after the current time.
        if (screen == 29) {
            GameScreen.screenId = screen;
            GameScreen.comboCount = GameScreen.currentTime + 2500;
            return;
        }
        if (screen != 26) {
            GameScreen.accumulator = 0;
            GameScreen.comboCount = 0;
        }
        // Tested before screenId is overwritten, so leaving screen 22 sets blockChance and
        // prevents the camera pan of screen 5.
        if (GameScreen.screenId == 22) {
            GameScreen.blockChance = 1;
        }
        // Restart: resets via screen 9, which chains into 10; then, if blockChance is 0, moves to
        // 11 and pans the camera except in world 0 stage 0.
        if (screen == 5) {
            GameScreen.resetCameraBounds();
            GameScreen.dead = false;
            GameScreen.setState(9);
            if (GameScreen.blockChance == 0) {
                GameScreen.setState(11);
                if (GameScreen.worldIndex == 0 && GameScreen.stageIndex == 0) {
                    return;
                }
                // Scales the spawn point by 22/16 and drops the low 10 bits. Example: 5000*22/16 =
                // 6875, and 6875 >> 10 << 10 = 6144.
                GameScreen.setCameraTarget(GameScreen.playerState[6] * 22 / 16 >> 10 << 10, GameScreen.playerState[7] * 22 / 16 >> 10 << 10,
                        true);
                GameScreen.bossHp = GameScreen.cameraX2 >> 10;
                GameScreen.bossAtk = GameScreen.cameraY2 >> 10;
                GameScreen.bossDef = 0;
                // The pan directions are +1 when the start lies in the left or top half of the
                // map, scaled by 22, and -1 otherwise.
                GameScreen.bossSpeed = GameScreen.bossHp < GameScreen.mapWidth * 22 / 2 ? 1 : -1;
                GameScreen.bossTimer = GameScreen.bossAtk < GameScreen.mapHeight * 22 / 2 ? 1 : -1;
                GameScreen.bossPhase = GameScreen.currentTime;
                GameScreen.cameraPanning = true;
            }
            return;
        }
        // keyDownFlag stays true while the actors, script and player are reset, and it is cleared
        // once the start script has run.
        if (screen == 9) {
            GameScreen.inputFlags = 31;
            GameScreen.keyDownFlag = true;
            for (int slot = 0; slot < 7; ++slot) {
                GameScreen.tempInts[slot] = 0;
            }
            for (int obj = 0; obj < GameScreen.entityCount; ++obj) {
                GameScreen.objectTable[obj * 10 + 3] = 256;
                GameScreen.objectTable[obj * 10 + 4] = 1;
                GameScreen.objectTable[obj * 10 + 5] = GameScreen.objectTable[obj * 10 + 8];
                GameScreen.objectTable[obj * 10 + 7] = 0;
                // Reads the entity type's second entry in fontWidths. Example: 0x0105 has low byte
                // 5 > 1 and high byte 1, so slot 6 becomes 4 << 24. Because the value is a short,
                // the shift keeps its sign, so a negative high byte ends in the default case and
                // gives 0.
                int typeIndex = GameScreen.objectTable[obj * 10 + 8] << 2;
                int typeFlag;
                if ((GameScreen.fontWidths[typeIndex + 1] & 0xFF) > 1) {
                    switch (GameScreen.fontWidths[typeIndex + 1] >> 8) {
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
                GameScreen.objectTable[obj * 10 + 6] = typeFlag << 24;
            }
            GameScreen.score = 0;
            GameScreen.hp = -1;
            GameScreen.playerState[13] = 0;
            GameScreen.playerState[6] = GameScreen.playerState[6];
            GameScreen.playerState[7] = GameScreen.playerState[7];
            GameScreen.playerState[10] = 0;
            GameScreen.playerState[12] = 0;
            GameScreen.inputFlags = 31;
            GameScreen.setCameraTarget(GameScreen.playerState[6], GameScreen.playerState[7], true);
            GameScreen.runScript(GameScreen.findScriptIndex(-3), -1);
            GameScreen.keyDownFlag = false;
            GameScreen.drawingGame = false;
            GameScreen.updateAnimBases();
            GameScreen.clearParticles();
            // If an angle was saved on screen 12, it is restored here and marked used, so the next
            // restart will not restore it again.
            if (GameScreen.critChance != -1) {
                GameScreen.angleTick = GameScreen.critChance;
                GameScreen.clipW = GameScreen.dodgeChance;
                GameScreen.dodgeChance = -1;
                GameScreen.critChance = -1;
            }
            GameScreen.focusIndex = GameScreen.angleTick;
            GameScreen.angle = 0;
            GameScreen.deathCount = 1;
            GameScreen.keyCount = 0;
            GameScreen.elapsedTicks = 0;
            GameScreen.bonusValue = 0;
            GameScreen.cachedTileX = -1;
            GameScreen.cachedTileY = -1;
            GameScreen.drawingGame = false;
            GameScreen.playerState[0] = GameScreen.playerState[6];
            // Places the player 1024 units above the spawn point. With angleTick 23040, (23040 >>
            // 8) % 360 = 90, so the sin and cos entries for 90 degrees, shifted right by 6, become
            // the direction.
            GameScreen.playerState[1] = GameScreen.playerState[7] - 1024;
            GameScreen.playerState[2] = GameScreen.sinTable[(GameScreen.angleTick >> 8) % 360] >> 6;
            GameScreen.playerState[3] = GameScreen.cosTable[(GameScreen.angleTick >> 8) % 360] >> 6;
            GameScreen.setState(10);
            return;
        }
        // Has no return, so it falls through to the tests for screens 11 to 28 and then sets
        // screenId to 10.
        if (screen == 10) {
            GameScreen.cameraX = GameScreen.playerState[0];
            GameScreen.cameraY = GameScreen.playerState[1] + 3584;
            if (GameScreen.critChance != -1) {
                GameScreen.angleTick = GameScreen.critChance;
                GameScreen.clipW = GameScreen.dodgeChance;
                GameScreen.dodgeChance = -1;
                GameScreen.critChance = -1;
            }
            GameScreen.bonusCount = GameScreen.baseClock;
            GameScreen.cameraTargetX = 120;
            GameScreen.cameraTargetY = 160;
            GameScreen.bonusMultiplier = GameScreen.baseClock;
        }
        if (screen == 11) {
            GameScreen.bonusCount = GameScreen.baseClock;
        }
        // Saves the angle only if none is saved yet, so entering 12 again before a restart keeps
        // the first saved angle.
        if (screen == 12) {
            if (GameScreen.critChance == -1) {
                GameScreen.critChance = GameScreen.angleTick;
                GameScreen.dodgeChance = GameScreen.clipW;
            }
            GameScreen.accumulator = 0;
            GameScreen.resetActors();
            GameScreen.stopAllSounds();
            GameScreen.playSample(2, 128, 1);
            GameScreen.vibrate(200);
            // Counts entries to screen 12 since the last restart; screen 9 resets the count to 0.
            ++GameScreen.keyCount;
        }
        if (screen == 21) {
            GameScreen.showMessage(GameScreen.stringTable[140], 22);
            // nextRandomPositive() >> 1 & 3 is in 0..3, so one of samples 15 to 18 plays.
            GameScreen.playSample(15 + (GameScreen.nextRandomPositive() >> 1 & 3), 160, 1);
        }
        if (screen == 20) {
            // Keeps the cell's value from before this result in resultCode and maxRetries.
            // fallBase keeps the score before the bonuses below are added.
            GameScreen.resultCode = GameScreen.maxRetries = GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5 + GameScreen.cellIndex];
            GameScreen.fallBase = GameScreen.playerState[10];
            GameScreen.loadStatus = 0;
            GameScreen.costValue = GameScreen.getCard(GameScreen.worldIndex, GameScreen.stageIndex, GameScreen.cellIndex);
            GameScreen.dialogOpen = true;
            GameScreen.dodged = false;
            GameScreen.blinkFlag = false;
            GameScreen.exitPending = false;
            GameScreen.hasPenalty = false;
            GameScreen.downPressed = false;
            // penalty predicts how much this result will raise the cell's value: +1 if the cell
            // was never cleared, and +1 more if the score matches and the old value was below 2.
            int penalty = 0;
            if (GameScreen.maxRetries < 1) {
                penalty = 1;
            }
            if (GameScreen.score == GameScreen.playerState[12]) {
                GameScreen.playerState[10] += 1000;
                if (GameScreen.maxRetries < 2) {
                    ++penalty;
                }
                int cellSum;
                // probeSum is the projected total after the upgrade. Example: a sum of 10 with an
                // old value of 0 and a matching score gives a penalty of 2, so probeSum is 12.
                int sum = cellSum = GameScreen.sumCellValues();
                int probeSum = penalty + cellSum;
                int baseSum = sum;
                int gained = 0;
                int fullGroups = 0;
                // Compare which stages unlock before and after this result
                for (int group = 0; group < 3; ++group) {
                    int groupSize = group == 0 ? 6 : 5;
                    int baseFilled = 0;
                    int probeFilled = 0;
                    for (int cell = 0; cell < groupSize; ++cell) {
                        // Here the third argument is a total, so each test asks whether stage
                        // 'cell' of world 'group' unlocks at that total.
                        boolean wasFull = GameScreen.isSlotFull(group, cell, baseSum);
                        boolean isFull = GameScreen.isSlotFull(group, cell, probeSum);
                        if (wasFull) {
                            ++baseFilled;
                        }
                        if (isFull) {
                            ++probeFilled;
                        }
                        if (wasFull || !isFull) continue;
                        ++gained;
                    }
                    // fullGroups counts worlds that had no unlocked stage before and have at least
                    // one after; gained counts each newly unlocked stage.
                    if (baseFilled != 0 || probeFilled <= 0) continue;
                    ++fullGroups;
                }
                GameScreen.exitPending = (gained << 16 | fullGroups) != 0;
            }
            // Health adds 10 points per full 40. Example: hp 95 gives 95/40 = 2, so 20 points are
            // added.
            if (GameScreen.hp > 0) {
                GameScreen.playerState[10] += GameScreen.hp / 40 * 10;
            }
            int scaled;
            // Scales barTarget to 0..1000 and clamps it. Example: 8500 gives 500 bonus points, and
            // negative values give 0.
            int clamped = (scaled = 1000 * GameScreen.barTarget / 17000) < 0 ? 0 : scaled > 1000 ? 1000 : scaled;
            GameScreen.playerState[10] += clamped * 1000 / 1000;
            if (GameScreen.maxRetries == 0) {
                GameScreen.maxRetries = 1;
            }
            GameScreen.delayTicks = 1000;
            GameScreen.fallKind = 0;
            GameScreen.loadCount = 1;
            GameScreen.startTime2 = GameScreen.currentTime;
            GameScreen.canRespawn = false;
            GameScreen.attemptCount = 0;
            // firstStep is true only when the cell had never been cleared before this result.
            GameScreen.firstStep = GameScreen.resultCode == 0;
            GameScreen.lastIndex = 0;
            // A matching or higher score earns 2; otherwise 1. The stored value is then raised to
            // at least this, never lowered.
            byte newValue = 1;
            if (GameScreen.playerState[12] >= GameScreen.score) {
                newValue = 2;
            }
            GameScreen.playSample(19 + GameScreen.nextRandomPositive() % 3, 160, 1);
            byte oldValue;
            if ((oldValue = GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5
                    + GameScreen.cellIndex]) > newValue) {
                newValue = oldValue;
            }
            GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5 + GameScreen.cellIndex] = (byte) newValue;
            GameScreen.saveOptions();
            int worldCopy = GameScreen.worldIndex;
            int stageCopy = GameScreen.stageIndex;
            int cellCopy = GameScreen.cellIndex;
            int levelScore = GameScreen.playerState[10];
            int cellIdx = cellCopy;
            int stageIdx = stageCopy;
            int worldIdx = worldCopy;
            // The best score is replaced only by a strictly higher one.
            if (levelScore > GameScreen.bestScores[worldIdx * 6 * 5 + stageIdx * 5 + cellIdx]) {
                GameScreen.bestScores[worldIdx * 6 * 5 + stageIdx * 5 + cellIdx] = levelScore;
            }
            // Writes one 4-byte int per real cell in world, stage, cell order, using each stage's
            // cell count. Reading the record must follow the same order and counts. Any exception
            // is ignored, and the in-memory best scores stay updated.
            try {
                GameScreen.saveBuffer = new ByteArrayOutputStream();
                GameScreen.saveStream = new DataOutputStream(GameScreen.saveBuffer);
                for (int world = 0; world < 3; ++world) {
                    for (int stage = 0; stage < (world == 0 ? 6 : 5); ++stage) {
                        for (int cell = 0; cell < GameScreen.levelTable[world * 108 + stage * 18 + 1]; ++cell) {
                            GameScreen.saveStream.writeInt(GameScreen.bestScores[world * 6 * 5 + stage * 5 + cell]);
                        }
                    }
                }
                byte[] data = GameScreen.saveBuffer.toByteArray();
                GameScreen.saveBuffer = null;
                GameScreen.saveStream = null;
                GameScreen.writeRecord("tchs", data);
            }
            catch (Exception e) {
            }
        }
        if (screen == 22) {
            GameScreen.showMessage(GameScreen.stringTable[142], 5);
        }
        if (screen == 26) {
            GameScreen.showMessage(GameScreen.stringTable[143], 5);
        }
        if (screen == 28) {
            GameScreen.showMessage(GameScreen.stringTable[141], 22);
            GameScreen.playSample(15 + (GameScreen.nextRandomPositive() >> 1 & 3), 160, 1);
        }
        // Entries to screens 26, 29 and the others all end here.
        GameScreen.screenId = screen;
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
     * font height. Example: when aboutState is not 1, the top is 46 and the height is 273 minus
     * the font height.
     */
    private static void drawLabel(int stringIndex) {
        GameScreen.layoutBox(1024, GameScreen.stringTable[stringIndex], 7,
                4 + (GameScreen.aboutState != 1 ? 84 : 8 + GameScreen.getFontHeight(0)) - 42, 226,
                319 - GameScreen.getFontHeight(0) - (4 + (GameScreen.aboutState != 1 ? 84 : 8 + GameScreen.getFontHeight(0))) + 42, 0, 0, 0,
                true);
    }

    private static void drawProgressBar() {
        GameScreen.graphics.setColor(16763904);
        GameScreen.drawLines(GameScreen.activeMode, GameScreen.fadeAlpha, GameScreen.fadeTarget, GameScreen.eventIndex);
        // eventIndex is a scroll position from 0 to armorIndex: the up arrow shows above 0, and
        // the down arrow shows below the maximum.
        GameScreen.drawScrollArrows(GameScreen.eventIndex > 0, GameScreen.eventIndex < GameScreen.armorIndex);
    }

    /**
     * Draws one stage row: the title, then the stage's cell icons. item is a menu item id, and its
     * position in the current list is the stage index.
     */
    private static void drawMenuItems(int y, int item) {
        GameScreen.menuDirty = false;
        // Linear search through the list at 638 + info, where entry info+2 is the count and the
        // ids follow from info+3. If the id is absent, the index is -1.
        int rowIndex = GameScreen.itemCounts[GameScreen.currentLevel];
        int target = item;
        short info = GameScreen.shortTable[rowIndex + 736];
        int probe = 0;
        int foundIndex;
        while (true) {
            if (probe >= GameScreen.shortTable[638 + (info + 2)]) {
                foundIndex = -1;
                break;
            }
            if (GameScreen.shortTable[638 + (info + 3 + probe)] == target) {
                foundIndex = probe;
                break;
            }
            ++probe;
        }
        int itemIndex = foundIndex;
        GameScreen.graphics.setColor(16763904);
        // The greyed colour for locked items is set last, so it overrides the highlight.
        if (GameScreen.cursorIndex == itemIndex) {
            GameScreen.graphics.setColor(16777215);
        }
        if (GameScreen.shortTable[758 + ((item << 2) + 2)] == 1) {
            GameScreen.graphics.setColor(6710886);
        }
        // Anchor 17 is HCENTER | TOP, so the title is centred on x = 120.
        GameScreen.drawText(1024, GameScreen.stringTable[39 + GameScreen.worldIndex * 6 + itemIndex], 120, y, 17);
        int rowY = y + GameScreen.getFontHeight(1024);
        int cellCount = GameScreen.levelTable[GameScreen.worldIndex * 108 + itemIndex * 18 + 1];
        int bounce = 0;
        // Icons sit in 24-pixel slots centred on 120 with anchor TOP | LEFT. Example: 5 cells
        // start at x = 60 and span 60 to 180.
        for (int cell = 0; cell < cellCount; ++cell) {
            if (GameScreen.cursorIndex == itemIndex) {
                // Only the highlighted stage bounces. Its offset is never positive, so icons only
                // rise, and each cell is 45 degrees further along the wave.
                bounce = -GameScreen.absValue(GameScreen.sinTable[(cell * 45 + (GameScreen.tick >> 2)) % 360]) * 23 >> 17;
            }
            GameScreen.drawSprite(39 + GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + itemIndex * 5 + cell],
                    120 - (cellCount * 24 >> 1) + cell * 24, rowY + bounce, 20, 0);
            // Uses the same card test as hasMaster; the extra sprite is centred in its 24-pixel
            // slot.
            if (GameScreen.getCard(GameScreen.worldIndex, itemIndex, cell) > GameScreen.levelTable[GameScreen.worldIndex * 108 + itemIndex * 18
                    + 3 + cell * 3 + 2]) {
                GameScreen.drawSprite(45, 120 - (cellCount * 24 >> 1) + cell * 24 - 1 + 12 + 1, rowY + 4, 17, 0);
            }
        }
    }

    /**
     * Height of one drawMenuItems row: a line of text plus 28 pixels for the icon row and the
     * gaps.
     */
    private static int getRowHeight() {
        return GameScreen.getFontHeight(1024) + 23 + 1 + 4;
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
                    total += GameScreen.boardState[4 + world * 6 * 5 + stage * 5 + cell];
                }
            }
        }
        return total;
    }

    /**
     * True when at least one stage of the world is unlocked at the current total; it decides
     * whether the menu may advance to the next world.
     */
    private static boolean hasFilledSlot(int world) {
        int groupSize = world == 0 ? 6 : 5;
        int cellSum = GameScreen.sumCellValues();
        for (int stage = 0; stage < groupSize; ++stage) {
            if (!GameScreen.isSlotFull(world, stage, cellSum)) continue;
            return true;
        }
        return false;
    }

    /**
     * The third argument is a total of cell values, not a cell: the stage counts as unlocked once
     * the total reaches its threshold. Example: threshold 12 and total 12 gives true.
     */
    private static boolean isSlotFull(int world, int stage, int cell) {
        if (cell >= GameScreen.levelTable[world * 108 + stage * 18 + 2]) {
            return true;
        }
        return false;
    }

    /**
     * Every command except 5 calls releaseTiles; command 0 also calls it first the very first
     * time, so it runs twice then.
     */
    private static void handleCommand(int command) {
        GameScreen.resetKeys();
        if (command == 0 && !GameScreen.hasPlayed) {
            GameScreen.releaseTiles();
            GameScreen.hasPlayed = true;
        }
        if (command != 5) {
            GameScreen.releaseTiles();
        }
        if (command == 0) {
            GameScreen.shortTable[876] = 0;
        }
        if (command == 2) {
            GameScreen.shortTable[876] = 2;
        }
        // After a result, this picks where the menus return to. Badges or a board change can
        // cancel that move by clearing exitRequested.
        if (command == 0 && GameScreen.exitRequested) {
            GameScreen.checkAchievements();
            int cellSum = GameScreen.sumCellValues();
            int hasEmpty = 1;
            // hasEmpty stays 1 when the total has not changed or the current cell is still 0; that
            // opens the cell menu below.
            if (GameScreen.cameraDefault != cellSum
                    && GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5 + GameScreen.cellIndex] > 0) {
                int cellCount = GameScreen.levelTable[GameScreen.worldIndex * 108 + GameScreen.stageIndex * 18 + 1];
                hasEmpty = 0;
                // blinkSymbol is the blinking cell's value minus what the last result added to the
                // total.
                GameScreen.blinkSymbol = GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5
                        + GameScreen.blinkIndex] - (cellSum - GameScreen.cameraDefault);
                GameScreen.blinkTimer = 2000;
                // Searches cyclically from the current cell for a cell with value 0, then for
                // value 1. Example: 4 cells, cellIndex 2 and values [2,0,1,2] give cellIndex 1. If
                // no cell matches, cellIndex is unchanged.
                for (int step = 0; step < cellCount; ++step) {
                    if (GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5 + (GameScreen.cellIndex + step)
                            % cellCount] == 0) {
                        hasEmpty = 1;
                        GameScreen.cellIndex = (GameScreen.cellIndex + step) % cellCount;
                        break;
                    }
                }
                if (hasEmpty == 0) {
                    for (int step = 0; step < cellCount; ++step) {
                        if (GameScreen.boardState[4 + GameScreen.worldIndex * 6 * 5 + GameScreen.stageIndex * 5
                                + (GameScreen.cellIndex + step) % cellCount] != 1)
                            continue;
                        GameScreen.cellIndex = (GameScreen.cellIndex + step) % cellCount;
                        break;
                    }
                }
            }
            // confirmExit makes the sample play only once, and never while inMenu.
            if (!GameScreen.confirmExit && !GameScreen.inMenu) {
                GameScreen.stopAllSounds();
                GameScreen.playSample(0, 128, 1);
                GameScreen.confirmExit = true;
            }
            if (GameScreen.boardChanged) {
                GameScreen.pushMenu(5);
                GameScreen.exitRequested = false;
            }
            // Each badge is awarded once, and awarding it skips the navigation below.
            if (!GameScreen.badgeOneEarned && GameScreen.hasBonus && GameScreen.hasMaster) {
                GameScreen.shortTable[884] = 0;
                GameScreen.handleAction(31, 1);
                GameScreen.badgeOneEarned = true;
                GameScreen.exitRequested = false;
            }
            if (!GameScreen.badgeTwoEarned && GameScreen.hasBonus) {
                GameScreen.shortTable[888] = 0;
                GameScreen.handleAction(32, 1);
                GameScreen.badgeTwoEarned = true;
                GameScreen.exitRequested = false;
            }
            if (!GameScreen.badgeThreeEarned && GameScreen.canSolveAll) {
                GameScreen.shortTable[892] = 0;
                GameScreen.handleAction(33, 1);
                GameScreen.badgeThreeEarned = true;
                GameScreen.exitRequested = false;
            }
            // exitFlag is true only while the menus are pushed here.
            if (GameScreen.exitRequested) {
                GameScreen.exitFlag = true;
                GameScreen.pushMenu(5);
                GameScreen.pushMenu(7 + GameScreen.worldIndex);
                if (hasEmpty != 0) {
                    GameScreen.pushMenu(10);
                } else {
                    // Moves the cursor to the next stage if it is unlocked and in this world.
                    // Otherwise it may advance to the next world if a stage there is open.
                    int nextStage = GameScreen.stageIndex + 1;
                    int lastStage = (GameScreen.worldIndex == 0 ? 6 : 5) - 1;
                    if (GameScreen.shortTable[758 + ((nextStage + 21 << 2) + 2)] == 0 && nextStage <= lastStage) {
                        GameScreen.cursorIndex = nextStage;
                    } else {
                        // Advancing pops the current world menu, pushes the next one and resets
                        // the stage and cell to 0, so the cursor lands on stage 0.
                        if (GameScreen.worldIndex < 2 && GameScreen.hasFilledSlot(GameScreen.worldIndex + 1)) {
                            GameScreen.exitRequested = false;
                            GameScreen.popMenu();
                            GameScreen.selectedOption = ++GameScreen.worldIndex;
                            GameScreen.stageIndex = 0;
                            GameScreen.cellIndex = 0;
                            GameScreen.pushMenu(7 + GameScreen.worldIndex);
                        }
                        GameScreen.cursorIndex = GameScreen.stageIndex;
                    }
                }
                GameScreen.exitFlag = false;
            }
            GameScreen.exitRequested = false;
        }
        if (command == 6) {
            GameScreen.cursorIndex = GameScreen.worldIndex;
        }
        // Commands 7 to 9 rebuild the lock flags of the current world's stages (items 21 and up)
        // from the current total.
        if (command == 7 || command == 8 || command == 9) {
            int cellSum = GameScreen.sumCellValues();
            for (int stage = 0; stage < (GameScreen.worldIndex == 0 ? 6 : 5); ++stage) {
                if (GameScreen.isSlotFull(GameScreen.worldIndex, stage, cellSum)) {
                    GameScreen.shortTable[758 + ((stage + 21 << 2) + 2)] = 0;
                    continue;
                }
                GameScreen.shortTable[758 + ((stage + 21 << 2) + 2)] = 1;
                // If a locked stage is at or before stageIndex, stageIndex goes back to 0.
                // Example: stage 3 locked and stageIndex 4 gives 0.
                if (GameScreen.stageIndex < stage) continue;
                GameScreen.stageIndex = 0;
            }
            GameScreen.cursorIndex = GameScreen.stageIndex;
        }
        // loginOk still holds the previous call's value, so animStart gets the tick only on the
        // command right after a 6. Example: 6 then 7 sets animStart.
        GameScreen.animStart = -1;
        if (GameScreen.loginOk) {
            GameScreen.animStart = GameScreen.tick;
        }
        if (command == 6) {
            GameScreen.loginOk = true;
        } else {
            GameScreen.loginOk = false;
        }
    }

}
