/*
 * Checks training at 武馆. Normal mode sells 2 martial for 30 money. Game mode stays locked because
 * its payment is refused. paidMinesweeper sets on the event thread the state that the paid branch
 * would set, then opens the first cell. The minesweeper tests then lose on a mine, win by flagging
 * every mine, or lose when the timer runs out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameCanvas.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class TrainingTest {
	/** 练武 at 武馆, at the mode choice. */
	private static void atModeChoice() {
		newGame();
		enter(4);
		read();
		assertEquals(1, subMode);
	}

	/** What the paid branch of 游戏模式 sets, then the first open at the cursor. */
	private static void paidMinesweeper() {
		atModeChoice();
		onPhone(() -> {
			subMode = 2;
			canvas().mapImage = null;
			blockImage = loadImage("block");
			openImage = loadImage("block0");
			bombImage = loadImage("bomb");
			flagImage = loadImage("flag");
			questionImage = loadImage("question");
			explosionImage = loadImage("explosion");
			wrongImage = loadImage("wrong");
			stepCount = 0;
			// Martial is 0 after newGame, so the board gets 6 mines.
			mineCount = 6 + (martialStat / 8);
			for (int i = 0; i < 6; i++)
				for (int j = 0; j < 6; j++) {
					// Every cell starts covered (-1) with mark 9; the first fire then lays the
					// mines.
					coverState[i][j] = -1;
					flagState[i][j] = 9;
				}
			minesweeperState = 0;
		});
		press(fire);
	}

	private static void moveTo(final int col, final int row) {
		while (cursorCol != col)
			press(right);
		while (cursorRow != row)
			press(down);
	}

	@Test
	public void normalModeBuysMartialForThirtyMoney() {
		atModeChoice();
		press(RIGHT_SOFT); // 普通
		assertFalse(inMinigame);
		press(fire);
		assertEquals(2, martialStat);
		assertEquals(70, money);
		read();
		money = 29;
		press(fire);
		assertEquals(2, martialStat);
		assertEquals(29, money);
	}

	@Test
	public void gameModeStaysLockedWithoutThePayment() {
		atModeChoice();
		press(LEFT_SOFT); // 游戏1元/次
		assertEquals(1, subMode);
		assertNotNull(canvas().mapImage);
	}

	@Test
	public void firstOpenLaysTheMinesAwayFromTheCursorAndAMineLoses() {
		paidMinesweeper();
		int mines = 0, mine = -1;
		for (int i = 0; i < 36; i++)
			if (boardValues[i / 6][i % 6] == 0) {
				mines++;
				mine = i;
			}
		assertEquals(6, mines);
		// The mines are laid after the cursor is chosen, so the first cell is never a mine and it
		// is opened.
		assertNotEquals(0, boardValues[cursorCol][cursorRow]);
		assertNotEquals(-1, coverState[cursorCol][cursorRow]);
		moveTo(mine / 6, mine % 6);
		press(fire);
		assertEquals(1, minesweeperState);
		press(fire);
		assertFalse(inMinigame);
		// A loss costs the 2 martial from creation, down to 0, and returns to the map.
		assertEquals(0, martialStat);
		assertNotNull(canvas().mapImage);
	}

	@Test
	public void flaggingExactlyTheMinesWinsFourMartial() {
		paidMinesweeper();
		for (int i = 0; i < 36; i++)
			if (boardValues[i / 6][i % 6] == 0) {
				moveTo(i / 6, i % 6);
				// '#' flags a cell; flagging exactly the 6 mines wins and adds 4 martial.
				press('#');
			}
		assertEquals(2, minesweeperState);
		press(fire);
		assertEquals(4, martialStat);
		assertFalse(inMinigame);
	}

	@Test
	public void theTimerRunningOutLoses() {
		paidMinesweeper();
		// A timer set to 3 runs out within a few frames, and the lost game stays on screen until a
		// key is pressed.
		timer = 3;
		until(() -> minesweeperState == 1);
		assertTrue(inMinigame);
	}
}
