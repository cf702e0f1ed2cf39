/*
 * Runs per-object scripts stored as a flat int program in objectScript, and keeps a fixed ring of
 * particles. runScript steps through opcodes, reads operands through loadValue and writes results
 * through storeValue. findScriptEnd and skipConditionalBlock move pc past the branches of if /
 * else-if / else chains that are not taken. Operands are tagged ints that name constants, slots of
 * objects (10 ints per object), sprite groups, actorRight, playerState or named game values.
 * Several opcodes switch objects on or off and scatter sparks into particeState, which
 * updateParticles advances and drawParticles renders. All state is static, so objects,
 * objectScript, playerState, tileMap and particeState must be allocated before any of these
 * methods run.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] pixelData;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] resourceBuffer = new byte[17431];
    private static byte[] imageBuffer = new byte[17431];
    private static int resourceOffset = 0;
    private static int resourceLength = 0;
    private static int volume = 100;
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Graphics graphics = null;
    private static int tick;
    private static int currentTime;
    private static int frameStart;
    private static int frameEnd;
    private static int frameDelay;
    private static int startTime;
    private static byte[] saveData;
    private static byte[] levelConfig;
    private static byte configId;
    private static int loadingDots;
    private static DataInputStream dataStream;
    /**
     * Indexed directly by script operands in opcodes 13, 14, 17 and 18, so a script index outside
     * 0..280 throws.
     */
    private static String[] strings = new String[281];
    private static int stringIndex = 0;
    private static boolean rotationEnabled;
    private static int rotationSpeed;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int mapWidth;
    private static short[] tileInfo;
    private static short[] tileMap;
    private static int animIndex;
    private static int animLoops;
    private static int[] playerState;
    private static int[] actorLeft;
    private static int actorCount;
    private static int angleDown;
    private static int angleUp;
    private static int mouseX;
    private static int mouseY;
    private static int bulletY;
    private static int bulletDir;
    private static int anchorX;
    private static int anchorY;
    private static int anchorTimer;
    private static int dragStart;
    private static int cameraX2;
    private static int cameraY2;
    /**
     * Script program: -6 and -4 stop a run, -7 closes a block, -8 starts an else-if, -9 an else,
     * and -11..-14 open conditionals.
     */
    private static int[] objectScript;
    /**
     * Ten ints per object: 2 is the sprite group id, 3 and 4 are on/off fields that must both be
     * nonzero for the object to collide, 5 is a tile id, 6 is a colour with alpha in the top byte,
     * 7 is a per-object script variable and 9 is a row-major tile position.
     */
    private static int[] objects;
    private static int entityCount;
    private static int[] actorRight;
    /**
     * Set by runScript; the operand -1 resolves to this index.
     */
    private static int currentObject;
    /**
     * Sprite group of the current object; the operand -2 resolves to this value.
     */
    private static int keyRepeat;
    private static int baseScore;
    /**
     * While true, opcodes 6, 9 and 16 neither spawn sparks nor call tryTrigger.
     */
    private static boolean cameraLocked;
    private static int bonusPoints;
    // 8 ints per particle: x, y, vx, vy, type, life, collision mode, unused
    private static int[] particeState;
    /**
     * Next slot to fill in the 220-entry ring; when the ring is full, the oldest particle is
     * overwritten.
     */
    private static int particleIndex;
    private static boolean launched;
    private static int hitTileId;
    private static int hitObjectCell;
    private static int playerSpeed;
    /**
     * Added to the vertical velocity of every particle with a nonzero mode on each update, and
     * also sets the minimum upward speed after a bounce.
     */
    private static int bumpCount;
    private static int connectAttempts;
    private static short[] collisionCells;
    private static int offsetX;
    private static int clipX;
    private static int angleTick;
    private static int tileX;
    private static boolean clipEnabled;
    private static int barTarget;
    private static int actionCount;
    private static int cachedTileX;
    private static int cachedTileY;
    /**
     * 3x3 grid of map cells; isNearTarget reads only its bottom row, slots 6, 7 and 8.
     */
    private static short[] surroundingCells;
    private static int elapsedTicks;
    private static boolean accelerating;
    private static int lastTick;
    private static int keyState;
    private static int barPrev;
    private static boolean saveProfileFlag;
    private static int colorBits;
    private static int screenId;
    private static int deathCount;
    private static int blockChance;
    private static int keyCount;
    private static short dashPower;
    private static int worldIndex;
    private static int stageIndex;
    private static int levelIndex;

    /**
     * Executes from pc until an end marker (-6 or -4), the end of the array or opcode 21. Each
     * case leaves pc on its last operand, and the loop's pc++ then moves onto the next opcode.
     */
    private static void runScript(int pc, int objectIndex) {
        currentObject = objectIndex;
        if (objectIndex >= 0) {
            // Only a real object updates the sprite group; with a negative index, the previous
            // value stays in force for -2 operands.
            keyRepeat = objects[objectIndex * 10 + 2];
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
                restartScene();
                break;
            // Sets field 5 of a single object, or of every object whose field 2 matches a sprite
            // group. For example, target 0x8000000 + 3 updates every entity in group 3.
            case 4: {
                int target = objectScript[++pc];
                int value = loadValue(objectScript[++pc]);
                // The operand -1 has every tag bit set, so it is excluded here and reaches
                // decodeObjectIndex as the current object.
                if ((target & 0x8000000) != 0 && target != -1 || target == -2) {
                    int spriteId = decodeSpriteIndex(target);
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == spriteId) {
                            objects[entity * 10 + 5] = value;
                        }
                    }
                    break;
                }
                objects[decodeObjectIndex(target) * 10 + 5] = value;
                break;
            }
            // Adds 250 to playerState[10] and counts playerState[12]; the sample played depends on
            // whether that count has reached baseScore.
            case 16:
                playerState[10] += 250;
                playerState[12]++;
                if (playerState[12] < baseScore) {
                    playSample(11, 200, 1);
                } else {
                    playSample(10, 160, 1);
                    dragStart = currentTime;
                }
                setAnchor(250, playerState[0], playerState[1]);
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
                    int spriteId = decodeSpriteIndex(target);
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == spriteId) {
                            if (opcode == 16) {
                                objects[entity * 10 + 4] = 0;
                                objects[entity * 10 + 3] = 0;
                            } else {
                                objects[entity * 10 + field] = fieldValue;
                            }
                            if ((opcode == 16 || opcode == 6) && !cameraLocked) {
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
                    if ((opcode == 16 || opcode == 6) && !cameraLocked) {
                        int tilePos;
                        spawnSparks((tilePos = objects[decodeObjectIndex(target) * 10 + 9]) % mapWidth << 4 << 10, tilePos / mapWidth << 4 << 10);
                    }
                }
                break;
            }
            // Opcodes 14, 13 and 17 all take a string index and differ only in the number passed
            // to showMessage.
            case 14: {
                showMessage(strings[objectScript[++pc]], 22);
                break;
            }
            case 13:
                showMessage(strings[objectScript[++pc]], -2);
                break;
            // Sets the flag and then falls into opcode 17 to show the message.
            case 18:
                saveProfileFlag = true;
            case 17: {
                int textIndex = objectScript[++pc];
                showMessage(strings[textIndex], -1);
                break;
            }
            case 10:
                setState(20);
                break;
            case 12:
                setState(21);
                break;
            // Sets bit 2 of playerState[13]; restartScene later clears that bit and releases
            // sparks when it finds it set.
            case 11:
                playerState[13] |= 2;
                dragStart = currentTime;
                playSample(10, 160, 1);
                break;
            // Operands are the alpha first, then the target. In the group case only the first
            // matching entity can call tryTrigger, because flagged becomes true after that entity;
            // the call happens only when byte 3 of its tileInfo entry is zero.
            case 9: {
                int alpha = objectScript[++pc];
                int target;
                if (((target = objectScript[++pc]) & 0x8000000) != 0 && target != -1 || target == -2) {
                    int spriteId = decodeSpriteIndex(target);
                    boolean flagged = cameraLocked;
                    for (int entity = 0; entity < entityCount; entity++) {
                        if (objects[entity * 10 + 2] == spriteId) {
                            objects[entity * 10 + 6] = alpha << 24 | colorBits;
                            if (!flagged && (tileInfo[((objects[entity * 10 + 5] & 0xff) << 2) + 3] & 0xff) == 0) {
                                tryTrigger(objects[entity * 10 + 5], 50);
                            }
                            flagged = true;
                        }
                    }
                    break;
                }
                int slot = decodeObjectIndex(target);
                objects[slot * 10 + 6] = alpha << 24 | colorBits;
                int tileId = objects[slot * 10 + 5];
                if (cameraLocked) {
                    break;
                }
                // tileInfo holds four shorts per tile id, indexed by the low byte of the id; entry
                // 3 is the one tested for collision.
                if ((tileInfo[((tileId & 0xff) << 2) + 3] & 0xff) == 0) {
                    tryTrigger(tileId, 130);
                }
                break;
            }
            case 19:
                setState(objectScript[++pc]);
                break;
            case 20:
                // The same slot is read back through loadValue code 20. For world 1, stage 2,
                // level 3, the index is 4 + 30 + 10 + 3 = 47.
                saveData[4 + worldIndex * 6 * 5 + stageIndex * 5 + levelIndex] = (byte) objectScript[++pc];
                break;
            case 21:
                return;
            }
        }
    }

    /**
     * The destination tag decides the store: the 0x2000000 tag writes actorRight, 0x10000000
     * writes a named game value chosen by the low 24 bits, and 0x40000000 writes
     * playerState[(target & 0xfff) - 100]. Named codes that are not listed are ignored.
     */
    private static void storeValue(int target, int value) {
        int resolved = loadValue(value);
        if ((target & 0x2000000) != 0) {
            actorRight[target - 33554432] = resolved;
        } else if ((target & 0x10000000) != 0) {
            int code;
            if ((code = target & 0xffffff) == 12) {
                baseScore = value;
            } else if (code == 14) {
                keyState = value;
            } else if (code == 19) {
                // Stored times 40 and divided by 40 in loadValue, so whole values round-trip
                // unchanged.
                bonusPoints = value * 40;
            } else if (code == 13) {
                // Three presets: 0 and 1 select the first two, and any other value selects the
                // third.
                angleTick = value == 0 ? 57600 : value == 1 ? 46080 : 34560;
            } else if (code == 23) {
                dashPower = (short) value;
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
            return decodeSpriteIndex(operand);
        }
        if ((operand & 0x2000000) != 0) {
            return actorRight[operand - 33554432];
        } else if ((operand & 0x10000000) != 0) {
            int code;
            if ((code = operand & 0xffffff) == 12) {
                return baseScore;
            } else if (code == 5) {
                return -playerSpeed;
            } else if (code == 6) {
                if (clipEnabled) {
                    return 1;
                }
                return 0;
            } else if (code == 7) {
                return connectAttempts;
            } else if (code == 10) {
                return screenId;
            } else if (code == 14) {
                return keyState;
            } else if (code == 15) {
                return deathCount;
            } else if (code == 16) {
                return actionCount;
            } else if (code == 17) {
                return blockChance;
            } else if (code == 18) {
                return keyCount;
            } else if (code == 19) {
                return bonusPoints / 40;
            } else if (code == 20) {
                return saveData[4 + worldIndex * 6 * 5 + stageIndex * 5 + levelIndex];
            } else if (code == 21) {
                // Scaled by 1000/40, so 80 ticks read as 2000.
                return elapsedTicks * 1000 / 40;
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
     * comparison opcode met on the way raises the depth and each deeper -7 lowers it. If no match
     * is found, the result is objectScript.length.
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
    private static int skipConditionalBlock(int start, int left, int right, int op) {
        int startPc = start;
        int opCode = op;
        int rightVal = right;
        int leftVal = left;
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

    private static int decodeSpriteIndex(int index) {
        if (index == -2) {
            return keyRepeat;
        }
        if ((index & 0x8000000) != 0) {
            return index - 134217728;
        }
        return -1;
    }

    private static void initParticles() {
        // 220 particles, each with eight ints.
        particeState = new int[220 * 8];
        clearParticles();
    }

    private static void clearParticles() {
        for (int index = 0; index < 220 * 8; index++) {
            particeState[index] = 0;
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
            if (particeState[(p << 3) + 4] > 0) {
                particeState[p << 3] += particeState[(p << 3) + 2];
                particeState[(p << 3) + 1] += particeState[(p << 3) + 3];
                if (particeState[(p << 3) + 6] != 0) {
                    if (particeState[(p << 3) + 6] == 1) {
                        int x = particeState[p << 3];
                        int y = particeState[(p << 3) + 1];
                        int x0 = x;
                        // Positions are pixels shifted left 10 bits; adding 8 samples the centre
                        // of a 16-pixel sprite before dividing into tile coordinates.
                        int px = (x >> 10) + 8;
                        int py = (y >> 10) + 8;
                        int tileX = px / 16;
                        int tileY = py / 16;
                        int cellX = tileX;
                        int hitFlag = 0;
                        int cellValue;
                        int cellHit;
                        // Bits 0xa000 are masked off before the empty test. A remaining 0x4000
                        // marks a cell that holds an object index in its low 13 bits, and that
                        // object collides only when fields 3 and 4 are both set.
                        if ((cellValue = tileMap[clampCellIndex(cellX, tileY)] & ~0xa000) == 0) {
                            cellHit = 0;
                        } else {
                            hitObjectCell = 0;
                            if ((cellValue & 0x4000) != 0) {
                                int spriteIdx = cellValue & 0x1fff;
                                if (objects[spriteIdx * 10 + 4] == 0 || objects[spriteIdx * 10 + 3] == 0) {
                                    cellHit = 0;
                                } else {
                                    // hitObjectCell, hitTileId and collisionCells[0] are written
                                    // as side effects of this test.
                                    collisionCells[0] = (short) cellValue;
                                    hitObjectCell = cellValue;
                                    cellValue = objects[spriteIdx * 10 + 5];
                                    hitTileId = cellValue;
                                    cellHit = tileInfo[((cellValue & 0xff) << 2) + 3] & 0xff;
                                }
                            } else {
                                hitTileId = cellValue;
                                cellHit = tileInfo[((cellValue & 0xff) << 2) + 3] & 0xff;
                            }
                        }
                        int hitResult = cellHit;
                        if ((cellHit != 0)) {
                            // The bounce reverses half the fall speed but is forced to at least
                            // bumpCount upward. With vy 200 and bumpCount 160, -100 becomes -160,
                            // and gravity then brings it back to 0.
                            int bounce = -particeState[(p << 3) + 3] >> 1;
                            if (-bumpCount < bounce) {
                                bounce = -bumpCount;
                            }
                            particeState[(p << 3) + 3] = bounce;
                            // Type-2 particles with less than 450 life left end on contact: life 0
                            // drops below zero at this same update.
                            if (particeState[(p << 3) + 4] == 2 && particeState[(p << 3) + 5] < 450) {
                                particeState[(p << 3) + 5] = 0;
                            }
                        }
                    }
                    particeState[(p << 3) + 3] += bumpCount;
                }
                if (--particeState[(p << 3) + 5] < 0) {
                    particeState[(p << 3) + 4] = 0;
                }
            }
        }
    }

    private static void addParticle(int x, int y, int vx, int vy, int active, int life, int mode, int extra) {
        particeState[particleIndex << 3] = x;
        particeState[(particleIndex << 3) + 1] = y;
        particeState[(particleIndex << 3) + 2] = vx;
        particeState[(particleIndex << 3) + 3] = vy;
        particeState[(particleIndex << 3) + 4] = active;
        particeState[(particleIndex << 3) + 5] = life;
        particeState[(particleIndex << 3) + 6] = 0;
        particeState[(particleIndex << 3) + 7] = 0;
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
            if (particeState[(p << 3) + 4] > 0) {
                // World fixed point is scaled by 22/16, shifted down to pixels, offset by the
                // camera and centred using animIndex; resetActors uses the same transform for the
                // player.
                int screenX = (240 - animIndex) / 2 + ((particeState[p << 3] * 22 / 16 >> 10) + animIndex - (cameraX2 >> 10));
                int screenY = (320 - animLoops) / 2 + ((particeState[(p << 3) + 1] * 22 / 16 >> 10) + animLoops - (cameraY2 >> 10));
                switch (particeState[(p << 3) + 4]) {
                case 1:
                    // Adding p * 6813 before the shift gives each particle a different phase, so
                    // sparks do not animate in lockstep.
                    drawSprite(12, screenX, screenY, 3, tick + p * 6813 >> 8 & 3);
                    break;
                case 3: {
                    int frame;
                    // Frame follows remaining life: life 40 gives 2, drawing sprite 10, and the
                    // clamp keeps the sprite between 10 and 12.
                    if ((frame = particeState[(p << 3) + 5] * 3 / 50) > 2) {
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
                    drawSprite(41, particeState[p << 3] >> 10, particeState[(p << 3) + 1] >> 10, 3, 0);
                    break;
                }
            }
        }
    }

    /**
     * Marks bit 4 of playerState[13]. When bit 2 from opcode 11 is set, it clears that bit and
     * releases three bursts of three sparks above the player, then resets sound, offsetX and
     * clipX.
     */
    private static void restartScene() {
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
        offsetX = 0;
        clipX = -5632;
        lastTick = colorBits;
    }

    private static void allocateTileBuffers() {
        collisionCells = new short[3 * 3];
        surroundingCells = new short[3 * 3];
    }

    private static void resetActors() {
        // (angleTick >> 8) % 360 indexes the tables, so 57600 selects entry 225; tileX scales the
        // magnitude and >> 16 removes the tables' fixed point.
        playerState[2] = sinTable[(angleTick >> 8) % 360] * tileX >> 16;
        playerState[3] = cosTable[(angleTick >> 8) % 360] * tileX >> 16;
        launched = false;
        bumpCount = 160;
        barTarget = 0;
        for (int i = 0; i < 5; i++) {
            // Each of the five 18-int actor records gets staggered starting counters, so the
            // actors do not run in phase; fields 5 and 12 must be nonzero or the modulo throws.
            actorLeft[i * 18 + 6] = i * 234 % actorLeft[i * 18 + 5];
            actorLeft[i * 18 + 7] = 0;
            actorLeft[i * 18 + 13] = i * 134 % actorLeft[i * 18 + 12];
            actorLeft[i * 18 + 14] = 0;
        }
        angleDown = (angleTick + 23040) % 92160;
        angleUp = 0;
        bulletY = 0;
        bulletDir = 0;
        mouseX = (240 - animIndex) / 2 + ((playerState[0] * 22 / 16 >> 10) + animIndex - (cameraX2 >> 10));
        mouseY = (320 - animLoops) / 2 + ((playerState[1] * 22 / 16 >> 10) + animLoops - (cameraY2 >> 10));
        anchorX = 0;
        anchorY = -100;
        anchorTimer = 0;
        actorCount = 0;
        dragStart = 0;
        // -1 is outside any valid tile index.
        cachedTileX = -1;
        cachedTileY = -1;
        actionCount = 0;
        barPrev = 0;
        accelerating = false;
        clipEnabled = false;
    }

    /**
     * Checks the bottom row of surroundingCells; object-tagged cells give that object's sprite
     * group, other cells give 0. The middle cell wins when it holds an object. Otherwise a player
     * in the left half of the tile (pixel x & 15 < 8) uses slot 8 and one in the right half uses
     * slot 6. Returns true only when the chosen group is 2.
     */
    private static boolean isNearTarget() {
        short neighborA;
        int typeA;
        if (((neighborA = surroundingCells[6]) & 0x4000) != 0) {
            typeA = objects[(neighborA & 0x1fff) * 10 + 2];
        } else {
            typeA = 0;
        }
        short neighborB;
        int typeB;
        if (((neighborB = surroundingCells[7]) & 0x4000) != 0) {
            typeB = objects[(neighborB & 0x1fff) * 10 + 2];
        } else {
            typeB = 0;
        }
        short neighborC;
        int typeC;
        if (((neighborC = surroundingCells[8]) & 0x4000) != 0) {
            typeC = objects[(neighborC & 0x1fff) * 10 + 2];
        } else {
            typeC = 0;
        }
        if ((typeB == 0 ? (playerState[0] >> 10 & 0xf) < 8 ? typeC : typeA : typeB) == 2) {
            return true;
        }
        return false;
    }

}
