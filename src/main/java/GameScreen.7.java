/*
 * A J2ME GameCanvas that keeps all game state in static fields and drives it through static
 * helpers. loadLevel reads a level resource into the collision map, the per-entity objectTable and
 * the int script in bulletX, then resolves script labels so processEntityFlags can later hand
 * entity handlers to runScript. Each frame, stepCamera advances a damped rotation fed by pointer
 * movement, and smoothCamera eases the 10-bit fixed-point camera towards its target inside the
 * limits that resetCameraBounds computed. drawScene and drawParticles turn player and camera
 * positions into screen coordinates and emit sprites through drawSprite, with screenId choosing
 * which effects appear.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int scrollOffset;
    private static int cursor;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] bufferA = new byte[17431];
    private static byte[] bufferB = new byte[17431];
    private static int[] angleTable = new int[465];
    private static int frameTick = 0;
    private static byte[] dataBuf;
    private static int clipX2;
    private static int clipHeight;
    private static int clipY;
    private static int tick;
    private static int currentTime;
    private static int frameDelta2;
    private static int blinkTime;
    private static int offsetX2;
    private static short[] shortTable;
    private static int[] dataInts;
    private static DataInputStream dataStream;
    private static boolean inGame;
    private static int[] sinTable;
    private static int[] cosTable;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] collisionMap;
    private static int animIndex;
    private static int animLoops;
    private static short[] angleTable2;
    private static int bgScroll;
    private static int bgSpeed;
    private static int[] playerState;
    private static int[] enemyX;
    private static int[] actorState;
    private static int actorCount;
    /**
     * Rotation in 1/256 degree units, kept in 0..92159 by stepCamera and read as whole degrees via
     * angle >> 8.
     */
    private static int angle;
    private static int angularVel;
    private static int bulletY;
    private static int bulletDir;
    private static int mouseX;
    private static int mouseY;
    private static int anchorY;
    private static int bonusY;
    private static int dragX;
    private static int anchorX;
    private static int dragStart;
    private static int bonusTimer2;
    /**
     * Camera position and target are 10-bit fixed point; the drawing code shifts them right by 10
     * to get pixels.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int camMinX;
    private static int camMaxX;
    private static int camMinY;
    private static int camMaxY;
    private static int[] bulletX;
    /**
     * Ten ints per entity: slots 0 and 1 hold script positions for runScript (0 means none), 2 a
     * type byte, 5 and 8 a second byte, 9 the collision map cell.
     */
    private static int[] objectTable;
    private static int entityCount;
    private static int jumpHeight;
    private static int bestStage;
    private static int[] bulletVx;
    private static int baseScore;
    private static int bonusPoints;
    private static int barTarget;
    private static boolean dialogOpen;
    private static int colorBits;
    private static int cameraSpeed;
    private static int comboCount;
    private static int screenId;
    private static int[] levelTable;
    private static int worldIndex;
    private static int stageIndex;
    private static int cellIndex;

    /**
     * angleTable2 is indexed by key & 255 in tryTrigger; clearing both fields lets the first
     * trigger pass its cooldown check.
     */
    private static void initLookup() {
        angleTable2 = loadShortArray(0, 5604, 142, (short[]) null);
        bgScroll = 0;
        bgSpeed = 0;
    }

    /**
     * Acts only on screen 12 and once more than bgScroll ticks have passed since bgSpeed; the next
     * cooldown comes from dataInts even when the table entry plays no sample.
     */
    private static void tryTrigger(int key, int pitch) {
        if (screenId == 12 && tick > bgSpeed + bgScroll) {
            short sound;
            if ((sound = angleTable2[key & 255]) > 0) {
                playSample(sound, pitch, 1);
            }
            bgScroll = dataInts[sound + 27];
            bgSpeed = tick;
        }
    }

    private static void drawCursor(boolean skipDraw) {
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
            drawSprite(sprite, bulletY, bulletDir, 3, dir);
        }
    }

    // Derives a direction from (x, y) with a fixed-point arctangent approximation and nudges the actor joints towards it.
    private static void rotateWobble(int x, int y, int strength) {
        int px = x;
        int py = y;
        int denom;
        // denom is |y| but at least 1, so both divisors below (px + denom with px >= 0, denom - px
        // with px < 0) stay positive.
        if ((denom = y < 0 ? -py : py) == 0) {
            denom = 1;
        }
        int angle1;
        if (px >= 0) {
            angle1 = 51471 - (51471 * ((px - denom << 8) / (px + denom)) >> 8);
        } else {
            angle1 = 154415 - (51471 * ((px + denom << 8) / (denom - px)) >> 8);
        }
        int signedAngle;
        int deg;
        // The signed result is scaled to degrees and wrapped into 0..359.
        if ((deg = (signedAngle = py < 0 ? -angle1 : angle1) * 180 / 205887) < 0) {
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
            // Squared error times weight over strength, plus 1, then given the sign of d0: d0 =
            // 90, weight 256, strength 2500 gives 8100 * 256 / 2500 + 1 = 830.
            int delta1 = (d0 = 180 - (actorState[base + 8] + rot) % 360) * d0 * weight / strength + 1;
            if (d0 < 0) {
                delta1 = -delta1;
            }
            actorState[base + 7] += delta1;
            int d1;
            int delta2 = (d1 = 180 - (actorState[base + 15] + rot) % 360) * d1 * weight / strength + 1;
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
            // Same 22/16 factor that drawScene and drawParticles apply to positions and sine
            // values; 160 becomes 220.
            actorState[base] = actorState[base] * 22 / 16;
            actorState[base + 1] = actorState[base + 1] * 22 / 16;
        }
        enemyX = loadIntArray(0, 928, 256, (int[]) null);
        for (int k = 0; k < enemyX.length; k++) {
            enemyX[k] = enemyX[k] * 22 / 16;
        }
    }

    private static void stepCamera(int nx, int ny) {
        // Pointer input is sampled only when actorCount is 0, every fourth call, since actorCount
        // cycles 0..3 below.
        if (actorCount == 0) {
            // The absolute position pulls weakly (divisor 2500); the movement since the last
            // sample, passed as new minus old, pulls harder (divisor 350).
            rotateWobble(nx, ny, 2500);
            int oldX = mouseX;
            mouseX = nx;
            int dx = oldX - mouseX;
            int oldY = mouseY;
            mouseY = ny;
            rotateWobble(-dx, -(oldY - mouseY), 350);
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
        if (++actorCount == 4) {
            actorCount = 0;
        }
        // bonusY drops 1024 per call; once it is more than 65536 below dragX it restarts at
        // -10240.
        bonusY -= 1024;
        if (dragX - bonusY > 65536) {
            bonusY = -10240;
        }
    }

    private static void drawScene(boolean immediate) {
        // Screen x: half of the room left over in a 240-wide view, plus the player's x scaled by
        // 22/16 in pixels, minus the camera in pixels; baseY does the same against 320.
        int baseX = (240 - animIndex) / 2 + ((playerState[0] * 22 / 16 >> 10) + animIndex - (cameraX >> 10));
        int baseY = (320 - animLoops) / 2 + ((playerState[1] * 22 / 16 >> 10) + animLoops - (cameraY >> 10));
        if (screenId == 12) {
            // Ring size follows barTarget: 17000 gives 40 sprites. Even entries turn one way and
            // odd ones the other, each at its own speed.
            for (int k = 0; k < barTarget * 40 / 17000; k++) {
                int base;
                int ang = (base = (k & 1) == 0 ? 0 : Integer.MAX_VALUE)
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
        // In immediate mode the screen position is only stored in bulletY (x) and bulletDir (y),
        // and drawCursor(true) draws nothing; a later non-immediate call draws at that stored
        // spot.
        if (immediate) {
            int dirY = baseY;
            int dirX = baseX;
            bulletY = baseX;
            bulletDir = dirY;
            drawCursor(immediate);
            return;
        }
        drawCursor(immediate);
        // For 2000 time units after dragStart the badge switches 3 sprites higher on alternate
        // 200-unit steps; sprite 41 marks playerState[12] equal to baseScore.
        if ((playerState[13] & 2) != 0 && bonusPoints != 0) {
            int elapsed;
            int blink;
            drawSprite((blink = (elapsed = currentTime - dragStart) <= 2000 && (elapsed / 200 & 1) == 0 ? 3 : 0)
                    + (playerState[12] == baseScore ? 41 : 40), baseX, baseY - 40 - 13 + 11, 3, 0);
        }
    }

    private static void setAnchor(int newAnchorX, int newAnchorY, int newBonusY) {
        // Ignored in world 0, stage 0. bonusY and dragX start equal, so stepCamera's 1024-per-call
        // drift passes 65536 on the 65th call.
        if (worldIndex != 0 || stageIndex != 0) {
            anchorX = newAnchorX;
            anchorY = newAnchorY;
            bonusY = newBonusY;
            dragX = newBonusY;
        }
    }

    private static void drawParticles(int x, int y, int seed, int range) {
        // Effects are drawn one pixel above the given point.
        y--;
        if (screenId == 12 && !dialogOpen) {
            // Higher comboCount means fewer particles; from 1536 upward count is 0 or less and
            // none are drawn.
            int count = 24 - (comboCount >> 6);
            for (int p = 0; p < count; p++) {
                // Guards the modulo below against a zero range.
                if (range == 0) {
                    range = 1;
                }
                int m;
                int slot;
                // m is the particle's distance; slot, at least 1, is the angular spread around
                // seed.
                if ((slot = (m = hash(seed * p) % range) >> 3) == 0) {
                    slot = 1;
                }
                int ang;
                // Adds 360 until the angle is non-negative, because % can return a negative value.
                for (ang = (seed + hash(p) % slot - (slot >> 1)) % 360; ang < 0; ang += 360) {
                }
                int sx = sinTable[ang] * 22 / 16;
                int sy = cosTable[ang] * 22 / 16;
                int dx1 = (sx >> 8) * m >> 10;
                int dy1 = (sy >> 8) * m >> 10;
                int rnd = 512 + (hash(p * seed) & 511);
                // Particles rise with comboCount, each by a random factor between 512/1024 and
                // 1023/1024.
                int lift = -(comboCount * rnd >> 10) >> 5;
                int variant;
                if ((variant = (p + (comboCount >> 6)) * 3 / 8) > 2) {
                    variant = 2;
                }
                drawSprite(variant + 10, x + dx1, y + dy1 + lift, 3, (colorBits + p * 377 >> 8) + hash(p) & 3);
            }
            return;
        }
        if (screenId == 10 || screenId == 11) {
            int sinV = sinTable[seed % 360] * 22 / 16;
            int cosV = cosTable[seed % 360] * 22 / 16;
            // Segment length grows with range: range 64 gives 30 * 256 >> 8 = 30 pixels.
            int radius = 30 * (range + 192) >> 8;
            int baseAng = seed;
            int endY = y + (radius * cosV >> 16);
            int endX = x + (radius * sinV >> 16);
            int startY = y;
            int startX = x;
            int dxSeg = endX - startX;
            int dySeg = endY - startY;
            int ddx = dxSeg << 10;
            int ddy = dySeg << 10;
            int negDy = -dySeg;
            int dxCopy = dxSeg;
            int len = approxDistance(dxSeg << 10, dySeg << 10);
            // unit normal of the segment in 10-bit fixed point
            int stepY = (negDy << 20) / len;
            int stepX = (dxCopy << 20) / len;
            // The phase runs faster on longer segments, so the sprites' speed along the line
            // follows its length.
            bonusTimer2 += (len >> 8) * frameDelta2;
            int baseXs = startX << 10;
            int baseYs = startY << 10;
            for (int j = 0; j < 120; j++) {
                // wob in 0..1023 is each sprite's fraction of the way along the segment in 10-bit
                // fixed point.
                int wob = (currentTime * (j + 128) + bonusTimer2 >> 9) + j * 17 + (hash(j * 17 + 53) >> 1) & 1023;
                int sinJ = sinTable[((currentTime >> 3) + (hash(j) >> 1)) % 360];
                // Sideways sine wobble along the normal, shrinking to nothing as wob nears 1024 at
                // the far end.
                int offX = ((stepY * sinJ >> 10) * 240 >> 10) * (1024 - wob) >> 10;
                int offY = ((stepX * sinJ >> 10) * 240 >> 10) * (1024 - wob) >> 10;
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
            int cx2 = (240 - animIndex) / 2 + ((playerState[0] * 22 / 16 >> 10) + animIndex - (cameraX >> 10));
            int cy2 = (320 - animLoops) / 2 + ((playerState[1] * 22 / 16 >> 10) + animLoops - (cameraY >> 10));
            // Thirty sprites around the player, fanned up to 180 degrees either side of seed and
            // scaled by 220 rather than drawScene's 170.
            for (int k = 0; k < 30; k++) {
                int ang2 = 180 - ((currentTime * (128 + k * 7) >> 10) + (hash(k * 13) >> 1)) % 180;
                if ((k & 1) == 0) {
                    ang2 = -ang2;
                }
                int ang3 = baseAng + 360 + ang2;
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
                drawSprite(12, cx2 + ox2, cy2 + oy2, 3, fr);
            }
            // Final sprite marks the segment's end point.
            drawSprite(8, x + (radius * sinV >> 16), y + (radius * cosV >> 16), 3, 0);
        }
    }

    private static void resetCameraBounds() {
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraY = 0;
        cameraX = 0;
        // Limits are 10-bit fixed point. With animIndex 0 and mapWidth 20: camMinX = (120 - 11) <<
        // 10 and camMaxX = (440 - 120 - 11) << 10.
        camMinX = (240 - animIndex) / 2 - 11 << 10;
        camMinY = (320 - animLoops) / 2 - 11 << 10;
        camMaxX = mapWidth * 22 - (240 - animIndex) / 2 - 11 << 10;
        camMaxY = mapHeight * 22 - (320 - animLoops) / 2 - 11 << 10;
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
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            clampCamera();
        }
    }

    private static void smoothCamera() {
        int lerp;
        // cameraSpeed 75 gives 512, halving the gap each call; 150 or more jumps straight to the
        // target.
        if ((lerp = (cameraSpeed << 10) / 150) > 1024) {
            lerp = 1024;
        }
        cameraX += (cameraTargetX - cameraX) * lerp >> 10;
        cameraY += (cameraTargetY - cameraY) * lerp >> 10;
        clampCamera();
    }

    private static void clampCamera() {
        if (cameraX > camMaxX) {
            // The target is clamped too, so smoothCamera stops pulling towards a point outside the
            // limits.
            cameraTargetX = cameraX = camMaxX;
        } else if (cameraX < camMinX) {
            cameraTargetX = cameraX = camMinX;
        }
        if (cameraY > camMaxY) {
            cameraTargetY = cameraY = camMaxY;
            // The early return cannot skip a needed check, since resetCameraBounds keeps camMinY
            // <= camMaxY.
            return;
        }
        if (cameraY < camMinY) {
            cameraTargetY = cameraY = camMinY;
        }
    }

    /**
     * Linear search returning the first matching index, or -1.
     */
    private static int findScriptIndex(int value) {
        for (int index = 0; index < bulletX.length; index++) {
            if (bulletX[index] == value) {
                return index;
            }
        }
        return -1;
    }

    private static void parseScriptLabels() {
        // Entries follow marker -4 and run to -3 or -5; each entry is an opcode, an operand, then
        // data up to -6. With no -4, the search's -1 makes the scan start at 0.
        for (int p = findScriptIndex(-4) + 1; bulletX[p] != -3 && bulletX[p] != -5; p++) {
            int op = bulletX[p];
            p++;
            if (op == 3) {
                // bestStage gets the operand's position; loadLevel sets it to -1 first, so it
                // stays -1 when no opcode 3 exists.
                bestStage = p;
            } else if (op == 1) {
                // Handler positions are p + 1, so they are never 0, and 0 in objectTable still
                // means no handler.
                objectTable[(bulletX[p] - 67108864) * 10] = p + 1;
            } else {
                // Other opcodes bind slot 1 of every entity whose type byte matches the operand
                // after the offset is removed.
                for (int k = 0; k < entityCount; k++) {
                    if (objectTable[k * 10 + 2] == bulletX[p] - 134217728) {
                        objectTable[k * 10 + 1] = p + 1;
                    }
                }
            }
            // skip to the end-of-entry marker
            for (; bulletX[p] != -6; p++) {
            }
        }
    }

    private static void loadLevel() {
        // levelTable takes 108 ints per world, 18 per stage and 3 per cell from offset 3; the
        // cell's first value selects a three-int descriptor at dataInts[228 + 3n].
        bulletX = loadIntArray(dataInts[228 + levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3],
                dataInts[228 + (levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 1)],
                dataInts[228 + (levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3] * 3 + 2)], (int[]) null);
        for (int k = 0; k < 14; k++) {
            playerState[k] = 0;
        }
        int stage = levelTable[worldIndex * 108 + stageIndex * 18 + 3 + cellIndex * 3 + 1];
        openResource(new StringBuffer().append("b").append(shortTable[stage + 483]).toString(), (long) dataInts[stage + 73]);
        try {
            // Start position is stored in 10-bit fixed point and copied into playerState[0..1] at
            // the end.
            playerState[6] = dataStream.readShort() << 10;
            playerState[7] = dataStream.readShort() << 10;
            objectTable = new int[(entityCount = dataStream.readShort()) * 10];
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
                objectTable[k * 10 + 2] = dataStream.readByte();
                objectTable[k * 10 + 5] = dataStream.readByte();
                objectTable[k * 10 + 8] = objectTable[k * 10 + 5];
                objectTable[k * 10 + 9] = entry;
            }
        } catch (Exception e) {
        }
        // A read failure is swallowed, leaving the entities read so far; the resource is closed
        // either way.
        closeResource();
        bulletVx = new int[7];
        bestStage = -1;
        parseScriptLabels();
        // jumpHeight gets the position of the -5 marker.
        jumpHeight = findScriptIndex(-5);
        playerState[0] = playerState[6];
        playerState[1] = playerState[7];
    }

    private static void processEntityFlags(int flags) {
        // Bit 16384 marks a cell that loadLevel linked to an entity; the low 13 bits give its
        // index.
        if ((flags & 16384) != 0) {
            int idx = flags & 8191;
            int handler1;
            if ((handler1 = objectTable[idx * 10]) != 0) {
                // Slot 0 runs before slot 1, and either may be absent.
                runScript(handler1, idx);
            }
            int handler2;
            if ((handler2 = objectTable[idx * 10 + 1]) != 0) {
                runScript(handler2, idx);
            }
        }
    }
}
