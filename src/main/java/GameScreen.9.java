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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixels;
   private static int imageWidth;
   private static int imageHeight;
   /**
    * PNG chunk type names (end and image data) as byte arrays.
    */
   private static byte[] TAG_END_BYTE = "IEND".getBytes();
   private static byte[] TAG_DATA_BYTE = "IDAT".getBytes();
   private static boolean imageReady;
   private static int imageIndex = 0;
   private static Object[] cache;
   private static boolean useBufferGraphics = false;

   /**
    * Font used
    */
   private static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private static int frameCount;
   private static int delay;
   private static int remaining;

   /**
    * Animation tick counter
    */
   private static int tick;

   /**
    * Graphics that all drawing goes to
    */
   private static Graphics graph;
   private static boolean locked;
   private static boolean soundOn;
   private static boolean vibrateOn;
   private static boolean paused;
   private static int scrollX;
   private static int scrollY;
   private static int targetX;
   private static int targetY;
   private static int waitTicks;

   /**
    * Sine table in whole degrees
    */
   private static int[] sinTable;
   private static int mapWidth;
   private static int mapHeight;
   /**
    * handleKey reads elements 0 and 1 as a position, scales each by 22/16 and truncates it to a
    * multiple of 1024 before centring the camera on it.
    */
   private static int[] player;
   private static int angle;
   /**
    * Camera position in the same fixed point as world coordinates; the projection and view helpers
    * compare against it after shifting by 10.
    */
   private static int camX;
   private static int camY;
   /**
    * Set by the eight-way choice in state 12 or stepped by 256 per held key in state 10; state 10
    * then copies it into angle.
    */
   private static int directionAngle;
   /**
    * Set once the first key in state 12 has picked one of the eight directions; after that, keys
    * only bend an axis direction into a diagonal.
    */
   private static boolean directionChosen;
   private static boolean pauseAllowed;
   private static int lastSpeed;
   /**
    * Bits read in handleKey: 1 allows state 12, 2 allows turning, 8 allows state 11 and 0x10
    * allows direction choice in state 12.
    */
   private static int controlFlags;
   private static boolean inDialog;
   private static boolean inMessage;
   /**
    * Below 7 the current message can still be skipped ahead to step 7; 9 is written when a
    * following message is queued.
    */
   private static byte messageStep;
   private static boolean hasNextMessage;
   /**
    * Any value other than -1 makes toScreenY follow the camera at a quarter rate and lifts the
    * tower background's ground line.
    */
   private static int specialMode;
   private static int speed;
   private static int gameState;
   private static boolean showingMap;
   /**
    * One bit per direction key; state 27 accepts a key only when its bit is set.
    */
   private static short allowedDirections;
   private static boolean finished;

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
               graph.setColor(topColor);
               graph.fillRect(x, 0, width, 320);
            }
            return;
         }
         // The strip ends above the screen; bit 2 paints the whole column below it with the bottom
         // colour.
         if (y + height < 0) {
            if ((fillMode & 2) != 0) {
               graph.setColor(bottomColor);
               graph.fillRect(x, 0, width, 320);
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
            graph.setColor(topColor);
            graph.fillRect(x, 0, width, y);
         }
         // Keeps the clipped height of the last band so the bottom fill below can start exactly
         // where that band ends.
         int drawHeight = bandHeight;
         // Stops at the end of the strip (the +1 admits a band that starts on the last row) or at
         // the bottom of the screen.
         for (; posFixed < (y + height << 8) + 1 && posFixed >> 8 < 320; posFixed += stepFixed) {
            // Takes the integer part of each fixed-point channel and shifts it into its RGB byte.
            graph.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
            // Trims the final band so it does not spill past y + height.
            if ((posFixed >> 8) + bandHeight > y + height) {
               drawHeight = y + height - (posFixed >> 8);
            }
            graph.fillRect(x, posFixed >> 8, width, drawHeight);
            redFixed += redStep;
            greenFixed += greenStep;
            blueFixed += blueStep;
         }
         // posFixed has already moved one step past the last band, so subtracting bandHeight and
         // adding drawHeight gives that band's bottom edge.
         if ((fillMode & 2) != 0 && (posFixed >> 8) - bandHeight < 320) {
            graph.setColor(bottomColor);
            int bottomY = (posFixed >> 8) - bandHeight + drawHeight;
            graph.fillRect(x, bottomY, width, 320 - bottomY);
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
      int tileWidth = spriteWidth(spriteId);
      int depthCopy = depth;
      int widthCopy = tileWidth;
      // World width of one tile at this depth; a 32 pixel tile at depth 64 gives (32<<7)/64 = 64,
      // then <<10, which projects back to 32 pixels.
      int spacing = (tileWidth << 7) / depthCopy << 10;
      int start;
      // Rounds the start down to a multiple of spacing (for a non-negative start) and steps one
      // tile further left, so the first tile covers the left edge.
      int firstX = toScreenX((start = viewLeft(depth) + offsetX) - start % spacing - spacing - offsetX, depth);
      int screenY = toScreenY(worldY, depth);
      // The tile's index in world space; it keys the jitter so each tile keeps its offset while
      // scrolling.
      int column = start / spacing;
      for (int drawX = firstX; drawX < 240; drawX += spriteWidth(spriteId)) {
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
         pairWidth += spriteWidth(spriteId + k);
      }
      int depthCopy = depth;
      int widthCopy = pairWidth;
      // Same alignment as drawRepeatedLayer, but the repeat unit is the combined width of the two
      // sprites.
      int spacing = (pairWidth << 7) / depthCopy << 10;
      int left;
      int firstX = toScreenX((left = viewLeft(depth)) - left % spacing - spacing, depth);
      int screenY = toScreenY(worldY, depth);
      int index = 0;
      // index has already been increased, so (index - 1) % 2 picks the width of the sprite that
      // was just drawn.
      for (int drawX = firstX; drawX < 240; drawX += spriteWidth(spriteId + (index - 1) % 2)) {
         int currentId = spriteId + index % 2;
         int lift = 0;
         if (raiseOdd && index % 2 == 1) {
            // Raises every second sprite by an eighth of its height.
            lift = -spriteHeight(currentId) >> 3;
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
         int depthTop = depth;
         int centerTop = camY + 320;
         // Vertical counterpart of viewLeft, giving the top world y visible at this depth; the
         // next step gives the bottom, capped at bottomY.
         int top = (-163840 + camY - centerTop << 7) / depthTop + centerTop;
         int depthBottom = depth;
         int centerBottom = camY + 320;
         int bottom;
         if ((bottom = (163840 + camY - centerBottom << 7) / depthBottom + centerBottom) > bottomY) {
            bottom = bottomY;
         }
         int baseCell = 35840;
         // Cells are 35840<<4 = 573440 world units square; each holds one sprite.
         int cell = 35840 << 4;
         int height = spriteHeight(spriteId);
         int depthH = depth;
         int heightCopy = height;
         // Starts one sprite height plus two cells above the top, aligned to the cell grid, so
         // sprites crossing the top edge are still drawn.
         for (int cellY = top - ((height << 7) / depthH << 10) - (cell << 1) - top % cell; cellY < bottom; cellY += cell) {
            int width = spriteWidth(spriteId);
            int depthW = depth;
            int widthCopy = width;
            for (int cellX = left - ((width << 7) / depthW << 10) - (cell << 1) - left % cell; cellX < right
                  + cell; cellX += cell) {
               // Offsets within the cell are keyed on cellX & cellY; x may move up to two cells
               // and then subtracts scroll, so the drift changes no item's hash key.
               int itemY = cellY + hash(((cellX & cellY) << 2) + 2) % cell;
               int itemX = cellX + hash(((cellX & cellY) << 2) + 1) % (cell << 1) - scroll;
               if (pass == 0) {
                  drawWorldSprite(itemX, itemY, depth, spriteId, 3);
               }
               int roll;
               // Splashes appear only in the bottom row, and only when six bits of a hash that
               // changes every 8192 units of tick + itemX are all zero.
               if (pass == 1 && cellY + cell >= bottom
                     && ((roll = hash(cellX * 19 + cellY * 7 + (tick + itemX >> 13)) >> 1 >> 8) & 0x3f) == 0) {
                  int screenX = toScreenX(itemX, depth);
                  int screenY = toScreenY(itemY, depth) + (spriteHeight(spriteId) >> 1);
                  // Bit 12 of tick + itemX + itemY switches the last argument between 0 and 4.
                  drawSprite(312, screenX, screenY, 17, (tick + itemX + itemY >> 12 & 1) == 0 ? 0 : 4);
                  // Five drop sprites, 18 pixels apart (offsets 0 to 72), below the splash, each
                  // shifted sideways by hash % 23 minus 11.
                  for (int dropY = screenY; dropY < screenY + 81; dropY += 18) {
                     int dropX = screenX - 11 + hash(screenY + (tick >> 7)) % 23;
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
      int groundCopy = groundY;
      // Height of that span on screen at depth 50; with mapHeight 10, groundY is 198<<10 and
      // 198*50>>7 gives 77.
      int skyHeight = groundY * 50 >> 7 >> 10;
      int groundScreenY = toScreenY(groundY, 50);
      int groundBottomY = toScreenY(groundY, 100);
      // Mode 1 also fills the screen above the sky with its top colour.
      fillGradient(0, skyScreenY, 240, skyHeight + 1, skyTopColor, skyBottomColor, 12, 1);
      drawParticleLayer(0, 20, 300);
      drawParticleLayer(0, 40, 301);
      // Runs from the ground line at depth 50 to the ground line at depth 100; mode 2 fills
      // whatever lies below.
      fillGradient(0, groundScreenY, 240, groundBottomY - groundScreenY, groundTopColor, groundBottomColor, 12, 2);
      drawAlternatingLayer(groundY, 50, 0, 302, 36, 2, false);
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
      int first = (start = viewLeft(110) + frontOffset) - start % frontSpacing - frontSpacing;
      int end = viewRight(110) + frontSpread;
      for (int pos = first; pos < end + frontSpacing; pos += frontSpacing) {
         int itemDepth = 110 + hash(pos + 110) % 6;
         int screenY = toScreenY(frontY, itemDepth);
         drawSprite(304, toScreenX(pos - hash(pos) % frontSpread - frontOffset, itemDepth), screenY, 36, 0);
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
      int pixelsCopy = mapPixels;
      int span;
      // span is the map width at depth 94; x runs down from span by tick<<6 and wraps every two
      // spans.
      drawSprite(190, toScreenX((span = (mapPixels << 7) / depth << 10) - (tick << 6) % (span + span), 94), bottomY,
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
      int wallTop = wallY = groundY - (28672 << 7) / wallDepth;
      int roofDepth = 20;
      int roofOffset = 15872;
      int roofY = wallTop - (15872 << 7) / roofDepth;
      int skyTopY = toScreenY(-groundY, 24);
      int roofScreenY = toScreenY(roofY, 24);
      int groundScreenY = toScreenY(groundY, 24);
      int bottomScreenY = toScreenY(groundY, 104);
      int stripeDepth = 20;
      int stripeWidth = 44;
      // Sky stripes repeat every 44 pixels at depth 20; each 44-pixel column is two 22-pixel
      // gradients, aligned to the world so they scroll with parallax.
      int spacing = (44 << 7) / stripeDepth << 10;
      int left;
      int firstX;
      for (int stripeX = firstX = toScreenX((left = viewLeft(20)) - left % spacing - spacing, 20); stripeX < 240; stripeX += 44) {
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
      drawAlternatingLayer(frontY = baseY + (37600 << 7) / frontDepth, 32, 0, 408, 36, 2, true);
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
      if (showingMap) {
         if (isKey(key, 196616)) {
            // Centres the camera on the player's scaled position, then leaves the map view.
            centerCamera(player[0] * 22 / 16 >> 10 << 10, player[1] * 22 / 16 >> 10 << 10, false);
            resetView();
            showingMap = false;
            return;
         }
         if (pauseAllowed && isKey(key, 131092)) {
            prepareMenu();
            openMenu();
         }
         return;
      }
      if (inMessage) {
         int pressed = key;
         // Key 196616 advances the message: it first skips to step 7, then goes to the queued next
         // message with a sound, and otherwise closes and marks the game finished.
         if (isKey(key, 196616)) {
            if (messageStep < 7) {
               skipToStep(7);
               return;
            }
            if (hasNextMessage) {
               messageStep = 9;
               hasNextMessage = false;
               playSound(14, 128, 1);
               return;
            }
            closeMessage();
            pauseAllowed = false;
            finished = true;
            inMessage = false;
            return;
         }
         // From step 7 on, key 43 leaves the message and switches to state 5.
         if (isKey(pressed, 43) && messageStep >= 7) {
            setState(5);
            inMessage = false;
         }
         return;
      }
      if (inDialog) {
         handleDialogKey(key);
         return;
      }
      switch (gameState) {
         case 5:
         case 20:
         case 21:
         case 22:
            handleDialogKey(key);
            return;
         case 10:
            if ((controlFlags & 1) != 0 && isKey(key, 131083)) {
               setState(12);
            }
            // Key 44 returns even when bit 8 is clear, so it never reaches the menu check.
            if (isKey(key, 44)) {
               if ((controlFlags & 8) != 0) {
                  setState(11);
               }
               return;
            }
            if ((controlFlags & 2) != 0) {
               // Held keys turn by 256 on each call, then angle and lastSpeed take the current
               // values.
               if (isKeyHeld(131078)) {
                  directionAngle -= 256;
                  updateDirection();
               }
               if (isKeyHeld(131076)) {
                  directionAngle += 256;
                  updateDirection();
               }
               angle = directionAngle;
               lastSpeed = speed;
            }
            break;
         case 11:
            if (!isKey(key, 44) && !isKey(key, 131083)) {
               break;
            }
            setState(10);
            return;
         case 12:
            if ((controlFlags & 0x10) != 0) {
               // The first key picks one of eight directions 11520 apart: four direction keys give
               // the axis values and keys 107, 101, 99 and 105 give the diagonals.
               if (!directionChosen) {
                  if (isKey(key, 131074)) {
                     directionAngle = 0;
                     directionChosen = true;
                  } else if (isKey(key, 131078)) {
                     directionAngle = 23040;
                     directionChosen = true;
                  } else if (isKey(key, 131072)) {
                     directionAngle = 46080;
                     directionChosen = true;
                  } else if (isKey(key, 131076)) {
                     directionAngle = 69120;
                     directionChosen = true;
                  } else if (isKey(key, 107)) {
                     directionAngle = 11520;
                     directionChosen = true;
                  } else if (isKey(key, 101)) {
                     directionAngle = 34560;
                     directionChosen = true;
                  } else if (isKey(key, 99)) {
                     directionAngle = 57600;
                     directionChosen = true;
                  } else if (isKey(key, 105)) {
                     directionAngle = 80640;
                     directionChosen = true;
                  }
               } else if (isKey(key, 131074)) {
                  // A later key bends only an axis direction; here 69120 becomes 80640 and 23040
                  // becomes 11520, and diagonals stay unchanged.
                  if (directionAngle == 69120) {
                     directionAngle = 80640;
                  } else if (directionAngle == 23040) {
                     directionAngle = 11520;
                  }
               } else if (isKey(key, 131078)) {
                  if (directionAngle == 46080) {
                     directionAngle = 34560;
                  } else if (directionAngle == 0) {
                     directionAngle = 11520;
                  }
               } else if (isKey(key, 131072)) {
                  if (directionAngle == 69120) {
                     directionAngle = 57600;
                  } else if (directionAngle == 23040) {
                     directionAngle = 34560;
                  }
               } else if (isKey(key, 131076)) {
                  if (directionAngle == 46080) {
                     directionAngle = 57600;
                  } else if (directionAngle == 0) {
                     directionAngle = 80640;
                  }
               }
            }
            if (isKey(key, 44)) {
               setState(26);
               return;
            }
            break;
         case 27:
            // Accepts a key only when its bit is set in allowedDirections.
            if (isKey(key, 131076) && (allowedDirections & 8) != 0
                  || isKey(key, 131078) && (allowedDirections & 0x10) != 0
                  || isKey(key, 131072) && (allowedDirections & 2) != 0
                  || isKey(key, 131074) && (allowedDirections & 0x40) != 0
                  || isKey(key, 99) && (allowedDirections & 1) != 0
                  || isKey(key, 101) && (allowedDirections & 4) != 0
                  || isKey(key, 105) && (allowedDirections & 0x20) != 0
                  || isKey(key, 107) && (allowedDirections & 0x80) != 0) {
               // Sets gameState directly and handles the same key again, so the state 12 branch
               // uses it to pick the direction.
               gameState = 12;
               handleKey(key);
            }
            break;
         // State 29 ignores every key, including the menu key.
         case 29:
            return;
         default:
            if (isKey(key, 131083)) {
               setState(10);
            }
            break;
      }
      // Reached only by branches that break; the menu opens only while pauseAllowed is still true.
      if (pauseAllowed && isKey(key, 131092)) {
         prepareMenu();
         openMenu();
      }
   }
}
