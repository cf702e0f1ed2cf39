/*
 * Runs the game's single background loop. run() first reads a packed resource into header bytes
 * and short and int tables, restores a 94-byte options record, builds fixed-point sine and cosine
 * tables and resets menu and level state. It then repeats until the static loop thread reference
 * is cleared. Each pass drains the queued key events into keyStates and routes them to the dialog,
 * splash, menu or in-game handler. It then advances either the game (camera pan, cutscene steps or
 * fixed 25 ms simulation steps) or the splash animation and menu layout. Nearly all state is
 * static and shared with the painting side through flags such as needsRepaint, repaintRequested
 * and canvasVisible, so the loop asks for a repaint and yields until the request has been served.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  private static int[] delayMs;
  private static int horizontalAlign;
  private static int checkpointIndex;
  private static boolean imageFlag;
  /**
   * PNG chunk type tags as ASCII bytes, per the PNG format.
   */
  private static byte[] trnsChunk = "tRNS".getBytes();
  private static byte[] iendChunk = "IEND".getBytes();
  private static byte[] idatChunk = "IDAT".getBytes();
  private static boolean gamePaused = false;
  private static byte[] imageData = new byte[4096];
  private static int imageDataLength;
  private static byte[] framebufferData = new byte[17431];
  private static int timer = 0;
  private static int frameCount = 0;
  private static int volume = 100;
  private static Object[] musicData;
  /**
   * Font.getFont(64, 1, 8) is a proportional, bold, small font in the MIDP Font constants; the
   * secondary font below is system face, plain, small.
   */
  private static Font mainFont = Font.getFont(64, 1, 8);
  private static Font secondaryFont = Font.getFont(0, 0, 8);
  private static int lastCommand = -1;
  private static int startDelayMs = -1;
  private static Graphics g = null;
  private static int horizontalExtent;
  private static int verticalExtent;
  private static int frameId;
  private static int currentTime;
  private static int gameTime;
  private static int frameDelta;
  private static boolean selectionChanged;
  private static int selectionChangeTime;
  private static int borderOffset;
  private static int scrollDirection;
  private static int firstFrame;
  private static int startTime;
  private static int[] tileMap = new int[4];
  /**
   * Options record of exactly 94 bytes stored as "ropt"; any other length is discarded and
   * replaced by defaults at startup.
   */
  private static byte[] options;
  private static byte[] headerBuffer;
  /**
   * Filled by run() from the resource; the menu code reads dataShorts[758 + item * 4 + 2] as a
   * per-item skip flag.
   */
  private static short[] dataShorts;
  private static int[] dataInts;
  private static boolean initialized;
  private static byte startupOption;
  private static boolean resumeFlag;
  private static DataInputStream resourceStream;
  /**
   * Pending key events, eventCount entries long: eventKeys holds the code and eventPressed tells
   * press from release; run() drains and resets the queue every pass.
   */
  private static int[] eventKeys = new int[20];
  /**
   * Indexed directly by key code, so every queued code must lie in 0..110.
   */
  private static boolean[] keyStates = new boolean[111];
  private static boolean[] eventPressed = new boolean[20];
  private static int eventCount = 0;
  private static boolean repaintRequested;
  private static Graphics targetGraphics;
  private static boolean canvasVisible;
  private static boolean gameStarted;
  private static boolean inGame;
  private static boolean paintingCompleted;
  public static boolean paused;
  private static boolean needsRepaint;
  /**
   * Setting this to null makes run() return at its next check, including from inside the paused
   * sleep loop.
   */
  public static Thread loop;
  private static GameScreen instance;
  private static int lastWaitTime;
  /**
   * The idle menu loop waits on this lock for up to 10 seconds, so a notify on it wakes the loop
   * early.
   */
  private static Object screenLock = new Object();
  private static boolean idle;
  private static boolean startRequested;
  private static boolean splashActive;
  private static boolean dialogOpen;
  private static boolean splashStarted;
  private static boolean splashSkipped;
  private static int containerSize;
  private static String pendingText;
  /**
   * One page id per menu level, indexed by menuDepth; the current page is menuStack[menuDepth].
   */
  private static int[] menuStack = new int[9];
  private static int[] menuItems = new int[30];
  private static int menuDepth;
  private static int selectedItem;
  private static int itemCount;
  private static int menuType;
  private static int activeItem;
  private static int firstVisibleItem;
  private static int lastMenu;
  private static int lastItem;
  private static int sliderValue;
  private static int visibleItemCount;
  private static int cursorY;
  private static int dialogLine;
  private static int sliderStep;
  private static int textOffset;
  private static int dialogLineCount;
  private static int sliderMax;
  private static int messageType;
  private static int messageX;
  private static int messageY;
  private static String messageText;
  /**
   * 360-entry tables in 16.16 fixed point (65536 is 1.0), indexed by whole degrees and built once
   * in run().
   */
  private static int[] sinTable;
  private static int[] cosTable;
  private static short[] levelTable;
  private static int activeLayer;
  private static int[] layerOffsets;
  private static int[] layerSizes;
  private static int reservedWidth;
  private static int reservedHeight;
  private static int activeEffect;
  private static short[] effectData;
  /**
   * Player record of 14 ints: run() reads [0],[1] as position, [2],[3] as the aim direction with
   * 10 fractional bits, [6],[7] as the starting camera point, [10] as the score that
   * displayedScore counts towards and bit 4 of [13] as a flag that stops the follow camera.
   */
  private static int[] player;
  private static int[] entityData;
  private static int[] entityState;
  private static int lastAngle;
  private static boolean optionFlag;
  private static int optionCounter;
  private static int cameraX;
  private static int cameraY;
  private static int boundMinX;
  private static int boundMaxX;
  private static int boundMinY;
  private static int boundMaxY;
  private static int[] levelGrid;
  private static int[] levelFlags;
  private static int stepMode;
  private static int[] objectData;
  private static int[] objectState;
  private static short[] pathData;
  /**
   * Degrees times 256; aimAngle >> 8 gives the table index, so the starting value 34560 is 135
   * degrees.
   */
  private static int aimAngle;
  /**
   * Kept between 3072 and 10240 by the up and down keys while aiming.
   */
  private static int aimPower;
  private static short[] triggerData;
  /**
   * Weight from 0 to 40 for blending the aiming camera into the follow camera; 40 or more means
   * the camera follows the player alone.
   */
  private static int cameraBlend;
  private static int turnStartTime;
  private static int controlFlags;
  /**
   * Ring of 1000 particles with six ints each; a birth time of -1 marks a slot the update skips.
   */
  private static int[] particles;
  private static int nextParticle;
  private static boolean[] markers;
  private static int[] extraParticles;
  private static int splashTime;
  private static int phaseTime;
  private static int particleTick;
  private static int splashPhase;
  private static int lastSplashPhase;
  private static boolean splashEffect;
  private static int displayedScore;
  private static boolean newRecord;
  private static boolean levelEnded;
  private static boolean resultShown;
  private static boolean cutsceneActive;
  private static int stepStartTime;
  private static int stepType;
  private static int requestedStep;
  private static int stepDuration;
  private static int scrollPosition;
  private static boolean cutscenePaused;
  private static boolean waitForStep;
  private static int currentStep;
  private static int resultCode;
  private static boolean quitRequested;
  private static int playTime;
  private static int stepDelta;
  private static int phaseTimer;
  /**
   * Unconsumed milliseconds for the fixed 25 ms simulation step.
   */
  private static int simAccumulator;
  private static int gamePhase;
  private static int markerX;
  private static int markerY;
  private static int phaseCounter;
  private static int comboCount;
  private static int comboScore;
  private static boolean panMode;
  private static int panTime;
  /**
   * Pan position in whole units; it is shifted left by 10 before it is passed to setCamera.
   */
  private static int panX;
  private static int panY;
  private static int panAxis;
  private static int panStepX;
  private static int panStepY;
  private static short fadeAlpha;
  private static int aimCameraX;
  private static int aimCameraY;
  private static int startValue;
  private static int[] levelInfo;
  private static boolean confirmPending;
  private static int worldIndex;
  private static int stageIndex;
  private static int levelIndex;
  private static int startLevelIndex;
  private static int worldCursor;
  private static boolean introPlaying;
  private static boolean firstRun;
  
  public final void run()
  {
    // Cleared here, so the initialisation block below always runs once per call of run().
    initialized = false;
    canvasVisible = true;
    try
    {
      // Reads the whole resource in a fixed order: 23 header bytes, then 894 shorts, then 693
      // ints. An IOException abandons the remaining reads silently and leaves the rest of the
      // tables at zero.
      openResource("i", 0L);
      headerBuffer = new byte[23];
      readRawData(0, 23, headerBuffer);
      dataShorts = new short[894];
      for (int index = 0; index < 894; index++) {
        dataShorts[index] = resourceStream.readShort();
      }
      dataInts = new int[693];
      for (int index = 0; index < 693; index++) {
        dataInts[index] = resourceStream.readInt();
      }
      closeResource();
    }
    catch (IOException ignored) {}
    if (!initialized)
    {
      // Milliseconds truncated to int; later timing only uses differences of such values.
      startTime = (int)System.currentTimeMillis();
      currentTime = 0;
      borderOffset = 0;
      scrollDirection = 0;
      freeMemory();
      // A missing record, or one of the wrong length, is replaced by 94 zero bytes with bytes 0
      // and 1 set to 1.
      if (((options = loadRecord("ropt")) == null) || (options.length != 94))
      {
        options = new byte[94];
        for (int index = 0; index < 94; index++) {
          options[index] = 0;
        }
        options[0] = 1;
        options[1] = 1;
        options[2] = 0;
      }
      // Byte 2 is read once into startupOption and then cleared in memory, so it affects only this
      // start.
      options[0] = 0;
      startupOption = options[2];
      options[2] = 0;
      loadAssetGroup(0);
      splashActive = true;
      lastMenu = -1;
      splashStarted = false;
      splashSkipped = false;
      activeItem = -1;
      lastItem = -1;
      cursorY = -1;
      dialogOpen = false;
      optionFlag = false;
      if (false == false)
      {
        optionFlag = true;
        optionCounter = 0;
      }
      resultCode = -1;
      particles = null;
      extraParticles = null;
      markers = null;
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
      levelIndex = 0;
      // Level table of 1296 ints; the menu reads the level count of a stage at worldIndex * 108 +
      // stageIndex * 18 + 1.
      levelInfo = loadIntTable(4, 0, 1296, (int[])null);
      activeLayer = -1;
      activeEffect = -1;
      levelTable = loadShortTable(0, 0, 568, (short[])null);
      comboCount = 0;
      comboScore = 0;
      levelEnded = false;
      cutsceneActive = false;
      panMode = false;
      resultShown = false;
      fadeAlpha = 255;
      resetProgress();
      firstRun = true;
      prepareScene(0);
      initialized = true;
      enterScene(0);
    }
    // These flags are reset on every entry to run(), so the loop always starts in menu mode with
    // no pending repaint or held keys.
    gameStarted = false;
    inGame = false;
    paintingCompleted = false;
    needsRepaint = false;
    resumeFlag = false;
    paused = false;
    clearKeyStates();
    resetClock();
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
      updateClock();
      // Events are handled in arrival order, so a press and a release of the same key in one pass
      // both take effect.
      for (int event = 0; event < eventCount; event++)
      {
        int key = eventKeys[event];
        if (eventPressed[event])
        {
          // Press handling has four exclusive targets: the dialog, the splash, the menu types and,
          // once inGame is set, handleGameKey.
          keyStates[key] = true;
          if (!inGame)
          {
            if (!startRequested)
            {
              if (dialogOpen)
              {
                if (matchesKey(key, 196625)) {
                  handleMenuAction(12, 1);
                }
                if (matchesKey(key, 43)) {
                  handleMenuAction(13, 1);
                }
                // Dialog scrolling keeps dialogLine within 0..dialogLineCount - 1 by clamping, not
                // wrapping.
                if ((matchesKey(key, 131085)) && (--dialogLine < 0)) {
                  dialogLine = 0;
                }
                if ((matchesKey(key, 131087)) && (++dialogLine >= dialogLineCount - 1)) {
                  dialogLine = dialogLineCount - 1;
                }
              }
              else if (splashActive)
              {
                // Key presses before splashStarted is set are ignored, so the splash cannot be
                // skipped before its first frame has been prepared.
                if ((splashStarted) && (matchesKey(key, 262166)))
                {
                  splashActive = false;
                  setupStateAudio(1);
                  setupState(1);
                  clearKeyStates();
                  resetClock();
                }
              }
              else
              {
                switch (menuType)
                {
                  case 0:
                  case 5:
                  {
                    // Direction is -1 or 1 for the two navigation keys and 0 otherwise, in which
                    // case the skip loop below does nothing.
                    int direction = 0;
                    if (matchesKey(key, 131085)) {
                      direction = -1;
                    }
                    if (matchesKey(key, 131087)) {
                      direction = 1;
                    }
                    // items whose flag is set are skipped
                    while (direction != 0)
                    {
                      selectionChanged = true;
                      selectionChangeTime = currentTime;
                      // Selection wraps at both ends: with itemCount 4, moving up from 0 gives 3
                      // and moving down from 3 gives 0.
                      if ((selectedItem += direction) < 0) {
                        selectedItem = itemCount - 1;
                      }
                      if (selectedItem >= itemCount) {
                        selectedItem = 0;
                      }
                      if (dataShorts[758 + ((menuItems[selectedItem] << 2) + 2)] == 0) {
                        direction = 0;
                      }
                    }
                    int item = menuItems[selectedItem];
                    // Only three keys activate the item, each with its own mode: 196625 gives 1,
                    // 131098 gives 2 and 131100 gives 3.
                    if ((!matchesKey(key, 196625)) && (!matchesKey(key, 131098)) && (!matchesKey(key, 131100))) {
                      break;
                    }
                    int mode = 1;
                    if (!matchesKey(key, 196625))
                    {
                      if (matchesKey(key, 131098)) {
                        mode = 2;
                      } else if (matchesKey(key, 131100)) {
                        mode = 3;
                      }
                    }
                    handleMenuAction(item, mode);
                    break;
                  }
                  case 1:
                    if (matchesKey(key, 131087)) {
                      sliderValue += sliderStep;
                    }
                    if (matchesKey(key, 131085)) {
                      sliderValue -= sliderStep;
                    }
                    // Clamped after both adjustments, so sliderValue always ends within
                    // 0..sliderMax.
                    if (sliderValue > sliderMax) {
                      sliderValue = sliderMax;
                    }
                    if (sliderValue < 0) {
                      sliderValue = 0;
                    }
                    break;
                  case 2:
                  {
                    // Case 2 dispatches on the current page id and ends with continue, so the
                    // shared back-key handling after the switch never runs for these pages.
                    int page = menuStack[menuDepth];
                    boolean scrollable = false;
                    switch (page)
                    {
                      case 5:
                        if (matchesKey(key, 196625))
                        {
                          confirmPending = false;
                          handleMenuAction(15, 1);
                        }
                        else if (matchesKey(key, 43))
                        {
                          confirmPending = false;
                          handleMenuAction(11, 1);
                        }
                        scrollable = true;
                        break;
                      case 6:
                        // Confirming on page 6 only works for an unlocked world, and then shows
                        // page 7 + worldCursor.
                        if ((matchesKey(key, 196625)) && (isWorldUnlocked(worldCursor)))
                        {
                          worldIndex = worldCursor;
                          showPage(7 + worldCursor);
                          break;
                        }
                        if (matchesKey(key, 43))
                        {
                          returnToMenu();
                          break;
                        }
                        // worldCursor is clamped to 0..2 rather than wrapped.
                        if (matchesKey(key, 131076))
                        {
                          if (--worldCursor < 0) {
                            worldCursor = 0;
                          }
                          break;
                        }
                        if ((matchesKey(key, 131078)) && (++worldCursor > 2)) {
                          worldCursor = 2;
                        }
                        break;
                      case 10:
                        if (matchesKey(key, 196625)) {
                          handleMenuAction(20, 1);
                        } else if (matchesKey(key, 43)) {
                          handleMenuAction(11, 1);
                        }
                        // Level selection wraps: moving left from 0 goes to the last level of the
                        // stage and moving right past the last goes back to 0.
                        if ((matchesKey(key, 131076)) && (--levelIndex < 0)) {
                          levelIndex = levelInfo[worldIndex * 108 + stageIndex * 18 + 1] - 1;
                        }
                        if ((matchesKey(key, 131078)) && (++levelIndex > levelInfo[worldIndex * 108 + stageIndex * 18 + 1] - 1)) {
                          levelIndex = 0;
                        }
                        break;
                      case 16:
                      case 17:
                      case 19:
                      case 20:
                      case 21:
                        if (matchesKey(key, 196625)) {
                          handleMenuAction(11, 1);
                        }
                        scrollable = true;
                        break;
                      case 18:
                        // Page 18 needs two confirms. The first, while resultCode is not 99, saves
                        // and calls requestResult(99); once resultCode is 99, the next one saves
                        // and goes back, and only then can the text scroll.
                        if ((matchesKey(key, 196625)) && (resultCode == 99))
                        {
                          saveSettings();
                          handleMenuAction(11, 1);
                        }
                        if (resultCode != 99)
                        {
                          if (matchesKey(key, 196625))
                          {
                            saveSettings();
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
                    // scrollText(1) and 131072 giving scrollText(3).
                    if (scrollable)
                    {
                      if (matchesKey(key, 131074)) {
                        scrollText(1);
                      }
                      if (matchesKey(key, 131072)) {
                        scrollText(3);
                      }
                    }
                    // The two navigation keys only restart the selection highlight timing on these
                    // pages.
                    if ((!matchesKey(key, 131085)) && (!matchesKey(key, 131087))) {
                      continue;
                    }
                    selectionChanged = true;
                    selectionChangeTime = currentTime;
                    continue;
                  }
                  default:
                    break;
                }
                // The back key at depth 0 picks its action by gameStarted; at any deeper level it
                // always runs action 11.
                if (matchesKey(key, 43))
                {
                  if (menuDepth == 0)
                  {
                    if (gameStarted) {
                      handleMenuAction(9, 1);
                    } else {
                      handleMenuAction(5, 1);
                    }
                  }
                  else
                  {
                    handleMenuAction(11, 1);
                  }
                }
              }
            }
          }
          else
          {
            handleGameKey(key);
          }
        }
        else if (keyStates[key])
        {
          // A release clears the held state only if it was set, so stray releases have no effect.
          keyStates[key] = false;
        }
      }
      // The queue is emptied after every pass, so events are never replayed.
      eventCount = 0;
      if (loop == null) {
        return;
      }
      if (inGame)
      {
        needsRepaint = true;
        boolean continueGame;
        update:
        {
          if (panMode)
          {
            // the camera sweeps the level bounds, one axis at a time
            if (gameTime - panTime > 20)
            {
              // Runs only after more than 20 ms and moves one step per 10 ms elapsed: after 35 ms,
              // steps is 3.
              int steps = (gameTime - panTime) / 10;
              panTime = gameTime;
              if (panAxis == 0)
              {
                panX += panStepX * steps;
                if (panStepX > 0)
                {
                  // Bounds are in 10-bit fixed point and shifted down to whole units. Reaching the
                  // far edge clamps inside it, switches axis (the & 1 toggles between 0 and 1) and
                  // reverses the step, so the camera goes round the bounds: along X, along Y, back
                  // along X, back along Y.
                  if (panX >= boundMaxX >> 10)
                  {
                    panX = (boundMaxX >> 10) - 1;
                    panAxis = panAxis + 1 & 1;
                    panStepX = -panStepX;
                  }
                }
                else if (panX <= (boundMinX >> 10) - 1)
                {
                  panX = boundMinX >> 10;
                  panAxis = panAxis + 1 & 1;
                  panStepX = -panStepX;
                }
              }
              else
              {
                panY += panStepY * steps;
                if (panStepY > 0)
                {
                  if (panY >= boundMaxY >> 10)
                  {
                    panY = (boundMaxY >> 10) - 1;
                    panAxis = panAxis + 1 & 1;
                    panStepY = -panStepY;
                  }
                }
                else if (panY <= (boundMinY >> 10) - 1)
                {
                  panY = boundMinY >> 10;
                  panAxis = panAxis + 1 & 1;
                  panStepY = -panStepY;
                }
              }
            }
            stepDelta = frameDelta;
            playTime += stepDelta;
            // The pan position is shifted back to 10-bit fixed point, and false is passed here
            // just as in the manual camera mode.
            setCamera(panX << 10, panY << 10, false);
            updateView();
            continueGame = !quitRequested;
          }
          else if (cutsceneActive)
          {
            currentStep = requestedStep;
            if (!cutscenePaused)
            {
              int elapsed = gameTime - stepStartTime;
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
                stepStartTime = gameTime;
                stepDuration = 0;
                nextCutsceneStep();
              }
            }
            continueGame = !quitRequested;
          }
          else if (levelEnded)
          {
            // The shift pair keeps the low 22 bits of frameDelta as a signed value, so ordinary
            // frame times pass through unchanged.
            stepDelta = frameDelta << 10 >> 10;
            updateView();
            continueGame = !quitRequested;
          }
          else if (gamePhase == 27)
          {
            // Phase 27 does no updates at all and only checks for quit.
            continueGame = !quitRequested;
          }
          else if (gamePhase != 29)
          {
            stepDelta = frameDelta << 10 >> 10;
            playTime += stepDelta;
            phaseTimer += stepDelta;
            // Aiming phase: bit 2 of controlFlags allows turning and bit 4 allows changing power.
            if (gamePhase == 10)
            {
              if ((controlFlags & 2) != 0)
              {
                boolean turnLeft = isKeyDown(131076);
                boolean turnRight = isKeyDown(131078);
                int heldTime;
                // A turn key must be held for 50 ms before the aim starts to move, so a short tap
                // does not turn.
                if (((turnLeft) || (turnRight)) && ((heldTime = playTime - turnStartTime) >= 50))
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
                    aimAngle += turn;
                  } else {
                    aimAngle -= turn;
                  }
                  normalizeAngle();
                  // The normalized angle is also kept in lastAngle.
                  lastAngle = aimAngle;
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
            if (gamePhase == 11)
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
              setCamera(cameraX + moveX, cameraY + moveY, false);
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
              if (gamePhase != 22) {
                stepSimulation(stepMode, -1);
              }
              // If a step ends the level, the rest of the frame is abandoned through the labelled
              // break and no repaint is requested.
              if (levelEnded)
              {
                needsRepaint = false;
                continueGame = !quitRequested;
                break update;
              }
              if (gamePhase == 12)
              {
                // Phase 12 also runs updateFinish each step, then checks again for the level
                // ending before applying the player's direction and updating objects.
                updateFinish();
                if (levelEnded)
                {
                  needsRepaint = false;
                  continueGame = !quitRequested;
                  break update;
                }
                applyDirection(player[2], player[3]);
                updateObjects();
              }
              // the shown score counts up towards the real one
              if (displayedScore + 100 <= player[10])
              {
                displayedScore += 100;
                // Only one increment is made per simulation step, and continue skips the smaller
                // ones: a gap of 250 closes as 100, 100 and then five steps of 10.
                continue;
              }
              if (displayedScore + 10 <= player[10])
              {
                displayedScore += 10;
                continue;
              }
              if (displayedScore + 1 <= player[10]) {
                displayedScore++;
              }
            }
            // The flag is compared against the stored best for the current world, stage and level
            // every frame and is never cleared here once set.
            if (displayedScore > getBestScore(worldIndex, stageIndex, levelIndex)) {
              newRecord = true;
            }
            if (gamePhase != 11) {
              if (gamePhase == 10)
              {
                // Both values are shifted from 16 fractional bits down to 10, so a full unit of
                // direction is 1024.
                player[2] = sinTable[((aimAngle >> 8) % 360)] >> 6;
                player[3] = cosTable[((aimAngle >> 8) % 360)] >> 6;
                // The aim camera is pushed ahead of the player by up to one and a half times a
                // screen margin. With reservedWidth 0, the margin is (240 / 2 / 22 - 1) * 22 + 11
                // = 99, so the push is up to 148 units, which the clamp below limits to 99 << 10.
                // Vertically, with reservedHeight 0, the margin is 121.
                int offsetX = player[2] * ((((240 - reservedWidth) / 2 / 22 - 1) * 22 + 11) * 3 / 2);
                int offsetY = player[3] * ((((320 - reservedHeight) / 2 / 22 - 2) * 22 + 11) * 3 / 2);
                if (offsetX < -(((240 - reservedWidth) / 2 / 22 - 1) * 22 + 11 << 10)) {
                  offsetX = -(((240 - reservedWidth) / 2 / 22 - 1) * 22 + 11 << 10);
                } else if (offsetX > ((240 - reservedWidth) / 2 / 22 - 1) * 22 + 11 << 10) {
                  offsetX = ((240 - reservedWidth) / 2 / 22 - 1) * 22 + 11 << 10;
                }
                if (offsetY < -(((320 - reservedHeight) / 2 / 22 - 2) * 22 + 11 << 10)) {
                  offsetY = -(((320 - reservedHeight) / 2 / 22 - 2) * 22 + 11 << 10);
                } else if (offsetY > ((320 - reservedHeight) / 2 / 22 - 2) * 22 + 11 << 10) {
                  offsetY = ((320 - reservedHeight) / 2 / 22 - 2) * 22 + 11 << 10;
                }
                // The player position is scaled by 22/16, and the shift pair clears the 10
                // fractional bits, so the camera target is always on a whole unit.
                aimCameraX = (player[0] * 22 / 16 >> 10 << 10) + offsetX;
                aimCameraY = (player[1] * 22 / 16 >> 10 << 10) + offsetY;
                setCamera(aimCameraX, aimCameraY, false);
              }
              else if ((player[13] & 4) == 0)
              {
                // The follow camera is skipped entirely while bit 4 of player[13] is set.
                int targetX = player[0] * 22 / 16 >> 10 << 10;
                int targetY = player[1] * 22 / 16 >> 10 << 10;
                // blend from the aiming view to the player over 40 steps
                if (cameraBlend < 40)
                {
                  // Linear blend: with cameraBlend 10 the target is one quarter of the player
                  // position plus three quarters of the last aim camera.
                  int remaining = 40 - cameraBlend;
                  targetX = targetX * cameraBlend / 40 + aimCameraX * remaining / 40;
                  targetY = targetY * cameraBlend / 40 + aimCameraY * remaining / 40;
                }
                setCamera(targetX, targetY, true);
              }
            }
            updateView();
            continueGame = !quitRequested;
          }
          else
          {
            // Phase 29 only waits for gameTime to pass phaseTimer and then switches to phase 12.
            if (gameTime > phaseTimer) {
              gamePhase = 12;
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
          levelGrid = null;
          levelFlags = null;
          objectData = null;
          objectState = null;
          pathData = null;
          triggerData = null;
          layerOffsets = null;
          layerSizes = null;
          entityData = null;
          entityState = null;
          player = null;
          effectData = null;
          unloadAssetGroup(2);
          setupState(3);
          setupStateAudio(3);
          freeMemory();
          gameStarted = false;
          inGame = false;
          needsRepaint = false;
          clearKeyStates();
          resetClock();
        }
      }
      else
      {
        boolean stayInMenu;
        // The splash runs on its own timer: its phases change at 3, 6, 9 and 12 seconds, and after
        // 16 seconds a key press is injected through keyPressed with the code dataShorts[17] - 50.
        if (splashActive)
        {
          if (!dialogOpen)
          {
            if (!splashStarted)
            {
              // First splash frame: the splash is set up, its timers are zeroed and sound 0 is
              // started once, guarded by splashStarted.
              initSplash();
              splashTime = 0;
              splashPhase = 0;
              phaseTime = 0;
              lastSplashPhase = 0;
              splashEffect = false;
              startSound(0, 128, 1);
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
              instance.keyPressed(dataShorts[17] - 50);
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
                    spawnParticle(120 - (areaWidth >> 1) + offsetX + nextRandom() % stepX, 160 - (areaHeight >> 1) + offsetY + nextRandom() % stepY, 5, 200, 2000, currentTime + nextRandom() % 400);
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
                  int particleY = nextRandom() % 320 << 10;
                  int speedX = 400 + nextRandom() % 800;
                  int speedY = -15 + nextRandom() % 1280;
                  particles[(nextParticle * 6)] = particleX;
                  particles[(nextParticle * 6 + 1)] = particleY;
                  particles[(nextParticle * 6 + 2)] = speedX;
                  particles[(nextParticle * 6 + 3)] = speedY;
                  particles[(nextParticle * 6 + 4)] = currentTime;
                  particles[(nextParticle * 6 + 5)] = 250 + nextRandom() % 1000;
                  // The ring index wraps at 1000, so new particles overwrite the oldest slots.
                  nextParticle = (nextParticle + 1) % 1000;
                }
              }
              // each particle: x, y, speed x, speed y, birth time, lifetime
              for (int offset = 0; offset < 6000; offset += 6)
              {
                int age;
                // A particle moves only after its birth time has passed and before its lifetime
                // runs out; a birth time of -1 marks a slot that is never used.
                if ((particles[(offset + 4)] != -1) && ((age = currentTime - particles[(offset + 4)]) >= 0) && (age < particles[(offset + 5)]))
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
        else if (startRequested)
        {
          stayInMenu = false;
        }
        else
        {
          // Scrolls the visible window just far enough that selectedItem lies within
          // firstVisibleItem .. firstVisibleItem + visibleItemCount - 1.
          while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
          }
          while (firstVisibleItem + visibleItemCount <= selectedItem) {
            firstVisibleItem++;
          }
          if ((menuType != 0) && (menuType != 5))
          {
            cursorY = -1;
          }
          else
          {
            int rowHeight = getLineHeight(1024);
            if (menuType == 5) {
              rowHeight = getIconRowHeight();
            }
            // Only menu types 0 and 5 reach this line, so the cursor sits at 88 plus one row
            // height for each row below the first visible one. For example, two rows down with
            // rows 20 high it is at 128.
            cursorY = 4 + (menuType != 1 ? 84 : 8 + getLineHeight(0)) + (selectedItem - firstVisibleItem) * rowHeight;
          }
          if (dialogOpen) {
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
          // effects and HUD are set up in that order before placePlayer and the first camera move,
          // which rely on the player array created here.
          if (!gameStarted)
          {
            setupStateAudio(2);
            setupState(2);
            unloadAssetGroup(1);
            pendingText = null;
            freeMemory();
            gameStarted = true;
            enterScene(3);
            prepareScene(3);
            loadAssetGroup(2);
            initLevel();
            player = new int[14];
            initPlayer();
            initObjects();
            selectObject(-1);
            initEffects();
            initHud();
            quitRequested = false;
            playTime = 0;
            stepDelta = 0;
            phaseTimer = 0;
            resultCode = -1;
            newRecord = false;
            // The aim starts at 135 degrees with power 6656, inside the 3072..10240 range.
            aimAngle = 34560;
            aimPower = 6656;
            markerX = -1;
            markerY = -1;
            lastAngle = aimAngle;
            gamePhase = 0;
            phaseCounter = 0;
            placePlayer();
            setCamera(player[6], player[7], true);
            startValue = computeStartValue();
            startLevelIndex = levelIndex;
            setControlMode(5);
            introPlaying = false;
            saveSettings();
          }
          else if (messageText != null)
          {
            // When resuming a game that is already running, the pending message is shown again.
            showMessage(messageType, messageText, messageX, messageY, false);
          }
          resetClock();
        }
      }
      if (loop == null) {
        return;
      }
      if (needsRepaint)
      {
        // After requesting a repaint, the loop yields until the canvas is visible and
        // repaintRequested has not been set again during the yield.
        instance.requestRepaint();
        do
        {
          repaintRequested = false;
          try
          {
            Thread.yield();
          }
          catch (Exception ignored) {}
        } while ((!canvasVisible) || (repaintRequested));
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
      // screenLock for up to 10 seconds, or until it is notified.
      if (!inGame & idle & lastWaitTime + 10000 < (int)System.currentTimeMillis()) {
        synchronized (screenLock)
        {
          try
          {
            screenLock.wait(10000L);
          }
          catch (Exception interrupted)
          {
            lastWaitTime = (int)System.currentTimeMillis();
          }
        }
      }
    }
  }
}
