/*
 * Runs the menu layer of a 240x320 game canvas: a stack of menu screens described by a packed
 * short table, the actions their items trigger, and the painting of list menus, text pages, the
 * splash sequence and the in-game view. Navigation goes through pushMenu or popMenu into
 * buildMenu, which reads the screen layout from dataTable and collects the visible items.
 * activateItem then dispatches on an item's kind, sometimes via checkConfirmation, which holds the
 * item back until the user confirms it. paintMenu draws whatever buildMenu prepared. All state is
 * static and shared, so the code relies on menuDepth, cursorIndex and highlightItems staying
 * consistent between these calls.
 */
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] palette;
   private static int scrollOffset;
   private static int cursor;
   private static boolean alphaMode;
   private static byte[] plteChunkType = "PLTE".getBytes();
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] chunkBuffer = new byte[4096];
   private static byte[] bufferA = new byte[17431];
   private static int bitDepth;
   private static int frameWidth;
   private static byte[] bufferB = new byte[17431];
   private static int frameCounter = 0;
   private static Player currentPlayer;
   private static int volume = 100;
   private static int fillColor;
   private static int currentSound = -1;
   private static int queuedSound = -1;
   private static int keyState;
   private static int keyPressed;
   private static int keyReleased;
   private static int keyRepeat;
   private static int lastKey;
   private static int tick;
   private static int elapsedTime;
   private static boolean alwaysShowArrows;
   private static int pointerX;
   private static int pointerY;
   private static int pointerState;
   /**
    * Option bytes. Index 0 is the sound flag (toggling it stops music), index 1 triggers a
    * vibration when switched on, and index 2 is the level the sound slider shows; indices 4 to 92
    * are wiped by the progress reset.
    */
   private static byte[] settings;
   // menu items are stored as 4 shorts each from offset 758: kind, argument, state, label
   private static short[] dataTable;
   private static byte defaultOptionValue;
   private static boolean exitRequested2;
   private static String[] stringTable = new String[281];
   private static boolean[] eventFlags = new boolean[20];
   private static int loadProgress = 0;
   private static Graphics graphics;
   private static boolean inMenu;
   private static boolean inGame;
   private static GameMidlet _midlet;
   public static Thread _gameThread;
   private static boolean menuDrawn;
   private static boolean gameOver2;
   private static boolean inSplash;
   private static boolean confirmActive;
   private static boolean levelLoaded;
   private static int pendingConfirmItem;
   private static String confirmText;
   /**
    * Open menu ids, deepest at menuDepth; selectedSlot keeps each level's cursor while a child is
    * open, so nesting is limited to nine levels.
    */
   private static int[] menuStack = new int[9];
   private static int[] selectedSlot = new int[9];
   /**
    * Ids of the visible items of the current list menu, in display order; highestMpConsumed is how
    * many are valid.
    */
   private static int[] highlightItems = new int[30];
   /**
    * -1 means no menu is open, so the next pushMenu has no cursor to save.
    */
   private static int menuDepth;
   private static int cursorIndex;
   private static int highestMpConsumed;
   private static int btnState;
   private static int menuParam;
   private static int sXOfs;
   private static int gridRows;
   private static int currentMp;
   private static int textScroll;
   private static int drawHeight;
   private static int confirmScroll;
   private static int confirmLineStep;
   private static int scoreValue;
   private static int confirmLineCount;
   private static int textMaxScroll;
   private static int timeValue;
   private static int lifeCount;
   private static int stageIndex;
   private static int comboCount;
   private static int boxX;
   private static int boxWidth;
   private static int activeMode;
   private static int boxHeight;
   private static int[] levelCounters;
   private static int cameraX2;
   private static int cameraY2;
   private static int dragFixedPt;
   private static int startBonusTime;
   /**
    * Holds 1000 slots of six ints; a start tick of -1 marks a free slot.
    */
   private static int[] particles;
   private static int splashTime;
   private static int frameNumber;
   private static int[] replayData;
   private static int hitTarget;
   private static int releaseY;
   private static boolean dragActive;
   private static int[] dragPath;
   private static int roundScore;
   private static int roundHits;
   private static int intId;
   private static int tutorialStep;
   private static boolean worldReadyForFirstMap;
   private static boolean selectedLevelId;
   private static int levelProgress;
   private static int currentWorld;
   private static int currentLevel;
   private static int lastWorldId;
   private static int selectedWorldId;
   private static boolean playModeEarned;
   private static boolean allWorldsCleared;
   private static boolean inBonusMode;
   private static boolean bonusModeUnlocked;
   private static boolean worldsModeUnlocked;
   private static boolean playModeUnlocked;
   private static boolean selectedWorldCleared;
   private static int selectedWorldCount;
   private static boolean buildWorldsCleared;
   private static boolean unlocksDirty;

   /**
    * Music is stopped before the settings are written, so the saved state matches what was playing
    * when the thread reference was dropped.
    */
   public static void stopGame() {
      _gameThread = null;
      stopMusic();
      saveSettings();
   }

   /**
    * inGame is cleared first so returnToMenu treats this as a return from play, not from the
    * splash.
    */
   private static void leaveGame() {
      stopMusic();
      inGame = false;
      returnToMenu();
   }

   /**
    * Rebuilds the menu stack from scratch. From the splash it only loads resource set 1, turns
    * sound off and asks the item-7 question. From the pause menu it reopens the remembered menu
    * (currentMp, or menu 2 when that is -1). Otherwise it loads set 2, starts music 1 and opens
    * root menu 0, plus any queued submenu in gridRows.
    */
   private static void returnToMenu() {
      if(inSplash) {
         loadImages(1);
         loadData(1);
         settings[0] = 0;
         checkConfirmation(7);
         return;
      }

      gameOver2 = false;
      menuDepth = -1;
      if(inMenu) {
         if(currentMp != -1) {
            pushMenu(currentMp);
            currentMp = -1;
         } else {
            pushMenu(2);
         }

         stopMusic();
         return;
      }

      // Unlock flags are recomputed only when unlocksDirty is set. The three flags are cleared
      // before updateUnlocks, and earned progress then re-grants them; bonus mode needs both
      // allWorldsCleared and inBonusMode.
      loadImages(2);
      loadData(2);
      playMusic(1);
      if(!levelLoaded && !levelLoaded) {
         lastWorldId = 0;
         selectedWorldId = 0;
         worldReadyForFirstMap = false;
         selectedLevelId = false;
         selectedWorldCleared = false;
         selectedWorldCount = 0;
         buildWorldsCleared = false;
         if(unlocksDirty) {
            bonusModeUnlocked = false;
            worldsModeUnlocked = false;
            playModeUnlocked = false;
            updateUnlocks();
            if(playModeEarned) {
               playModeUnlocked = true;
            }

            if(allWorldsCleared) {
               worldsModeUnlocked = true;
            }

            if(allWorldsCleared && inBonusMode) {
               bonusModeUnlocked = true;
            }

            unlocksDirty = false;
         }

         levelLoaded = true;
      }

      pushMenu(0);
      // gridRows works as a one-shot request: it opens on top of the root menu and is reset to -1
      // so it does not reopen next time.
      if(gridRows != -1) {
         pushMenu(gridRows);
         gridRows = -1;
      }

   }

   // returns false and opens the confirmation text when the item needs to be confirmed first
   private static boolean checkConfirmation(int itemIndex) {
      // Items of kind 2 and 3 reuse the argument field as a confirm flag; a value of 1 means the
      // action waits for confirmation.
      short needsConfirm = dataTable[758 + ((itemIndex << 2) + 1)];
      // While a confirmation is open this returns true, which is what lets item 12 replay the held
      // item without opening a second prompt.
      if(!confirmActive && needsConfirm == 1) {
         confirmActive = true;
         pendingConfirmItem = itemIndex;
         String template = stringTable[4];
         String itemName = stringTable[dataTable[758 + ((itemIndex << 2) + 3)]];
         // "%1" in the template is replaced by the item's label
         int pos = template.indexOf("%1");
         confirmText = pos == -1 ? template
               : template.substring(0, pos) + itemName + template.substring(pos + 2, template.length());
         // The text is wrapped to 226 pixels and to the height left below the header and above the
         // soft-key line, the same area buildMenu uses.
         wrapText(1024, confirmText, 226, 319 - fontHeight(0) - (4 + (btnState != 1?84:8 + fontHeight(0))), false);
         confirmScroll = 0;
         return false;
      }

      return true;
   }

   /**
    * clickType 1 is a select press; for sliders 2 and 3 step the value up and down. Several kinds
    * check clickType, so other press types leave toggles, submenus and actions alone.
    */
   private static void activateItem(int itemIndex, int clickType) {
      short kind = dataTable[758 + (itemIndex << 2)];
      short arg = dataTable[758 + ((itemIndex << 2) + 1)];
      if(kind == 1 && clickType == 1) {
         pushMenu(arg);
      }

      if(kind == 4 && clickType == 1) {
         // Toggles flip between 0 and 1 and are saved at once, so a crash right after the toggle
         // still keeps the new value.
         settings[arg] = (byte)(1 - settings[arg]);
         saveSettings();
         if(arg == 0) {
            stopMusic();
         }

         if(arg == 1 && settings[1] != 0) {
            vibrate(200);
         }
      }

      if(kind == 5) {
         if(clickType == 1) {
            changeSetting(arg, 100);
         }

         if(clickType == 2) {
            changeSetting(arg, 1);
         }

         if(clickType == 3) {
            changeSetting(arg, -1);
         }

         // A slider with argument 0 that reaches zero stops the music, the same as switching the
         // sound flag off.
         if(arg == 0 && settings[arg] == 0) {
            stopMusic();
         }

         saveSettings();
      }

      // checkConfirmation is evaluated last, so non-selecting presses never open a prompt.
      if(kind == 2 && clickType == 1 && checkConfirmation(itemIndex)) {
         if(itemIndex == 9) {
            gameOver2 = true;
         }

         if(itemIndex == 5) {
            _midlet.destroyApp(false);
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

         // Restores the sound level from defaultOptionValue, using 64 when that is zero, turns
         // sound on and restarts playback at the new volume.
         if(itemIndex == 7) {
            settings[2] = defaultOptionValue;
            if(settings[2] == 0) {
               settings[2] = 64;
            }

            settings[0] = 1;
            setVolume(settings[2]);
            restartMusic();
         }
      }

      if(kind == 3 && clickType == 1 && checkConfirmation(itemIndex)) {
         if(itemIndex == 33) {
            // A locked mode opens an info menu (21 here, 20 and 19 below) instead of starting,
            // unless progress has already earned it.
            if(!playModeUnlocked && !playModeEarned) {
               pushMenu(21);
               return;
            }

            roundScore = 0;
            roundHits = 0;
            loadImages(3);
            playMusic(2);
            resetGame();
            // A new round needs fresh per-level counters and entity state before setupLevel and
            // the player, item and timer setup that read them.
            levelCounters = new int[14];
            initBoard();
            initEntities();
            initView();
            resetGame();
            setupLevel(1);
            initPlayers(3);
            initItems();
            initTimers();
            dragPath = loadInts(0, 5316, 288, (int[])null);
            intId = 0;
            dragFixedPt = -1;
            setHitTarget(0);
            startBonusTime = 144000;
            pushMenu(18);
         } else {
            if(itemIndex == 32) {
               if(!worldsModeUnlocked && !allWorldsCleared) {
                  pushMenu(20);
               } else {
                  pushMenu(17);
               }
            }

            if(itemIndex == 31) {
               if(!bonusModeUnlocked && (!allWorldsCleared || !inBonusMode)) {
                  pushMenu(19);
               } else {
                  pushMenu(16);
               }
            }

            if(itemIndex == 20) {
               gameOver2 = true;
            }

            if(itemIndex == 10) {
               worldReadyForFirstMap = true;
               gameOver2 = true;
               beginWorld();
            }

            // Items 21 to 27 pick one of seven worlds; for example item 23 selects world 2. The
            // level index is reset only when the world actually changes, so re-entering the same
            // world keeps the chosen level.
            if(itemIndex >= 21 && itemIndex <= 27) {
               if(currentWorld != itemIndex - 21) {
                  currentLevel = 0;
               }

               currentWorld = itemIndex - 21;
               pushMenu(10);
            }

            if(itemIndex == 14) {
               tutorialStep = 0;
               setTransition(5);
               gameOver2 = true;
            }

            // Progress reset: it clears the "tchs" store, scores and unlocks and zeroes settings 4
            // to 92. Settings 0 to 3 keep the user's options.
            if(itemIndex == 29) {
               clearStore("tchs");
               replayData = null;
               resetScores();
               bonusModeUnlocked = false;
               worldsModeUnlocked = false;
               playModeUnlocked = false;

               for(int i = 4; i < 93; i++) {
                  settings[i] = 0;
               }

               currentLevel = 0;
               currentWorld = 0;
               levelProgress = 0;
               updateUnlocks();
               pushMenu(14);
            }
         }
      }

   }

   /**
    * Reads the layout of the menu at the top of the stack. Type 0 and 5 are item lists, 1 is a
    * wrapped text page and 2 is a custom screen. It sets highestMpConsumed to the number of
    * entries and drawHeight to how many fit on screen.
    */
   private static void buildMenu() {
      int menuId = menuStack[menuDepth];
      short menuOffset = dataTable[menuId + 736];
      btnState = dataTable[638 + menuOffset];
      menuParam = dataTable[638 + (menuOffset + 1)];
      highestMpConsumed = 0;
      sXOfs = 0;
      int rowSize = fontHeight(1024);
      if(btnState == 5) {
         rowSize = rowHeight();
      }

      // Usable height is 319 minus the soft-key font height minus the header (88 pixels for
      // non-text screens). With a font height of 20 and rows of 16 this gives (319 - 20 - 88) / 16
      // = 13 rows.
      drawHeight = (319 - fontHeight(0) - (4 + (btnState != 1?84:8 + fontHeight(0)))) / rowSize;
      if(btnState == 5) {
         drawHeight = (319 - fontHeight(0) - (4 + (btnState != 1?84:8 + fontHeight(0)))) / rowHeight();
      } else {
         drawHeight = (319 - fontHeight(0) - (4 + (btnState != 1?84:8 + fontHeight(0)))) / fontHeight(1024);
      }

      if(btnState != 0 && btnState != 5) {
         if(btnState == 1) {
            String text = "";
            short source = dataTable[638 + (menuOffset + 2)];
            short textId = dataTable[638 + (menuOffset + 3)];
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

            wrapText(1024, text, 226, 319 - fontHeight(0) - (4 + (btnState != 1?84:8 + fontHeight(0))), false);
            textScroll = 0;
            // A text page counts as one entry, so list code that checks highestMpConsumed still
            // sees a non-empty screen.
            highestMpConsumed++;
         } else if(btnState == 2) {
            initCustomScreen(menuId);
         }
      } else {
         int firstEnabled = -1;

         for(int i = 3; i < dataTable[638 + (menuOffset + 2)] + 3; i++) {
            short item;
            // State 2 hides an item entirely; state 1 keeps it visible but greyed and
            // unselectable.
            if((item = dataTable[638 + (menuOffset + i)]) != -1 && dataTable[758 + ((item << 2) + 2)] != 2) {
               highlightItems[highestMpConsumed] = item;
               if(firstEnabled == -1 && dataTable[758 + ((item << 2) + 2)] == 0) {
                  firstEnabled = highestMpConsumed;
               }

               highestMpConsumed++;
            }
         }

         // If the restored cursor sits on a greyed item, it moves to the first selectable one;
         // when none exists the cursor stays put.
         if(dataTable[758 + ((highlightItems[cursorIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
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
      menuStack[menuDepth] = menuId;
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
      if(exitRequested2) {
         return;
      }

      // Subtraction binds before the shift, so this is (fontHeight + 1) / 2. For a font height of
      // 16 the arrows are 8 pixels tall, centred on y = 312.
      int size = 320 - (319 - fontHeight(1024)) >> 1;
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
   private static void drawSoftKeys(int topIndex, int bottomIndex) {
      if(exitRequested2) {
         return;
      }

      fillColor = 0;
      graphics.setColor(16763904);
      if(topIndex != -1) {
         drawString(1024, stringTable[topIndex], 3, 319 - fontHeight(1024), 20);
      }

      if(bottomIndex != -1) {
         drawString(1024, stringTable[bottomIndex], 237, 319 - fontHeight(1024), 24);
      }

   }

   /**
    * Draws in priority order: an open confirmation replaces everything, then the splash, then the
    * current menu by its layout type.
    */
   private static void paintMenu() {
      clipTo(0, 0, 240, 320);
      if(confirmActive) {
         drawBackground();
         int top = 4 + (btnState != 1?84:8 + fontHeight(0));
         graphics.setColor(16777215);
         // The confirmation scrolls whole lines: confirmScroll counts lines and confirmLineStep is
         // the pixel height of each.
         drawText(1024, 7, top, confirmScroll * confirmLineStep);
         drawScrollArrows(confirmScroll > 0, confirmScroll < confirmLineCount - 1);
         drawSoftKeys(2, 3);
         return;
      }

      if(inSplash) {
         // The wipe position grows with splashTime. At splashTime 1024 it is 512 * 240 / 1024 =
         // 120 pixels, and it reaches the full 240 at 2048.
         int reveal = (splashTime >> 1) * 240 >> 10;
         if(frameNumber < 4) {
            graphics.setColor(13421772);
            graphics.fillRect(0, 0, 240, 320);
         } else {
            int alpha;
            // reveal 120 gives alpha 128; alpha is capped at 255 once the wipe has covered the
            // screen.
            if((alpha = (reveal << 8) / 240) > 255) {
               alpha = 255;
            }

            fillGradient(0, 0, 240, 320, blendColor(13421772, 3324159, alpha), blendColor(13421772, 12183551, alpha), 12);
         }

         if(frameNumber > 0 && splashTime < 500 || frameNumber == 4 && splashTime < 2500 || frameNumber < 4 && splashTime > 5750) {
            drawImage(13, 120, 240, 3, 0);
         } else {
            drawImage(14, 120, 240, 3, 0);
         }

         if(frameNumber == 1) {
            drawImage(49, 120, 174, 33, 0);
            drawImage(50, 120, 174, 17, 0);
         }

         if(frameNumber == 2) {
            drawImage(47, 120, 160, 3, 0);
         }

         if(frameNumber == 3) {
            drawImage(46, 120, 160, 3, 0);
         }

         if(frameNumber == 4) {
            // Frame 4 is a horizontal wipe: image 46 stays right of the reveal column while image
            // 48 and the bottom-left image 9 appear to its left.
            clipTo(reveal, 0, 240 - reveal, 320);
            drawImage(46, 120, 160, 3, 0);
            clipTo(0, 0, 240, 320);
            clipTo(0, 0, reveal, 320);
            drawImage(48, 120, 160, 3, 0);
            drawImage(9, 1, 320 - fontHeight(1024), 36, 0);
            clipTo(0, 0, 240, 320);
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
               drawImage(image, particles[p] >> 10, particles[p + 1] >> 10, 3, 0);
            }
         }

         drawSoftKeys(59, -1);
         return;
      }

      menuDrawn = true;
      drawBackground();
      int y = 4 + (btnState != 1?84:8 + fontHeight(0));
      int leftKey = -1;
      boolean up = false;
      boolean down = false;
      int rightKey;
      // The right soft key reads 6 in a submenu, 9 in the pause menu and 8 at the root.
      if(menuDepth > 0) {
         rightKey = 6;
      } else if(inMenu) {
         rightKey = 9;
      } else {
         rightKey = 8;
      }

      switch(btnState) {
      case 0:
         // Only the window from sXOfs down to drawHeight rows is drawn, so scrolling just changes
         // sXOfs.
         for(int row = sXOfs; row < highestMpConsumed && row - sXOfs < drawHeight; row++) {
            int itemBase = highlightItems[row] << 2;
            short kind = dataTable[itemBase + 758];
            short arg = dataTable[758 + (itemBase + 1)];
            short state = dataTable[758 + (itemBase + 2)];
            short labelId = dataTable[758 + (itemBase + 3)];
            String text = stringTable[labelId];
            int color = 16763904;
            if(kind == 4) {
               String prefix = text + " : ";
               // Toggles show string 10 when the setting is 1 and string 11 otherwise.
               if(settings[arg] == 1) {
                  text = prefix + stringTable[10];
               } else {
                  text = prefix + stringTable[11];
               }
            }

            int x = 120;
            if(kind == 5) {
               text = text + " : ";
               int textWidth = stringWidth(1024, text);
               // The label plus a 60-pixel slider is centred on x = 120. For a label 80 wide the
               // group spans 50 to 190, the slider starts at 130 and the label is centred at 90.
               int sliderX = 120 - (textWidth + 60 >> 1) + textWidth;
               x = sliderX - (textWidth >> 1);
               if(arg == 0) {
                  // The slider with argument 0 shows settings[2], the stored level, rather than
                  // the on/off byte.
                  drawSlider(sliderX, y, 60, fontHeight(1024), settings[2]);
               } else {
                  drawSlider(sliderX, y, 60, fontHeight(1024), settings[arg]);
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
                     leftKey = settings[2] != 0?11:10;
                  } else {
                     leftKey = settings[arg] != 0?11:10;
                  }
               } else {
                  leftKey = 5;
               }
            }

            fillColor = 0;
            graphics.setColor(color);
            drawString(1024, text, x, y, 17);
            if((kind == 5 || kind == 6) && row == cursorIndex) {
               // side arrows around the selected adjustable item
               int labelWidth = stringWidth(1024, stringTable[dataTable[758 + ((itemBase >> 2 << 2) + 3)]] + (kind == 5?" : ":""));
               int arrowY = y;
               int spanWidth = labelWidth + (kind == 5?60:1) + 2 + 3;
               if(!exitRequested2) {
                  int centerY = arrowY + (fontHeight(1024) >> 1);
                  int halfHeight = fontHeight(1024) >> 1;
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
                  // arrows are drawn only if alwaysShowArrows is set.
                  if(!clamped || alwaysShowArrows) {
                     graphics.setColor(16763904);
                     DirectUtils.getDirectGraphics(graphics).fillTriangle(left - 1, centerY - halfHeight, left - arrowWidth, centerY, left - 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                     DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, centerY - halfHeight, right + arrowWidth, centerY, right + 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                  }
               }
            }

            y += fontHeight(1024);
         }

         if(sXOfs > 0) {
            up = true;
         }

         if(sXOfs < highestMpConsumed - drawHeight) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(leftKey, rightKey);
         return;
      case 1:
         graphics.setColor(16763904);
         drawText(1024, 7, 4 + (btnState != 1?84:8 + fontHeight(0)), textScroll);
         if(textScroll > 0) {
            up = true;
         }

         if(textScroll < textMaxScroll) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(-1, rightKey);
         return;
      case 2:
         switch(menuStack[menuDepth]) {
         case 5:
            drawAbout();
            drawSoftKeys(57, 6);
            return;
         case 6:
            drawBackground();
            return;
         case 10:
            drawBackground();
            drawLevelSelect();
            return;
         case 16:
         case 17:
         case 19:
         case 20:
         case 21:
            drawBackground();
            drawResults();
            drawSoftKeys(31, -1);
            return;
         case 18:
            // hitTarget 99 shows the results screen in place of the play field.
            if(hitTarget == 99) {
               drawResults();
               drawSoftKeys(31, -1);
               return;
            }

            updateView();
            drawField();
            if(dragActive) {
               setDragClip(true);
            }

            // Camera coordinates also carry 10 fractional bits.
            drawScene(cameraX2 >> 10, cameraY2 >> 10);
            if(dragActive) {
               setDragClip(false);
            }

            drawHud();
            if(hitTarget == 35) {
               fillColor = 0;
               graphics.setColor(16777215);
               // The text rises as releaseY grows. At 4096 it starts at y = 320 - 160 = 160, and
               // at 8192 it reaches the top.
               drawText(512, 0, 320 - (320 * releaseY >> 13), 0);
               return;
            }

            fillColor = 0;
            graphics.setColor(16777215);
            drawText(activeMode, boxX, boxWidth, boxHeight);
            return;
         default:
            return;
         }
      case 5:
         // Same windowed loop as layout 0, but each row is drawn by drawRow and uses rowHeight for
         // spacing.
         for(int row = sXOfs; row < highestMpConsumed && row - sXOfs < drawHeight; row++) {
            int itemBase = highlightItems[row] << 2;
            short kind = dataTable[itemBase + 758];
            short state;
            if((state = dataTable[758 + (itemBase + 2)]) != 1 && row == cursorIndex) {
               if(kind != 4 && kind != 5) {
                  leftKey = 5;
               } else {
                  leftKey = 7;
               }
            }

            drawRow(y, itemBase >> 2);
            y += rowHeight();
         }

         if(sXOfs > 0) {
            up = true;
         }

         if(sXOfs < highestMpConsumed - drawHeight) {
            down = true;
         }

         drawScrollArrows(up, down);
         drawSoftKeys(leftKey, rightKey);
         return;
      default:
         break;
      }
   }
}
