/*
 * Checks the rules of play in world 0's first level, which playLevel0 reaches fresh before each
 * test: how a ball breaks a brick and bounces, how the paddle angles a ball, what caught power-ups
 * change, and how game over and high scores treat cash. Game objects are built or read with
 * Phone's reflection helpers and changed inside Phone.inGame, between the game's frames. A test
 * then either calls a rule method itself or waits for the game's frames to apply the rule.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that playing rests on, each checked in a new game's first level. */
public class RulesTest {
	@Before
	public void playLevel0() {
		// Each test starts from a game with no saved progress, holding a ball at the launch
		// prompt.
		Phone.toMenu();
		Phone.playWorld0();
	}

	private static int intOf(Object target, String name) {
		return (Integer) Phone.member(target, name);
	}

	/** Leaves one brick in the field, at grid column 5, row 10. */
	private static byte[][] oneBrick(Object level) {
		// The array is read outside inGame but filled inside it. Being the game's own array, the
		// returned reference shows the change.
		byte[][] cells = (byte[][]) Phone.member(level, "cells");
		Phone.inGame(() -> {
			for (byte[] column : cells) {
				java.util.Arrays.fill(column, (byte) 0);
			}
			cells[5][10] = 4;
			// dirty makes the game recount bricksLeft, and the wait holds the test until the count
			// reaches 1.
			Phone.set("GameFlags.dirty", true);
		});
		Phone.waitFor("the recount", () -> Phone.getInt("GameFlags.bricksLeft") == 1);
		return cells;
	}

	@Test
	public void aBallBreaksTheBrickItMeetsAndBouncesOff() {
		Object level = Phone.get("level");
		byte[][] cells = oneBrick(level);
		// Brick edges: left = 5 × 2560 + 2304 = 15104 and top = 10 × 1280 + 3840 = 16640. A cell
		// is 2560 wide and 1280 high.
		int left = 5 * 2560 + 2304;
		int top = 10 * 1280 + 3840;
		// From below, moving up: the brick breaks and the ball turns down.
		Object ball = Phone.create("Ball", left + 1280, top + 1280 + 512, 0, 512);
		Phone.setMember(ball, "dy", -512);
		Phone.inGame(() -> Phone.call(level, "collide", ball));
		assertEquals(0, cells[5][10]);
		assertEquals(0, Phone.getInt("GameFlags.bricksLeft"));
		assertTrue(intOf(ball, "dy") > 0);

		// From the left, moving right: the ball turns left.
		oneBrick(level);
		// The side ball sits 512 left of the brick at half its 1280 height, so it meets the left
		// face.
		Object sideBall = Phone.create("Ball", left - 512, top + 640, 0, 512);
		Phone.setMember(sideBall, "dx", 512);
		Phone.setMember(sideBall, "dy", 0);
		Phone.inGame(() -> Phone.call(level, "collide", sideBall));
		assertEquals(0, cells[5][10]);
		assertEquals(-512, intOf(sideBall, "dx"));

		// Away from every brick nothing changes.
		oneBrick(level);
		// y = 30000 is far below the brick's 16640 to 17920 band, so collide changes neither dx,
		// dy nor the cell.
		Object free = Phone.create("Ball", 16384, 30000, 100, 512);
		Phone.setMember(free, "dy", -512);
		Phone.inGame(() -> Phone.call(level, "collide", free));
		assertEquals(-512, intOf(free, "dy"));
		assertEquals(100, intOf(free, "dx"));
		assertEquals(4, cells[5][10]);

		// A box (the catcher) that walked onto a rising ball counts one hit, and turns it down.
		Object rising = Phone.create("Ball", 2304 + 10000 + 3456, 3840 + 17168 + 768 - 600, 0, 512);
		Phone.setMember(rising, "dy", -512);
		assertTrue((Boolean) Phone.call(level, "hitsRect", rising, 10000, 10000, 6912, 7168));
		assertEquals(512, intOf(rising, "dy"));
		assertFalse((Boolean) Phone.call(level, "hitsRect", rising, 10000, 10000, 6912, 7168));
	}

	/** Puts the game's ball just above the paddle at the given offset from its centre, falling. */
	private static Object dropOnPaddle(int offset) {
		Object paddle = Phone.get("paddle");
		Object ball = ((Object[]) Phone.get("balls"))[0];
		Phone.inGame(() -> {
			// Clearing heldBall frees the game's first ball. It starts 1024 above the paddle,
			// falling at 400, and the wait ends when the bounce makes dy negative.
			Phone.setMember(paddle, "heldBall", null);
			Phone.setMember(ball, "x", intOf(paddle, "x") + offset);
			Phone.setMember(ball, "y", intOf(paddle, "y") - 1024);
			Phone.setMember(ball, "dx", 0);
			Phone.setMember(ball, "dy", 400);
		});
		Phone.waitFor("the bounce", () -> intOf(ball, "dy") < 0);
		return ball;
	}

