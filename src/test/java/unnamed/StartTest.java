/*
 * Restarts the MIDlet if it has already left the splash. It waits 80 frames and presses '1' for
 * the sound question, and the left soft key turns sound on and opens the main menu with 开始 chosen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import src.GameMidlet;

public class StartTest {
	@Test
	public void splashThenSoundQuestionThenMainMenu() {
		launch();
		if (GameCanvas.screenState != 0) {
			midlet().destroyApp(true);
			launch();
		}
		until(() -> GameCanvas.frameCounter >= 80);
		press('1');
		assertEquals(7, GameCanvas.screenState); // 是否开启音效?
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.screenState);
		// menuItems[0] holds two-character labels one after another, so the cursor times 2 picks
		// one label.
		assertEquals("开始", GameCanvas.menuItems[0].substring(GameCanvas.menuCursor * 2, GameCanvas.menuCursor * 2 + 2));
		assertTrue(GameMidlet.soundEnabled);
	}
}
