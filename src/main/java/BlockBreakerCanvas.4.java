import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/*
 * Game canvas: level setup, level image rendering, text drawing, effects,
 * falling power-ups, string loading, high scores and persistence.
 */
public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
	private static Menu currentScreen;
	public static final short[] levelOffsets = { 0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012,
			5201, 5429, 5550, 5652, 5760 };
	public static boolean playing = true;
	public static boolean bonusUnlocked = false;
	public static String[] labels;
	public static boolean levelFlag = false;
	public static int scrollVelocity = 0;
	public static int fillColor = 0;
	public static int[] palette = { 9700036, 131821, 701718, 13303808, 14907656 };
	public static String[] stringTable;
	public static Sprite hud;
	public static Sprite menuSprite = null;
	public static int[] intValues;
	public static Sprite borderPainter;
	public static Sprite[] backgroundSprites;
	public static boolean hasContinue = false;
	public int menuIndex = 0;
	public static int levelIndex = 0;
	public String selectedText = null;
	public static boolean initFlag = true;
	public static boolean gameStarted2;
	public static boolean canContinue;
	public static boolean ballLaunched;
	public static int flashTimer = 0;
	public static int powerupCount = 0;
	public static boolean cheatMode = false;
	public static Sprite[] fontSprites;
	public static Sprite bottomSprite;
	public static int frameTimer;
	public static Sprite powerupSprite;
	public static Emitter[] emitters;
	public static int fallingCount = 0;
	public static boolean[] flags;
	public static Effect[] bricks;
	public static int effectCount;
	public static boolean[] brickAlive;
	public static boolean[] checkpointSeen;
	public static boolean[] optionFlag;
	public static Sprite boostSprite;
	public static Sprite[] level1Sprites;
	public static int ballX;
	public static int ballY;
	public static Random random = new Random();
	public static int menuTimer;
	public static int animCounter;
	public static GameFlags levelState;
	public static int carWidth;
	public static Paddle engineSound;
	public static Paddle aiPaddle;
	public static int bonusLevel = 0;
	public static int bonusLevelBase = 0;
	public static boolean bonusMode = false;
	public static int animFrame2 = 0;
	public static int animCounter2 = 0;
	public static Ball[] balls;
	public static int ballCount;
	public static int powerupFlags = 0;
	public Effect bonusEffect;
	public int lives;
	public static int coins;
	public static long cash = 100L;
	public static long[] highScores;
	public static int difficulty = 1;
	public static boolean sfxOn = true;
	public static boolean vibrationEnabled = true;
	public static int frameTick;
	public static boolean levelFinished = false;
	public static int carsPassed;
	public static String currentMessage;
	public static boolean isLoading = false;
	public static Image backgroundImage;
	public static long timeLeft = 180000L;
	public static boolean bonusApplied = false;
	public static long lastCoins;
	public static int lastBrick;
	public static int lastLapsShown;
	public static boolean hitWall = false;
	public static boolean bossSpawned = false;
	public static int scoreMultiplier = 1;
	public static boolean musicPlaying = true;
	public static boolean mirrorMode;
	public static boolean drawFlag = true;
	/** Render target for the level background image. */
	public Image offscreenImage = Image.createImage(128, 160);
	public static String messageText;
	public static int messageTimer;
	public static int heldKeys;
	public static int inputFlags;
	public static int dragX;
	public static int dragY;
	public static int state;
	public static int previousState;
	public static boolean paused;

	/**
	 * Release resources from the current level.
	 */
	public final void releaseResources() {
		backgroundImage = null;
		levelState = null;
		aiPaddle = null;

		if (bricks != null) {
			for (int i = 0; i < effectCount; i++) {
				bricks[i] = null;
			}
		}

		effectCount = 0;
		bonusEffect = null;

		hud = null;

		menuSprite = null;
	}

	/** Loads the message at index. */
	public final String loadMessage(int index) {
		// The last 50 strings are the per-level messages, so index must be 0 to 49.
		return currentMessage = stringTable[(stringTable.length - 50) + index];
	}

	public static final void setPaused(boolean isPaused) {
		if (isPaused) {
			previousState = state;
			// State 7 is the pause state, and the state to return to is kept in previousState.
			state = 7;
			menuTimer = 0;
		} else {
			// apply speed
			for (int b = 0; b < ballCount; b++) {
				balls[b].applySpeed();
			}

			// resume
			state = previousState;

			// Resuming into 7 would stay paused, so state 5 is used instead.
			if (previousState == 7) {
				previousState = 5;
			}
		}
	}

	public final void hideNotify() {
		currentScreen.setState(-1);
		saveGame();

		previousState = state;
		paused = true;

		// States 23 and 24 keep their menu timer when hidden.
		if (state != 24 && state != 23) {
			menuTimer = 0;
		}

		if (state != 32) {
			if (previousState == 38) {
				previousState = menuIndex;
			}

			if (previousState == 40) {
				previousState = levelIndex;
			}

			// If the canvas is hidden during state 5, it stays paused. Other states resume at
			// once.
			if (previousState != 5) {
				if (state != 24 && state != 23) {
					menuTimer = 0;
				}

				setPaused(false);
			} else {
				state = 7;
			}
		}

		// Input is cleared so keys held while hidden do not stay pressed.
		heldKeys = 0;
		inputFlags = 0;
		dragX = 0;
		dragY = 0;
	}

	public final void showNotify() {
		paused = false;

		if (state != 24 && state != 23) {
			menuTimer = 0;
		}
	}

	/**
	 * Starts the given level: resets the round state, builds the level image and
	 * creates the paddle and the first ball.
	 */
	public final void startLevel(int carWidth) {
		playing = false;
		drawFlag = true;
		levelFlag = false;
		ballLaunched = false;
		levelFinished = false;
		scrollVelocity = 0;
		mirrorMode = false;

		releaseResources();

		// flashTimer keeps the highest normal level below 50 reached so far, and it is saved at
		// once.
		if (carWidth > flashTimer && carWidth < 50) {
			flashTimer = carWidth;
			saveGame();
		}

		// Levels 50 to 59 start only in bonus mode, while levels 60 to 69 always start.
		if ((carWidth >= 50) && !bonusMode && (carWidth < 60 || carWidth > 70)) {
			return;
		}

		// State 5 is set when the ten-level group changes, or for levels 60 to 69.
		if ((BlockBreakerCanvas.carWidth != -1 && (BlockBreakerCanvas.carWidth / 10) != (carWidth / 10))
				|| (carWidth >= 60 && carWidth < 70)) {
			state = 5;
		}

		// reset
		carsPassed = 0;
		Paddle.sticky = false;
		messageText = null;
		fallingCount = 0;
		ballCount = 0;
		isLoading = false;
		timeLeft = 180000L;
		hitWall = false;
		powerupCount = 0;
		bossSpawned = false;

		Image levelImage;

		// Bonus levels leave the carWidth field unchanged.
		if (carWidth < 50 || (carWidth >= 60 && carWidth < 70)) {
			BlockBreakerCanvas.carWidth = carWidth;
		}

		// prepare level
		if (bonusMode) {
			if (frameTimer == 3) {
				levelImage = renderLevelImage(bonusLevel, false);

				// This reassigns the parameter, not the field, so setLevel receives 55 +
				// bonusLevel.
				carWidth = 55 + bonusLevel;
			} else {
				levelImage = renderLevelImage(carWidth - 50, false);
			}

			animFrame2 = 0;
			animCounter2 = 0;
		} else if (carWidth >= 60 && carWidth < 70) {
			// Levels 60 to 69 use palette 0. Normal levels use one palette per ten levels, so
			// level 23 uses palette 2.
			levelImage = renderLevelImage(0, true);
		} else {
			levelImage = renderLevelImage(carWidth / 10, true);
		}

		// setup
		levelState = new GameFlags();
		levelState.setLevel(carWidth);
		levelState.image = levelImage;
		engineSound = new Paddle();
		// Up to 9 balls are allowed. The first one is held by the paddle.
		balls = new Ball[9];
		bricks = new Effect[60];
		emitters = new Emitter[20];
		balls[ballCount] = new Ball(engineSound.bounds, 32000, screenHeight() / 3, screenHeight());
		engineSound.ball = balls[ballCount++];
		frameTick = 0;
		animCounter = 0;

		if (bonusMode && aiPaddle == null) {
			aiPaddle = new Paddle();
			aiPaddle.style = 4352;
			aiPaddle.addFlag(1);
		}

		// A ballY of -1 means no level bonus is falling.
		ballY = -1;
		lastBrick = lastLapsShown = -1;
		lastCoins = -1L;

		if (carWidth >= 60 && carWidth < 70) {
			boostSprite = level1Sprites[0];
		} else {
			boostSprite = level1Sprites[BlockBreakerCanvas.carWidth / 10];
		}

		// Bonus and special levels show message 0.
		if (carWidth < 50) {
			loadMessage(carWidth);
		} else {
			loadMessage(0);
		}

		playSound(-3, 1);
		dragX = 0;
		inputFlags = 0;
	}

	/** Builds the 128x160 level background image for the given palette. */
	public final Image renderLevelImage(int paletteIndex, boolean showHud) {
		Renderer.fastMode = false;

		if (paletteIndex < 0 || paletteIndex >= 5) {
			paletteIndex = 0;
		}

		Graphics g;
		// Every level draws into the same offscreenImage, so each call overwrites the image
		// returned before. Sprites paint through currentGraphics, which now targets it.
		Sprite.currentGraphics = g = offscreenImage.getGraphics();

		g.setClip(0, 0, 128, 160);
		fillColor = palette[paletteIndex];
		g.setColor(fillColor);
		g.fillRect(0, 0, 128, 160);

		backgroundSprites[paletteIndex].paint(0, 9, 15, 0);
		// Walls around the playfield.
		borderPainter.variant = paletteIndex;

		// 30 side segments 4 pixels apart cover y 15 to 131. The 22 top and bottom segments 5
		// pixels apart cover x 9 to 114.
		for (int y = 0; y < 30; y++) {
			borderPainter.paint(3, 5, 15 + y * 4, 0);
			borderPainter.paint(4, 119, 15 + y * 4, 0);
		}

		for (int x = 0; x < 22; x++) {
			borderPainter.paint(1, 9 + x * 5, 11, 0);
			borderPainter.paint(6, 9 + x * 5, 135, 0);
		}

		// Corners are drawn last, over the segment ends.
		borderPainter.paint(0, 5, 11, 0);
		borderPainter.paint(2, 119, 11, 0);
		borderPainter.paint(5, 5, 135, 0);
		borderPainter.paint(7, 119, 135, 0);

		if (showHud) {
			bottomSprite.variant = 0;
			bottomSprite.paint(0, 1, 2, 0);

			if (!bonusMode) {
				if (GameFlags.demoMode) {
					drawText(g, 1, 64, 149, "N]AHODN]A ]UROVE[N", 2);
				} else {
					// The shown number runs 1 to 10 within the group, so level 23 shows 4.
					drawText(g, 1, 64, 149, "]UROVE[N " + (carWidth % 10 + 1), 2);
				}
			}
		}

		Sprite.endFrame();
		return offscreenImage;
	}

	/** Advances to the next level, entering the bonus level after every tenth one. */
	public final void nextLevel() {
		if (carWidth < 60) {
			// After each level ending in 9 (9, 19, and so on), bonus level 50 + bonusLevelBase
			// runs. Demo mode replays the same level.
			if (!GameFlags.demoMode && ((carWidth + 1) % 10) == 0) {
				bonusMode = true;
				startLevel(50 + bonusLevelBase);
			} else {
				// The % 50 wraps normal levels back to 0.
				startLevel((carWidth + (GameFlags.demoMode ? 0 : 1)) % 50);
			}
		} else {
			startLevel(carWidth + 1);
		}

		saveGame();
		state = 5;
	}

	/**
	 * Draws text with one of the bitmap fonts.
	 * 
	 * @param g
	 *            Graphics to draw on (unused)
	 * @param fontId
	 *            Font index (0-6)
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 * @param text
	 *            Text to draw
	 * @param align
	 *            Alignment (0=left, 1=right, 2=center)
	 * @param color
	 *            Text color (ignored)
	 * @param drawShadow
	 *            Drop shadow flag (ignored)
	 */
	public static final void drawTextColored(Graphics g, int fontId, int x, int y, String text, int align, int color,
			boolean drawShadow) {
		if (fontId >= 7)
			return;

		int anchor;

		switch (align) {
			case 0:
				anchor = Graphics.LEFT;
				break;
			case 1:
				anchor = Graphics.RIGHT;
				break;
			case 2:
				anchor = Graphics.HCENTER;
				break;
			default:
				anchor = Graphics.LEFT;
				break;
		}

		fontSprites[fontId].drawString(Sprite.currentGraphics, text, x, y, anchor);
	}

	/** WRAPPER for standard drawText() calls. */
	public static final void drawText(Graphics g, int fontId, int x, int y, String text, int align) {
		drawTextColored(g, fontId, x, y, text, align, 0xFFFFFF, true);
	}

	/** Adds a new brick effect, if there is room. */
	public static final void addEffect(Effect piece) {
		int pieceX = 0;
		int pieceY = 0;

		// At most 51 effects are kept in the 60-slot array, and further ones are dropped.
		if (effectCount > 50) {
			return;
		}

		piece.added = true;
		bricks[effectCount++] = piece;
	}

	/** Updates all active effects and drops finished ones. */
	public static final void updateEffects() {
		for (int i = 0; i < effectCount; i++) {
			if (bricks[i].finished) {
				effectCount--;

				if (effectCount <= 0) {
					break;
				}

				bricks[i] = bricks[effectCount];
				bricks[effectCount] = null;
				// The last effect was moved into slot i, so step back to update it too. Removal
				// does not keep order.
				i--;

				continue;
			}

			bricks[i].update(0, 0, 0, true, false);
		}
	}

	/** Spawns a falling power-up, or places the level bonus for type 29. */
	public static final void spawnPowerup(int type, int x, int y) {
		if (type == 0 || (type >= 30) || type == 21)
			return;

		// Positions use 8 fractional bits. An x below 3584 becomes 2304 and an x of 27904 or more
		// becomes 27648, so a drop starts between pixels 9 and 108.
		if (x - 1280 < 2304) {
			x = 2304;
		}

		if (x + 2560 >= 30464) {
			x = 27648;
		}

		if (type == 29) {
			ballX = x;
			ballY = y;
		} else {
			Emitter i = new Emitter(powerupSprite);

			// type 20 picks a random power-up
			if (type != 20) {
				// Other types map to kind type - 1, so type 1 gives kind 0.
				i.kind = type - 1;
			} else {
				// This gives kind 1 to 13. Masking first keeps the operand non-negative, since
				// nextInt can be negative.
				i.kind = 1 + ((random.nextInt() & 0xFFF) % 13);
			}

			i.sprite.setFrame(i.kind);
			i.x = x;
			i.y = y;

			emitters[fallingCount++] = i;
			powerupCount++;
		}
	}

	/** Moves the falling level bonus, collects it on paddle contact and draws it. */
	public static final void drawBall(Graphics g) {
		if (ballY > -1) {
			// 1 << 9 is 2 pixels per frame in 8-bit fixed point.
			ballY += (1 << 9);

			// check paddle collision
			if ((engineSound.powerFlags & (1 << 13)) == 0 && ballY < engineSound.getTop()) {
				// 50 / 5 is 10, so the frame is the level's place within its group of ten.
				boostSprite.frame = carWidth % (50 / 5);

				int x = boostSprite.getX();
				int y = boostSprite.getY();

				if (Emitter.collides(ballX, ballY, x, y, engineSound)) {
					playSound(-14, 1);

					if (carWidth < 50) {
						brickAlive[carWidth] = true;
					}

					ballY = -1;
					messageText = currentMessage;
					messageTimer = 50;
					cash += (long) (1500 * scoreMultiplier);
					return;
				}
			} else {
				ballY = -1;
			}
		}

		if (ballY > -1) {
			// render
			boostSprite.frame = carWidth % (50 / 5);

			int y;

			// The bonus is drawn until its screen y reaches 135, the bottom wall row of the level
			// image.
			if ((y = (ballY >> 8) + boostSprite.getY()) < 135) {
				boostSprite.paint(carWidth % (50 / 5), ballX >> 8, ballY >> 8, 0);
				return;
			} else { // out of view
				ballY = -1;
			}
		}
	}

	/** Runs active emitters and removes expired falling powerups. */
	public static final void updatePowerups(boolean advance) {
		for (int i = 0; i < fallingCount; i++) {
			if (emitters[i].isExpired()) {
				fallingCount--;

				if (fallingCount <= 0) {
					break;
				}

				emitters[i] = emitters[fallingCount];
				emitters[fallingCount] = null;
				i--;

				continue;
			}

			// check paddle collision
			if ((engineSound.powerFlags & (1 << 13)) == 0 && emitters[i].hitsPaddle(engineSound)) {
				// The power-up name is announced only while flags[kind] is false. The names start
				// at index 11 of the string table.
				if (!flags[emitters[i].kind]) {
					// announce if this is first collection
					messageText = stringTable[11 + emitters[i].kind];
					messageTimer = 50;
				}

				// bonus points for collection
				cash += (long) (300 * scoreMultiplier);
				powerupCount--;
				boolean powerupUsed = false;

				switch (emitters[i].kind) {
					case 0:
						if (coins < 99) {
							// Coins stop at 99.
							coins++;
						}

						break;
					case 1:
						for (int b = 0; b < ballCount; b++) {
							balls[b].speedOffset += 256;
							balls[b].applySpeed();
						}

						scrollVelocity++;
						powerupUsed = true;
						break;
					case 2:
						for (int b = 0; b < ballCount; b++) {
							balls[b].speedOffset -= 256;
							balls[b].applySpeed();
						}

						scrollVelocity--;

						break;
					case 3:
						// check for existing effect
						if ((engineSound.powerFlags & (1 << 1)) == 0) {
							engineSound.laserOn = true;
						}

						engineSound.addFlag(1 << 1);
						break;
					case 4:
						shrinkPaddle(engineSound);
						powerupUsed = true;
						break;
					case 5:
						if (engineSound.ball != null) {
							engineSound.releaseBall();
						}

						spawnBalls(2, false);
						break;
					case 6:
						growPaddle(engineSound);
						break;
					case 7: {
						for (int b = 0; b < ballCount; b++) {
							balls[b].mode = 0x900;
							balls[b].speedLimit = 0x480;
						}
					}
						break;
					case 8:
						engineSound.addFlag(1 << 4);
						Paddle.sticky = true;
						break;
					case 9:
						isLoading = true;
						break;
					case 10:
						engineSound.addFlag(1 << 14);
						powerupUsed = true;
						break;
					case 11:
						cash += 500;
						break;
					case 12:
						for (int b = 0; b < ballCount; b++) {
							balls[b].mode = 0x901;
							balls[b].speedLimit = 0x480;
						}

						break;
					case 13:
						// check for existing effect
						if ((engineSound.powerFlags & (1 << 3)) == 0) {
							engineSound.magnetOn = true;
						}

						engineSound.addFlag(1 << 3);
						break;
				}

				if (powerupUsed) {
					playSound(-15, 1);
				} else {
					playSound(-9, 1);
				}

				// remove emitter
				if (fallingCount > 0) {
					emitters[i] = emitters[--fallingCount];
					emitters[fallingCount] = null;
					i--;
				}
			} else { // no collision
				// update position
				emitters[i].update(advance);
			}
		}
	}

	/* ================= FILE I/O HELPERS ================= */

	/** Loads all string messages from a file. */
	public static final void loadStrings(String filename) {
		int len;
		int numStrings;
		String newString;
		StringBuffer buffer;

		// Any failure is swallowed, which leaves stringTable unset or partly filled.
		try {
			InputStream file = filename.getClass().getResourceAsStream(filename);

			byte[] data = new byte[2];
			// The layout is a 2-byte count, then for each string a 2-byte length and that many
			// bytes, one char per byte.
			file.read(data);

			numStrings = readShortLE(data);
			stringTable = new String[numStrings];

			for (int i = 0; i < numStrings; i++) {
				data = new byte[2];
				file.read(data);
				len = readShortLEAt(data, 0);

				data = new byte[len];
				file.read(data);

				newString = null;
				buffer = new StringBuffer();

				buffer.setLength(len);

				for (int j = 0; j < len; j++) {
					buffer.setCharAt(j, (char) data[j]);
				}

				newString = buffer.toString();
				stringTable[i] = newString;
				newString = null;
				buffer = null;
			}

			file.close();
		} catch (Exception e) {

		}
	}

	/** Inserts the final cash score into the sorted high-score list. */
	public static final void updateHighScores() {
		// The list holds 10 scores in descending order. A new score enters only by beating the
		// last one, then bubbles up. For example, with [500, 300, 100, 0, ...] a cash of 400 moves
		// up to index 1.
		if (cash > highScores[9]) {
			highScores[9] = cash;
		} else {
			return;
		}

		boolean isSorted = true;
		int i = 9;

		// The loop stops at the first position needing no swap, since the entries above are
		// already in order.
		while (isSorted && i > 0) {
			isSorted = false;

			if (highScores[i - 1] < highScores[i]) {
				long tmp = highScores[i - 1];

				highScores[i - 1] = highScores[i];
				highScores[i] = tmp;

				isSorted = true;
			}

			--i;
		}
	}

	public static final void loadGame() {
		int k = 0;
		byte[] buff = new byte[500];

		try {
			RecordStore rs;

			// A missing store is created empty, which leaves all values at their defaults.
			if ((rs = RecordStore.openRecordStore("BlockBreaker", true)).getNumRecords() > 0) {
				// read record index 1 into buffer at offset 0
				rs.getRecord(1, buff, 0);
				k = 0;

				// A first byte other than 1 is treated as an unknown save and resets everything.
				if (buff[k++] != 1) {
					rs.closeRecordStore();
					// unknown save format: reset to defaults
					resetGame();
					return;
				}

				carWidth = buff[k++];
				difficulty = buff[k++];
				sfxOn = (buff[k++] != 0);
				vibrationEnabled = (buff[k++] != 0);

				for (int i = 0; i < 4; i++) {
					powerupFlags |= (buff[k++] & 0xFF) << (8 * i);
				}

				for (int i = 0; i < 4; i++) {
					cash |= (long) ((buff[k++] & 0xFF) << (8 * i));
				}

				// There are 14 collection flags, one per power-up kind from 0 to 13.
				for (int i = 0; i <= 13; i++) {
					flags[i] = buff[k++] != 0;
				}

				for (int i = 0; i < 10; i++) {
					highScores[i] = 0;
				}

				// high scores are stored low byte first
				for (int i = 0; i < 10; i++) {
					for (int j = 0; j < 4; j++) {
						highScores[i] |= ((long) (buff[k++] & 0xFF)) << (8 * j);
					}
				}

				for (int i = 0; i < 50; i++) {
					brickAlive[i] = buff[k++] != 0;
				}

				hasContinue = buff[k++] != 0;

				for (int i = 0; i < 5; i++) {
					checkpointSeen[i] = buff[k++] != 0;
					optionFlag[i] = buff[k++] != 0;
				}

				cheatMode = buff[k++] != 0;
				gameStarted2 = buff[k++] != 0;
				canContinue = buff[k++] != 0;

				for (int i = 0; i < 4; i++) {
					flashTimer |= (buff[k++] & 0xFF) << (8 * i);
				}

				bonusMode = buff[k++] != 0;
				bonusApplied = buff[k++] != 0;

				for (int i = 0; i < 4; i++) {
					coins |= (buff[k++] & 0xFF) << (8 * i);
				}

				for (int i = 0; i < 4; i++) {
					bonusLevelBase |= (buff[k++] & 0xFF) << (8 * i);
				}

				playing = (buff[k++] == 1);
				bonusUnlocked = (buff[k] == 1);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

		}
	}

	public static final void saveGame() {
		int k = 0;
		long l = cash;
		int i = powerupFlags;
		int j = flashTimer;

		byte[] buff = new byte[500];

		// save format marker, checked by loadGame()
		buff[k++] = 1;

		try {
			RecordStore rs;

			rs = RecordStore.openRecordStore("BlockBreaker", true);
			// Field order and widths here must match loadGame byte for byte. The full record is
			// 147 bytes, well inside the 500-byte buffer.
			buff[k++] = (byte) carWidth;
			buff[k++] = (byte) difficulty;
			buff[k++] = (byte) (sfxOn ? 1 : 0);
			buff[k++] = (byte) (vibrationEnabled ? 1 : 0);

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (i & 0xFF);
				i >>= 8;
			}

			// Only the low 32 bits of cash are written, as four bytes low first, so higher bits do
			// not survive a save.
			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (l & 0xFF);
				l >>= 8;
			}

			for (int n = 0; n <= 13; n++) {
				buff[k++] = (byte) (flags[n] ? 1 : 0);
			}

			for (int n = 0; n < 10; n++) {
				long v = highScores[n];

				for (int m = 0; m < 4; m++) {
					buff[k++] = (byte) (v & 0xFF);
					v >>= 8;
				}
			}

			for (int n = 0; n < 50; n++) {
				buff[k++] = (byte) (brickAlive[n] ? 1 : 0);
			}

			buff[k++] = (byte) (hasContinue ? 1 : 0);

			for (int n = 0; n < 5; n++) {
				buff[k++] = (byte) (checkpointSeen[n] ? 1 : 0);
				buff[k++] = (byte) (optionFlag[n] ? 1 : 0);
			}

			buff[k++] = (byte) (cheatMode ? 1 : 0);
			buff[k++] = (byte) (gameStarted2 ? 1 : 0);
			buff[k++] = (byte) (canContinue ? 1 : 0);

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (j & 0xFF);
				j >>= 8;
			}

			buff[k++] = (byte) (bonusMode ? 1 : 0);
			buff[k++] = (byte) (bonusApplied ? 1 : 0);

			i = coins;

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (i & 0xFF);
				i >>= 8;
			}

			long m1 = bonusLevelBase;

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (m1 & 0xFF);
				m1 >>= 8;
			}

			buff[k++] = (byte) (playing ? 1 : 0);
			buff[k++] = (byte) (bonusUnlocked ? 1 : 0);

			// The save always lives in record 1. The first save adds it and later saves overwrite
			// it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buff, 0, k);
			} else {
				int save = 1;
				rs.setRecord(save, buff, 0, k);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

}
