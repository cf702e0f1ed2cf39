import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The flight (stepFlight) and the script opcodes the levels use, played on level "stars"
 * (world 0, stage 0, second level): each test aims from the start, launches with the select key
 * and watches the real game. Map: the start is in cell (2, 13), the floor is row 15, the right
 * wall column 11; the sign is at (3, 9), the star at (6, 6), the goal at (9, 2) on a shelf and
 * the hazard at (9, 12). Angles: 0 down, 90 right, 180 up; power 3072 to 10240.
 */
public class FlightTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
		// no sound, skip the splash, then Play, rank screen, world 0, stage 0, its second level
		press(-7, () -> !flag("confirmActive"));
		press(-5, () -> !flag("inSplash") && page() == 0);
		press(-5, () -> page() == 5);
		press(-5, () -> page() == 6);
		press(-5, () -> page() == 7);
		press(-5, () -> page() == 10);
		press(-4, () -> (Integer) Game.field("cellIndex") == 1);
		press(-5, () -> flag("inGame"));
	}

	/**
	 * Presses key until cond holds: a key that comes before its screen is ready is dropped. Each
	 * try waits for the pass that takes the key and two more, for what that pass starts.
	 */
	static void press(int key, Game.Cond cond) throws Exception
	{
		for (int tries = 0; tries < 10; tries++) {
			Game.key(key);
			for (int pass = 0; pass < 4 && !cond.ok(); pass++)
				Game.passes(1);
			if (cond.ok())
				return;
		}
		throw new AssertionError("no effect of key " + key);
	}

	@AfterClass
	public static void down() throws Exception
	{
		Game.stop();
	}

	static int page() throws Exception
	{
		int depth = (Integer) Game.field("menuDepth");
		return depth < 0 ? -1 : ((int[]) Game.field("screenStack"))[depth];
	}

	static int state() throws Exception
	{
		return (Integer) Game.field("screenId");
	}

	static int[] player() throws Exception
	{
		return (int[]) Game.field("playerState");
	}

	static boolean flag(String name) throws Exception
	{
		return (Boolean) Game.field(name);
	}

	/** A fresh attempt, aiming from the start: restarts through the results or the give-up prompt. */
	@Before
	public void fresh() throws Exception
	{
		Game.waitFor(() -> flag("inGame") && (flag("dialogOpen") || state() == 10 || state() == 11), 10000);
		if (flag("dialogOpen")) {
			// results: OK runs them to their last step, where the right soft key restarts
			press(-5, () -> (Byte) Game.field("messageStep") >= 7);
			press(-7, () -> !flag("dialogOpen"));
		} else if (state() == 10 && player()[1] != player()[7] - 1024) {
			// at rest elsewhere: launch, give up (left soft key), and OK restarts
			press(-5, () -> state() == 12);
			press(-6, () -> state() == 26 && flag("messageOpen"));
			press(-5, () -> !flag("messageOpen"));
		}
		Game.waitFor(() -> !flag("dialogOpen") && !flag("messageOpen") && (state() == 10 || state() == 11), 5000);
		if (state() == 11)
			press(-6, () -> state() == 10); // from the map view to aiming
		assertEquals(player()[7] - 1024, player()[1]);
	}

	static void launch(int degrees, int power) throws Exception
	{
		Game.set("directionAngle", degrees << 8);
		Game.set("aimPower", power);
		Game.key(-5);
		Game.waitFor(() -> state() != 10, 5000);
	}

	@Test
	public void bouncesOffTheWallAndComesToRestOnTheFloor() throws Exception
	{
		launch(90, 10240);
		boolean turnedBack = false;
		while (state() == 12) {
			turnedBack |= player()[2] < 0;
			Thread.sleep(5);
		}
		assertTrue("bounced off the right wall", turnedBack);
		assertEquals(1, (int) (Integer) Game.field("hitTileId")); // wall tile record
		assertTrue((Integer) Game.field("bounceCount") > 0);
		// at rest and aiming again, 7 pixels above the face of floor row 15 (which is at 15*16-8)
		assertEquals(10, state());
		assertEquals((15 << 14) - 8192 - 7168 - 1, player()[1]);
	}

	@Test
	public void objectHandlerRunsOncePerTouch() throws Exception
	{
		// the sign's handler (bound to slot 1) now only counts down in script variable 0, below 0,
		// and the step script counts in variable 1 the steps with a corner of the box in the sign's
		// cell (3, 9):
		// x from 33792 to 64511 and y from 132096 to 162815 (playerState[0] and [1])
		int[] objects = (int[]) Game.field("objects");
		int sign = 0;
		while (objects[sign * 10 + 2] != 4)
			sign++;
		int[] script = (int[]) Game.field("objectScript");
		int stepScriptPc = (Integer) Game.field("stepScriptPc"), pc = objects[sign * 10 + 1], x = 0x40000064, y = 0x40000065;
		int[] steps = {-14, x, 33791, -13, x, 64512, -14, y, 132095, -13, y, 162816, 2, 0x2000001, -7, -7, -7, -7};
		int[] counting = Arrays.copyOf(script, script.length + steps.length);
		System.arraycopy(steps, 0, counting, script.length, steps.length);
		System.arraycopy(new int[] {22, 0x2000000, -6}, 0, counting, pc, 3);
		Game.held(() -> {
			Game.set("objectScript", counting);
			Game.set("stepScriptPc", script.length);
		});
		try {
			launch(178, 8192); // up through the sign's cell and down again
			Game.waitFor(() -> state() != 12, 10000);
		} finally {
			Game.held(() -> {
				Game.set("objectScript", script);
				Game.set("stepScriptPc", stepScriptPc);
			});
		}
		int[] vars = (int[]) Game.field("scriptVars");
		assertTrue("inside the cell for many steps", vars[1] > 4);
		assertEquals(-2, vars[0]);
		assertEquals(10, state());
	}

	@Test
	public void signStarAndGoalShowTheMessageCountTheStarAndFinish() throws Exception
	{
		launch(159, 9728);
		// opcode 17: the sign's message holds the flight
		Game.waitFor(() -> flag("messageOpen"), 5000);
		assertEquals(12, state());
		assertEquals(-1, (int) (Integer) Game.field("messageNextState"));
		press(-5, () -> !flag("messageOpen"));
		// opcode 16: the star is counted and scored, and its object switched off
		Game.waitFor(() -> player()[12] == 1, 5000);
		assertEquals(250, player()[10]);
		int[] objects = (int[]) Game.field("objects");
		int star = 0;
		while (objects[star * 10 + 2] != 3)
			star++;
		assertEquals(0, objects[star * 10 + 3] | objects[star * 10 + 4]);
		// opcode 10: from where it came to rest, onto the shelf: the goal finishes the level
		Game.waitFor(() -> state() == 10, 10000);
		launch(172, 9984);
		Game.waitFor(() -> flag("dialogOpen"), 5000);
		assertEquals(20, state());
	}

	@Test
	public void hazardFailsTheLevelAndRetryRestartsIt() throws Exception
	{
		launch(120, 6656);
		// opcode 12: state 21 and its message, then the retry prompt (22); OK restarts
		Game.waitFor(() -> flag("messageOpen"), 5000);
		assertEquals(21, state());
		press(-5, () -> state() == 22 && flag("messageOpen"));
		press(-5, () -> !flag("messageOpen") && (state() == 10 || state() == 11));
		assertEquals(player()[7] - 1024, player()[1]);
	}

	@Test
	public void theClockRunningOutEndsTheLevelAndRetryStartsWithTheClockFull() throws Exception
	{
		// one second left, set as a script's SET game:19 does
		Game.held(() -> Game.call("storeValue", 0x10000013, 1));
		launch(90, 10240);
		// the step script: "Time is up!" (state 28), then the retry prompt, whose yes plays again
		Game.waitFor(() -> state() == 28 && flag("messageOpen"), 5000);
		press(-5, () -> state() == 22 && flag("messageOpen"));
		press(-5, () -> !flag("messageOpen") && (state() == 10 || state() == 11));
		assertEquals(120, Game.call("loadValue", 0x10000013));
	}
}
