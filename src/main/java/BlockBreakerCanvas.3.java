import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas. Positions are kept in 1/256 px, so shifting right by 8 gives screen pixels on
 * the 128×160 display. 16384 is the horizontal centre.
 */
public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
	private static SoundManager soundManager;
	public static final short[] levelOffsets = { 0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012,
			5201, 5429, 5550, 5652, 5760 };
	public static boolean noSaveGame = true;
	public static boolean bonusUnlocked = false;
	public static int outroType = 0;
	public static int menuItemCount;
	public static String[] mainMenuItems;
	public static String[] modeNames;
	public static String[] pauseMenuItems;
	public static String[] optionNames;
	public static int lastSpeedLevel = 0;
	public static int respawnSpeed = 0;
	public static int respawnOffset = 0;
	public static boolean speedReset = false;
	public static boolean speedChanged = false;
	public static long launchTime = 0L;
	public static int comboCount = 0;
	public static int fillColor = 0;
	/**
	 * Indexed by world id when drawing the world info screen.
	 */
	public static int[] palette = { 9700036, 131821, 701718, 13303808, 14907656 };
	/**
	 * Paddle pixel widths, indexed by paddle.sizeIndex. Index 2 (31 px) is restored after a lost
	 * life.
	 */
	public static int[] paddleWidths = { 19, 22, 31, 35, 39 };
	public static String[] stringTable;
	public static Sprite[] bonusSprites;
	public static Sprite bossBody;
	public static Sprite bossShadow = null;
	public static int bossX;
	public static int bossY;
	public static int bossRadius;
	public static int bossDirX = 1;
	public static int bossPhase;
	public static int bossTimer;
	public static boolean bossDrawn;
	public static boolean bossHit;
	public static boolean bossActive = false;
	public static int bossFrame;
	public static Sprite slotMachine = null;
	public static Sprite slotArm = null;
	public static Sprite slotTop = null;
	public static Sprite slotHandle = null;
	public static Sprite slotBase = null;
	public static Sprite slotReel = null;
	public static int slotFrame;
	public static int spinStep;
	public static int[] reels;
	public Image backBuffer = Image.createImage(128, 160);
	public static Sprite markerSprite;
	public static Sprite[] extraSprites;
	public Sprite cursorSprite;
	public static int shopCursorRow = 0;
	public static boolean hasContinue = false;
	public int messageReturnState = 0;
	public static int confirmReturnState = 0;
	public int confirmResult = -1;
	public String messageText = null;
	public static long blinkTimer = 0L;
	public static boolean confirmYes = true;
	public static int shopWorld = 0;
	public static int shopIndex = 0;
	public static String[] buttonLabels;
	public static boolean hasSeenIntro;
	public static boolean showEndFlag;
	public static boolean storyForced;
	public static int maxLevelReached = 0;
	public static String[] challengeTexts;
	public static int challengeIndex;
	public static int challengeReward;
	public static int challengeMisses = 0;
	public static boolean cheatFlag = false;
	public static Sprite logoSprite;
	public static Sprite[] fonts;
	public static Sprite lifeSprite;
	public static int levelSelectTick;
	public static int selectedWorld;
	public static Sprite bannerSprite;
	public static Actor[] actors;
	public static int fallingItems = 0;
	public static boolean[] unlockFlags;
	public static Sprite[] effectSprites;
	public static Effect[] effects;
	public static int effectCount;
	public static Sprite catcherSprite;
	public static boolean[] collectedItems;
	public static boolean[] partialStoryShown;
	public static boolean[] worldStoryShown;
	public static Sprite trophySprite;
	public static Sprite[] trophySprites;
	public static int menuOffset;
	public static int activeBonus;
	public static Random random = new Random();
	public static int challengeRoll = 0;
	public static int speedUpTimer;
	public static int selection;
	public static int stateTicks;
	public static GameFlags level;
	public static int currentLevel;
	public static boolean bonusHintShown = false;
	public static Paddle paddle;
	public static Paddle opponent;
	/**
	 * These three tables are indexed by difficulty 0..4.
	 */
	public static int[] opponentSpeeds = { 768, 768, 768, 768, 1024 };
	public static int[] opponentDelays = { 8, 7, 7, 6, 6 };
	public static int[] opponentAimOffsets = { 512, 768, 1024, 1280, 1536 };
	public static int difficulty = 0;
	public static boolean extraBonusMode = false;
	public static int opponentDelay = 0;
	public static int world = 0;
	public static boolean aimLeft = true;
	public static boolean bonusMode = false;
	public static int bonusPrize = 0;
	public static boolean bonusChain = false;
	public static int bonusCounter = 0;
	public static int hitCount = 0;
	public static Ball[] balls;
	public static int ballCount;
	public static int unlockedWorlds = 0;
	public static boolean lastHitByPlayer;
	public Effect catcherEffect;
	public int catcherX = 0;
	public int catcherY = 0;
	public int catcherPhase;
	public int horizontalDir = 0;
	public int verticalDir = 0;
	public static int lives;
	public static long cash = 100L;
	public static boolean exitLeft;
	public static long[] highScores;
	public static boolean soundOn = true;
	public static boolean vibrationOn = true;
	public static Graphics loadingGraphics;
	public static boolean challengeOffered = false;
	public static boolean challengeActive = false;
	public static int introStep;
	public static int storyReturnState = 5;
	public static boolean levelEndHandled = false;
	public static boolean ballsFrozen = false;
	public static String[] storyPages = new String[3];
	public static int storyPage;
	public static int storyPageCount;
	public static long launchCount = 0L;
	public static int storiesShown;
	public static int scrollInterval;
	public static String trophyName;
	public static boolean barrierActive = false;
	public static Image backgroundImage;
	public static Sprite[] menuSprites;
	public static boolean hudDirty = true;
	public static boolean running = false;
	/**
	 * Time limit in milliseconds. 180000 is three minutes.
	 */
	public static long timeLeft = 180000L;
	public static long stateTimer;
	public static Sprite[] worldIcons = null;
	public static String leftSoftKeyText = "";
	public static String rightSoftKeyText = "";
	public static int bossStage;
	public static boolean hudRedraw = false;
	public static int frameCount = 0;
	public static int unlockCheatStep = 0;
	public static int livesCheatStep = 0;
	public static int cheatMessageTimer = 0;
	public static int livesPerDeath = 1;
	public static String cheatName = "";
	public static boolean lifeLost = false;
	public static boolean forceHudRedraw = false;
	public static int respawnMode = 1;
	public static int introScroll = 0;
	public static int introPage = 0;
	public int specialColumn;
	public int targetColumn;
	public static boolean screenInitialized = false;
	public static int splashTicks = -1;
	public static boolean ballsEnabled = true;
	public static boolean rowPending;
	public static String[] textCache = new String[20];

	/**
	 * Draws and advances one frame of the current state. It first caps cash at 99,999,999 and
	 * lives at 99.
	 */
	public final void renderFrame(Graphics graphics) {
		// The frame counter wraps at 255.
		frameCount = frameCount + 1 & 0xff;
		if (cash > 99999999L) {
			cash = 99999999L;
		}
		if (lives > 99) {
			lives = 99;
		}
		System.currentTimeMillis();
		// Cached text and images are dropped on every state change. The next state rebuilds them.
		if (state != lastState) {
			lastState = state;
			for (int i = 0; i < 20; i++) {
				textCache[i] = null;
				imageCache[i] = null;
			}
			System.gc();
			System.gc();
		}
		stateSwitch: switch (state) {
		case 5: { // gameplay
			if (!InputState.specialKeyPressed && (keysHeld & 0x40000) != 0) {
				InputState.specialKeyPressed = true;
				keysHeld &= ~0x40000;
			}
			// Every 129 frames each free ball gains 64 in dx, a quarter pixel per frame. This is
			// skipped in bonus world 1.
			if ((world != 1 || !bonusMode) && ++speedUpTimer > 128) {
				for (int i = 0; i < ballCount; i++) {
					if (paddle != null && balls[i] != paddle.heldBall) {
						balls[i].dx += 64;
					}
				}
				speedUpTimer = 0;
			}
			// Ball speeds are recomputed on a speed level change or a reset/change flag. Held and
			// caught balls keep theirs.
			if (lastSpeedLevel != GameFlags.speedLevel || speedReset || speedChanged) {
				lastSpeedLevel = GameFlags.speedLevel;
				if (GameFlags.speedLevel > GameFlags.maxSpeedLevel) {
					GameFlags.maxSpeedLevel = GameFlags.speedLevel;
				}
				for (int i = 0; i < ballCount; i++) {
					if (balls[i] != paddle.heldBall && !balls[i].caught && balls[i] != null) {
						balls[i].speed = ballSpeed();
					}
				}
			}
			stateTicks++;
			if (introStep == 0) {
				if (world > 4 && !extraBonusMode) {
					world = 4;
				}
				leftSoftKeyText = "";
				if (!bonusMode) {
					rightSoftKeyText = stringTable[132];
				} else {
					rightSoftKeyText = "";
				}
			}
			if (!hudRedraw) {
				hudRedraw = timeChanged();
			}
			level.draw(graphics, introStep == 0 || hudRedraw);
			if (barrierActive) {
				// The barrier colour phase changes every 2 frames and cycles through 4 rows. The
				// five lines at y 130..134 use columns 0..4.
				int phase = frameCount >> 1 & 3;
				for (int offset = -2; offset <= 2; offset++) {
					graphics.setColor(barrierColors[phase][offset + 2]);
					graphics.drawLine(9, 132 + offset, 118, 132 + offset);
				}
			}
			// The first level of each world below 60 (0, 10, 20, …) opens with two story pages
			// from stringTable[52 + world*2]. This happens once, while storiesShown is 0.
			if (currentLevel < 60 && !bonusMode && currentLevel % 10 == 0 && storiesShown < 1) {
				beginStory(2);
				storyActive = true;
				storyPages[0] = stringTable[52 + world * 2];
				storyPages[1] = stringTable[52 + world * 2 + 1];
				state = 33;
			}
			// scrollInterval must be nonzero whenever GameFlags.autoScroll is set, since it is
			// used as a modulus.
			if (GameFlags.autoScroll && stateTicks % scrollInterval == 0 && running) {
				level.advance(17);
			}
			if (GameFlags.animating) {
				level.animate();
			}
			if (statusText != null && statusTimer != 0 || Paddle.messageActive) {
				if (statusText == null || statusTimer == 0) {
					statusText = stringTable[184];
				}
				statusTimer--;
			}
			if (introStep == 0 && !storyActive) {
				rightSoftKeyText = "";
				fonts[0].variant = 0;
				if (bonusMode) {
					if (world > 4) {
						rightSoftKeyText = stringTable[132];
						bonusPrize = (difficulty + 1) * 10000;
						challengeActive = false;
						drawPanel(graphics, 25, 40, 78, 48);
						drawText(graphics, 1, 64, 45, stringTable[217], 2, 0, false);
						fonts[0].variant = 1;
						drawText(graphics, 0, 64, 70,
								new StringBuffer().append(stringTable[218]).append("$").append(bonusPrize).toString(), 2, 1,
								false);
						if (keysPressed != 0) {
							introStep++;
							challengeOffered = false;
						}
					} else {
						introStep++;
					}
				} else {
					drawHud(graphics, false);
					if (!challengeOffered) {
						challengeActive = false;
						drawPanel(graphics, 15, 40, 98, 48);
						fonts[1].variant = 1;
						drawText(graphics, 1, 64, 45, stringTable[GameFlags.practiceMode ? 242 : 25 + worldBit(world)], 2,
								2, false);
						fonts[0].variant = 1;
						if (!GameFlags.practiceMode) {
							drawText(graphics, 1, 64, 57, new StringBuffer().append(stringTable[35]).append(" ")
									.append(currentLevel % 10 + 1).toString(), 2, 3, false);
						}
						drawText(graphics, 1, 64, 70, new StringBuffer().append(stringTable[97]).append(cash).toString(), 2,
								4, false);
						if (keysPressed != 0) {
							if (!bonusMode) {
								// The challenge is offered with a chance of 1 in 3. Math.abs keeps
								// the remainder in 0..2.
								challengeRoll = Math.abs(random.nextInt() % 3);
								if (challengeRoll == 1) {
									challengeOffered = true;
									challengeActive = true;
									if (challengeTexts == null) {
										challengeTexts = new String[3];
										challengeTexts[0] = stringTable[186];
										challengeTexts[1] = stringTable[187];
										challengeTexts[2] = stringTable[188];
									}
									challengeIndex = Math.abs(random.nextInt() % 3);
								} else {
									introStep++;
								}
							} else {
								introStep++;
							}
						}
					} else {
						drawPanel(graphics, 20, 35, 88, 58);
						fonts[0].variant = 1;
						fonts[1].variant = 1;
						drawText(graphics, 1, 64, 38, stringTable[189], 2, 5, false);
						// Example reward for level 12 in world 1: 500 + 100 × (12 + 10) = 2700.
						challengeReward = 500 + 100 * (currentLevel + world * 10);
						String text;
						int starIndex;
						// The text is split at '*' into two lines. The "!" appended here is cut
						// off again by length() - 1. Without a '*', starIndex is -1 and the second
						// line shows the whole text.
						if ((starIndex = (text = new StringBuffer().append(challengeTexts[challengeIndex]).append("!")
								.toString()).indexOf("*")) != -1) {
							drawText(graphics, 0, 64, 52, text.substring(0, starIndex), 2, 6, false);
						}
						drawText(graphics, 0, 64, 62, text.substring(starIndex + 1, text.length() - 1), 2, 7, false);
						drawText(graphics, 1, 64, 73, stringTable[190], 2, 8, false);
						drawText(graphics, 1, 64, 83, new StringBuffer().append("$").append(challengeReward).toString(), 2,
								9, false);
						if (keysPressed != 0) {
							introStep++;
							challengeOffered = false;
						}
					}
				}
				if (introStep > 0) {
					drawArrow(graphics, 118, 153, 2, 0);
					break;
				}
				fonts[0].variant = 0;
				drawText(graphics, 0, 127, 152, stringTable[132], 1, 12, false);
				break;
			}
			if (introStep == 1) {
				leftSoftKeyText = "";
				rightSoftKeyText = "";
				fonts[0].variant = 0;
				drawText(graphics, 0, 64, 102, stringTable[36], 2, 13, false);
				drawArrow(graphics, 118, 153, 2, 0);
				running = false;
				if ((keysPressed & 0x810) != 0) {
					launchCount += 1L;
					running = true;
					introStep++;
				}
			}
			if (hudRedraw || forceHudRedraw) {
				drawHud(graphics, false);
				hudRedraw = false;
			}
			if (running) {
				hudDirty = true;
			}
			if (GameFlags.targetOffset != GameFlags.currentOffset) {
				level.scrollToTarget();
			}
			if ((paddle.mode & 0x2000) == 0) {
				// The paddle moves only when exactly one of the two direction groups is held.
				// Holding both cancels out.
				if ((((keysHeld & 0x404) != 0 ? 1 : 0) ^ ((keysHeld & 0x1008) != 0 ? 1 : 0)) != 0) {
					if ((keysHeld & 0x404) != 0) {
						paddle.move(false);
					}
					if ((keysHeld & 0x1008) != 0) {
						paddle.move(true);
					}
				}
				if ((keysPressed & 0x810) != 0) {
					// launchTime records only the first launch of a life. It is cleared again when
					// a life is lost.
					if (launchTime == 0L) {
						launchTime = System.currentTimeMillis();
					}
					running = true;
					Paddle.launched = true;
					paddle.launch();
					if (paddle.heldBall != null) {
						lastHitByPlayer = true;
						paddle.release();
					}
				}
			} else if (paddle.timer == 0) {
				if ((paddle.mode & 0x2000) != 0) {
					// The replacement ball starts held at 64 px, 120 px, with a third of the
					// normal speed sideways.
					balls[ballCount] = new Ball(16384, 30720, ballSpeed() / 3, ballSpeed());
					paddle.heldBall = balls[ballCount++];
				}
				paddle.mode = 1;
				paddle.pendingMode = 1;
				paddle.x = 16384;
			}
			selection = paddle.velocity;
			paddle.update();
			updateItems(true);
			drawItems(graphics);
			updateEffects();
			level.update();
			level.tick();
			if (!ballsFrozen && ballsEnabled) {
				for (int i = 0; i < ballCount; i++) {
					if (balls[i] != paddle.heldBall) {
						balls[i].move();
						level.collide(balls[i]);
						// belowPaddle sticks once the ball's bottom edge comes within 512 (2 px)
						// of the paddle top. The side-hit branch below checks it to reverse dx
						// only once.
						balls[i].belowPaddle |= balls[i].y + balls[i].radius > paddle.y - 512;
						if (balls[i].hits(paddle)) {
							aimLeft = !aimLeft;
							opponentDelay = opponentDelays[difficulty];
							// If the ball was already below the paddle top on its previous step,
							// the contact is a side hit. dx is reversed instead of bouncing.
							if (balls[i].y - balls[i].lastStep > paddle.y - 512) {
								if (!balls[i].belowPaddle && balls[i].dy > 0) {
									balls[i].belowPaddle = true;
									balls[i].dx = -balls[i].dx;
								}
							} else if ((paddle.mode & 2) != 0 && paddle.heldBall == null && (keyLatch & 0x800) == 0) {
								paddle.heldBall = balls[i];
								balls[i].dx = balls[i].x - paddle.x;
								balls[i].dy = 0;
							} else {
								balls[i].belowPaddle = false;
								// The horizontal result scales with twice the ball's distance from
								// the paddle centre times speed, divided by paddle.width.
								// selection holds the paddle velocity from before update(),
								// halved, and is passed along as well.
								if (balls[i].bounce((balls[i].x - paddle.x) * 2 * balls[i].speed / paddle.width,
										selection >> 1, true)) {
									paddle.hit = true;
									if (i == 0) {
										lastHitByPlayer = true;
									}
									paddle.bounceOffset = -3;
									paddle.bounceDir = 1;
								}
							}
						}
						if (balls[i] != null) {
							balls[i].draw(graphics);
						}
						// The barrier line sits at y 132 px, which is 33792 in 1/256 px. The first
						// ball to reach it is reflected and uses up the barrier.
						if (barrierActive && balls[i].y + balls[i].radius > 33792) {
							barrierActive = false;
							balls[i].dy = -balls[i].dy;
							balls[i].y = 33792 - balls[i].radius;
						}
						// A ball counts as lost once its top edge passes y 128 px (32768).
						if (balls[i].y - balls[i].radius > 32768) {
							if (bonusMode && i == 0) {
								for (int other = 1; other < ballCount; other++) {
									balls[other] = null;
								}
								ballCount = 0;
								bonusCounter++;
								return;
							}
							// Lost balls are removed by moving the last live ball into slot i and
							// clearing the last slot. i-- makes the loop look at the moved ball in
							// the same frame. Without the decrement that ball would skip a frame.
							// The $1000 charge only applies when the last ball goes and bricks
							// remain, and cash never drops below 0.
							if (--ballCount <= 0) {
								if (GameFlags.bricksLeft > 0) {
									cash -= 1000L;
								}
								if (cash < 0L) {
									cash = 0L;
								}
								break;
							}
							balls[i] = balls[ballCount];
							balls[ballCount] = null;
							i--;
						}
					} else if (balls[i].caught) {
						balls[i].draw(graphics);
					} else {
						// keep the held ball within the paddle
						int minX = paddle.x - (paddleWidths[paddle.sizeIndex] / 2 << 8);
						int maxX = paddle.x + (paddleWidths[paddle.sizeIndex] / 2 << 8);
						if (minX > balls[i].x) {
							balls[i].x = minX;
						}
						if (maxX < balls[i].x) {
							balls[i].x = maxX;
						}
						balls[i].draw(graphics);
					}
				}
			}
			ballsEnabled = true;
			bonusLogic: {
				if (bonusMode) {
					if (currentLevel == 49 && !bonusHintShown && !extraBonusMode) {
						bonusHintShown = true;
						beginStory(1);
						storyPages[0] = stringTable[75];
						state = 33;
						storyReturnState = 5;
					}
					switch (world) {
					case 0: {
						if (catcherSprite == null) {
							catcherSprite = bonusSprites[8];
						}
						if (catcherEffect == null) {
							catcherEffect = new Effect(catcherSprite);
							catcherEffect.setState(0);
							catcherX = 3072;
							catcherY = 5120;
							horizontalDir = 0;
							verticalDir = 0;
							catcherPhase = 0;
						}
						if (catcherPhase != 3) {
							catcherEffect.setPosition(catcherX + 2304, catcherY + 3840 + 256);
							catcherEffect.render(0, 0, 0, true, false);
						}
						// The catcher works on the brick grid: 2560 (10 px) per column and 1280 (5
						// px) per row. The +2304 and +3840 offsets match the playfield origin used
						// for brick effects in the outro.
						int column = catcherX / 2560;
						int row = catcherY / 1280;
						switch (catcherPhase) {
						case 0:
							if ((keysPressed & 0x810) != 0) {
								catcherPhase = 4;
							}
							break;
						case 1:
							catcherEffect.setState(1);
							if (stateTicks >= 10) {
								if (column - 1 >= 0) {
									level.cells[column - 1][row - 4] = 1;
								} else {
									catcherX += 1024;
								}
								GameFlags.dirty = true;
								catcherPhase = 4;
							}
							break;
						case 2:
							catcherEffect.sprite.variant = 1 - catcherEffect.sprite.variant;
							if (stateTicks >= 20) {
								catcherPhase = 4;
								catcherEffect.sprite.variant = 0;
							}
							break;
						case 3:
							if (stateTicks == 4) {
								spawnExplosion(0, catcherX + 2304, catcherY + 3840);
								break;
							}
							if (stateTicks == 6) {
								spawnExplosion(1, catcherX + 2304, catcherY + 3840);
								break;
							}
							if (stateTicks == 8) {
								spawnExplosion(2, catcherX + 2304, catcherY + 3840);
								break;
							}
							if (stateTicks == 10) {
								spawnExplosion(3, catcherX + 2304, catcherY + 3840);
								break;
							}
							if (stateTicks >= 10) {
								playSound(1, 1);
								selection = 0;
								if (!bonusChain) {
									cash += 0L;
								}
								catcherSprite = null;
								catcherEffect = null;
								clearEffects();
								catcherEffect = null;
								catcherSprite = null;
								stateTimer = 0L;
								outroType = 1;
								state = 50;
							}
							break;
						case 4: {
							if (bonusCounter > 0) {
								playSound(-4, 1);
								selection = 0;
								state = 29;
								return;
							}
							catcherEffect.setState(0);
							if (horizontalDir == 0) {
								catcherX += 512;
							} else if (horizontalDir == 1) {
								catcherX -= 512;
							} else if (verticalDir == 0) {
								catcherY += 512;
							} else if (verticalDir == 1) {
								catcherY -= 512;
							}
							if (horizontalDir == 2 && verticalDir == 1 && catcherY == row * 1280) {
								horizontalDir = column == 1 ? 0 : 1;
							}
							if (horizontalDir == 0 && column >= 9) {
								horizontalDir = 2;
							}
							if (horizontalDir == 1 && column < 1) {
								column++;
								catcherX += 1024;
								horizontalDir = 2;
							}
							if (horizontalDir == 2 && verticalDir == 0 && row != catcherY / 1280) {
								horizontalDir = column == 1 ? 0 : 1;
							}
							if (verticalDir == 0 && row + 1 >= 20) {
								verticalDir = 1;
							}
							if (horizontalDir < 2 && verticalDir == 1 && row == 4) {
								verticalDir = 0;
							}
							byte cell;
							if ((cell = level.getCell(column, row)) == 0) {
								catcherPhase = 1;
								stateTicks = 0;
							}
							if (ballCount == 0) {
								paddle.setMode(8192);
							}
							break;
						}
						default:
							break;
						}
						// Ten ball hits on the catcher's box win the round. Earlier hits only stun
						// it (phase 2), and no hits count while it is stunned or exploding.
						if (level.hitsRect(balls[0], catcherX - 3456, catcherY - 7168, 6912, 7168) && catcherPhase != 2
								&& catcherPhase != 3) {
							hitCount++;
							if (hitCount >= 10) {
								catcherPhase = 3;
								startVictory();
								spawnExplosion(0, catcherX + 2304, catcherY + 3840);
							} else {
								catcherPhase = 2;
							}
							stateTicks = 2;
						}
						stateTicks++;
						break bonusLogic;
					}
					case 1:
						Sprite.graphics = graphics;
						if (bossBody == null) {
							bossBody = bonusSprites[0];
							hudRedraw = true;
							bossActive = true;
							bossX = 10240;
							bossY = 10240;
							bossRadius = 7680;
							bossDirX = 1;
							bossPhase = -1;
							verticalDir = 1;
							hitCount = 0;
							bossStage = 1;
							bossHit = false;
						}
						if (bossShadow == null) {
							bossShadow = bonusSprites[1];
						}
						if (bossDrawn) {
							// The shadow drops 2 px on even ticks, which gives the boss a bob.
							int shadowY = (bossY >> 8) + 23;
							if ((bossTimer & 1) == 0) {
								shadowY += 2;
							}
							bossShadow.drawFrame(0, bossX >> 8, shadowY, 0);
							// bossFrame 0 and 1 both use variant 0. Frames 2 and 3 map to variants
							// 1 and 2.
							bossBody.variant = bossFrame < 2 ? 0 : bossFrame - 1;
							bossBody.drawFrame(0, bossX >> 8, bossY >> 8, 0);
						} else {
							bossDrawn = true;
						}
						bossTimer++;
						switch (bossPhase) {
						case -1:
							hitCount = 0;
							if ((keysPressed & 0x810) != 0) {
								bossPhase = 0;
							}
							break bonusLogic;
						case 0:
							if ((bossTimer & 1) == 0) {
								bossFrame = 0;
							} else {
								bossFrame = 1;
							}
							bossShadow.variant = 0;
							bossX += 128 * bossDirX;
							bossY += 256 * verticalDir;
							// The boss patrols x 40..98 px (10240..25088).
							if (bossDirX == 1 && bossX >= 25088) {
								bossDirX = -1;
							} else if (bossDirX == -1 && bossX <= 10240) {
								bossDirX = 1;
							}
							if (bossY <= 12800) {
								verticalDir = -verticalDir;
							}
							if (ballCount == 0) {
								paddle.setMode(8192);
								bossTimer = 0;
								bossPhase = 3;
								clearBoss();
								selection = 0;
								state = 29;
							}
							if (balls[0] != paddle.heldBall) {
								if (inRange(bossX, bossY, balls[0].x + 768, balls[0].y + 768, bossRadius)) {
									if (!balls[0].caught) {
										bossFrame = 2;
										bossShadow.variant = 1;
										balls[0].dx = 0;
										balls[0].dy = 0;
										balls[0].caught = true;
										bossTimer = 0;
										hitCount++;
										bossHit = true;
										if (hitCount >= 10) {
											paddle.heldBall = balls[0];
											bossPhase = 2;
											balls[0].caught = false;
											startVictory();
											spawnExplosion(0, bossX, bossY);
											ballsEnabled = false;
										} else {
											bossPhase = 1;
										}
									}
								} else if (inRange(bossX, bossY, balls[0].x + 768, balls[0].y + 768, bossRadius)) {
									if (!balls[0].caught) {
										balls[0].dx = 0;
										balls[0].dy = 0;
										balls[0].caught = true;
										bossTimer = 0;
										bossHit = false;
										bossPhase = 1;
									}
								} else {
									balls[0].caught = false;
								}
							}
							break bonusLogic;
						case 1:
							if (bossTimer == 1) {
								// Each shot direction has the same speed. 1086 is about 1535
								// divided by the square root of 2, so the diagonal shots (±1086,
								// 1086) move as fast as the straight one (0, 1535).
								switch ((int) Math.abs(random.nextLong() % 3L)) {
								case 0:
									balls[0].x = bossX - 4608;
									balls[0].y = bossY + 3072;
									bossShotDx = -1086;
									bossShotDy = 1086;
									break;
								case 1:
									balls[0].x = bossX - 256;
									balls[0].y = bossY + 4608;
									bossShotDx = 0;
									bossShotDy = 1535;
									break;
								case 2:
									balls[0].x = bossX + 3584;
									balls[0].y = bossY + 3072;
									bossShotDx = 1086;
									bossShotDy = 1086;
									break;
								default:
									break;
								}
							}
							// The charge colour fades from red toward white over ticks 2..9, with
							// green and blue rising by 25 per tick.
							if (bossTimer >= 2 && bossTimer < 10) {
								graphics.setColor(255, bossTimer * 25, bossTimer * 25);
								graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 20, 8, 4);
								for (int step = 0; step < 3; step++) {
									graphics.drawLine((bossX >> 8) - 19 + step - 2, (bossY >> 8) + 15 - step,
											(bossX >> 8) - 14 + step - 2, (bossY >> 8) + 19 - step);
									graphics.drawLine((bossX >> 8) - 19 + step - 2, (bossY >> 8) + 15 - step - 1,
											(bossX >> 8) - 14 + step - 2, (bossY >> 8) + 19 - step - 1);
									graphics.drawLine((bossX >> 8) + 17 - step + 4, (bossY >> 8) + 15 - step,
											(bossX >> 8) + 13 - step + 4, (bossY >> 8) + 19 - step);
									graphics.drawLine((bossX >> 8) + 17 - step + 4, (bossY >> 8) + 15 - step - 1,
											(bossX >> 8) + 13 - step + 4, (bossY >> 8) + 19 - step - 1);
								}
							}
							if (bossTimer >= 10 && bossTimer < 20) {
								if (bossHit) {
									bossFrame = 3;
									bossShadow.variant = 0;
								}
								graphics.setColor((bossTimer - 10) * 25, 255, (bossTimer - 10) * 25);
								// Beams are clipped to the playfield, 110×120 px starting at (9,
								// 15). The full screen clip is restored right after.
								graphics.setClip(9, 15, 110, 120);
								drawBeam(graphics, -18, 11, -112, 105, 1);
								graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
								drawBeam(graphics, 18, 12, 112, 106, -1);
								graphics.setClip(0, 0, 128, 160);
							}
							if (bossTimer >= 20 && bossTimer < 30) {
								graphics.setColor(bossTimer % 2 == 0 ? 16777215 : 16711680);
								graphics.setClip(9, 15, 110, 120);
								drawBeam(graphics, -18, 11, -112, 105, 1);
								graphics.fillRect((bossX >> 8) - 4, (bossY >> 8) + 41 - 23, 8, 120);
								drawBeam(graphics, 18, 12, 112, 106, -1);
								graphics.setClip(0, 0, 128, 160);
								shakeScreen();
							}
							// After 40 ticks the ball held by the boss is fired with the chosen
							// direction.
							if (bossTimer >= 40) {
								balls[0].dx = bossShotDx;
								balls[0].dy = bossShotDy;
								bossPhase = 0;
							}
							balls[0].draw(graphics);
							break bonusLogic;
						case 2:
							ballsEnabled = false;
							bossDrawn = false;
							if (bossTimer == 3) {
								spawnExplosion(0, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 3) {
								spawnExplosion(1, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 5) {
								spawnExplosion(2, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 7) {
								spawnExplosion(3, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer >= 5) {
								clearBoss();
								clearEffects();
								outroType = 1;
								stateTimer = 0L;
								state = 50;
							}
							break bonusLogic;
						case 3:
							if (bossTimer == 5) {
								clearBoss();
								selection = 0;
								state = 29;
								introStep = 0;
							}
							break bonusLogic;
						default:
							break bonusLogic;
						}
					case 2:
						if (introStep <= 2) {
							bonusCounter = 120;
						}
						if (!rowPending) {
							// A new row is due every bonusCounter ticks, and always at tick 2.
							// bonusCounter starts at 120 and drops by 3 per inserted row (120,
							// 117, 114, …), so rows arrive faster. It must stay nonzero because it
							// is used as a modulus.
							rowPending = (stateTicks + 2) % bonusCounter == 0 && running || stateTicks == 2;
						}
						// A due row is held back until ball 0 is below y 26500, about 103 px.
						if (rowPending && balls[0].y > 26500) {
							hitCount++;
							rowPending = false;
							bonusCounter -= 3;
							// shift all rows one down
							for (int row = GameFlags.rows - 1; row > 0; row--) {
								for (int column = 0; column < GameFlags.columns; column++) {
									level.cells[column][row] = level.cells[column][row - 1];
									level.cellData[column][row] = level.cellData[column][row - 1];
								}
							}
							GameFlags.dirty = true;
							GameFlags.rowShift++;
							if (hitCount < 20) {
								for (int column = 0; column < GameFlags.columns; column++) {
									level.cells[column][0] = 4;
									level.cellData[column][0] = 0;
								}
								int previousColumn = this.specialColumn;
								this.specialColumn = (int) Math.abs(random.nextLong() % GameFlags.columns);
								if (hitCount % 4 == 0) {
									level.cells[this.specialColumn][0] = 9;
									level.cellData[this.specialColumn][0] = 4;
								}
								targetColumn = this.specialColumn;
								// This keeps drawing until targetColumn differs from the new
								// special column and is at least 2 columns away from the previous
								// one. It needs GameFlags.columns large enough for such a column
								// to exist.
								while (targetColumn == this.specialColumn || Math.abs(targetColumn - previousColumn) < 2) {
									targetColumn = (int) Math.abs(random.nextLong() % GameFlags.columns);
								}
								level.cells[targetColumn][0] = 24;
							} else {
								for (int column = 0; column < GameFlags.columns; column++) {
									level.cells[column][0] = 0;
									level.cellData[column][0] = 0;
								}
							}
							GameFlags.dirty = true;
						}
						// The round is lost when no ball is left or when the bottom-left cell
						// becomes filled. Either way it costs $10000, with cash floored at 0.
						if (ballCount == 0 || level.cells[0][GameFlags.rows - 1] != 0) {
							paddle.setMode(8192);
							playSound(-4, 1);
							selection = 0;
							state = 8;
							cash -= 10000L;
							if (cash < 0L) {
								cash = 0L;
							}
						}
						if (hitCount >= 20 && GameFlags.bricksLeft == 0 && fallingItems == 0 && activeBonus == -1) {
							playSound(1, 1);
							cash += 0L;
							selection = 0;
							stateTimer = 0L;
							outroType = 1;
							state = 50;
						}
						break bonusLogic;
					case 3:
						if (slotMachine == null) {
							slotMachine = bonusSprites[2];
							hitCount = 0;
							bossStage = 1;
							hudRedraw = true;
							bossActive = true;
							bossX = 7680;
							bossY = 12800;
							bossPhase = -1;
							bossDirX = 1;
							bossFrame = 0;
							slotFrame = 0;
							spinStep = 0;
							reels = new int[3];
							int[] firstReel = reels;
							int[] secondReel = reels;
							reels[2] = 2;
							secondReel[1] = 2;
							firstReel[0] = 2;
						}
						if (slotArm == null) {
							slotArm = bonusSprites[3];
						}
						if (slotTop == null) {
							slotTop = bonusSprites[4];
						}
						if (slotHandle == null) {
							slotHandle = bonusSprites[5];
						}
						if (slotBase == null) {
							slotBase = bonusSprites[6];
						}
						if (slotReel == null) {
							slotReel = bonusSprites[7];
						}
						if (bossPhase < 3) {
							slotMachine.variant = 0;
							slotMachine.drawFrame(0, bossX >> 8, bossY >> 8, 0);
							slotArm.drawFrame(slotFrame, bossX >> 8, (bossY >> 8) - 15 + 3, 0);
							slotTop.drawFrame(slotFrame, bossX >> 8, (bossY >> 8) - 26 + 6, 0);
							slotBase.drawFrame(slotFrame, bossX >> 8, (bossY >> 8) - 2 - 2, 0);
							slotHandle.drawFrame(spinStep / 2, (bossX >> 8) + 24 - 6, (bossY >> 8) - 5 + 2, 0);
							slotReel.drawFrame(reels[0], (bossX >> 8) - 8, (bossY >> 8) + 2, 0);
							slotReel.drawFrame(reels[1], (bossX >> 8) - 1, (bossY >> 8) + 2, 0);
							slotReel.drawFrame(reels[2], (bossX >> 8) + 6, (bossY >> 8) + 2, 0);
						}
						bossTimer++;
						switch (bossPhase) {
						case -1:
							if ((keysPressed & 0x810) != 0) {
								bossPhase = 0;
							}
							break;
						case 0:
							if (bossTimer % 4 < 2) {
								slotFrame = 0;
							} else {
								slotFrame = 1;
							}
							bossX += 256 * bossDirX;
							if (bossDirX == 1 && bossX >= 25088) {
								bossDirX = -1;
								break;
							}
							if (bossDirX == -1 && bossX <= 10240) {
								bossDirX = 1;
							}
							break;
						case 1:
							if (bossTimer % 3 == 0) {
								spinStep++;
							}
							if (spinStep > 2 && spinStep < 8) {
								for (int reel = 0; reel < 3; reel++) {
									// Reels 0, 1 and 2 step by 1, 2 and 3 faces modulo 4, so they
									// visibly spin at different rates during spinStep 3..7.
									reels[reel] = (reels[reel] + reel + 1) % 4;
								}
								break;
							}
							if (spinStep == 8) {
								int roll;
								// roll is 0..99. The shares are 0–9 for 10%, 10–24 for 15%, and
								// 25–49, 50–74 and 75–99 for 25% each. The reel faces are set to
								// match each prize.
								if ((roll = Math.abs(random.nextInt() % 100)) < 10) {
									reels[0] = 2;
									reels[1] = 0;
									reels[2] = 2;
									awardPrize(7);
								} else if (roll < 25) {
									reels[0] = 2;
									reels[1] = 2;
									reels[2] = 2;
									awardPrize(9);
								} else if (roll < 50) {
									reels[0] = 0;
									reels[1] = 0;
									reels[2] = 0;
									awardPrize(11);
								} else if (roll < 75) {
									reels[0] = 0;
									reels[1] = 0;
									reels[2] = 2;
									awardPrize(5);
								} else {
									reels[0] = 0;
									reels[1] = 2;
									reels[2] = 0;
									awardPrize(2);
								}
								spinStep = 0;
								bossPhase = 0;
							}
							break;
						case 2:
							if (bossTimer == 1) {
								awardPrize(12);
							}
							if (bossTimer % 4 < 2) {
								bossFrame = 0;
							} else {
								bossFrame = 1;
							}
							if (bossTimer > 20) {
								bossFrame = 0;
								bossPhase = 0;
							}
							break;
						case 3:
							if (bossTimer == 3) {
								spawnExplosion(0, bossX, bossY);
								break;
							}
							if (bossTimer == 4) {
								spawnExplosion(1, bossX, bossY);
								break;
							}
							if (bossTimer == 5) {
								spawnExplosion(2, bossX, bossY);
								break;
							}
							if (bossTimer == 6) {
								spawnExplosion(3, bossX, bossY);
								break;
							}
							if (bossTimer > 5) {
								playSound(1, 1);
								selection = 0;
								clearBoss();
								clearEffects();
								if (!bonusChain) {
									cash += 0L;
								}
								outroType = 1;
								stateTimer = 0L;
								state = 50;
							}
							break;
						default:
							break;
						}
						// The hit box is 33×46 px around the slot machine's drawn position.
						if (level.hitsRect(balls[0], bossX - 4224 - 2304, bossY - 5888 - 3840, 8448, 11776)) {
							if ((paddle.mode & 0x10) != 0 && Paddle.ammo != 0 && bossPhase != 2) {
								if (hitCount >= 10) {
									bossPhase = 3;
									bossTimer = 0;
									startVictory();
									spawnExplosion(0, bossX, bossY);
								} else {
									bossTimer = 0;
									bossPhase = 2;
								}
							} else {
								bossPhase = 1;
							}
							hitCount++;
							if (hitCount >= 10) {
								bossPhase = 3;
								bossTimer = 0;
								startVictory();
								spawnExplosion(0, bossX, bossY);
							}
						}
						if (ballCount == 0) {
							selection = 0;
							introStep = 0;
							clearBoss();
							state = 29;
						}
						break bonusLogic;
					case 4:
						// Difficulty rises with points scored in this round, capped at 4.
						if (hitCount > bonusCounter) {
							difficulty = 2;
							if (hitCount > 0 && hitCount < 3) {
								difficulty = 3;
							}
							if (hitCount > 2) {
								difficulty = 4;
							}
							if (difficulty > 4) {
								difficulty = 4;
							}
						}
						if (introStep == 1) {
							difficulty = 3;
						}
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						break;
					default:
						break bonusLogic;
					}
					if (opponent != null) {
						if (opponent.timer == 0 && opponent.mode == 8192) {
							balls[ballCount] = new Ball(16384, 30720, ballSpeed() / 3, ballSpeed());
							paddle.heldBall = balls[ballCount++];
							Paddle opponentPaddle = opponent;
							opponent.pendingMode = 1;
							opponentPaddle.mode = 1;
							opponent.x = 16384;
						}
						opponent.update();
						if (opponentDelay <= 0) {
							if (opponent.mode != 8192) {
								int target;
								// The opponent aims at a point opponentAimOffsets[difficulty] to
								// one side of the ball. The side flips on every player hit (see
								// aimLeft). It only moves when it is more than 512 (2 px) off,
								// which stops it jittering around the target.
								if ((target = aimLeft ? opponent.x - opponentAimOffsets[difficulty]
										: opponent.x + opponentAimOffsets[difficulty]) - balls[0].x > 512) {
									opponent.x += -opponentSpeeds[difficulty];
									opponent.velocity = -1;
								} else if (target - balls[0].x < -512) {
									opponent.x += opponentSpeeds[difficulty];
									opponent.velocity = 1;
								}
								// The opponent is kept inside x 2048..30976, which is 8..121 px
								// measured at its edges.
								if (opponent.x - opponent.width / 2 < 2048) {
									opponent.x = opponent.width / 2 + 2304 - 256;
									opponent.velocity = 0;
								}
								if (opponent.x + opponent.width / 2 > 30976) {
									opponent.x = 30464 - opponent.width / 2 + 512;
									opponent.velocity = 0;
								}
							}
						} else {
							opponentDelay--;
						}
						opponent.draw(graphics, true);
						if (ballCount > 0 && balls[0].dy < 0 && balls[0].hits(opponent)
								&& balls[0].bounce((balls[0].x - opponent.x) * 2 * balls[0].speed / paddle.width,
										selection >> 1, false)) {
							lastHitByPlayer = false;
							opponent.hit = true;
							opponent.bounceOffset = 3;
							opponent.bounceDir = -1;
						}
					}
					// A ball passing above y 4352 (17 px) scores a point against the opponent. All
					// balls are dropped and the frame ends at once, so the code below never sees
					// ballCount 0 from this event.
					if (ballCount > 0 && balls[0].y - balls[0].radius < 4352) {
						for (int i = 1; i < ballCount; i++) {
							balls[i] = null;
						}
						ballCount = 0;
						hitCount++;
						opponent.setMode(8192);
						running = false;
						return;
					}
					if (ballCount == 0) {
						if (opponent.pendingMode == 8192) {
							paddle.x = 16384;
						} else {
							running = false;
							paddle.setMode(8192);
						}
					}
					// Five points end the round. In a chain the next world starts directly up to
					// world 9, and after that outroType 2 closes the chain. The prize is only paid
					// in chain mode.
					if (hitCount >= 5) {
						playSound(1, 1);
						selection = 0;
						if (!bonusChain) {
							stateTimer = 0L;
							outroType = 1;
							state = 50;
						} else {
							if (world < 9) {
								world++;
								difficulty++;
								startLevel(50 + world);
								state = 5;
							} else {
								outroType = 2;
								stateTimer = 0L;
								state = 50;
							}
							cash += (long) bonusPrize;
						}
					} else if (bonusCounter >= 5) {
						playSound(-4, 1);
						selection = 0;
						state = 29;
					}
				}
			}
			paddle.draw(graphics, false);
			if (GameFlags.bricksLeft == 0 && fallingItems == 0 && activeBonus == -1 && !bonusMode
					&& GameFlags.exitDelay < 0) {
				// Level digits 2, 4, 6 and 8 each show one story page when cleared. Digit 4 uses
				// stringTable[62 + world], the others use 248 + world*3 + 0/1/2.
				if (currentLevel % 10 == 4 && storiesShown < 1) {
					beginStory(1);
					storyPages[0] = stringTable[62 + world];
					state = 33;
				} else if (currentLevel % 10 == 2 && storiesShown < 1) {
					beginStory(1);
					storyPages[0] = stringTable[248 + world * 3];
					state = 33;
				} else if (currentLevel % 10 == 6 && storiesShown < 1) {
					beginStory(1);
					storyPages[0] = stringTable[248 + world * 3 + 1];
					state = 33;
				} else if (currentLevel % 10 == 8 && storiesShown < 1) {
					beginStory(1);
					storyPages[0] = stringTable[248 + world * 3 + 2];
					state = 33;
				} else if (currentLevel < 50 && !levelEndHandled) {
					ballsFrozen = true;
					levelEndHandled = true;
					if (!bonusMode && collectedItems[currentLevel] && storiesShown < 2) {
						boolean worldComplete = true;
						// A world counts as complete only when all 10 of its collectedItems are
						// set. World 4 gets a message box instead of story pages.
						for (int i = 0; i < 10; i++) {
							worldComplete &= collectedItems[i + world * 10];
						}
						storyForced = true;
						if (worldComplete) {
							if (!worldStoryShown[world]) {
								if (world != 4) {
									beginStory(2);
									storyPages[0] = stringTable[86 + world * 2];
									storyPages[1] = stringTable[86 + world * 2 + 1];
									state = 33;
									storyForced = true;
									worldStoryShown[world] = true;
									saveGame();
								} else {
									messageText = stringTable[86 + world * 2];
									messageReturnState = 5;
									state = 38;
									worldStoryShown[world] = true;
								}
							}
						} else if (!partialStoryShown[world]) {
							beginStory(1);
							storyPages[0] = stringTable[81 + world];
							state = 33;
							storyForced = true;
							partialStoryShown[world] = true;
							saveGame();
						}
					}
				} else {
					levelEndHandled = false;
					stateTimer = 0L;
					playSound(1, 1);
					if (!lifeLost) {
						cash += 2000L;
					}
					outroType = 0;
					state = 50;
					// A paddle right of 88 px (22528) leaves the screen to the right in the outro,
					// otherwise to the left.
					if (paddle.x > 22528) {
						exitLeft = false;
					} else {
						exitLeft = true;
					}
					for (int i = 0; i < 4; i++) {
						Paddle.effectKind[i] = -1;
						Paddle.effectTarget[i] = -1;
					}
					stateTimer = 0L;
					drawText(graphics, 0, 64, 153, stringTable[184], 2, 14, false);
					leftSoftKeyText = " ";
					rightSoftKeyText = " ";
				}
			}
			// Losing the last ball while the paddle is not in respawn mode (0x2000) costs a life,
			// unless no bricks remain. The paddle is also reset to size 2 and catch and bit-8
			// modes are cleared.
			if (ballCount == 0 && (paddle.pendingMode & 0x2000) == 0) {
				playSound(-4, 1);
				fallingItems = 0;
				activeBonus = -1;
				if (!bonusMode) {
					if (GameFlags.bricksLeft != 0) {
						lives -= livesPerDeath;
						comboCount = 0;
						respawnSpeed = ballSpeed();
						speedReset = true;
						respawnOffset = 832;
						launchTime = 0L;
					}
					statusText = null;
					Paddle.messageActive = false;
					paddle.sizeIndex = 2;
					forceHudRedraw = false;
					respawnMode = 1;
					lifeLost = true;
					for (int i = 0; i < 4; i++) {
						Paddle.effectKind[i] = -1;
						Paddle.effectTarget[i] = -1;
					}
					paddle.mode &= ~2;
					paddle.mode &= ~8;
					paddle.pendingMode &= ~2;
					paddle.pendingMode &= ~8;
					paddle.setMode(8192);
					state = 51;
					running = false;
				}
			}
			if ((keysPressed & 0x80000) != 0) {
				setPaused(true);
			}
			if ((keysPressed & 0x1000) != 0) {
			}
			break;
		}
		case 7: { // pause menu
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = stringTable[131];
			confirmResult = -1;
			level.draw(graphics, true);
			drawHud(graphics, false);
			for (int i = 0; i < balls.length; i++) {
				if (balls[i] != null) {
					balls[i].draw(graphics);
				}
			}
			paddle.draw(graphics, false);
			stateTicks++;
			String suffix = "";
			if (selection == 1) {
				suffix = soundOn ? stringTable[182] : stringTable[183];
			}
			if (selection == 2) {
				suffix = vibrationOn ? stringTable[182] : stringTable[183];
			}
			fonts[1].variant = 1;
			drawText(graphics, 1, 64, 100, new StringBuffer().append(pauseMenuItems[selection]).append(suffix).toString(),
					2, 0, false);
			int arrowShift;
			if (stateTicks % 4 < 2) {
				arrowShift = 3;
			} else {
				arrowShift = 0;
			}
			drawArrow(graphics, 19 + arrowShift - 6, 100, 3, 16711935);
			drawArrow(graphics, 109 - arrowShift, 100, 4, 16711935);
			if (handleMenuKeys(5)) {
				if ((keysPressed & 0x100000) != 0) {
					selection = 0;
				}
				switch (selection) {
				case 0:
					setPaused(false);
					drawHud(graphics, false);
					break;
				case 1:
					soundOn = !soundOn;
					soundManager.play(-1);
					break;
				case 3:
					state = 20;
					selection = 0;
					break;
				case 4:
					if (confirmResult == -1) {
						confirmYes = false;
						leftSoftKeyText = "";
						state = 40;
						confirmReturnState = 7;
					}
					break;
				default:
					break;
				}
				playSound(-2, 1);
			}
			if ((keysPressed & 0x100000) != 0) {
				setPaused(false);
			}
			break;
		}
		case 8: // game over
		case 60: {
			System.currentTimeMillis();
			level.draw(graphics, true);
			System.currentTimeMillis();
			rightSoftKeyText = stringTable[131];
			System.currentTimeMillis();
			drawPanel(graphics, 20, 35, 88, 58);
			System.currentTimeMillis();
			fonts[0].variant = 1;
			fonts[1].variant = 1;
			// The penalty is min(200000, cash), and 0 in bonus mode. It is taken off only long
			// enough for drawHud to show the balance after the penalty, then added back two lines
			// later. It is charged for real only when the player confirms. For example, with cash
			// 150000 the HUD shows 0 and the message shows $150000.
			long penalty;
			if (!bonusMode) {
				penalty = 200000L;
				if (200000L > cash) {
					penalty = cash;
				}
			} else {
				penalty = 0L;
			}
			cash -= penalty;
			System.currentTimeMillis();
			drawHud(graphics, false);
			System.currentTimeMillis();
			cash += penalty;
			if (state == 8) {
				drawText(graphics, 1, 64, 42, stringTable[37], 2, 0, false);
				if (penalty != 0L) {
					drawText(graphics, 0, 64, 54,
							new StringBuffer().append(stringTable[173]).append(" $").append(penalty).toString(), 2, 1, false);
				}
				drawText(graphics, 1, 64, 62, stringTable[38], 2, 2, false);
			}
			if (selection == 0) {
				drawText(graphics, 1, 44, 77, stringTable[39], 0, 3, false);
			} else {
				drawText(graphics, 0, 44, 79, stringTable[39], 0, 4, false);
			}
			if (selection == 1) {
				drawText(graphics, 1, 84, 77, stringTable[40], 1, 5, false);
			} else {
				drawText(graphics, 0, 84, 79, stringTable[40], 1, 6, false);
			}
			saveGame();
			if ((keysPressed & 0x404) != 0) {
				if (selection == 1) {
					selection = 0;
				} else {
					selection = 1;
				}
			}
			if ((keysPressed & 0x1008) != 0) {
				if (selection == 1) {
					selection = 0;
				} else {
					selection = 1;
				}
			}
			if ((keysPressed & 0x80810) != 0) {
				// The penalty is charged here, once, on confirm. Both choices pay it, and
				// restarting also refills lives to 10 outside bonus mode.
				cash -= penalty;
				if (!bonusMode) {
					lives = 10;
				}
				if (selection == 1) {
					state = 20;
					catcherSprite = null;
					clearBoss();
					// Cheat that sets livesPerDeath to 0 is the reason the later life loss
					// subtracts livesPerDeath instead of 1.
					clearEffects();
				} else {
					if (bonusMode) {
						startLevel(50 + world);
					} else {
						startLevel(currentLevel);
					}
					state = 5;
				}
				saveGame();
			}
			break;
		}
		case 10:
			Sprite.graphics = graphics;
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 160);
			initDisplay();
			loadResource("/l0", 1719);
			logoSprite = new Sprite(0);
			loadingBuffer = null;
			state = 36;
			lives = 10;
		// Case 10 falls through into case 36 so the splash is drawn on the same frame as the
		// one-time setup.
		case 36:
			splashTicks++;
			loadingGraphics = graphics;
			drawSplash();
			if (splashTicks > 48) {
				state = 1001;
			}
			break;
		case 12:
			break;
		case 13: // loading a level
			leftSoftKeyText = " ";
			rightSoftKeyText = " ";
			try {
				switch (selection) {
				// Level loading is spread over six frames, one step each, with the loading bar
				// redrawn each time.
				case 0:
					drawLoadingBar(graphics, 5);
					selection++;
					break stateSwitch;
				case 1:
					effects = null;
					drawLoadingBar(graphics, 20);
					selection++;
					break stateSwitch;
				case 2:
					drawLoadingBar(graphics, 40);
					selection++;
					break stateSwitch;
				case 3:
					effectSprites[0].frame = 0;
					drawLoadingBar(graphics, 60);
					selection++;
					break stateSwitch;
				case 4:
					drawLoadingBar(graphics, 80);
					selection++;
					break stateSwitch;
				case 5:
					drawLoadingBar(graphics, 100);
					if (bonusMode) {
						startLevel(50 + world);
					} else {
						startLevel(currentLevel);
					}
					previousState = 13;
					state = 5;
					Sprite.resetAll();
					selection = 0;
					break stateSwitch;
				default:
					break stateSwitch;
				}
			} catch (Exception e) {
				// If a step throws, the loader steps back one so that step is retried on a later
				// frame.
				if (selection > 0) {
					selection--;
				}
				break;
			}
		case 14: { // level results
			level.draw(graphics, true);
			drawHud(graphics, false);
			fonts[0].variant = 0;
			if (collectedItems[currentLevel] && !GameFlags.practiceMode) {
				trophySprite.frame = currentLevel % 10;
			}
			// Leftover time is turned into cash between 3 s and 7 s after entering the results.
			// Each frame moves 10000 ms into $100, and the final part under 10 s pays $10 per
			// whole second. For example, 23500 ms pays $100, then $100, then 3 s for $30.
			if (System.currentTimeMillis() - stateTimer > 3000L && System.currentTimeMillis() - stateTimer <= 7000L) {
				int elapsed;
				if ((elapsed = (int) (System.currentTimeMillis() - stateTimer)) > 0) {
					// convert remaining time into cash in steps
					if (timeLeft - 10000 >= 0L) {
						timeLeft -= (long) 10000;
						cash += 100L;
					} else {
						int seconds = (int) (timeLeft / 1000L);
						cash += (long) (10 * seconds);
						timeLeft = 0L;
					}
				} else {
					timeLeft = 0L;
				}
			} else if (System.currentTimeMillis() - stateTimer > 7000L) {
				// After 7 s any remainder is paid in one step, in whole 10 s blocks only. 9999 ms
				// or less pays nothing here.
				cash += timeLeft / 10000L * 100L;
				timeLeft = 0L;
			}
			int panelHeight;
			if (collectedItems[currentLevel]) {
				panelHeight = 108;
			} else {
				panelHeight = 77;
			}
			drawPanel(graphics, 13, 15, 102, panelHeight);
			fonts[0].variant = 1;
			fonts[1].variant = 1;
			drawText(graphics, 1, 64, 19, stringTable[121], 2, 0, false);
			if (!lifeLost) {
				drawText(graphics, 0, 64, 42, stringTable[123], 2, 1, false);
			}
			if (challengeReward == 0 && challengeActive) {
				drawText(graphics, 1, 64, 66, stringTable[119], 2, 2, false);
			}
			if (currentLevel <= 50) {
				if (collectedItems[currentLevel] && !GameFlags.practiceMode) {
					drawText(graphics, 1, 64, 78, stringTable[124], 2, 3, false);
					drawText(graphics, 0, 64, 91, trophyName, 2, 4, false);
					Sprite.graphics = graphics;
					trophySprite.drawFrame(currentLevel % 10, 59, 101, 0);
				} else if (!GameFlags.practiceMode) {
					drawText(graphics, 1, 64, 78, stringTable[125], 2, 5, false);
				}
			}
			drawHud(graphics, true);
			if ((keysPressed & 0x80800) != 0) {
				// Skipping pays the same $10 per second as the stepwise tally. With the full
				// 180000 ms that is $1800.
				int seconds = (int) (timeLeft / 1000L);
				cash += (long) (10 * seconds);
				timeLeft = 0L;
				leaveResults(graphics);
			}
			break;
		}
		case 20: { // main menu
			confirmResult = -1;
			if (keysPressed != 0) {
				// Each cheat is a four-key sequence. Any other key starts it over, and the two
				// sequences are tracked independently.
				if ((keysPressed & 0x20000) != 0 && unlockCheatStep == 0) {
					unlockCheatStep++;
				} else if ((keysPressed & 0x40000) != 0 && unlockCheatStep == 1) {
					unlockCheatStep++;
				} else if ((keysPressed & 0x80) != 0 && unlockCheatStep == 2) {
					unlockCheatStep++;
				} else if ((keysPressed & 0x200) != 0 && unlockCheatStep == 3) {
					unlockCheatStep++;
				} else {
					unlockCheatStep = 0;
				}
				if ((keysPressed & 0x20000) != 0 && livesCheatStep == 0) {
					livesCheatStep++;
				} else if ((keysPressed & 0x40000) != 0 && livesCheatStep == 1) {
					livesCheatStep++;
				} else if ((keysPressed & 0x2000) != 0 && livesCheatStep == 2) {
					livesCheatStep++;
				} else if ((keysPressed & 0x8000) != 0 && livesCheatStep == 3) {
					livesCheatStep++;
				} else {
					livesCheatStep = 0;
				}
				if (unlockCheatStep == 4) {
					unlockedWorlds = 255;
					for (int i = 0; i < 50; i++) {
						collectedItems[i] = true;
					}
					cheatMessageTimer = 25;
					cheatFlag = false;
					cheatName = stringTable[129];
				}
				if (livesCheatStep == 4) {
					livesPerDeath = 0;
					cheatMessageTimer = 25;
					cheatName = stringTable[130];
				}
			}
			leftSoftKeyText = "";
			rightSoftKeyText = stringTable[131];
			Sprite.graphics = graphics;
			graphics.drawImage(backBuffer, 0, 0, 0);
			drawArrow(graphics, 84, 84, 1, 16711935);
			drawArrow(graphics, 84, 130, 2, 16711935);
			if (noSaveGame) {
				mainMenuItems[1] = stringTable[1];
			} else {
				mainMenuItems[1] = stringTable[2];
			}
			for (int offset = -1; offset < 2; offset++) {
				// Adding menuItemCount keeps the index non-negative when selection + offset is -1.
				int index = (selection + offset + menuItemCount) % menuItemCount;
				if (offset == 0) {
					fonts[1].variant = 1;
				} else {
					fonts[1].variant = 0;
				}
				drawText(graphics, 1, 88, 103 + offset * 12 + 2, mainMenuItems[index], 2, offset + 1, false);
			}
			if (cheatMessageTimer > 0) {
				drawText(graphics, 1, 64, 80, new StringBuffer().append("Cheat activated: ").append(cheatName).toString(),
						2, 3, false);
				cheatMessageTimer--;
			}
			if (handleMenuKeys(menuItemCount)) {
				if ((keysPressed & 0x100000) != 0) {
					selection = 0;
				} else {
					cheatMessageTimer = 0;
					if (selection == 1 && noSaveGame) {
						selection = 0;
					}
					switch (selection) {
					case 0:
						selection = 0;
						levelSelectTick = -1;
						if (!hasSeenIntro) {
							introScroll = 100;
							introPage = 1;
							screenInitialized = false;
							state = 34;
							hasSeenIntro = true;
							saveGame();
						} else {
							state = 21;
						}
						timeLeft = 180000L;
						respawnMode = 1;
						break;
					case 1:
						startNewGame();
						break;
					case 2:
						selection = 0;
						state = 47;
						break;
					case 3:
						backgroundImage = renderBackground(5, false);
						state = 23;
						break;
					case 4:
						backgroundImage = renderBackground(5, false);
						state = 24;
						selection = 0;
						break;
					case 5:
						screenInitialized = false;
						state = 43;
						break;
					case 6:
						if (confirmResult == -1) {
							confirmYes = false;
							state = 40;
							confirmReturnState = 20;
						}
						break;
					case 7:
						state = 62;
						break;
					default:
						break;
					}
				}
				keysPressed = 0;
			}
			break;
		}
		case 21: { // world select
			fonts[1].variant = 1;
			fonts[0].variant = 1;
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = stringTable[131];
			levelSelectTick++;
			if (selectedWorld < 0) {
				selectedWorld = 7;
			} else if (selectedWorld > 7) {
				selectedWorld = 0;
			}
			drawWorldSelect(graphics, levelSelectTick);
			graphics.setColor(-16777216);
			drawWorldInfo(graphics);
			if ((keysPressed & 0x80810) != 0) {
				// Each tab has one bit in unlockedWorlds. A locked tab ignores the confirm key.
				if ((unlockedWorlds & 1 << selectedWorld) != 0) {
					if (selectedWorld == 1) {
						trophySprite = trophySprites[0];
						this.cursorSprite = menuSprites[7];
						state = 37;
						backgroundImage = renderBackground(5, false);
						break;
					}
					if (selectedWorld == 7) {
						selection = 0;
						GameFlags.practiceMode = true;
						GameFlags.columnOffset = 0;
						GameFlags.rowOffset = 0;
						bonusMode = false;
						bonusChain = false;
						state = 13;
						break;
					}
					if (selectedWorld == 3) {
						releaseImages();
						backgroundImage = renderBackground(5, false);
						state = 45;
						extraBonusMode = true;
						break;
					}
					playSound(5, 1);
					int worldId;
					int firstLevel = (worldId = worldForTab(selectedWorld)) * 10;
					backgroundImage = null;
					extraBonusMode = false;
					bonusChain = false;
					bonusMode = false;
					GameFlags.practiceMode = false;
					state = 49;
					// The first entry to the world starting at level 40 costs $1,000,000 and
					// raises maxLevelReached to 40. Without the money, a message is shown and the
					// player stays on the selector.
					if (firstLevel == 40 && maxLevelReached < 40) {
						if (cash < 1000000L) {
							messageText = stringTable[247];
							messageReturnState = 21;
							state = 38;
							break;
						}
						cash -= 1000000L;
						messageText = new StringBuffer().append(stringTable[173]).append(" $1000000").toString();
						messageReturnState = 49;
						state = 38;
						maxLevelReached = 40;
						bonusUnlocked = true;
					}
				}
				break;
			}
			if ((keysPressed & 0x4405) != 0) {
				playSound(-2, 1);
				selectedWorld--;
			}
			if ((keysPressed & 0x110a) != 0) {
				playSound(-2, 1);
				selectedWorld++;
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 20;
			}
			break;
		}
		case 23: // help
			fonts[0].variant = 1;
			Sprite.graphics = graphics;
			Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, 10, 9);
			leftSoftKeyText = stringTable[126];
			leftSoftKeyText = stringTable[126];
			switch (selection) {
			case 3:
				drawText(graphics, 1, 64, 18, stringTable[7], 2, 0, false);
				drawParagraph(graphics, 210, 31, 10);
				drawParagraph(graphics, 226, 71, 10);
				rightSoftKeyText = stringTable[132];
				break;
			case 4:
				drawParagraph(graphics, 227, 31, 10);
				rightSoftKeyText = stringTable[209];
				break;
			default:
				break;
			}
			if (keysPressed != 0) {
				if ((keysPressed & 0x100505) != 0) {
					selection--;
				} else if ((keysPressed & 0x8500a) != 0) {
					selection++;
				}
				// Help shows pages 3 and 4. Stepping to 2 or 5 returns to the main menu.
				if (selection == 2 || selection == 5) {
					selection = 0;
					state = 20;
					keysPressed = 0;
				}
				keysPressed = 0;
			}
			break;
		case 24: // about
			Sprite.graphics = graphics;
			leftSoftKeyText = stringTable[126];
			fonts[0].variant = 1;
			fonts[1].variant = 0;
			if (selection < 4) {
				rightSoftKeyText = stringTable[132];
			} else {
				rightSoftKeyText = stringTable[209];
			}
			Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, 10, 9);
			switch (selection) {
			case 0:
				drawText(graphics, 1, 64, 33, stringTable[133], 2, 0, false);
				drawText(graphics, 0, 64, 48, stringTable[134], 2, 1, false);
				drawText(graphics, 0, 64, 58, stringTable[135], 2, 2, false);
				drawText(graphics, 1, 64, 83, stringTable[136], 2, 3, false);
				drawText(graphics, 0, 64, 93, new StringBuffer().append(stringTable[137]).append(" ")
						.append(((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 2, 4, false);
				drawText(graphics, 0, 64, 108, stringTable[138], 2, 5, false);
				break;
			case 1:
				drawText(graphics, 1, 64, 46, stringTable[139], 2, 0, false);
				drawText(graphics, 0, 64, 61, stringTable[143], 2, 1, false);
				drawText(graphics, 0, 64, 71, stringTable[140], 2, 2, false);
				drawText(graphics, 0, 64, 81, stringTable[141], 2, 3, false);
				drawText(graphics, 0, 64, 91, stringTable[142], 2, 4, false);
				break;
			case 2:
				drawText(graphics, 1, 64, 33, stringTable[153], 2, 0, false);
				drawText(graphics, 0, 64, 48, stringTable[154], 2, 1, false);
				drawText(graphics, 1, 64, 68, stringTable[144], 2, 2, false);
				drawText(graphics, 0, 64, 83, stringTable[211], 2, 3, false);
				drawText(graphics, 0, 64, 93, stringTable[145], 2, 4, false);
				drawText(graphics, 0, 64, 103, stringTable[212], 2, 5, false);
				break;
			case 3:
				drawText(graphics, 1, 64, 25, stringTable[146], 2, 0, false);
				drawText(graphics, 0, 64, 35, stringTable[147], 2, 1, false);
				drawText(graphics, 1, 64, 50, stringTable[148], 2, 2, false);
				drawText(graphics, 0, 64, 60, stringTable[149], 2, 3, false);
				drawText(graphics, 1, 64, 75, stringTable[213], 2, 4, false);
				drawText(graphics, 0, 64, 85, stringTable[214], 2, 5, false);
				drawText(graphics, 1, 64, 100, stringTable[150], 2, 6, false);
				drawText(graphics, 0, 64, 110, stringTable[151], 2, 7, false);
				drawText(graphics, 0, 64, 120, stringTable[152], 2, 8, false);
				break;
			case 4:
				drawText(graphics, 1, 64, 28, stringTable[230], 2, 0, false);
				drawText(graphics, 0, 64, 43, stringTable[231], 2, 1, false);
				drawText(graphics, 1, 64, 58, stringTable[232], 2, 2, false);
				drawText(graphics, 0, 64, 73, stringTable[233], 2, 3, false);
				drawText(graphics, 1, 64, 88, stringTable[215], 2, 4, false);
				drawText(graphics, 0, 64, 103, stringTable[234], 2, 5, false);
				drawText(graphics, 0, 64, 113, stringTable[235], 2, 6, false);
				drawText(graphics, 0, 64, 123, stringTable[236], 2, 7, false);
				break;
			default:
				break;
			}
			if (keysPressed != 0) {
				if ((keysPressed & 0x100505) != 0) {
					selection--;
				} else if ((keysPressed & 0x8500a) != 0) {
					selection++;
				}
				// About pages run from 0 to 4. Stepping to -1 or 5 leaves.
				if (selection != 5 && selection != -1) {
					break;
				}
				selection = 0;
				state = 20;
				keysPressed = 0;
			}
			break;
		case 33: { // story pages
			int levelWorld = currentLevel / 10;
			int highestWorld = 0;
			for (int i = 0; i < 5; i++) {
				int bit = worldBit(i);
				if ((unlockedWorlds & 1 << bit) != 0) {
					highestWorld = i;
				}
			}
			// Stories for levels already passed, or in practice mode, are skipped unless forced. A
			// world's first level instead shows its single summary page from stringTable[219 +
			// world].
			if ((!storyForced || GameFlags.practiceMode)
					&& (highestWorld > levelWorld && maxLevelReached != currentLevel
							|| highestWorld == levelWorld && maxLevelReached > currentLevel || GameFlags.practiceMode)) {
				if (currentLevel % 10 != 0 || GameFlags.practiceMode) {
					state = storyReturnState;
					storyActive = false;
					storyReturnState = 5;
					storyPage += 2;
					storiesShown++;
					if (state == 5) {
						hudRedraw = true;
					}
					return;
				}
				storyPageCount = 1;
				storyPages[0] = new String(stringTable[219 + currentLevel / 10]);
			}
			level.draw(graphics, true);
			if (storyReturnState == 5) {
				drawHud(graphics, false);
			}
			leftSoftKeyText = stringTable[172];
			rightSoftKeyText = stringTable[239];
			int starIndex;
			// A '*' after position 0 splits the page into two pages. The page count is capped at
			// 2.
			if ((starIndex = storyPages[storyPage].indexOf("*")) > 0) {
				storyPageCount++;
				storyPages[1] = new String(storyPages[0].substring(starIndex + 1, storyPages[0].length()));
				storyPages[0] = new String(storyPages[0].substring(0, starIndex));
			}
			if (storyPageCount > 2) {
				storyPageCount = 2;
			}
			drawStory(graphics);
			int skip = 0;
			// Keys are ignored for the first 10 ticks so a held key does not skip the story.
			if (stateTicks >= 10 && (keysPressed & 0x100000) != 0) {
				storyPage = storyPageCount - 1;
				skip = 1;
			}
			if (stateTicks >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
				storyPage++;
				if (storyPage == storyPageCount) {
					storiesShown++;
					storyActive = false;
					if (highestWorld == levelWorld && currentLevel > maxLevelReached) {
						maxLevelReached = currentLevel;
						saveGame();
					}
					if (storyForced) {
						storyForced = false;
					}
					state = storyReturnState;
					if (state == 5) {
						hudRedraw = true;
					}
					if (bonusMode && world == 2) {
						state = 38;
						// The bonus fee is $250000, or all the cash if there is less.
						int fee = 250000;
						if (cash >= fee) {
							messageText = new StringBuffer().append(stringTable[173]).append(" $").append(fee).append(" !")
									.toString();
							cash -= (long) fee;
						} else {
							messageText = new StringBuffer().append(stringTable[173]).append(" $").append(cash).append(" !")
									.toString();
							cash = 0L;
						}
						messageReturnState = storyReturnState;
					}
					storyReturnState = 5;
				}
			}
			stateTicks++;
			break;
		}
		case 34: // intro
			rightSoftKeyText = stringTable[132];
			leftSoftKeyText = stringTable[126];
			drawIntro();
			if ((keysPressed & 0x80810) != 0) {
				state = 20;
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 20;
				selection = 0;
			}
			break;
		case 37:
			trophySprite = trophySprites[0];
			state = 39;
			buttonLabels = new String[52];
			break;
		case 38: // message box
			leftSoftKeyText = "";
			rightSoftKeyText = stringTable[132];
			showMessage(messageText);
			if ((keysPressed & 0x180810) != 0) {
				state = messageReturnState;
			}
			break;
		case 39: { // shop
			Sprite.graphics = graphics;
			Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = stringTable[131];
			updateShop();
			fonts[1].variant = 1;
			fonts[0].variant = 1;
			drawText(graphics, 1, 64, 17, stringTable[42], 2, 0, false);
			if (shopIndex != 0) {
				drawArrow(graphics, 60, 30, 1, 16711935);
			}
			if (shopIndex != 51) {
				drawArrow(graphics, 60, 76, 2, 16711935);
			}
			int firstVisible;
			int lastVisible;
			// The shop lists 52 entries: 0 is a life, 1 is the continue, and 2..51 are items
			// 0..49. Three are visible at a time, and shopCursorRow is the cursor's row in that
			// window.
			if (shopIndex >= 1 && shopIndex <= 50) {
				firstVisible = shopIndex - 1;
				lastVisible = shopIndex + 1;
				shopCursorRow = 1;
			} else if (shopIndex < 1) {
				firstVisible = 0;
				lastVisible = 2;
				shopCursorRow = shopIndex;
			} else {
				firstVisible = 49;
				lastVisible = 51;
				shopCursorRow = shopIndex - 49;
			}
			int row = 0;
			int color = 1;
			for (int item = firstVisible; item <= lastVisible; item++) {
				if (item == 0) {
					buttonLabels[0] = stringTable[163];
				} else if (item == 1) {
					buttonLabels[item] = stringTable[165];
				} else if (buttonLabels[item] == null) {
					buttonLabels[item] = getItemName(item - 2);
				}
				if (shopIndex == item) {
					drawLabel(graphics, 1, 64, 34 + row * 12 + 4 + 1, buttonLabels[item], 2);
					color = nextColor(color);
				} else {
					drawLabel(graphics, 0, 64, 36 + row * 12 + 4 + (item != firstVisible && shopIndex <= item ? 3 : 0),
							buttonLabels[item], 2);
					color = nextColor(color);
				}
				row++;
			}
			blinkTimer += 1L;
			if (blinkTimer % 5L == 0L) {
				graphics.setColor(16777215);
			} else {
				graphics.setColor(16724471);
			}
			graphics.drawRect(8, 32 + shopCursorRow * 12 + 4, 111, 14);
			if ((shopIndex - 2) / 10 >= 0) {
				trophySprite = trophySprites[(shopIndex - 2) / 10];
			}
			drawPanel(graphics, 15, 89, 30, 30);
			trophySprite.frame = (shopIndex - 2) % 10;
			Sprite shownSprite;
			int shownFrame;
			if (shopIndex == 0) {
				shownSprite = lifeSprite;
				shownFrame = 0;
			} else if (shopIndex == 1) {
				shownSprite = this.cursorSprite;
				shownFrame = 0;
			} else {
				shownSprite = trophySprite;
				shownFrame = (shopIndex - 2) % 10;
			}
			shownSprite.drawFrame(shownFrame, 30 - shownSprite.frameSizes[shownFrame * 4] / 2,
					100 - shownSprite.frameSizes[shownFrame * 4 + 1] / 2 + 4, 0);
			// Item price is 1500 × (shopIndex − 1). Entry 2 costs $1500 and entry 51 costs $75000.
			int price = 1500 * (shopIndex - 2 + 1);
			if (shopIndex == 0) {
				price = 10000;
			} else if (shopIndex == 1) {
				price = 1500000;
			}
			drawText(graphics, 0, 85, 96, stringTable[174], 2, color, false);
			int priceColor = nextColor(color);
			drawText(graphics, 1, 85, 104, new StringBuffer().append("$").append(price).append(" ").toString(), 2,
					priceColor, false);
			int statusColor = nextColor(priceColor);
			int itemWorldBit = -1;
			if (shopIndex > 1) {
				itemWorldBit = worldBit((shopIndex - 2) / 10);
				if ((unlockedWorlds & 1 << itemWorldBit) == 0) {
					drawText(graphics, 1, 64, 140, stringTable[175], 2, statusColor, false);
				} else if (collectedItems[shopIndex - 2]) {
					drawText(graphics, 1, 64, 140, stringTable[176], 2, statusColor, false);
				} else {
					drawText(graphics, 1, 64, 140, stringTable[177], 2, statusColor, false);
				}
			}
			if ((keysPressed & 0x101) != 0) {
				if (shopIndex > 0) {
					shopIndex--;
				} else {
					shopIndex = 51;
				}
			}
			if ((keysPressed & 0x4002) != 0) {
				if (shopIndex < 51) {
					shopIndex++;
				} else {
					shopIndex = 0;
				}
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 21;
				trophySprite = null;
				keysPressed = 0;
			}
			shopWorld = (shopIndex - 2) / 10;
			// The code below runs only on a confirm key or when coming back from the confirm
			// screen with confirmResult set. Otherwise the shop only redraws.
			if ((keysPressed & 0x80810) == 0 && confirmResult == -1) {
				break;
			}
			if (shopIndex == 0) {
				if (lives >= 99) {
					messageText = stringTable[169];
					messageReturnState = 39;
					state = 38;
					break;
				}
				// A life needs strictly more than $10000, while items only need cash >= price.
				if (cash > 10000L) {
					cash -= 10000L;
					lives++;
					playSound(5, 0);
					messageText = stringTable[167];
					messageReturnState = 37;
					state = 38;
					saveGame();
					break;
				}
				messageText = new StringBuffer().append(stringTable[168]).append("!").toString();
				messageReturnState = 39;
				state = 38;
				break;
			}
			if (shopIndex == 1) {
				if (cash > 1500000L) {
					if (!hasContinue) {
						if (confirmResult == -1) {
							confirmYes = false;
							state = 40;
							confirmReturnState = 39;
							break;
						}
						confirmResult = -1;
						if (confirmYes) {
							hasContinue = true;
							cash -= 1500000L;
							playSound(5, 0);
							messageText = stringTable[170];
							messageReturnState = 39;
							state = 38;
							// Buying the continue also sets bit 7 of unlockedWorlds, which is tab
							// 7 (practice).
							unlockedWorlds |= 0x80;
							saveGame();
						}
						break;
					}
					messageText = stringTable[171];
					messageReturnState = 39;
					state = 38;
					break;
				}
				messageText = new StringBuffer().append(stringTable[168]).append("!").toString();
				messageReturnState = 39;
				state = 38;
				break;
			}
			if ((unlockedWorlds & 1 << itemWorldBit) != 0) {
				if (cash >= price) {
					if (collectedItems[shopIndex - 2]) {
						messageText = stringTable[178];
						messageReturnState = 39;
						state = 38;
						break;
					}
					// Buying takes two passes. The first sets state 40 and returns. The confirm
					// screen then sets confirmResult to 0, and on the next pass through here
					// confirmYes decides. confirmResult is reset to -1 so the purchase runs only
					// once.
					if (confirmResult == -1) {
						confirmYes = true;
						state = 40;
						confirmReturnState = 39;
						break;
					}
					confirmResult = -1;
					if (confirmYes) {
						collectedItems[shopIndex - 2] = true;
						cash -= (long) price;
						messageText = new StringBuffer().append(getItemName(shopIndex - 2)).append(stringTable[180])
								.toString();
						playSound(5, 0);
						messageReturnState = 39;
						state = 38;
						boolean worldComplete = true;
						for (int i = 0; i < 10; i++) {
							worldComplete &= collectedItems[i + shopWorld * 10];
						}
						if (worldComplete && !worldStoryShown[shopWorld]) {
							if (shopWorld != 4) {
								beginStory(2);
								storyForced = true;
								state = 41;
								storyPages[0] = stringTable[86 + shopWorld * 2];
								storyPages[1] = stringTable[86 + shopWorld * 2 + 1];
								worldStoryShown[shopWorld] = true;
								world = shopWorld;
							} else {
								messageText = stringTable[86 + shopWorld * 2];
								messageReturnState = 39;
								state = 38;
								worldStoryShown[shopWorld] = true;
							}
						}
						saveGame();
					}
					break;
				}
				messageText = new StringBuffer().append(stringTable[168]).append("!").toString();
				if (collectedItems[shopIndex - 2]) {
					messageText = stringTable[178];
				}
				messageReturnState = 39;
				state = 38;
				break;
			}
			messageText = stringTable[181];
			messageReturnState = 39;
			state = 38;
			break;
		}
		case 40: { // yes/no confirmation
			rightSoftKeyText = stringTable[131];
			leftSoftKeyText = "";
			drawPanel(graphics, 14, 34, 100, 50);
			fonts[1].variant = 1;
			fonts[0].variant = 1;
			int buttonOffset = 0;
			if (confirmReturnState == 47) {
				drawText(Sprite.graphics, 0, 64, 40, new StringBuffer().append(stringTable[157]).append(" ?").toString(), 2,
						0, false);
				int starIndex = stringTable[237].indexOf("*");
				drawText(Sprite.graphics, 0, 64, 50, stringTable[237].substring(0, starIndex), 2, 1, false);
				drawText(Sprite.graphics, 0, 64, 60, stringTable[237].substring(starIndex + 1, stringTable[237].length()),
						2, 2, false);
				buttonOffset = 7;
			} else if (confirmReturnState != 20 && confirmReturnState != 7) {
				drawText(Sprite.graphics, 0, 64, 40, new StringBuffer().append(stringTable[157]).append(" ?").toString(), 2,
						5, false);
			} else {
				drawText(Sprite.graphics, 0, 64, 40, stringTable[157], 2, 3, false);
				drawText(Sprite.graphics, 0, 64, 50, stringTable[216], 2, 4, false);
			}
			if (confirmYes) {
				drawText(graphics, 1, 41, 67 + buttonOffset - 2, stringTable[158], 0, 6, false);
			} else {
				drawText(graphics, 0, 41, 67 + buttonOffset, stringTable[158], 0, 7, false);
			}
			if (!confirmYes) {
				drawText(graphics, 1, 87, 67 + buttonOffset - 2, stringTable[159], 1, 8, false);
			} else {
				drawText(graphics, 0, 87, 67 + buttonOffset, stringTable[159], 1, 9, false);
			}
			if ((keysPressed & 0x140c) != 0) {
				confirmYes = !confirmYes;
				playSound(-2, 1);
			}
			if ((keysPressed & 0x80810) != 0) {
				playSound(5, 1);
				// Most callers just get their state back and read confirmYes themselves. Only
				// callers 20, 7 and 47 are acted on here: yes on 20 or 7 sets state -1, and yes on
				// 47 goes to the reset in state 52.
				if (confirmReturnState != 20 && confirmReturnState != 7 && confirmReturnState != 47) {
					state = confirmReturnState;
				} else if (confirmYes) {
					if (confirmReturnState == 47) {
						showMessage(stringTable[291]);
						state = 52;
					} else {
						state = -1;
					}
				} else {
					if (confirmReturnState == 20) {
						state = 20;
						selection = 0;
					} else {
						state = 7;
					}
					if (confirmReturnState == 47) {
						state = confirmReturnState;
					}
				}
				confirmResult = 0;
			}
			break;
		}
		case 41: { // story after buying a world's last item
			leftSoftKeyText = stringTable[172];
			rightSoftKeyText = stringTable[239];
			Sprite.graphics = graphics;
			Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
			drawStory(graphics);
			int skip = 0;
			if (stateTicks >= 10 && (keysPressed & 0x100000) != 0) {
				storyPage = storyPageCount - 1;
				skip = 1;
			}
			if (stateTicks >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
				storyPage++;
				if (storyPage == storyPageCount) {
					storiesShown++;
					state = 39;
					shopWorld = world;
				}
			}
			stateTicks++;
			break;
		}
		case 42: // challenge result
			statusText = null;
			level.draw(graphics, true);
			drawHud(graphics, false);
			rightSoftKeyText = stringTable[132];
			if (challengeActive) {
				switch (challengeIndex) {
				case 0:
					if (lifeLost) {
						challengeReward = 0;
					}
					break;
				case 1: {
					int secondsLeft;
					// Challenge 1 is kept only with at least 120 s left. Challenge 0 needs no life
					// lost, and challenge 2 needs no misses.
					if ((secondsLeft = (int) timeLeft / 1000) < 120) {
						challengeReward = 0;
					}
					break;
				}
				case 2:
					if (challengeMisses != 0) {
						challengeReward = 0;
					}
					break;
				default:
					break;
				}
				if (challengeReward == 0) {
					state = 14;
					break;
				}
				drawPanel(graphics, 15, 35, 98, 58);
				fonts[1].variant = 1;
				fonts[0].variant = 1;
				drawText(graphics, 1, 64, 38, stringTable[120], 2, 0, false);
				String text;
				int starIndex;
				if ((starIndex = (text = challengeTexts[challengeIndex]).indexOf("*")) != -1) {
					drawText(graphics, 0, 64, 52, text.substring(0, starIndex), 2, 1, false);
				}
				drawText(graphics, 0, 64, 62, text.substring(starIndex + 1, text.length()), 2, 2, false);
				drawText(graphics, 1, 64, 73, stringTable[190], 2, 3, false);
				drawText(graphics, 1, 64, 83, new StringBuffer().append("$").append(challengeReward).toString(), 2, 4,
						false);
				if ((keysPressed & 0x80810) != 0) {
					state = 14;
					stateTimer = 0L;
					outroType = 0;
					cash += (long) challengeReward;
				}
				break;
			}
			state = 14;
			outroType = 0;
			stateTimer = System.currentTimeMillis();
			break;
		case 43:
			drawManager();
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = "";
			if ((keysPressed & 0x100000) != 0) {
				state = 20;
				selection = 0;
			}
			break;
		case 44: // ending
			leftSoftKeyText = "";
			rightSoftKeyText = stringTable[132];
			if (!showEndFlag) {
				drawEnding();
			}
			if ((keysPressed & 0x80810) == 0 && !showEndFlag) {
				break;
			}
			showEndFlag = true;
			saveGame();
			state = 21;
			trophySprite = null;
			showEndFlag = true;
			state = 21;
			saveGame();
			break;
		case 47: { // settings
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = stringTable[131];
			confirmResult = -1;
			mainMenuItems[0] = stringTable[116];
			mainMenuItems[1] = stringTable[207];
			graphics.drawImage(backBuffer, 0, 0, 0);
			drawArrow(graphics, 84, 84, 1, 16711935);
			drawArrow(graphics, 84, 114, 2, 16711935);
			for (int item = 0; item < 2; item++) {
				String suffix = "";
				if (item == 0) {
					suffix = soundOn ? stringTable[5] : stringTable[6];
				}
				if (item == selection) {
					fonts[1].variant = 1;
				} else {
					fonts[1].variant = 0;
				}
				drawText(graphics, 1, 88, 93 + item * 10,
						new StringBuffer().append(mainMenuItems[item]).append(suffix).toString(), 2,
						item + selection * 4 + (soundOn ? 1 : 0) * 2, false);
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 20;
				mainMenuItems[0] = stringTable[0];
				mainMenuItems[1] = stringTable[2];
				mainMenuItems[2] = stringTable[208];
				saveGame();
				selection = 0;
			}
			if ((keysPressed & 0x4002) != 0) {
				if (selection != 0) {
					selection = 0;
				} else {
					selection = 1;
				}
			}
			if ((keysPressed & 0x101) != 0) {
				if (selection != 0) {
					selection = 0;
				} else {
					selection = 1;
				}
			}
			if ((keysPressed & 0x80810) != 0) {
				switch (selection) {
				case 0:
					soundOn = !soundOn;
					soundManager.play(-1);
					break;
				case 1:
					if (confirmResult == -1) {
						confirmYes = false;
						leftSoftKeyText = "";
						state = 40;
						confirmReturnState = 47;
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		case 49: { // world info
			int worldId = worldForTab(selectedWorld);
			leftSoftKeyText = stringTable[126];
			rightSoftKeyText = stringTable[132];
			if (backgroundImage == null) {
				backgroundImage = renderBackground(worldId, false);
			}
			Sprite.graphics = graphics;
			Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
			worldIcons[worldId].drawFrame(0, 83, 104, 0);
			graphics.setColor(palette[worldId]);
			fonts[1].variant = 1;
			drawText(graphics, 1, 12, 17, stringTable[25 + worldBit(worldId)], 0, 0, false);
			fonts[0].variant = 1;
			drawText(graphics, 0, 12, 30, stringTable[263 + worldId * 3], 0, 1, false);
			drawText(graphics, 0, 12, 40, stringTable[263 + worldId * 3 + 1], 0, 2, false);
			drawText(graphics, 0, 12, 50, stringTable[263 + worldId * 3 + 2], 0, 3, false);
			graphics.setColor(-1303574);
			graphics.fillRect(12, 85, 44, 8);
			graphics.setColor(16777215);
			graphics.drawRect(12, 85, 44, 8);
			int rating = 0;
			int collected = 0;
			for (int i = 0; i < 10; i++) {
				if (collectedItems[worldId * 10 + i]) {
					collected++;
					graphics.setColor(16777215);
				} else {
					graphics.setColor(11512496);
				}
				graphics.fillRect(12 + 4 * i + 1 + 2, 87, 3, 5);
			}
			drawText(graphics, 0, 12, 75, new StringBuffer().append(stringTable[278]).append(": ").append(collected)
					.toString(), 0, 4, false);
			// Rating is 3 with all 10 items, 2 after more than 10 levels past the world's start, 1
			// after more than 5, and 0 otherwise.
			if (collected == 10) {
				rating = 3;
			} else if (maxLevelReached - worldId * 10 > 10) {
				rating = 2;
			} else if (maxLevelReached - worldId * 10 > 5) {
				rating = 1;
			}
			drawText(graphics, 0, 12, 66, new StringBuffer().append(stringTable[279]).append(stringTable[286 + rating])
					.toString(), 0, 5, false);
			drawText(graphics, 0, 75, 115, stringTable[280], 1, 6, false);
			drawText(graphics, 0, 75, 125, stringTable[281 + worldId], 1, 7, false);
			if ((keysPressed & 0x80810) != 0) {
				world = worldForTab(selectedWorld);
				extraBonusMode = false;
				selection = 0;
				bonusChain = false;
				bonusMode = false;
				GameFlags.practiceMode = false;
				currentLevel = world * 10;
				state = 13;
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 21;
			}
			break;
		}
		case 50: // level outro
			if (stateTimer < 1000L) {
				// remove the lowest remaining brick each frame
				int searching = 1;
				for (int row = GameFlags.rows - 1; row >= 0; row--) {
					if (searching != 0) {
						for (int column = 0; column < GameFlags.columns; column++) {
							if (level.cells[column][row] != 0) {
								searching = 0;
								GameFlags.dirty = true;
								level.cells[column][row] = 0;
								Effect effect = new Effect(effectSprites[0]);
								// Cell centres in 1/256 px: column c sits at (c + offset) × 2560 +
								// 2304. Column 0 is at 9 px.
								effect.setPosition((column + GameFlags.columnOffset) * 2560 + 2304,
										(row + GameFlags.rowOffset) * 1280 + 3840);
								addEffect(effect);
								break;
							}
						}
					}
				}
				if (searching != 0) {
					stateTimer = System.currentTimeMillis();
				}
				level.draw(graphics, true);
				paddle.draw(graphics, false);
			} else if (System.currentTimeMillis() - stateTimer < 4000L) {
				level.draw(graphics, true);
				switch (outroType) {
				case 0:
					drawText(graphics, 1, 64, 60, stringTable[290], 2, 0, false);
					drawText(graphics, 1, 64, 73, stringTable[121], 2, 1, false);
					break;
				case 1:
					drawText(graphics, 1, 64, 64, stringTable[194], 2, 2, false);
					break;
				case 2:
					drawText(graphics, 1, 64, 60, stringTable[290], 2, 3, false);
					drawText(graphics, 1, 64, 73, stringTable[122], 2, 4, false);
					break;
				default:
					break;
				}
				stateTimer += 1L;
				Effect effect;
				if (stateTimer % 2L == 0L) {
					effect = new Effect(effectSprites[0]);
				} else {
					effect = new Effect(GameFlags.sparkSprite);
					effect.counter = 0;
					effect.setState(4);
				}
				// Sparks land at random in x 15..112 px and y 15..127 px.
				effect.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256,
						3840 + Math.abs(random.nextInt() % 113) * 256);
				addEffect(effect);
				paddle.velocity = 0;
				paddle.draw(graphics, false);
			} else if (paddle.x >= 2304 && paddle.x <= 30464) {
				level.draw(graphics, true);
				int halfWidth = paddleWidths[paddle.sizeIndex] << 8;
				graphics.setClip(9, 0, 110, 160);
				stateTimer += 1L;
				if (stateTimer < 4L) {
					paddle.move(!exitLeft);
					if (exitLeft) {
						paddle.x -= 1536;
						if (paddle.x - halfWidth > 2304) {
							paddle.x = 2304 + halfWidth;
							paddle.velocity = 0;
						}
					} else {
						paddle.x += 1536;
						if (paddle.x + halfWidth < 30464) {
							paddle.x = 30464 - halfWidth;
							paddle.velocity = 0;
						}
					}
				} else if (stateTimer < 10L) {
					paddle.move(true);
				} else {
					paddle.move(exitLeft);
					if (!exitLeft) {
						paddle.x -= 6144;
					} else {
						paddle.x += 6144;
					}
				}
				paddle.draw(graphics, false);
			} else {
				graphics.setClip(0, 0, 128, 160);
				switch (outroType) {
				case 0:
					state = 42;
					break;
				case 1:
					state = 27;
					break;
				case 2:
					state = 21;
					releaseImages();
					playSound(5, 1);
					break;
				default:
					break;
				}
				stateTimer = System.currentTimeMillis();
			}
			updateEffects();
			switch (outroType) {
			case 0:
				drawText(graphics, 1, 64, 60, stringTable[290], 2, 5, false);
				drawText(graphics, 1, 64, 73, stringTable[121], 2, 6, false);
				break;
			case 1:
				drawText(graphics, 1, 64, 64, stringTable[194], 2, 7, false);
				break;
			default:
				break;
			}
			graphics.setClip(0, 0, 128, 160);
			drawHud(graphics, false);
			break;
		case 51: // paddle destroyed
			rightSoftKeyText = "";
			leftSoftKeyText = "";
			level.draw(graphics, true);
			drawHud(graphics, false);
			// The wrecked paddle sinks half a pixel per frame until y 130 px (33280), shedding
			// effects that spread about ±10 px.
			if (paddle.y < 33280) {
				Effect effect = new Effect(effectSprites[0]);
				effect.setPosition(paddle.x - 1024 + random.nextInt() % 2560, paddle.y + random.nextInt() % 1024);
				addEffect(effect);
				updateEffects();
				paddle.y += 128;
				break;
			}
			state = 5;
			if (lives == 0) {
				playSound(-4, 1);
				selection = 0;
				state = 8;
				resetProgress();
			}
			effectCount = 0;
			break;
		case 52:
			resetGame();
			saveGame();
			messageText = stringTable[238];
			messageReturnState = confirmReturnState;
			state = 38;
			selectedWorld = 0;
			releaseImages();
			break;
		case 53:
			drawLoadingBar(graphics, 90);
			finishLoading();
			break;
		case 1001:
			drawProgress(graphics, 0);
			selection = 0;
			state = 1002;
			break;
		case 1002: // startup loading steps
			loadingGraphics.setColor(0);
			loadingGraphics.fillRect(0, 0, 128, 160);
			logoSprite.drawFrame(0, (128 - logoSprite.getWidth()) / 2, (160 - logoSprite.getHeight()) / 2, 0);
			switch (selection) {
			case 0:
				if (Paddle.effectX == null) {
					Paddle.effectX = new int[4];
					Paddle.effectKind = new int[4];
					Paddle.effectY = new int[4];
					Paddle.effectTarget = new int[4];
				}
				if (highScores == null) {
					highScores = new long[10];
					unlockFlags = new boolean[23];
					collectedItems = new boolean[50];
					partialStoryShown = new boolean[5];
					worldStoryShown = new boolean[5];
				}
				initTables();
				selection++;
				drawProgress(graphics, 20);
				break stateSwitch;
			case 1:
				loadSounds();
				selection++;
				drawProgress(graphics, 40);
				break stateSwitch;
			case 2:
				loadFonts();
				for (int i = 0; i < 50; i++) {
					collectedItems[i] = false;
				}
				unlockedWorlds |= 1;
				unlockedWorlds |= 2;
				loadGame();
				introScroll = 100;
				// This step adds 2, so the loader goes straight from step 2 to step 4.
				selection += 2;
				drawProgress(graphics, 60);
				break stateSwitch;
			case 4:
				leftSoftKeyText = "";
				rightSoftKeyText = "";
				loadSprites();
				trophySprite = null;
				backgroundImage = renderBackground(5, false);
				drawProgress(graphics, 70);
				selection++;
				break stateSwitch;
			case 5:
				loadStrings("/strings.str");
				if (buttonLabels == null) {
					buttonLabels = new String[50];
					for (int i = 0; i < 50; i++) {
						buttonLabels[i] = getItemName(i);
					}
				}
				menuItemCount = 7;
				mainMenuItems = new String[menuItemCount];
				mainMenuItems[0] = stringTable[0];
				mainMenuItems[1] = stringTable[2];
				mainMenuItems[2] = stringTable[208];
				mainMenuItems[3] = stringTable[8];
				mainMenuItems[4] = stringTable[9];
				mainMenuItems[5] = stringTable[113];
				mainMenuItems[6] = stringTable[10];
				modeNames = new String[5];
				modeNames[0] = stringTable[46];
				modeNames[1] = stringTable[47];
				modeNames[2] = stringTable[48];
				modeNames[3] = stringTable[49];
				modeNames[4] = stringTable[50];
				pauseMenuItems = new String[5];
				pauseMenuItems[0] = stringTable[115];
				pauseMenuItems[1] = stringTable[116];
				pauseMenuItems[2] = stringTable[206];
				pauseMenuItems[3] = stringTable[117];
				pauseMenuItems[4] = stringTable[118];
				optionNames = new String[2];
				optionNames[0] = stringTable[294];
				optionNames[1] = stringTable[295];
				selection++;
				drawProgress(graphics, 80);
				break stateSwitch;
			case 6:
				selection = 0;
				state = 1003;
				drawProgress(graphics, 90);
				logoSprite = null;
				break stateSwitch;
			default:
				break stateSwitch;
			}
		case 1003: { // sound prompt
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
			rightSoftKeyText = stringTable[131];
			leftSoftKeyText = "";
			drawBanner(graphics);
			drawPanel(graphics, 14, 55, 100, 50);
			fonts[1].variant = 1;
			fonts[0].variant = 1;
			drawText(Sprite.graphics, 0, 64, 71, "c{he[ce]s zapnout zvuk?", 2, 1, false);
			if (soundOn) {
				drawText(graphics, 1, 41, 93, stringTable[158], 0, 6, false);
				drawText(graphics, 0, 87, 95, stringTable[159], 1, 9, false);
			} else {
				drawText(graphics, 0, 41, 95, stringTable[158], 0, 7, false);
				drawText(graphics, 1, 87, 93, stringTable[159], 1, 8, false);
			}
			if ((keysPressed & 0x140c) != 0) {
				soundOn = !soundOn;
			}
			if ((keysPressed & 0x80810) != 0) {
				state = 20;
				Sprite.resetAll();
				playSound(6, 1);
				confirmResult = 0;
			}
			break;
		}
		default:
			paintOther(graphics);
			break;
		}
		// These two key bits are cleared from keysHeld at the end of each frame, so they act for
		// one frame only.
		if ((keysHeld & 0x100000) != 0) {
			keysHeld -= 1048576;
		}
		if ((keysHeld & 0x80000) != 0) {
			keysHeld -= 524288;
		}
		Thread.currentThread();
		Thread.yield();
	}
}
