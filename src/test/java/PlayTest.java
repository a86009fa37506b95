import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PlayTest {
	private static Object paddle() {
		return Phone.get("paddle");
	}

	private static int paddleX() {
		return (Integer) Phone.member(paddle(), "x");
	}

	private static int paddleY() {
		return (Integer) Phone.member(paddle(), "y");
	}

	/** Drops a power-up of the given type onto the paddle and waits until it is caught. */
	private static void catchDrop(int type) {
		Phone.inGame(() -> Phone.call("BlockBreakerCanvas", "spawnPowerup", type, paddleX(), paddleY() - 2560));
		Phone.waitFor("the drop to be caught", () -> Phone.getInt("fallingCount") == 0 && Phone.getInt("trophyY") == -1);
	}

	/** Empties the brick field, as breaking the last brick does. */
	private static void clearBricks() {
		Phone.inGame(() -> {
			Object level = Phone.get("level");
			byte[][] cells = (byte[][]) Phone.member(level, "cells");
			for (byte[] column : cells) {
				java.util.Arrays.fill(column, (byte) 0);
			}
			Phone.set("GameFlags.dirty", true);
		});
	}

	/** Waits for the level's results, past the challenge result when there is one. */
	private static void toResults() {
		Phone.waitFor("the results", () -> Phone.state() == 14 || Phone.state() == 42);
		// Without a challenge, state 42 passes on to 14 by itself in its first frame.
		Phone.frames(2);
		if (Phone.state() == 42) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.waitForState(14);
	}

	@Test
	public void playsALevel() {
		Phone.toMenu();
		Phone.playWorld0();
		assertEquals(0, Phone.getInt("currentLevel"));
		int bricks = Phone.getInt("GameFlags.bricksLeft");
		assertTrue(bricks > 0);
		int halfWidth = (Integer) Phone.member(paddle(), "width") / 2;
		Phone.hold(Phone.RIGHT, 60);
		assertEquals(30464 - halfWidth, paddleX());
		Phone.hold(Phone.LEFT, 60);
		assertEquals(2304 + halfWidth, paddleX());
		Phone.hold(Phone.RIGHT, 16);

		Object ball = Phone.member(paddle(), "heldBall");
		assertNotNull(ball);
		Phone.press(Phone.FIRE);
		assertNull(Phone.member(paddle(), "heldBall"));
		assertTrue((Integer) Phone.member(ball, "dy") < 0);
		Phone.waitFor("a brick to break", () -> Phone.getInt("GameFlags.bricksLeft") < bricks);
		assertTrue(((Number) Phone.get("timeLeft")).longValue() < 180000);
	}

	@Test
	public void powerUpsActWhenCaughtAndTheTrophyIsCollected() {
		Phone.toMenu();
		Phone.playWorld0();
		String[] strings = (String[]) Phone.get("stringTable");
		int lives = Phone.getInt("lives");
		catchDrop(1);
		assertEquals(lives + 1, Phone.getInt("lives"));
		assertEquals(strings[11], Phone.get("statusText"));
		// The name is announced only the first time.
		Phone.inGame(() -> Phone.set("statusText", null));
		catchDrop(1);
		assertNull(Phone.get("statusText"));

		catchDrop(7);
		assertEquals(3, Phone.member(paddle(), "sizeLevel"));
		catchDrop(10);
		assertTrue(Phone.getBoolean("barrierActive"));

		long cash = ((Number) Phone.get("cash")).longValue();
		assertFalse(((boolean[]) Phone.get("collectedItems"))[0]);
		catchDrop(29);
		assertTrue(((boolean[]) Phone.get("collectedItems"))[0]);
		assertEquals(cash + 1500, ((Number) Phone.get("cash")).longValue());
	}

	@Test
	public void theLastBrickEndsTheLevelAndTheNextOneStarts() {
		Phone.toMenu();
		Phone.playWorld0();
		Phone.press(Phone.FIRE);
		clearBricks();
		toResults();
		// Skipping the tally pays $10 a second left.
		Phone.inGame(() -> {
			Phone.set("stateTimer", System.currentTimeMillis());
			Phone.set("timeLeft", 23500L);
			Phone.set("cash", 1000L);
		});
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1230L, ((Number) Phone.get("cash")).longValue());
		Phone.untilPlaying();
		assertEquals(1, Phone.getInt("currentLevel"));

		// After a level ending in 9 comes the world's bonus level.
		Phone.inGame(() -> Phone.set("currentLevel", 9));
		Phone.press(Phone.FIRE);
		clearBricks();
		toResults();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForState(5);
		// Bonus levels keep the level number; the field is the catcher's of world 0.
		assertTrue(Phone.getBoolean("bonusMode"));
		assertEquals(9, Phone.getInt("currentLevel"));
		assertEquals(4, Phone.getInt("GameFlags.rowOffset"));
	}

	/** Launches and lets the ball fall past the paddle. */
	private static void loseTheBall() {
		Phone.press(Phone.FIRE);
		Phone.inGame(() -> {
			Object ball = ((Object[]) Phone.get("balls"))[0];
			Phone.setMember(paddle(), "heldBall", null);
			Phone.setMember(ball, "y", 33000);
			Phone.setMember(ball, "dy", 512);
		});
		Phone.waitForState(51);
	}

	@Test
	public void aLostBallCostsALifeAndTheLastOneEndsTheGame() {
		Phone.toMenu();
		Phone.playWorld0();
		Phone.inGame(() -> {
			Phone.set("lives", 2);
			Phone.set("cash", 5000L);
		});
		int row = paddleY();
		loseTheBall();
		// The paddle sinks, then comes back to its row holding a new ball.
		Phone.waitForState(5);
		assertTrue(paddleY() > row);
		Phone.waitFor("the respawn", () -> Phone.member(paddle(), "heldBall") != null && paddleY() == row
				&& (Integer) Phone.member(paddle(), "mode") == 1);
		assertEquals(1, Phone.getInt("lives"));
		// Relaunched, the speed climbs from the level's floor to its margin over 15 s, and never
		// past 1408: on level 20 with one brick left, 15 s after the launch.
		Phone.inGame(() -> {
			Phone.set("currentLevel", 20);
			byte[][] cells = (byte[][]) Phone.member(Phone.get("level"), "cells");
			for (byte[] column : cells) {
				java.util.Arrays.fill(column, (byte) 0);
			}
			cells[0][0] = 1;
			Phone.set("GameFlags.dirty", true);
		});
		Phone.press(Phone.FIRE);
		Phone.inGame(() -> Phone.set("lastSpeedTime", System.currentTimeMillis() - 15500));
		Phone.frames(2);
		int speed = (Integer) Phone.member(((Object[]) Phone.get("balls"))[0], "speed");
		assertTrue("speed " + speed + ", margin 1408", speed > 1300 && speed <= 1408);

		loseTheBall();
		Phone.waitForState(8);
		assertEquals(0, Phone.getInt("lives"));
		// Back to the menu: the penalty takes all the cash that is left, and lives are refilled.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		assertEquals(0L, ((Number) Phone.get("cash")).longValue());
		assertEquals(10, Phone.getInt("lives"));
	}

	@Test
	public void theRightSoftKeyPausesAndPausingTheMIDletToo() throws Exception {
		Phone.toMenu();
		Phone.playWorld0();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForState(7);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);

		// The window pauses and starts the MIDlet when it is minimized and restored.
		MIDletAccess life = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		life.pauseApp();
		Phone.waitForState(7);
		// The frame that was running when the pause came still counts its own time.
		Phone.frames(1);
		long time = ((Number) Phone.get("timeLeft")).longValue();
		Phone.frames(30);
		assertEquals(7, Phone.state());
		assertEquals(time, ((Number) Phone.get("timeLeft")).longValue());
		life.startApp();
		boolean sound = Phone.getBoolean("soundOn");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(!sound, Phone.getBoolean("soundOn"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(5);
	}

	@Test
	public void practicePlaysARandomLayoutAgainAndAgain() {
		Phone.toMenu();
		Phone.inGame(() -> {
			Phone.set("hasContinue", true);
			Phone.set("hasSeenIntro", true);
			Phone.set("unlockedWorlds", 255);
		});
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		Phone.press(Phone.LEFT);
		assertEquals(7, Phone.getInt("selectedWorld"));
		Phone.press(Phone.FIRE);
		Phone.untilPlaying();
		assertTrue(Phone.getBoolean("GameFlags.practiceMode"));
		int level = Phone.getInt("currentLevel");
		Phone.press(Phone.FIRE);
		clearBricks();
		toResults();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.untilPlaying();
		assertEquals(level, Phone.getInt("currentLevel"));
		assertTrue(Phone.getInt("GameFlags.bricksLeft") > 0);
	}
}