	@Test
	public void theBallLeavesThePaddleAtAnAngleSetByWhereItHits() {
		Object paddle = Phone.get("paddle");
		int halfWidth = intOf(paddle, "width") / 2;
		// 256 inside the right end must send the ball right, and the mirrored offset must send it
		// left. 256 from the centre must give a smaller |dx| than the end does.
		Object right = dropOnPaddle(halfWidth - 256);
		int rightDx = intOf(right, "dx");
		assertTrue(rightDx > 0);
		Object left = dropOnPaddle(-(halfWidth - 256));
		assertTrue(intOf(left, "dx") < 0);
		Object middle = dropOnPaddle(256);
		assertTrue(Math.abs(intOf(middle, "dx")) < rightDx);
		// A ball already moving away is not bounced again.
		assertFalse((Boolean) Phone.call(middle, "bounce", 0, 0, true));
	}

	@Test
	public void caughtPowerUpsChangeBallsAndPaddle() {
		Object paddle = Phone.get("paddle");
		int size = intOf(paddle, "sizeLevel");
		drop(5);
		assertEquals(size - 1, intOf(paddle, "sizeLevel"));
		// The width reaches 22 << 8 only over later frames, so the test waits for it instead of
		// asserting at once.
		Phone.waitFor("the paddle to shrink", () -> intOf(paddle, "width") == 22 << 8);
		Object ball = ((Object[]) Phone.get("balls"))[0];
		int offset = intOf(ball, "speedOffset");
		drop(2);
		assertEquals(offset + 256, intOf(ball, "speedOffset"));
		drop(4);
		assertTrue((intOf(paddle, "mode") & 2) != 0);
		long cash = ((Number) Phone.get("cash")).longValue();
		drop(12);
		// Catching type 12 must raise cash by 800, written here as 300 + 500.
		assertEquals(cash + 300 + 500, ((Number) Phone.get("cash")).longValue());
		int balls = Phone.getInt("ballCount");
		drop(6);
		assertEquals(balls + 2, Phone.getInt("ballCount"));
		// The gun fires a shot on each fire press.
		drop(9);
		assertTrue((intOf(paddle, "mode") & 0x10) != 0);
		assertTrue(Phone.getBoolean("Paddle.messageActive"));
		int ammo = Phone.getInt("Paddle.ammo");
		Phone.press(Phone.FIRE);
		assertEquals(ammo - 1, Phone.getInt("Paddle.ammo"));
	}

	private static void drop(int type) {
		Object paddle = Phone.get("paddle");
		// The power-up appears 2560 above the paddle. Unlike catchDrop in PlayTest, the wait
		// ignores trophyY.
		Phone.inGame(() -> Phone.call("BlockBreakerCanvas", "spawnPowerup", type, intOf(paddle, "x"), intOf(paddle, "y") - 2560));
		Phone.waitFor("the drop to be caught", () -> Phone.getInt("fallingCount") == 0);
	}

	@Test
	public void gameOverChargesAtMost200000AndHighScoresStaySorted() {
		Phone.inGame(() -> {
			Phone.set("highScores", new long[] { 500, 300, 100, 0, 0, 0, 0, 0, 0, 0 });
			Phone.set("cash", 400L);
			// 400 goes in between 500 and 300, pushing the rest down and dropping the last 0. 50
			// then lands after 100.
			Phone.call("BlockBreakerCanvas", "updateHighScores");
		});
		assertArrayEquals(new long[] { 500, 400, 300, 100, 0, 0, 0, 0, 0, 0 }, (long[]) Phone.get("highScores"));
		Phone.inGame(() -> {
			Phone.set("cash", 50L);
			Phone.call("BlockBreakerCanvas", "updateHighScores");
		});
		assertArrayEquals(new long[] { 500, 400, 300, 100, 50, 0, 0, 0, 0, 0 }, (long[]) Phone.get("highScores"));

		Phone.inGame(() -> {
			// At game over (state 8) with 300000 cash, FIRE on entry 0 takes 200000, leaving
			// 100000, and refills lives to 10.
			Phone.set("cash", 300000L);
			Phone.set("selection", 0);
			Phone.set("state", 8);
		});
		Phone.press(Phone.FIRE);
		assertEquals(100000L, ((Number) Phone.get("cash")).longValue());
		assertEquals(10, Phone.getInt("lives"));
	}
}
