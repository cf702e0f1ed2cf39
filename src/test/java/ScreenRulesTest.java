import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules every screen rests on: frame records become images, and the key queue. */
public class ScreenRulesTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
		// start-up is over once the sound question is asked
		Game.waitFor(() -> (Boolean) Game.field("confirmActive"), 10000);
	}

	@AfterClass
	public static void down() throws Exception
	{
		Game.stop();
	}

	@Test
	public void frameRecordGivesImageAndFlipVariantsSwapForTransposeCodes() throws Exception
	{
		// 3x2 RGBA frame followed by the seven flip codes 1..7
		byte[] record = new byte[5 + 24 + 8];
		record[1] = 3;
		record[3] = 2;
		record[4] = (byte) 255;
		record[29] = 7;
		for (int code = 1; code <= 7; code++)
			record[29 + code] = (byte) code;
		Game.set("dataStream", new DataInputStream(new ByteArrayInputStream(record)));
		assertEquals(464, Game.call("loadSprite", 456));
		Image[] images = (Image[]) Game.field("images");
		assertEquals(3, images[456].getWidth());
		assertEquals(2, images[456].getHeight());
		for (int code = 1; code <= 7; code++) {
			boolean swapped = code == 1 || code == 3 || code == 6 || code == 7;
			assertEquals("code " + code, swapped ? 2 : 3, images[456 + code].getWidth());
			assertEquals("code " + code, swapped ? 3 : 2, images[456 + code].getHeight());
		}
		assertEquals(15, ((int[]) Game.field("flipCodes"))[463]);
	}

	@Test
	public void keyQueueGivesHeldFlagsAndIgnoresCodesOutOfRange() throws Exception
	{
		boolean[] held = (boolean[]) Game.field("keysDown");
		Game.press(-3, true);
		Game.waitFor(() -> held[47], 5000);
		assertTrue((Boolean) Game.call("isKeyDown", 47));
		// the left list (two entries from shortTable[4]) holds the queued code 47
		assertTrue((Boolean) Game.call("isKeyDown", 2 << 16 | 4));
		assertTrue((Boolean) Game.call("containsValue", 47, 2 << 16 | 4));
		assertFalse((Boolean) Game.call("containsValue", 47, 2 << 16 | 6));
		Game.press(-3, false);
		Game.waitFor(() -> !held[47], 5000);
		assertFalse((Boolean) Game.call("isKeyDown", 2 << 16 | 4));

		// while paused, the loop leaves the queue alone: only -50..60 are queued
		Game.set("paused", true);
		Thread.sleep(300);
		Object screen = Game.field("instance");
		int count = (Integer) Game.field("queuedKeyCount");
		for (int code : new int[] {61, -51, 60, -50})
			screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code);
		assertEquals(count + 2, (int) (Integer) Game.field("queuedKeyCount"));
		int[] queued = (int[]) Game.field("queuedKeys");
		assertEquals(110, queued[count]);
		assertEquals(0, queued[count + 1]);
		Game.set("paused", false);
	}
}
