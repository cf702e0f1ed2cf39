import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Smoke test: the MIDlet starts, its game thread runs and it paints the 240x320 screen. */
public class StartTest
{
	@BeforeClass
	public static void up() throws Exception
	{
		Game.start();
	}

	@AfterClass
	public static void down() throws Exception
	{
		Game.stop();
	}

	@Test
	public void startsAndPaints() throws Exception
	{
		Game.waitFor(() -> Game.screen() != null, 10000);
		assertEquals(240, Game.screen().getWidth());
		assertEquals(320, Game.screen().getHeight());
		Game.key(-5);
		assertTrue(((Thread) Game.field("loop")).isAlive());
	}
}
