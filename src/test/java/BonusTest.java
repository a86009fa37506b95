/*
 * Plays the bonus worlds in the running game through Phone's helpers. bonus starts a world's bonus
 * level and launches the ball, and park keeps ball 0 on the paddle. hitFromBelow, intoTheBoss and
 * score set ball 0 moving inside Phone.inGame, so the game's own frames decide the contact. Each
 * test then waits on game fields such as hitCount, catcherPhase, bossPhase and state. Several
 * tests end through won; others cover the story after a won round, the last world's cash and
 * ending, and the five-round bonus chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;
import org.junit.Test;

public class BonusTest {
	/**
	 * Reads an int field of a game object and unboxes it; the cast fails if the field holds no
	 * Integer.
	 */
	private static int intOf(Object target, String name) {
		return (Integer) Phone.member(target, name);
	}

	private static Object ball() {
		return ((Object[]) Phone.get("balls"))[0];
	}

	/** Starts world w's bonus level the way the game does after level w*10+9, and launches the ball. */
	private static void bonus(int world) {
		Phone.toMenu();
		Phone.inGame(() -> {
			Phone.set("world", world);
			Phone.set("currentLevel", world * 10 + 9);
			Phone.set("maxLevelReached", world * 10 + 9);
			Phone.set("bonusHintShown", true);
			Phone.call(Phone.canvas(), "nextLevel");
		});
		// State 5 is the round in play; pressUntil then presses FIRE until introStep reaches 2,
		// which is the launch.
		Phone.waitForState(5);
		assertTrue(Phone.getBoolean("bonusMode"));
		Phone.pressUntil(Phone.FIRE, "the launch", () -> Phone.getInt("introStep") >= 2);
		park();
	}

	/** Keeps ball 0 on the paddle, out of play. */
	private static void park() {
		Phone.inGame(() -> Phone.setMember(Phone.get("paddle"), "heldBall", ball()));
	}

	/**
	 * Sends ball 0 up into the box (playfield-relative 1/256 px) from just below it; the box is
	 * read in the game, between frames, as the catcher walks over its bricks.
	 */
	private static void hitFromBelow(IntSupplier boxX, IntSupplier boxBottom) {
		Object paddle = Phone.get("paddle");
		Object ball = ball();
		Phone.inGame(() -> {
			int x = boxX.getAsInt();
			int bottom = boxBottom.getAsInt();
			// The ball comes off the paddle and has caught cleared, so nothing holds it. Adding
			// LEFT (2304) and TOP (3840) turns the box's playfield-relative coordinates into the
			// ball's. With the default radius 768, y = bottom + 3840 + 896, which puts the ball's
			// top edge 128 (half a pixel) below the box, rising 2 px per frame.
			Phone.setMember(paddle, "heldBall", null);
			Phone.setMember(ball, "caught", false);
			Phone.setMember(ball, "x", x + 2304);
			Phone.setMember(ball, "y", bottom + 3840 + intOf(ball, "radius") + 128);
			Phone.setMember(ball, "dx", 0);
			Phone.setMember(ball, "dy", -512);
			// A brick under the box would turn the ball back first, so it passes through bricks.
			Phone.setMember(ball, "mode", 0x900);
			// Four frames is enough to reach the box. Then Ball.move clears the mode, so the ball
			// no longer passes through bricks.
			Phone.setMember(ball, "modeFrames", 4);
		});
	}

	/** Waits for the won round's outro to reach state 27. */
	private static void won() {
		Phone.waitForState(50);
		assertEquals(1, Phone.getInt("outroType"));
		Phone.waitForState(27);
	}

	@Test
	public void theCatcherRefillsBricksIsStunnedByHitsAndFallsToTen() {
		bonus(0);
		Phone.press(Phone.FIRE);
		// Phase 4 is the walk that hitFromBelow aims at; phase 1 is also accepted as a sign that
		// the catcher has started.
		Phone.waitFor("the catcher to run", () -> Phone.getInt("catcherPhase") == 4 || Phone.getInt("catcherPhase") == 1);
		// Broken bricks on its row are built again.
		byte[][] cells = (byte[][]) Phone.member(Phone.get("level"), "cells");
		// Empties row 0 of every column. The dirty flag makes GameFlags.update recount the bricks
		// before the catcher rebuilds them with code 1.
		Phone.inGame(() -> {
			for (byte[] column : cells) {
				column[0] = 0;
			}
			Phone.set("GameFlags.dirty", true);
		});
		Phone.waitFor("a refill", () -> {
			for (byte[] column : cells) {
				if (column[0] == 1) {
					return true;
				}
			}
			return false;
		});
		// Ten hits, each aimed while the catcher walks. Every hit short of ten leaves it in phase
		// 2, and the tenth leaves it in phase 3 and wins the round.
		for (int hit = 1; hit <= 10; hit++) {
			int count = hit;
			Phone.waitFor("the catcher to walk", () -> Phone.getInt("catcherPhase") == 4);
			hitFromBelow(() -> Phone.getInt("catcherX"), () -> Phone.getInt("catcherY"));
			Phone.waitFor("hit " + count, () -> Phone.getInt("hitCount") == count);
			park();
			if (hit < 10) {
				assertEquals(2, Phone.getInt("catcherPhase"));
			}
		}
		assertEquals(3, Phone.getInt("catcherPhase"));
		won();
	}

	/** Puts ball 0, free and still, on the boss's centre; run in the game. */
	private static void intoTheBoss(Object ball) {
		Phone.setMember(Phone.get("paddle"), "heldBall", null);
		Phone.setMember(ball, "caught", false);
		Phone.setMember(ball, "x", Phone.getInt("bossX") - 768);
		Phone.setMember(ball, "y", Phone.getInt("bossY") - 768);
		Phone.setMember(ball, "dx", 0);
		Phone.setMember(ball, "dy", 0);
	}

	@Test
	public void theBossCatchesTheBallFiresItBackAndFallsToTen() {
		bonus(1);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the patrol", () -> Phone.getInt("bossPhase") == 0);
		Object ball = ball();
		Phone.inGame(() -> {
			// The paddle waits at the wall away from the boss, out of its beams.
			Object paddle = Phone.get("paddle");
			int halfWidth = intOf(paddle, "width") / 2;
			// The clamp positions from Paddle.move: LEFT + halfWidth puts the paddle against the
			// left wall, RIGHT - halfWidth against the right. 16384 is the paddle's starting
			// centre.
			Phone.setMember(paddle, "x", Phone.getInt("bossX") > 16384 ? 2304 + halfWidth : 30464 - halfWidth);
			intoTheBoss(ball);
		});
		Phone.waitFor("the catch", () -> Phone.getInt("hitCount") == 1);
		assertEquals(1, Phone.getInt("bossPhase"));
		// Fired back after 40 ticks in one of three directions.
		Phone.waitFor("the shot", () -> Phone.getInt("bossPhase") == 0);
		int dx = intOf(ball, "dx");
		int dy = intOf(ball, "dy");
		// All three directions have the same speed. For example, 1086 squared twice is 2,358,792,
		// whose integer root is 1535, the straight-down speed.
		assertTrue(dx == -1086 && dy == 1086 || dx == 0 && dy == 1535 || dx == 1086 && dy == 1086);
		park();

		Phone.inGame(() -> {
			// With nine hits already counted, the next catch is the tenth and wins the round.
			Phone.set("hitCount", 9);
			intoTheBoss(ball);
		});
		won();
	}

	@Test
	public void theBossBeamDestroysThePaddle() {
		bonus(1);
		Phone.press(Phone.FIRE);
		Phone.inGame(() -> {
			// The paddle stands under the boss, and phase 1 with bossTimer 19 is set so the beam
			// comes almost at once. Losing the paddle sets the 0x2000 bit in pendingMode.
			Phone.setMember(Phone.get("paddle"), "x", Phone.getInt("bossX"));
			Phone.set("bossTimer", 19);
			Phone.set("bossPhase", 1);
		});
		Phone.waitFor("the lost round", () -> Phone.state() == 8);
		assertTrue((intOf(Phone.get("paddle"), "pendingMode") & 0x2000) != 0);
		// Continue plays the round again.
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
		assertTrue(Phone.getBoolean("bonusMode"));
	}

	@Test
	public void rowsComeFasterAndTheRoundIsWonAfterTwentyOrLostAtTheBottom() {
		bonus(2);
		byte[][] cells = (byte[][]) Phone.member(Phone.get("level"), "cells");
		// A new row fills column 3 of row 0. The second row must come with bonusCounter under 120,
		// which shows the rows speed up.
		Phone.waitFor("a row", () -> Phone.getInt("hitCount") >= 1);
		assertTrue(cells[3][0] != 0);
		Phone.waitFor("another row", () -> Phone.getInt("hitCount") >= 2);
		assertTrue(Phone.getInt("bonusCounter") < 120);

		// Clearing every cell and counting 20 rows wins the round.
		Phone.inGame(() -> {
			for (byte[] column : cells) {
				java.util.Arrays.fill(column, (byte) 0);
			}
			Phone.set("GameFlags.dirty", true);
			Phone.set("hitCount", 20);
		});
		won();

		bonus(2);
		Phone.inGame(() -> {
			// A brick in the bottom row of column 0 loses the round. Cash set to 15000 must drop
			// to 5000.
			Phone.set("cash", 15000L);
			byte[][] field = (byte[][]) Phone.member(Phone.get("level"), "cells");
			field[0][field[0].length - 1] = 4;
		});
		Phone.waitForState(8);
		assertEquals(5000L, ((Number) Phone.get("cash")).longValue());
	}

	@Test
	public void theSlotMachineSpinsOnAHitPaysPrizesAndFallsToTen() {
		bonus(3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the slot machine", () -> Phone.getInt("bossPhase") == 0);
		// The box starts at the boss's x and ends 5888 (23 px) below bossY; subtracting LEFT and
		// TOP makes it playfield-relative.
		hitFromBelow(() -> Phone.getInt("bossX") - 2304, () -> Phone.getInt("bossY") + 5888 - 3840);
		Phone.waitFor("the hit", () -> Phone.getInt("hitCount") == 1);
		park();
		assertEquals(1, Phone.getInt("bossPhase"));
		Phone.waitFor("the prize", () -> Phone.getInt("fallingCount") == 3);
		Phone.waitFor("the reels to stop", () -> Phone.getInt("bossPhase") == 0);
		int[] reels = (int[]) Phone.get("reels");
		// The prize is the first emitter's kind plus one, or -1 when nothing fell. Each reel
		// pattern is paired with the prize at the same index: 202 pays 7, 222 pays 9, 000 pays 11,
		// 002 pays 5, 020 pays 2.
		int prize = ((Object[]) Phone.get("emitters"))[0] == null ? -1
				: intOf(((Object[]) Phone.get("emitters"))[0], "kind") + 1;
		String faces = "" + reels[0] + reels[1] + reels[2];
		String[] expected = { "202", "222", "000", "002", "020" };
		int[] prizes = { 7, 9, 11, 5, 2 };
		boolean matches = false;
		for (int i = 0; i < 5; i++) {
			matches |= faces.equals(expected[i]) && prize == prizes[i];
		}
		assertTrue(faces + " paid " + prize, matches);

		Phone.inGame(() -> Phone.set("hitCount", 9));
		Phone.waitFor("the slot machine", () -> Phone.getInt("bossPhase") == 0);
		hitFromBelow(() -> Phone.getInt("bossX") - 2304, () -> Phone.getInt("bossY") + 5888 - 3840);
		won();
	}

	/** Sends ball 0 past the opponent at the top: a point for the player. */
	private static void score() {
		// Ball 0 starts at y 4000, only 160 (under 1 px) below the wall at TOP 3840, and rises 2
		// px per frame.
		Phone.waitFor("a ball on the paddle", () -> Phone.getInt("ballCount") > 0
				&& Phone.member(Phone.get("paddle"), "heldBall") != null);
		int points = Phone.getInt("hitCount");
		Phone.inGame(() -> {
			Phone.setMember(Phone.get("paddle"), "heldBall", null);
			Phone.setMember(ball(), "y", 4000);
			Phone.setMember(ball(), "dy", -512);
		});
		int world = Phone.getInt("world");
		// The fifth point of a chain round starts the next round at once.
		Phone.waitFor("the point (" + points + " in world " + world + ")",
				() -> Phone.getInt("hitCount") == points + 1 || Phone.getInt("world") != world);
	}

	@Test
	public void fivePointsBeatTheOpponentAndFiveAgainstLose() {
		bonus(4);
		for (int point = 0; point < 5; point++) {
			score();
		}
		won();

		bonus(4);
		Phone.inGame(() -> {
			// The ball is sent down from 34000, just above BOTTOM (34560); the round must be lost.
			Phone.set("bonusCounter", 4);
			Phone.setMember(Phone.get("paddle"), "heldBall", null);
			Phone.setMember(ball(), "y", 34000);
			Phone.setMember(ball(), "dy", 512);
		});
		Phone.waitForState(8);
	}

	@Test
	public void aWonRoundTellsTheStoryAndOpensTheNextWorld() {
		bonus(0);
		Phone.inGame(() -> {
			// Forces the won outro of world 0. From state 33 the story's first page must be string
			// 67, and SOFT_LEFT pages on until state 28.
			Phone.set("stateTimer", 0L);
			Phone.set("outroType", 1);
			Phone.set("state", 27);
		});
		Phone.press(Phone.FIRE);
		Phone.waitForState(33);
		assertEquals(((String[]) Phone.get("stringTable"))[67], ((String[]) Phone.get("storyPages"))[0]);
		Phone.pressUntil(Phone.SOFT_LEFT, "the next world", () -> Phone.state() == 28);
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		// Winning world 0 opens world 1 at level 10 and sets bit 2 of unlockedWorlds.
		assertEquals(1, Phone.getInt("world"));
		assertEquals(10, Phone.getInt("currentLevel"));
		assertTrue((Phone.getInt("unlockedWorlds") & 1 << 2) != 0);
	}

	@Test
	public void theLastWorldDoublesTheCashOnceAndShowsTheEndingOnce() {
		bonus(4);
		Phone.inGame(() -> {
			Phone.set("cash", 1000L);
			Phone.set("state", 27);
		});
		// Within three frames 1000 must double to 2000, and reaching state 44 must not double it
		// again.
		Phone.frames(3);
		assertEquals(2000L, ((Number) Phone.get("cash")).longValue());
		Phone.press(Phone.FIRE);
		Phone.waitForState(44);
		assertEquals(2000L, ((Number) Phone.get("cash")).longValue());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForState(21);
		assertTrue(Phone.getBoolean("showEndFlag"));
		// Seen once, the ending passes straight on.
		Phone.inGame(() -> Phone.set("state", 44));
		Phone.frames(2);
		assertEquals(21, Phone.state());
	}

	@Test
	public void theBonusChainNeedsAllFiveStoriesAndPaysEachRound() {
		Phone.toMenu();
		Phone.inGame(() -> {
			Phone.set("hasSeenIntro", true);
			// 255 sets all eight low bits, unlocking every world.
			Phone.set("unlockedWorlds", 255);
			boolean[] stories = (boolean[]) Phone.get("worldStoryShown");
			java.util.Arrays.fill(stories, true);
			stories[4] = false;
		});
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		// Three RIGHT presses reach the fourth tab, whose confirm leads to state 45.
		for (int tab = 0; tab < 3; tab++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(45);
		// One story missing: confirm does nothing.
		Phone.press(Phone.FIRE);
		assertEquals(45, Phone.state());
		Phone.inGame(() -> ((boolean[]) Phone.get("worldStoryShown"))[4] = true);
		// Once the fifth story is marked shown, cheatMode is set within two frames.
		Phone.frames(2);
		assertTrue(Phone.getBoolean("cheatMode"));
		Phone.press(Phone.FIRE);
		for (int round = 0; round < 5; round++) {
			int world = 5 + round;
			// Round 0 (world 5) pays 10000, and round 4 (world 9) pays 50000. difficulty must
			// equal the round.
			int prize = (round + 1) * 10000;
			Phone.waitFor("round " + world, () -> Phone.state() == 5 && Phone.getInt("world") == world);
			long cash = ((Number) Phone.get("cash")).longValue();
			assertEquals(round, Phone.getInt("difficulty"));
			Phone.pressUntil(Phone.FIRE, "the launch", () -> Phone.getInt("introStep") >= 2);
			park();
			for (int point = 0; point < 5; point++) {
				score();
			}
			Phone.waitFor("the prize", () -> ((Number) Phone.get("cash")).longValue() == cash + prize);
		}
		// After the chain, outro type 2 runs and the game returns to state 21.
		Phone.waitForState(50);
		assertEquals(2, Phone.getInt("outroType"));
		Phone.waitForState(21);
	}
}
