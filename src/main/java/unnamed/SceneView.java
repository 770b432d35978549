/*
 * Runs one turn-based fight, against bandits (type 0) or the general (type 1), and the canvas
 * drives it by calling draw every frame. start resets the fight and drops the map image, and end
 * loads it again before it switches GameCanvas.screenState. draw first uses up the held key flags,
 * so each press acts once: while fighting, the right soft key flees and confirm attacks; after the
 * result, confirm leaves the fight. attack reads and changes the shared static stats and money in
 * GameCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/* 战斗场景：0 强盗，1 将军 */
public final class SceneView {
	public byte state; // 0 战斗中，1 胜利，2 失败

	private final GameCanvas canvas;
	private int enemyType;
	private int enemyLife;
	private int reward;
	private byte hitMask; // 1 敌人被击中，2 玩家被击中

	public SceneView(final GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void start(final int type) {
		enemyType = type;
		enemyLife = type == 0 ? 50 : 150;
		reward = 0;
		hitMask = 0;
		state = 0;
		// The map image is released for as long as the fight lasts, and end is the only place that
		// loads it again.
		canvas.mapImage = null;
		System.gc();
	}

	private int roll(final int n) {
		// Shifting right by one without sign clears the sign bit, so the remainder is always in
		// 0..n-1; roll(5) gives 0 to 4.
		return (canvas.random.nextInt() >>> 1) % n;
	}

	private void attack() {
		// With strength 22 and martial 0 a blow is 5 + 5 + 0..4, so 10 to 14, and a bandit with 50
		// life needs at least four blows; with 100 and 100 it is 55 to 59.
		final int blow = 5 + (GameCanvas.strengthStat + GameCanvas.martialStat) / 4 + roll(5);
		// The life is clamped at 0 and never goes negative, so the check below can test for
		// exactly 0.
		enemyLife = enemyLife > blow ? enemyLife - blow : 0;
		hitMask = 1;
		if (enemyLife == 0) {
			state = 1;
			if (enemyType == 0) {
				reward = 10 + roll(41);
				GameCanvas.money += reward;
			}
			GameCanvas.charmStat = (byte) Math.min(100, GameCanvas.charmStat + 10 + 10 * enemyType);
			return;
		}
		// 敏捷越高越容易闪避
		if (roll(100) < GameCanvas.agilityStat / 2)
			return;
		// Reached only when the dodge roll fails, so agility 40 dodges one time in five; the hurt
		// is then 8..15 from bandits and 20..30 from the general.
		final int hurt = enemyType == 0 ? 8 + roll(8) : 20 + roll(11);
		GameCanvas.staminaStat = (byte) Math.max(0, GameCanvas.staminaStat - hurt);
		hitMask |= 2;
		if (GameCanvas.staminaStat == 0)
			state = 2;
	}

	private void end(final byte screen) {
		canvas.mapImage = GameCanvas.loadImage("map");
		GameCanvas.screenState = screen;
	}

	public void draw(final Graphics g) {
		// All three flags are cleared before they are acted on, so a key held across frames acts
		// only once.
		final boolean confirm = GameCanvas.leftSoftHeld | GameCanvas.actionHeld;
		final boolean flee = GameCanvas.rightSoftHeld;
		GameCanvas.leftSoftHeld = false;
		GameCanvas.actionHeld = false;
		GameCanvas.rightSoftHeld = false;
		if (state == 0 && flee) {
			end((byte) 3);
			return;
		} else if (state == 0 && confirm) {
			attack();
		} else if (confirm) {
			// A loss goes to screen 9. A win over the general with charm 50 or more goes back to
			// the menu. Every other result goes back to screen 3.
			if (state == 2)
				end((byte) 9);
			else if (enemyType == 1 && GameCanvas.charmStat >= 50)
				canvas.returnToMenu();
			else
				end((byte) 3);
			return;
		}
		g.setClip(0, 0, 128, 128);
		g.drawImage(GameCanvas.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(canvas.faceImage, 4, 24, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString(enemyType == 0 ? "强盗" : "将军", 84, 24, Graphics.TOP
				| Graphics.LEFT);
		GameCanvas.drawNumber(g, GameCanvas.staminaStat, 4, 68);
		GameCanvas.drawNumber(g, enemyLife, 84, 28 + GameCanvas.LINE_HEIGHT);
		g.setClip(0, 0, 128, 128);
		if ((hitMask & 1) != 0)
			g.drawImage(GameCanvas.starImage, 110, 20, Graphics.TOP | Graphics.LEFT);
		if ((hitMask & 2) != 0)
			g.drawImage(GameCanvas.starImage, 36, 20, Graphics.TOP | Graphics.LEFT);
		if (state == 0) {
			g.drawImage(canvas.panelImage, 0, 128, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawImage(canvas.panelImage, 128, 128, Graphics.RIGHT
					| Graphics.BOTTOM);
			// Centres the two-character label on the left panel; the right label mirrors it from x
			// 128.
			g.drawString("攻击", (canvas.panelImage.getWidth() - 2 * GameCanvas.CHAR_W) >> 1,
					126, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("逃跑", 128 - ((canvas.panelImage.getWidth() - 2 * GameCanvas.CHAR_W) >> 1),
					126, Graphics.RIGHT | Graphics.BOTTOM);
			return;
		}
		// 战斗结果
		g.setColor(0x0);
		g.fillRect(0, 80, 128, 48);
		g.setColor(0xffffff);
		if (state == 2) {
			g.drawString("失败！体力耗尽", 4, 82, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(enemyType == 0 ? "胜利！金钱+" + reward : "胜利！", 4, 82,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("威望+" + (10 + 10 * enemyType)
					+ (enemyType == 1 && GameCanvas.charmStat >= 50 ? " 恭喜通关！" : ""),
					4, 82 + GameCanvas.LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString(GameCanvas.softKeyLabels[0], 0, 128, Graphics.LEFT
				| Graphics.BOTTOM);
	}
}
