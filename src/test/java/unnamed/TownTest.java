/*
 * Checks the town through Phone: sharing points by face, walking the map, and what each place
 * trades stamina or money for. It also covers the paid duel and dice, the status screen, the pause
 * menu, and hiding, which opens the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

import src.GameMidlet;

public class TownTest {
	@Test
	public void newGameSharesPointsByFaceAndStartsAtHome() {
		menu();
		press(fire);
		until(() -> GameCanvas.screenState == 11 && GameCanvas.scrollX >= 490);
		// '1' skips the scrolled intro to stage 1, the face choice.
		press('1');
		assertEquals(1, GameCanvas.stage); // 选择人物形象
		press(right);
		assertEquals(3, GameCanvas.menuCursor);
		press(down);
		assertTrue(GameCanvas.hairMode);
		press(right, right);
		assertEquals(5, GameCanvas.menuCursor);
		press(up, left);
		assertEquals(2, GameCanvas.menuCursor);
		press(LEFT_SOFT);
		assertEquals(2, GameCanvas.faceIndex); // 武力 rises by 2 a point
		// The eight right presses spend every point on 武力, which gives 16 at 2 a point.
		press(right, down, right, down);
		for (int i = 0; i < 8; i++)
			press(right);
		assertEquals(0, GameCanvas.freePoints);
		assertEquals(1, GameCanvas.strengthStat);
		assertEquals(1, GameCanvas.agilityStat);
		assertEquals(16, GameCanvas.martialStat);
		// Taking one point back leaves a free point, so the left soft key does not leave creation;
		// spending it again lets the map open.
		press(left, LEFT_SOFT);
		assertEquals(11, GameCanvas.screenState); // points left
		press(right, LEFT_SOFT);
		assertEquals(8, GameCanvas.screenState);
		assertEquals(2, GameCanvas.locationType);
		assertEquals(100, GameCanvas.staminaStat);
		assertEquals(100, GameCanvas.money);
	}

	@Test
	public void arrowsWalkTheMapAndSelectEntersAPlace() {
		newGame();
		final int[] keys = { up, right, right, down, down, left, up, left };
		// The place reached after each key, starting from 家 (2).
		final int[] places = { 1, 5, 4, 0, 3, 2, 1, 1 };
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(places[i], GameCanvas.locationType);
		}
		press(down, fire);
		assertTrue(GameCanvas.transitioning);
		until(() -> GameCanvas.screenState == 3);
		press(down, fire); // 离开
		assertEquals(8, GameCanvas.screenState);
	}

	@Test
	public void smithyTakesStaminaForStrength() {
		newGame();
		enter(0);
		press(fire);
		// Smithing costs 40 stamina, from 100 to 60, and raises strength to 22 without taking
		// money.
		assertEquals(60, GameCanvas.staminaStat);
		assertEquals(22, GameCanvas.strengthStat);
		assertTrue(GameCanvas.money >= 100);
		read();
		// 40 is refused although the cost is 40, so the stamina has to be above the cost.
		GameCanvas.staminaStat = 40;
		press(fire);
		assertTrue(canvas().textBuffer.toString().indexOf("体力不够") >= 0);
		assertEquals(40, GameCanvas.staminaStat);
		assertEquals(22, GameCanvas.strengthStat);
	}

	@Test
	public void huntingTakesStaminaForAgility() {
		newGame();
		enter(1);
		read();
		// Entering 树林 can start a bandit fight first, which is fled.
		if (GameCanvas.screenState == 5)
			press(RIGHT_SOFT); // 强盗: 逃跑
		press(fire);
		// Hunting costs 30 stamina for 2 agility, and at exactly 30 it is refused.
		assertEquals(70, GameCanvas.staminaStat);
		assertEquals(2, GameCanvas.agilityStat);
		read();
		GameCanvas.staminaStat = 30;
		press(fire);
		assertEquals(30, GameCanvas.staminaStat);
		assertEquals(2, GameCanvas.agilityStat);
	}

	@Test
	public void restingAtHomeRestoresStamina() {
		newGame();
		enter(2);
		GameCanvas.staminaStat = 10;
		press(fire);
		assertEquals(100, GameCanvas.staminaStat);
	}

	@Test
	public void duelWithTheGeneralNeedsMartial50AndThePayment() {
		newGame();
		enter(3);
		// Two presses handled before any frame still leave the refusal on its first page.
		onPhone(() -> { // a second press before the message is drawn
			canvas().keyPressed(fire);
			canvas().keyPressed(fire);
		});
		frame();
		assertEquals(0, GameCanvas.pageIndex);
		assertTrue(canvas().textBuffer.toString().indexOf("武力太低") >= 0);
		read();
		GameCanvas.martialStat = 50;
		press(fire);
		// The payment for 比武 is refused, so no fight starts and the place screen stays with no
		// message open.
		read(); // 比武每次一元: the payment is refused
		assertEquals(3, GameCanvas.screenState);
		assertFalse(GameCanvas.textActive);
	}

	@Test
	public void diceWinFortyOrLoseFifty() {
		newGame();
		enter(5);
		// 49 money is refused, so the dice do not start.
		GameCanvas.money = 49;
		press(fire);
		assertFalse(GameCanvas.gambleActive);
		read();
		final int[] keys = { LEFT_SOFT, RIGHT_SOFT };
		for (int i = 0; i < 2; i++) {
			GameCanvas.money = 100;
			press(fire);
			assertTrue(GameCanvas.gambleActive);
			press(keys[i]);
			// The left soft key bets on big and the right soft key on small. A value above 2 is
			// big, a win adds 40 to 100 for 140, and a loss takes 50.
			final boolean big = GameCanvas.randomValue > 2;
			assertEquals(big == (i == 0) ? 140 : 50, GameCanvas.money);
			read();
		}
	}

	@Test
	public void statusScreenOpensFromTheMap() {
		newGame();
		press(RIGHT_SOFT);
		assertEquals(6, GameCanvas.screenState);
		press(RIGHT_SOFT);
		assertEquals(8, GameCanvas.screenState);
	}

	@Test
	public void pauseMenuResumesSwitchesSoundShowsHelpAndQuitsToMenu() {
		newGame();
		press(LEFT_SOFT);
		assertEquals(4, GameCanvas.screenState);
		press(fire); // 继续游戏
		assertEquals(8, GameCanvas.screenState);
		final boolean sound = GameMidlet.soundEnabled;
		// Pause menu items from the top: 继续游戏, then 保存游戏, then 游戏帮助, then 音效, then 返回菜单 at index
		// 4.
		press(LEFT_SOFT, down, down, down, fire); // 音效
		assertEquals(!sound, GameMidlet.soundEnabled);
		press(up, fire); // 游戏帮助
		assertEquals(2, GameCanvas.screenState);
		press(LEFT_SOFT);
		assertEquals(4, GameCanvas.screenState);
		press(down, down, down, down, fire); // 返回菜单
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void hidingTheGameOpensThePauseMenu() {
		newGame();
		// Fire resumes the screen that was left, the map (8) or the place (3).
		hide();
		assertEquals(4, GameCanvas.screenState);
		press(fire);
		assertEquals(8, GameCanvas.screenState);
		enter(2);
		hide();
		assertEquals(4, GameCanvas.screenState);
		press(fire);
		assertEquals(3, GameCanvas.screenState);
	}
}
