/*
 * The MIDlet the phone starts. The first startApp makes the one GameScreen, shows it and starts
 * its game thread; a later startApp (after a pause) only shows the screen again. pauseApp and
 * startApp hide and show it as the phone does (a level goes to its pause menu), and destroyApp
 * stops the game (which saves the options) and ends the MIDlet.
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
		} else if (Display.getDisplay(this).getCurrent() == screen) {
			// still shown: setCurrent would queue a hideNotify of it after its showNotify
			screen.showNotify();
		} else {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	public void pauseApp()
	{
		screen.hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		GameScreen.stopGame();
		notifyDestroyed();
	}
}
