/*
 * Starts the game once in a headless MicroEmulator and keeps it running across tests. GameCanvas
 * state is static and carries over from test to test, so each test first calls menu, newGame or
 * meetBandits to reach a known place. press sends a key down and up, each followed by frame, which
 * waits for the event queue to drain and then forces one paint. Game logic that runs while
 * painting therefore sees every key before the next assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import src.GameMidlet;

/** Starts the game headless as the phone does and presses its keys between painted frames. */
final class Phone {
	/**
	 * Raw codes sent for the soft keys; the arrow and fire codes are asked of the canvas in
	 * launch.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static int up, down, left, right, fire;

	static GameMidlet midlet() {
		final MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Null when the current MIDlet is not the game, for example after it has ended.
		return m instanceof GameMidlet ? (GameMidlet) m : null;
	}

	static GameCanvas canvas() {
		final GameMidlet m = midlet();
		return m == null ? null : (GameCanvas) Display.getDisplay(m).getCurrent();
	}

	/** Starts the game, or starts it again from the phone's list when it has ended. */
	static synchronized void launch() {
		if (canvas() != null)
			return;
		// The first launch starts the emulator headless, with an in-memory record store and the
		// system class loader. Later launches start the MIDlet again inside the same emulator.
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "src.GameMidlet" });
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// Waits up to five seconds, 500 times 10 ms, for the canvas to become current.
		for (int i = 0; i < 500 && canvas() == null; i++)
			GameCanvas.sleep(10);
		up = canvas().getKeyCode(Canvas.UP);
		down = canvas().getKeyCode(Canvas.DOWN);
		left = canvas().getKeyCode(Canvas.LEFT);
		right = canvas().getKeyCode(Canvas.RIGHT);
		fire = canvas().getKeyCode(Canvas.FIRE);
	}

	/** Runs r on the phone's event thread, after the events sent so far. */
	static void onPhone(final Runnable r) {
		// A one-element array lets the inner Runnable set the flag. The while loop covers a run
		// that finishes before wait starts, and it also covers spurious wakeups.
		final boolean[] done = new boolean[1];
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				r.run();
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			while (!done[0])
				try {
					done.wait();
				} catch (final InterruptedException e) {
					throw new RuntimeException(e);
				}
		}
	}

	/** Waits until the events sent so far are handled, then for one painted frame. */
	static void frame() {
		onPhone(() -> {
		});
		// serviceRepaints blocks until the requested paint has run, so one frame has been drawn
		// when this returns.
		canvas().repaint();
		canvas().serviceRepaints();
	}

	static void until(final BooleanSupplier condition) {
		// Gives up after 3000 frames and fails with a message instead of hanging.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
			frame();
		assertTrue("the game did not get there", condition.getAsBoolean());
	}

	static void press(final int... keys) {
		for (final int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			frame();
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			frame();
		}
	}

	/** Closes the message on screen, page by page. */
	static void read() {
		// Each page is closed only after typing and animation stop and the typed characters go
		// past the current page. Pressing earlier would only hurry the typing.
		while (GameCanvas.textActive || GameCanvas.animating) {
			until(() -> !GameCanvas.typing && !GameCanvas.animating
					&& GameCanvas.typedChars > GameCanvas.charsPerLine * GameCanvas.pageIndex);
			press(fire);
		}
	}

	/** The phone shows something else over the game, then the game again. */
	static void hide() {
		final Display display = Display.getDisplay(midlet());
		final GameCanvas canvas = canvas();
		// Showing a Form hides the canvas. onPhone lets that hide be handled before the canvas is
		// shown again, which the tests see as the pause menu opening.
		display.setCurrent(new Form(""));
		onPhone(() -> {
		});
		display.setCurrent(canvas);
		frame();
	}

	/** From anywhere to the main menu with 开始 chosen. */
	static void menu() {
		launch();
		// At most 100 steps. The splash waits 80 frames for '1', the sound question takes the left
		// soft key, screens 2 and 9 leave with the right soft key, the pause menu uses item 4, and
		// character creation is finished. Any other screen is read and then hidden, which opens
		// the pause menu.
		for (int i = 0; i < 100 && GameCanvas.screenState != 1; i++) {
			switch (GameCanvas.screenState) {
			case 0:
				until(() -> GameCanvas.frameCounter >= 80);
				press('1');
				break;
			case 7:
				press(LEFT_SOFT);
				break;
			case 2:
			case 9:
				press(RIGHT_SOFT);
				break;
			case 4:
				while (GameCanvas.menuCursor != 4)
					press(down);
				press(fire);
				break;
			case 10:
			case 11:
				create();
				break;
			default:
				read();
				hide();
			}
		}
		while (GameCanvas.menuCursor != 0)
			press(left);
	}

	/** The intro, the first face and all points on 力量, to the map. */
	static void create() {
		// Waits until the intro has scrolled to 490 or creation has moved past stage 0; '1' then
		// skips to the face choice.
		until(() -> GameCanvas.screenState == 11 && (GameCanvas.stage > 0 || GameCanvas.scrollX >= 490));
		if (GameCanvas.stage == 0)
			press('1');
		if (GameCanvas.stage == 1)
			press(LEFT_SOFT);
		while (GameCanvas.freePoints > 0)
			press(right);
		press(LEFT_SOFT);
	}

	/** A new game, on the map at 家. */
	static void newGame() {
		menu();
		press(fire);
		create();
		until(() -> GameCanvas.screenState == 8);
	}

	/** From the map at 家 into a place: 0 铁铺, 1 树林, 2 家, 3 军营, 4 武馆, 5 赌馆. */
	static void enter(final int place) {
		// Key routes from 家 for each place, indexed as in the comment above; 家 itself needs no
		// move.
		final int[][] routes = { { right, up }, { up }, {}, { right }, { up, right, right }, { up, right } };
		press(routes[place]);
		press(fire);
		until(() -> GameCanvas.screenState == 3);
	}

	/** Walks into 树林 until 强盗 appear and the fight starts. */
	static void meetBandits() {
		newGame();
		press(up);
		// Up to 60 visits to 树林. A message is read and then the visit repeats. Without one, the
		// player leaves with 离开 and enters again, until a bandit fight (screen 5) starts.
		for (int i = 0; i < 60 && GameCanvas.screenState != 5; i++) {
			press(fire);
			until(() -> GameCanvas.screenState == 3);
			if (GameCanvas.textActive)
				read();
			else
				press(down, fire); // 离开
		}
		assertEquals(5, GameCanvas.screenState);
		assertNull(canvas().mapImage);
	}
}
