/*
 * Checks saving and loading through the record store "zgGame". With nothing saved, 继续 starts a new
 * game. A game saved on the map comes back with its stats, place and cursor. A game saved in a
 * fight comes back in the fight with no map image, and fleeing leads back to 树林.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
	@Test
	public void continueWithNothingSavedStartsANewGame() throws Exception {
		menu();
		try {
			RecordStore.deleteRecordStore("zgGame");
		} catch (final Exception nothingSaved) {
		}
		// Money is set away from 100, so the assertion proves that a fresh game was set up.
		GameCanvas.money = 5;
		press(right, fire); // 继续
		until(() -> GameCanvas.screenState == 11);
		assertEquals(100, GameCanvas.money);
	}

	@Test
	public void savedGameComesBackWithContinue() {
		newGame();
		enter(0);
		press(fire); // 打铁
		read();
		press(down, fire, up); // 离开, to 武馆
		final int money = GameCanvas.money;
		press(LEFT_SOFT, down, fire); // 保存游戏
		assertEquals(8, GameCanvas.screenState);
		menu();
		// Each value is overwritten after saving, so the assertions prove that 继续 read it back
		// from the store.
		GameCanvas.strengthStat = 0;
		GameCanvas.staminaStat = 0;
		GameCanvas.money = 0;
		GameCanvas.locationType = 2;
		press(right, fire); // 继续
		until(() -> GameCanvas.screenState == 8);
		assertEquals(22, GameCanvas.strengthStat);
		assertEquals(60, GameCanvas.staminaStat);
		assertEquals(money, GameCanvas.money);
		assertEquals(4, GameCanvas.locationType);
		assertEquals(95, GameCanvas.cursorX);
		assertEquals(22, GameCanvas.cursorY);
	}

	@Test
	public void gameSavedInAFightResumesTheFight() {
		meetBandits();
		// Hiding during the fight opens the pause menu, where down and fire choose 保存游戏.
		hide();
		press(down, fire); // 保存游戏
		menu();
		press(right, fire); // 继续
		until(() -> GameCanvas.screenState == 5);
		assertNull(canvas().mapImage);
		press(RIGHT_SOFT); // 逃跑
		assertEquals(1, GameCanvas.locationType);
		assertNotNull(canvas().mapImage);
	}
}
