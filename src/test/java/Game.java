/*
 * Test helper: runs GameMidlet inside MicroEmulator in this JVM, headless on a 240x320 screen,
 * with record stores in memory (so every test JVM starts with no saved data). The MIDlet is
 * loaded by the system class loader, so GameScreen's static state is read and set here by
 * reflection. Surefire gives each test class its own JVM: call start() once in @BeforeClass
 * and stop() in @AfterClass. A test then drives the game with key() and asserts on field(),
 * call(), record() or the pixels of screen(), e.g.
 *   Game.key(-5); Game.waitFor(() -> (Integer) Game.field("state") == 3, 5000);
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

public final class Game
{
	/** Starts the MIDlet and waits until its screen is shown. Once per JVM. */
	public static void start() throws Exception
	{
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
				"--resizableDevice", "240", "320", "GameMidlet"});
		waitFor(() -> MIDletBridge.getMIDletAccess() != null && display().getCurrent() != null, 10000);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a phone key: arrows up/down/left/right -1..-4, select -5, soft keys -6/-7, '0'..'9' 48..57. */
	public static void key(int code) throws Exception
	{
		press(code, true);
		press(code, false);
	}

	/**
	 * Queues a press or a release while the game loop sleeps at its pause check: the loop empties
	 * the queue after each pass, so an event queued during a pass's end would be lost.
	 */
	public static void press(int code, boolean down) throws Exception
	{
		held(() -> {
			if (down)
				display().keyPressed(code);
			else
				display().keyReleased(code);
			sync();
		});
	}

	public interface Step
	{
		void run() throws Exception;
	}

	/** Runs s while the game thread sleeps at its pause check. */
	public static void held(Step s) throws Exception
	{
		Thread loop = (Thread) field("loop");
		Object lock = field("keyLock");
		// run() clears paused once as it starts its loop, so it is set again until the loop sleeps
		waitFor(() -> {
			set("paused", true);
			synchronized (lock) {
				lock.notifyAll();
			}
			return !loop.isAlive() || Arrays.stream(loop.getStackTrace()).anyMatch(f -> f.getMethodName().startsWith("sleep"));
		}, 5000);
		try {
			s.run();
		} finally {
			set("paused", false);
		}
	}

	/**
	 * Waits until the game loop has begun n more passes. A pass counts its frame first, then takes
	 * the keys queued so far, so after two the keys queued before are handled.
	 */
	public static void passes(int n) throws Exception
	{
		Object lock = field("keyLock");
		for (int i = 0; i < n; i++) {
			Object frame = field("frameNumber");
			waitFor(() -> {
				// an idle menu loop waits for a key first
				synchronized (lock) {
					lock.notifyAll();
				}
				return !field("frameNumber").equals(frame);
			}, 5000);
		}
	}

	/** Waits until the emulator's event thread has handled every key event queued so far. */
	public static void sync() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		if (!done.await(5, TimeUnit.SECONDS))
			throw new AssertionError("event thread stuck");
	}

	static Field fieldOf(String name) throws Exception
	{
		Field f = Class.forName("GameScreen").getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of GameScreen, private or not. */
	public static Object field(String name) throws Exception
	{
		return fieldOf(name).get(null);
	}

	public static void set(String name, Object value) throws Exception
	{
		fieldOf(name).set(null, value);
	}

	/** Calls a static method of GameScreen, found by name and argument count. */
	public static Object call(String name, Object... args) throws Exception
	{
		for (Method m : Class.forName("GameScreen").getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** The emulated 240x320 screen as last painted. */
	public static BufferedImage screen() throws Exception
	{
		Field f = Common.class.getDeclaredField("emulatorContext");
		f.setAccessible(true);
		EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
		return (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
	}

	/** Record id (from 1) of the record store name, or null if there is no such store. */
	public static byte[] record(String name, int id) throws Exception
	{
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(name)) {
				RecordStore rs = RecordStore.openRecordStore(name, false);
				try {
					return rs.getRecord(id);
				} finally {
					rs.closeRecordStore();
				}
			}
		return null;
	}

	public interface Cond
	{
		boolean ok() throws Exception;
	}

	/** Waits up to ms milliseconds for cond to hold; fails the test if it never does. */
	public static void waitFor(Cond cond, long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Ends the MIDlet as the phone does: destroyApp (GameScreen.stopGame, notifyDestroyed). */
	public static void stop() throws Exception
	{
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}
}
