import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Start-up, the menus, the options and their record "ropt", the help page and exit, by
 * keys; and the rule that a missing or wrong "ropt" gives the default options. The helpers here
 * serve BoardTest too.
 */
public class MenuTest
{
	static volatile boolean sawLoading;

	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		// every frame painted: the loading screen is a plain colour 0x00CBE1 behind "Loading"
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
				.addDisplayRepaintListener(frame -> sawLoading |= (((BufferedImage) ((J2SEMutableImage) frame).getImage())
						.getRGB(120, 40) & 0xFFFFFF) == 0x00CBE1);
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
	}

	@AfterClass
	public static void down() throws Exception
	{
		stop();
	}

	static int page() throws Exception
	{
		// the menus are rebuilt from depth -1 after the splash
		Game.waitFor(() -> (Integer) Game.field("menuDepth") >= 0, 5000);
		return ((int[]) Game.field("screenStack"))[(Integer) Game.field("menuDepth")];
	}

	static int cursor() throws Exception
	{
		return (Integer) Game.field("cursorIndex");
	}

	static byte[] options() throws Exception
	{
		return (byte[]) Game.field("boardState");
	}

	/**
	 * Presses a key and waits until the game loop has handled it: until it has begun three passes
	 * (a pass counts its frame first, then takes the keys queued so far). Keys queued while a page
	 * is built are dropped, as on the phone.
	 */
	static void press(int key) throws Exception
	{
		Game.key(key);
		Game.passes(3);
	}

	/** Moves the cursor down to the row and selects it. */
	static void choose(int row) throws Exception
	{
		for (int i = 0; i < 9 && cursor() != row; i++)
			press(-2);
		assertEquals(row, cursor());
		press(-5);
	}

	/** Answers the sound question (-6 yes, -7 no) once the game loop runs. */
	static void answer(int key) throws Exception
	{
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
		// run() clears the key queue once more as its loop starts
		Thread.sleep(300);
		press(key);
		assertFalse((Boolean) Game.field("confirmActive"));
		Game.waitFor(() -> (Boolean) Game.field("splashStarted"), 10000);
	}

	/** Ends the MIDlet and starts it again in the same emulator, which keeps its record stores. */
	static void restart() throws Exception
	{
		stop();
		start();
	}

	/** Starts the MIDlet again, up to its sound question. */
	static void start() throws Exception
	{
		// the question of the last run may still be open
		Game.set("confirmActive", false);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
	}

	/** Ends the MIDlet, as the phone does: destroyApp. */
	static void stop() throws Exception
	{
		Thread loop = (Thread) Game.field("loop");
		if (loop != null) {
			// the loop ends between two frames: it is held at its pause check, since a canvas that
			// is no longer shown paints no frame
			Game.held(Game::stop);
			loop.join(5000);
			assertFalse(loop.isAlive());
		}
	}

	/** The root menu, from wherever the last test left the game. */
	static void toRoot() throws Exception
	{
		if (Game.field("loop") == null || (Boolean) Game.field("inGame"))
			restart();
		if ((Boolean) Game.field("inSplash")) {
			if ((Boolean) Game.field("confirmActive"))
				answer(-6);
			press(-5);
		}
		if ((Boolean) Game.field("confirmActive"))
			press(-7);
		while ((Integer) Game.field("menuDepth") > 0)
			press(-7);
		assertEquals(0, page());
		for (int i = 0; i < 5 && cursor() != 0; i++)
			press(-1);
	}

	/** True when a soft-key label (drawn in 0xFFCC00) shows at the left or right of the bottom line. */
	static boolean label(boolean right) throws Exception
	{
		for (int y = 308; y < 320; y++)
			for (int x = right ? 180 : 0; x < (right ? 240 : 60); x++)
				if ((Game.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFCC00)
					return true;
		return false;
	}

	@Test
	public void startShowsLoadingAsksForSoundPlaysTheSplashAndEndsInTheRootMenu() throws Exception
	{
		// as on a phone, the program starts with no images or sounds in memory
		stop();
		Game.set("images", new Image[465]);
		Game.set("soundsInitialized", false);
		sawLoading = false;
		// loading shows a frame once it has taken 100 ms (of game time), at once here
		Game.set("lastIdleTime", -1000);
		start();
		assertTrue("loading screen", sawLoading);
		assertEquals(7, Game.field("pendingConfirmItem"));
		assertEquals("sound is off until answered", 0, options()[0]);
		answer(-6);
		assertEquals(1, options()[0]);
		assertEquals(100, Game.field("volume"));
		assertEquals("the title sample's group is loaded", 2, ((byte[]) Game.field("soundGroupState"))[0]);
		assertTrue("the title sample is started", (Boolean) Game.field("introPlaying"));
		// the phases change every 3 s of splash time
		for (int phase = 1; phase <= 4; phase++) {
			int p = phase;
			Game.waitFor(() -> {
				if ((Integer) Game.field("splashPhase") < p)
					Game.set("splashTime", 3000 * p + 1);
				return (Integer) Game.field("splashPhase") == p;
			}, 5000);
		}
		press(-5);
		assertFalse((Boolean) Game.field("inSplash"));
		assertEquals(0, page());

		// no sound; without a key the splash ends after 16 s
		restart();
		answer(-7);
		assertEquals(0, options()[0]);
		Game.set("splashTime", 16001);
		Game.waitFor(() -> !(Boolean) Game.field("inSplash"), 5000);
		assertEquals(0, page());
	}

	@Test
	public void menusWrapSelectGoBackAndAskFirst() throws Exception
	{
		toRoot();
		assertEquals(0, cursor());
		Game.waitFor(() -> label(false) && label(true), 2000);
		press(-1);
		assertEquals("up from the top wraps to Exit", 4, cursor());
		press(-2);
		assertEquals(0, cursor());
		press(-2);
		press(-5);
		assertEquals("Options", 1, page());
		press(-7);
		assertEquals(0, page());
		assertEquals("the cursor comes back", 1, cursor());

		// the back key at the root asks before Exit; No keeps the game
		press(-7);
		assertTrue((Boolean) Game.field("confirmActive"));
		assertEquals("Exit?", Game.field("confirmText"));
		press(-7);
		assertFalse((Boolean) Game.field("confirmActive"));
		assertEquals(0, page());
		assertTrue(((Thread) Game.field("loop")).isAlive());
	}

	@Test
	public void optionsSwitchSoundVolumeAndVibrationAndSaveThemInRopt() throws Exception
	{
		toRoot();
		choose(1);
		assertEquals(1, page());
		int sound = options()[0];
		press(-5);
		assertEquals(1 - sound, options()[0]);
		assertEquals(1 - sound, Game.record("ropt", 1)[0]);

		// the volume slider: select switches 0 / 64, left and right step by 8 and wrap
		press(-2);
		if (options()[2] != 0)
			press(-5);
		assertEquals(0, options()[2]);
		press(-5);
		press(-3);
		assertEquals(56, Game.record("ropt", 1)[2]);
		assertEquals(1, Game.record("ropt", 1)[0]);
		assertEquals(56 * 100 >> 6, Game.field("volume"));
		press(-4);
		press(-4);
		assertEquals(0, Game.record("ropt", 1)[2]);
		assertEquals("volume 0 is sound off", 0, Game.record("ropt", 1)[0]);
		press(-5);
		assertEquals(64, Game.record("ropt", 1)[2]);
		assertEquals(1, Game.record("ropt", 1)[0]);

		// vibration: switching it on runs the vibrator for 200 ms
		press(-2);
		if (options()[1] == 1)
			press(-5);
		assertEquals(0, Game.record("ropt", 1)[1]);
		Field vibra = Class.forName("com.nokia.mid.ui.DeviceControl").getDeclaredField("lastVibra");
		vibra.setAccessible(true);
		vibra.setLong(null, 0);
		press(-5);
		assertEquals(1, Game.record("ropt", 1)[1]);
		assertEquals(200L, vibra.getLong(null));
	}

	@Test
	public void savedOptionsAreInForceAfterARestart() throws Exception
	{
		toRoot();
		choose(1);
		press(-2);
		for (int i = 0; i < 2 && options()[2] != 64; i++)
			press(-5);
		for (int i = 0; i < 3; i++)
			press(-3);
		assertEquals(40, options()[2]);
		press(-2);
		if (options()[1] == 1)
			press(-5);
		restart();
		assertEquals(0, options()[1]);
		assertEquals(40, ((Number) Game.field("startupOption")).intValue());
		answer(-6);
		assertEquals(40, options()[2]);
		assertEquals(40 * 100 >> 6, Game.field("volume"));
	}

	@Test
	public void aMissingRoptOrOneOfTheWrongLengthGivesTheDefaults() throws Exception
	{
		byte[] wrong = new byte[93];
		wrong[2] = 40;
		for (byte[] record : new byte[][] {null, wrong}) {
			stop();
			RecordStore.deleteRecordStore("ropt");
			if (record != null) {
				RecordStore rs = RecordStore.openRecordStore("ropt", true);
				rs.addRecord(record, 0, record.length);
				rs.closeRecordStore();
			}
			restart();
			assertEquals("vibration on", 1, options()[1]);
			assertEquals(0, ((Number) Game.field("startupOption")).intValue());
			answer(-6);
			assertArrayEquals(new byte[] {1, 1, 64, 0}, Arrays.copyOf(options(), 4));
			assertEquals(94, options().length);
		}
	}

	@Test
	public void helpTextPagesDownAndUp() throws Exception
	{
		toRoot();
		choose(3);
		assertEquals(3, page());
		assertEquals(1, Game.field("menuLayout"));
		int last = (Integer) Game.field("lastPageStart");
		assertTrue("the help text is longer than a page", last > 0);
		Game.waitFor(() -> label(true), 2000);
		assertFalse("no left soft key", label(false));
		assertEquals(0, Game.field("textScrollLine"));
		press(-2);
		assertEquals(last, Game.field("textScrollLine"));
		press(-2);
		assertEquals(last, Game.field("textScrollLine"));
		press(-1);
		assertEquals(0, Game.field("textScrollLine"));
		press(-7);
		assertEquals(0, page());
	}

	@Test
	public void exitAfterYesEndsTheMidlet() throws Exception
	{
		toRoot();
		Thread loop = (Thread) Game.field("loop");
		options()[3] = 7;
		press(-1);
		press(-5);
		assertEquals(5, Game.field("pendingConfirmItem"));
		Game.key(-5);
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertEquals(null, Game.field("loop"));
		Game.waitFor(() -> !(Game.display().getCurrent() instanceof GameCanvas), 5000);
		assertEquals("stopGame saved the options", 7, Game.record("ropt", 1)[3]);
	}
}
