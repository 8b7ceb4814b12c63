import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	protected Display display;
	private GameScreen game;
	public boolean memoryError = false;

	/**
	 * startApp calls methods on the result, so a subclass must return a screen.
	 */
	public GameScreen createGame() {
		return null;
	}

	// Called by system; starts running the application
	public final void startApp() {

		// The display is null only on the first start, so later resumes skip setup.
		if (display == null) {
			display = Display.getDisplay(this);

			game = createGame();
			display.setCurrent(game);

			try
			{
				game.onLoad();
			} catch (Exception ex) {
				// Any load failure is flagged so that destroyApp shows the memory-error alert.
				memoryError = true;
				exit();
			}
		} else if (game != null) {
			// A start after pauseApp resumes the game and restarts its paint loop.
			game.showNotify();
			game.repaint();
		}
	}

	// Called by system; pauses the game.
	public final void pauseApp() {
		if (game != null)
			game.pause();
	}

	// Called by system; shuts the game down and reports a memory error if one occurred.
	public final void destroyApp(boolean cond) {
		if (game != null) {
			try {
				game.onExit();

				if(memoryError)
				{
					game.showAlert(AlertType.ERROR, "Memory Error", "You must recycle the power on your phone before continuing to play this game.  Please turn the power off, then on, then restart the game." ,5000);
				}

			} catch (IOException e) {
			} finally {
				// Clearing the game here means a repeated destroy call skips the game work.
				game = null;
			}
		}
		notifyDestroyed();
	}

	public final void exit() {
		destroyApp(false);
	}
}
