import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Level results: the results panel, saved progress, the board after a result, badges and
 * rewards, play mode, and the rules under them. A level is won as a script's opcode 10 wins it, by
 * setState(20), called while the game thread waits at its pause check; everything else is keys.
 */
public class ResultsTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		toMenu();
	}

	@AfterClass
	public static void down() throws Exception
	{
		Game.stop();
	}

	/** Start-up: no sound, skip the splash. */
	static void toMenu() throws Exception
	{
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
		// run() clears the key queue once more as its loop starts
		while ((Boolean) Game.field("confirmActive")) {
			Game.key(-7);
			Game.passes(2);
		}
		Game.waitFor(() -> (Boolean) Game.field("splashStarted"), 10000);
		Game.key(-6);
		Game.waitFor(() -> !(Boolean) Game.field("inSplash"), 10000);
	}

	/** A new player's progress, on the menus. */
	static void fresh() throws Exception
	{
		Game.waitFor(() -> !(Boolean) Game.field("inGame"), 10000);
		Game.held(() -> {
			Arrays.fill(board(), 4, 94, (byte) 0);
			Game.set("bestScores", new int[90]);
			for (String flag : new String[] {"bonusModeUnlocked", "secretUnlocked", "playModeUnlocked", "boardChanged"})
				Game.set(flag, false);
			Game.call("checkAchievements");
		});
	}

	/** Starts a level as page 10's select does, and waits for the aim. */
	static void play(int world, int stage, int cell) throws Exception
	{
		Game.waitFor(() -> !(Boolean) Game.field("inGame"), 10000);
		Game.held(() -> {
			Game.set("worldIndex", world);
			Game.set("stageIndex", stage);
			Game.set("cellIndex", cell);
			Game.set("leaveMenuRequested", true);
		});
		aim();
	}

	/** Waits for the level to be built, then ends the start pan and the hint with the left soft key. */
	static void aim() throws Exception
	{
		Game.waitFor(() -> (Boolean) Game.field("inGame"), 10000);
		Game.held(() -> {});
		while ((Integer) Game.field("screenId") != 10) {
			Game.key(-6);
			Game.passes(2);
		}
	}

	static void win(int stars) throws Exception
	{
		Game.held(() -> {
			player()[12] = stars;
			Game.call("setState", 20);
		});
	}

	/** OK, and waits for the panel to take it. */
	static void ok() throws Exception
	{
		int before = step();
		Game.key(-5);
		Game.waitFor(() -> step() != before || !(Boolean) Game.field("dialogOpen"), 5000);
	}

	/** Closes the panel and waits until the menus are built again (inGame drops before that). */
	static void leave() throws Exception
	{
		while ((Boolean) Game.field("dialogOpen"))
			ok();
		Game.waitFor(() -> !(Boolean) Game.field("inGame"), 10000);
		Game.held(() -> {});
	}

	/** Ends the MIDlet and starts it again in the same emulator, which keeps its record stores. */
	static void restart() throws Exception
	{
		Thread loop = (Thread) Game.field("loop");
		Game.held(Game::stop);
		loop.join(5000);
		// drop the copies in memory, so that only the records can bring the progress back
		Game.set("boardState", new byte[94]);
		Game.set("bestScores", new int[90]);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		toMenu();
	}

	static int step() throws Exception
	{
		return (Byte) Game.field("messageStep");
	}

	static int page() throws Exception
	{
		return ((int[]) Game.field("screenStack"))[(Integer) Game.field("menuDepth")];
	}

	static byte[] board() throws Exception
	{
		return (byte[]) Game.field("boardState");
	}

	static int[] best() throws Exception
	{
		return (int[]) Game.field("bestScores");
	}

	static int[] player() throws Exception
	{
		return (int[]) Game.field("playerState");
	}

	static int intField(String name) throws Exception
	{
		return (Integer) Game.field(name);
	}

	/** Every real cell as its index w*30+s*5+c, in world, stage, cell order. */
	static int[] cells() throws Exception
	{
		int[] table = (int[]) Game.field("levelTable");
		return java.util.stream.IntStream.range(0, 90).filter(i -> i % 30 / 5 < (i < 30 ? 6 : 5)
				&& i % 5 < table[i / 30 * 108 + i % 30 / 5 * 18 + 1]).toArray();
	}

	static int target(int cell) throws Exception
	{
		return ((int[]) Game.field("levelTable"))[cell / 30 * 108 + cell % 30 / 5 * 18 + 3 + cell % 5 * 3 + 2];
	}

	/** The badge conditions: play mode (33), the secret (32) and the art (31). */
	static boolean[] badges() throws Exception
	{
		Game.call("checkAchievements");
		boolean all = (Boolean) Game.field("allStarsTaken");
		return new boolean[] {(Boolean) Game.field("allLevelsCleared"), all, all && (Boolean) Game.field("allTargetsBeaten")};
	}

	static String firstLine() throws Exception
	{
		return ((String[]) Game.field("lineLabels"))[0];
	}

	@Test
	public void panelCountsUpOkSkipsAheadRightSoftKeyRetriesThenOkGoesOn() throws Exception
	{
		fresh();
		play(0, 0, 0);
		win(0);
		assertEquals(1, step());
		// the lines come one per step, in time, on the panel's dark box
		Game.waitFor(() -> step() >= 3, 5000);
		assertTrue(step() < 7);
		int panel = (Integer) Game.call("blendColor", 6080998, 0, 192);
		Game.waitFor(() -> (Game.screen().getRGB(30, 200) & 0xFFFFFF) == panel, 5000);
		ok();
		assertEquals(7, step());
		Game.key(-7);
		aim();
		assertFalse((Boolean) Game.field("dialogOpen"));
		// cleared before: no new stage, so OK at the last step goes back to the board
		win(0);
		ok();
		ok();
		assertFalse((Boolean) Game.field("dialogOpen"));
		leave();
		assertEquals(10, page());
	}

	@Test
	public void progressIsReadBackAfterARestart() throws Exception
	{
		fresh();
		play(0, 0, 1);
		// the other real cells have bests of their own
		int[] cells = cells();
		Game.held(() -> {
			for (int cell : cells)
				best()[cell] = cell == 1 ? 0 : 100000 + cell;
		});
		win(1);
		int[] expected = new int[90];
		for (int cell : cells)
			expected[cell] = cell == 1 ? player()[10] : 100000 + cell;
		// "tchs" holds the best of each real cell, in board order
		byte[] record = Game.record("tchs", 1);
		assertEquals(4 * cells.length, record.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		for (int cell : cells)
			assertEquals(expected[cell], in.readInt());
		leave();
		restart();
		assertEquals(2, board()[4 + 1]);
		assertArrayEquals(expected, best());
	}

	@Test
	public void boardShowsTheResultAndOpensStagesWorldsAndTheNextRank() throws Exception
	{
		fresh();
		play(0, 0, 0);
		win(0);
		ok();
		ok();
		assertEquals(9, step());
		leave();
		// page 10: the played cell blinks its result, the cursor is on the unplayed cell, stage 1 is open
		assertEquals(10, page());
		assertEquals(1, intField("cellIndex"));
		assertEquals(0, intField("playedCell"));
		assertTrue(intField("playedCellBlinkTimer") > 0);
		assertEquals(0, ((short[]) Game.field("shortTable"))[758 + (22 << 2) + 2]);
		assertFalse((Boolean) Game.call("hasUnlockedStage", 1));
		// the other cell with its star: a total of 4 opens world 1, and the stage being full, the
		// cursor moves to the next stage
		Game.key(-5);
		aim();
		win(1);
		leave();
		assertTrue((Boolean) Game.call("hasUnlockedStage", 1));
		assertEquals(7, page());
		assertEquals(1, intField("cursorIndex"));
		// from a total of 6 to 8: page 5 shows the next rank
		Game.held(() -> board()[4 + 10] = 2);
		play(0, 1, 0);
		win(1);
		leave();
		assertEquals(5, page());
		assertEquals(((String[]) Game.field("stringTable"))[77], firstLine());
	}

	@Test
	public void badgesOpenTheRewardsWhichShowTheirLockedPagesUntilThen() throws Exception
	{
		fresh();
		for (int item = 31; item <= 33; item++) {
			int it = item;
			Game.held(() -> Game.call("activateItem", it, 1));
			assertEquals(item - 12, page());
			Game.key(-5);
			Game.waitFor(() -> page() != it - 12, 5000);
		}
		// every cell but the first with all stars and a best above its target
		Game.held(() -> {
			for (int cell : cells()) {
				board()[4 + cell] = 2;
				best()[cell] = target(cell) + 1;
			}
			board()[4] = 0;
		});
		play(0, 0, 0);
		win(0);
		leave();
		int depth = intField("menuDepth");
		int[] stack = (int[]) Game.field("screenStack");
		assertArrayEquals(new int[] {16, 17, 18}, Arrays.copyOfRange(stack, depth - 2, depth + 1));
		short[] items = (short[]) Game.field("shortTable");
		assertArrayEquals(new short[] {0, 0, 0}, new short[] {items[884], items[888], items[892]});
	}

	@Test
	public void playModeShowsTheFieldWithItsTextThenTheResultsThenGoesBack() throws Exception
	{
		fresh();
		String[] texts = (String[]) Game.field("stringTable");
		Game.held(() -> {
			for (int cell : cells())
				board()[4 + cell] = 1;
			Game.call("checkAchievements");
			Game.call("activateItem", 33, 1);
		});
		int depth = intField("menuDepth");
		assertEquals(18, page());
		assertEquals(0, intField("specialMode"));
		// map 3 in the tower theme, the aiming HUD, the intro text
		assertEquals(3, intField("loadedMap"));
		assertEquals(1, intField("worldTheme"));
		assertEquals(10, intField("screenId"));
		assertTrue(texts[97].contains(firstLine()));
		Game.key(-5);
		Game.waitFor(() -> intField("specialMode") == 99, 5000);
		Game.held(() -> {});
		assertTrue(texts[98].contains(firstLine()));
		Game.key(-5);
		Game.waitFor(() -> intField("menuDepth") == depth - 1, 5000);
	}

	@Test
	public void firstClearWithAStarMissedStillTellsOfTheNewStage() throws Exception
	{
		fresh();
		play(0, 0, 1);
		win(0);
		assertEquals(1, board()[4 + 1]);
		ok();
		ok();
		assertEquals(9, step());
		leave();
	}

	@Test
	public void scoreAddsTheStarTimeAndBarBonusesToTheRunScore() throws Exception
	{
		fresh();
		play(0, 0, 1);
		int[] totals = new int[2];
		Game.held(() -> {
			// the one star taken, 100 s left, the bar half full
			player()[10] = 250;
			player()[12] = 1;
			Game.set("timeLeft", 4000);
			Game.set("barTarget", 8500);
			Game.call("setState", 20);
			totals[0] = player()[10];
			// the star missed, no time limit, the bar past full
			player()[10] = 250;
			player()[12] = 0;
			Game.set("timeLeft", -1);
			Game.set("barTarget", 40000);
			Game.call("setState", 20);
			totals[1] = player()[10];
		});
		assertArrayEquals(new int[] {250 + 1000 + 1000 + 500, 250 + 1000}, totals);
		leave();
	}

	@Test
	public void bestScoreIsReplacedOnlyByAHigherOne() throws Exception
	{
		fresh();
		play(0, 0, 1);
		int[] seen = new int[3];
		Game.held(() -> {
			best()[1] = 2000;
			// no bonus: the run score stands
			player()[12] = 0;
			Game.set("timeLeft", -1);
			Game.set("barTarget", 0);
			int[] runs = {1999, 2000, 2001};
			for (int i = 0; i < 3; i++) {
				player()[10] = runs[i];
				Game.call("setState", 20);
				seen[i] = best()[1];
			}
		});
		assertArrayEquals(new int[] {2000, 2000, 2001}, seen);
		assertEquals(2001, new DataInputStream(new ByteArrayInputStream(Game.record("tchs", 1), 4, 4)).readInt());
		leave();
	}

	@Test
	public void badgeConditions() throws Exception
	{
		fresh();
		boolean[][] seen = new boolean[4][];
		Game.held(() -> {
			int[] cells = cells();
			// every cell cleared once, every best above its target: play mode only
			for (int cell : cells) {
				board()[4 + cell] = 1;
				best()[cell] = target(cell) + 1;
			}
			seen[0] = badges();
			// all stars everywhere, but the bests only at their targets: not the art
			for (int cell : cells) {
				board()[4 + cell] = 2;
				best()[cell] = target(cell);
			}
			seen[1] = badges();
			// the bests above their targets, except world 0 stage 0, which does not count
			for (int cell : cells)
				best()[cell] = cell < 5 ? 0 : target(cell) + 1;
			seen[2] = badges();
			// one cell never cleared: none
			board()[4 + 30] = 0;
			seen[3] = badges();
		});
		assertArrayEquals(new boolean[] {true, false, false}, seen[0]);
		assertArrayEquals(new boolean[] {true, true, false}, seen[1]);
		assertArrayEquals(new boolean[] {true, true, true}, seen[2]);
		assertArrayEquals(new boolean[] {false, false, false}, seen[3]);
	}
}
