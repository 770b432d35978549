/*
 * Creates the canvas on the first startApp only and shows it on every start, so a resume keeps the
 * same canvas and its state.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class GameMidlet extends MIDlet {
	public static boolean soundEnabled;

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(final boolean unconditional) {
		notifyDestroyed();
	}
}
