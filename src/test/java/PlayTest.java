import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Starting a level, aiming and pausing, played with keys on level "stars" as world 0 stage 1
 * (outside stage 0, so the start pans). The tests run in name order; a starts the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		Game.waitFor(() -> flag("confirmActive"), 10000);
		// sound on, skip the splash; the first level counts as cleared, so stage 1 is open
		press(-6, () -> !flag("confirmActive"));
		press(-5, () -> !flag("inSplash") && FlightTest.page() == 0);
		((byte[]) Game.field("boardState"))[4] = 1;
		for (int page = 5; page < 8; page++) {
			int p = page;
			press(-5, () -> FlightTest.page() == p);
		}
		press(-2, () -> get("cursorIndex") == 1);
		press(-5, () -> FlightTest.page() == 10);
	}

	@AfterClass
	public static void down() throws Exception
	{
		Game.stop();
	}

	static void press(int key, Game.Cond cond) throws Exception { FlightTest.press(key, cond); }
	static boolean flag(String name) throws Exception { return FlightTest.flag(name); }
	static int get(String name) throws Exception { return (Integer) Game.field(name); }

	/** Holds key down for ms of the game clock, and waits for the pass that takes its release. */
	static void hold(int key, int ms) throws Exception
	{
		int start = get("currentTime");
		Game.press(key, true);
		try {
			Game.waitFor(() -> get("currentTime") - start >= ms, 5000);
		} finally {
			Game.press(key, false);
		}
		Game.passes(2);
	}

	/** Waits for the pan, and for it to move. */
	static void pans() throws Exception
	{
		Game.waitFor(() -> flag("inGame") && flag("cameraPanning") && get("screenId") == 11, 5000);
		// the pan starts at the clock the build ran up, which resetTimer then puts back to 0
		Game.waitFor(() -> get("currentTime") > get("panTime"), 10000);
		// one look a pass, for 40 passes and a second of the game clock
		Set<Integer> seen = new HashSet<>();
		int start = get("currentTime");
		for (int i = 0; i < 40 || get("currentTime") - start < 1000; i++, Game.passes(1))
			seen.add(get("panX") << 16 | get("panY"));
		assertTrue("the camera sweeps", seen.size() > 10);
	}

	@Test
	public void aStartLoadsBuildsPansAndOkSkips() throws Exception
	{
		assertNull(Game.field("playerState"));
		press(-5, () -> flag("inGame"));
		pans();
		assertEquals(1, get("stageIndex"));
		// game images and texts (group and bank 3) and sounds (group 2) in, menu sounds out
		short[] sh = (short[]) Game.field("shortTable");
		assertNotNull(((Object[]) Game.field("images"))[sh[38]]);
		assertNotNull(((String[]) Game.field("stringTable"))[sh[33]]);
		byte[] sounds = (byte[]) Game.field("soundGroupState");
		assertTrue(sounds[2] == 2 && sounds[1] == 0);
		// the build chain
		assertEquals(14, FlightTest.player().length);
		for (String a : "objectScript objects tileSounds actorState enemyX surroundingCells particleState".split(" "))
			assertNotNull(a, Game.field(a));
		press(-5, () -> !flag("cameraPanning"));
		assertEquals(11, get("screenId"));
	}

	/** The farthest pixel of the aim guide (0xFFF070) from the ball, in a still frame. */
	static double guide() throws Exception
	{
		double dx = 0, dy = 0;
		for (int tries = 0; dx == 0 && dy == 0 && tries < 5; tries++) {
			// the frame last painted, and the ball's place on it, between two passes
			BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			int[] ball = new int[2];
			Game.held(() -> {
				Game.sync();
				img.getGraphics().drawImage(Game.screen(), 0, 0, null);
				ball[0] = get("playerScreenX");
				ball[1] = get("playerScreenY");
			});
			for (int y = 0; y < 320; y++)
				for (int x = 0; x < 240; x++) // the screen keeps 5-6-5 bits of a colour
					if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFF373 && Math.hypot(x - ball[0], y - ball[1]) > Math.hypot(dx, dy)) {
						dx = x - ball[0];
						dy = y - ball[1];
					}
			Game.passes(2);
		}
		double a = Math.toRadians(get("directionAngle") / 256.0), far = Math.hypot(dx, dy);
		assertTrue("guide along the aim", far > 0 && dx * Math.sin(a) + dy * Math.cos(a) > 0.9 * far);
		return far;
	}

	@Test
	public void bAimTurnsFasterWhenHeldSetsThePowerAndLooksAtTheMap() throws Exception
	{
		press(-6, () -> get("screenId") == 10);
		hold(-1, 1200);
		assertEquals(10240, get("aimPower"));
		double far = guide();
		hold(-2, 1200);
		assertEquals(3072, get("aimPower"));
		assertTrue("shorter with less power", guide() < far * 0.7);
		// the angle at 0, 250, 750 and 1000 ms of the game clock after the press, each read
		// between two passes, and the clock then
		int[] at = {0, 250, 750, 1000}, a = new int[4], t = new int[4];
		Game.press(-3, true);
		Game.passes(2);
		int start = get("turnStartTime");
		for (int i = 0; i < 4; i++) {
			int k = i;
			Game.waitFor(() -> get("levelTime") - start >= at[k], 5000);
			Game.held(() -> {
				a[k] = get("directionAngle");
				t[k] = get("levelTime");
			});
		}
		Game.press(-3, false);
		int turned = get("directionAngle");
		assertTrue("left turns up from 135 degrees", a[0] >= 34560 && a[1] > a[0]);
		// per ms of the game clock
		assertTrue("faster when held", (a[3] - a[2]) * (t[1] - t[0]) > 3 * (a[1] - a[0]) * (t[3] - t[2]));
		hold(-4, 300);
		assertTrue("right turns back", get("directionAngle") < turned);
		// the map view: each key moves the view its way, from corner to corner
		press(-6, () -> get("screenId") == 11);
		hold(49, 400);
		int[][] moves = {{57, 1, 1}, {49, -1, -1}, {51, 1, 0}, {55, -1, 1}, {51, 1, -1}, {-3, -1, 0}, {-2, 0, 1},
				{-4, 1, 0}, {-1, 0, -1}};
		for (int[] m : moves) {
			int x = get("camX"), y = get("camY");
			hold(m[0], 400);
			assertEquals("key " + m[0], m[1], Integer.signum(get("camX") - x));
			assertEquals("key " + m[0], m[2], Integer.signum(get("camY") - y));
		}
		press(-6, () -> get("screenId") == 10);
		press(-6, () -> get("screenId") == 11);
		press(-5, () -> get("screenId") == 10);
	}

	@Test
	public void cPauseResumeHideRestartMapGiveUpAndQuit() throws Exception
	{
		press(-5, () -> get("screenId") == 12);
		press(-7, () -> !flag("inGame") && FlightTest.page() == 2);
		press(-5, () -> flag("inGame"));
		// paused by the host and started again (the window minimised and restored): the pause
		// menu, where a key reaches the game and resumes it
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		Game.waitFor(() -> !flag("inGame") && FlightTest.page() == 2 && flag("paused"), 5000);
		midlet.startApp();
		// once the event thread has run what startApp queued, and what that queued
		Game.sync();
		Game.sync();
		assertFalse(flag("paused"));
		press(-5, () -> flag("inGame"));
		Game.passes(1);
		// hidden: the pause menu; shown again
		Displayable canvas = Game.display().getCurrent();
		Game.display().setCurrent(new Form(""));
		Game.waitFor(() -> !flag("inGame") && FlightTest.page() == 2 && flag("paused"), 5000);
		Game.display().setCurrent(canvas);
		Game.waitFor(() -> !flag("paused"), 5000);
		// restart after its yes: back at the start, and the pan runs
		press(-2, () -> get("cursorIndex") == 1);
		press(-5, () -> flag("confirmActive"));
		press(-6, () -> flag("inGame"));
		pans();
		assertEquals(FlightTest.player()[7] - 1024, FlightTest.player()[1]);
		press(-6, () -> !flag("cameraPanning"));
		press(-6, () -> get("screenId") == 10);
		// view the map
		press(-7, () -> FlightTest.page() == 2);
		press(-2, () -> get("cursorIndex") == 1);
		press(-2, () -> get("cursorIndex") == 2);
		press(-5, () -> flag("inGame"));
		Game.waitFor(() -> flag("cameraPanning"), 5000);
		press(-5, () -> !flag("cameraPanning") && get("screenId") == 10);
		// give up in flight: no flies on, yes restarts without the pan
		press(-5, () -> get("screenId") == 12);
		press(-6, () -> get("screenId") == 26 && flag("messageOpen"));
		press(-7, () -> get("screenId") == 12 && !flag("messageOpen"));
		press(-6, () -> get("screenId") == 26 && flag("messageOpen"));
		press(-5, () -> !flag("messageOpen") && get("screenId") == 10);
		assertTrue(!flag("cameraPanning"));
		assertEquals(FlightTest.player()[7] - 1024, FlightTest.player()[1]);
		// back to the menus: the hazard fails the level, and the retry prompt's no quits
		FlightTest.launch(120, 6656);
		Game.waitFor(() -> get("screenId") == 21 && flag("messageOpen"), 5000);
		press(-5, () -> get("screenId") == 22);
		press(-7, () -> !flag("inGame"));
		Game.waitFor(() -> !flag("gameStarted") && FlightTest.page() == 10, 5000);
		for (String a : "playerState objectScript objects scriptVars particleState surroundingCells enemyX".split(" "))
			assertNull(a, Game.field(a));
		byte[] sounds = (byte[]) Game.field("soundGroupState");
		assertTrue(sounds[1] == 2 && sounds[2] == 0 && flag("introPlaying")); // the menu music
	}
}
