/*
 * Runs a brick-breaking game on a MIDP GameCanvas. The constructor starts run() on a new thread,
 * which repaints about every 16 ms, and paint() wraps renderFrame with key edge detection so that
 * keysPressed holds only the keys newly down in that frame. renderFrame switches on the static
 * state number and draws and updates one screen per call: startup loading, menus, world map, shop,
 * story pages, gameplay and the bonus rounds. States it does not list go to paintState, and
 * screens move on by assigning state, often with selection, messageReturnState or
 * confirmReturnState saying where to go next. Nearly all data lives in static fields shared by
 * these methods, and positions are fixed point with 256 units per pixel on a 128x160 screen.
 * Sprite banks are read by loadResource and strings by loadStrings, and saveGame and loadGame keep
 * progress in one fixed-layout record.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own frame loop. Nearly every field is
 * static, so a second instance would share and overwrite the same game state.
 */
public final class BlockBreakerCanvas extends GameCanvas implements Runnable {
	/**
	 * Created in the constructor with this canvas. playSound passes sound ids to its play method,
	 * -1 is passed when sound is toggled or the canvas is hidden, and run() disposes it once the
	 * loop ends.
	 */
	private static Menu			soundManager;
	/**
	 * Byte offsets into the /s.dat bank. Track n spans soundOffsets[n] up to soundOffsets[n + 1],
	 * so the 17 entries bound 16 tracks. The last entry is also the bank size given to
	 * loadResource and playMusic.
	 */
	public static final short[]		soundOffsets		= { 0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012, 5201, 5429, 5550, 5652, 5760 };
	/**
	 * While true, the main menu's second entry shows stringTable[1], and choosing it falls back to
	 * the first entry. startLevel clears it, resetGame sets it again, and it is saved with the
	 * game.
	 */
	public static boolean			playing			= true;
	public static boolean			storyActive			= false;
	/**
	 * Picks where state 50 ends: 0 goes to the challenge result (42), 1 to the round-won screen
	 * (27) and 2 back to the world map (21).
	 */
	public static int				outroType			= 0;
	public static int				menuItemCount;
	public static String[]			mainMenuItems;
	public static String[]			modeNames;
	public static String[]			pauseMenuItems;
	public static String[]			optionNames;
	/**
	 * Last GameFlags.speedLevel seen by gameplay. A difference makes state 5 push a fresh
	 * ballSpeed() into every free ball.
	 */
	public static int				lastSpeedLevel			= 0;
	/**
	 * Per-second rise of the held speed ramp. Each full ballSpeed() call recomputes it as (speed -
	 * floor) / 15.
	 */
	public static int				speedStep			= 0;
	/**
	 * Speed from the last ballSpeed() call that ran the full computation. Both the 200 ms reuse
	 * window and the growth cap start from it.
	 */
	public static int				lastBallSpeed		= 0;
	/**
	 * Speed returned while speedHeld is set. A lost life sets it to 832, and ballSpeed() then
	 * raises it one speedStep per elapsed second.
	 */
	public static int				heldSpeed		= 0;
	/**
	 * Set when a life is lost, so ballSpeed() ramps up from the floor instead of following brick
	 * progress. ballSpeed() clears it after 15 seconds of ramping.
	 */
	public static boolean			speedHeld			= false;
	/**
	 * Set when ballSpeed() capped an increase. While set, gameplay recomputes ball speeds every
	 * frame, so the capped speed keeps stepping up.
	 */
	public static boolean			speedChanged				= false;
	/**
	 * Millisecond timestamp, where 0 means not started. It is set on the first launch of a life,
	 * moved by ballSpeed() at most every 200 ms, and cleared when a life is lost.
	 */
	public static long				lastSpeedTime		= 0L;
	/**
	 * Net count of speed-up pickups minus slow-down pickups. ballSpeed() shifts its result by 256
	 * per unit, and startLevel and a lost life reset it to 0.
	 */
	public static int				speedBoost		= 0;
	/**
	 * Colour last filled by renderBackground. States 23 and 24 repaint a 10x9 corner of the cached
	 * background with it.
	 */
	public static int				fillColor			= 0;
	/**
	 * One background colour per world 0 to 4. renderBackground sends any other index to entry 0.
	 */
	public static int[]				palette				= { 9700036, 131821, 701718, 13303808, 14907656 };
	/**
	 * Paddle width in pixels for each sizeLevel 0 to 4. Gameplay takes half the width and shifts
	 * it left by 8 to get a fixed-point offset, so level 2 gives 15 << 8 = 3840.
	 */
	public static int[]				paddleWidths			= { 19, 22, 31, 35, 39 };
	/**
	 * Pixel position of each of the 8 world-map stages, indexed like selectedWorld and the bits of
	 * unlockedWorlds.
	 */
	public static int[][]			mapPositions		= { { 62, 31 }, { 14, 39 }, { 53, 66 }, { 0, 78 }, { 27, 112 }, { 82, 85 }, { 78, 122 }, { 92, 50 } };
	/**
	 * Filled by loadStrings. The last 50 entries are the per-level messages that loadMessage
	 * reads.
	 */
	public static String[]			stringTable;
	/**
	 * Sprite bank from /l4. Entry 8 is the world-0 catcher, entries 0 and 1 are the world-1 boss
	 * body and shadow, and entries 2 to 7 are the world-3 slot machine parts.
	 */
	public static Sprite[]			level4Sprites;
	public static Sprite			bossBody;
	public static Sprite			bossShadow		= null;
	/**
	 * Boss or slot machine position in fixed point. Drawing shifts it right by 8, so 10240 is 40
	 * px.
	 */
	public static int				bossX;
	public static int				bossY;
	/**
	 * Catch radius of the world-1 boss in fixed point: 7680 is 30 px.
	 */
	public static int				bossRadius;
	public static int				bossDirX				= 1;
	/**
	 * Bonus-round phase shared by worlds 1 and 3. -1 waits for the launch key, 0 moves, and higher
	 * values run the shot, payout or destruction sequences timed by bossTimer.
	 */
	public static int				bossPhase;
	/**
	 * Frames since the current boss phase began. Phases reset it to 0 and test exact counts, such
	 * as 3 to 6 for the explosion steps.
	 */
	public static int				bossTimer;
	/**
	 * False on the first world-1 bonus frame, so the boss is not drawn before its fields are set.
	 * The destruction phase clears it again.
	 */
	public static boolean			bossDrawn;
	/**
	 * True when the last catch counted as a hit. During the beam this switches the boss to frame
	 * 3.
	 */
	public static boolean			bossHit;
	public static boolean			bossActive		= false;
	/**
	 * Boss frame choice: 0 and 1 alternate while moving, and 2 or more select sprite variant
	 * bossFrame - 1.
	 */
	public static int				bossFrame;
	public static Sprite			slotMachine			= null;
	public static Sprite			slotArm			= null;
	public static Sprite			slotTop			= null;
	public static Sprite			slotHandle			= null;
	public static Sprite			slotBase			= null;
	public static Sprite			slotReel		= null;
	public static int				slotFrame;
	public static int				spinStep;
	/**
	 * Frame index of each of the three slot reels, 0 to 3. The array is created when world 3
	 * starts, with all reels on frame 2.
	 */
	public static int[]				reels;
	/**
	 * loadLevel2 paints the menu splash into it once, and the main and settings menus copy it
	 * every frame.
	 */
	public Image					backBuffer			= Image.createImage(128, 160);
	public static Sprite			titleSprite;
	public static Sprite			borderPainter;
	public static Sprite[]			backgroundSprites;
	/**
	 * Set to level2Sprites[7] when the shop opens, and drawn as the picture of shop entry 1.
	 */
	public Sprite					cursorSprite;
	/**
	 * Row 0 to 2 of the highlighted shop entry inside the three-entry window.
	 */
	public static int				shopCursorRow		= 0;
	/**
	 * Bought at shop entry 1. Buying it also sets bit 7 of unlockedWorlds, and it is saved.
	 */
	public static boolean			hasContinue				= false;
	/**
	 * State that the message box (38) returns to once dismissed.
	 */
	public int						messageReturnState		= 0;
	/**
	 * State that opened the yes/no box (40). It picks the box's text and what confirming does.
	 */
	public static int				confirmReturnState			= 0;
	/**
	 * -1 while no answer is pending. State 40 sets it to 0 on confirm, so the shop it returns to
	 * goes on with the purchase without a key press and reads confirmYes.
	 */
	public int						confirmResult		= -1;
	public String					messageText			= null;
	/**
	 * Frame counter for the shop cursor, which is drawn white on every fifth frame and pink
	 * otherwise.
	 */
	public static long				blinkTimer			= 0L;
	public static boolean			confirmYes				= true;
	/**
	 * World of the current shop item, (shopIndex - 2) / 10, so entries 2 to 11 belong to world 0.
	 */
	public static int				shopWorld			= 0;
	/**
	 * Shop entry 0 to 51. Entry 0 buys a life, 1 buys the continue, and 2 to 51 buy items 0 to 49,
	 * one per normal level.
	 */
	public static int				shopIndex			= 0;
	/**
	 * Cached labels of the shop entries, filled lazily through loadMessage.
	 */
	public static String[]			buttonLabels;
	/**
	 * Set the first time a game is started from the menu, so the intro pages (state 34) appear
	 * once. It is saved.
	 */
	public static boolean			hasSeenIntro;
	public static boolean			showEndFlag;
	/**
	 * Set while a story must be shown even on a level already reached. State 33 then does not
	 * apply its replay skip.
	 */
	public static boolean			storyForced;
	/**
	 * Highest normal level started, kept below 50. It decides replayed-story skips, the world-4
	 * fee and the world rating.
	 */
	public static int				maxLevelReached			= 0;
	/**
	 * -1 makes drawLoadingBar paint the full-screen form. Other values draw a small bar offset by
	 * (70, 104).
	 */
	public static int				loadState			= -1;
	public static String[]			challengeTexts;
	/**
	 * Which of the three challenge texts was rolled. State 42 checks the matching rule: 0 means no
	 * life lost, 1 means at least 120 s left, and 2 means every spawned power-up was caught.
	 */
	public static int				challengeIndex;
	/**
	 * Cash promised for the accepted challenge. State 42 sets it to 0 when the rule fails.
	 */
	public static int				challengeReward;
	/**
	 * Power-ups spawned minus power-ups caught in this level. Challenge 2 pays only when it is
	 * back at 0.
	 */
	public static int				powerupCount			= 0;
	/**
	 * Set when the summary finds all five world stories shown, which enables the bonus-chain
	 * shortcut on its right soft key. The unlock cheat clears it, and it is saved.
	 */
	public static boolean			cheatMode				= false;
	/**
	 * Track that playMusic started, or -1 after stopMusic. While it is not negative, playSound
	 * sends -1 in the two menu states instead of the sound.
	 */
	public static int				currentMusic		= -1;
	public static Sprite			logoSprite;
	/**
	 * Seven slots for drawText's font ids. loadLevel1 fills only slots 0 and 1.
	 */
	public static Sprite[]			fonts;
	public static Sprite			bottomSprite;
	/**
	 * Frame counter of the world map. It drives the 8-frame blink of the selected stage.
	 */
	public static int				levelSelectTick;
	/**
	 * World-map stage 0 to 7, wrapped in state 21. worldForTab turns it into a world or screen
	 * number.
	 */
	public static int				selectedWorld;
	public static Sprite			powerupSprite;
	/**
	 * Falling power-ups, with the first fallingCount slots live. startLevel gives each level 20
	 * slots.
	 */
	public static Emitter[]			emitters;
	public static int				fallingCount			= 0;
	/**
	 * One flag per power-up kind. The first catch of a kind shows its message and sets the flag.
	 * Only entries 0 to 13 are saved.
	 */
	public static boolean[]			flags;
	public static Sprite[]			effectSprites;
	/**
	 * Active animations, with the first effectCount slots live. addEffect stops adding once the
	 * count passes 50.
	 */
	public static Effect[]			effects;
	public static int				effectCount;
	public static Sprite			catcherSprite;
	public static Sprite			effectSprite;
	/**
	 * Five reusable explosions for bonus victories. startVictory creates them and spawnExplosion
	 * places them.
	 */
	public static Effect[]			explosions				= new Effect[5];
	/**
	 * One flag per normal level 0 to 49, set when that level's falling item is caught or bought in
	 * the shop. It is saved.
	 */
	public static boolean[]			collectedItems;
	/**
	 * Per world: whether the story shown when some, but not all, of the world's items are
	 * collected has been seen.
	 */
	public static boolean[]			partialStoryShown;
	/**
	 * Per world: whether the story shown once all ten items are collected has been seen. All five
	 * set makes the summary enable cheatMode.
	 */
	public static boolean[]			worldStoryShown;
	public static Sprite			trophySprite;
	/**
	 * One item sprite per world, loaded from /l1. The frame drawn is the level's place within its
	 * group of ten.
	 */
	public static Sprite[]			level1Sprites;
	/**
	 * Falling item position in fixed point. trophyY -1 means no item is falling.
	 */
	public static int				trophyX;
	public static int				trophyY;
	public static Sprite			mapSprite;
	public static Sprite			hudSprite;
	/**
	 * Shared generator for challenge rolls, power-up kinds, slot results, boss shots and effect
	 * jitter.
	 */
	public static Random			random				= new Random();
	public static int				challengeRoll		= 0;
	/**
	 * Counts gameplay frames. On the 129th frame it adds 64 to dx of every free ball and starts
	 * over at 0.
	 */
	public static int				speedUpTimer;
	/**
	 * Shared cursor. Menus use it as the highlighted entry, states 13 and 1002 as their loading
	 * step, and gameplay copies paddle.velocity into it as the spin passed to bounce.
	 */
	public static int				selection;
	/**
	 * Frames spent in the current state or round. Bonus rounds also reset it to time their own
	 * phases.
	 */
	public static int				stateTicks;
	/**
	 * Layout and brick grid of the current level. startLevel creates it and releaseResources drops
	 * it.
	 */
	public static GameFlags				level;
	/**
	 * Normal levels are 0 to 49, where world = level / 10, and 60 to 69 are special levels. Bonus
	 * rounds leave it on the last normal level played.
	 */
	public static int				currentLevel;
	public static boolean			bonusHintShown			= false;
	/**
	 * Player paddle, recreated by startLevel for each level.
	 */
	public static Paddle			paddle;
	/**
	 * Computer paddle at y 17 px (4352), created by startLevel in bonus mode for the duel worlds.
	 */
	public static Paddle			opponent;
	/**
	 * Opponent step per frame by difficulty, in fixed point: 768 is 3 px and 1024 is 4 px.
	 */
	public static int[]				opponentSpeeds			= { 768, 768, 768, 768, 1024 };
	/**
	 * Frames the opponent stands still after each player hit, by difficulty.
	 */
	public static int[]				opponentDelays			= { 8, 7, 7, 6, 6 };
	/**
	 * How far beside the ball the opponent aims, by difficulty: 512 is 2 px and 1536 is 6 px.
	 */
	public static int[]				opponentAimOffsets			= { 512, 768, 1024, 1280, 1536 };
	/**
	 * Opponent level 0 to 4. It also sets the chained bonus prize and, for the extra bonus, the
	 * background and level 55 + difficulty.
	 */
	public static int				difficulty			= 0;
	/**
	 * Set when the extra bonus is entered from the map summary. While set, world may pass 4 during
	 * play.
	 */
	public static boolean			extraBonusMode				= false;
	/**
	 * Frames left before the opponent moves again.
	 */
	public static int				opponentDelay			= 0;
	/**
	 * 0 to 4 for the normal worlds and 5 to 9 for the chained extra bonus rounds, where world - 5
	 * is the difficulty.
	 */
	public static int				world		= 0;
	/**
	 * Flips on every player hit, so the opponent aims alternately left and right of the ball.
	 */
	public static boolean			aimLeft			= true;
	/**
	 * True during a bonus round. State 5 then runs the per-world bonus logic instead of the normal
	 * intro panel, HUD and level end.
	 */
	public static boolean			bonusMode			= false;
	/**
	 * Cash paid for each won chained bonus round: (difficulty + 1) * 10000.
	 */
	public static int				bonusPrize			= 0;
	/**
	 * Set while the chained extra bonus runs. A won round then moves on to the next world and
	 * difficulty.
	 */
	public static boolean			bonusChain		= false;
	/**
	 * Per-round counter whose meaning depends on the bonus world: lost exchanges in world 0 and in
	 * the duel, and the frame interval between row drops in world 2.
	 */
	public static int				bonusCounter			= 0;
	/**
	 * Bonus-round progress: hits on the catcher or boss, rows dropped in world 2, or points won in
	 * the duel.
	 */
	public static int				hitCount		= 0;
	public static int				lastValue				= 0;
	/**
	 * Up to 9 balls, with the first ballCount slots live. A removal moves the last live ball into
	 * the freed slot.
	 */
	public static Ball[]			balls;
	public static int				ballCount;
	/**
	 * Bit n opens world-map stage n, and worldBit gives the bit of a world. Stages 0 and 1 are
	 * opened at startup.
	 */
	public static int				unlockedWorlds			= 0;
	/**
	 * True when the player hit the ball last and false after an opponent return. swapPaddles grows
	 * the side it names.
	 */
	public static boolean			lastHitByPlayer;
	/**
	 * World-0 catcher animation, created lazily on the first bonus frame.
	 */
	public Effect					catcherEffect;
	/**
	 * Catcher position in fixed point relative to the playfield origin. One brick column is 2560
	 * (10 px) and one row is 1280 (5 px).
	 */
	public int						catcherX				= 0;
	public int						catcherY			= 0;
	/**
	 * Catcher phase: 0 waits for launch, 4 moves, 1 places a brick, 2 flashes after a hit, and 3
	 * explodes.
	 */
	public int						catcherPhase;
	/**
	 * 0 moves right, 1 moves left, and 2 moves vertically. verticalDir then gives 0 for down or 1
	 * for up.
	 */
	public int						horizontalDir				= 0;
	public int						verticalDir			= 0;
	/**
	 * Capped at 99 at the start of each frame.
	 */
	public static int				lives;
	/**
	 * Capped at 99999999 at the start of each frame. The save keeps only its low 32 bits.
	 */
	public static long				cash				= 100L;
	/**
	 * Side the paddle leaves on in the outro. It is left when the paddle centre was at or left of
	 * 88 px (22528).
	 */
	public static boolean			exitLeft;
	/**
	 * The ten best final cash totals, highest first, kept in order by updateHighScores.
	 */
	public static long[]			highScores;
	public static int				progress			= 1;
	public static boolean			soundOn				= true;
	public static boolean			vibrationEnabled	= true;
	/**
	 * Graphics used by drawEffects and the startup screens. State 36 sets it when the startup
	 * effect begins.
	 */
	public static Graphics			graphicsCtx;
	public static int				levelCount;
	/**
	 * Byte offset of each level in levels.dat, read by loadLevelIndex.
	 */
	public static int[]				levelOffsets;
	/**
	 * True while the challenge offer panel is shown. The next key press hides it.
	 */
	public static boolean			challengeOffered			= false;
	/**
	 * True once a challenge has been offered for this level. State 42 then checks its rule.
	 */
	public static boolean			challengeActive			= false;
	/**
	 * Level-start step: 0 shows the intro panel, 1 waits for the launch key, and 2 or more is live
	 * play.
	 */
	public static int				introStep;
	/**
	 * State that state 33 returns to when the story ends. It is set back to gameplay (5)
	 * afterwards.
	 */
	public static int				storyReturnState			= 5;
	/**
	 * Set on the first frame the level is found cleared. The level-end stories run on that frame
	 * and the outro starts on the next.
	 */
	public static boolean			levelEndHandled			= false;
	/**
	 * Stops ball movement once the level is cleared. startLevel clears it.
	 */
	public static boolean			ballsFrozen			= false;
	/**
	 * Up to three story pages. State 33 splits a page at '*' into two.
	 */
	public static String[]			storyPages			= new String[3];
	public static int				storyPage;
	/**
	 * Number of story pages, held at 2 or less after a split.
	 */
	public static int				storyPageCount;
	public static int				lives2				= 0;
	/**
	 * Counts launches made from the introStep 1 wait.
	 */
	public static long				launchCount		= 0L;
	/**
	 * Stories shown in this level. The checks against it keep each story from repeating, and
	 * startLevel resets it.
	 */
	public static int				storiesShown;
	public static int				scrollInterval;
	/**
	 * Last message fetched by loadMessage. It is shown when the level's item is caught or bought.
	 */
	public static String			currentMessage;
	/**
	 * Set by power-up kind 9. The first ball that reaches 132 px bounces off and clears it.
	 */
	public static boolean			barrierActive			= false;
	/**
	 * Cached full-screen background for menu and info screens. Several callers store the shared
	 * offscreenImage that renderBackground returns.
	 */
	public static Image				backgroundImage;
	public static Sprite[]			level2Sprites;
	/**
	 * Set on each gameplay frame while running. run() then subtracts the frame time from timeLeft
	 * and clears it.
	 */
	public static boolean			updateTimer		= true;
	/**
	 * True once the ball is launched. The level timer and world-2 row drops advance only while it
	 * is set.
	 */
	public static boolean			running			= false;
	/**
	 * Level timer in milliseconds, where 180000 is three minutes. The results screen converts what
	 * is left into cash.
	 */
	public static long				timeLeft			= 180000L;
	/**
	 * Timestamp for the results and outro screens. The outro first uses 0 to mean its brick sweep
	 * is still running.
	 */
	public static long				stateTimer;
	/**
	 * Keeps the world-4 cash doubling in state 27 to once. It is saved.
	 */
	public static boolean			bonusApplied				= false;
	public static Sprite[]			menuSprites			= null;
	public static Sprite			level2Sprite		= null;
	/**
	 * Soft-key labels drawn by drawBanner. When both are empty the banner is skipped.
	 */
	public static String			leftSoftKeyText		= "";
	public static String			rightSoftKeyText		= "";
	/**
	 * Values drawHud last drew, which isTimeChanged compares against. startLevel sets them to -1
	 * so the first frame draws.
	 */
	public static long				lastCash;
	public static int				lastSecondDigit;
	public static int				lastHitCount;
	public static int				lastCounterShown;
	public static int				lastLivesShown;
	/**
	 * Set when the HUD needs drawing this frame. Gameplay draws it and clears the flag.
	 */
	public static boolean			hudRedraw		= false;
	/**
	 * Lets isTimeChanged report one redraw in a bonus round even when its counters never change.
	 */
	public static boolean			shownOnce			= false;
	public static boolean			forceRedraw			= false;
	/**
	 * Frame counter wrapped to 0..255. The barrier colour phase comes from it.
	 */
	public static int				frameCount			= 0;
	/**
	 * Progress 0 to 4 through the main-menu key sequence that opens every stage.
	 */
	public static int				unlockCheatStep	= 0;
	/**
	 * Progress 0 to 4 through the main-menu key sequence that sets livesPerDeath to 0.
	 */
	public static int				livesCheatStep			= 0;
	/**
	 * Frames left to show the cheat notice on the main menu.
	 */
	public static int				cheatMessageTimer			= 0;
	/**
	 * Lives taken per lost ball. The lives cheat sets it to 0.
	 */
	public static int				livesPerDeath			= 1;
	public static String			cheatName			= "";
	/**
	 * Set when a ball was lost in this level. It cancels the 2000 clear bonus and fails challenge
	 * 0.
	 */
	public static boolean			lifeLost				= false;
	public static boolean			forceHudRedraw			= false;
	/**
	 * Multiplier for item and power-up cash. It is reset to 1 on a new game and on each lost life.
	 */
	public static int				scoreMultiplier				= 1;
	/**
	 * drawStory uses it as the x of the world character sprite, which slides left to 83.
	 */
	public static int				bubbleY			= 0;
	/**
	 * y of the story box's top edge.
	 */
	public static int				bubbleTop			= 0;
	/**
	 * Four colour phases for the five barrier lines, which are drawn at y 130 to 134.
	 */
	public static int[][]			barrierColors			= { { 3182832, 53488, 15790320, 53488, 3182832 },
															{ 61552, 11595824, 15790288, 11595824, 61552 },
															{ 12644352, 15790112, 15790288, 15790112, 12644352 },
															{ 61552, 11595824, 15790288, 11595824, 61552 } };
	/**
	 * Column of the world-2 special brick in the newest row. The next row's target column is kept
	 * at least 2 columns from it.
	 */
	public int						specialColumn;
	public int						targetColumn;
	/**
	 * Line-broken text buffers filled by wrapText: slots 0 to 3 for help, 4 for the story, 5 for
	 * the result screen and 6 for the ending.
	 */
	public static StringBuffer[]	pageLines			= new StringBuffer[17];
	/**
	 * Lets the result and ending screens wrap their text once and redraw it from pageLines
	 * afterwards.
	 */
	public static boolean			titleShown			= false;
	public static long				idleMillis			= 0L;
	/**
	 * x offsets of the five names shown on the summary screen.
	 */
	public int[]					bonusOffsets		= { 0, 24, 42, 56, 32 };
	/**
	 * True while offscreenImage holds the current help page. A key press clears it so the next
	 * frame redraws.
	 */
	public static boolean			helpDrawn			= false;
	/**
	 * Startup effect counter, raised each frame by state 36 from -1. At 10 the particles are
	 * seeded, 11 to 18 animate, 19 shows the logo, and above 48 loading begins.
	 */
	public static int				effectMode			= -1;
	/**
	 * Line colour of each particle layer. drawParticles reads one entry per layer.
	 */
	public static int[]				effectPalette		= { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
	/**
	 * 8 layers x 20 rows x a left and a right inset, written by initParticles.
	 */
	public static int[]				particleCoords			= new int[320];
	/**
	 * Cleared by a bonus phase to skip ball movement for the rest of that frame. Gameplay sets it
	 * back after the ball loop.
	 */
	public static boolean			ballsEnabled		= true;
	/**
	 * A world-2 row drop that waits for the ball to be low enough.
	 */
	public static boolean			rowPending;
	public static boolean			drawFlag			= true;
	/**
	 * Shared 128x160 image for cached screens. renderBackground and drawHelp both draw into it.
	 */
	public Image					offscreenImage		= Image.createImage(128, 160);
	/**
	 * Per-state caches of 20 slots, emptied whenever the state changes.
	 */
	public static String[]			textCache			= new String[20];
	public static int[][]			imageCache			= new int[20][];
	/**
	 * Status line shown at y 141 for messageTimer frames.
	 */
	public static String			statusText;
	public static int				messageTimer;
	/**
	 * keysHeld as of the previous frame. updateKeys uses it to find new presses.
	 */
	public static int				prevKeys;
	/**
	 * Bits of keys that went down since the last frame. Screens test masks of mapKey bits against
	 * it.
	 */
	public static int				keysPressed;
	/**
	 * Bits of keys currently down, set by the key callbacks.
	 */
	public static int				keysHeld;
	/**
	 * Releases that came before any frame saw the press. They are cleared from keysHeld after the
	 * next frame.
	 */
	public static int				releasedKeys;
	/**
	 * Current screen. renderFrame switches on it, and -1 ends the run loop.
	 */
	public static int				state;
	/**
	 * State to return to after the pause menu or after hideNotify.
	 */
	public static int				previousState;
	public static int				subState;
	public static boolean			loading;
	/**
	 * Set by hideNotify and pauseGame. Key events are ignored while it is set.
	 */
	public static boolean			paused;
	/**
	 * Time of the previous run() pass, used for the timer step.
	 */
	public static long				lastTime;
	/**
	 * State seen by the previous frame. A change clears the text and image caches.
	 */
	public static long				lastState;
	/**
	 * When playMusic last started a track. New starts within 100 ms of it are refused.
	 */
	public static long				lastSoundTime;
	/**
	 * Sound bank bytes, divided into tracks by soundOffsets.
	 */
	public static byte[]			soundData;
	/**
	 * Counts playMusic calls.
	 */
	public static int				soundRequests;
	/**
	 * MIDI player started by playMusic. stopMusic stops and closes it.
	 */
	public static Player			player;
	public static VolumeControl		volumeControl;
	/**
	 * Velocity the world-1 boss gives the ball when its shot ends.
	 */
	public int						bossShotDx			= 0;
	public int						bossShotDy		= 0;
	/**
	 * Buffer filled by loadResource and also given to Sprite.data. Each loader drops this
	 * reference once its sprites are built.
	 */
	public static byte[]			fileBuffer;
	/**
	 * Set once the 1000000 fee for world 4 is paid. Without it, finishing world 3 or continuing in
	 * world 4 goes back to the map. It is saved.
	 */
	public static boolean bonusUnlocked = false;
	public static String[] extraTexts;

	static {
		// Starts in state 10, the startup screen, with no keys down and no timing yet.
		statusText = null;
		messageTimer = 0;
		prevKeys = 0;
		keysPressed = 0;
		keysHeld = 0;
		releasedKeys = 0;
		state = 10;
		previousState = 0;
		subState = 0;
		loading = false;
		paused = false;
		lastTime = 0L;
		lastState = -1L;
		lastSoundTime = 0L;
		soundRequests = 0;
	}

	// Speed grows as the bricks go; outside bonus mode it is recomputed at most every 200 ms
	public static final int ballSpeed() {
		// The lower bound for every returned value is minSpeed; with currentLevel 0 it is 832,
		// and the upper bound is always 1408.
		int minSpeed = 832 + 5 * currentLevel;

		// Bonus rounds, the extra chain and GameFlags.locked all skip the brick-based speed below.
		if (!bonusMode && !bonusChain && !GameFlags.locked) {
			int progress;

			// Progress runs ahead of the level's end: with maxSpeedLevel 100 and speedLevel 50 it is 50 - 40 =
			// 10. Early on it goes negative, which would push the speed above 1408, hence the
			// clamp below.
			if ((progress = GameFlags.speedLevel) != GameFlags.maxSpeedLevel) {
				progress = GameFlags.speedLevel - (GameFlags.maxSpeedLevel - GameFlags.speedLevel) * 4 / 5;
			}

			int speed;

			// GameFlags.maxSpeedLevel must not be zero here or in the step limit below, or the division
			// throws.
			if ((speed = 1408 - (1408 - minSpeed) * progress / GameFlags.maxSpeedLevel) > 1408) {
				speed = 1408;
			}

			// Growth per call is capped at (1408 - minSpeed) / maxSpeedLevel, so with minSpeed 832 and
			// maxSpeedLevel 100 the speed rises at most 5 per call. Drops are not capped.
			if (speed - lastBallSpeed > (1408 - minSpeed) / GameFlags.maxSpeedLevel && !speedHeld) {
				speed = lastBallSpeed + (1408 - minSpeed) / GameFlags.maxSpeedLevel;
				speedChanged = true;
			}

			// With speed 1132 at currentLevel 0, (1132 - 832) / 15 is 20, so the held ramp would
			// reach that speed again in 15 seconds.
			speedStep = (speed - 832 - 5 * currentLevel) / 15;

			if (!speedHeld) {
				// Inside the 200 ms window the cached value is returned, raised to minSpeed,
				// so the result never falls below the floor even if currentLevel changed.
				if (System.currentTimeMillis() - lastSpeedTime <= 200L && lastSpeedTime != 0L) {
					if (lastBallSpeed < minSpeed) {
						lastBallSpeed = minSpeed;
					}
					return lastBallSpeed;
				}

				// The timestamp moves only when a full computation runs, so every call within 200
				// ms of it reuses lastBallSpeed.
				lastSpeedTime = System.currentTimeMillis();

				if (speedBoost != 0) {
					// Each unit of speedBoost shifts the speed by 256, clamped to
					// [minSpeed, 1408]. A boost of 1 from 1351 gives 1607, clamped to 1408.
					if ((speed += speedBoost * 256) < minSpeed) {
						speed = minSpeed;
					}
					if (speed > 1408) {
						speed = 1408;
					}
				}

				lastBallSpeed = speed;
				return speed;
			}

			// When held before any timestamp exists, the floor is returned and heldSpeed is
			// left untouched.
			if (lastSpeedTime == 0L) {
				return minSpeed;
			}

			int seconds = 1;

			if (lastSpeedTime != 0L) {
				// Whole elapsed seconds, so the target climbs one speedStep per second for at
				// most 15 seconds. After that the hold is released and the timestamp restarted.
				seconds = (int) ((System.currentTimeMillis() - lastSpeedTime) / 1000L);
			}

			if (seconds <= 15) {
				// Example: speedStep 20, 3 elapsed seconds and currentLevel 0 give 20 * 3 + 832 =
				// 892.
				heldSpeed = speedStep * seconds + 832 + 5 * currentLevel;
				lastBallSpeed = heldSpeed;
			} else {
				speedHeld = false;
				lastSpeedTime = System.currentTimeMillis();
			}

			return heldSpeed;
		}

		// In bonus, pending or locked mode the speed ignores the bricks left and starts at a fixed
		// 1280 before the velocity shift.
		int speed = 1280;

		if (speedBoost != 0) {
			if ((speed = 1280 + speedBoost * 256) < minSpeed) {
				speed = minSpeed;
			}
			if (speed > 1408) {
				speed = 1408;
			}
		}

		return speed;
	}

	/**
	 * Zero counts as positive, so signOf(0) is 1.
	 */
	public static final int signOf(int value) {
		return value >= 0 ? 1 : -1;
	}

	/**
	 * Reads a little-endian 16-bit value from the first two bytes, so {0x34, 0x12} gives 0x1234.
	 * The & 0xFF masks stop Java's signed bytes from spreading their sign, which keeps the result
	 * in 0 to 65535.
	 */
	public static final int readShortLE(byte[] bytes) {
		return bytes[0] & 0xFF | (bytes[1] & 0xFF) << 8;
	}

	/**
	 * Same as readShortLE but starting at offset. loadStrings uses it for each length prefix.
	 */
	public static final int readShortLEAt(byte[] bytes, int offset) {
		return bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8;
	}

	/**
	 * Reads a little-endian 32-bit value from the first four bytes. A top byte of 0x80 or more
	 * gives a negative int.
	 */
	public static final int readIntLE(byte[] bytes) {
		return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
	}

	/**
	 * Moves selection through count menu entries and reports whether one was chosen. Keys -1, -3,
	 * 50 and 52 step back, keys -2, -4, 54 and 56 step forward, and -7, 53, -5 or -6 choose.
	 * Callers test -6 themselves to treat it as back.
	 */
	public static final boolean handleMenuKeys(int count) {
		if ((keysPressed & 0x505) != 0) {
			playSound(-2, 1);
			--selection;

			// With five entries, as in the pause menu, entry 2 is stepped over in both directions.
			if (selection == 2 && count == 5) {
				--selection;
			}
		}

		if ((keysPressed & 0x500A) != 0) {
			playSound(-2, 1);
			++selection;

			if (selection == 2 && count == 5) {
				++selection;
			}
		}

		// Wraps into 0..count - 1: with count 7, -1 becomes 6 and 7 becomes 0.
		selection = (selection + count) % count;

		boolean pressed = (keysPressed & 0x80810) != 0;

		if ((keysPressed & 0x100000) != 0) {
			pressed = true;
		}
		if (pressed) {
			playSound(5, 1);
		}
		return pressed;
	}

	/**
	 * Draws the soft-key labels on the bottom row at y 152, the left label aligned left at x 0 and
	 * the right label aligned right at x 127.
	 */
	public static final void drawBanner(Graphics g) {
		if (leftSoftKeyText.compareTo("") == 0 && rightSoftKeyText.compareTo("") == 0) {
			return;
		}

		fonts[0].variant = 0;
		Sprite.graphics = g;

		// In effect the strip is filled only in state 40 when confirmReturnState is neither 20 nor 47.
		if ((state == 40)
				&& (confirmReturnState != 20)
				&& ((state >= 42 && state != 43 && state != 47 && state != 45 && state != 21 && state != 50 && state != 49 && state != 60)
						|| (state == 40 && confirmReturnState != 47))) {
			if (state == 40 && confirmReturnState == 39) {
				g.setColor(palette[0]);
			} else if (world >= 0 && world < 5) {
				g.setColor(palette[world]);
			} else {
				g.setColor(palette[0]);
			}

			g.fillRect(0, 152, 35, 8);
		}

		if (leftSoftKeyText.compareTo("") != 0) {
			drawText(g, 0, 1, 152, leftSoftKeyText, 0, 10, false);
		} else if (state == 40 && confirmReturnState == 39) {
			int color = g.getColor();
			g.setColor(palette[0]);
			g.fillRect(0, 148, 20, 12);
			g.setColor(color);
		}

		if (rightSoftKeyText.compareTo("") != 0) {
			drawText(g, 0, 127, 152, rightSoftKeyText, 1, 11, false);
		}
	}

	/**
	 * Paints the level-loading bar at the given percent. Both soft-key labels are cleared so the
	 * banner stays off.
	 */
	public static final void drawLoadingBar(Graphics g, int progress) {
		rightSoftKeyText = "";
		leftSoftKeyText = "";

		int centerY = 0;
		int centerX = 0;

		if (loadState == -1) {
			g.setClip(0, 0, 128, 160);
			g.setColor(4456538);
			g.fillRect(0, 0, 128, 160);
			fonts[1].variant = 1;
			drawText(g, 1, 64, 78, stringTable[95], 2);
		} else {
			centerY = 104;
			centerX = 70;
		}

		if (loadState != -1) {
			g.setColor(0);
			g.drawRect(centerX - 1, 95 + centerY - 1, 35 + 2, 4);
			g.setColor(16730112);
			g.drawRect(centerX, 95 + centerY, 35, 2);
			g.setColor(16777215);
			// Fill width is 35 * progress / 100 - 1 px, so 50 percent gives 16.
			g.fillRect(1 + centerX, 96 + centerY, 35 * progress / 100 - 1, 1);
		} else {
			g.setColor(7995628);
			g.drawRect(40, 98 + centerY, 50 - 2, 7);
			g.setColor(3724031);
			g.drawRect(40 - 1, 97 + centerY, 50, 9);
			g.setColor(2765820);
			g.drawRect(40 - 2, 96 + centerY, 50 + 2, 11);
			g.setColor(16777215);
			// Fill width is 50 * progress / 100 - 3 px, so 50 percent gives 22 and 100 percent
			// gives 47, inside the 48-wide inner frame.
			g.fillRect(40 + 1, 101 + centerY, 50 * progress / 100 - 3, 2);
			g.setColor(11534335);
			g.drawLine(40 + 1, 100 + centerY, 40 + 50 * progress / 100 - 3, 100 + centerY);
			g.drawLine(40 + 1, 103 + centerY, 40 + 50 * progress / 100 - 3, 103 + centerY);
			g.setColor(3724031);
			g.drawLine(40 + 1, 99 + centerY, 40 + 50 * progress / 100 - 3, 99 + centerY);
			g.drawLine(40 + 1, 104 + centerY, 40 + 50 * progress / 100 - 3, 104 + centerY);
		}
	}

	/**
	 * Decides whether drawHud must run this frame. A true result also sets hudRedraw.
	 */
	public static final boolean isTimeChanged() {
		int seconds;
		// The ones digit of the seconds: timeLeft 125000 gives 125 seconds and digit 5.
		int digit = (seconds = (int) timeLeft / 1000) % 10;

		if (!bonusMode) {
			// Outside bonus mode, the HUD is redrawn only when the seconds digit, cash, lives or a
			// forced flag changed since drawHud last recorded them.
			if (lastSecondDigit == digit && lastCash == cash && lastLivesShown == lives && !forceHudRedraw && !forceRedraw) {
				return false;
			}
		} else if (lastHitCount == hitCount && lastCounterShown == bonusCounter) {
			if (!shownOnce) {
				shownOnce = true;
				return true;
			}
			return false;
		}

		hudRedraw = true;
		return true;
	}

	/**
	 * Types 1 to 4 draw titleSprite frames 2, 1, 3 and 0. Any other type only sets the colour.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int type, int bgColor) {
		g.setColor((bgColor != 0xFF00FF) ? 0xFF000000 : 0xFFFFFFFF);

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

	/**
	 * Draws the status line, timer, cash and lives, then records the drawn values so isTimeChanged
	 * can skip frames where nothing changed.
	 */
	public static final void drawHud(Graphics g, boolean highlight) {
		g.setClip(0, 0, 128, 160);
		fonts[1].variant = 1;
		fonts[0].variant = 3;
		if (messageTimer != 0 && statusText != null && !bonusMode) {
			drawText(g, 0, 64, 141, statusText, 2, 1, false);
		}

		int secondsTotal = (int) timeLeft / 1000;
		int minutes = secondsTotal / 60;
		int seconds = secondsTotal % 60;
		int minTensDigit = (minutes / 10) % 10;
		int minOnesDigit = minutes % 10;
		int secTensDigit = (seconds / 10) % 10;
		int secOnesDigit = seconds % 10;
		// timeLeft 125000 gives 2 minutes and 5 seconds, shown as 2:05. The seconds part is built
		// from two single digits, so it has two characters.
		String timerText = "" + (minTensDigit + minOnesDigit) + ":" + secTensDigit + secOnesDigit;

		if (bonusMode) {
			// For world 2 nothing is drawn and the last values are not recorded, so
			// isTimeChanged keeps seeing a change.
			if (world != 2) {
				if (world != 4 && world < 5) {
					bottomSprite.variant = 1;

					// Draws 10 - hitCount icons spaced 10 px apart. Counter 10 or more draws
					// none.
					for (int i = 0; i < 10 - hitCount; ++i) {
						bottomSprite.drawFrame(0, 3 + i * 10, 2, 0);
					}

					bottomSprite.variant = 0;
				} else {
					drawText(g, 1, 64, 0, "" + hitCount + ":" + bonusCounter, 2, 4, false);
				}

				lastHitCount = hitCount;
				lastCounterShown = bonusCounter;
			}
			return;
		}

		// highlight moves the timer to y 32 after stringTable[96], for the results screen, and
		// leaves the cash out.
		if (highlight) {
			drawText(g, 0, 64, 32, stringTable[96] + timerText, 2, 2, false);
		} else {
			drawText(g, 1, 118, 1, timerText, 2, 2, false);
			drawText(g, 1, 64, 1, "$" + cash, 2, 3, false);
		}

		drawText(g, 1, 11, 1, "" + lives, 0, 4, false);
		lastSecondDigit = secOnesDigit;
		lastCash = cash;
		lastLivesShown = lives;
	}

	// Marks line breaks with '\\' so that no line is longer than lineLength characters
	public static final void wrapText(String text, int lineLength, int lineIndex) {
		// Works on a copy held in pageLines[lineIndex]. Each pass skips past any break already in
		// the next lineLength characters, jumps lineLength ahead, and turns the space at or before
		// that point into '\'. When the jump passes the end, the last character becomes the final
		// '\' instead of being kept. With lineLength 4, 'ab cd ef ' becomes 'ab\cd\ef\'.
		int start = 0;
		int end = text.length();
		pageLines[lineIndex] = new StringBuffer(text);
		boolean isLastLine = false;

		while (!isLastLine) {
			for (int k = 0; k < lineLength; k++) {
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

				while (pageLines[lineIndex].charAt(start) != ' ') {
					start--;
				}

				pageLines[lineIndex].setCharAt(start, '\\');
			}
		}
	}

	/**
	 * Draws each '\'-terminated segment of text on its own line. Text after the last '\' is not
	 * drawn. The variant argument becomes drawText's font id and fontType its alignment. Lines are
	 * 11 px apart for variant 1 and 10 px otherwise.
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
		int starPos = message.indexOf('*');
		// Panel width allows 4 px per character plus 10, so 9 characters give 46 px, centred on x
		// 64. With a '*', the part before it sets the width and the panel grows 10 px for the
		// second line.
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

	/**
	 * Paints the plain text-screen background through Sprite.graphics: a solid fill, two header
	 * frames, and 38 side strips 3 px apart from y 37 down both edges.
	 */
	public final void drawBackground() {
		Graphics g = Sprite.graphics;
		g.setClip(0, 0, 128, 160);
		g.setColor(16775314);
		g.fillRect(0, 0, 128, 160);

		level2Sprite.drawFrame(0, 0, 0, 0);
		level2Sprite.drawFrame(1, 64, 0, 0);

		for (int i = 0; i < 38; i++) {
			level2Sprite.drawFrame(2, 0, 37 + (i * 3), 0);
			level2Sprite.drawFrame(2, 125, 37 + (i * 3), 0);
		}

		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.drawLine(1, 158, 126, 158);
	}

	/**
	 * Ending screen. The final cash is appended to the text, which is wrapped into pageLines[6]
	 * only on the first frame.
	 */
	public final void showEndScreen() {
		drawBackground();
		Graphics g = Sprite.graphics;
		drawText(g, 1, 64, 42, stringTable[102], 2);

		if (!titleShown) {
			wrapText(stringTable[103] + "$" + cash + ". ", 30, 6);
		}

		String text = new String(pageLines[6]);
		drawWrappedLines(text, 6, 58, 0, 0);
		titleShown = true;
	}

	/**
	 * Result screen opened from the main menu. Its text is wrapped into pageLines[5] once, and the
	 * cash is printed below it.
	 */
	public final void showResultScreen() {
		drawBackground();
		Graphics g = Sprite.graphics;
		drawText(g, 1, 64, 42, stringTable[104], 2);
		drawText(g, 1, 64, 52, stringTable[205], 2);

		if (!titleShown) {
			wrapText(stringTable[105], 30, 5);
		}

		drawText(g, 1, 64, 140, "$" + cash, 2);
		String text = new String(pageLines[5]);
		fonts[0].variant = 2;
		drawWrappedLines(text, 8, 68, 0, 0);
		titleShown = true;
	}

	// Colours 10 and 11 both advance to colour 12.
	public static final int nextColor(int color) {
		if (color != 10 && color != 11) {
			return color + 1;
		}
		return 12;
	}

	/**
	 * State 53 shows the bar at 90 percent and calls nextLevel on the next frame.
	 */
	public final void startNextLevel(Graphics g) {
		state = 53;
		drawLoadingBar(g, 50);
	}

	/**
	 * Lists the world names whose full story has been seen and counts the missing ones in j. A j
	 * of 0 enables cheatMode.
	 */
	public final void drawSummary() {
		Sprite.graphics.drawImage(backgroundImage, 0, 0, 0);
		int i = stringTable[106].indexOf("*");
		drawText(Sprite.graphics, 1, 64, 20, stringTable[106].substring(0, i), 2);
		// The second half stops one character before the end of the string, which drops its last
		// character.
		drawText(Sprite.graphics, 1, 64, 30, stringTable[106].substring(i + 1, stringTable[106].length() - 1), 2);
		drawText(Sprite.graphics, 1, 64, 60, stringTable[107], 2);
		fonts[0].variant = 1;
		drawText(Sprite.graphics, 0, 24, 85, ".........  ......  .....  ...........", 0);
		drawText(Sprite.graphics, 0, 42, 96, ".....................", 0);
		// j starts at 5 and loses one for each world with worldStoryShown set, so it ends as the
		// number still missing.
		int j = 5;
		for (int k = 0; k < 5; k++) {
			if (worldStoryShown[k]) {
				drawText(Sprite.graphics, 0, 10 + bonusOffsets[k] + (k == 4 ? 0 : 14), 83 + (k == 4 ? 11 : 0), stringTable[76 + k], 0);
				j--;
			}
		}
		switch (j) {
			case 0:
				drawText(Sprite.graphics, 1, 64, 110, stringTable[111], 2);
				cheatMode = true;
				break;
			case 1:
				drawText(Sprite.graphics, 1, 64, 110, stringTable[110], 2);
				break;
			default:
				drawText(Sprite.graphics, 1, 64, 110, stringTable[108] + " " + j + " " + stringTable[109], 2);
				break;
		}
	}

	/**
	 * Shows intro page 0 or 1 for state 34, with selection as the page number.
	 */
	public final void drawHelp() {
		if (!helpDrawn) {
			// The page is drawn once into offscreenImage by pointing Sprite.graphics there; helpDrawn
			// stays true until the next key press, so later frames only copy the cached image.
			Graphics bufferedGfx = Sprite.graphics;
			Sprite.graphics = offscreenImage.getGraphics();
			int saved = fonts[0].variant;
			drawBackground();
			fonts[0].variant = 2;
			switch (selection) {
				case 0:
					drawText(Sprite.graphics, 1, 64, 40, stringTable[112],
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
			fonts[0].variant = saved;
			// Sprite.graphics and the font frame must be restored here, or every later draw would go
			// to the offscreen image.
			Sprite.graphics = bufferedGfx;
			helpDrawn = true;
		}
		Sprite.graphics.drawImage(offscreenImage, 0, 0, 0);
		// Key -6 turns back a page and any other key turns forward. Leaving past page 1 opens the
		// world map, and leaving before page 0 opens the main menu.
		if (keysPressed != 0) {
			helpDrawn = false;
			if ((keysPressed & 1048576) != 0) {
				selection -= 1;
			} else {
				selection += 1;
			}
			if (selection == 2) {
				selection = 0;
				state = 21;
			} else if (selection == -1) {
				selection = 0;
				state = 20;
			}
			keysPressed = 0;
		}
	}

	/**
	 * Loads the 29161-byte /l3 bank: the five world backgrounds, the brick sprite and its effect,
	 * the HUD sprite and the effect sprite. Each new Sprite gets a byte offset into the bank,
	 * which loadResource also placed in Sprite.data.
	 */
	public final void loadLevel3() {
		loadResource("/l3", 29161);
		backgroundSprites = new Sprite[5];
		backgroundSprites[0] = new Sprite(0);
		backgroundSprites[1] = new Sprite(6220);
		backgroundSprites[2] = new Sprite(12174);
		backgroundSprites[3] = new Sprite(15990);
		backgroundSprites[4] = new Sprite(20775);
		GameFlags.brickSprite = new Sprite(24891);
		GameFlags.brickEffect = new Effect(GameFlags.brickSprite);
		hudSprite = new Sprite(26409);
		Paddle.reset();
		effectSprites = new Sprite[1];
		effectSprites[0] = new Sprite(28730);
		fileBuffer = null;
	}

	/**
	 * Handles the states renderFrame does not list. 29 resets and moves to game over, 45 is the
	 * story summary, 28 announces the next world, and 27 closes a won bonus round.
	 */
	public final void paintState(Graphics g) {
		switch (state) {
			case 29:
				leftSoftKeyText = "";
				rightSoftKeyText = "";
				state = 8;
				introStep = 0;
				return;
			case 45:
				drawSummary();
				leftSoftKeyText = stringTable[126];
				if (cheatMode)
					rightSoftKeyText = stringTable[132];
				else {
					rightSoftKeyText = "";
				}
				// Key -6 goes back to the world map.
				if ((keysPressed & 1048576) != 0) {
					state = 21;
					selection = 0;
				}
				// Confirm keys start the chained extra bonus at world 5 and difficulty 0, but only
				// once cheatMode is set.
				if ((keysPressed & 526352) != 0) {
					if (cheatMode) {
						difficulty = 0;
						world = 5 + difficulty;
						bonusMode = true;
						GameFlags.practiceMode = false;
						bonusChain = true;
						state = 13;
					}
				}
				break;
			// World announcement after a bonus. It names the next world through worldBit, and on
			// confirm it moves to that world's first level, returns to the map and saves.
			case 28: {
				leftSoftKeyText = " ";
				level.draw(g, true);
				drawPanel(g, 12, 45, 104, 43);
				String msg = new String(stringTable[196]);
				int idx = msg.indexOf('*');
				drawText(g, 1, 64, 50, msg.substring(0, idx),
						2);
				drawText(g, 1, 64, 62, msg.substring(
						idx + 1, msg.length()), 2);
				drawText(g, 1, 64, 77, stringTable[25
						+ worldBit(world + 1)], 2);
				lastValue = worldBit(world + 1);
				selectedWorld = lastValue;
				if ((keysPressed & 526352) != 0) {
					playSound(5, 1);
					bonusMode = false;
					world++;
					// The next world's first level, so world 2 gives level 20.
					currentLevel = world * 10;
					GameFlags.practiceMode = false;
					releaseResources();
					state = 21;
					saveGame();
				}
				break;
			}
			// Bonus-won screen.
			case 27: {
				leftSoftKeyText = "";
				rightSoftKeyText = stringTable[132];
				level.draw(g, true);
				drawText(g, 0, 127, 152, stringTable[132],
						1);
				if ((world == 4) && (!bonusApplied)) {
					cash = (cash * 2);
					bonusApplied = true;
				}
				drawText(g, 1, 64, 64, stringTable[194], 2);
				if ((keysPressed & 526352) != 0) {
					int bit = 2;
					// World 0 maps to bit 2 and worlds 1 to 4 map to bits 4 to 7. World 1 also sets
					// bit 3.
					switch (world) {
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
						unlockedWorlds |= 8;
					}
					// The bit is unset only the first time through a world. That visit shows the
					// intro whose menu text is strings 67+2*world and 68+2*world, e.g. 71 and 72 for
					// world 2.
					if ((unlockedWorlds & 1 << bit) == 0) {
						if (world < 4) {
							beginStory(2);
							storyPages[0] = stringTable[67
									+ world * 2];
							storyPages[1] = stringTable[67
									+ world * 2 + 1];
							storyReturnState = 28;
							unlockedWorlds |= (1 << bit);
						} else {
							titleShown = false;
							showEndFlag = false;
							state = 44;
						}
					} else if ((world == 3) && (!bonusUnlocked)) {
						state = 21;
						currentLevel += 1;
						selectedWorld = 6;
					} else if (world < 4) {
						bonusMode = false;
						GameFlags.practiceMode = false;
						startLevel(currentLevel + 1);
						state = 5;
						world += 1;
					} else {
						titleShown = false;
						state = 44;
					}
					saveGame();
				}
			}
		}
	}

	/**
	 * Draws the story box over the current screen. The world's character slides in, and once it
	 * arrives the page text, wrapped at 30 characters, appears.
	 */
	public final void drawStory(Graphics g) {
		// Slides 10 px per frame and stops at 83, so from 99 it goes to 89 and then 83.
		if (bubbleY > 83) {
			bubbleY -= 10;
			if (bubbleY < 83)
				bubbleY = 83;
		}
		if (world == 0) {
			g.setColor(-7601987);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (world == 1) {
			g.setColor(-16776985);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (world == 2) {
			g.setColor(-16207344);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (world == 3) {
			g.setColor(-3801088);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		if (world == 4) {
			g.setColor(-2198272);
			g.fillRect(0, 139, 128, 8);
			g.fillRect(29, 147, 70, 11);
		}
		menuSprites[world].drawFrame(0, bubbleY, 104, 0);
		fonts[0].variant = 0;
		if (bubbleY <= 83) {
			wrapText(storyPages[storyPage], 30, 4);
			String local = new String(pageLines[4]);
			int numLines = 0;
			for (int i = 0; i < local.length(); i++) {
				if (local.charAt(i) == '\\')
					numLines++;
			}
			g.setColor(5388717);
			// Box height is 10 px per line plus 10, with at least 50, so five lines give 60.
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
		fonts[0].variant = 1;
	}

	/**
	 * Loads the 4768-byte /l4 bank of bonus-round sprites described at level4Sprites.
	 */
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

	/**
	 * Shop header: the HUD strip, lives at the left and cash in the centre.
	 */
	public static final void drawMoneyHud() {
		bottomSprite.drawFrame(0, 1, 2, 0);
		fonts[1].variant = 1;
		drawText(
				Sprite.graphics, 1, 11, 1, "" + lives, 0);
		drawText(Sprite.graphics, 1, 64, 1, "$" + cash, 2);
	}

	/**
	 * Fills particleCoords with a left and a right inset for 20 rows in each of 8 layers. Each
	 * inset is the squared distance from row 10, plus 20 per layer, plus a random 0 to 49. Row 0
	 * of layer 0 gets 100 to 149, and row 10 of layer 2 gets 40 to 89.
	 */
	public static final void initParticles() {
		int idx = 0;
		for (int layer = 0; layer < 8; layer++) {
			for (int row = 0; row < 20; row++) {
				int delta = row - 10;
				if (delta < 0) {
					delta = -delta;
				}
				int dist = delta * delta;
				particleCoords[(idx++)] = dist + layer * 20
						+ Math.abs(random.nextInt() % 50);
				particleCoords[(idx++)] = dist + layer * 20
						+ Math.abs(random.nextInt() % 50);
			}
		}
	}

	/**
	 * layers must not exceed 8, the length of effectPalette. Coordinates are read in the same
	 * pair order initParticles wrote them.
	 */
	public static final void drawParticles(int layers, int spread) {
		int k = 0;
		for (int m = 0; m < layers; m++) {
			graphicsCtx.setColor(effectPalette[m]);
			for (int n = 0; n < 20; n++) {
				// A larger spread pulls the left edge left and the right edge right by 10 each.
				// A row is skipped when the edges cross.
				int i = particleCoords[(k++)] - spread * 10;
				int j = 128 - particleCoords[(k++)] + spread * 10;
				if (i < j) {
					graphicsCtx.drawLine(i, 70 + n, j, 70 + n);
				}
			}
		}
	}

	/**
	 * Runs one step of the startup effect, chosen by effectMode.
	 */
	public static final void drawEffects() {
		if (effectMode == 10) {
			graphicsCtx.setColor(0);
			graphicsCtx.fillRect(0, 0, 128, 160);
		}
		if (effectMode == 10) {
			initParticles();
		}
		if ((effectMode >= 11) && (effectMode <= 19)) {
			graphicsCtx.setColor(0);
			graphicsCtx.fillRect(0, 60, 128, 40);
		}
		if ((effectMode >= 11)
				&& (effectMode <= 14)) {
			// Modes 11 to 14 draw 2, 4, 6 and 8 layers with spread 7, 5, 3 and 1, so the lines
			// narrow.
			int layers = ((effectMode - 10) * 2);
			drawParticles(layers, 9 - layers);
		}
		if ((effectMode >= 15) && (effectMode <= 18)) {
			// Modes 15 to 18 draw 2 to 8 layers with spread equal to the layer count, so the lines
			// widen again.
			int layers = ((effectMode - 14) * 2);
			drawParticles(layers,
					layers);
		}
		if (effectMode == 19)
			logoSprite.drawFrame(0, (128 - logoSprite.width()) / 2, (160 - logoSprite.height()) / 2, 0);
	}

	/**
	 * Startup progress bar, 88 px wide when full, so 40 percent fills 35 px.
	 */
	public final void drawProgress(Graphics g,
			int percent) {
		g.setColor(16730112);
		g.drawString(
				"nahr\u00e1v\u00e1m...", 64, 139, 17);
		g.setColor(16739121);
		g.drawRect(20, 154, 88, 3);
		g.setColor(16777215);
		g.fillRect(21, 155,
				88 * percent / 100, 2);
	}

	/**
	 * Loads the 23878-byte /l2 bank: the menu splash, the world map, the text-screen frame and the
	 * map stage sprites.
	 */
	public final void loadLevel2() {
		loadResource("/l2", 23878);
		Sprite splashSprite = new Sprite(0);
		Graphics savedScreen = Sprite.graphics;
		// The splash is drawn into backBuffer by swapping Sprite.graphics, which is restored before
		// any other drawing.
		Sprite.graphics = backBuffer.getGraphics();
		splashSprite.drawFrame(0, 0, 0, 0);
		Sprite.graphics = savedScreen;
		System.gc();
		System.gc();
		mapSprite = new Sprite(13656);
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

	/**
	 * Loads the 19501-byte /l1 bank: the arrow sprite, HUD, walls, two fonts, the five world
	 * character sprites, the world item sprites and the power-ups.
	 */
	public final void loadLevel1() {
		loadResource("/l1", 19501);
		titleSprite = new Sprite(0);
		bottomSprite = new Sprite(198);
		borderPainter = new Sprite(279);
		fonts = new Sprite[7];
		fonts[0] = new Sprite(501);
		fonts[1] = new Sprite(2303);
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
		powerupSprite = new Sprite(18197);
		fileBuffer = null;
	}

	public final void initDisplay() {
		setFullScreenMode(true);
	}

	/** Reads the sound bank once; playMusic plays from it. */
	public final void loadSounds() {
		if (soundData == null) {
			loadResource("/s.dat", soundOffsets[soundOffsets.length - 1]);
			soundData = fileBuffer;
			fileBuffer = null;
		}
	}

	/** Loads the menu, level and bonus sprite banks. */
	public final void loadSprites() {
		loadLevel2();
		loadLevel3();
		loadLevel4();
	}

	/**
	 * Runs one frame of the current state, drawing to graphics and acting on that frame's key
	 * presses. paint calls it between updateKeys and clearReleasedKeys.
	 */
	public final void renderFrame(Graphics graphics) {
		frameCount = frameCount + 1 & 0xff;
		if (cash > 99999999L) {
			cash = 99999999L;
		}
		if (lives > 99) {
			lives = 99;
		}
		// A new state empties the 20-slot text and image caches.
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
			// The key 35 bit is moved once from keysHeld into the InputState latch.
			if (!InputState.specialKeyPressed && (keysHeld & 0x40000) != 0) {
				InputState.specialKeyPressed = true;
				keysHeld &= ~0x40000;
			}
			// Every 129th frame adds 64 to dx of each free ball. The world-1 boss round is left
			// out.
			if ((world != 1 || !bonusMode) && ++speedUpTimer > 128) {
				for (int i = 0; i < ballCount; i++) {
					if (paddle != null && balls[i] != paddle.heldBall) {
						balls[i].dx += 64;
					}
				}
				speedUpTimer = 0;
			}
			// Ball speeds are refreshed when brick progress moved, while the held ramp runs, or
			// after a capped rise.
			if (lastSpeedLevel != GameFlags.speedLevel || speedHeld || speedChanged) {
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
				hudRedraw = isTimeChanged();
			}
			level.draw(graphics, introStep == 0 || hudRedraw);
			if (barrierActive) {
				// The phase moves every two frames through the four barrierColors rows, drawn as
				// five lines around y 132.
				int phase = frameCount >> 1 & 3;
				for (int offset = -2; offset <= 2; offset++) {
					graphics.setColor(barrierColors[phase][offset + 2]);
					graphics.drawLine(9, 132 + offset, 118, 132 + offset);
				}
			}
			// At each world's first level, the world's two-page story plays once per level start.
			if (currentLevel < 60 && !bonusMode && currentLevel % 10 == 0 && storiesShown < 1) {
				beginStory(2);
				storyActive = true;
				storyPages[0] = stringTable[52 + world * 2];
				storyPages[1] = stringTable[52 + world * 2 + 1];
				state = 33;
			}
			// Auto-scrolling levels advance every scrollInterval frames once play runs.
			if (GameFlags.autoScroll && stateTicks % scrollInterval == 0 && running) {
				level.advance(17);
			}
			if (GameFlags.animating) {
				level.animate();
			}
			// The status line counts down. Paddle.messageActive keeps it going with
			// stringTable[184] when no other text is set.
			if (statusText != null && messageTimer != 0 || Paddle.messageActive) {
				if (statusText == null || messageTimer == 0) {
					statusText = stringTable[184];
				}
				messageTimer--;
			}
			if (introStep == 0 && !storyActive) {
				rightSoftKeyText = "";
				fonts[0].variant = 0;
				if (bonusMode) {
					// Chained bonus rounds show the prize before starting, and other bonus worlds
					// skip the panel.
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
					// First the level panel is shown. A key press then rolls 0 to 2, and a 1 swaps
					// in the challenge offer.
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
						// For example, currentLevel 12 in world 1 pays 500 + 100 * 22 = 2700.
						challengeReward = 500 + 100 * (currentLevel + world * 10);
						String text;
						int starIndex;
						// The '!' appended here is cut off again by the second line's substring,
						// which ends at length - 1. With no '*', the whole text goes on the second
						// line.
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
			// Waits for key 53 or -5 to launch. running stays false until then, which holds the
			// timer.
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
			// run() subtracts elapsed time only after frames that set this flag.
			if (running) {
				updateTimer = true;
			}
			if (GameFlags.targetOffset != GameFlags.currentOffset) {
				level.scrollToTarget();
			}
			// Paddle mode bit 0x2000 marks a destroyed paddle. Keys -3 or 52 call move(false) and
			// -4 or 54 call move(true), and the XOR skips movement when both groups are held.
			if ((paddle.mode & 0x2000) == 0) {
				if ((((keysHeld & 0x404) != 0 ? 1 : 0) ^ ((keysHeld & 0x1008) != 0 ? 1 : 0)) != 0) {
					if ((keysHeld & 0x404) != 0) {
						paddle.move(false);
					}
					if ((keysHeld & 0x1008) != 0) {
						paddle.move(true);
					}
				}
				if ((keysPressed & 0x810) != 0) {
					// lastSpeedTime records only the first launch of a life. It is cleared again when
					// a life is lost.
					if (lastSpeedTime == 0L) {
						lastSpeedTime = System.currentTimeMillis();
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
					balls[ballCount] = new Ball(16384, 30720, ballSpeed() / 3, ballSpeed());
					paddle.heldBall = balls[ballCount++];
				}
				paddle.mode = 1;
				paddle.pendingMode = 1;
				paddle.x = 16384;
			}
			// The paddle's velocity is stored in selection, and selection >> 1 becomes the spin
			// passed to each bounce.
			selection = paddle.velocity;
			paddle.update();
			updatePowerups(true);
			drawTrophy(graphics);
			updateEffects();
			level.update();
			level.tick();
			if (!ballsFrozen && ballsEnabled) {
				for (int i = 0; i < ballCount; i++) {
					if (balls[i] != paddle.heldBall) {
						balls[i].move();
						level.collide(balls[i]);
						// belowPaddle is cleared while the ball's bottom edge is more than 512 (2 px)
						// above the paddle top. The side-hit branch below sets it to reverse dx
						// only once.
						balls[i].belowPaddle &= balls[i].y + balls[i].radius > paddle.y - 512;
						if (balls[i].hits(paddle)) {
							aimLeft = !aimLeft;
							opponentDelay = opponentDelays[difficulty];
							if (balls[i].y - balls[i].lastStep > paddle.y - 512) {
								if (!balls[i].belowPaddle && balls[i].dy > 0) {
									balls[i].belowPaddle = true;
									balls[i].dx = -balls[i].dx;
								}
							} else if ((paddle.mode & 2) != 0 && paddle.heldBall == null && (prevKeys & 0x800) == 0) {
								paddle.heldBall = balls[i];
								balls[i].dx = balls[i].x - paddle.x;
								balls[i].dy = 0;
							} else {
								balls[i].belowPaddle = false;
								// The bounce comes from the hit offset, (x - paddle.x) * 2 * speed
								// / width. A hit half a width from the centre gives a value of
								// size speed, and a centre hit gives 0.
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
						// 33792 is 132 px, the barrier line.
						if (barrierActive && balls[i].y + balls[i].radius > 33792) {
							barrierActive = false;
							balls[i].dy = -balls[i].dy;
							balls[i].y = 33792 - balls[i].radius;
						}
						// A ball whose top edge passes 128 px (32768) is lost.
						if (balls[i].y - balls[i].radius > 32768) {
							// In a bonus round, losing ball 0 ends the exchange. Every ball is
							// removed, bonusCounter counts the loss, and renderFrame returns
							// early, skipping the rest of the frame including the soft-key bit
							// cleanup.
							if (bonusMode && i == 0) {
								for (int other = 1; other < ballCount; other++) {
									balls[other] = null;
								}
								ballCount = 0;
								bonusCounter++;
								return;
							}
							// When the last ball goes, 1000 is charged if bricks remain, with a
							// floor of 0, and the loop stops. Otherwise the last live ball fills
							// slot i and slot i is checked again.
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
						int minX = paddle.x - (paddleWidths[paddle.sizeLevel] / 2 << 8);
						int maxX = paddle.x + (paddleWidths[paddle.sizeLevel] / 2 << 8);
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
					// currentLevel stays on the last normal level during a bonus, so 49 means the
					// bonus after world 4's last level. The hint is shown once.
					if (currentLevel == 49 && !bonusHintShown && !extraBonusMode) {
						bonusHintShown = true;
						beginStory(1);
						storyPages[0] = stringTable[75];
						state = 33;
						storyReturnState = 5;
					}
					// Bonus worlds 0 to 3 finish with break bonusLogic. Worlds 4 to 9 leave the
					// switch and run the paddle duel below it.
					switch (world) {
					case 0: {
						if (catcherSprite == null) {
							catcherSprite = level4Sprites[8];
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
						// The catcher is drawn one pixel below its grid spot until it explodes.
						if (catcherPhase != 3) {
							catcherEffect.setPosition(catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP + 256);
							catcherEffect.update(0, 0, 0, true, false);
						}
						// The catcher works on the brick grid: 2560 (10 px) per column and 1280 (5
						// px) per row. The LEFT and TOP offsets match the playfield origin used
						// for brick effects in the outro.
						int column = catcherX / 2560;
						int row = catcherY / 1280;
						switch (catcherPhase) {
						case 0:
							if ((keysPressed & 0x810) != 0) {
								catcherPhase = 4;
							}
							break;
						// Ten frames after the catcher reaches an empty cell, a type-1 brick is
						// placed one column to its left, four grid rows up. At the first column it
						// steps right instead.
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
						// After a hit the catcher flashes by toggling variants until stateTicks,
						// restarted at 2, reaches 20.
						case 2:
							catcherEffect.sprite.variant = 1 - catcherEffect.sprite.variant;
							if (stateTicks >= 20) {
								catcherPhase = 4;
								catcherEffect.sprite.variant = 0;
							}
							break;
						// Explosions 0 to 3 go off at ticks 4, 6, 8 and 10, and the next tick
						// starts the won-round outro.
						case 3:
							if (stateTicks == 4) {
								spawnExplosion(0, catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP);
								break;
							}
							if (stateTicks == 6) {
								spawnExplosion(1, catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP);
								break;
							}
							if (stateTicks == 8) {
								spawnExplosion(2, catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP);
								break;
							}
							if (stateTicks == 10) {
								spawnExplosion(3, catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP);
								break;
							}
							if (stateTicks >= 10) {
								playSound(1, 1);
								selection = 0;
								catcherSprite = null;
								catcherEffect = null;
								clearEffects();
								stateTimer = 0L;
								outroType = 1;
								state = 50;
							}
							break;
						// Moves 2 px (512) per frame along rows and steps one row vertically at
						// each end, going down until row 19 and then up to row 4. Reaching an
						// empty cell starts phase 1.
						case 4: {
							// A lost ball ends the round with a game over through state 29.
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
							if (level.getCell(column, row) == 0) {
								catcherPhase = 1;
								stateTicks = 0;
							}
							if (ballCount == 0) {
								paddle.setFlags(8192);
							}
							break;
						}
						default:
							break;
						}
						// The hit box is 27 x 28 px (6912 x 7168), centred on the catcher and
						// ending at its spot. Ten hits win.
						if (level.hitsRect(balls[0], catcherX - 3456, catcherY - 7168, 6912, 7168) && catcherPhase != 2
								&& catcherPhase != 3) {
							hitCount++;
							if (hitCount >= 10) {
								catcherPhase = 3;
								startVictory();
								spawnExplosion(0, catcherX + GameFlags.LEFT, catcherY + GameFlags.TOP);
							} else {
								catcherPhase = 2;
							}
							stateTicks = 2;
						}
						stateTicks++;
						break bonusLogic;
					}
					// World 1: a boss roams the top, catches the ball and fires it back. Ten
					// catches destroy it.
					case 1:
						Sprite.graphics = graphics;
						if (bossBody == null) {
							bossBody = level4Sprites[0];
							hudRedraw = true;
							bossActive = true;
							bossX = 10240;
							bossY = 10240;
							bossRadius = 7680;
							bossDirX = 1;
							bossPhase = -1;
							verticalDir = 1;
							hitCount = 0;
							lastHitCount = 1;
							bossHit = false;
						}
						if (bossShadow == null) {
							bossShadow = level4Sprites[1];
						}
						// The shadow sits 23 px below the body and moves 2 px on even frames.
						if (bossDrawn) {
							int shadowY = (bossY >> 8) + 23;
							if ((bossTimer & 1) == 0) {
								shadowY += 2;
							}
							bossShadow.drawFrame(0, bossX >> 8, shadowY, 0);
							bossBody.variant = bossFrame < 2 ? 0 : bossFrame - 1;
							bossBody.drawFrame(0, bossX >> 8, bossY >> 8, 0);
						} else {
							bossDrawn = true;
						}
						bossTimer++;
						switch (bossPhase) {
						// Waits for the launch key, 53 or -5.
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
							// Bounces between x 40 and 98 px, moving 0.5 px per frame.
							if (bossDirX == 1 && bossX >= 25088) {
								bossDirX = -1;
							} else if (bossDirX == -1 && bossX <= 10240) {
								bossDirX = 1;
							}
							if (bossY <= 12800) {
								verticalDir = -verticalDir;
							}
							if (ballCount == 0) {
								paddle.setFlags(8192);
								bossTimer = 0;
								bossPhase = 3;
								clearBoss();
								selection = 0;
								state = 29;
							}
							if (balls[0] != paddle.heldBall) {
								// A ball centre, offset 3 px, within 30 px of the boss is caught:
								// the ball stops and a hit is counted. Ten hits destroy the boss.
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
							// On the first shot frame the ball is placed at one of three muzzles.
							// The diagonal shots use 1086 on each axis, about the same length as
							// the straight 1535.
							if (bossTimer == 1) {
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
							// Frames 2 to 9 charge in fading red, 10 to 19 show the beams in
							// green, and 20 to 29 flash them while checkPaddleHit can destroy the
							// paddle. At frame 40 the ball is released.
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
								checkPaddleHit();
							}
							if (bossTimer >= 40) {
								balls[0].dx = bossShotDx;
								balls[0].dy = bossShotDy;
								bossPhase = 0;
							}
							balls[0].draw(graphics);
							break bonusLogic;
						// Destroyed: explosions at frames 3 to 6, then the outro on frame 7.
						case 2:
							ballsEnabled = false;
							bossDrawn = false;
							if (bossTimer == 3) {
								spawnExplosion(0, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 4) {
								spawnExplosion(1, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 5) {
								spawnExplosion(2, bossX, bossY);
								break bonusLogic;
							}
							if (bossTimer == 6) {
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
						// Paddle hit or ball lost: after 5 frames the round ends in a game over.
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
					// World 2: rows of bricks drop in, faster each time. Twenty drops and a
					// cleared field win.
					case 2:
						if (stateTicks <= 2) {
							bonusCounter = 120;
						}
						// The first drop comes at tick 2 and later ones every bonusCounter ticks
						// while running, with intervals of 120, 117, 114 and so on.
						if (!rowPending) {
							rowPending = (stateTicks + 2) % bonusCounter == 0 && running || stateTicks == 2;
						}
						// The shift waits until the ball is below y 26500, about 103 px.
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
							// Drops 1 to 19 add full rows of type 4. Every fourth adds a type-9
							// brick with data 4, and each adds one type-24 brick at least 2
							// columns from the previous special column.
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
						// Losing all balls, or a brick reaching the bottom-left cell, ends the
						// round with a 10000 fine.
						if (ballCount == 0 || level.cells[0][GameFlags.rows - 1] != 0) {
							paddle.setFlags(8192);
							playSound(-4, 1);
							selection = 0;
							state = 8;
							cash -= 10000L;
							if (cash < 0L) {
								cash = 0L;
							}
						}
						if (hitCount >= 20 && GameFlags.bricksLeft == 0 && fallingCount == 0 && trophyY == -1) {
							playSound(1, 1);
							selection = 0;
							stateTimer = 0L;
							outroType = 1;
							state = 50;
						}
						break bonusLogic;
					// World 3: a slot machine roams the top. Ball hits spin it for prizes, and ten
					// hits destroy it.
					case 3:
						if (slotMachine == null) {
							slotMachine = level4Sprites[2];
							hitCount = 0;
							lastHitCount = 1;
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
							reels[2] = 2;
							reels[1] = 2;
							reels[0] = 2;
						}
						if (slotArm == null) {
							slotArm = level4Sprites[3];
						}
						if (slotTop == null) {
							slotTop = level4Sprites[4];
						}
						if (slotHandle == null) {
							slotHandle = level4Sprites[5];
						}
						if (slotBase == null) {
							slotBase = level4Sprites[6];
						}
						if (slotReel == null) {
							slotReel = level4Sprites[7];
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
						// The handle steps every third frame. During steps 3 to 7, reel r advances
						// r + 1 frames, and step 8 sets a result.
						case 1:
							if (bossTimer % 3 == 0) {
								spinStep++;
							}
							if (spinStep > 2 && spinStep < 8) {
								for (int reel = 0; reel < 3; reel++) {
									reels[reel] = (reels[reel] + reel + 1) % 4;
								}
								break;
							}
							if (spinStep == 8) {
								int roll;
								// A roll of 0 to 99 pays prize 7 below 10, prize 9 below 25, prize
								// 11 below 50, prize 5 below 75 and prize 2 otherwise. A roll of
								// 30 shows 0-0-0 and pays 11.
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
						// Payout phase, entered on a hit while paddle bit 0x10 is set and ammo
						// remains. It pays prize 12 on its first frame and animates for 20 frames.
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
						// Explosions at frames 3 to 6, then the outro on frame 7.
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
								outroType = 1;
								stateTimer = 0L;
								state = 50;
							}
							break;
						default:
							break;
						}
						// The hit box is 33 x 46 px (8448 x 11776) around the machine, shifted by
						// the playfield origin.
						if (level.hitsRect(balls[0], bossX - 4224 - GameFlags.LEFT, bossY - 5888 - GameFlags.TOP, 8448, 11776)) {
							// With paddle bit 0x10 and ammo left, a hit starts the payout (phase
							// 2). Otherwise it starts a spin.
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
					// World 4 sets the opponent's difficulty from the score. The duel code follows
					// the switch.
					case 4:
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
						// During the second intro step, world 4 plays at difficulty 3.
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
					// Duel: the opponent respawns like the player, waits opponentDelay frames
					// after each player hit, and then walks toward a point beside the ball.
					if (opponent != null) {
						if (opponent.timer == 0 && opponent.mode == 8192) {
							balls[ballCount] = new Ball(16384, 30720, ballSpeed() / 3, ballSpeed());
							paddle.heldBall = balls[ballCount++];
							opponent.pendingMode = 1;
							opponent.mode = 1;
							opponent.x = 16384;
						}
						opponent.update();
						if (opponentDelay <= 0) {
							if (opponent.mode != 8192) {
								int target;
								// At difficulty 0, the aim point is 2 px to one side of the
								// opponent's centre. The opponent moves 3 px a frame while that
								// point is more than 2 px from the ball.
								if ((target = aimLeft ? opponent.x - opponentAimOffsets[difficulty]
										: opponent.x + opponentAimOffsets[difficulty]) - balls[0].x > 512) {
									opponent.x += -opponentSpeeds[difficulty];
									opponent.velocity = -1;
								} else if (target - balls[0].x < -512) {
									opponent.x += opponentSpeeds[difficulty];
									opponent.velocity = 1;
								}
								// Kept between 8 px (2048) and 121 px (30976) at its edges.
								if (opponent.x - opponent.width / 2 < 2048) {
									opponent.x = opponent.width / 2 + GameFlags.LEFT - 256;
									opponent.velocity = 0;
								}
								if (opponent.x + opponent.width / 2 > 30976) {
									opponent.x = GameFlags.RIGHT - opponent.width / 2 + 512;
									opponent.velocity = 0;
								}
							}
						} else {
							opponentDelay--;
						}
						opponent.draw(graphics, true);
						// Only a rising ball, with dy below 0, can hit the opponent.
						if (ballCount > 0 && balls[0].dy < 0 && balls[0].hits(opponent)
								&& balls[0].bounce((balls[0].x - opponent.x) * 2 * balls[0].speed / paddle.width,
										selection >> 1, false)) {
							lastHitByPlayer = false;
							opponent.hit = true;
							opponent.bounceOffset = 3;
							opponent.bounceDir = -1;
						}
					}
					// A ball above 17 px (4352) got past the opponent. The player scores, the
					// balls are cleared and the frame returns early.
					if (ballCount > 0 && balls[0].y - balls[0].radius < 4352) {
						for (int i = 1; i < ballCount; i++) {
							balls[i] = null;
						}
						ballCount = 0;
						hitCount++;
						opponent.setFlags(8192);
						running = false;
						return;
					}
					// With no ball in play, the player's paddle goes back to the centre while the
					// opponent respawns. Otherwise the player's paddle is destroyed so it can
					// respawn with a ball.
					if (ballCount == 0) {
						if (opponent.pendingMode == 8192) {
							paddle.x = 16384;
						} else {
							running = false;
							paddle.setFlags(8192);
						}
					}
					// Five points win. In the chain, each win moves to the next world and
					// difficulty and pays bonusPrize, until world 9 ends the chain. Five points
					// against lose the round.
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
							cash += bonusPrize;
						}
					} else if (bonusCounter >= 5) {
						playSound(-4, 1);
						selection = 0;
						state = 29;
					}
				}
			}
			paddle.draw(graphics, false);
			// The level counts as cleared when no bricks, power-ups or item remain and the exit
			// delay has passed.
			if (GameFlags.bricksLeft == 0 && fallingCount == 0 && trophyY == -1 && !bonusMode
					&& GameFlags.exitDelay < 0) {
				// Levels ending in 4, 2, 6 and 8 first show a one-page story. Its return to state
				// 5 then reaches the branches below.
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
					// On the second cleared frame the level pays 2000 unless a life was lost, and
					// the outro starts.
					levelEndHandled = false;
					stateTimer = 0L;
					playSound(1, 1);
					if (!lifeLost) {
						cash += 2000L;
					}
					outroType = 0;
					state = 50;
					if (paddle.x > 22528) {
						exitLeft = false;
					} else {
						exitLeft = true;
					}
					for (int i = 0; i < 4; i++) {
						Paddle.shotKind[i] = -1;
						Paddle.shotTarget[i] = -1;
					}
					drawText(graphics, 0, 64, 153, stringTable[184], 2, 14, false);
					leftSoftKeyText = " ";
					rightSoftKeyText = " ";
				}
			}
			// All balls are gone and no respawn is pending. A life is lost if bricks remain, the
			// speed ramps from 832 again, paddle mode bits 2 and 8 and the shots are cleared, and
			// state 51 sinks the paddle.
			if (ballCount == 0 && (paddle.pendingMode & 0x2000) == 0) {
				playSound(-4, 1);
				fallingCount = 0;
				trophyY = -1;
				if (!bonusMode) {
					if (GameFlags.bricksLeft != 0) {
						lives -= livesPerDeath;
						speedBoost = 0;
						lastBallSpeed = ballSpeed();
						speedHeld = true;
						heldSpeed = 832;
						lastSpeedTime = 0L;
					}
					statusText = null;
					Paddle.messageActive = false;
					paddle.sizeLevel = 2;
					forceHudRedraw = false;
					scoreMultiplier = 1;
					lifeLost = true;
					for (int i = 0; i < 4; i++) {
						Paddle.shotKind[i] = -1;
						Paddle.shotTarget[i] = -1;
					}
					paddle.mode &= ~2;
					paddle.mode &= ~8;
					paddle.pendingMode &= ~2;
					paddle.pendingMode &= ~8;
					paddle.setFlags(8192);
					state = 51;
					running = false;
				}
			}
			// Key -7 opens the pause menu.
			if ((keysPressed & 0x80000) != 0) {
				setPaused(true);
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
			// Entries 1 and 2 show the sound or vibration setting after their label.
			String suffix = "";
			if (selection == 1) {
				suffix = soundOn ? stringTable[182] : stringTable[183];
			}
			if (selection == 2) {
				suffix = vibrationEnabled ? stringTable[182] : stringTable[183];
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
			// Entry 0 resumes, 1 toggles sound, 3 leaves for the main menu and 4 asks to quit. Key
			// -6 forces entry 0.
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
			level.draw(graphics, true);
			rightSoftKeyText = stringTable[131];
			drawPanel(graphics, 20, 35, 88, 58);
			fonts[0].variant = 1;
			fonts[1].variant = 1;
			// The penalty, up to 200000, is taken out only while drawHud runs, so the HUD shows
			// the cash left after it. It is charged on confirm. With cash 150000 the penalty is
			// 150000.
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
			drawHud(graphics, false);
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
			// Keys -3 and 52, or -4 and 54, switch between retry (0) and main menu (1).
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
			// Confirm pays the penalty and refills lives to 10 outside bonus. It then restarts the
			// level or bonus round, or goes to the menu.
			if ((keysPressed & 0x80810) != 0) {
				cash -= penalty;
				if (!bonusMode) {
					lives = 10;
				}
				if (selection == 1) {
					state = 20;
					catcherSprite = null;
					clearBoss();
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
		// Startup: a white screen, full-screen mode and the logo bank, then it falls into state 36
		// in the same frame.
		case 10:
			Sprite.graphics = graphics;
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 128, 160);
			initDisplay();
			loadResource("/l0", 1719);
			logoSprite = new Sprite(0);
			fileBuffer = null;
			state = 36;
			lives = 10;
		// Runs the startup effect one step per frame until effectMode passes 48.
		case 36:
			effectMode++;
			graphicsCtx = graphics;
			drawEffects();
			if (effectMode > 48) {
				state = 1001;
			}
			break;
		case 12:
			break;
		case 13: // loading a level
			leftSoftKeyText = " ";
			rightSoftKeyText = " ";
			try {
				// One loading step per frame, with the bar at 5 to 100 percent. Step 5 starts the
				// level.
				switch (selection) {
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
				// After a failed step the previous step runs again on the next frame, followed by
				// the failed one.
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
			// Between 3 and 7 s after entry, each frame turns 10 s of time into $100. A last part
			// under 10 s pays $10 per second, so 25 s left pays $100, $100, then $50.
			if (System.currentTimeMillis() - stateTimer > 3000L && System.currentTimeMillis() - stateTimer <= 7000L) {
				if (System.currentTimeMillis() - stateTimer > 0) {
					// convert remaining time into cash in steps
					if (timeLeft - 10000 >= 0L) {
						timeLeft -= 10000;
						cash += 100L;
					} else {
						int seconds = (int) (timeLeft / 1000L);
						cash += 10 * seconds;
						timeLeft = 0L;
					}
				} else {
					timeLeft = 0L;
				}
			} else if (System.currentTimeMillis() - stateTimer > 7000L) {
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
					drawText(graphics, 0, 64, 91, currentMessage, 2, 4, false);
					Sprite.graphics = graphics;
					trophySprite.drawFrame(currentLevel % 10, 59, 101, 0);
				} else if (!GameFlags.practiceMode) {
					drawText(graphics, 1, 64, 78, stringTable[125], 2, 5, false);
				}
			}
			drawHud(graphics, true);
			// Keys -7 or 53 skip ahead. Remaining seconds pay $10 each, then the next level loads.
			if ((keysPressed & 0x80800) != 0) {
				int seconds = (int) (timeLeft / 1000L);
				cash += 10 * seconds;
				timeLeft = 0L;
				startNextLevel(graphics);
			}
			break;
		}
		case 20: { // main menu
			confirmResult = -1;
			if (keysPressed != 0) {
				// Two key sequences are tracked. Keys 42, 35, 49, 51 open every stage and mark all
				// 50 items, and keys 42, 35, 55, 57 make lost balls cost no lives. Any other key
				// restarts a sequence.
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
					cheatMode = false;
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
			if (playing) {
				mainMenuItems[1] = stringTable[1];
			} else {
				mainMenuItems[1] = stringTable[2];
			}
			// Shows three entries with the selected one in the middle, wrapping at both ends.
			for (int offset = -1; offset < 2; offset++) {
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
					if (selection == 1 && playing) {
						selection = 0;
					}
					// 0 starts a game (intro the first time), 1 continues from the saved world, 2
					// opens settings, 3 and 4 the info pages, 5 the result screen, and 6 the quit
					// prompt.
					switch (selection) {
					case 0:
						selection = 0;
						levelSelectTick = -1;
						if (!hasSeenIntro) {
							bubbleY = 100;
							bubbleTop = 1;
							helpDrawn = false;
							state = 34;
							hasSeenIntro = true;
							saveGame();
						} else {
							state = 21;
						}
						timeLeft = 180000L;
						scoreMultiplier = 1;
						break;
					case 1:
						advanceLevel();
						break;
					case 2:
						selection = 0;
						state = 47;
						break;
					case 3:
						// selection is still 3 here, so state 23 opens on its page 3.
						backgroundImage = renderBackground(5, false);
						state = 23;
						break;
					case 4:
						backgroundImage = renderBackground(5, false);
						state = 24;
						selection = 0;
						break;
					case 5:
						helpDrawn = false;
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
			// The stage index wraps within 0 to 7.
			if (selectedWorld < 0) {
				selectedWorld = 7;
			} else if (selectedWorld > 7) {
				selectedWorld = 0;
			}
			drawMap(graphics, levelSelectTick);
			graphics.setColor(-16777216);
			drawStageInfo(graphics);
			if ((keysPressed & 0x80810) != 0) {
				// Only opened stages respond. Stage 1 is the shop, 7 practice, 3 the summary, and
				// the rest open a world's info screen.
				if ((unlockedWorlds & 1 << selectedWorld) != 0) {
					if (selectedWorld == 1) {
						trophySprite = level1Sprites[0];
						this.cursorSprite = level2Sprites[7];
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
						releaseResources();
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
					// World 4 costs 1000000 the first time, while maxLevelReached is below 40.
					// Without enough cash, a message returns to the map.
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
			// Keys -1, -3, 52 and 56 step back, and -2, -4, 50 and 54 step forward.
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
			// Pages 3 and 4. Stepping to 2 or 5 returns to the main menu.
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
			// Pages 0 to 4. Stepping to -1 or 5 returns to the main menu.
			switch (selection) {
			case 0:
				drawText(graphics, 1, 64, 33, stringTable[133], 2, 0, false);
				drawText(graphics, 0, 64, 48, stringTable[134], 2, 1, false);
				drawText(graphics, 0, 64, 58, stringTable[135], 2, 2, false);
				drawText(graphics, 1, 64, 83, stringTable[136], 2, 3, false);
				// The version shown is the MIDlet-Version property read through cMIDlet.instance.
				drawText(graphics, 0, 64, 93, new StringBuffer().append(stringTable[137]).append(" ")
						.append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 2, 4, false);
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
				if (selection != 5 && selection != -1) {
					break;
				}
				selection = 0;
				state = 20;
				keysPressed = 0;
			}
			break;
		case 33: { // story pages
			// highestWorld is the last world whose stage bit is open.
			int levelWorld = currentLevel / 10;
			int highestWorld = 0;
			for (int i = 0; i < 5; i++) {
				int bit = worldBit(i);
				if ((unlockedWorlds & 1 << bit) != 0) {
					highestWorld = i;
				}
			}
			// On a level already reached, a story that is not forced is skipped. At a world's
			// first level, a one-page text from stringTable[219 + world] is shown instead.
			// Practice mode skips as well.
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
			// A '*' splits the page into two on the frame it is found.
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
			// After 10 frames, key -6 jumps to the end and confirm keys turn the page.
			if (stateTicks >= 10 && (keysPressed & 0x100000) != 0) {
				storyPage = storyPageCount - 1;
				skip = 1;
			}
			if (stateTicks >= 10 && (keysPressed & 0x80810) != 0 || skip != 0) {
				storyPage++;
				if (storyPage == storyPageCount) {
					storiesShown++;
					storyActive = false;
					// Finishing a story in the newest world records the level as reached.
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
					// Ending a story in the world-2 bonus charges up to 250000, shown in a
					// message.
					if (bonusMode && world == 2) {
						state = 38;
						int fee = 250000;
						if (cash >= fee) {
							messageText = new StringBuffer().append(stringTable[173]).append(" $").append(fee).append(" !")
									.toString();
							cash -= fee;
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
			drawHelp();
			if ((keysPressed & 0x80810) != 0) {
				state = 20;
			}
			if ((keysPressed & 0x100000) != 0) {
				state = 20;
				selection = 0;
			}
			break;
		// Shop setup: the world-0 item sprite and 52 label slots, then the shop itself.
		case 37:
			trophySprite = level1Sprites[0];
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
			drawMoneyHud();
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
			// Three entries are shown, with the selected one in the middle except at the ends,
			// where the window stops at 0..2 or 49..51.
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
					buttonLabels[item] = loadMessage(item - 2);
				}
				if (shopIndex == item) {
					drawText(graphics, 1, 64, 34 + row * 12 + 4 + 1, buttonLabels[item], 2);
					color = nextColor(color);
				} else {
					drawText(graphics, 0, 64, 36 + row * 12 + 4 + (item != firstVisible && shopIndex <= item ? 3 : 0),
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
			// The blinking cursor frames row shopCursorRow of the window.
			graphics.drawRect(8, 32 + shopCursorRow * 12 + 4, 111, 14);
			if ((shopIndex - 2) / 10 >= 0) {
				trophySprite = level1Sprites[(shopIndex - 2) / 10];
			}
			drawPanel(graphics, 15, 89, 30, 30);
			trophySprite.frame = (shopIndex - 2) % 10;
			Sprite shownSprite;
			int shownFrame;
			if (shopIndex == 0) {
				shownSprite = bottomSprite;
				shownFrame = 0;
			} else if (shopIndex == 1) {
				shownSprite = this.cursorSprite;
				shownFrame = 0;
			} else {
				shownSprite = trophySprite;
				shownFrame = (shopIndex - 2) % 10;
			}
			// frameSizes holds four values per frame. The first two centre the picture at (30,
			// 104).
			shownSprite.drawFrame(shownFrame, 30 - shownSprite.frameSizes[shownFrame * 4] / 2,
					100 - shownSprite.frameSizes[shownFrame * 4 + 1] / 2 + 4, 0);
			// Items cost 1500 per place in the list, so entry 2 costs 1500 and entry 51 costs
			// 75000.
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
			// Item status line: world not open, already owned, or available.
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
			// The buy logic runs on a confirm key, or on return from the yes/no box with
			// confirmResult set.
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
				// A life costs 10000 and needs cash above that. 99 lives is the limit.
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
				// The continue costs 1500000, asks for confirmation, opens stage 7 and can be
				// bought once.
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
			// Items need their world opened and enough cash. Buying a world's tenth item shows its
			// full story (state 41), or a message for world 4.
			if ((unlockedWorlds & 1 << itemWorldBit) != 0) {
				if (cash >= price) {
					if (collectedItems[shopIndex - 2]) {
						messageText = stringTable[178];
						messageReturnState = 39;
						state = 38;
						break;
					}
					if (confirmResult == -1) {
						confirmYes = true;
						state = 40;
						confirmReturnState = 39;
						break;
					}
					confirmResult = -1;
					if (confirmYes) {
						collectedItems[shopIndex - 2] = true;
						cash -= price;
						messageText = new StringBuffer().append(loadMessage(shopIndex - 2)).append(stringTable[180])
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
			// Keys -3, -4, 52 and 54 switch between yes and no.
			if ((keysPressed & 0x140c) != 0) {
				confirmYes = !confirmYes;
				playSound(-2, 1);
			}
			if ((keysPressed & 0x80810) != 0) {
				playSound(5, 1);
				// Boxes from other screens return with confirmResult 0 and let those screens read
				// confirmYes. A yes from the main or pause menu sets state -1, which ends run(),
				// and a yes from settings resets the game in state 52.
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
					if ((int) timeLeft / 1000 < 120) {
						challengeReward = 0;
					}
					break;
				}
				case 2:
					if (powerupCount != 0) {
						challengeReward = 0;
					}
					break;
				default:
					break;
				}
				// A failed challenge goes straight to the results.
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
					stateTimer = System.currentTimeMillis();
					outroType = 0;
					cash += challengeReward;
				}
				break;
			}
			state = 14;
			outroType = 0;
			stateTimer = System.currentTimeMillis();
			break;
		case 43:
			showResultScreen();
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
				showEndScreen();
			}
			// Waits for a confirm key, then saves and returns to the map. Once showEndFlag is set,
			// later visits pass straight through.
			if ((keysPressed & 0x80810) == 0 && !showEndFlag) {
				break;
			}
			showEndFlag = true;
			saveGame();
			state = 21;
			trophySprite = null;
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
			// Entry 0 is the sound toggle, with its setting after the label, and entry 1 is the
			// reset.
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
			// Key -6 restores the main menu labels and saves.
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
			menuSprites[worldId].drawFrame(0, 83, 104, 0);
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
			// Rating 3 needs all ten items, 2 needs more than 10 levels reached past the world's
			// first level, and 1 needs more than 5. World 1 with maxLevelReached 17 rates 1.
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
			// Confirm starts the world from its first level through the loading state.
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
			// Phase 1, while stateTimer is 0: one brick per frame is removed, lowest row first,
			// each with an effect. When none remain, stateTimer takes the current time.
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
								effect.setPosition((column + GameFlags.columnOffset) * 2560 + GameFlags.LEFT,
										(row + GameFlags.rowOffset) * 1280 + GameFlags.TOP);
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
				// Even frames use the effect sprite, and odd ones use a brick piece in state 4.
				if (stateTimer % 2L == 0L) {
					effect = new Effect(effectSprites[0]);
				} else {
					effect = new Effect(GameFlags.brickSprite);
					effect.counter = 0;
					effect.setState(4);
				}
				effect.setPosition(3840 + Math.abs(random.nextInt() % 98) * 256,
						GameFlags.TOP + Math.abs(random.nextInt() % 113) * 256);
				addEffect(effect);
				paddle.velocity = 0;
				paddle.draw(graphics, false);
			} else if (paddle.x >= GameFlags.LEFT && paddle.x <= GameFlags.RIGHT) {
				level.draw(graphics, true);
				int halfWidth = paddleWidths[paddle.sizeLevel] << 8;
				graphics.setClip(9, 0, 110, 160);
				stateTimer += 1L;
				if (stateTimer < 4L) {
					paddle.move(!exitLeft);
					if (exitLeft) {
						paddle.x -= 1536;
						if (paddle.x - halfWidth > GameFlags.LEFT) {
							paddle.x = GameFlags.LEFT + halfWidth;
							paddle.velocity = 0;
						}
					} else {
						paddle.x += 1536;
						if (paddle.x + halfWidth < GameFlags.RIGHT) {
							paddle.x = GameFlags.RIGHT - halfWidth;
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
					releaseResources();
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
			// Sinks 0.5 px per frame with debris until 130 px (33280). Then play resumes, or at 0
			// lives the game is over after a high-score check.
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
				updateHighScores();
			}
			effectCount = 0;
			break;
		// Runs after a confirmed reset in settings. The message then returns to settings.
		case 52:
			resetGame();
			saveGame();
			messageText = stringTable[238];
			messageReturnState = confirmReturnState;
			state = 38;
			selectedWorld = 0;
			releaseResources();
			break;
		case 53:
			drawLoadingBar(graphics, 90);
			nextLevel();
			break;
		case 1001:
			drawProgress(graphics, 0);
			selection = 0;
			state = 1002;
			break;
		case 1002: // startup loading steps
			graphicsCtx.setColor(0);
			graphicsCtx.fillRect(0, 0, 128, 160);
			logoSprite.drawFrame(0, (128 - logoSprite.width()) / 2, (160 - logoSprite.height()) / 2, 0);
			// Runs steps 0, 1, 2, 4, 5 and 6, one per frame. Step 2 jumps over 3.
			switch (selection) {
			case 0:
				if (Paddle.shotX == null) {
					Paddle.shotX = new int[4];
					Paddle.shotKind = new int[4];
					Paddle.shotY = new int[4];
					Paddle.shotTarget = new int[4];
				}
				if (highScores == null) {
					highScores = new long[10];
					flags = new boolean[23];
					collectedItems = new boolean[50];
					partialStoryShown = new boolean[5];
					worldStoryShown = new boolean[5];
				}
				loadLevelIndex();
				selection++;
				drawProgress(graphics, 20);
				break stateSwitch;
			case 1:
				loadSounds();
				selection++;
				drawProgress(graphics, 40);
				break stateSwitch;
			case 2:
				loadLevel1();
				// Items are cleared and stages 0 and 1 opened before loadGame, which ORs the saved
				// bits on top.
				for (int i = 0; i < 50; i++) {
					collectedItems[i] = false;
				}
				unlockedWorlds |= 1;
				unlockedWorlds |= 2;
				loadGame();
				bubbleY = 100;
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
						buttonLabels[i] = loadMessage(i);
					}
				}
				// Seven main menu entries.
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
			// Keys -3, -4, 52 and 54 toggle sound. Confirm goes to the main menu and plays sound 6
			// if sound is on.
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
			paintState(graphics);
			break;
		}
		// The soft-key bits are removed from keysHeld after each frame, so they count as held for
		// at most that frame.
		if ((keysHeld & 0x100000) != 0) {
			keysHeld -= 1048576;
		}
		if ((keysHeld & 0x80000) != 0) {
			keysHeld -= 524288;
		}
		Thread.yield();
	}

	/**
	 * Release resources from the current level.
	 */
	public final void releaseResources() {
		backgroundImage = null;
		level = null;
		opponent = null;

		if (effects != null) {
			for (int i = 0; i < effectCount; i++) {
				effects[i] = null;
			}
		}

		effectCount = 0;
		catcherEffect = null;

		bossBody = null;

		bossShadow = null;
	}

	/** Loads the message at index. */
	public final String loadMessage(int index) {
		// The last 50 strings are the level messages, so with 300 strings, index 5 reads entry
		// 255. The result is also kept in currentMessage.
		return currentMessage = stringTable[(stringTable.length - 50) + index];
	}

	/**
	 * Pausing stores the state and shows the pause menu. Resuming reapplies each ball's speed and
	 * restores the stored state.
	 */
	public static final void setPaused(boolean isPaused) {
		if (isPaused) {
			previousState = state;
			state = 7;
			selection = 0;
		} else {
			// apply speed
			for (int b = 0; b < ballCount; b++) {
				balls[b].applySpeed();
			}

			// resume
			state = previousState;

			// A stored state of 7 is replaced by gameplay, so resuming does not land in the pause
			// menu again.
			if (previousState == 7) {
				previousState = 5;
			}
		}
	}

	/**
	 * Canvas callback when hidden. It stops sound, saves, and sends gameplay to the pause menu,
	 * while other screens go back to the screen beneath them. All key state is cleared.
	 */
	public final void hideNotify() {
		soundManager.play(-1);
		saveGame();

		previousState = state;
		paused = true;

		if (state != 24 && state != 23) {
			selection = 0;
		}

		if (state != 32) {
			// A message or yes/no box is replaced by the screen it would return to.
			if (previousState == 38) {
				previousState = messageReturnState;
			}

			if (previousState == 40) {
				previousState = confirmReturnState;
			}

			if (previousState != 5) {
				if (state != 24 && state != 23) {
					selection = 0;
				}

				setPaused(false);
			} else {
				state = 7;
			}
		}

		prevKeys = 0;
		keysPressed = 0;
		keysHeld = 0;
		releasedKeys = 0;
	}

	public final void showNotify() {
		paused = false;

		if (state != 24 && state != 23) {
			selection = 0;
		}
	}

	/**
	 * Starts the given level: resets the round state, builds the level image and
	 * creates the paddle and the first ball.
	 */
	public final void startLevel(int levelNumber) {
		playing = false;
		drawFlag = true;
		storyActive = false;
		storyForced = false;
		ballsFrozen = false;
		speedBoost = 0;
		rowPending = false;

		releaseResources();

		// maxLevelReached keeps the highest normal level below 50 reached so far, and it is saved at
		// once.
		if (levelNumber > maxLevelReached && levelNumber < 50) {
			maxLevelReached = levelNumber;
			saveGame();
		}

		// Numbers 50 to 59 need bonusMode, while 60 to 70 pass without it.
		if ((levelNumber >= 50) && !bonusMode && (levelNumber < 60 || levelNumber > 70)) {
			return;
		}

		// A change of world group, or a special level, forces the gameplay state.
		if ((currentLevel != -1 && (currentLevel / 10) != (levelNumber / 10))
				|| (levelNumber >= 60 && levelNumber < 70)) {
			state = 5;
		}

		// reset
		storiesShown = 0;
		Paddle.messageActive = false;
		statusText = null;
		fallingCount = 0;
		ballCount = 0;
		barrierActive = false;
		timeLeft = 180000L;
		shownOnce = false;
		powerupCount = 0;
		lifeLost = false;

		Image levelImage;

		// Bonus levels leave the currentLevel field unchanged.
		if (levelNumber < 50 || (levelNumber >= 60 && levelNumber < 70)) {
			currentLevel = levelNumber;
		}

		// prepare level
		if (bonusMode) {
			// The extra bonus (stage 3) uses the difficulty's background and level 55 +
			// difficulty. Other bonuses use their world's background.
			if (selectedWorld == 3) {
				levelImage = renderBackground(difficulty, false);

				// This reassigns the parameter, not the field, so setLevel receives 55 +
				// difficulty.
				levelNumber = 55 + difficulty;
			} else {
				levelImage = renderBackground(levelNumber - 50, false);
			}

			bonusCounter = 0;
			hitCount = 0;
		} else if (levelNumber >= 60 && levelNumber < 70) {
			levelImage = renderBackground(0, true);
		} else {
			levelImage = renderBackground(levelNumber / 10, true);
		}

		// setup
		level = new GameFlags();
		level.setLevel(levelNumber);
		level.image = levelImage;
		paddle = new Paddle();
		balls = new Ball[9];
		effects = new Effect[60];
		emitters = new Emitter[20];
		// The first ball starts held by the paddle at y 125 px (32000).
		balls[ballCount] = new Ball(paddle.x, 32000, ballSpeed() / 3, ballSpeed());
		paddle.heldBall = balls[ballCount++];
		introStep = 0;
		stateTicks = 0;

		if (bonusMode && opponent == null) {
			opponent = new Paddle();
			opponent.y = 4352;
			opponent.setFlags(1);
		}

		// A trophyY of -1 means no level bonus is falling.
		trophyY = -1;
		lastHitCount = lastCounterShown = -1;
		lastCash = -1L;

		// Special levels use the world-0 item sprite.
		if (levelNumber >= 60 && levelNumber < 70) {
			trophySprite = level1Sprites[0];
		} else {
			trophySprite = level1Sprites[currentLevel / 10];
		}

		if (levelNumber < 50) {
			loadMessage(levelNumber);
		} else {
			loadMessage(0);
		}

		playSound(-3, 1);
		// Keys pressed during loading are dropped.
		keysHeld = 0;
		keysPressed = 0;
	}

	/** Builds the 128x160 level background image for the given palette. */
	public final Image renderBackground(int paletteIndex, boolean showHud) {
		Renderer.fastMode = false;

		if (paletteIndex < 0 || paletteIndex >= 5) {
			paletteIndex = 0;
		}

		Graphics g;
		// Every level draws into the same offscreenImage, so each call overwrites the image
		// returned before. Sprites paint through Sprite.graphics, which now targets it.
		Sprite.graphics = g = offscreenImage.getGraphics();

		g.setClip(0, 0, 128, 160);
		fillColor = palette[paletteIndex];
		g.setColor(fillColor);
		g.fillRect(0, 0, 128, 160);

		backgroundSprites[paletteIndex].drawFrame(0, 9, 15, 0);
		// Walls around the playfield.
		borderPainter.variant = paletteIndex;

		// Walls: 30 segments 4 px tall on each side from y 15, 22 segments 5 px wide along the top
		// at y 11 and the bottom at y 135, then the four corners.
		for (int y = 0; y < 30; y++) {
			borderPainter.drawFrame(3, 5, 15 + y * 4, 0);
			borderPainter.drawFrame(4, 119, 15 + y * 4, 0);
		}

		for (int x = 0; x < 22; x++) {
			borderPainter.drawFrame(1, 9 + x * 5, 11, 0);
			borderPainter.drawFrame(6, 9 + x * 5, 135, 0);
		}

		borderPainter.drawFrame(0, 5, 11, 0);
		borderPainter.drawFrame(2, 119, 11, 0);
		borderPainter.drawFrame(5, 5, 135, 0);
		borderPainter.drawFrame(7, 119, 135, 0);

		// With showHud, the HUD strip and a bottom label are drawn. Normal levels show their place
		// 1 to 10 after the label text.
		if (showHud) {
			bottomSprite.variant = 0;
			bottomSprite.drawFrame(0, 1, 2, 0);

			if (!bonusMode) {
				if (GameFlags.practiceMode) {
					drawText(g, 1, 64, 149, "N]AHODN]A ]UROVE[N", 2);
				} else {
					drawText(g, 1, 64, 149, "]UROVE[N " + (currentLevel % 10 + 1), 2);
				}
			}
		}

		Sprite.resetAll();
		return offscreenImage;
	}

	/** Advances to the next level, entering the bonus level after every tenth one. */
	public final void nextLevel() {
		if (currentLevel < 60) {
			// After each level ending in 9 (9, 19, and so on), bonus level 50 + world
			// runs. Practice mode replays the same level.
			if (!GameFlags.practiceMode && ((currentLevel + 1) % 10) == 0) {
				bonusMode = true;
				startLevel(50 + world);
			} else {
				// Level 23 goes to 24. Practice passes currentLevel again.
				startLevel((currentLevel + (GameFlags.practiceMode ? 0 : 1)) % 50);
			}
		} else {
			// Special levels from 60 go on in order.
			startLevel(currentLevel + 1);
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
	public static final void drawText(Graphics g, int fontId, int x, int y, String text, int align, int color,
			boolean drawShadow) {
		// Drawing goes through Sprite.graphics, which callers point at the target before calling.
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

		fonts[fontId].drawString(Sprite.graphics, text, x, y, anchor);
	}

	/** drawText in white with a shadow. */
	public static final void drawText(Graphics g, int fontId, int x, int y, String text, int align) {
		drawText(g, fontId, x, y, text, align, 0xFFFFFF, true);
	}

	/** Adds a new brick effect, if there is room. */
	public static final void addEffect(Effect piece) {
		// At most 51 of the 60 slots are used, because adding stops once the count passes 50.
		if (effectCount > 50) {
			return;
		}

		piece.added = true;
		effects[effectCount++] = piece;
	}

	/** Updates all active effects and drops finished ones. */
	public static final void updateEffects() {
		// A finished effect is removed by moving the last one into its slot and checking that slot
		// again. The others advance one step.
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].finished) {
				effectCount--;

				if (effectCount <= 0) {
					break;
				}

				effects[i] = effects[effectCount];
				effects[effectCount] = null;
				i--;

				continue;
			}

			effects[i].update(0, 0, 0, true, false);
		}
	}

	/** Spawns a falling power-up, or places the level bonus for type 29. */
	public static final void spawnPowerup(int type, int x, int y) {
		// Types 0, 21 and 30 or more spawn nothing. Otherwise kind = type - 1, so type 8 gives
		// kind 7.
		if (type == 0 || (type >= 30) || type == 21)
			return;

		// x is kept inside the field. Near the left wall it snaps to LEFT, and near the right wall
		// to 108 px (27648).
		if (x - 1280 < GameFlags.LEFT) {
			x = GameFlags.LEFT;
		}

		if (x + 2560 >= GameFlags.RIGHT) {
			x = 27648;
		}

		if (type == 29) {
			trophyX = x;
			trophyY = y;
		} else {
			Emitter i = new Emitter(powerupSprite);

			// type 20 picks a random power-up
			if (type != 20) {
				i.kind = type - 1;
			} else {
				// Type 20 draws a kind from 1 to 13 at random.
				i.kind = 1 + ((random.nextInt() & 0xFFF) % 13);
			}

			i.sprite.setState(i.kind);
			i.x = x;
			i.y = y;

			// The new power-up joins emitters and counts toward powerupCount.
			emitters[fallingCount++] = i;
			powerupCount++;
		}
	}

	/** Moves the falling level bonus, collects it on paddle contact and draws it. */
	public static final void drawTrophy(Graphics g) {
		if (trophyY > -1) {
			// Falls 2 px (512) per frame.
			trophyY += (1 << 9);

			// check paddle collision
			if ((paddle.mode & (1 << 13)) == 0 && trophyY < paddle.getTop()) {
				// The frame is the level's place within its group of ten.
				trophySprite.frame = currentLevel % 10;

				int x = trophySprite.width();
				int y = trophySprite.height();

				if (Emitter.collides(trophyX, trophyY, x, y, paddle)) {
					playSound(-14, 1);

					if (currentLevel < 50) {
						collectedItems[currentLevel] = true;
					}

					trophyY = -1;
					statusText = currentMessage;
					messageTimer = 50;
					// Worth 1500 times scoreMultiplier.
					cash += 1500 * scoreMultiplier;
					return;
				}
			} else {
				trophyY = -1;
			}
		}

		if (trophyY > -1) {
			// render
			trophySprite.frame = currentLevel % 10;

			int y;

			// Drawn until its bottom edge passes 135 px, the bottom wall.
			if ((y = (trophyY >> 8) + trophySprite.height()) < 135) {
				trophySprite.drawFrame(currentLevel % 10, trophyX >> 8, trophyY >> 8, 0);
				return;
			} else { // out of view
				trophyY = -1;
			}
		}
	}

	/** Runs active emitters and removes expired falling powerups. */
	public static final void updatePowerups(boolean advance) {
		// Expired power-ups are removed by moving the last one into their slot. Caught ones pay
		// 300 times scoreMultiplier, apply their kind and are removed the same way, and the rest
		// fall one step.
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
			if ((paddle.mode & (1 << 13)) == 0 && emitters[i].hitsPaddle(paddle)) {
				if (!flags[emitters[i].kind]) {
					// announce if this is first collection
					statusText = stringTable[11 + emitters[i].kind];
					messageTimer = 50;
					flags[emitters[i].kind] = true;
				}

				// bonus points for collection
				cash += 300 * scoreMultiplier;
				powerupCount--;
				boolean powerupUsed = false;

				// Kinds: 0 gives a life, 1 and 2 shift speed by 256 either way, 3 sets laserOn and
				// mode bit 2, 4 shrinks the paddle, 5 adds two balls, 6 grows the paddle, 7 and 12
				// set ball modes, 8 sets bit 4 and the message, 9 the barrier, 10 bit 14, 11 pays
				// 500, and 13 sets magnetOn and bit 8.
				switch (emitters[i].kind) {
					case 0:
						if (lives < 99) {
							// Lives stop at 99.
							lives++;
						}

						break;
					case 1:
						for (int b = 0; b < ballCount; b++) {
							balls[b].speedOffset += 256;
							balls[b].applySpeed();
						}

						speedBoost++;
						powerupUsed = true;
						break;
					case 2:
						for (int b = 0; b < ballCount; b++) {
							balls[b].speedOffset -= 256;
							balls[b].applySpeed();
						}

						speedBoost--;

						break;
					case 3:
						// check for existing effect
						if ((paddle.mode & (1 << 1)) == 0) {
							paddle.laserOn = true;
						}

						paddle.setFlags(1 << 1);
						break;
					case 4:
						shrinkPaddle(paddle);
						powerupUsed = true;
						break;
					case 5:
						if (paddle.heldBall != null) {
							paddle.release();
						}

						spawnBalls(2, false);
						break;
					case 6:
						growPaddle(paddle);
						break;
					case 7: {
						for (int b = 0; b < ballCount; b++) {
							balls[b].mode = 0x900;
							balls[b].modeFrames = 0x480;
						}
					}
						break;
					case 8:
						paddle.setFlags(1 << 4);
						Paddle.messageActive = true;
						break;
					case 9:
						barrierActive = true;
						break;
					case 10:
						paddle.setFlags(1 << 14);
						powerupUsed = true;
						break;
					case 11:
						cash += 500;
						break;
					case 12:
						for (int b = 0; b < ballCount; b++) {
							balls[b].mode = 0x901;
							balls[b].modeFrames = 0x480;
						}

						break;
					case 13:
						// check for existing effect
						if ((paddle.mode & (1 << 3)) == 0) {
							paddle.magnetOn = true;
						}

						paddle.setFlags(1 << 3);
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
		// Reads a 2-byte little-endian count, then each string as a 2-byte length followed by that
		// many bytes, each byte becoming one char. A byte of 0x80 or more becomes a char from
		// 0xFF80 up through sign extension. Errors leave stringTable as far as it was filled.
		int len;
		int numStrings;
		StringBuffer buffer;

		try {
			InputStream file = filename.getClass().getResourceAsStream(filename);

			byte[] data = new byte[2];
			file.read(data);

			numStrings = readShortLE(data);
			stringTable = new String[numStrings];

			for (int i = 0; i < numStrings; i++) {
				data = new byte[2];
				file.read(data);
				len = readShortLEAt(data, 0);

				data = new byte[len];
				file.read(data);

				buffer = new StringBuffer();

				buffer.setLength(len);

				for (int j = 0; j < len; j++) {
					buffer.setCharAt(j, (char) data[j]);
				}

				stringTable[i] = buffer.toString();
			}

			file.close();
		} catch (Exception e) {

		}
	}

	/** Inserts the final cash score into the sorted high-score list. */
	public static final void updateHighScores() {
		// Only a total beating the tenth score enters. It takes slot 9 and swaps upward while the
		// score above it is lower, so 900, 500, 100 in slots 7 to 9 with cash 700 end as 900, 700,
		// 500.
		if (cash > highScores[9]) {
			highScores[9] = cash;
		} else {
			return;
		}

		boolean isSorted = true;
		int i = 9;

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

	/**
	 * Reads record 1 of the BlockBreaker store in the 147-byte layout that saveGame writes. A
	 * first byte other than 1 wipes the save through resetGame. unlockedWorlds, maxLevelReached
	 * and world are ORed onto their current values, so bits already set stay set.
	 */
	public static final void loadGame() {
		int k = 0;
		byte[] buff = new byte[500];

		try {
			RecordStore rs;

			if ((rs = RecordStore.openRecordStore("BlockBreaker", true)).getNumRecords() > 0) {
				// read record index 1 into buffer at offset 0
				rs.getRecord(1, buff, 0);
				k = 0;

				if (buff[k++] != 1) {
					rs.closeRecordStore();
					// unknown save format: reset to defaults
					resetGame();
					return;
				}

				// The level is stored as one signed byte.
				currentLevel = buff[k++];
				progress = buff[k++];
				soundOn = (buff[k++] != 0);
				vibrationEnabled = (buff[k++] != 0);

				for (int i = 0; i < 4; i++) {
					unlockedWorlds |= (buff[k++] & 0xFF) << (8 * i);
				}

				cash = 0L;
				for (int i = 0; i < 4; i++) {
					cash |= (buff[k++] & 0xFF) << (8 * i);
				}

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
					collectedItems[i] = buff[k++] != 0;
				}

				hasContinue = buff[k++] != 0;

				for (int i = 0; i < 5; i++) {
					partialStoryShown[i] = buff[k++] != 0;
					worldStoryShown[i] = buff[k++] != 0;
				}

				cheatMode = buff[k++] != 0;
				hasSeenIntro = buff[k++] != 0;
				showEndFlag = buff[k++] != 0;

				for (int i = 0; i < 4; i++) {
					maxLevelReached |= (buff[k++] & 0xFF) << (8 * i);
				}

				bonusMode = buff[k++] != 0;
				bonusApplied = buff[k++] != 0;

				lives = 0;
				for (int i = 0; i < 4; i++) {
					lives |= (buff[k++] & 0xFF) << (8 * i);
				}

				for (int i = 0; i < 4; i++) {
					world |= (buff[k++] & 0xFF) << (8 * i);
				}

				playing = (buff[k++] == 1);
				bonusUnlocked = (buff[k] == 1);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the save record: version byte 1, then level, progress, sound and vibration, then
	 * 4-byte little-endian unlockedWorlds and the low 32 bits of cash. Next come 14 power-up
	 * flags, ten 4-byte high scores, 50 item flags, the continue, 5 pairs of story flags, three
	 * more flags, maxLevelReached, two bonus flags, lives, world, playing and bonusUnlocked, 147
	 * bytes in all. Errors are swallowed.
	 */
	public static final void saveGame() {
		int k = 0;
		long l = cash;
		int i = unlockedWorlds;
		int j = maxLevelReached;

		byte[] buff = new byte[500];

		// save format marker, checked by loadGame()
		buff[k++] = 1;

		try {
			RecordStore rs;

			rs = RecordStore.openRecordStore("BlockBreaker", true);
			buff[k++] = (byte) currentLevel;
			buff[k++] = (byte) progress;
			buff[k++] = (byte) (soundOn ? 1 : 0);
			buff[k++] = (byte) (vibrationEnabled ? 1 : 0);

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (i & 0xFF);
				i >>= 8;
			}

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
				buff[k++] = (byte) (collectedItems[n] ? 1 : 0);
			}

			buff[k++] = (byte) (hasContinue ? 1 : 0);

			for (int n = 0; n < 5; n++) {
				buff[k++] = (byte) (partialStoryShown[n] ? 1 : 0);
				buff[k++] = (byte) (worldStoryShown[n] ? 1 : 0);
			}

			buff[k++] = (byte) (cheatMode ? 1 : 0);
			buff[k++] = (byte) (hasSeenIntro ? 1 : 0);
			buff[k++] = (byte) (showEndFlag ? 1 : 0);

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (j & 0xFF);
				j >>= 8;
			}

			buff[k++] = (byte) (bonusMode ? 1 : 0);
			buff[k++] = (byte) (bonusApplied ? 1 : 0);

			i = lives;

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (i & 0xFF);
				i >>= 8;
			}

			long m1 = world;

			for (int n = 0; n < 4; n++) {
				buff[k++] = (byte) (m1 & 0xFF);
				m1 >>= 8;
			}

			buff[k++] = (byte) (playing ? 1 : 0);
			buff[k++] = (byte) (bonusUnlocked ? 1 : 0);

			// The first save adds the record, which becomes record 1. Later saves overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(buff, 0, k);
			} else {
				rs.setRecord(1, buff, 0, k);
			}

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

   /**
    * Deletes the save and restores new-game values: level 0, cash 100, 10 lives, stages 0 and 1
    * open, and no items, flags or stories.
    */
   public static final void resetGame() {
      try {
         RecordStore.deleteRecordStore("BlockBreaker");
         currentLevel = 0;
         progress = 0;
         unlockedWorlds = 0;
         // Bits 0 and 1 open stages 0 and 1. Bit n of unlockedWorlds marks stage n as open.
         unlockedWorlds |= 1;
         unlockedWorlds |= 2;
         cash = 100L;
         selection = 0;
         bonusMode = false;
         bonusApplied = false;
         lives = 10;
         world = 0;

         for(int index = 0; index <= 13; ++index) {
            flags[index] = false;
         }

         for(int index = 0; index < 50; ++index) {
            collectedItems[index] = false;
         }

         hasContinue = false;

         for(int index = 0; index < 5; ++index) {
            partialStoryShown[index] = false;
            worldStoryShown[index] = false;
         }

         cheatMode = false;
         hasSeenIntro = false;
         showEndFlag = false;
         maxLevelReached = 0;
         currentLevel = 0;
         playing = true;
         bonusUnlocked = false;
      } catch (Exception e) {
      }
   }

   // Integer square root.
   public static final int isqrt(int value) {
      // Recursive: the root of value / 4, doubled, is within 1 of the answer, and one square test
      // settles it. For isqrt(10), isqrt(2) is 1, doubled to 2, and 10 >= 9 gives 3.
      if (value == 0) {
         return 0;
      } else {
         int root = isqrt(value >> 2) << 1;
         return value < (root + 1) * (root + 1) ? root : root + 1;
      }
   }

   /**
    * Makes this canvas current and starts run() on a new thread, before full-screen mode and the
    * sound manager are set up.
    */
   public BlockBreakerCanvas() {
      super(false);
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
      this.setFullScreenMode(true);
      soundManager = new Menu(this);
      soundManager.init();
   }

   /**
    * Adds the key's bit to keysHeld. Repeats do the same.
    */
   public final void keyPressed(int keyCode) {
      if (!paused) {
         keysHeld |= this.mapKey(keyCode);
      }
   }

   public final void keyRepeated(int keyCode) {
      if (!paused) {
         keysHeld |= this.mapKey(keyCode);
      }
   }

   /**
    * If the previous frame already saw the key down, it is released now. Otherwise the release
    * waits in releasedKeys until after the next frame, so a tap shorter than a frame still counts
    * as a press. Any release clears Paddle.launched.
    */
   public final void keyReleased(int keyCode) {
      if (!paused) {
         Paddle.launched = false;
         if ((prevKeys & this.mapKey(keyCode)) != 0) {
            keysHeld &= ~this.mapKey(keyCode);
         } else {
            releasedKeys |= this.mapKey(keyCode);
         }
      }
   }

   // Maps a key code to its bit in the key state.
   private final int mapKey(int keyCode) {
      // Codes 48 to 57 are the digit keys, 42 is '*' and 35 is '#', and the negative codes are
      // device keys. Unknown codes map to 0.
      switch(keyCode) {
      case -11:
         return 64;
      case -10:
         return 32;
      case -7:
         return 524288;
      case -6:
         return 1048576;
      case -5:
         return 16;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 35:
         return 262144;
      case 42:
         return 131072;
      case 48:
         return 65536;
      case 49:
         return 128;
      case 50:
         return 256;
      case 51:
         return 512;
      case 52:
         return 1024;
      case 53:
         return 2048;
      case 54:
         return 4096;
      case 55:
         return 8192;
      case 56:
         return 16384;
      case 57:
         return 32768;
      default:
         return 0;
      }
   }

   private final void updateKeys() {
      // Edge detection: keysPressed holds only the bits that went down since the previous frame.
      // Held keys stay in keysHeld but drop out of keysPressed.
      keysPressed = ~prevKeys & keysHeld;
      prevKeys = keysHeld;
   }

   /**
    * Applies the releases deferred by keyReleased, after the frame has seen those keys.
    */
   private final void clearReleasedKeys() {
      keysHeld &= ~releasedKeys;
      releasedKeys = 0;
   }

   /**
    * Reads levels.dat: a 2-byte little-endian count, then one 4-byte little-endian offset per
    * level. Errors leave whatever was read.
    */
   public final void loadLevelIndex() {
      try {
         InputStream in = this.getClass().getResourceAsStream("levels.dat");
         byte[] countBytes = new byte[2];
         in.read(countBytes);
         levelCount = readShortLE(countBytes);
         levelOffsets = new int[levelCount];
         byte[] offsetBytes = new byte[4];

         for(int index = 0; index < levelCount; ++index) {
            in.read(offsetBytes);
            levelOffsets[index] = readIntLE(offsetBytes);
         }

         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Brings the canvas back after pauseGame and asks for a repaint.
    */
   public final void resumeGame() {
      if (paused) {
         paused = false;
         Display.getDisplay(cMIDlet.instance).setCurrent(this);
      }

      this.repaint();
   }

   public final void pauseGame() {
      paused = true;
   }

   public final void saveOnExit() {
      saveGame();
   }

   /**
    * Frame loop that runs until state is -1. Each pass takes the timer step, repaints
    * synchronously, and yields until 16 ms have passed since the pass began, which allows about 60
    * frames a second at most.
    */
   public final void run() {
      while(state != -1) {
         long now = System.currentTimeMillis();
         lastState = state;
         Thread.yield();
         // lastTime is refreshed on every pass, so the step is the previous pass's length. Time
         // comes off the timer only on passes after a running gameplay frame.
         if (updateTimer) {
            int elapsed = (int)(now - lastTime);
            if (lastTime == 0L) {
               elapsed = 0;
               lastTime = System.currentTimeMillis();
            }

            timeLeft -= elapsed;
            if (timeLeft < 0L) {
               timeLeft = 0L;
            }

            updateTimer = false;
         }

         lastTime = now;
         this.repaint();
         this.serviceRepaints();

         while(System.currentTimeMillis() - now < 16L) {
            Thread.yield();
         }
      }

      // Releases the sound manager and destroys the MIDlet once quitting is confirmed.
      soundManager.dispose();
      cMIDlet.instance.destroyApp(true);
   }

   /**
    * System.gc() runs before every frame.
    */
   public final void paint(Graphics graphics) {
      System.gc();
      // Key bookkeeping brackets the frame. updateKeys runs before renderFrame so keysPressed is
      // current, and clearReleasedKeys runs after it so deferred releases take effect only once
      // the frame has seen the key.
      this.updateKeys();
      Sprite.graphics = graphics;

      // Exceptions from renderFrame are swallowed, so the softkey marker, the banner and the key
      // clearing still run every frame.
      try {
         this.renderFrame(graphics);
      } catch (Exception e) {
      }

      if (state == 8) {
         System.out.println("_state=" + state);
      }

      // The launch arrow is drawn over gameplay after the frame.
      if (introStep >= 1 && state == 5) {
         fonts[0].variant = 0;
         drawArrow(graphics, 118, 153, 2, 0);
      }

      // Gameplay skips the banner, and every other state gets it drawn last.
      if (state != 5) {
         drawBanner(graphics);
      }

      this.clearReleasedKeys();
   }

   public static final void playSound(int sound, int unused) {
      // Only sounds 0 to 19 reach the sound manager. In states 20 and 47 with music playing, it
      // gets -1 instead of the sound.
      if (sound < 20) {
         if (sound < 0) {
            return;
         }

         if (soundOn) {
            if (currentMusic >= 0 && (state == 20 || state == 47)) {
               soundManager.play(-1);
               return;
            }

            soundManager.play(sound);
         }
      }

   }

   /**
    * Loads the sound bank on first use, refuses starts within 100 ms of the last one, and plays
    * track as a MIDI slice of the bank at volume 35 of 100. It returns false only for a failed
    * load or the throttle.
    */
   public static final boolean playMusic(int track) {
      ++soundRequests;
      if (soundData == null) {
         try {
            InputStream in = "".getClass().getResourceAsStream("/s.dat");
            soundData = new byte[soundOffsets[soundOffsets.length - 1]];
            in.read(soundData);
            in.close();
         } catch (Exception e) {
            return false;
         }
      }

      if (System.currentTimeMillis() - lastSoundTime < 100L) {
         return false;
      } else {
         if (track < 20) {
            try {
               // The previous track is stopped and closed first.
               stopMusic(currentMusic);
               player = Manager.createPlayer(new ByteArrayInputStream(soundData, soundOffsets[track], soundOffsets[track + 1] - soundOffsets[track]), "audio/midi");
               player.realize();
               currentMusic = track;
               player.prefetch();
               volumeControl = (VolumeControl)player.getControl("VolumeControl");
               volumeControl.setLevel(35);
               player.start();
               currentMusic = track;
               player.getDuration();
               lastSoundTime = System.currentTimeMillis();
            } catch (IOException e) {
               System.out.println("SOUND: " + e);
            } catch (MediaException e) {
               System.out.println("NR=" + track + " EXCEPTION CREATING MEDIA " + e);
            } catch (Exception e) {
               System.out.println("PSR SOUND: " + e);
            }
         }

         return true;
      }
   }

   /**
    * Stops, frees and closes the player. With no player the exception is swallowed, and
    * currentMusic becomes -1 either way.
    */
   public static final void stopMusic(int track) {
      try {
         player.stop();
         player.deallocate();
         player.close();
         System.gc();
      } catch (Exception e) {
      }

      currentMusic = -1;
   }

   /**
    * Compares the squared distance with the squared radius, so no root is needed. Radius 7680
    * accepts points within 30 px.
    */
   public final boolean inRange(int x1, int y1, int x2, int y2, int radius) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      if (dx * dx + dy * dy <= radius * radius) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * World map: sky, bars, the map picture and the 8 stages. Open stages use variant 0 and closed
    * ones variant 2. A selected open stage alternates variants 0 and 1 every 4 frames with a
    * bobbing arrow, and a selected closed stage blinks.
    */
   public final void drawMap(Graphics graphics, int tick) {
      graphics.setColor(-15958595);
      graphics.fillRect(0, 22, 128, 130);
      graphics.setColor(-13358494);
      graphics.fillRect(0, 0, 128, 22);
      graphics.fillRect(0, 150, 128, 10);
      mapSprite.drawFrame(0, 0, 22, 0);

      for(int stage = 0; stage < 8; ++stage) {
         boolean visible = true;
         boolean marked = false;
         if ((unlockedWorlds & 1 << stage) != 0) {
            level2Sprites[stage].variant = 0;
         } else {
            level2Sprites[stage].variant = 2;
         }

         int x = mapPositions[stage][0];
         int y = mapPositions[stage][1];
         if (stage == selectedWorld) {
            if ((unlockedWorlds & 1 << stage) != 0) {
               marked = true;
               if (tick % 8 < 4) {
                  level2Sprites[stage].variant = 0;
               } else {
                  level2Sprites[stage].variant = 1;
               }
            } else if (tick % 8 < 4) {
               visible = true;
            } else {
               visible = false;
            }
         }

         if (visible) {
            level2Sprites[stage].drawFrame(0, x, y, 0);
         }

         if (marked) {
            if (tick % 8 < 4) {
               drawArrow(graphics, mapPositions[stage][0] + level2Sprites[stage].width() / 2, mapPositions[stage][1] - 1 - (stage == 1 ? 2 : 0), 2, 65280);
            } else {
               drawArrow(graphics, mapPositions[stage][0] + level2Sprites[stage].width() / 2, mapPositions[stage][1] - 3 - (stage == 1 ? 2 : 0), 2, 65280);
            }
         }
      }

   }

   /**
    * Starts a story of pageCount pages in state 33, with the character at x 99 and the box top at
    * y 15.
    */
   public final void beginStory(int pageCount) {
      stateTicks = 0;
      storyPage = 0;
      storyPageCount = pageCount;
      bubbleY = 99;
      bubbleTop = 15;
      state = 33;
   }

   /**
    * Gives the map stage of each world 0 to 4, the inverse of worldForTab over those worlds, so
    * world 2 is stage 4. Other values give stage 0.
    */
   public final int worldBit(int bonus) {
      switch(bonus) {
      case 0:
         return 0;
      case 1:
         return 2;
      case 2:
         return 4;
      case 3:
         return 5;
      case 4:
         return 6;
      default:
         return 0;
      }
   }

   /**
    * Draws one beam as four doubled lines relative to the boss, shifting step px sideways per
    * line.
    */
   public final void drawBeam(Graphics graphics, int x1, int y1, int x2, int y2, int step) {
      for(int line = 0; line < 4; ++line) {
         graphics.drawLine((bossX >> 8) + x1 + line * step, (bossY >> 8) + y1 + line, (bossX >> 8) + x2 + line * step, (bossY >> 8) + y2 + line);
         graphics.drawLine((bossX >> 8) + x1 + line * step, (bossY >> 8) + y1 + line + 1, (bossX >> 8) + x2 + line * step, (bossY >> 8) + y2 + line + 1);
      }

   }

   /**
    * Makes five new explosion effects from effectSprites[0].
    */
   public final void startVictory() {
      this.clearEffects();
      effectSprite = effectSprites[0];

      for(int index = 0; index < 5; ++index) {
         explosions[index] = new Effect(effectSprite);
      }

   }

   /**
    * Restarts explosion index near (x, y). It is jittered by up to 14 px either way, since % 15
    * keeps the sign of nextInt.
    */
   public final void spawnExplosion(int index, int x, int y) {
      int effectX = x - (random.nextInt() % 15 << 8);
      int effectY = y - (random.nextInt() % 15 << 8);
      explosions[index].counter = 0;
      explosions[index].setState(0);
      explosions[index].setPosition(effectX, effectY);
      addEffect(explosions[index]);
   }

   /**
    * Drops the boss and slot machine sprites so the next bonus round rebuilds them.
    */
   public final void clearBoss() {
      bossBody = null;
      bossShadow = null;
      slotMachine = null;
      slotArm = null;
      slotTop = null;
      slotHandle = null;
      slotBase = null;
   }

   public final void clearEffects() {
      effectSprite = null;
      if (explosions != null) {
         for(int index = 0; index < 5; ++index) {
            explosions[index] = null;
         }
      }

   }

   /**
    * Turns a map stage into a world or screen number. Stages 0, 2, 4, 5 and 6 give worlds 0 to 4,
    * and stages 1, 3 and 7 give 5, 6 and 7, which callers handle separately.
    */
   public final int worldForTab(int stage) {
      switch(stage) {
      case 0:
         return 0;
      case 1:
         return 5;
      case 2:
         return 1;
      case 3:
         return 6;
      case 4:
         return 2;
      case 5:
         return 3;
      case 6:
         return 4;
      case 7:
         return 7;
      default:
         return 5;
      }
   }

   /**
    * Map header. An open stage shows its name with an item count, the cash, or fixed text. A
    * closed one shows stringTable[204] and a hint line.
    */
   public final void drawStageInfo(Graphics graphics) {
      if ((unlockedWorlds & 1 << selectedWorld) != 0) {
         if (selectedWorld != 1 && selectedWorld != 3 && selectedWorld != 7) {
            int found = 0;
            // slot picks the 10-item block counted here. Stages 1, 3 and 7 show money or
            // fixed text instead of a count.
            int slot = this.worldForTab(selectedWorld);

            for(int index = 0; index < 10; ++index) {
               found += collectedItems[index + slot * 10] ? 1 : 0;
            }

            drawText(graphics, 0, 61, 14, stringTable[202] + found, 2);
         }

         if (selectedWorld == 1) {
            drawText(graphics, 0, 61, 14, "$" + cash + " ", 2);
         }

         if (selectedWorld == 3) {
            drawText(graphics, 0, 64, 14, stringTable[241], 2);
         }

         if (selectedWorld == 7) {
            drawText(graphics, 0, 64, 14, stringTable[240], 2);
         }

         drawText(graphics, 1, 64, 2, stringTable[25 + selectedWorld], 2);
         return;
      }

      if (selectedWorld == 3) {
         // stringTable[244] is split at its first space. The part before goes beside the title, and the
         // rest goes on the lower line.
         int space = stringTable[244].indexOf(32);
         drawText(graphics, 1, 49, 2, stringTable[204], 2);
         drawText(graphics, 0, 83, 4, " - " + stringTable[244].substring(0, space), 2);
      } else {
         drawText(graphics, 1, 64, 2, stringTable[204], 2);
      }

      if (selectedWorld != 7 && selectedWorld != 3) {
         drawText(graphics, 0, 64, 14, stringTable[34], 2);
         return;
      }

      if (selectedWorld == 7) {
         drawText(graphics, 0, 64, 14, stringTable[243], 2);
         return;
      }

      int space = stringTable[244].indexOf(32);
      drawText(graphics, 0, 64, 14, stringTable[244].substring(space + 1, stringTable[244].length()), 2);
   }

   /**
    * Drops three power-ups of the prize type below the slot machine, to the left, centre and
    * right.
    */
   public final void awardPrize(int index) {
      spawnPowerup(index, bossX - 5120, bossY + 5888 + 2048);
      spawnPowerup(index, bossX, bossY + 5888);
      spawnPowerup(index, bossX + 3840, bossY + 5888 + 3840);
   }

   /**
    * One beam runs straight down from the boss centre, and two run diagonally from 26 px (6656)
    * either side, moving outward 1:1 with depth, so 80 px below the start they are 106 px out. A
    * paddle spanning any of the three is destroyed and the round is lost.
    */
   public final void checkPaddleHit() {
      int top = bossY + 5120;
      int paddleY = paddle.y;
      int x = bossX;
      int leftX = x - 6656 + top - paddleY;
      int rightX = paddleY - top + (x + 6656);
      if (paddle.right() >= x && paddle.left() <= x || paddle.right() >= leftX && paddle.left() <= leftX || paddle.right() >= rightX && paddle.left() <= rightX) {
         paddle.setFlags(8192);
         ballCount = 0;
         bossTimer = 0;
         bossPhase = 3;
      }

   }

   /**
    * Adds up to count copies of ball 0, stopping at 9 balls. Each one is launched upward from the
    * x of a randomly chosen ball.
    */
   public static final void spawnBalls(int count, boolean sticky) {
      for(int index = 0; index < count; ++index) {
         if (ballCount >= 9) {
            return;
         }

         balls[ballCount] = new Ball(balls[0]);
         // The source ball is picked among the balls present before this call, so at least one
         // must exist. Masking with 4095 keeps the modulo non-negative, and the x jitter stays
         // within plus or minus ballSpeed().
         balls[ballCount].x = balls[(random.nextInt() & 4095) % (ballCount - index)].x + (ballSpeed() - (random.nextInt() & 4095) % (ballSpeed() * 2));
         balls[ballCount].dy = -Math.abs(balls[0].dy);
         balls[ballCount].reset();
         balls[ballCount].sticky = sticky;
         ++ballCount;
      }

   }

   /**
    * Raises sizeLevel to at most 4 and sets the paddle flag for the new size: 4096 for 1, 128 for
    * 2, 1024 for 3 and 512 for 4.
    */
   public static final void growPaddle(Paddle target) {
      if (target.sizeLevel < 4) {
         target.sizeLevel++;
      }

      switch(target.sizeLevel) {
      case 1:
         target.setFlags(4096);
         return;
      case 2:
         target.setFlags(128);
         return;
      case 3:
         target.setFlags(1024);
         return;
      case 4:
         target.setFlags(512);
         break;
      default:
         break;
      }

   }

   /**
    * Lowers sizeLevel to at least 0 and sets its flag: 32 for 0, 64 for 1, 2048 for 2 and 256 for
    * 3.
    */
   public static final void shrinkPaddle(Paddle target) {
      if (target.sizeLevel > 0) {
         target.sizeLevel--;
      }

      switch(target.sizeLevel) {
      case 0:
         target.setFlags(32);
         break;
      case 1:
         target.setFlags(64);
         return;
      case 2:
         target.setFlags(2048);
         return;
      case 3:
         target.setFlags(256);
         return;
      default:
         break;
      }

   }

   /**
    * Duel reward: the side that hit last grows and the other shrinks.
    */
   public static final void swapPaddles() {
      if (lastHitByPlayer) {
         growPaddle(paddle);
         shrinkPaddle(opponent);
      } else {
         growPaddle(opponent);
         shrinkPaddle(paddle);
      }

   }

   /**
    * Continue: resumes the saved world through the loading state, entering the extra bonus chain
    * when world is past 4.
    */
   public static final void advanceLevel() {
      GameFlags.practiceMode = false;
      bonusChain = false;
      // Worlds past 4 are bonus worlds, numbered from 0 as world - 5.
      if (world > 4) {
         difficulty = world - 5;
         bonusMode = true;
         bonusChain = true;
         extraBonusMode = true;
         selectedWorld = 3;
      }

      state = 13;
      powerupSprite.frame = 0;
      // In world 4 without the bonus unlocked, play goes to state 21 instead, and selection is
      // kept.
      if (world == 4 && !bonusUnlocked) {
         state = 21;
         selectedWorld = 6;
      } else {
         selection = 0;
      }

   }

   // Draws a text entry, breaking lines at each '*'.
   public static final void drawParagraph(Graphics graphics, int textIndex, int y, int lineHeight) {
      int start = -1;

      int separator;
      // 'A*B*C' draws A, B and C, lineHeight apart, starting at y.
      while((separator = stringTable[textIndex].indexOf("*", start + 1)) != -1) {
         drawText(graphics, 0, 64, y, stringTable[textIndex].substring(start + 1, separator), 2);
         start = separator;
         y += lineHeight;
      }

      drawText(graphics, 0, 64, y, stringTable[textIndex].substring(start + 1, stringTable[textIndex].length()), 2);
   }

   /**
    * Panel: a fill width - 1 wide, then three outlines stepping 1 px outward, each in its own
    * colour.
    */
   public static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      int innerWidth = width - 1;
      graphics.setColor(4456538);
      graphics.fillRect(x, y, innerWidth, height);
      graphics.setColor(7995628);
      graphics.drawRect(x - 2, y - 2, innerWidth + 4, height + 4);
      graphics.setColor(3724031);
      graphics.drawRect(x - 1, y - 1, innerWidth + 2, height + 2);
      graphics.setColor(2765820);
      graphics.drawRect(x, y, innerWidth, height);
   }

   /**
    * Reads up to size bytes of the named resource into a new fileBuffer and hands it to
    * Sprite.data. A missing resource leaves the buffer zero-filled.
    */
   public final void loadResource(String name, int size) {
      fileBuffer = new byte[size];

      try {
         InputStream in = name.getClass().getResourceAsStream(name);
         in.read(fileBuffer);
         in.close();
      } catch (Exception e) {
      }

      Sprite.data = fileBuffer;
   }
}
