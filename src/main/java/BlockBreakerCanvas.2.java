import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
	public static boolean bonusUnlocked = false;
	public static String[] extraTexts;
	public static boolean statusFlag = false;
	public static int[] levelColors = { 9700036, 131821, 701718, 13303808, 14907656 };
	public static int[] levelLimits = { 19, 22, 31, 35, 39 };
	public static String[] stringTable;
	public static Sprite[] level4Sprites;
	public static Sprite spareSprite;
	public static int stage = 1;
	public static int[] valueTable;
	public Image backBuffer = Image.createImage(128, 160);
	public static Sprite titleSprite;
	public static Sprite borderPainter;
	public static Sprite[] backgroundSprites;
	public Sprite cursorSprite;
	public int counter = 0;
	public String animFrame = null;
	public static boolean readyFlag = true;
	public static boolean canContinue;
	public static boolean cheatMode = false;
	public static Sprite bgSprite;
	public static Sprite[] fontSprites;
	public static Sprite bottomSprite;
	public static int frameTimer;
	public static Sprite finalSprite;
	public static Sprite[] ballFrames;
	public static boolean optionFlag[];
	public static Sprite[] level1Sprites;
	public static Sprite background;
	public static Sprite hudSprite;
	public static Random random = new Random();
	public static int menuTimer;
	public static GameFlags levelState;
	public static int carWidth;
	public static int bonusLevel = 0;
	public static int bonusLevelBase = 0;
	public static boolean bonusMode = false;
	public static boolean bonusPending = false;
	public static int lastValue = 0;
	public static int powerupFlags = 0;
	public int offset = 0;
	public static int coins;
	public static long cash = 100L;
	public static Graphics graphicsCtx;
	public static int frameTick;
	public static int maxLevel = 5;
	public static String[] menuItems = new String[3];
	public static int rankPos;
	public static Image backgroundImage;
	public static Sprite[] level2Sprites;
	public static boolean bonusApplied = false;
	public static Sprite menuSprites[] = null;
	public static Sprite level2Sprite = null;
	public static String leftSoftKeyText = "";
	public static String bottomMessage = "";
	public static int bubbleY = 0;
	public static int bubbleTop = 0;
	public static StringBuffer[] pageLines = new StringBuffer[17];
	public static boolean titleShown = false;
	public int[] bonusOffsets = { 0, 24, 42, 56, 32 };
	public static boolean muted = false;
	public static int effectMode = -1;
	public static int[] effectPalette = {
			3355392, 6697728, 13395456, 16737843, 16777215, 16777215,
			16777215, 16777215
	};
	public static int[] particleCoords = new int[320];
	public Image offscreenImage = Image.createImage(128, 160);
	public static int inputFlags;
	public static int state;
	public static byte fileBuffer[];

	// Stages 10 and 11 both advance to stage 12.
	public static final int skipStage(int paramInt) {
		if (paramInt != 10 && paramInt != 11) {
			return paramInt + 1;
		}
		return 12;
	}

	public final void startIntro(Graphics paramGraphics) {
		// The state is set before the bar is drawn at half progress.
		state = 53;
		drawProgressBar(paramGraphics, 50);
	}

	public final void drawSummary() {
		Sprite.screen.drawImage(backgroundImage, 0, 0, 0);
		// If stringTable[106] has no '*', indexOf returns -1 and substring throws. The second part
		// also drops the text's final character.
		int i = stringTable[106].indexOf("*");
		drawText(Sprite.screen, 1, 64, 20, stringTable[106].substring(0, i), 2);
		drawText(Sprite.screen, 1, 64, 30, stringTable[106].substring(i + 1, stringTable[106].length() - 1), 2);
		drawText(Sprite.screen, 1, 64, 60, stringTable[107], 2);
		fontSprites[0].frame = 1;
		drawText(Sprite.screen, 0, 24, 85, ".........  ......  .....  ...........", 0);
		drawText(Sprite.screen, 0, 42, 96, ".....................", 0);
		// j counts the options not yet set. At 0 all five are set and cheatMode is switched on. At
		// 1 the singular message is used.
		int j = 5;
		for (int k = 0; k < 5; k++) {
			if (optionFlag[k]) {
				int[] arrayOfInt = bonusOffsets;
				int m = 10;
				int n = 83;
				// Options 0 to 3 share row 83 at x = 24 + offset, e.g. option 1 is at 48. Option 4
				// sits at x 42 on row 94.
				drawText(Sprite.screen, 0, m + arrayOfInt[k] + (k == 4 ? 0 : 14), n + (k == 4 ? 11 : 0), stringTable[76 + k], 0);
				j--;
			}
		}
		switch (j) {
			case 0:
				drawText(Sprite.screen, 1, 64, 110, stringTable[111], 2);
				cheatMode = true;
				break;
			case 1:
				drawText(Sprite.screen, 1, 64, 110, stringTable[110], 2);
				break;
			default:
				drawText(Sprite.screen, 1, 64, 110, stringTable[108] + " " + j + " " + stringTable[109], 2);
				break;
		}
	}

	public final void drawHelp() {
		if (!muted) {
			// The page is drawn once into offscreenImage by pointing Sprite.screen there; muted
			// stays true until the next key press, so later frames only copy the cached image.
			Graphics localGraphics = offscreenImage.getGraphics();
			Graphics bufferedGfx = Sprite.screen;
			Sprite.screen = localGraphics;
			int saved = fontSprites[0].frame;
			drawBackground();
			fontSprites[0].frame = 2;
			switch (menuTimer) {
				case 0:
					drawText(Sprite.screen, 1, 64, 40, stringTable[112],
							2);
					wrapText(stringTable[98], 32, 0);
					drawWrappedLines(new String(pageLines[0]), 6, 54, 0, 0);
					wrapText(stringTable[99], 32, 1);
					drawWrappedLines(new String(pageLines[1]), 6, 118, 0, 0);
					break;
				case 1:
					wrapText(stringTable[100], 31, 2);
					drawWrappedLines(new String(pageLines[2]), 6, 44, 0, 0);
					wrapText(stringTable[101], 31, 3);
					drawWrappedLines(new String(pageLines[3]), 6, 105, 0, 0);
					titleShown = true;
					break;
			}
			fontSprites[0].frame = saved;
			// Sprite.screen and the font frame must be restored here, or every later draw would go
			// to the offscreen image.
			Sprite.screen = bufferedGfx;
			muted = true;
		}
		Sprite.screen.drawImage(offscreenImage, 0, 0, 0);
		if (inputFlags != 0) {
			muted = false;
			// Key bit 1048576 turns back a page; any other key goes forward. Leaving page 1
			// forward goes to state 21, leaving page 0 backward goes to state 20.
			if ((inputFlags & 1048576) != 0) {
				menuTimer -= 1;
			} else {
				menuTimer += 1;
			}
			if (menuTimer == 2) {
				menuTimer = 0;
				state = 21;
			} else if (menuTimer == -1) {
				menuTimer = 0;
				state = 20;
			}
			inputFlags = 0;
		}
	}

	public final void loadLevel3() {
		// Every offset below is less than the 29161 passed to loadResource. fileBuffer is cleared
		// only after the last Sprite is built.
		loadResource("/l3", 29161);
		backgroundSprites = new Sprite[5];
		backgroundSprites[0] = new Sprite(0);
		backgroundSprites[1] = new Sprite(6220);
		backgroundSprites[2] = new Sprite(12174);
		backgroundSprites[3] = new Sprite(15990);
		backgroundSprites[4] = new Sprite(20775);
		GameFlags.flagSprite = new Sprite(24891);
		GameFlags.flagEffect = new Effect(GameFlags.flagSprite);
		hudSprite = new Sprite(26409);
		Paddle.reset();
		ballFrames = new Sprite[1];
		ballFrames[0] = new Sprite(28730);
		fileBuffer = null;
	}

	public final void paintState(Graphics g) {
		switch (state) {
			case 29:
				leftSoftKeyText = "";
				bottomMessage = "";
				state = 8;
				frameTick = 0;
				return;
			case 45:
				drawSummary();
				leftSoftKeyText = stringTable[126];
				if (cheatMode)
					bottomMessage = stringTable[132];
				else {
					bottomMessage = "";
				}
				if ((inputFlags & 1048576) != 0) {
					state = 21;
					menuTimer = 0;
				}
				// This test runs after the back-key test, so when both bits are set, state 13 wins
				// over state 21.
				if ((inputFlags & 526352) != 0) {
					if (cheatMode) {
						bonusLevel = 0;
						bonusLevelBase = 5 + bonusLevel;
						bonusMode = true;
						GameFlags.animFlag = false;
						bonusPending = true;
						state = 13;
						cheatMode = true;
					}
				}
				break;
			case 28: {
				leftSoftKeyText = " ";
				levelState.render(g, true);
				drawPanel(g, 12, 45, 104, 43);
				String msg = new String(stringTable[196]);
				int idx = msg.indexOf('*');
				drawText(g, 1, 64, 50, msg.substring(0, idx),
						2);
				drawText(g, 1, 64, 62, msg.substring(
						idx + 1, msg.length()), 2);
				drawText(g, 1, 64, 77, stringTable[25
						+ soundIdForIndex(bonusLevelBase + 1)], 2);
				lastValue = soundIdForIndex(bonusLevelBase + 1);
				frameTimer = lastValue;
				if ((inputFlags & 526352) != 0) {
					playSound(5, 1);
					// This first value is overwritten once bonusLevelBase is incremented. For
					// example, base 2 ends with carWidth 30.
					carWidth = bonusLevelBase * 10;
					bonusMode = false;
					bonusLevelBase++;
					carWidth = bonusLevelBase * 10;
					GameFlags.animFlag = false;
					releaseResources();
					state = 21;
					saveGame();
				}
				break;
			}
			case 27: {
				leftSoftKeyText = "";
				bottomMessage = stringTable[132];
				levelState.render(g, true);
				drawText(g, 0, 127, 152, stringTable[132],
						1);
				// bonusApplied makes the doubling happen only once, even though this case is
				// painted every frame.
				if ((bonusLevelBase == 4) && (!bonusApplied)) {
					cash = (cash * 2);
					bonusApplied = true;
				}
				drawText(g, 1, 64, 64, stringTable[194], 2);
				if ((inputFlags & 526352) != 0) {
					int bit = 2;
					// Base 0 maps to bit 2 and bases 1 to 4 map to bits 4 to 7. Base 1 also sets
					// bit 3.
					switch (bonusLevelBase) {
						case 3:
							bit = 6;
							break;
						case 1:
							bit = 4;
							break;
						case 2:
							bit = 5;
							break;
						case 4:
							bit = 7;
					}
					if (bit == 4) {
						powerupFlags |= 8;
					}
					// The bit is unset only the first time through a base. That visit shows the
					// intro whose menu text is strings 67+2*base and 68+2*base, e.g. 71 and 72 for
					// base 2.
					if ((powerupFlags & 1 << bit) == 0) {
						if (bonusLevelBase < 4) {
							startLevelIntro(2);
							menuItems[0] = stringTable[67
									+ bonusLevelBase * 2];
							menuItems[1] = stringTable[67
									+ bonusLevelBase * 2 + 1];
							maxLevel = 28;
							// Setting the bit makes later visits skip this intro.
							powerupFlags |= (1 << bit);
						} else {
							titleShown = false;
							canContinue = false;
							state = 44;
						}
					} else if ((bonusLevelBase == 3) && (!bonusUnlocked)) {
						state = 21;
						carWidth += 1;
						frameTimer = 6;
					} else if (bonusLevelBase < 4) {
						bonusMode = false;
						GameFlags.animFlag = false;
						startLevel(carWidth + 1);
						state = 5;
						bonusLevelBase += 1;
					} else {
						titleShown = false;
						state = 44;
					}
					saveGame();
				}
			}
		}
	}

	public final void drawMenuBar(Graphics g) {
		// The bubble slides up 10 pixels per call and is clamped at 83. Text is drawn only once it
		// has arrived.
		if (bubbleY > 83) {
			bubbleY -= 10;
			if (bubbleY < 83)
				bubbleY = 83;
		}
		if (bonusLevelBase == 0) {
			// MIDP's setColor(int) ignores the high byte, so these negative values act as plain
			// RGB.
			g.setColor(-7601987);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (bonusLevelBase == 1) {
			g.setColor(-16776985);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (bonusLevelBase == 2) {
			g.setColor(-16207344);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (bonusLevelBase == 3) {
			g.setColor(-3801088);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (bonusLevelBase == 4) {
			g.setColor(-2198272);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		menuSprites[bonusLevelBase].draw(0, bubbleY, 104, 0);
		fontSprites[0].frame = 0;
		if (bubbleY <= 83) {
			wrapText(menuItems[rankPos], 30, 4);
			String local = new String(pageLines[4]);
			int numLines = 0;
			for (int i = 0; i < local.length(); i++) {
				if (local.charAt(i) == '\\')
					numLines++;
			}
			g.setColor(5388717);
			// Each '\\' marks a line break. The height is 10 plus 10 per break, with a minimum of
			// 50, e.g. 6 breaks give 70.
			int horiz = 10 + numLines * 10;
			int vert = horiz < 50 ? 50 : horiz;
			g.fillRoundRect(2, bubbleTop, 123, vert, 20, 20);
			g.setColor(16711925);
			g.drawRoundRect(2, bubbleTop, 123, vert, 20, 20);
			g.setColor(255, 255, 255);
			g.drawRoundRect(3, bubbleTop + 1, 121, vert - 2, 20, 20);
			g.setColor(12977379);
			g.drawRoundRect(4, bubbleTop + 2, 119, vert - 4, 19, 19);
			drawWrappedLines(local, 9, bubbleTop + 8, 0, 0);
		}
		fontSprites[0].frame = 1;
	}

	public final void loadLevel4() {
		loadResource("/l4", 4768);
		level4Sprites = new Sprite[9];
		level4Sprites[0] = new Sprite(3343);
		level4Sprites[1] = new Sprite(4597);
		level4Sprites[2] = new Sprite(1548);
		level4Sprites[3] = new Sprite(2101);
		level4Sprites[4] = new Sprite(2382);
		level4Sprites[5] = new Sprite(2525);
		level4Sprites[6] = new Sprite(3058);
		level4Sprites[7] = new Sprite(2920);
		level4Sprites[8] = new Sprite(0);
		fileBuffer = null;
	}

	public static final void drawMoneyHud() {
		bottomSprite.draw(0, 1, 2, 0);
		fontSprites[1].frame = 1;
		drawText(
				Sprite.screen, 1, 11, 1, "" + coins, 0);
		drawText(Sprite.screen, 1, 64, 1, "$" + cash, 2);
	}

	public static final void initParticles() {
		int idx = 0;
		// 8 layers times 20 rows times 2 values fills all 320 slots of particleCoords.
		for (int layer = 0; layer < 8; layer++) {
			for (int row = 0; row < 20; row++) {
				int delta = row - 10;
				if (delta < 0) {
					delta = -delta;
				}
				int dist = delta * delta;
				// Each value is (row-10)^2 + layer*20 + 0..49, e.g. row 0 of layer 1 gives 100 +
				// 20 + r with r below 50.
				particleCoords[(idx++)] = dist + layer * 20
						+ Math.abs(random.nextInt() % 50);
				particleCoords[(idx++)] = dist + layer * 20
						+ Math.abs(random.nextInt() % 50);
			}
		}
	}

	/**
	 * paramInt1 must not exceed 8, the length of effectPalette. Coordinates are read in the same
	 * pair order initParticles wrote them.
	 */
	public static final void drawParticles(int paramInt1, int paramInt2) {
		int k = 0;
		for (int m = 0; m < paramInt1; m++) {
			graphicsCtx.setColor(effectPalette[m]);
			for (int n = 0; n < 20; n++) {
				// A larger paramInt2 pulls the left edge left and the right edge right by 10 each.
				// A row is skipped when the edges cross.
				int i = particleCoords[(k++)] - paramInt2 * 10;
				int j = 128 - particleCoords[(k++)] + paramInt2 * 10;
				if (i < j) {
					graphicsCtx.drawLine(i, 70 + n, j, 70 + n);
				}
			}
		}
	}

	public static final void drawEffects() {
		if (effectMode == 10) {
			graphicsCtx.setColor(0);
			graphicsCtx.fillRect(0, 0, 128, 160);
		}
		// Mode 10 clears the screen and picks new random coordinates for the following modes.
		if (effectMode == 10) {
			initParticles();
		}
		if ((effectMode >= 11) && (effectMode <= 19)) {
			graphicsCtx.setColor(0);
			graphicsCtx.fillRect(0, 60, 128, 40);
		}
		if ((effectMode >= 11)
				&& (effectMode <= 14)) {
			// Modes 11 to 14 draw 2, 4, 6 and 8 layers with shift 7, 5, 3 and 1. For example, mode
			// 12 gives 4 layers and shift 5.
			int layers = ((effectMode - 10) * 2);
			drawParticles(layers, 9 - layers);
		}
		if ((effectMode >= 15) && (effectMode <= 18)) {
			// Modes 15 to 18 use the same layer count as the shift, from 2 up to 8.
			int layers = ((effectMode - 14) * 2);
			drawParticles(layers,
					layers);
		}
		if (effectMode == 19)
			bgSprite.draw(0, (128 - bgSprite.width()) / 2, (160 - bgSprite.height()) / 2, 0);
	}

	public final void drawLoadingBar(Graphics g,
			int paramInt) {
		g.setColor(16730112);
		g.drawString(
				"nahr\u00e1v\u00e1m...", 64, 139, 17);
		g.setColor(16739121);
		g.drawRect(20, 154, 88, 3);
		g.setColor(16777215);
		// Multiplying before dividing keeps precision, e.g. 50 percent fills 44 of the 88 pixels.
		g.fillRect(21, 155,
				88 * paramInt / 100, 2);
	}

	public final void loadLevel2() {
		loadResource("/l2", 23878);
		Sprite splashSprite = new Sprite(0);
		Graphics savedScreen = Sprite.screen;
		// The splash is drawn into backBuffer by swapping Sprite.screen, which is restored before
		// any other drawing.
		Sprite.screen = backBuffer.getGraphics();
		splashSprite.draw(0, 0, 0, 0);
		Sprite.screen = savedScreen;
		System.gc();
		System.gc();
		background = new Sprite(13656);
		level2Sprite = new Sprite(11906);
		level2Sprites = new Sprite[8];
		level2Sprites[0] = new Sprite(19615);
		level2Sprites[1] = new Sprite(22269);
		level2Sprites[2] = new Sprite(21152);
		level2Sprites[3] = new Sprite(22763);
		level2Sprites[4] = new Sprite(21657);
		level2Sprites[5] = new Sprite(20549);
		level2Sprites[6] = new Sprite(23412);
		level2Sprites[7] = new Sprite(20152);
		fileBuffer = null;
	}

	public final void loadLevel1() {
		loadResource("/l1", 19501);
		titleSprite = new Sprite(0);
		bottomSprite = new Sprite(198);
		borderPainter = new Sprite(279);
		fontSprites = new Sprite[7];
		fontSprites[0] = new Sprite(501);
		fontSprites[1] = new Sprite(2303);
		menuSprites = new Sprite[5];
		menuSprites[0] = new Sprite(4558);
		menuSprites[1] = new Sprite(5964);
		menuSprites[2] = new Sprite(7111);
		menuSprites[3] = new Sprite(8968);
		menuSprites[4] = new Sprite(10309);
		level1Sprites = new Sprite[5];
		level1Sprites[0] = new Sprite(11720);
		level1Sprites[1] = new Sprite(13252);
		level1Sprites[2] = new Sprite(14269);
		level1Sprites[3] = new Sprite(15693);
		level1Sprites[4] = new Sprite(16926);
		finalSprite = new Sprite(18197);
		fileBuffer = null;
	}
}
