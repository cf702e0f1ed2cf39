/*
 * Draws a full-screen 240x320 game canvas that only paints a frame when the game thread asks for
 * one. requestRepaint arms the isRunning flag and blocks in serviceRepaints, and paint clears the
 * flag and sets frameRendered once it finishes. paint picks one of three paths: a paused path
 * showing a boxed animated message or the loading screen, a menu path, or the in-game path. The
 * in-game path draws clipped world layers, then border bars, panels, HUD and title text. All state
 * is static and shared with the constructor, which records the midlet and this instance.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static int[] palette;
	private static int chunkOffset;
	private static int chunkSize;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static int frameWidth;
	private static int frameCounter = 0;
	private static int volume = 100;
	private static Font smallFont = Font.getFont(64, 1, 8);
	private static int fillColor;
	private static int lastKey = -1;
	private static int clipY;
	private static int currentTime;
	private static int startTime;
	private static short[] shortTable;
	private static boolean exitRequested2;
	private static int loadingDots;
	/**
	 * Holds 281 entries, which paint reads by fixed index for its messages and titles.
	 */
	private static String[] stringTable = new String[281];
	private static Graphics graphics;
	private static boolean isRunning = false;
	private static boolean frameRendered;
	private static boolean inGame;
	private static boolean inPause;
	private static boolean inBattle;
	private static GameMidlet midlet;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int cursorIndex;
	private static int attackPower;
	private static int aboutState;
	private static int currentXp;
	private static int camRange;
	private static int itemTotal;
	private static int bonusTimer;
	private static int animPhase;
	private static int animIndex;
	private static int animLoops;
	private static int clipLeft;
	private static int bottomBarY;
	private static int clipTop;
	private static int clipRight;
	private static int bottomBarHeight;
	private static int clipWidth;
	private static int clipHeightInv;
	private static int[] playerState;
	private static int anchorY;
	private static int bonusY;
	private static int anchorX;
	private static int cameraX;
	private static int cameraY;
	private static int focusIndex;
	private static int cameraX2;
	private static int cameraY2;
	private static int clipW;
	private static int inputFlags;
	private static boolean dead;
	private static boolean dialogOpen;
	private static int colorBits;
	private static int screenId;
	private static int bonusCount;
	private static int bonusMultiplier;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static boolean cameraPanning;
	private static short dashPower;
	private static int worldIndex;
	private static int stageIndex;

	// A limit below 65536 is a single value; otherwise its high 16 bits give a count
	// and its low 16 bits an offset into shortTable.
	private static boolean containsValue(int value, int limit)
	{
		if(limit < 65536)
		{
			if(value == limit)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// For example, limit (3 << 16) | 10 compares value against shortTable[10], [11] and [12].
		for(int i = 0; i < (limit >> 16); i++)
		{
			if(shortTable[(limit & 0xffff) + i] == value)
			{
				return true;
			}
		}
		return false;
	}

	private void requestRepaint()
	{
		// Clearing frameRendered first lets pauseAndSync wait until this new frame has finished
		// drawing.
		frameRendered = false;
		isRunning = true;
		// serviceRepaints makes the pending paint run before this method returns, so the caller
		// continues only after the frame is drawn.
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g1)
	{
		int i2;
		// lastKey is reset on every paint call, including the ones that return early.
		lastKey = -1;
		// Repaints the system asks for on its own draw nothing unless requestRepaint has armed
		// isRunning.
		if(!isRunning)
		{
			return;
		}
		isRunning = false;
		DirectUtils.getDirectGraphics(g1);
		graphics = g1;
		if(inPause)
		{
			if(exitRequested2)
			{
				String s1 = stringTable[19];
				// Appends 1, 2 or 3 dots, cycling each frame; for example, loadingDots 5 gives 5 %
				// 3 = 2, so three dots.
				for(int i1 = 0; i1 < 1 + loadingDots % 3; i1++)
				{
					s1 = new StringBuffer().append(s1).append(".").toString();
				}
				loadingDots++;
				int textWidth, i1;
				// The box is sized for the message with three dots, so it does not resize as the
				// dots change, and it adds a quarter for padding; 80 pixels of text gives a width
				// of 100.
				textWidth = getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString());
				i1 = textWidth + (textWidth >> 2);
				i2 = smallFont.getHeight();
				// The box is 2h tall and starts 1.5h above y 160; its black copy, 1 pixel left and
				// 2 down, is drawn first as a shadow.
				int i4 = 160 - (i2 >> 1) - i2;
				graphics.setColor(0);
				graphics.fillRect(120 - (i1 >> 1) - 1, i4 + 2, i1, i2 << 1);
				graphics.setColor(0xffffff);
				graphics.fillRect(120 - (i1 >> 1), i4, i1, i2 << 1);
				graphics.setColor(0);
				graphics.drawRect(120 - (i1 >> 1), i4, i1, i2 << 1);
				// The left edge is fixed from the full three-dot width, and anchor 36 is
				// BOTTOM|LEFT, so the text does not shift as dots are added.
				drawText(0, s1, 120 - (getTextWidth(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), 120 + 40, 36);
				// Clearing the flag makes later paused frames fall through to drawLoadingScreen.
				exitRequested2 = false;
			}
			else
			{
				drawLoadingScreen();
			}
		}
		else if(!inGame)
		{
			paintMenu();
		}
		else
		{
			setClipRect(animIndex, animLoops, 120 + 120 - animIndex, 160 + 160 - animLoops);
			switch(animPhase)
			{
			case 1: 
				drawHorizon();
				break;
			default: 
				break;
			case 2: 
				drawSkyline();
				break;
			case 3: 
				drawWorld();
				break;
			}
			// The scene is drawn in two passes, one before the map and particles and one after
			// them, which sets their layering.
			drawScene(true);
			drawMap(cameraX2 >> 10, cameraY2 >> 10);
			if(screenId != 26 && screenId != 27)
			{
				// World values are 10-bit fixed point scaled by 22/16. For example, cameraX 16384
				// becomes 22528 >> 10 = 22 pixels, shifted by the clip origin, the camera
				// (cameraX2 >> 10) and half the view. The last argument maps clipW from 3072 up to
				// 10240 onto 0..256, so 6656 gives (3584 << 8) / 7168 = 128.
				drawParticles((120 + 120 - animIndex) / 2 + (((((cameraX * 22) / 16) >> 10) + animIndex) - (cameraX2 >> 10)),
					(160 + 160 - animLoops) / 2 + (((((cameraY * 22) / 16) >> 10) + animLoops) - (cameraY2 >> 10)), focusIndex >> 8, ((clipW - (3 << 10)) << 8) / 7168);
			}
			drawScene(false);
			if(!dead && screenId != 27)
			{
				drawOverlay();
			}
			// The clip is reset to the whole screen so the bars around the world view can be
			// filled in colour 0x7F0010.
			setClipRect(0, 0, 240, 320);
			graphics.setColor(127 << 16 | 16);
			if(clipLeft > 0)
			{
				graphics.fillRect(0, 0, 240, clipLeft);
			}
			if(bottomBarY < 320)
			{
				graphics.fillRect(0, bottomBarY, 240, bottomBarHeight);
			}
			if(clipTop > 0)
			{
				graphics.fillRect(0, clipLeft, clipTop, clipWidth);
			}
			if(clipRight < 240)
			{
				graphics.fillRect(clipRight, clipLeft, clipHeightInv, clipWidth);
			}
			// While the camera pans, panels and the HUD are skipped, and only titles 149 and 146
			// are drawn below.
			if(!cameraPanning)
			{
				if(dialogOpen)
				{
					drawResultPanel();
				}
				else if(dead)
				{
					drawMenu();
				}
				if(!dead && !dialogOpen)
				{
					if(screenId == 12 && bonusY > 0)
					{
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						drawLabel(new StringBuffer().append("").append(anchorX).toString(),
							(120 + 120 - animIndex) / 2 + (((((anchorY * 22) / 16) >> 10) + animIndex) - (cameraX2 >> 10)),
							(160 + 160 - animLoops) / 2 + (((((bonusY * 22) / 16) >> 10) + animLoops) - (cameraY2 >> 10)), 1 | 16);
					}
					drawHud();
				}
			}
			if(!dead && !dialogOpen)
			{
				if(screenId == 10)
				{
					drawTitleAndFooter((inputFlags & 8) != 0 ? 145 : -1, 146);
					graphics.setColor(255 << 16 | 255 << 8 | 255);
					fillColor = 0;
					if(colorBits - bonusCount < 1500)
					{
						drawText(1024, stringTable[150], 120, 160 - (getFontHeight(1024) / 2), 1 | 16);
					}
					if(worldIndex == 0 && stageIndex == 0 && colorBits - bonusCount > 1500 && colorBits - bonusMultiplier < 3400)
					{
						// The sign of this value matters because Java division truncates toward
						// zero. A difference of 3000 gives -400 / 500 = 0, so the four icons are
						// drawn, while 2800 gives -1, an odd value, so icon 8 is drawn.
						if((((colorBits - bonusMultiplier - 3400) / 500) & 1) == 0)
						{
							drawMenuIcon(1, cameraTargetX, cameraTargetY - 30);
							drawMenuIcon(3, cameraTargetX - 30, cameraTargetY);
							drawMenuIcon(4, cameraTargetX + 30, cameraTargetY);
							drawMenuIcon(6, cameraTargetX, cameraTargetY + 30);
						}
						else
						{
							drawMenuIcon(8, cameraTargetX, cameraTargetY);
						}
					}
				}
				else if(screenId == 11)
				{
					drawTitleAndFooter((inputFlags & 8) != 0 ? 144 : -1, 146);
					if(colorBits - bonusCount < 1500)
					{
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						fillColor = 0;
						drawText(1024, stringTable[151], 120, 160 - (getFontHeight(1024) / 2), 1 | 16);
					}
				}
				else
				{
					// Blinks on and off every 500 units of currentTime.
					if(screenId == 27 && (((currentTime / 500) & 1) == 0))
					{
						// The eight icons form a ring around the player's screen position,
						// starting 40 pixels up and left and moving clockwise. The top row shows
						// bits 0, 1 and 2, then bit 4 at the right, bits 7, 6 and 5 along the
						// bottom and bit 3 at the left. Each icon is drawn only when its bit is
						// set in dashPower.
						int i3 = ((120 + 120 - animIndex) / 2 + (((((playerState[0] * 22) / 16) >> 10) + animIndex) - (cameraX2 >> 10))) - 40;
						int i4 = ((160 + 160 - animLoops) / 2 + (((((playerState[1] * 22) / 16) >> 10) + animLoops) - (cameraY2 >> 10))) - 40;
						graphics.setColor(255 << 16 | 255 << 8 | 255);
						fillColor = 0;
						if((dashPower & (1)) != 0) drawMenuIcon(0, i3, i4);
						i3 += 40;
						if((dashPower & (1 << 1)) != 0) drawMenuIcon(1, i3, i4);
						i3 += 40;
						if((dashPower & (1 << 2)) != 0) drawMenuIcon(2, i3, i4);
						i4 += 40;
						if((dashPower & (1 << 4)) != 0) drawMenuIcon(4, i3, i4);
						i4 += 40;
						if((dashPower & (1 << 7)) != 0) drawMenuIcon(7, i3, i4);
						i3 -= 40;
						if((dashPower & (1 << 6)) != 0) drawMenuIcon(6, i3, i4);
						i3 -= 40;
						if((dashPower & (1 << 5)) != 0) drawMenuIcon(5, i3, i4);
						i4 -= 40;
						if((dashPower & (1 << 3)) != 0) drawMenuIcon(3, i3, i4);
					}
					else drawTitleAndFooter(-1, -1);
				}
			}
			if(cameraPanning)
			{
				drawTitleAndFooter(149, 146);
			}
		}
		frameRendered = true;
	}

	private static void pauseAndSync()
	{
		// Returns without waiting if the previous frame has not finished.
		if(!frameRendered)
		{
			return;
		}
		inBattle = false;
		// inPause routes paint to the paused path, and the loop then yields until paint sets
		// frameRendered.
		inPause = true;
		instance.requestRepaint();
		do
		try
		{
			Thread.yield();
		}
		catch(Exception exception) { }
		while(!frameRendered);
		inPause = false;
	}

	/**
	 * This constructor leaves midlet, instance and gameThread unset.
	 */
	public GameScreen()
	{
		super(false);
	}

	public GameScreen(GameMidlet gameMidlet)
	{
		super(false);
		midlet = gameMidlet;
		instance = this;
		setFullScreenMode(true);
		// The thread is only created here, not started.
		gameThread = new Thread(this);
	}
}
