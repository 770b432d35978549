/*
 * Checks the main menu through Phone's key presses. Settings toggles sound with either the left
 * soft key or fire. Help scrolls only between offsets 0 and 10. About opens the same screen 2 with
 * the cursor on 4. Exit, from both the main and the pause menu, ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import src.GameMidlet;

public class MenuTest {
	@Test
	public void settingsSwitchSoundAndCancelGoesBack() {
		menu();
		press(right, right, fire);
		assertEquals(2, GameCanvas.screenState);
		final boolean sound = GameMidlet.soundEnabled;
		press(LEFT_SOFT);
		assertEquals(!sound, GameMidlet.soundEnabled);
		press(fire);
		assertEquals(sound, GameMidlet.soundEnabled);
		press(RIGHT_SOFT);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void helpScrollsBetweenItsEndsAndAboutShows() {
		menu();
		press(left, left, left, fire); // 帮助
		for (int i = 0; i < 12; i++)
			press(down);
		assertEquals(10, GameCanvas.scrollOffset);
		for (int i = 0; i < 12; i++)
			press(up);
		assertEquals(0, GameCanvas.scrollOffset);
		press(RIGHT_SOFT);
		assertEquals(1, GameCanvas.screenState);
		press(left, left, fire); // 关于
		assertEquals(2, GameCanvas.screenState);
		assertEquals(4, GameCanvas.menuCursor);
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void exitEndsTheMidletFromMainAndPauseMenu() {
		menu();
		press(left);
		exitWith(fire); // 退出
		newGame();
		press(LEFT_SOFT, up);
		exitWith(fire); // 退出游戏
	}

	/**
	 * The key is sent without a release or a frame, because after the MIDlet ends canvas() is null
	 * and frame would fail. The loop polls for up to a second, 100 times 10 ms, for the MIDlet to
	 * go.
	 */
	private static void exitWith(final int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		for (int i = 0; i < 100 && midlet() != null; i++)
			GameCanvas.sleep(10);
		assertNull(midlet());
	}
}
