/*
 * The MIDlet the phone starts. The first startApp makes the one GameScreen, shows it and starts
 * its game thread; a later startApp (after a pause) only shows the screen again. pauseApp marks
 * the game paused, and destroyApp stops the game (which saves the options) and ends the MIDlet.
 * destroyApp declares no checked exception, since GameScreen calls it directly to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	private GameScreen screen;

	public void startApp()
	{
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			GameScreen.loop.start();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	public void pauseApp()
	{
		GameScreen.paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		GameScreen.stopGame();
		notifyDestroyed();
	}
}
