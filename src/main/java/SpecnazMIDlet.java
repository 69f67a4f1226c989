/*
 * MIDlet entry point that builds a GameScreen, shows it, tries to switch on the backlight, then
 * runs the screen on its own thread.
 */
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpecnazMIDlet extends MIDlet {
	public GameScreen gameView;
	public static SpecnazMIDlet instance;
	public Thread gameThread;

	public SpecnazMIDlet() {
		instance = this;
	}

	public static SpecnazMIDlet getInstance() {
		return (instance);

	}

	public void startApp() {
		gameView = new GameScreen();
		gameThread = new Thread(gameView);
		Display.getDisplay(this).setCurrent(gameView);
		try {
			// Any exception here is ignored, so the game still starts when the backlight call
			// fails.
			Light.setLightOn();
		} catch (Exception e) {
		}
		gameThread.start();
	}

	public void pauseApp() {
	}

	public void quit() {
		destroyApp(true);
	}

	public void destroyApp(boolean unconditional) {
		// The field is cleared before the MIDlet tells the platform it is done.
		gameView = null;
		notifyDestroyed();
	}
}
