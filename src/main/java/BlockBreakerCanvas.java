import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
	private static GameApp			app;
	public static final short[]		levelOffsets		= { 0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012, 5201, 5429, 5550, 5652, 5760 };
	public static boolean			firstRun			= true;
	public static boolean			demoMode			= false;
	public static int				menuOffset			= 0;
	public static int				screenMode;
	public static String[]			menuLabels;
	public static String[]			optionLabels;
	public static String[]			helpTexts;
	public static String[]			creditLines;
	public static int				introStep			= 0;
	public static int				scrollStep			= 0;
	public static int				lastScrollPos		= 0;
	public static int				scrollTarget		= 0;
	public static boolean			scrollHeld			= false;
	public static boolean			loaded				= false;
	public static long				lastScrollTime		= 0L;
	public static int				scrollVelocity		= 0;
	public static int				frameSkip			= 0;
	public static int[]				palette				= { 9700036, 131821, 701718, 13303808, 14907656 };
	public static int[]				laneOffsets			= { 19, 22, 31, 35, 39 };
	public static int[][]			buttonPositions		= { { 62, 31 }, { 14, 39 }, { 53, 66 }, { 0, 78 }, { 27, 112 }, { 82, 85 }, { 78, 122 }, { 92, 50 } };
	public static String[]			stringTable;
	public static Sprite[]			carSprites;
	public static Sprite			playerSprite;
	public static Sprite			shadowSprite		= null;
	public static int				trackLength;
	public static int				trackWidth;
	public static int				cameraY;
	public static int				stage				= 1;
	public static int				roadOffset;
	public static int				roadCurve;
	public static boolean			raceStarted;
	public static boolean			finished;
	public static boolean			levelFinished		= false;
	public static int				lapCount;
	public static Sprite			bgSprite			= null;
	public static Sprite			gameSprites			= null;
	public static Sprite			roadSprite			= null;
	public static Sprite			carSprite			= null;
	public static Sprite			hudSprite			= null;
	public static Sprite			effectSprite		= null;
	public static int				maxLaps;
	public static int				checkpointCount;
	public static int[]				checkpoints;
	public Image					backBuffer			= Image.createImage(128, 160);
	public static Sprite			titleSprite;
	public static Sprite			arrowSprite;
	public static Sprite[]			menuSprites;
	public Sprite					cursorSprite;
	public static int				transitionCount		= 0;
	public static boolean			paused				= false;
	public int						scrollOffset		= 0;
	public static int				levelIndex			= 0;
	public int						selectedItem		= -1;
	public String					pendingText			= null;
	public static long				animTick			= 0L;
	public static boolean			visible				= true;
	public static int				lastSecond			= 0;
	public static int				lastMinute			= 0;
	public static String[]			labelTable;
	public static boolean			canContinue;
	public static boolean			hasSave;
	public static boolean			saveLoaded;
	public static int				flashTimer			= 0;
	public static int				loadState			= -1;
	public static String[]			rankNames;
	public static int				pageIndex;
	public static int				pageCount;
	public static int				statusCode			= 0;
	public static boolean			hitWall				= false;
	public static int				currentTrack		= -1;
	public static Sprite			finalSprite;
	public static Sprite[]			fontSprites;
	public static Sprite			bottomSprite;
	public static int				powerupX;
	public static int				powerupY;
	public static Sprite			boostSprite;
	public static Effect[]			effects;
	public static int				effectCount			= 0;
	public static boolean[]			orderFlags;
	public static Sprite[]			level1Sprites;
	public static Vehicle[]			vehicles;
	public static int				vehicleCount;
	public static Sprite			nitroSprite;
	public static Sprite			explosionSprite;
	public static Vehicle[]			rivals				= new Vehicle[5];
	public static boolean[]			optionFlags;
	public static boolean[]			checkpointSeen;
	public static boolean[]			laneBlocked;
	public static Sprite			signSprite;
	public static Sprite[]			level2Sprites;
	public static int				rankPos;
	public static int				carSpawnFrequency;
	public static Sprite			flagSprite;
	public static Sprite			levelSprite;
	public static Random			random				= new Random();
	public static int				powerupCount		= 0;
	public static int				lives;
	public static int				menuTimer;
	public static int				menuItemCount;
	public static Track				track;
	public static int				carWidth;
	public static boolean			hasNitro			= false;
	public static SoundClip			engineSound;
	public static SoundClip			hornSound;
	public static int[]				gearSpeeds			= { 768, 768, 768, 768, 1024 };
	public static int[]				gearDelays			= { 8, 7, 7, 6, 6 };
	public static int[]				rpmLimits			= { 512, 768, 1024, 1280, 1536 };
	public static int				gearIndex			= 0;
	public static boolean			crashed				= false;
	public static int				cycleIndex			= 0;
	public static int				bonusLevelBase		= 0;
	public static boolean			drawFlag			= true;
	public static boolean			bonusMode			= false;
	public static int				bonusTime			= 0;
	public static boolean			bonusPending		= false;
	public static int				animFrame2			= 0;
	public static int				animCounter2		= 0;
	public static int				score				= 0;
	public static Emitter[]			emitters;
	public static int				emitterCount;
	public static int				sparkCount			= 0;
	public static boolean			isRace;
	public Vehicle					playerVehicle;
	public int						speedX				= 0;
	public int						holdTime			= 0;
	public int						gear;
	public int						tick				= 0;
	public int						steerTimer			= 0;
	public static int				coins;
	public static long				cash				= 100L;
	public static boolean			timeOver;
	public static long[]			levelScores;
	public static int				difficulty			= 1;
	public static boolean			sfxOn				= true;
	public static boolean			vibrationEnabled	= true;
	public static Graphics			screenGraphics;
	public static int				frameCount;
	public static int[]				scoreCount;
	public static boolean			mirrorMode			= false;
	public static boolean			cheatMode			= false;
	public static int				rankCount;
	public static int				livesLimit			= 5;
	public static boolean			bossSpawned			= false;
	public static boolean			bossHarmed			= false;
	public static String[]			menuItems			= new String[3];
	public static int				level2Width;
	public static int				level2Height;
	public static int				lives2				= 0;
	public static long				lastFrameTime2		= 0L;
	public static int				carsPassed;
	public static int				bonusCount2;
	public static String			currentMessage;
	public static boolean			isLoading2			= false;
	public static Image				backgroundImage;
	public static Sprite[]			level4Sprites;
	public static boolean			musicEnabled		= true;
	public static boolean			showHelp			= false;
	public static long				timeLeft			= 180000L;
	public static long				raceStartTime;
	public static boolean			muted				= false;
	public static Sprite[]			iconSprites			= null;
	public static Sprite			level2Sprite		= null;
	public static String			leftSoftKeyText		= "";
	public static String			bottomMessage		= "";
	public static long				lastCoins;
	public static int				lastSecondDigit;
	public static int				lastBrick;
	public static int				lastLapsShown;
	public static int				lastCoinsShown;
	public static boolean			redrawNeeded		= false;
	public static boolean			shownOnce			= false;
	public static boolean			forceRedraw			= false;
	public static int				modeCount			= 0;
	public static int				sceneChangeCounter	= 0;
	public static int				lastScore			= 0;
	public static int				menuState			= 0;
	public static int				scrollDir			= 1;
	public static String			playerName			= "";
	public static boolean			paused2				= false;
	public static boolean			hudChanged			= false;
	public static int				level				= 1;
	public static int				bonusLevel			= 0;
	public static int				nitroLeft			= 0;
	public static int[][]			tileColors			= { { 3182832, 53488, 15790320, 53488, 3182832 },
															{ 61552, 11595824, 15790288, 11595824, 61552 },
															{ 12644352, 15790112, 15790288, 15790112, 12644352 },
															{ 61552, 11595824, 15790288, 11595824, 61552 } };
	public int						panelX;
	public int						panelY;
	/**
	 * Slots for wrapText output. A lineIndex of 17 or more throws.
	 */
	public static StringBuffer[]	pageLines			= new StringBuffer[17];
	public static boolean			titleShown			= false;
	public static long				idleMillis			= 0L;
	public int[]					bonusOffsets		= { 0, 24, 42, 56, 32 };
	public static boolean			powerUpOn			= false;
	public static int				effectMode			= -1;
	public static int[]				colorPalette		= { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
	public static int[]				lineBuffer			= new int[320];
	public static boolean			musicPlaying		= true;
	public static boolean			isFps;
	public static boolean			firstFrame			= true;
	public Image					offscreenImage		= Image.createImage(128, 160);
	public static String[]			hintLines			= new String[20];
	public static int[][]			levelData			= new int[20][];
	public static String			messageText;
	public static int				messageTimer;
	public static int				messageY;
	public static int				inputFlags;
	public static int				keyHold;
	public static int				prevState;
	public static int				state;
	public static int				nextState;
	public static int				subState;
	public static boolean			loading;
	public static boolean			suspended;
	public static long				lastTick;
	public static long				lastRaceTime;
	public static long				idleTime;
	public static byte[]			fileBuffer;
	public static int				fileOffset;
	public static Player			musicPlayer;
	public static VolumeControl		volumeControl;
	public int						menuIndex			= 0;
	public int						sceneCounter		= 0;
	public static byte[]			soundData;

	static {
		Image.createImage(128, 30);
		messageText = null;
		messageTimer = 0;
		messageY = 0;
		inputFlags = 0;
		keyHold = 0;
		prevState = 0;
		// The state machine starts in state 10.
		state = 10;
		nextState = 0;
		subState = 0;
		loading = false;
		suspended = false;
		lastTick = 0L;
		lastRaceTime = -1L;
		idleTime = 0L;
		fileOffset = 0;
	}

	// Speed grows with the track position; outside bonus mode it is recomputed at most every 200 ms
	public static final int updateCamera() {
		// The lower bound for every returned value is standardWidth; with carWidth 0 it is 832,
		// and the upper bound is always 1408.
		int standardWidth = 832 + 5 * carWidth;

		if (!bonusMode && !bonusPending && !Track.locked) {
			int progress;

			// Progress runs ahead of the track end: with total 100 and position 50 it is 50 - 40 =
			// 10. Early on it goes negative, which would push the margin above 1408, hence the
			// clamp below.
			if ((progress = Track.position) != Track.total) {
				progress = Track.position - (Track.total - Track.position) * 4 / 5;
			}

			int bonusMargin;

			// Track.total must not be zero here or in the step limit below, or the division
			// throws.
			if ((bonusMargin = 1408 - (1408 - standardWidth) * progress / Track.total) > 1408) {
				bonusMargin = 1408;
			}

			// Growth per call is capped at (1408 - standardWidth) / total, so with width 832 and
			// total 100 the margin rises at most 5 per call. Drops are not capped.
			if (bonusMargin - lastScrollPos > (1408 - standardWidth) / Track.total && !scrollHeld) {
				bonusMargin = lastScrollPos + (1408 - standardWidth) / Track.total;
				loaded = true;
			}

			scrollStep = (bonusMargin - 832 + 5 * carWidth) / 15;

			if (!scrollHeld) {
				// Inside the 200 ms window the cached value is returned, raised to standardWidth,
				// so the result never falls below the floor even if carWidth changed.
				if (System.currentTimeMillis() - lastScrollTime <= 200L && lastScrollTime != 0L) {
					if (lastScrollPos < standardWidth) {
						lastScrollPos = standardWidth;
					}
					return lastScrollPos;
				}

				lastScrollTime = System.currentTimeMillis();

				if (scrollVelocity != 0) {
					// Each unit of scrollVelocity shifts the margin by 256, clamped to
					// [standardWidth, 1408]. Velocity 1 from 1351 gives 1607, clamped to 1408.
					if ((bonusMargin += scrollVelocity * 256) < standardWidth) {
						bonusMargin = standardWidth;
					}
					if (bonusMargin > 1408) {
						bonusMargin = 1408;
					}
				}

				lastScrollPos = bonusMargin;
				return bonusMargin;
			}

			// When held before any timestamp exists, the floor is returned and scrollTarget is
			// left untouched.
			if (lastScrollTime == 0L) {
				return standardWidth;
			}

			int iteration = 1;

			if (lastScrollTime != 0L) {
				// Whole elapsed seconds, so the target climbs one scrollStep per second for at
				// most 15 seconds. After that the hold is released and the timestamp restarted.
				iteration = (int) ((System.currentTimeMillis() - lastScrollTime) / 1000L);
			}

			if (iteration <= 15) {
				scrollTarget = scrollStep * iteration + 832 + 5 * carWidth;
				lastScrollPos = scrollTarget;
			} else {
				scrollHeld = false;
				lastScrollTime = System.currentTimeMillis();
			}

			return scrollTarget;
		}

		// In bonus, pending or locked mode the margin ignores track position and starts at a fixed
		// 1280 before the velocity shift.
		int bonusMargin = 1280;

		if (scrollVelocity != 0) {
			if ((bonusMargin = 1280 + scrollVelocity * 256) < standardWidth) {
				bonusMargin = standardWidth;
			}
			if (bonusMargin > 1408) {
				bonusMargin = 1408;
			}
		}

		return bonusMargin;
	}

	/**
	 * Zero counts as positive.
	 */
	public static final int signOf(int value) {
		return value >= 0 ? 1 : -1;
	}

	/**
	 * Unsigned little-endian 16-bit value, 0..65535. Needs at least two bytes.
	 */
	public static final int readShortLE(byte[] bytes) {
		return bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8;
	}

	public static final int readShortLEAt(byte[] bytes, int offset) {
		return bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8;
	}

	/**
	 * Little-endian 32-bit value. It is negative when the last byte is 0x80 or more. Needs at
	 * least four bytes.
	 */
	public static final int readIntLE(byte[] bytes) {
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
	}

	public static final boolean pollKeys(int count) {
		if ((inputFlags & 0x505) != 0) {
			playSound(-2, 1);
			--menuTimer;

			// With five entries, index 2 is always skipped in both directions.
			if (menuTimer == 2 && count == 5) {
				--menuTimer;
			}
		}

		if ((inputFlags & 0x500A) != 0) {
			playSound(-2, 1);
			++menuTimer;

			if (menuTimer == 2 && count == 5) {
				++menuTimer;
			}
		}

		// Wraps the cursor into 0..count-1, for example -1 becomes count-1. This handles only one
		// step out of range, and count must not be zero.
		menuTimer = (menuTimer + count) % count;

		// A press is reported for any bit of 0x80810 or 0x100000, and the confirm sound plays once
		// per call.
		boolean pressed = (inputFlags & 0x80810) != 0;

		if ((inputFlags & 0x100000) != 0) {
			pressed = true;
		}
		if (pressed) {
			playSound(5, 1);
		}
		return pressed;
	}

	public static final void drawBanner(Graphics g) {
		// When both soft-key texts are empty, nothing is drawn, not even the background strip.
		if (leftSoftKeyText.compareTo("") == 0 && bottomMessage.compareTo("") == 0) {
			return;
		}

		fontSprites[0].frame = 0;
		Sprite.graphics = g;

		// In effect the strip is filled only in state 40 when levelIndex is neither 20 nor 47.
		if ((state == 40)
				&& (levelIndex != 20)
				&& ((state >= 42 && state != 43 && state != 47 && state != 45 && state != 21 && state != 50 && state != 49 && state != 60)
						|| (state == 40 && levelIndex != 47))) {
			if (state == 40 && levelIndex == 39) {
				g.setColor(palette[0]);
			} else if (bonusLevelBase >= 0 && bonusLevelBase < 5) {
				g.setColor(palette[bonusLevelBase]);
			} else {
				g.setColor(palette[0]);
			}

			g.fillRect(0, 152, 35, 8);
		}

		if (leftSoftKeyText.compareTo("") != 0) {
			drawTextColored(g, 0, 1, 152, leftSoftKeyText, 0, 10, false);
		} else if (state == 40 && levelIndex == 39) {
			// The previous color is restored so the right-hand text below keeps it.
			int color = g.getColor();
			g.setColor(palette[0]);
			g.fillRect(0, 148, 20, 12);
			g.setColor(color);
		}

		if (bottomMessage.compareTo("") != 0) {
			drawTextColored(g, 0, 127, 152, bottomMessage, 1, 11, false);
		}
	}

	public static final void drawProgressBar(Graphics g, int progress) {
		// Clearing both texts makes drawBanner draw nothing while loading.
		bottomMessage = "";
		leftSoftKeyText = "";

		int centerY = 0;
		int centerX = 0;

		if (loadState == -1) {
			g.setClip(0, 0, 128, 160);
			g.setColor(4456538);
			g.fillRect(0, 0, 128, 160);
			fontSprites[1].frame = 1;
			drawText(g, 1, 64, 78, stringTable[95], 2);
		} else {
			centerY = 104;
			centerX = 70;

			stringTable[95].indexOf(".");
		}

		if (loadState != -1) {
			g.setColor(0);
			g.drawRect(centerX - 1, 95 + centerY - 1, 35 + 2, 4);
			g.setColor(16730112);
			g.drawRect(centerX, 95 + centerY, 35, 2);
			g.setColor(16777215);
			// progress is expected in 0..100. At 100 the fill is 34 px wide. At 0 the width is
			// negative and fillRect draws nothing.
			g.fillRect(1 + centerX, 96 + centerY, 35 * progress / 100 - 1, 1);
		} else {
			g.setColor(7995628);
			g.drawRect(40, 98 + centerY, 50 - 2, 7);
			g.setColor(3724031);
			g.drawRect(40 - 1, 97 + centerY, 50, 9);
			g.setColor(2765820);
			g.drawRect(40 - 2, 96 + centerY, 50 + 2, 11);
			g.setColor(16777215);
			// Scaled to 50 px: progress 100 gives a fill 47 px wide starting at x 41.
			g.fillRect(40 + 1, 101 + centerY, 50 * progress / 100 - 3, 2);
			g.setColor(11534335);
			g.drawLine(40 + 1, 100 + centerY, 40 + 50 * progress / 100 - 3, 100 + centerY);
			g.drawLine(40 + 1, 103 + centerY, 40 + 50 * progress / 100 - 3, 103 + centerY);
			g.setColor(3724031);
			g.drawLine(40 + 1, 99 + centerY, 40 + 50 * progress / 100 - 3, 99 + centerY);
			g.drawLine(40 + 1, 104 + centerY, 40 + 50 * progress / 100 - 3, 104 + centerY);
		}
	}

	public static final boolean isTimeChanged() {
		int seconds;
		// The cast applies before the division, so timeLeft must fit in an int.
		int digit = (seconds = (int) timeLeft / 1000) % 10;

		if (!bonusMode) {
			// Outside bonus mode, the HUD is redrawn only when the seconds digit, cash, coins or a
			// forced flag changed since drawHud last recorded them.
			if (lastSecondDigit == digit && lastCoins == cash && lastCoinsShown == coins && !hudChanged && !forceRedraw) {
				return false;
			}
		} else if (lastBrick == animCounter2 && lastLapsShown == animFrame2) {
			// In bonus mode, unchanged counters still report one change, the first time.
			if (!shownOnce) {
				shownOnce = true;
				return true;
			}
			return false;
		}

		redrawNeeded = true;
		return true;
	}

	public static final void drawIcon(Graphics g, int x, int y, int type, int bgColor) {
		g.setColor((bgColor != 0xFF00FF) ? 0xFF000000 : 0xFFFFFFFF);

		// Types 1 to 4 map to frames 2, 1, 3 and 0. Any other type draws nothing.
		switch (type) {
			case 1:
				titleSprite.drawFrame(2, x, y, 0);
				return;
			case 2:
				titleSprite.drawFrame(1, x, y, 0);
				return;
			case 3:
				titleSprite.drawFrame(3, x, y, 0);
				return;
			case 4:
				titleSprite.drawFrame(0, x, y, 0);
				return;
		}
	}

	public static final void drawHud(Graphics g, boolean highlight) {
		g.setClip(0, 0, 128, 160);
		fontSprites[1].frame = 1;
		fontSprites[0].frame = 3;
		if (messageTimer != 0 && messageText != null && !bonusMode) {
			drawTextColored(g, 0, 64, 141, messageText, 2, 1, false);
		}

		int secondsTotal = (int) timeLeft / 1000;
		int minutes = secondsTotal / 60;
		int seconds = secondsTotal % 60;
		int minTensDigit = (minutes / 10) % 10;
		int minOnesDigit = minutes % 10;
		int secTensDigit = (seconds / 10) % 10;
		int secOnesDigit = seconds % 10;
		// Seconds always take two digits, so 65 s shows as "1:05" and 180000 ms as "3:00".
		String timerText = "" + (minTensDigit + minOnesDigit) + ":" + secTensDigit + secOnesDigit;

		if (bonusMode) {
			// For bonusLevelBase 2 nothing is drawn and the last values are not recorded, so
			// isTimeChanged keeps seeing a change.
			if (bonusLevelBase != 2) {
				if (bonusLevelBase != 4 && bonusLevelBase < 5) {
					bottomSprite.frame = 1;

					// Draws 10 - animCounter2 icons spaced 10 px apart. Counter 10 or more draws
					// none.
					for (int i = 0; i < 10 - animCounter2; ++i) {
						bottomSprite.drawFrame(0, 3 + i * 10, 2, 0);
					}

					bottomSprite.frame = 0;
				} else {
					drawTextColored(g, 1, 64, 0, "" + animCounter2 + ":" + animFrame2, 2, 4, false);
				}

				// Recorded here so isTimeChanged can compare against what was last drawn.
				lastBrick = animCounter2;
				lastLapsShown = animFrame2;
			}
			return;
		}

		if (highlight) {
			drawTextColored(g, 0, 64, 32, stringTable[96] + timerText, 2, 2, false);
		} else {
			drawTextColored(g, 1, 118, 1, timerText, 2, 2, false);
			drawTextColored(g, 1, 64, 1, "" + '\u0024' + cash, 2, 3, false);
		}

		drawTextColored(g, 1, 11, 1, "" + coins, 0, 4, false);
		// The bonus path returns before this, so these values are refreshed only by the normal
		// HUD.
		lastSecondDigit = secOnesDigit;
		lastCoins = cash;
		lastCoinsShown = coins;
	}

	// Marks line breaks with '\\' so that no line is longer than lineLength characters
	public static final void wrapText(String text, int lineLength, int lineIndex) {
		int start = 0;
		int end = text.length();
		pageLines[lineIndex] = new StringBuffer(text);
		boolean isLastLine = false;

		while (!isLastLine) {
			for (int k = 0; k < lineLength; k++) {
				// A '\\' already within the next lineLength characters starts a new line right
				// after it.
				if (start + k < end && pageLines[lineIndex].charAt(start + k) == '\\') {
					start += k + 1;
				}
			}

			start += lineLength;

			if (start >= end) {
				pageLines[lineIndex].setCharAt(end - 1, '\\');
				isLastLine = true;
			}

			if (!isLastLine) {
				if (pageLines[lineIndex].charAt(start) == ' ') {
					pageLines[lineIndex].setCharAt(start, '\\');
					continue;
				}

				// Scans back to the nearest space. Each window of lineLength characters must
				// contain one.
				while (pageLines[lineIndex].charAt(start) != ' ') {
					start--;
				}

				pageLines[lineIndex].setCharAt(start, '\\');
			}
		}
	}

	/**
	 * Only segments closed by '\\' are drawn, so text after the last marker is never shown.
	 * wrapText always ends the buffer with a marker.
	 */
	public static final void drawWrappedLines(String text, int x, int y, int fontType, int variant) {
		int lineStart = 0;
		int lineCount = 0;
		int lineHeight = (variant == 1) ? 11 : 10;

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\\') {
				String line = text.substring(lineStart, i);
				lineStart = i + 1;

				drawText(Sprite.graphics, variant, x, y + (lineCount * lineHeight), line, fontType);

				lineCount++;
			}
		}
	}

	// A '*' in the message splits it over two lines
	public final void showMessage(String message) {
		// Width is 4 px per character plus 10. "HELLO" gives 30, so the panel starts at x 49. With
		// a '*', only the first part sets the width and the panel grows by 10 px.
		int starPos = message.indexOf('*');
		int width = message.length() * 4 + 10;
		int heightOffset = 0;

		if (starPos != -1) {
			width = starPos * 4 + 10;
			heightOffset = 10;
		}

		idleMillis++;
		Graphics g = Sprite.graphics;
		drawPanel(g, 64 - width / 2, 90, width, 15 + heightOffset);

		if (heightOffset == 0) {
			drawText(g, 0, 64, 95, message, 2);
		} else {
			drawText(g, 0, 64, 95, message.substring(0, starPos), 2);
			drawText(g, 0, 64, 105, message.substring(starPos + 1), 2);
		}
	}

	public final void drawBackground() {
		Graphics g = Sprite.graphics;
		g.setClip(0, 0, 128, 160);
		g.setColor(16775314);
		g.fillRect(0, 0, 128, 160);

		level2Sprite.drawFrame(0, 0, 0, 0);
		level2Sprite.drawFrame(1, 64, 0, 0);

		// 38 strips 3 px apart cover y 37 to 148 on both side edges.
		for (int i = 0; i < 38; i++) {
			level2Sprite.drawFrame(2, 0, 37 + (i * 3), 0);
			level2Sprite.drawFrame(2, 125, 37 + (i * 3), 0);
		}

		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawLine(1, 158, 126, 158);
	}

	public final void showEndScreen() {
		drawBackground();
		Graphics g = Sprite.graphics;
		drawText(g, 1, 64, 42, stringTable[102], 2);

		// Wrapping runs once per display. titleShown then keeps later frames from rebuilding the
		// same buffer.
		if (!titleShown) {
			wrapText(stringTable[103] + "\u0024" + cash + ". ", 30, 6);
		}

		// The trailing ". " keeps the amount intact, because wrapText replaces the last space with
		// the terminator.
		String text = new String(pageLines[6]);
		drawWrappedLines(text, 6, 58, 0, 0);
		titleShown = true;
	}

	public final void showResultScreen() {
		drawBackground();
		Graphics g = Sprite.graphics;
		drawText(g, 1, 64, 42, stringTable[104], 2);
		drawText(g, 1, 64, 52, stringTable[205], 2);

		if (!titleShown) {
			wrapText(stringTable[105], 30, 5);
		}

		drawText(g, 1, 64, 140, "\u0024" + cash, 2);
		String text = new String(pageLines[5]);
		fontSprites[0].frame = 2;
		drawWrappedLines(text, 8, 68, 0, 0);
		titleShown = true;
	}
}
