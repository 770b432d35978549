package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Checks fights through SceneView with forced stats. A won bandit fight pays money and charm and
 * returns to 树林. A loss ends the game. Fleeing gives nothing. Only a general win that brings charm
 * to 50 or more returns to the main menu.
 */
public class SceneViewTest {
	@Test
	public void beatingBanditsGivesMoneyAndCharm() {
		meetBandits();
		// With these stats one blow of 55..59 kills a bandit with 50 life, and the reward of
		// 10..50 puts money at 110 or more.
		GameCanvas.strengthStat = 100;
		GameCanvas.martialStat = 100;
		press(LEFT_SOFT); // 攻击
		assertEquals(1, canvas().scene.state);
		assertTrue(GameCanvas.money >= 110);
		assertEquals(10, GameCanvas.charmStat);
		press(LEFT_SOFT);
		assertEquals(3, GameCanvas.screenState);
		assertEquals(1, GameCanvas.locationType);
		assertNotNull(canvas().mapImage);
	}

	@Test
	public void losingEndsTheGameAndReviveStaysUnpaid() {
		meetBandits();
		// With agility 0, roll(100) < 0 never holds, so the counterattack always lands, and its 8
		// or more damage brings stamina to 0.
		GameCanvas.staminaStat = 1;
		GameCanvas.agilityStat = 0;
		press(LEFT_SOFT);
		assertEquals(2, canvas().scene.state);
		assertEquals(0, GameCanvas.staminaStat);
		press(fire);
		assertEquals(9, GameCanvas.screenState); // 游戏结束
		// The revive is not paid here, so the screen stays at 9.
		press(LEFT_SOFT); // 复活1元
		assertEquals(9, GameCanvas.screenState);
		press(RIGHT_SOFT); // 菜单
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void fleeingLeavesWithoutReward() {
		meetBandits();
		// A blow of 10..14 cannot kill 50 life, and a counterattack of at most 15 cannot kill 100
		// stamina, so the right soft key flees an unfinished fight.
		press(LEFT_SOFT, RIGHT_SOFT);
		assertEquals(3, GameCanvas.screenState);
		assertEquals(100, GameCanvas.money);
		assertEquals(0, GameCanvas.charmStat);
		assertNotNull(canvas().mapImage);
	}

	@Test
	public void beatingTheGeneralWithCharm50WinsTheGame() {
		newGame();
		enter(3);
		GameCanvas.martialStat = 100;
		GameCanvas.strengthStat = 100;
		GameCanvas.charmStat = 20;
		// Charm goes 20, 40, 60. The first win stays below 50 and returns to screen 3; the second
		// reaches 60 and ends at the menu, screen 1.
		final int[] screens = { 3, 1 };
		for (int i = 0; i < 2; i++) {
			GameCanvas.staminaStat = 100;
			// Runs on the event thread, so the fight starts between frames without going through
			// the payment.
			onPhone(() -> { // behind the payment
				canvas().scene.start(1);
				GameCanvas.screenState = 5;
			});
			while (canvas().scene.state == 0)
				press(LEFT_SOFT);
			assertEquals(1, canvas().scene.state);
			assertEquals(40 + 20 * i, GameCanvas.charmStat);
			press(LEFT_SOFT);
			assertEquals(screens[i], GameCanvas.screenState); // 通关 at 威望 60
		}
	}
}
