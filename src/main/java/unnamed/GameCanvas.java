/*
 * Runs a small life-simulation game on a 128×128 Nokia FullCanvas. It covers a title screen,
 * menus, character creation, a map of six locations, jobs that trade stamina and money for stats,
 * a dice game, a 6×6 minesweeper minigame and a battle drawn by SceneView. Nearly all state sits
 * in static fields, and screenState picks both the branch of paint that draws and the branch of
 * keyPressed that reacts. A background thread requests a paint about every 40 ms, and paint itself
 * advances counters, animations, asset loading and some flags set by keys, so many transitions
 * happen one frame after the key. Progress is kept in a 15-byte RecordStore record.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import src.GameMidlet;

/**
 * Implements Runnable so the constructor can start the frame loop on its own thread; paint and the
 * key handlers run on the UI thread and share the static fields with that loop without any
 * locking.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	public static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one character in pixels, taken as half the width of a two-character label; every
	 * centering formula below, (128 - chars * CHAR_W) >> 1, assumes all drawn characters are this
	 * wide.
	 */
	public static byte CHAR_W;
	public static byte LINE_HEIGHT;

	/**
	 * Active screen: 0 splash, 1 main menu, 2 settings, help or about page, 3 inside a location, 4
	 * pause menu, 5 battle scene, 6 status page, 7 sound prompt, 8 map, 9 game over, 10 loading,
	 * 11 intro and character creation.
	 */
	public static byte screenState;
	/**
	 * Screen to go back to when the pause menu or status page closes; saveGame also stores it as
	 * the screen a restored game opens on.
	 */
	public static byte prevScreenState;
	/**
	 * Minesweeper outcome: 0 while playing, 1 lost (a mine was opened or the timer ran out), 2
	 * won; paint shows the revealed board for 1 and 2, and doJob tidies up on the next confirm.
	 */
	public static byte minesweeperState;
	/**
	 * Current map location, matching the names the map draws: 0 blacksmith, 1 forest, 2 home, 3
	 * barracks, 4 training hall, 5 gambling hall. It picks the job in doJob, the art in
	 * loadLevelImages and the neighbours in keyPressed.
	 */
	public static byte locationType;
	public Random random = new Random(System.currentTimeMillis());
	/**
	 * Scratch random value shared by several features: job earnings, the dice face 0..5, and the
	 * 0..2 roll made during the map transition, where 1 in the forest starts an ambush once the
	 * message closes.
	 */
	public static byte randomValue;
	public static byte stage;
	/**
	 * Chosen portrait 0..5; faceIndex % 3 also picks which stat gains 2 per point during
	 * allocation.
	 */
	public static byte faceIndex;
	/**
	 * Counts 1..12 through the wipe drawn by drawTransition and is reset to 0 when the location
	 * opens.
	 */
	public static byte transitionFrame;
	/**
	 * Counts paints of a job animation up to 24; keys are ignored while animating is set.
	 */
	public static byte animFrame;
	public static byte freePoints; // Page Free Attribute Points
	/**
	 * Paint counter shared by the splash sequence (0..85) and the loading steps (1..3); the splash
	 * sets it back to 0 before handing over, so loading starts from its first step.
	 */
	public static byte frameCounter;
	public static byte scrollOffset; // Offset Of Scrolling Text
	/**
	 * Cycles 0..7 once per pass of the run loop; the intro prompt is drawn only while tick is
	 * 0..3.
	 */
	public static byte tick;

	/**
	 * Vertical scroll of the intro text in pixels, growing from 0 to 490.
	 */
	public static short scrollX;
	/**
	 * Training-hall phase while inMinigame is set: 0 while the intro message shows, 1 choosing
	 * between the minigame and normal training, 2 minesweeper running.
	 */
	public static byte subMode;

	public static int cursorX;
	public static int cursorY;

	public static boolean inMinigame;
	public static boolean transitioning;
	public static boolean hairMode;
	/**
	 * True while a showMessage text is on screen; the location actions in keyPressed are skipped
	 * until its last screen is confirmed.
	 */
	public static boolean textActive;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean rightSoftHeld;
	public static boolean actionHeld;
	public static boolean leftSoftHeld;
	public static boolean anyKeyDown;
	public static boolean resumeGame;
	public static boolean openHelp;
	public static boolean gambleActive;
	/**
	 * True while the typewriter is still revealing a screen of text; keyPressed drops every key
	 * meanwhile.
	 */
	public static boolean typing;
	public static boolean animating;

	/**
	 * Characters per dialog line, one fewer than fit across 128 pixels; showMessage splits text
	 * into lines of this length.
	 */
	public static byte charsPerLine;
	public static short typedChars;
	public static byte lineIndex = 0;
	/**
	 * Number of charsPerLine-sized lines in the current message; two of them are shown per screen.
	 */
	public static byte totalPages;
	public static byte pageIndex;


	public static byte menuCursor;

	public static int money;
	public static byte strengthStat;
	public static byte staminaStat;
	public static byte agilityStat;
	public static byte martialStat;
	public static byte charmStat;


	public static Image starImage;
	public static Image backgroundImage;
	public static Image digitImage;

	public Image menuImage;
	public Image menuBackground;
	public Image dialogImage;
	public Image mapImage;
	public Image[] faceImages;
	public Image faceImage;
	public Image panelImage;
	public Image goImage;
	public Image charImage;
	public Image seImage;
	public static Image spriteImage;

	public Thread gameThread;
	public GameMidlet midlet;
	public SceneView scene = new SceneView(this);

	public StringBuffer textBuffer;
	private long frameStartTime;

	public static Sound sound;

	/**
	 * One string of five two-character stat names (strength, agility, martial, stamina, prestige),
	 * read with drawSubstring at offset index * 2.
	 */
	public static String[] statNames = { "力量敏捷武力体力威望" };

	public static String[] softKeyLabels = { "确定", "取消" }; // 左右软键

	/**
	 * Element 0 packs the six main-menu labels at two characters each, picked by menuCursor * 2.
	 * Elements 1..6 are the pause-menu rows, and the empty row 3 is overdrawn with the sound
	 * setting.
	 */
	public static String[] menuItems = { "开始继续设置帮助关于退出",
			"继续游戏", "保存游戏", "游戏帮助", "", "返回菜单", "退出游戏" }; // 主菜单

	public static String[] introTexts = {
			"战国烽火烧九天国破家亡夜月残乱世英雄谁争锋我辈雄起冠中原",
			"国家正在被战争的硝烟所弥漫，为了国家的安危，拿起手中的武器，进入这战火纷飞的年代，打造一段属于自己的历史。" };

	/**
	 * Minesweeper board indexed [column][row]: 0 is a mine, 1..8 counts adjacent mines, and 9 is a
	 * cell with no adjacent mine. Because a mine is 0, a count is never stored as 0.
	 */
	public static int[][] boardValues;
	/**
	 * -1 for a covered cell; opening a cell copies its boardValues entry here, and paint compares
	 * the two arrays to decide what to draw.
	 */
	public static int[][] coverState;
	/**
	 * 1 for a flagged cell, 9 otherwise.
	 */
	public static int[][] flagState;

	/**
	 * Set to 10 on blank cells floodOpen has already expanded so the recursion never revisits
	 * them; initBoard resets it to -1.
	 */
	public static int[][] visitedState;
	/**
	 * 1 where the player placed a question mark, -1 otherwise.
	 */
	public static int[][] markedState;
	/**
	 * 1 on covered neighbours of the opened number under the cursor; computeHints rebuilds it
	 * during paint.
	 */
	public static int[][] hintGrid;

	/**
	 * Minesweeper countdown that starts at 2000 and loses one per paint after the first open; the
	 * bar is timer / 20 pixels wide, so 2000 fills all 100.
	 */
	public static int timer;
	/**
	 * Becomes 1 after the first non-mine cell is confirmed. After that, openCell treats a mine as
	 * fatal and opens cells.
	 */
	public static int openedCount;
	/**
	 * Counter shown above the board: the total number of mines minus every flag placed, rebuilt on
	 * each '#' press.
	 */
	public static int mineCount;
	/**
	 * Mines still to place while initBoard fills the board.
	 */
	public static int minesLeft;
	public static int cursorCol;
	public static int cursorRow;
	/**
	 * 0 before the first open, 1 while the board is generated around the cursor, 2 once play is
	 * under way; the timer only runs after it passes 1.
	 */
	public static int stepCount;
	public static Image blockImage;
	public static Image openImage;
	public static Image bombImage;
	public static Image flagImage;
	public static Image questionImage;
	public static Image explosionImage;
	public static Image wrongImage;

	static {
		// All six grids share the fixed 6×6 size that every loop and bound check below hard-codes.
		boardValues = new int[6][6];
		coverState = new int[6][6];
		flagState = new int[6][6];
		visitedState = new int[6][6];
		markedState = new int[6][6];
		hintGrid = new int[6][6];
	}

	/**
	 * Measures the font first, because charsPerLine and every centered string depend on CHAR_W. It
	 * then loads the key click tone and starts the frame loop. A failed tone load is ignored and
	 * leaves sound null.
	 */
	public GameCanvas(final GameMidlet midlet) {
		CHAR_W = (byte) (FONT.stringWidth("确定") >> 1);
		LINE_HEIGHT = (byte) FONT.getHeight();
		textBuffer = new StringBuffer();
		// Example: with CHAR_W 12, 128 / 12 is 10, so a dialog line holds 9 characters.
		charsPerLine = (byte) (128 / CHAR_W - 1);
		try {
			sound = loadSound("/res/c.ott");
		} catch (final Exception ignored) {
		}

		this.midlet = midlet;
		screenState = 0;
		repaint();

		// The thread starts last, so its first paints already see the measured font and
		// screenState 0.
		gameThread = new Thread(this);
		gameThread.start();
	}

	/* ---------- 初始化 ---------- */

	private Sound loadSound(final String path) throws Exception {
		// Reads the resource twice. The first read into a 100-byte buffer only learns its length,
		// and the second fills an array of exactly that length for the Sound constructor. The tone
		// file must therefore arrive in one read of at most 100 bytes.
		final byte[] tmp = new byte[100];
		InputStream in = getClass().getResourceAsStream(path);
		final int len = in.read(tmp);
		in.close();
		final byte[] buf = new byte[len];
		in = getClass().getResourceAsStream(path);
		in.read(buf);
		in.close();
		return new Sound(buf, Sound.FORMAT_TONE);
	}

	/**
	 * New-game defaults: 100 money, full stamina, 10 points to allocate and the marker on home.
	 * screenState 11 runs the intro next.
	 */
	private void resetState() {
		typing = false;
		animFrame = 0;
		subMode = 0;
		inMinigame = false;
		animating = false;
		hairMode = false;
		transitioning = false;
		resumeGame = false;
		openHelp = false;
		gambleActive = false;

		stage = 0;
		charmStat = 0;
		money = 100;
		strengthStat = 0;
		staminaStat = 100;
		agilityStat = 0;
		martialStat = 0;
		freePoints = 10;
		cursorX = 5;
		cursorY = 103;
		locationType = 2;
		faceIndex = 0;
		transitionFrame = 0;
		screenState = 11;
		prevScreenState = 11;

		repaint();
	}

	/**
	 * Continues from the saved record, or starts a new game when no record can be read.
	 */
	private void loadOrNewGame() {
		if (!loadGame())
			resetState();
	}

	/**
	 * Blacks out the whole screen and centers the loading text; the clip is reset first because
	 * earlier drawing may have left a sprite clip in place.
	 */
	private static void drawLoading(final Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.drawString("装载中……", (128 - 4 * CHAR_W) >> 1, 64, 0);
	}

	/**
	 * Draws the screen named by screenState and also advances the game: counters, animation
	 * frames, loading steps, the minesweeper timer and several key flags are consumed here, so
	 * each call acts as one game frame.
	 */
	public final void paint(final Graphics g) {
		g.setFont(FONT);
		switch (screenState) {
		case 0:
			g.setColor(0xffffff);
			// The splash reloads the menu image at frames 0, 50 and 70. A key press jumps straight
			// to 50, or to 70 once past 50, which shortens the wait.
			if (frameCounter < 80) {
				if (frameCounter == 0)
					menuImage = loadImage("menu");
				if (frameCounter == 50) {
					menuImage = null;
					menuImage = loadImage("menu");
				}
				if (frameCounter == 70) {
					menuImage = null;
					menuImage = loadImage("menu");
				}
				frameCounter++;
				if (anyKeyDown) {
					anyKeyDown = false;
					if (frameCounter < 50) {
						frameCounter = 50;
					} else {
						frameCounter = 70;
					}
				}
				g.drawImage(menuImage, 64, 64, Graphics.HCENTER
						| Graphics.VCENTER);
			} else if (frameCounter >= 80) {
				// After frame 80 the counter cycles through 80..85 to blink the prompt: it shows
				// at 84, 85 and 80 (value % 6 below 3) and hides at 81..83.
				frameCounter = frameCounter > 84 ? 80 : ++frameCounter;
				g.drawImage(menuImage, 64, 64, Graphics.HCENTER
						| Graphics.VCENTER);
				g.setColor(0x000000);
				if (frameCounter % 6 < 3) {
					g.drawString("按任意键继续",
							(128 - "按任意键继续".length() * CHAR_W) >> 1, 86,
							Graphics.TOP | Graphics.LEFT);
				}
				// Leaving the splash swaps its image for the menu background and button panel,
				// then moves to the sound prompt. frameCounter is cleared here so the loading
				// screen later starts at its first step.
				if (anyKeyDown) {
					drawLoading(g);
					repaint();
					anyKeyDown = false;
					menuImage = null;
					System.gc();
					menuBackground = loadImage("menu");
					panelImage = loadImage("ab");
					frameCounter = 0;

					screenState = 7;
				}
			}
			break;

			// 主菜单
		case 1:
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(panelImage, (128 - panelImage.getWidth()) >> 1, 99,
					Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			// Shows only the selected main-menu label: two characters starting at menuCursor * 2
			// in the packed string.
			g.drawSubstring(menuItems[0], menuCursor << 1, 2,
					(128 - 2 * CHAR_W) >> 1, 98, Graphics.TOP | Graphics.LEFT);
			break;

			// 设置、帮助、关于
		case 2:
			switch (menuCursor) {
			case 2: // 游戏设置
				drawPanel(g);
				g.setColor(0xffffff);
				g.setColor(0x0de2770f);
				if (GameMidlet.soundEnabled) {
					g.drawString("音效：开", (128 - "音效：开".length() * CHAR_W) >> 1,
							44, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString("音效：关", (128 - "音效：关".length() * CHAR_W) >> 1,
							44, Graphics.TOP | Graphics.LEFT);
				}
				g.drawString(softKeyLabels[0], 1, 127, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawString(softKeyLabels[1], 127, 127, Graphics.RIGHT
						| Graphics.BOTTOM);
				break;

			case 3: // 游戏帮助
				drawPanel(g);
				// 绘制帮助内容
				g.setColor(0xffffff);
				// Help text moves up LINE_HEIGHT + 2 pixels per scrollOffset step, and later rows
				// are drawn only once scrollOffset is large enough. The clip keeps text out of the
				// bottom 20 pixels kept for the arrows.
				g.setClip(0, 0, 128, 108);
				g.drawString("游戏简介：",
						(128 - "游戏简介：".length() * CHAR_W) >> 1, 5
								- scrollOffset * (LINE_HEIGHT + 2),
						Graphics.TOP | Graphics.LEFT);
				g.drawString("战国烽火烧九天，",
						(128 - "战国烽火烧九天，".length() * CHAR_W) >> 1, 10
								+ LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("国破家亡夜月残。",
						(128 - "国破家亡夜月残。".length() * CHAR_W) >> 1, 10
								+ 2 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("乱世英雄谁争锋，",
						(128 - "乱世英雄谁争锋，".length() * CHAR_W) >> 1, 10
								+ 3 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("我辈雄起冠中原。",
						(128 - "我辈雄起冠中原。".length() * CHAR_W) >> 1, 10
								+ 4 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("国家正在被战争的硝烟",
						(128 - "国家正在被战争的硝烟".length() * CHAR_W) >> 1, 10
								+ 5 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("所弥漫，为了国家的安",
						(128 - "所弥漫，为了国家的安".length() * CHAR_W) >> 1, 10
								+ 6 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("危，拿起手中的武器，",
						(128 - "危，拿起手中的武器，".length() * CHAR_W) >> 1, 10
								+ 7 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				g.drawString("进入这战火纷飞的年代",
						(128 - "进入这战火纷飞的年代".length() * CHAR_W) >> 1, 10
								+ 8 * LINE_HEIGHT - scrollOffset
								* (LINE_HEIGHT + 2), Graphics.TOP
								| Graphics.LEFT);
				if (scrollOffset > 0) {
					g.drawString("游戏类型：",
							(128 - "游戏类型：".length() * CHAR_W) >> 1, 10 + 9
									* LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 1) {
					g.drawString("模拟养成类",
							(128 - "模拟养成类".length() * CHAR_W) >> 1, 10 + 10
									* LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 2) {
					g.drawString("按键帮助：",
							(128 - "按键帮助：".length() * CHAR_W) >> 1, 10 + 11
									* LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 3) {
					g.drawString("2键与上:向上移动",
							(128 - "2键与上:向上移动".length() * CHAR_W) >> 1, 10
									+ 12 * LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 4) {
					g.drawString("4键与左:向下移动",
							(128 - "4键与左:向下移动".length() * CHAR_W) >> 1, 10
									+ 13 * LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 5) {
					g.drawString("6键与右:向上移动",
							(128 - "6键与右:向上移动".length() * CHAR_W) >> 1, 10
									+ 14 * LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 6) {
					g.drawString("8键与下:向下移动",
							(128 - "8键与下:向下移动".length() * CHAR_W) >> 1, 10
									+ 15 * LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				if (scrollOffset > 7) {
					g.drawString("5键与中键:确定选择",
							(128 - 9 * CHAR_W) >> 1, 10
									+ 16 * LINE_HEIGHT - scrollOffset
									* (LINE_HEIGHT + 2), Graphics.TOP
									| Graphics.LEFT);
				}
				// 绘制滚动箭头
				g.setClip(0, 108, 128, 20);
				g.setColor(0x28edeb);
				// The down arrow shows until scrollOffset reaches its maximum of 10 and the up
				// arrow once it is above 0, matching the limits keyPressed enforces.
				if (scrollOffset < 10) {
					g.drawLine(58, 111, 60, 122);
					g.drawLine(62, 111, 60, 122);
					g.drawLine(58, 111, 62, 111);
				}
				if (scrollOffset > 0) {
					g.drawLine(65, 122, 69, 122);
					g.drawLine(65, 122, 67, 111);
					g.drawLine(67, 111, 69, 122);
				}
				// 绘制底部软键
				g.setColor(0xffffff);
				g.drawString(softKeyLabels[0], 1, 127, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawString(softKeyLabels[1], 127, 127, Graphics.RIGHT
						| Graphics.BOTTOM);
				break;

			case 4: // 关于
				drawPanel(g);
				g.setColor(0xffffff);
				// 制作名单
				g.drawString("关于", (128 - "关于".length() * CHAR_W) >> 1, 5,
						Graphics.TOP | Graphics.LEFT);
				// Credit rows are centered using a fixed character count instead of the string
				// length, so changing a row's text means changing its count too.
				g.drawString("策划:王大山,小周",
						(128 - 8 * CHAR_W) >> 1, 5 + LINE_HEIGHT,
						Graphics.TOP | Graphics.LEFT);
				g.drawString("程序:小周,mike",
						(128 - 8 * CHAR_W) >> 1, 5 + 2
								* LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
				g.drawString("美工:apple,孙明", (128 - 8
						* CHAR_W) >> 1, 5 + 3 * LINE_HEIGHT, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("测试:river,", (128 - 6
						* CHAR_W) >> 1, 5 + 4 * LINE_HEIGHT, Graphics.TOP
						| Graphics.LEFT);
				g.drawString("豆豆,陈志远", (128 - 5 * CHAR_W) >> 1,
						5 + 5 * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
				// 绘制底部软键
				g.setColor(0xffffff);
				g.drawString(softKeyLabels[0], 1, 127, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawString(softKeyLabels[1], 127, 127, Graphics.RIGHT
						| Graphics.BOTTOM);
				break;
			}
			break;

			// 游戏
		case 3:
			// 绘制游戏内容
			g.setColor(0xffffff);
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The portrait is right-aligned just above the dialog image, so its position follows
			// the dialog height.
			g.drawImage(faceImage, 128, 128 - dialogImage.getHeight(),
					Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(dialogImage, 0, 127, Graphics.LEFT | Graphics.BOTTOM);
			// While the training hall waits for the mode choice, only the two soft-key labels are
			// drawn; the typewriter is skipped because the intro message has already closed.
			if (inMinigame && subMode == 1) {
				g.setColor(0xffffff);
				g.drawString("游戏1元/次", 0, 128, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("普通", 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
				break;
			} else if (inMinigame && subMode == 2) {
				// 扫雷
				switch (minesweeperState) {
				case 1:
				case 2:
					// 绘制扫雷结果
					g.setColor(0x0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0xffffff);
					if (minesweeperState == 2)
						g.drawString("胜利", (128 - "胜利".length() * CHAR_W) >> 1,
								0, Graphics.TOP | Graphics.LEFT);
					else
						g.drawString("失败", (128 - "失败".length() * CHAR_W) >> 1,
								0, Graphics.TOP | Graphics.LEFT);
					// The result view reveals the whole board: opened and number cells, every
					// unflagged mine, the explosion on the cursor cell when it is a mine, flags
					// left on real mines, and the wrong-flag marker on flags placed over mine-free
					// cells.
					g.setColor(0xff0000);
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 6; j++) {
							// 绘制方块
							g.drawImage(blockImage, 16 + i * 16, 16 + j * 16,
									Graphics.TOP | Graphics.LEFT);
							if (coverState[i][j] == boardValues[i][j])
								g.drawImage(openImage, 16 + i * 16, 16 + j * 16,
										Graphics.TOP | Graphics.LEFT);
							if (boardValues[i][j] != 0 && boardValues[i][j] != 9
									&& coverState[i][j] != -1) {
								g.drawImage(openImage, 16 + i * 16, 16 + j * 16,
										Graphics.TOP | Graphics.LEFT);
								if (boardValues[i][j] > 0
										&& boardValues[i][j] < 8) {
									g.setColor(0xffffff);
									g.drawString(
											Integer.toString(boardValues[i][j]),
											16 + i * 16 + 5, 16 + j * 16,
											Graphics.TOP | Graphics.LEFT);
								}
							}
							if (boardValues[i][j] == 0 && flagState[i][j] != 1) {
								// 绘制炸弹
								g.drawImage(bombImage, 19 + i * 16, 19 + j * 16,
										Graphics.TOP | Graphics.LEFT);
								if (i == cursorCol && j == cursorRow)
									g.drawImage(explosionImage,
											19 + cursorCol * 16,
											19 + cursorRow * 16,
											Graphics.TOP | Graphics.LEFT);
							}
							if (boardValues[i][j] == 0 && flagState[i][j] == 1)
								g.drawImage(flagImage, 16 + i * 16
										+ (16 - flagImage.getWidth()) / 2,
										16 + j * 16
												+ (16 - flagImage.getHeight()) / 2,
										Graphics.TOP | Graphics.LEFT);
							if (boardValues[i][j] != 0 && flagState[i][j] == 1) {
								g.drawImage(wrongImage, 19 + i * 16,
										19 + j * 16, Graphics.TOP
												| Graphics.LEFT);
							}
						}
					}
					break;

				case 0:
					// 扫雷进行中
					g.setColor(0x0);
					g.fillRect(0, 0, 128, 128);
					g.setColor(0xffffff);
					g.drawString("*菜单", 0, 128, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("#插旗", 128, 128, Graphics.RIGHT
							| Graphics.BOTTOM);

					// 绘制地雷数
					if (mineCount >= 10 || mineCount < 0) {
						drawNumber(g, mineCount, 64, 0);
					}
					// From 0 to 9 the counter keeps two digits by drawing a leading 0; values of
					// 10 or more go to drawNumber alone above.
					if (mineCount >= 0 && mineCount < 10) {
						drawNumber(g, 0, 64, 0);
						drawNumber(g, mineCount, 72, 0);
					}
					// 绘制进度条
					g.setClip(0, 0, 128, 128);
					g.drawRect(14, 9, 101, 3);
					g.setColor(0xff0000);
					// The bar stays full until the board exists. After that each paint takes one
					// tick from timer, and running out ends the game as a loss. With the run
					// loop's 40 ms pacing, 2000 ticks last about 80 seconds if every requested
					// paint is served.
					if (stepCount <= 1)
						g.fillRect(15, 10, 100, 2);
					else {
						timer--;
						if (timer < 0) {
							minesweeperState = 1;
							break;
						}
						g.fillRect(15, 10, timer / 20, 2);
					}
					// 绘制方块
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 6; j++) {
							if (coverState[i][j] == -1) {
								g.setColor(0xff0000);
								g.drawImage(blockImage, 16 + i * 16, 16 + j * 16,
										Graphics.TOP | Graphics.LEFT);
								g.drawRect(16 + cursorCol * 16, 16 + cursorRow
										* 16, 14, 14);
								// When the cursor rests on an opened number with no flag or
								// question mark, its covered neighbours get a blue frame from
								// hintGrid. The red cursor frame is drawn again afterwards so it
								// stays on top.
								if ((boardValues[cursorCol][cursorRow] != 9)
										&& (boardValues[cursorCol][cursorRow] != 0)
										&& flagState[cursorCol][cursorRow] != 1
										&& markedState[cursorCol][cursorRow] != 1) {
									computeHints(cursorCol, cursorRow);
									if (hintGrid[i][j] == 1) {
										g.setColor(0x0000ff);
										g
												.drawRect(16 + i * 16, 16 + j
														* 16, 14, 14);
										g.setColor(0xff0000);
										g.drawRect(16 + cursorCol * 16, 16
												+ cursorRow * 16, 14, 14);
									}
								}
								if (markedState[i][j] == 1) {
									g.drawImage(questionImage, 16
											+ i
											* 16
											+ (16 - questionImage.getWidth()) / 2,
											16
													+ j
													* 16
													+ (16 - questionImage
															.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
									g.setColor(0xff0000);
									g.drawRect(16 + cursorCol * 16, 16 + cursorRow
											* 16, 14, 14);
								}
								// 绘制旗
								if (flagState[i][j] == 1) {
									g.setColor(0xff0000);
									g.drawImage(blockImage,
											16 + i * 16,
											16 + j * 16, Graphics.TOP
													| Graphics.LEFT);
									g.drawImage(flagImage, 16
											+ i
											* 16
											+ (16 - flagImage.getWidth()) / 2,
											16
													+ j
													* 16
													+ (16 - flagImage
															.getHeight()) / 2,
											Graphics.TOP | Graphics.LEFT);
									g.drawRect(16 + cursorCol * 16, 16 + cursorRow
											* 16, 14, 14);
								}
							} else {
								if ((boardValues[i][j] != 9)
										&& (boardValues[i][j] != 0)) {
									g.drawImage(openImage, 16 + i * 16,
											16 + j * 16, Graphics.TOP
													| Graphics.LEFT);
									if (boardValues[i][j] > 0
											&& boardValues[i][j] < 8) {
										g.setColor(0xffffff);
										g.drawString(
												Integer.toString(boardValues[i][j]),
												16 + i * 16 + 5, 16 + j * 16,
												Graphics.TOP | Graphics.LEFT);
									}
								} else {
									g.drawImage(openImage, 16 + i * 16,
											16 + j * 16, Graphics.TOP
													| Graphics.LEFT);
								}
								g.setColor(0xff0000);
								g.drawRect(16 + cursorCol * 16, 16 + cursorRow
										* 16, 14, 14);
							}
							// Confirm on a question-marked cell that is not a mine opens it right
							// here in paint: the mark is cleared and the cell's value copied into
							// coverState. Marked mines are left alone.
							if (markedState[i][j] == 1) {
								if (actionHeld && i == cursorCol
										&& j == cursorRow
										&& boardValues[cursorCol][cursorRow] != 0) {
									markedState[cursorCol][cursorRow] = -1;
									coverState[cursorCol][cursorRow] = boardValues[cursorCol][cursorRow];
								}
								g.setColor(0xff0000);
								g.drawRect(16 + cursorCol * 16, 16 + cursorRow
										* 16, 14, 14);
							}
						}
					}
					break;
				}
				break;
			} else if (!animating) {
				// 普通游戏
				g.drawImage(panelImage, menuCursor == 0 ? 5 : 1, 32,
						Graphics.TOP | Graphics.LEFT);
				// Two stacked buttons: the location's action on top (menuCursor 0) and leave below
				// (menuCursor 1). The selected button and its text are drawn 4 pixels further
				// right.
				g.drawImage(panelImage, menuCursor == 1 ? 5 : 1, 64,
						Graphics.TOP | Graphics.LEFT);
				g
						.drawString(
								"离开",
								menuCursor == 1 ? 5 + ((panelImage.getWidth()
										- 2 * CHAR_W) >> 1) : 1
										+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
								64 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
								Graphics.TOP | Graphics.LEFT);

				// 绘制行动名称
				switch (locationType) {
				case 0:
					g
							.drawString(
									"打铁",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g
							.drawString(
									"打猎",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g
							.drawString(
									"休息",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g
							.drawString(
									"比武",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g
							.drawString(
									"练武",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					g
							.drawString(
									"色子",
									menuCursor == 0 ? 5 + ((panelImage
											.getWidth() - 2 * CHAR_W) >> 1) : 1
											+ ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
									32 + ((panelImage.getHeight() - LINE_HEIGHT) >> 1),
									Graphics.TOP | Graphics.LEFT);
					if (gambleActive) {
						g.drawImage(panelImage, 0, 128, Graphics.LEFT
								| Graphics.BOTTOM);
						g.drawImage(panelImage, 128, 128, Graphics.RIGHT
								| Graphics.BOTTOM);
						g.drawString("大", (panelImage.getWidth() - CHAR_W) >> 1,
								126, Graphics.LEFT | Graphics.BOTTOM);
						g.drawString("小", 128 - ((panelImage.getWidth() - CHAR_W) >> 1),
								126, Graphics.RIGHT | Graphics.BOTTOM);
					}
					// While a bet is pending, the dice shows a random face every frame; otherwise
					// it shows the face stored in randomValue. Faces are square frames laid side
					// by side in seImage.
					if (gambleActive)
						drawSpriteClip(g, seImage, 54, 32, (random.nextInt() >>> 1) % 6
								* seImage.getHeight(), 0, seImage.getHeight(),
								seImage.getHeight());
					else
						drawSpriteClip(g, seImage, 54, 32, randomValue
								* seImage.getHeight(), 0, seImage.getHeight(),
								seImage.getHeight());
					break;
				}

				if (textActive && !animating)
					drawTypewriter(g);
			} else {
				// 绘制动画
				if (animFrame < 24) {
					// Job animations run for 24 paints; once the count is reached, animating is
					// cleared below, which lets keyPressed accept keys again. Each location takes
					// 45-pixel frames from its sprite sheet based on animFrame.
					animFrame++;
					switch (locationType) {
					case 0: // 打铁
						if (animFrame % 6 < 4)
							drawSpriteClip(g, spriteImage, 32, 32, 0, 0, 45, 45);
						else
							drawSpriteClip(g, spriteImage, 32, 32, 45, 0, 45, 45);
						break;
					case 1: // 打猎
						// Hunting cycles through four frames: animFrame % 12 / 3 gives 0..3. For
						// example, animFrame 7 gives 7 / 3 = 2, which shifts the sheet by 90
						// pixels.
						drawSpriteClip(g, spriteImage, 44, 128
								- dialogImage.getHeight() - 45, animFrame % 12
								/ 3 * 45, 0, 45, 45);
						break;
					case 2: // 休息
						g.setColor(0x0);
						g.fillRect(0, 0, 128, 128);
						// The rest animation draws up to three sleep marks over an 8-paint cycle
						// and sleeps 100 ms inside paint on six of those paints, which stretches
						// this animation.
						if (animFrame % 8 > 0 && animFrame % 8 < 7) {
							sleep(100);
							drawSpriteClip(g, spriteImage, 41, 60, 0, 20, 10, 10);
							if (animFrame % 8 > 2)
								drawSpriteClip(g, spriteImage, 51, 55, 0, 10, 10,
										10);
							if (animFrame % 8 > 4)
								drawSpriteClip(g, spriteImage, 61, 50, 0, 0, 10,
										10);
						}
						break;
					case 4: // 练武
						drawSpriteClip(g, spriteImage, 44, 54, animFrame % 12 / 6
								* 45, 0, 45, 45);
						break;
					}
				} else {
					animating = false;
					animFrame = 0;
				}
			}
			break;

		case 4: // 暂停菜单
			drawPanel(g);
			g.setColor(0xffffff);
			// The sound row (index 3) is drawn again on every pass of this loop over the empty
			// menu label, in red when menuCursor is 3.
			for (int i = 0; i < 6; i++) {
				if (menuCursor == i)
					g.setColor(0xff0000);
				g
						.drawString(
								menuItems[i + 1],
								(128 - menuItems[i + 1].length() * CHAR_W) >> 1,
								15 + i * LINE_HEIGHT, Graphics.TOP
										| Graphics.LEFT);
				g.setColor(0xffffff);
				if (menuCursor == 3)
					g.setColor(0xff0000);
				if (GameMidlet.soundEnabled) {
					g.drawString("音效：开", (128 - "音效：开".length() * CHAR_W) >> 1,
							15 + 3 * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString("音效：关", (128 - "音效：关".length() * CHAR_W) >> 1,
							15 + 3 * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0xffffff);
			}
			// 绘制底部软键
			g.drawString(softKeyLabels[0], 0, 128, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString(softKeyLabels[1], 128, 128, Graphics.RIGHT
					| Graphics.BOTTOM);
			break;

			// 战斗场景
		case 5:
			scene.draw(g);
			break;

		case 6:

			// 绘制状态
			drawStatus(g);
			break;

		case 7:
			g.setColor(0x0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawString("是否开启音效?", (128 - "是否开启音效?".length() * CHAR_W) >> 1, 64,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("是", 0, 127, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", 127, 127, Graphics.RIGHT | Graphics.BOTTOM);
			break;

		case 8:
			if (transitioning) {
				// 绘制过渡效果
				drawTransition(g);
			} else {
				// 绘制地图
				g.setColor(0x9bedf0);
				g.fillRect(81, 7, 36, 3);
				g.setColor(0xff0000);
				// Stamina bar scaled to 36 pixels: stamina 50 gives 50 * 36 / 100 = 18.
				g.fillRect(81, 7, staminaStat * 36 / 100, 3);
				g.drawImage(charImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(mapImage, 0, 18, Graphics.TOP | Graphics.LEFT);
				g.drawImage(goImage, cursorX, cursorY, Graphics.TOP
						| Graphics.LEFT);
				drawNumber(g, money, 20, 4);
				g.setClip(0, 0, 128, 128);
				g.setColor(0xffffff);
				// 绘制地点名称
				switch (locationType) {
				case 0:
					g.drawString("铁铺", 64 - CHAR_W - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					g.drawString("树林", 64 - CHAR_W - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					g.drawString("家", 64 - (CHAR_W >> 1) - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					g.drawString("军营", 64 - CHAR_W - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					g.drawString("武馆", 64 - CHAR_W - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					g.drawString("赌馆", 64 - CHAR_W - 4, (18 - LINE_HEIGHT) >> 1,
							Graphics.TOP | Graphics.LEFT);
					break;
				}
				// 绘制底部软键
				g.drawImage(panelImage, 0, 128, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(panelImage, 128, 128, Graphics.BOTTOM
						| Graphics.RIGHT);
				g.drawString("人物", 128 - ((panelImage.getWidth() - 2 * CHAR_W) >> 1),
						127, Graphics.RIGHT | Graphics.BASELINE);
				g.drawString("菜单", (panelImage.getWidth() - 2 * CHAR_W) >> 1, 127,
						Graphics.LEFT | Graphics.BASELINE);
			}
			break;

		case 9: // 游戏结束
			g.setColor(0x0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(0xffffff);
			g.drawString("游戏结束", (128 - "游戏结束".length() * CHAR_W) >> 1, 64,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("复活1元", 0, 128, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("菜单", 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
			// Game-over keys are handled here rather than in keyPressed. The right soft key
			// returns to the main menu; the left soft key resumes on the map only when sendSms
			// reports success.
			if (rightSoftHeld) {
				rightSoftHeld = false;
				returnToMenu();
				repaint();
				break;
			} else if (actionHeld) {
				actionHeld = false;
				if (sendSms("SMS_CODE_PLACEHOLDER", "000000"))
					screenState = 8;
			}

			break;

		// Loading runs one step per paint, so the loading text shows between the slow steps. Step
		// 1 frees the menu background, step 2 loads the star and digit images, and step 3 builds
		// or restores the game and loads what the resulting screen needs. The repaint call keeps
		// frames coming.
		case 10:
			drawLoading(g);
			repaint();
			if (frameCounter < 3)
				frameCounter++;
			switch (frameCounter) {
			case 1:
				menuBackground = null;
				System.gc();
				break;
			case 2:
				starImage = loadImage("star");
				digitImage = loadImage("num");
				break;
			case 3:
				if (!resumeGame)
					resetState();
				else
					loadOrNewGame();
				// A new game leaves screenState at 11, which needs all six portraits for the
				// choice. A restored game lands on its saved screen and needs the location, map
				// and dialog images instead. A saved battle restarts with scene.start(0) in the
				// forest and 1 elsewhere.
				if (screenState == 11) {
					faceImages = new Image[6];
					for (int i = 0; i < 6; i++)
						faceImages[i] = loadImage("face_" + i);
				} else {
					loadLevelImages();
					faceImage = loadImage("face_" + faceIndex);
					charImage = loadImage("charAb");
					if (screenState != 5)
						mapImage = loadImage("map");
					else if (locationType == 1)
						scene.start(0);
					else
						scene.start(1);
					goImage = loadImage("go");
					dialogImage = loadImage("dialog");
					seImage = loadImage("se");
				}
				frameCounter = 0;
				break;
			}
			break;

		case 11:
			// 开场动画
			g.setColor(0x0);
			g.fillRect(0, 0, 128, 128);
			switch (stage) {
			case 0:
				g.setClip(0, 33, 128, 95);
				g.setColor(0xffffff);
				// The intro text starts below the screen and rises 2 pixels per frame, 4 while a
				// key is held, inside a clip that hides the top 33 pixels. The second text starts
				// 150 pixels below the first. At scrollX 490 the scrolling stops and the prompt
				// blinks.
				drawWrappedText(g, introTexts[0], 128 - scrollX, 7);
				drawWrappedText(g, introTexts[1], 278 - scrollX, 7);
				if (scrollX < 490) {
					scrollX += 2;
					if (anyKeyDown)
						scrollX += 2;
				} else {
					if ((tick >> 2) < 1) {
						g.drawString("按任意键继续", (128 - "按任意键继续".length() * CHAR_W) >> 1,
								78, Graphics.TOP | Graphics.LEFT);
					}
					if (anyKeyDown) {
						anyKeyDown = false;
						stage = 1;
						scrollX = 0;
					}
				}
				break;

			case 1:
				// Portrait choice: menuCursor 0..5 is the portrait index, and the arrows are
				// frames 11 and 10 of the digit strip. The two row labels swap colours with
				// hairMode to show which kind of step left and right currently make.
				drawPanel(g);
				// 绘制选择脸部的提示
				g.setColor(0xff);
				g.drawString("选择人物形象", (128 - "选择人物形象".length() * CHAR_W) >> 1,
						20 + faceImages[0].getHeight(), Graphics.TOP
								| Graphics.LEFT);
				g.drawString(softKeyLabels[0], 0, 128, Graphics.LEFT
						| Graphics.BOTTOM);
				g.drawImage(faceImages[menuCursor], 64, 16, Graphics.HCENTER
						| Graphics.TOP);
				// 绘制左、右箭头
				drawSpriteClip(g, digitImage, 64 - (faceImages[0].getWidth() >> 1)
						- 2 * digitImage.getHeight(),
						faceImages[0].getHeight() >> 1, digitImage.getHeight()
								* 11, 0, digitImage.getHeight(), digitImage
								.getHeight());
				drawSpriteClip(g, digitImage, 64 + (faceImages[0].getWidth() >> 1)
						+ digitImage.getHeight(), faceImages[0].getHeight() >> 1,
						digitImage.getHeight() * 10, 0, digitImage.getHeight(),
						digitImage.getHeight());
				g.setClip(0, 0, 128, 128);
				// 绘制脸型类型
				if (!hairMode) {
					g.setColor(0xffffff);
					g.drawString("脸型", (128 - "脸型".length() * CHAR_W) >> 1, 60
							+ faceImages[0].getHeight(), Graphics.TOP
							| Graphics.LEFT);
					g.setColor(0xff0000);
					g.drawString("发型", (128 - "发型".length() * CHAR_W) >> 1, 40
							+ faceImages[0].getHeight(), Graphics.TOP
							| Graphics.LEFT);
				} else {
					g.setColor(0xff0000);
					g.drawString("脸型", (128 - "脸型".length() * CHAR_W) >> 1, 60
							+ faceImages[0].getHeight(), Graphics.TOP
							| Graphics.LEFT);
					g.setColor(0xffffff);
					g.drawString("发型", (128 - "发型".length() * CHAR_W) >> 1, 40
							+ faceImages[0].getHeight(), Graphics.TOP
							| Graphics.LEFT);
				}
				break;

			case 2:
				drawPanel(g);
				// 绘制属性分配页面
				g.setColor(0xffffff);
				// The confirm label appears only once every point is spent, matching onCharCreate,
				// which ignores confirm while freePoints is above 0.
				if (freePoints == 0) {
					g.drawString(softKeyLabels[0], 0, 128, Graphics.LEFT
							| Graphics.BOTTOM);
				}
				g.drawString("可分配点数：" + freePoints,
						(128 - 7 * CHAR_W) >> 1, 2, Graphics.TOP
								| Graphics.LEFT);
				// Highlight box behind the selected stat row; each step of menuCursor 0..2 moves
				// it down one line.
				fillBox(g, 61, 25 + LINE_HEIGHT * menuCursor - 3, digitImage
						.getHeight()
						* 6 + 6, digitImage.getHeight() + 6);
				g.setColor(0xffffff);
				for (int i = 0; i < 3; i++) {
					// 绘制属性名称
					g.setClip(0, 0, 128, 128);
					g.drawSubstring(statNames[0], i << 1, 2, 2, 20 + i
							* LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
					// 绘制增减箭头
					drawSpriteClip(g, digitImage, 64, 25 + i * LINE_HEIGHT,
							digitImage.getHeight() * 11, 0, digitImage
									.getHeight(), digitImage.getHeight());
					drawSpriteClip(g, digitImage, 64 + 5 * digitImage.getHeight(),
							25 + i * LINE_HEIGHT,
							digitImage.getHeight() * 10, 0, digitImage
									.getHeight(), digitImage.getHeight());
				}
				// 绘制属性值
				drawNumber(g, strengthStat, 64 + (digitImage.getHeight() << 1), 25);
				drawNumber(g, agilityStat, 64 + (digitImage.getHeight() << 1), 25
						+ LINE_HEIGHT);
				drawNumber(g, martialStat, 64 + (digitImage.getHeight() << 1), 25 + 2
						* LINE_HEIGHT);
				break;
			}
			break;
		}
	}

	/**
	 * Frame loop: it advances tick, requests a paint and pads each pass to 40 ms. repaint only
	 * queues the paint, so the measured time mostly covers the gc and yield calls.
	 */
	public final void run() {
		for (;;) {
			if (tick < 7)
				tick++;
			else
				tick = 0;
			frameStartTime = System.currentTimeMillis();
			repaint();
			System.gc();
			Thread.yield();

			frameStartTime = System.currentTimeMillis() - frameStartTime;
			if (frameStartTime < 40)
				sleep(40 - (int) frameStartTime);
		}
	}

	public final void showNotify() {
	}

	/**
	 * When the canvas is hidden during play (location, status, battle or map), the game is parked
	 * on the pause menu with the screen to return to. Any typing or animation is cut short so keys
	 * work again on return.
	 */
	public final void hideNotify() {
		if ((screenState == 3)
				| (screenState == 6)
				| (screenState == 5)
				| (screenState == 8)) {
			typing = false;
			animating = false;
			animFrame = 0;
			prevScreenState = screenState;
			screenState = 4;
			menuCursor = 0;
		}
	}

	/**
	 * Sleeps the calling thread and swallows interruption; paint also calls it during the rest
	 * animation, which holds up drawing for that time.
	 */
	public static final void sleep(final int n) {
		try {
			Thread.sleep(n);
		} catch (final Exception sleepError) {
			System.out.println("sleep Thread is Error.");
		}
	}

	/* 加载图片 */
	public static final Image loadImage(final String name) {
		// Loads /res/<name>.png and returns null on any failure after printing the name and error.
		try {
			return Image.createImage("/res/" + name + ".png");
		} catch (final Exception loadImageError) {
			System.out.println("load Image Error. names:" + name);
			System.out.println(loadImageError);
			return null;
		}
	}

	/* ---------- Input Handler ---------- */

	private void onMenuSelect() {
		// Main-menu choice by menuCursor. New game (0) and continue (1) both go through the
		// loading screen and differ only in resumeGame. Choices 2..4 open screen 2, which picks
		// the settings, help or about page from the same menuCursor. Choice 5 exits through the
		// midlet.
		switch (menuCursor) {
		case 0:
			repaint();
			resumeGame = false;
			menuBackground = null;
			System.gc();
			screenState = 10;
			break;
		case 1:
			menuCursor = 0;
			repaint();
			resumeGame = true;
			menuBackground = null;
			System.gc();
			screenState = 10;
			break;
		case 2:
		case 3:
		case 4:
			scrollOffset = 0;
			screenState = 2;
			repaint();
			break;
		case 5:
			midlet.destroyApp(true);
			break;
		}
	}

	/**
	 * Keys on screen 2. The settings page toggles sound on confirm and closes on the right soft
	 * key, while help and about close on either soft key. Help opened from the pause menu
	 * (openHelp) returns there instead of to the main menu.
	 */
	private void onSubmenuKey() {
		switch (menuCursor) {
		case 2: // Sound toggle
			if (actionHeld) {
				GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
				return;
			} else if (rightSoftHeld) {
				menuCursor = 0;
				screenState = 1;
				repaint();
			}
			break;
		case 3: // Help screen
			scrollOffset = 0;
			menuCursor = 0;
			if (openHelp) {
				screenState = 4;
				openHelp = false;
				repaint();
			} else {
				screenState = 1;
				repaint();
			}
			break;
		case 4: // About screen
			menuCursor = 0;
			screenState = 1;
			repaint();
			break;
		}
	}

	/**
	 * Confirm during character creation. Stage 1 keeps only the chosen portrait, freeing the other
	 * five, and moves on to stat allocation. Stage 2 proceeds only when every free point is spent:
	 * it loads the map assets and enters the map with prevScreenState set to it too. In the intro
	 * (stage 0) it only clears actionHeld.
	 */
	private void onCharCreate() {
		actionHeld = false;
		if (stage == 1) {
			for (int i = 0; i < 6; i++) {
				faceImages[i] = null;
			}
			System.gc();
			faceImage = loadImage("face_" + menuCursor);
			panelImage = loadImage("ab");
			faceIndex = menuCursor;
			menuCursor = 0;
			stage = 2;
			repaint();
		} else if (stage == 2 && freePoints == 0) {
			stage = 0;
			charImage = loadImage("charAb");
			mapImage = loadImage("map");
			goImage = loadImage("go");
			dialogImage = loadImage("dialog");
			seImage = loadImage("se");
			screenState = 8;
			prevScreenState = 8;
			menuCursor = 0;
			repaint();
		}
	}

	/**
	 * Performs the location's action for the top button, or goes back to the map for the bottom
	 * one. Each job checks stamina or money first and reports through showMessage, whose closing
	 * may start further events. Setting animating plays the job animation and blocks keys until it
	 * ends.
	 */
	private void doJob() {
		if (menuCursor == 1) {
			screenState = 8;
			menuCursor = 0;
			return;
		}
		switch (locationType) {
		case 0: // Blacksmith
			// Blacksmith needs more than 40 stamina. Below 50 strength a visit gives +2 strength
			// and 0..29 money; from 50 on it gives +1 strength (capped at 100) and 0..49 money.
			// (random.nextInt() >>> 1) keeps the value non-negative before the modulo.
			if (staminaStat > 40) {
				animating = true;
				staminaStat -= 40;
				if (strengthStat < 50) {
					strengthStat += 2;
					randomValue = (byte) ((random.nextInt() >>> 1) % 30);
					money += randomValue;
					showMessage("打铁体力消耗四十点！力量提升两点！得到金钱" + randomValue);
				} else {
					strengthStat = strengthStat > 99 ? 100 : ++strengthStat;
					randomValue = (byte) ((random.nextInt() >>> 1) % 50);
					money += randomValue;
					if (strengthStat > 99) {
						showMessage("打铁体力消耗四十点！力量已满！得到金钱" + randomValue);
					} else {
						showMessage("打铁体力消耗四十点！力量提升一点！得到金钱" + randomValue);
					}
				}
			} else {
				showMessage("您当前的体力不够，请回家休息后再来！");
			}
			break;
		case 1: // Hunting
			if (staminaStat > 30) {
				animating = true;
				staminaStat -= 30;
				if (agilityStat < 50) {
					agilityStat += 2;
					randomValue = (byte) ((random.nextInt() >>> 1) % 20);
					money += randomValue;
					showMessage("打猎体力消耗三十点！敏捷提升两点！打来的猎物换得金钱" + randomValue);
					// randomValue is cleared because a value of 1 in the forest makes
					// drawTypewriter start a bandit battle when this message closes; without the
					// reset, earning exactly 1 money would start a fight.
					randomValue = 0;
				} else {
					agilityStat = agilityStat > 99 ? 100 : ++agilityStat;
					randomValue = (byte) ((random.nextInt() >>> 1) % 40);
					money += randomValue;
					if (agilityStat > 99) {
						showMessage("打猎体力消耗三十点！敏捷已满！打来的猎物换得金钱" + randomValue);
					} else {
						showMessage("打猎体力消耗三十点！敏捷提升一点！打来的猎物换得金钱" + randomValue);
					}
					randomValue = 0;
				}
			} else {
				showMessage("您当前的体力不够，请回家休息后再来！");
			}
			break;
		case 2: // Rest
			staminaStat = 100;
			animating = true;
			showMessage("体力终于完全恢复！又可以继续锻炼了！！");
			break;
		case 3: // Duel with the general
			// The barracks only shows a message here; the duel itself starts in drawTypewriter
			// when the message closes and martialStat is at least 50.
			if (martialStat < 50) {
				showMessage("您的武力太低了，还没有资格和将军比武，请在武力超过五十之后再比试！");
			} else {
				showMessage("必须打败将军并且达到一定的威望才可以胜利通关，和将军比武每次一元！");
			}
			break;
		case 4: // Training
			// In the training hall, subMode decides what confirm does. In 0 it does nothing while
			// the intro text shows. In 1 it starts minesweeper, but only if sendSms succeeds. In 2
			// it plays or closes the board.
			if (inMinigame) {
				switch (subMode) {
				case 0:
					break;
				case 1:
					if (sendSms("SMS_CODE_PLACEHOLDER", "000000")) {
					subMode = 2;
					mapImage = null;
					System.gc();
					blockImage = loadImage("block");
					openImage = loadImage("block0");
					bombImage = loadImage("bomb");
					flagImage = loadImage("flag");
					questionImage = loadImage("question");
					explosionImage = loadImage("explosion");
					wrongImage = loadImage("wrong");
					stepCount = 0;
					// Mine count grows with martialStat as 6 + martialStat / 8; for example,
					// martial 40 gives 11 mines. The board itself is only generated at the first
					// open, so that cell can be kept free.
					mineCount = 6 + (martialStat / 8);
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 6; j++) {
							coverState[i][j] = -1;
							flagState[i][j] = 9;
						}
					}
					minesweeperState = 0;
					}
					break;

				case 2:
					// A finished game closes on the next confirm. The minesweeper images are
					// dropped, the map image reloaded, the hall returns to normal mode and the
					// result message shows. Only a win raises martialStat: by 4 below 50, and by 2
					// (capped at 100) from 50 on.
					if (minesweeperState == 1) {
						stepCount = 0;
						blockImage = null;
						openImage = null;
						bombImage = null;
						flagImage = null;
						questionImage = null;
						explosionImage = null;
						wrongImage = null;
						System.gc();
						mapImage = loadImage("map");
						inMinigame = false;
						subMode = 0;
						showMessage("您失败了，看来您还需要勤加练习了！");
						repaint();
						break;
					} else if (minesweeperState == 2) {
						stepCount = 0;
						blockImage = null;
						openImage = null;
						bombImage = null;
						flagImage = null;
						questionImage = null;
						explosionImage = null;
						wrongImage = null;
						System.gc();
						mapImage = loadImage("map");
						inMinigame = false;
						subMode = 0;
						if (martialStat < 50) {
							martialStat += 4;
							showMessage("您胜利了，您的武力提升了4点，再接再厉，您会取得更好的成绩的！");
						}
						else {
							martialStat = (byte)(martialStat > 98 ? 100 : martialStat + 2);
							if (martialStat< 100)
								showMessage("您的武力提升了2点，再接再厉，您会取得更好的成绩的！");
							else
								showMessage("您的武力值已满，您的武艺已经越来越纯熟了！");
						}
						repaint();
						break;
					}
					// First open: stepCount goes 0 → 1 → 2 around initBoard, which only places
					// mines when stepCount is 1 and skips the cursor cell, so the first cell
					// opened is never a mine.
					if (stepCount == 0)
						stepCount++;
					if (stepCount == 1) {
						initBoard(0);
						stepCount++;
					}
					// openedCount becomes 1 at the first confirm on a non-mine cell, and openCell
					// only runs from then on. checkAutoOpen runs first, so a confirm on an opened
					// number can open its neighbours.
					if (boardValues[cursorCol][cursorRow] != 0 && openedCount == 0) {
						openedCount++;
					}
					checkAutoOpen(cursorCol, cursorRow);
					if (openedCount >= 1) {
						openCell(cursorCol, cursorRow);
					}
					break;

				}
				break;
			}
			// Normal training needs more than 50 stamina but does not spend it. Below 50 martial
			// it costs 30 money for +2. From 50 on it costs 45 money for +1, capped at 100.
			if (staminaStat > 50) {
				if (martialStat < 50) {
					if (money < 30) {
						showMessage("您当前的金钱不够用来学习武功，请拥有更多的钱后再来！");
					} else {
						animating = true;
						martialStat += 2;
						money -= 30;
						showMessage("武力提升两点，花掉了三十金钱！");
					}
				} else {
					if (money < 45) {
						showMessage("您当前的金钱不够用来学习武功，请拥有更多的钱后再来！");
					} else {
						animating = true;
						martialStat = martialStat > 99 ? 100 : ++martialStat;
						money -= 45;
						if (martialStat > 99) {
							showMessage("武力已满，花掉了四十五金钱！");
						} else {
							showMessage("武力提升两点，花掉了四十五金钱！");
						}
					}
				}
			} else {
				showMessage("您当前的体力不够，请回家休息后再来！");
			}
			break;
		case 5: // Gambling
			// Gambling needs at least 50 money, the most one bet can lose. Setting gambleActive
			// draws the two bet buttons, and the next soft key settles the bet.
			if (money < 50) {
				showMessage("您身上的钱不足五十，不能进行玩色子游戏！有了足够的钱再来吧！");
				break;
			} else
				gambleActive = true;
		}
	}

	/**
	 * Pause-menu choice. Both action flags are cleared first so the selecting key does not act
	 * again on the resumed screen. Rows: 0 resume; 1 save, then resume; 2 help, where menuCursor 3
	 * selects the help page and openHelp brings it back here; 3 sound toggle; 4 main menu; 5 exit.
	 */
	private void handleOption() {
		rightSoftHeld = false;
		actionHeld = false;
		switch (menuCursor) {
		case 0:
			screenState = prevScreenState;
			repaint();
			break;
		case 1:
			menuCursor = 0;
			saveGame();
			screenState = prevScreenState;
			repaint();
			break;
		case 2:
			openHelp = true;
			scrollOffset = 0;
			menuCursor = 3;
			screenState = 2;
			repaint();
			break;
		case 3:
			GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
			break;
		case 4:
			returnToMenu();
			break;
		case 5:
			midlet.destroyApp(true);
			break;
		}
	}

	/**
	 * Fills the screen with the panel colour and outlines two boxes in the bottom corners, sized
	 * for the two-character soft-key labels. The clip is reset first because drawSpriteClip leaves
	 * a narrow clip behind.
	 */
	private static void drawPanel(final Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0x293e35);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xffffff);
		g.drawRect(0, 128 - LINE_HEIGHT - 2, 2 * CHAR_W + 2, LINE_HEIGHT + 1);
		g.drawRect(128 - (2 * CHAR_W + 3), 128 - LINE_HEIGHT - 2, 2 * CHAR_W + 2,
				LINE_HEIGHT + 1);
	}

	/**
	 * Routes a key by screenState. Keys are dropped during loading, typing and animations. -6 is
	 * handled as the left soft key (confirm) and -7 as the right (cancel), matching the corner
	 * labels. '#' and '*' serve the minesweeper, and the game action is handled last unless a bet
	 * is pending. Several handlers only set flags that paint consumes.
	 */
	public final void keyPressed(final int key) {
		if (screenState == 10
				| typing
				| animating)
			return;
		anyKeyDown = true;
		// Every key restarts the click tone when sound is on, except on the splash screen.
		if (GameMidlet.soundEnabled && screenState != 0) {
			sound.stop();
			sound.play(1);
		}
		if (key == -6) {
			// The battle screen reads leftSoftHeld itself, so on that screen the key goes no
			// further.
			if (screenState == 5) {
				leftSoftHeld = true;
				return;
			}
			actionHeld = true;
			switch (screenState) {
			case 1:
				onMenuSelect();
				break;
			case 2:
				onSubmenuKey();
				break;
			case 3:
				if (!textActive) {
					// The left soft key bets on 大: faces 3..5 win 40 money and 0..2 lose 50. The
					// right soft key below bets on 小 with the split reversed. The rolled face
					// stays in randomValue for the dice display.
					if (gambleActive) {
						gambleActive = false;
						randomValue = (byte) ((random.nextInt() >>> 1) % 6);
						if (randomValue > 2) {
							showMessage("您猜对了，您得到了四十金钱，这可是不劳而获哦，不可沉迷哦！");
							money += 40;
						} else {
							showMessage("您猜错了，您失去了五十金钱，还是老实去挣钱吧！");
							money -= 50;
						}
						return;
					} else
						doJob();
				}
				break;
			case 4:
				handleOption();
				break;
			case 7:
				GameMidlet.soundEnabled = true;
				screenState = 1;
				break;
			// On the map the left soft key opens the pause menu, and the right soft key below
			// opens the status page.
			case 8:
				prevScreenState = screenState;
				screenState = 4;
				menuCursor = 0;
				break;
			case 11:
				onCharCreate();
				break;
			}
		}

		if (key == -7) {
			rightSoftHeld = true;
			switch (screenState) {
			case 2:
				onSubmenuKey();
				break;
			case 3:
				if (!textActive) {
					if (gambleActive) {
						gambleActive = false;
						randomValue = (byte) ((random.nextInt() >>> 1) % 6);
						if (randomValue < 3) {
							showMessage("您猜对了，您得到了四十金钱，这可是不劳而获哦，不可沉迷哦！");
							money += 40;
						} else {
							showMessage("您猜错了，您失去了五十金钱，还是老实去挣钱吧！!");
							money -= 50;
						}
						return;
					} else if (inMinigame) {
						if (subMode == 1) {
							subMode = 0;
							inMinigame = false;
						}
						return;
					} else {
						prevScreenState = screenState;
						screenState = 6;
						repaint();
					}
				}
				break;
			case 4:
				menuCursor = 0;
				screenState = prevScreenState;
				repaint();
				break;
			case 6:
				screenState = 8;
				repaint();
				break;
			case 7:
				GameMidlet.soundEnabled = false;
				screenState = 1;
				break;
			case 8:
				prevScreenState = screenState;
				screenState = 6;
				repaint();
				break;
			}
		}
		// Minesweeper keys only count while a board is running on screen 3.
		if (inMinigame && subMode == 2 && minesweeperState == 0
				&& screenState == 3) {
			// '#' cycles the covered cell under the cursor through no mark → flag → question mark
			// → no mark. The counter is then rebuilt as total mines minus all flags, and the same
			// scan checks for a win.
			if (key == '#' && minesweeperState == 0) {
				int flaggedMines = 0;
				if (coverState[cursorCol][cursorRow] == -1) {
					mineCount = 6 + martialStat / 8;
				}
				if (coverState[cursorCol][cursorRow] == -1) {
					if (flagState[cursorCol][cursorRow] != 9
							|| markedState[cursorCol][cursorRow] == 1) {
						if (markedState[cursorCol][cursorRow] == 1) {
							markedState[cursorCol][cursorRow] = -1;
							flagState[cursorCol][cursorRow] = 9;
						} else {
							markedState[cursorCol][cursorRow] = 1;
							flagState[cursorCol][cursorRow] = 9;
						}
					} else {
						flagState[cursorCol][cursorRow] = 1;
					}
					for (int i = 0; i < 6; i++) {
						for (int j = 0; j < 6; j++) {
							if (boardValues[i][j] == 0) {
								if (flagState[i][j] == 1)
									flaggedMines++;
								// Win test inside the scan. Example: with 6 mines all flagged and
								// no other flags, the last mine in scan order is reached with
								// flaggedMines at 6 and mineCount already lowered from 6 to 1, so
								// the game is won.
								if (flaggedMines == 6 + martialStat / 8 && !actionHeld
										&& mineCount == 1) {
									minesweeperState = 2;
								}
							}
							if (flagState[i][j] == 1) {
								mineCount--;
							}
						}
					}
					actionHeld = false;
				}
			}
			// '*' opens the pause menu from the board and keeps screen 3 to return to.
			if (key == '*') {
				prevScreenState = screenState;
				screenState = 4;
				menuCursor = 0;
			}
		}
		// While a bet is pending, navigation and FIRE are ignored; only the soft keys above can
		// settle it.
		if (gambleActive)
			return;
		switch (getGameAction(key)) {
		case UP:
			upHeld = true;
			switch (screenState) {
			case 2:
				// Help scrolling is clamped to 0..10 here and by DOWN below.
				scrollOffset = (byte) (scrollOffset == 0 ? 0 : scrollOffset - 1);
				break;
			case 3:
				if (inMinigame && subMode == 2) {
					if (minesweeperState == 0) {
						// Cursor moves wrap around the 6×6 board. actionHeld is cleared so a
						// confirm still held from before cannot open or reveal the newly selected
						// cell.
						cursorRow--;
						if (cursorRow < 0)
							cursorRow = 5;
						actionHeld = false;
					}
					break;
				}
				if (!textActive)
					menuCursor = (byte) (menuCursor == 0 ? 1 : 0);
				break;
			case 4:
				menuCursor = (byte) (menuCursor < 1 ? 5 : menuCursor - 1);
				break;
			case 8:
				// Map moves follow a fixed neighbour graph, and each target sets locationType and
				// the marker position together. Both are saved, so they must stay in step:
				// blacksmith (95,70), forest (11,22), home (5,103), barracks (81,108), training
				// (95,22), gambling (40,41). UP goes 0/5 → 4, 2 → 1, 3 → 0.
				switch (locationType) {
				case 0:
				case 5:
					locationType = 4;
					cursorX = 95;
					cursorY = 22;
					break;
				case 1:
					break;
				case 2:
					locationType = 1;
					cursorX = 11;
					cursorY = 22;
					break;
				case 3:
					locationType = 0;
					cursorX = 95;
					cursorY = 70;
					break;
				}
				break;
			case 11:
				if (stage == 1)
					hairMode = !hairMode;
				else if (stage == 2)
					menuCursor = (byte) (menuCursor < 1 ? 2 : menuCursor - 1);
				break;
			}
			break;
		case LEFT:
			switch (screenState) {
			case 3:
				if (inMinigame && subMode == 2) {
					if (minesweeperState == 0) {
						cursorCol--;
						if (cursorCol < 0) {
							cursorCol = 5;
						}
						actionHeld = false;
					}
					break;
				}
				break;
			case 1:
				menuCursor = (byte) (menuCursor < 1 ? 5 : menuCursor - 1);
				break;
			case 8:
				switch (locationType) {
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					locationType = 2;
					cursorX = 5;
					cursorY = 103;
					break;
				case 4:
				case 5:
					locationType = 1;
					cursorX = 11;
					cursorY = 22;
					break;
				}
				break;
			case 11:
				// With hairMode off, left and right jump by 3 between portraits 0..2 and 3..5;
				// with it on, they cycle inside the current group of three. Together the two
				// settings pick one of six portraits. Example: cursor 4 goes to 1 with hairMode
				// off and to 3 with it on.
				if (stage == 1) {
					if (!hairMode)
						menuCursor = (byte) (menuCursor - 3 < 0 ? menuCursor + 3
								: menuCursor - 3);
					else if (menuCursor < 3)
						menuCursor = (byte) (menuCursor < 1 ? 2 : menuCursor - 1);
					else
						menuCursor = (byte) (menuCursor < 4 ? 5 : menuCursor - 1);
				} else if (stage == 2)
					switch (menuCursor) {
					// Removing a point refunds one free point. On the stat favoured by faceIndex %
					// 3 it takes 2 from the stat, mirroring RIGHT, which adds 2 for one point.
					// Example: faceIndex 4 favours agility because 4 % 3 = 1.
					case 0:
						if (strengthStat > 0) {
							if (faceIndex % 3 != 0) {
								strengthStat--;
								freePoints++;
							} else {
								strengthStat -= 2;
								freePoints++;
							}
						}
						break;
					case 1:
						if (agilityStat > 0) {
							if (faceIndex % 3 != 1) {
								agilityStat--;
								freePoints++;
							} else {
								agilityStat -= 2;
								freePoints++;
							}
						}
						break;
					case 2:
						if (martialStat > 0) {
							if (faceIndex % 3 != 2) {
								martialStat--;
								freePoints++;
							} else {
								martialStat -= 2;
								freePoints++;
							}
						}
						break;
					}
				break;
			}
			break;
		case DOWN:
			downHeld = true;
			switch (screenState) {
			case 2:
				scrollOffset = (byte) (scrollOffset == 10 ? 10 : scrollOffset + 1);
				break;
			case 3:
				if (inMinigame && subMode == 2) {
					if (minesweeperState == 0) {
						cursorRow++;
						if (cursorRow > 5) {
							cursorRow = 0;
						}
						actionHeld = false;
					}
					break;
				}
				if (!textActive)
					menuCursor = (byte) (menuCursor == 0 ? 1 : 0);
				break;
			case 4:
				menuCursor = (byte) (menuCursor > 4 ? 0 : menuCursor + 1);
				break;
			case 8:
				switch (locationType) {
				case 0:
					locationType = 3;
					cursorX = 81;
					cursorY = 108;
					break;
				case 1:
				case 5:
					locationType = 2;
					cursorX = 5;
					cursorY = 103;
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					locationType = 0;
					cursorX = 95;
					cursorY = 70;
					break;
				}
				break;
			case 11:
				if (stage == 1)
					hairMode = !hairMode;
				else if (stage == 2)
					menuCursor = (byte) (menuCursor > 1 ? 0 : menuCursor + 1);
				break;
			}
			break;
		case RIGHT:
			switch (screenState) {
			case 3:
				if (inMinigame && subMode == 2) {
					if (minesweeperState == 0) {
						cursorCol++;
						if (cursorCol > 5) {
							cursorCol = 0;
						}
						actionHeld = false;
					}
					break;
				}
				break;
			case 1:
				menuCursor = (byte) (menuCursor > 4 ? 0 : menuCursor + 1);
				break;
			case 8:
				switch (locationType) {
				case 0:
					break;
				case 1:
					locationType = 5;
					cursorX = 40;
					cursorY = 41;
					break;
				case 2:
					locationType = 3;
					cursorX = 81;
					cursorY = 108;
					break;
				case 3:
					break;
				case 5:
					locationType = 4;
					cursorX = 95;
					cursorY = 22;
					break;
				}
				break;
			case 11:
				if (stage == 1) {
					if (!hairMode)
						menuCursor = (byte) (menuCursor + 3 > 5 ? menuCursor - 3
								: menuCursor + 3);
					else if (menuCursor < 3)
						menuCursor = (byte) (menuCursor > 1 ? 0 : menuCursor + 1);
					else
						menuCursor = (byte) (menuCursor > 4 ? 3 : menuCursor + 1);
				} else if (stage == 2)
					switch (menuCursor) {
					case 0:
						if (freePoints > 0) {
							if (faceIndex % 3 != 0) {
								strengthStat++;
								freePoints--;
							} else {
								strengthStat += 2;
								freePoints--;
							}
						}
						break;
					case 1:
						if (freePoints > 0) {
							if (faceIndex % 3 != 1) {
								agilityStat++;
								freePoints--;
							} else {
								agilityStat += 2;
								freePoints--;
							}
						}
						break;
					case 2:
						if (freePoints > 0) {
							if (faceIndex % 3 != 2) {
								martialStat++;
								freePoints--;
							} else {
								martialStat += 2;
								freePoints--;
							}
						}
						break;
					}
				break;
			}
			break;
		case FIRE:
			actionHeld = true;
			switch (screenState) {
			case 1:
				onMenuSelect();
				break;
			case 2:
				onSubmenuKey();
				break;
			case 3:
				if (!textActive)
					doJob();
				break;
			case 4:
				handleOption();
				break;
			case 8:
				// Confirm on the map starts the wipe; drawTransition opens the location after 12
				// frames.
				transitioning = true;
				menuCursor = 0;
				break;
			case 11:
				onCharCreate();
				break;
			}
			break;
		}
	}

	/**
	 * Clears the held flags set by keyPressed. Any release clears anyKeyDown, which also ends the
	 * faster intro scroll.
	 */
	public final void keyReleased(final int key) {
		anyKeyDown = false;
		if (key == -6) {
			if (screenState == 5) {
				leftSoftHeld = false;
				return;
			}
			actionHeld = false;
			return;
		}
		if (key == -7) {
			rightSoftHeld = false;
			return;
		}
		switch (getGameAction(key)) {
		case LEFT:
			break;
		case FIRE:
			actionHeld = false;
			break;
		case UP:
			upHeld = false;
			break;
		case DOWN:
			downHeld = false;
			break;
		case RIGHT:
			break;
		}
	}

	/**
	 * Draws a filled box with a dark border and leaves the clip set to the box, so later drawing
	 * in the same paint must reset it.
	 */
	private static void fillBox(final Graphics g, final int x, final int y,
			final int w, final int h) {
		g.setClip(x, y, w, h);
		g.setColor(0xc39f9f);
		g.fillRect(x, y, w - 1, h - 1);
		g.setColor(0x4c0909);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x + w - 1, y, x + w - 1, y + h);
		g.drawLine(x, y + h - 1, x + w, y + h - 1);
	}

	/**
	 * Map-to-location wipe: each frame fills a black square transitionFrame pixels wide in every
	 * cell of a 16×17 grid of 8-pixel cells, so the screen is fully black from frame 8. At frame
	 * 10 the location images are swapped under the black screen and the 0..2 ambush roll is made.
	 * After frame 12 the location screen starts and may post the forest or training-hall message.
	 */
	private void drawTransition(final Graphics g) {
		if (transitionFrame < 12) {
			transitionFrame++;
			if (transitionFrame == 10) {
				randomValue = (byte) ((random.nextInt() >>> 1) % 3);
				loadLevelImages();
			}
			// Draw transition effect
			g.setColor(0x0);
			for (int i = 0; i < 16; i++) {
				for (int j = 0; j < 17; j++) {
					g.fillRect(i * 8, j * 8, transitionFrame, transitionFrame);
				}
			}
		} else {
			transitionFrame = 0;
			transitioning = false;
			if (screenState == 11)
				return;
			screenState = 3;
			// Special events on entering a location
			if (locationType == 1 && randomValue == 1) {
				showMessage("在进入树林的过程中，遇到了强盗，发生了战斗！");
			}
			if (locationType == 4) {
				inMinigame = true;
				subMode = 0;
				showMessage("请选择进入模式，游戏模式可以在规定的时间内更快的提高您的武力，如果游戏失败则不会提高您的武力，游戏规则和扫雷相同，普通模式则更加稳妥！");
			}
		}
	}

	/**
	 * Drops the previous location art before loading the next, so only one background and one
	 * sprite sheet are held at a time. The barracks and the gambling hall load no sprite sheet.
	 */
	private static void loadLevelImages() {
		backgroundImage = null;
		spriteImage = null;
		System.gc();
		switch (locationType) {
		case 0: // Blacksmith
			spriteImage = loadImage("datie");
			backgroundImage = loadImage("steel");
			break;
		case 1: // Forest
			spriteImage = loadImage("dalie");
			backgroundImage = loadImage("forest");
			break;
		case 2: // Home
			spriteImage = loadImage("Z");
			backgroundImage = loadImage("home");
			break;
		case 3: // Barracks
			backgroundImage = loadImage("barback");
			break;
		case 4: // Training
			spriteImage = loadImage("lianwu");
			backgroundImage = loadImage("wu");
			break;
		case 5: // Gambling hall
			backgroundImage = loadImage("play");
			break;
		}
	}

	/**
	 * Draws the w×h region at (srcX, srcY) of a sprite sheet at (x, y) by clipping to the target
	 * rectangle and offsetting the whole image; the clip is left in place for the caller. Example:
	 * digit 3 in a 10-pixel strip uses srcX 30, so the image is drawn 30 pixels left of x.
	 */
	public static final void drawSpriteClip(final Graphics g, final Image img,
			final int x, final int y, final int srcX, final int srcY,
			final int w, final int h) {
		g.setClip(x, y, w, h);
		g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Pixel width of a one- to three-digit number as drawNumber draws it, each digit cell being as
	 * wide as the strip is high; drawStatus uses it to place the '/' after a value.
	 */
	private static int digitWidth(final short value) {
		if (value < 10)
			return digitImage.getHeight();
		else if (value < 100)
			return digitImage.getHeight() << 1;
		else
			return digitImage.getHeight() * 3;
	}

	/**
	 * Status page: five rows of stat name and value, each followed by "/100" placed with
	 * digitWidth. For example, stamina 85 is two cells wide, so its slash sits two cells right of
	 * x 40.
	 */
	private void drawStatus(final Graphics g) {
		g.setColor(0xffffff);
		drawPanel(g);
		g.drawString(softKeyLabels[1], 128, 128, Graphics.RIGHT | Graphics.BOTTOM);
		for (int i = 0; i < 5; i++) {
			g.drawImage(panelImage, 1, 10 + i * LINE_HEIGHT, Graphics.TOP
					| Graphics.LEFT);
			g.drawSubstring(statNames[0], i << 1, 2, 1, 10 + i * LINE_HEIGHT,
					Graphics.TOP | Graphics.LEFT);
		}
		drawNumber(g, strengthStat, 40, 15);
		drawNumber(g, agilityStat, 40, 15 + LINE_HEIGHT);
		drawNumber(g, martialStat, 40, 15 + 2 * LINE_HEIGHT);
		drawNumber(g, staminaStat, 40, 15 + 3 * LINE_HEIGHT);
		drawNumber(g, charmStat, 40, 15 + 4 * LINE_HEIGHT);
		g.setClip(0, 0, 128, 128);
		g.drawString("/", 40 + digitWidth(strengthStat), 10, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("/", 40 + digitWidth(agilityStat), 10 + LINE_HEIGHT,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("/", 40 + digitWidth(martialStat), 10 + 2 * LINE_HEIGHT,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("/", 40 + digitWidth(staminaStat), 10 + 3 * LINE_HEIGHT,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("/", 40 + digitWidth(charmStat), 10 + 4 * LINE_HEIGHT,
				Graphics.TOP | Graphics.LEFT);
		drawNumber(g, 100, 40 + digitWidth(strengthStat) + 8, 15);
		drawNumber(g, 100, 40 + digitWidth(agilityStat) + 8, 15 + LINE_HEIGHT);
		drawNumber(g, 100, 40 + digitWidth(martialStat) + 8, 15 + 2 * LINE_HEIGHT);
		drawNumber(g, 100, 40 + digitWidth(staminaStat) + 8, 15 + 3 * LINE_HEIGHT);
		drawNumber(g, 100, 40 + digitWidth(charmStat) + 8, 15 + 4 * LINE_HEIGHT);
	}

	/**
	 * Builds a new board, where bonus adds 6 mines per unit and the only call passes 0. Every grid
	 * is reset to its empty value; only when stepCount is 1 are mines placed and counts filled in.
	 * Counts are written into the same array in place, which works because a count is never 0 (it
	 * becomes 9), so later checks for 0 still find only mines.
	 */
	private void initBoard(final int bonus) {
		timer = 2000;
		openedCount = 0;
		minesLeft = 6 + 6 * bonus + martialStat / 8;
		mineCount = 6 + 6 * bonus + martialStat / 8;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				visitedState[i][j] = -1;
				hintGrid[i][j] = -1;
				markedState[i][j] = -1;
				coverState[i][j] = -1;
				flagState[i][j] = 9;
				boardValues[i][j] = 9;
			}
		}
		if (stepCount == 1) {
			// Each pass places one mine: from a random start, the walk moves forward one cell at a
			// time, wrapping 35 → 0, until it finds a non-mine cell other than the cursor cell.
			// Cells are numbered loc = column * 6 + row; for example, loc 14 is column 2, row 2.
			for (int i = 0; i < 6 + 6 * bonus + martialStat / 8; i++) {
				int loc = (random.nextInt() >>> 1) % 36;
				while (minesLeft > 0) {
					loc++;
					if (loc > 35) {
						loc = 0;
					}
					if (boardValues[loc / 6][loc % 6] == 9) {
						if ((loc / 6 != cursorCol) || (loc % 6 != cursorRow)) {
							boardValues[loc / 6][loc % 6] = 0;
							minesLeft--;
							break;
						}
					}
				}
			}
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					if (boardValues[i][j] != 0) {
						int adjacentMines = 0;
						// The first non-mine cell triggers counting for the whole board: corners
						// with three neighbours, edges with five, the interior with eight.
						// Example: a corner with two adjacent mines stores 2, and one with none
						// stores 9.
						if (boardValues[0][0] != 0) {
							if (boardValues[0][1] == 0) {
								adjacentMines++;
							}
							if (boardValues[1][1] == 0) {
								adjacentMines++;
							}
							if (boardValues[1][0] == 0) {
								adjacentMines++;
							}
							boardValues[0][0] = adjacentMines;
							if (boardValues[0][0] == 0) {
								boardValues[0][0] = 9;
							}
							adjacentMines = 0;
						}
						if (boardValues[0][5] != 0) {
							if (boardValues[0][4] == 0) {
								adjacentMines++;
							}
							if (boardValues[1][4] == 0) {
								adjacentMines++;
							}
							if (boardValues[1][5] == 0) {
								adjacentMines++;
							}
							boardValues[0][5] = adjacentMines;
							if (boardValues[0][5] == 0) {
								boardValues[0][5] = 9;
							}
							adjacentMines = 0;
						}
						if (boardValues[5][5] != 0) {
							if (boardValues[4][5] == 0) {
								adjacentMines++;
							}
							if (boardValues[4][4] == 0) {
								adjacentMines++;
							}
							if (boardValues[5][4] == 0) {
								adjacentMines++;
							}
							boardValues[5][5] = adjacentMines;
							if (boardValues[5][5] == 0) {
								boardValues[5][5] = 9;
							}
							adjacentMines = 0;
						}
						if (boardValues[5][0] != 0) {
							if (boardValues[5][1] == 0) {
								adjacentMines++;
							}
							if (boardValues[4][1] == 0) {
								adjacentMines++;
							}
							if (boardValues[4][0] == 0) {
								adjacentMines++;
							}
							boardValues[5][0] = adjacentMines;
							if (boardValues[5][0] == 0) {
								boardValues[5][0] = 9;
							}
							adjacentMines = 0;
						}
						for (int k = 1; k < 5; k++) {
							if (boardValues[k][0] != 0) {
								if (boardValues[k - 1][0] == 0) {
									adjacentMines++;
								}
								if (boardValues[k - 1][1] == 0) {
									adjacentMines++;
								}
								if (boardValues[k][1] == 0) {
									adjacentMines++;
								}
								if (boardValues[k + 1][1] == 0) {
									adjacentMines++;
								}
								if (boardValues[k + 1][0] == 0) {
									adjacentMines++;
								}
								boardValues[k][0] = adjacentMines;
								if (boardValues[k][0] == 0) {
									boardValues[k][0] = 9;
								}
								adjacentMines = 0;
							}
						}
						for (int k = 1; k < 5; k++) {
							if (boardValues[0][k] != 0) {
								if (boardValues[0][k - 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[1][k - 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[1][k] == 0) {
									adjacentMines++;
								}
								if (boardValues[1][k + 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[0][k + 1] == 0) {
									adjacentMines++;
								}
								boardValues[0][k] = adjacentMines;
								if (boardValues[0][k] == 0) {
									boardValues[0][k] = 9;
								}
								adjacentMines = 0;
							}
						}
						for (int k = 1; k < 5; k++) {
							if (boardValues[k][5] != 0) {
								if (boardValues[k - 1][5] == 0) {
									adjacentMines++;
								}
								if (boardValues[k - 1][4] == 0) {
									adjacentMines++;
								}
								if (boardValues[k][4] == 0) {
									adjacentMines++;
								}
								if (boardValues[k + 1][4] == 0) {
									adjacentMines++;
								}
								if (boardValues[k + 1][5] == 0) {
									adjacentMines++;
								}
								boardValues[k][5] = adjacentMines;
								if (boardValues[k][5] == 0) {
									boardValues[k][5] = 9;
								}
								adjacentMines = 0;
							}
						}
						for (int k = 1; k < 5; k++) {
							if (boardValues[5][k] != 0) {
								if (boardValues[5][k - 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[4][k - 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[4][k] == 0) {
									adjacentMines++;
								}
								if (boardValues[4][k + 1] == 0) {
									adjacentMines++;
								}
								if (boardValues[5][k + 1] == 0) {
									adjacentMines++;
								}
								boardValues[5][k] = adjacentMines;
								if (boardValues[5][k] == 0) {
									boardValues[5][k] = 9;
								}
								adjacentMines = 0;
							}
						}
						// reuses the outer indices, so the outer loops end after this pass
						for (i = 1; i < 5; i++) {
							for (j = 1; j < 5; j++) {
								if (boardValues[i][j] != 0) {
									if (boardValues[i - 1][j - 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i][j - 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i + 1][j - 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i + 1][j] == 0) {
										adjacentMines++;
									}
									if (boardValues[i + 1][j + 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i][j + 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i - 1][j + 1] == 0) {
										adjacentMines++;
									}
									if (boardValues[i - 1][j] == 0) {
										adjacentMines++;
									}
									boardValues[i][j] = adjacentMines;
									if (boardValues[i][j] == 0)
										boardValues[i][j] = 9;
									adjacentMines = 0;
								}
							}
						}
					}
				}
			}
		}
		// The board returns to the playing state whether or not mines were placed.
		minesweeperState = 0;
	}

	/**
	 * Opens the cell under the cursor. A mine explodes only on a confirm after the first open and
	 * only when it is not flagged. Any other unflagged cell copies its value into coverState, and
	 * a blank one (9) spreads through floodOpen.
	 */
	private void openCell(final int col, final int row) {
		if (boardValues[col][row] == 0 && actionHeld
				&& flagState[col][row] != 1 && openedCount >= 1) {
			// Game over, mine exploded
			minesweeperState = 1;
			return;
		}
		if (boardValues[col][row] != 0 && flagState[col][row] != 1) {
			coverState[col][row] = boardValues[col][row];
			if (coverState[col][row] == boardValues[col][row]) {
				floodOpen(col, row);
			}
		}
	}

	/**
	 * Recursively opens the area around a blank cell: all eight unflagged neighbours are
	 * uncovered, and blank ones are expanded in turn. A blank cell has no adjacent mine, so this
	 * never uncovers a mine. visitedState stops cells from being expanded twice, which bounds the
	 * recursion by the 36 cells.
	 */
	private void floodOpen(final int col, final int row) {
		if (boardValues[col][row] == 9 && flagState[col][row] != 1) {
			visitedState[col][row] = 10;
			if (row + 1 < 6 && visitedState[col][row + 1] != 10
					&& flagState[col][row + 1] != 1) {
				coverState[col][row + 1] = boardValues[col][row + 1];
				if (boardValues[col][row + 1] == 9) {
					floodOpen(col, row + 1);
				}
			}
			if (col - 1 > -1 && row + 1 < 6 && visitedState[col - 1][row + 1] != 10 && flagState[col - 1][row + 1] != 1) {
				coverState[col - 1][row + 1] = boardValues[col - 1][row + 1];
				if (boardValues[col - 1][row + 1] == 9) {
					floodOpen(col - 1, row + 1);
				}
			}
			if (col - 1 > -1 && visitedState[col - 1][row] != 10
					&& flagState[col - 1][row] != 1) {
				coverState[col - 1][row] = boardValues[col - 1][row];
				if (boardValues[col - 1][row] == 9) {
					floodOpen(col - 1, row);
				}
			}
			if (col - 1 > -1 && row - 1 > -1 && visitedState[col - 1][row - 1] != 10
					&& flagState[col - 1][row - 1] != 1) {
				coverState[col - 1][row - 1] = boardValues[col - 1][row - 1];
				if (boardValues[col - 1][row - 1] == 9) {
					floodOpen(col - 1, row - 1);
				}
			}
			if (row - 1 > -1 && visitedState[col][row - 1] != 10
					&& flagState[col][row - 1] != 1) {
				coverState[col][row - 1] = boardValues[col][row - 1];
				if (boardValues[col][row - 1] == 9) {
					floodOpen(col, row - 1);
				}
			}
			if (col + 1 < 6 && row - 1 > -1 && visitedState[col + 1][row - 1] != 10 && flagState[col + 1][row - 1] != 1) {
				coverState[col + 1][row - 1] = boardValues[col + 1][row - 1];
				if (boardValues[col + 1][row - 1] == 9) {
					floodOpen(col + 1, row - 1);
				}
			}
			if (col + 1 < 6 && visitedState[col + 1][row] != 10
					&& flagState[col + 1][row] != 1) {
				coverState[col + 1][row] = boardValues[col + 1][row];
				if (boardValues[col + 1][row] == 9) {
					floodOpen(col + 1, row);
				}
			}
			if (col + 1 < 6 && row + 1 < 6 && visitedState[col + 1][row + 1] != 10
					&& flagState[col + 1][row + 1] != 1) {
				coverState[col + 1][row + 1] = boardValues[col + 1][row + 1];
				if (boardValues[col + 1][row + 1] == 9) {
					floodOpen(col + 1, row + 1);
				}
			}
		}
	}

	/**
	 * Clears hintGrid, then marks each covered neighbour of (col, row) when that cell is an opened
	 * number with no flag or question mark.
	 */
	private static void computeHints(final int col, final int row) {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				hintGrid[i][j] = -1;
			}
		}
		if (coverState[col][row] != -1 && boardValues[col][row] != 9
				&& boardValues[col][row] != 0 && flagState[col][row] != 1
				&& markedState[col][row] != 1) {
			if (row + 1 < 6 && coverState[col][row + 1] == -1) {
				hintGrid[col][row + 1] = 1;
			}
			if (col - 1 > -1 && row + 1 < 6
					&& coverState[col - 1][row + 1] == -1) {
				hintGrid[col - 1][row + 1] = 1;
			}
			if (col - 1 > -1 && coverState[col - 1][row] == -1) {
				hintGrid[col - 1][row] = 1;
			}
			if (col - 1 > -1 && row - 1 > -1
					&& coverState[col - 1][row - 1] == -1) {
				hintGrid[col - 1][row - 1] = 1;
			}
			if (row - 1 > -1 && coverState[col][row - 1] == -1) {
				hintGrid[col][row - 1] = 1;
			}
			if (col + 1 < 6 && row - 1 > -1
					&& coverState[col + 1][row - 1] == -1) {
				hintGrid[col + 1][row - 1] = 1;
			}
			if (col + 1 < 6 && coverState[col + 1][row] == -1) {
				hintGrid[col + 1][row] = 1;
			}
			if (col + 1 < 6 && row + 1 < 6
					&& coverState[col + 1][row + 1] == -1) {
				hintGrid[col + 1][row + 1] = 1;
			}
		}
	}

	/**
	 * Counts neighbours that are covered, flagged and really mines. When confirm is held and the
	 * cell's number equals that count, expandOpen uncovers the rest. Example: a 2 with both of its
	 * mines flagged gives n = 2 and opens the other neighbours; a flag on a non-mine is not
	 * counted, so nothing opens.
	 */
	private void checkAutoOpen(final int col, final int row) {
		int n = 0;
		if (boardValues[col][row] != 9 && coverState[col][row] != -1) {
			if (row + 1 < 6 && coverState[col][row + 1] == -1
					&& boardValues[col][row + 1] == 0
					&& flagState[col][row + 1] == 1) {
				n++;
			}
			if (col - 1 > -1 && row + 1 < 6
					&& coverState[col - 1][row + 1] == -1
					&& boardValues[col - 1][row + 1] == 0
					&& flagState[col - 1][row + 1] == 1) {
				n++;
			}
			if (col - 1 > -1 && coverState[col - 1][row] == -1
					&& boardValues[col - 1][row] == 0
					&& flagState[col - 1][row] == 1) {
				n++;
			}
			if (col - 1 > -1 && row - 1 > -1
					&& coverState[col - 1][row - 1] == -1
					&& boardValues[col - 1][row - 1] == 0
					&& flagState[col - 1][row - 1] == 1) {
				n++;
			}
			if (row - 1 > -1 && coverState[col][row - 1] == -1
					&& boardValues[col][row - 1] == 0
					&& flagState[col][row - 1] == 1) {
				n++;
			}
			if (col + 1 < 6 && row - 1 > -1
					&& coverState[col + 1][row - 1] == -1
					&& boardValues[col + 1][row - 1] == 0
					&& flagState[col + 1][row - 1] == 1) {
				n++;
			}
			if (col + 1 < 6 && coverState[col + 1][row] == -1
					&& boardValues[col + 1][row] == 0
					&& flagState[col + 1][row] == 1) {
				n++;
			}
			if (col + 1 < 6 && row + 1 < 6
					&& coverState[col + 1][row + 1] == -1
					&& boardValues[col + 1][row + 1] == 0
					&& flagState[col + 1][row + 1] == 1) {
				n++;
			}
			if (actionHeld && boardValues[col][row] == n) {
				expandOpen(col, row);
			}
		}
	}

	/**
	 * Uncovers every neighbour that is neither a mine nor flagged and floods from it; floodOpen
	 * does nothing for number cells, so only blank neighbours spread further.
	 */
	private void expandOpen(final int col, final int row) {
		if (coverState[col][row] != -1 && boardValues[col][row] != 9
				&& boardValues[col][row] != 0) {
			if (row + 1 < 6 && boardValues[col][row + 1] != 0
					&& flagState[col][row + 1] != 1) {
				coverState[col][row + 1] = boardValues[col][row + 1];
				floodOpen(col, row + 1);
			}
			if (col - 1 > -1 && row + 1 < 6
					&& boardValues[col - 1][row + 1] != 0
					&& flagState[col - 1][row + 1] != 1) {
				coverState[col - 1][row + 1] = boardValues[col - 1][row + 1];
				floodOpen(col - 1, row + 1);
			}
			if (col - 1 > -1 && boardValues[col - 1][row] != 0
					&& flagState[col - 1][row] != 1) {
				coverState[col - 1][row] = boardValues[col - 1][row];
				floodOpen(col - 1, row);
			}
			if (col - 1 > -1 && row - 1 > -1
					&& boardValues[col - 1][row - 1] != 0
					&& flagState[col - 1][row - 1] != 1) {
				coverState[col - 1][row - 1] = boardValues[col - 1][row - 1];
				floodOpen(col - 1, row - 1);
			}
			if (row - 1 > -1 && boardValues[col][row - 1] != 0
					&& flagState[col][row - 1] != 1) {
				coverState[col][row - 1] = boardValues[col][row - 1];
				floodOpen(col, row - 1);
			}
			if (col + 1 < 6 && row - 1 > -1
					&& boardValues[col + 1][row - 1] != 0
					&& flagState[col + 1][row - 1] != 1) {
				coverState[col + 1][row - 1] = boardValues[col + 1][row - 1];
				floodOpen(col + 1, row - 1);
			}
			if (col + 1 < 6 && boardValues[col + 1][row] != 0
					&& flagState[col + 1][row] != 1) {
				coverState[col + 1][row] = boardValues[col + 1][row];
				floodOpen(col + 1, row);
			}
			if (col + 1 < 6 && row + 1 < 6
					&& boardValues[col + 1][row + 1] != 0
					&& flagState[col + 1][row + 1] != 1) {
				coverState[col + 1][row + 1] = boardValues[col + 1][row + 1];
				floodOpen(col + 1, row + 1);
			}
		}
	}

	/**
	 * Frees the game images, including the digit strip that the loading screen reloads next time,
	 * and shows the main menu with its first entry selected.
	 */
	void returnToMenu() {
		mapImage = null;
		charImage = null;
		digitImage = null;
		dialogImage = null;
		System.gc();
		menuCursor = 0;
		menuBackground = loadImage("menu");
		screenState = 1;
		repaint();
	}

	/**
	 * Draws text in rows of width characters, 25 pixels apart starting at y and centered using
	 * width * CHAR_W. The row count rounds up and the last row takes the remainder: 10 characters
	 * at width 7 give rows of 7 and 3.
	 */
	private static void drawWrappedText(final Graphics g, final String text,
			final int y, final int width) {
		final byte nTotalLines = (byte) (text.length() % width == 0 ? text
				.length()
				/ width
				: text.length() / width + 1);
		for (byte i = 0; i < nTotalLines; i++) {
			g
					.drawSubstring(text, width * i, i < (byte) (text
							.length() / width) ? width
							: text.length() % width,
							(128 - width * CHAR_W) / 2, y + 25 * i,
							Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a non-negative number as square frames from the digit strip, one cell per digit, for
	 * up to five digits. Example: 345 draws frames 3, 4 and 5 at x, x + w and x + 2w.
	 */
	public static final void drawNumber(final Graphics g, final int n,
			final int x, final int y) {
		final int w = digitImage.getHeight();
		final int h = digitImage.getHeight();
		if (n < 10) {
			drawSpriteClip(g, digitImage, x, y, n * w, 0, w, h);
		} else if (n < 100) {
			drawSpriteClip(g, digitImage, x, y, n / 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + w, y, n % 10 * w, 0, w, h);
		} else if (n < 1000) {
			drawSpriteClip(g, digitImage, x, y, n / 100 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + w, y, n / 10 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 2 * w, y, n % 10 * w, 0, w, h);
		} else if (n < 10000) {
			drawSpriteClip(g, digitImage, x, y, n / 1000 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + w, y, n / 100 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 2 * w, y, n / 10 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 3 * w, y, n % 10 * w, 0, w, h);
		} else {
			drawSpriteClip(g, digitImage, x, y, n / 10000 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + w, y, n / 1000 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 2 * w, y, n / 100 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 3 * w, y, n / 10 % 10 * w, 0, w, h);
			drawSpriteClip(g, digitImage, x + 4 * w, y, n % 10 * w, 0, w, h);
		}
	}

	/**
	 * Starts a message split into lines of charsPerLine; totalPages is the rounded-up line count,
	 * so 40 characters at 9 per line give 5. typing blocks keys until the first screen is typed,
	 * and actionHeld is cleared so the key that caused the message does not skip it.
	 */
	private void showMessage(final String str) {
		actionHeld = false;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(str);
		totalPages = (byte) (str.length() / charsPerLine);
		if (str.length() % charsPerLine != 0) {
			totalPages++;
		}
		pageIndex = 0;
		textActive = true;
		typing = true;
	}

	/**
	 * Reveals the message one character per paint over two lines at y 98 and 113. pageIndex counts
	 * lines, so a screen shows lines pageIndex and pageIndex + 1, and a confirm moves on by 2.
	 * Typing pauses when the second line fills (lineIndex 2) or the text ends; this clears typing
	 * so keys are accepted again.
	 */
	private void drawTypewriter(final Graphics g) {
		g.setClip(0, 77, 128, 50);
		if (actionHeld) {
			// Confirm advances to the next page
			typing = false;
			actionHeld = false;
			pageIndex += 2;
			lineIndex = 0;
			// After the last screen the message closes and may start a follow-up. A forest ambush
			// (randomValue 1) starts the battle. A barracks visit with martialStat 50 or more
			// starts the duel only when sendSms succeeds. The training intro moves on to the mode
			// choice.
			if (pageIndex >= totalPages) {
				textActive = false;
				pageIndex = 0;
				typedChars = 0;
				textBuffer.delete(0, textBuffer.length());
				if (screenState == 3 && locationType == 1 && randomValue == 1) {
					randomValue = 0;
					scene.start(0);
					screenState = 5;
				} else if (locationType == 3 && martialStat >= 50) {
					if (sendSms("SMS_CODE_PLACEHOLDER", "000000")) {
					scene.start(1);
					screenState = 5;
					} else
						screenState = 3;
				}
				if (inMinigame && subMode == 0) {
					subMode = 1;
				}
				return;
			}
		}
		g.setColor(0xffffff);
		// Example with 9 characters per line and a 20-character text: the first screen types 18
		// characters over two lines, and after confirm the top line shows substring(18,
		// typedChars) until typedChars reaches 20.
		g.drawString(textBuffer.toString().substring(charsPerLine * pageIndex,
				typedChars - charsPerLine * pageIndex > charsPerLine ? charsPerLine
						+ charsPerLine * pageIndex
						: typedChars), 4, 98, Graphics.TOP | Graphics.LEFT);
		if (lineIndex > 0) {
			g.drawString(textBuffer.toString().substring(
					charsPerLine * pageIndex + charsPerLine, typedChars), 4, 113,
					Graphics.TOP | Graphics.LEFT);
		}
		if (typedChars < textBuffer.length() && lineIndex < 2) {
			typing = true;
			typedChars++;
			// Crossing a line boundary raises lineIndex and returns; at 2 the condition above
			// stops typing until a confirm resets lineIndex.
			if (typedChars % charsPerLine == 0) {
				if (lineIndex < 2) {
					lineIndex++;
					return;
				}
			}
		} else
			typing = false;
	}

	public static synchronized boolean sendSms(final String msg,
			final String num) {
		MessageConnection conn = null;
		String aURL = null;
		boolean sended = true;
		try {
			aURL = "sms://" + num;
			conn = (MessageConnection) Connector.open(aURL);
			TextMessage txtMsg = (TextMessage) conn.newMessage("text");
			txtMsg.setPayloadText(msg);
			conn.send(txtMsg);
			conn.close();
		} catch (final Exception e) {
			e.printStackTrace();
			sended = false;
		}
		return sended;
	}

	/**
	 * Writes a 15-byte record as record 1 of the zgGame store, creating the store on first save.
	 * Byte 9 keeps the screen the pause menu was opened from.
	 */
	private void saveGame() {
		final byte[] data = new byte[15];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("zgGame", true);
			data[0] = agilityStat;
			data[1] = strengthStat;
			data[2] = charmStat;
			data[3] = martialStat;
			data[4] = staminaStat;
			// Values that can pass 127 are split into quotient and remainder by 128: money 300 is
			// stored as 2 and 44, which loadGame reads back as 2 * 128 + 44. This holds for values
			// up to 16383.
			data[5] = (byte) (cursorX / 128);
			data[6] = (byte) (cursorX % 128);
			data[7] = (byte) (money / 128);
			data[8] = (byte) (money % 128);
			data[9] = prevScreenState;
			data[10] = faceIndex;
			data[11] = locationType;
			data[12] = scene.state;
			data[13] = (byte) (cursorY / 128);
			data[14] = (byte) (cursorY % 128);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
			System.gc();
		} catch (final Exception e) {
			System.out.println("write save is Error:");
			e.printStackTrace();
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (final Exception closeError) {
			}
		}
	}

	/**
	 * Reads the record in the byte order saveGame writes and restores screenState from byte 9. It
	 * returns false when the store is empty or reading fails, and the caller then starts a new
	 * game. Opening with create set means a first run finds an empty store rather than an error.
	 */
	private boolean loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("zgGame", true);
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				return false;
			}
			final byte[] data = rs.getRecord(1);
			agilityStat = data[0];
			strengthStat = data[1];
			charmStat = data[2];
			martialStat = data[3];
			staminaStat = data[4];
			cursorX = data[5] * 128 + data[6];
			money = data[7] * 128 + data[8];
			screenState = data[9];
			faceIndex = data[10];
			locationType = data[11];
			scene.state = data[12];
			cursorY = data[13] * 128 + data[14];
			rs.closeRecordStore();
			System.gc();
			return true;
		} catch (final Exception e) {
			System.out.println("load save is Error:");
			e.printStackTrace();
			return false;
		}
	}
}
