import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The board: the rank page 5, the world cards on page 6, the stage lists on pages 7 to 9,
 * the level page 10 and the progress reset, by keys (MenuTest's helpers). The progress a player
 * would have earned is put into the options bytes ("ropt") and the best scores first.
 */
public class BoardTest
{
	static final int TOP = 88;
	static int fontH;
	/** The colour of the world card watched (-1: none) and the rightmost left edge of it in a frame. */
	static volatile int cardColour = -1, cardEdge;

	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
		MenuTest.toRoot();
		fontH = (Integer) Game.call("getFontHeight", 0);
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().addDisplayRepaintListener(
				frame -> {
					if (cardColour != -1)
						cardEdge = Math.max(cardEdge, edge((BufferedImage) ((J2SEMutableImage) frame).getImage()));
				});
	}

	@AfterClass
	public static void down() throws Exception
	{
		MenuTest.stop();
	}

	/** Sets the progress: no results but the given ones, (world, stage, cell, result) each. */
	static void results(int... cells) throws Exception
	{
		byte[] options = (byte[]) Game.field("boardState");
		Arrays.fill(options, 4, 94, (byte) 0);
		for (int i = 0; i < cells.length; i += 4)
			options[4 + cells[i] * 30 + cells[i + 1] * 5 + cells[i + 2]] = (byte) cells[i + 3];
	}

	/** From the root menu to page 7 + world. */
	static void toWorld(int world) throws Exception
	{
		MenuTest.choose(0);
		assertEquals(5, MenuTest.page());
		MenuTest.press(-5);
		assertEquals(6, MenuTest.page());
		for (int i = 0; i < 2; i++)
			MenuTest.press(-3);
		for (int i = 0; i < world; i++)
			MenuTest.press(-4);
		MenuTest.press(-5);
		assertEquals(7 + world, MenuTest.page());
	}

	static int colour(int sprite) throws Exception
	{
		Image image = ((Image[]) Game.field("images"))[((short[]) Game.field("shortTable"))[43 + sprite]];
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, image.getWidth() / 2, 3, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/** Pixels of the colour in the screen's rectangle. */
	static int count(int colour, int x, int y, int w, int h) throws Exception
	{
		int n = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if ((Game.screen().getRGB(i, j) & 0xFFFFFF) == colour)
					n++;
		return n;
	}

	/** Left edge of the world card in the row y 60, or -1. */
	static int edge(BufferedImage frame)
	{
		for (int x = 0; x < 240; x++)
			if ((frame.getRGB(x, 60) & 0xFFFFFF) == cardColour)
				return x;
		return -1;
	}

	static short itemState(int item) throws Exception
	{
		return ((short[]) Game.field("shortTable"))[758 + item * 4 + 2];
	}

	@Test
	public void rankPageShowsTheTierTextAndScenery() throws Exception
	{
		MenuTest.toRoot();
		// total 17: tier 2 (16 to 39)
		results(0, 0, 0, 2, 0, 0, 1, 2, 0, 1, 0, 2, 0, 2, 0, 2, 0, 3, 0, 2, 0, 4, 0, 2, 0, 4, 1, 2, 0, 5, 0, 2, 1, 0, 0, 1);
		MenuTest.choose(0);
		assertEquals(5, MenuTest.page());
		String[] texts = (String[]) Game.field("stringTable");
		assertEquals(texts[78], ((String[]) Game.field("lineLabels"))[0]);
		int scenery = colour(52);
		Game.waitFor(() -> count(scenery, 0, 0, 240, 320) > 1000, 3000);
		MenuTest.press(-7);
		assertEquals(0, MenuTest.page());
		MenuTest.choose(0);
		MenuTest.press(-5);
		assertEquals(6, MenuTest.page());
	}

	@Test
	public void worldCardsMoveOnlyAnOpenWorldIsChosenAndItsCardSlidesIntoPlace() throws Exception
	{
		MenuTest.toRoot();
		// total 3: world 1 opens (its first stage at 3), world 2 not (5)
		results(0, 0, 0, 2, 0, 1, 0, 1);
		toWorld(0);
		MenuTest.press(-7);
		assertEquals(6, MenuTest.page());
		assertEquals(0, Game.field("selectedCard"));
		MenuTest.press(-4);
		MenuTest.press(-4);
		MenuTest.press(-4);
		assertEquals(2, Game.field("selectedCard"));
		int locked = colour(68);
		Game.waitFor(() -> count(locked, 152, 36, 50, 50) > 1000 && !MenuTest.label(false), 2000);
		MenuTest.press(-5);
		assertEquals("a locked world is not chosen", 6, MenuTest.page());
		MenuTest.press(-3);
		Game.waitFor(() -> count(colour(66), 93, 36, 50, 50) > 1000 && MenuTest.label(false), 2000);
		MenuTest.press(-5);
		assertEquals(8, MenuTest.page());
		assertEquals(1, Game.field("worldIndex"));

		// world 2, open at 5: its card slides from its place (x 152) to x 93
		MenuTest.press(-7);
		results(0, 0, 0, 2, 0, 0, 1, 2, 0, 1, 0, 1);
		MenuTest.press(-4);
		cardEdge = -1;
		cardColour = colour(67);
		MenuTest.press(-5);
		assertEquals(9, MenuTest.page());
		Game.waitFor(() -> edge(Game.screen()) == 93, 2000);
		cardColour = -1;
		assertTrue("the card started at its place", cardEdge > 140);
	}

	@Test
	public void stageListGreysAndSkipsLockedStagesAndShowsEachCellsResult() throws Exception
	{
		MenuTest.toRoot();
		// total 4 (a cell with every star counts 2, a cleared one 1, in any world): stages 0 to 3
		// of world 0 are open (0, 1, 3, 4), 4 and 5 not (5, 6)
		results(0, 0, 0, 2, 0, 1, 0, 1, 2, 0, 0, 1);
		toWorld(0);
		for (int stage = 0; stage < 6; stage++)
			assertEquals("stage " + stage, stage < 4 ? 0 : 1, itemState(21 + stage));
		assertEquals(0, MenuTest.cursor());
		for (int i = 0; i < 3; i++)
			MenuTest.press(-2);
		assertEquals(3, MenuTest.cursor());
		MenuTest.press(-2);
		assertEquals("locked stages are skipped", 0, MenuTest.cursor());
		MenuTest.press(-1);
		assertEquals(3, MenuTest.cursor());
		// rows 0 to 2 hold still: icon 39 + result in 24 px slots centred on x 120
		int row = fontH + 28;
		int[][] icons = {{0, 0, 96, 41}, {0, 1, 120, 39}, {1, 0, 108, 40}, {2, 0, 108, 39}};
		for (int[] icon : icons) {
			int x = icon[2], y = TOP + icon[0] * row + fontH;
			Game.waitFor(() -> count(colour(icon[3]), x + 2, y + 2, 18, 3) == 54, 2000);
		}
		// world 1's stages open at 3, 4, 5, 6 and 7
		MenuTest.press(-7);
		MenuTest.press(-4);
		MenuTest.press(-5);
		assertEquals(8, MenuTest.page());
		for (int stage = 0; stage < 5; stage++)
			assertEquals("world 1 stage " + stage, stage < 2 ? 0 : 1, itemState(21 + stage));
	}

	@Test
	public void levelPageMovesOverTheCellsShowsTheBestScoreAndItsMarkerAndStarts() throws Exception
	{
		MenuTest.toRoot();
		// total 5 opens stage 4 of world 0: two cells with targets of 1200
		results(0, 0, 0, 2, 0, 0, 1, 2, 0, 1, 0, 1);
		int[] best = (int[]) Game.field("bestScores");
		best[4 * 5] = 1250;
		best[4 * 5 + 1] = 1000;
		toWorld(0);
		for (int i = 0; i < 4; i++)
			MenuTest.press(-2);
		MenuTest.press(-5);
		assertEquals(10, MenuTest.page());
		assertEquals(4, Game.field("stageIndex"));
		assertEquals(0, Game.field("cellIndex"));
		int medal = colour(45), y = TOP + 25 + 27 + fontH * 3 / 2 + 4;
		Game.waitFor(() -> count(medal, 0, y, 120, 16) > 100, 2000);
		MenuTest.press(-4);
		assertEquals(1, Game.field("cellIndex"));
		Game.waitFor(() -> count(medal, 0, y, 120, 16) == 0, 2000);
		MenuTest.press(-4);
		assertEquals("wraps", 0, Game.field("cellIndex"));
		MenuTest.press(-3);
		assertEquals(1, Game.field("cellIndex"));
		MenuTest.press(-5);
		built();
		assertEquals(4, Game.field("stageIndex"));
		assertEquals(1, Game.field("cellIndex"));
	}

	/** Waits until the level is built and its start pan runs, as the player sees it. */
	static void built() throws Exception
	{
		Game.waitFor(() -> (Boolean) Game.field("inGame") && (Boolean) Game.field("cameraPanning"), 10000);
		Game.passes(2);
	}

	@Test
	public void aStageOfAnotherWorldStartsAtItsFirstCell() throws Exception
	{
		MenuTest.toRoot();
		// total 3 opens world 1; stage 0 of world 0 has two cells, stage 0 of world 1 one
		results(0, 0, 0, 2, 0, 1, 0, 1);
		toWorld(0);
		MenuTest.press(-5);
		MenuTest.press(-4);
		assertEquals(1, Game.field("cellIndex"));
		MenuTest.press(-7);
		MenuTest.press(-7);
		assertEquals(6, MenuTest.page());
		MenuTest.press(-4);
		MenuTest.press(-5);
		MenuTest.press(-5);
		assertEquals(10, MenuTest.page());
		assertEquals(0, Game.field("cellIndex"));
		MenuTest.press(-5);
		built();
		assertEquals(1, Game.field("worldIndex"));
	}

	@Test
	public void resetProgressAfterYesDeletesTchsAndClearsEveryResult() throws Exception
	{
		MenuTest.toRoot();
		results(0, 0, 0, 2, 1, 2, 0, 1, 2, 4, 1, 2);
		Arrays.fill((int[]) Game.field("bestScores"), 900);
		RecordStore scores = RecordStore.openRecordStore("tchs", true);
		scores.addRecord(new byte[84], 0, 84);
		scores.closeRecordStore();
		MenuTest.choose(1);
		MenuTest.choose(3);
		assertEquals(29, Game.field("pendingConfirmItem"));
		assertEquals(1, MenuTest.page());
		MenuTest.press(-5);
		assertEquals(14, MenuTest.page());
		assertNull(Game.record("tchs", 1));
		byte[] options = (byte[]) Game.field("boardState");
		for (int i = 4; i < 93; i++)
			assertEquals("byte " + i, 0, options[i]);
		for (int score : (int[]) Game.field("bestScores"))
			assertEquals(0, score);
	}
}
