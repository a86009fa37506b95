/*
 * Drives the running game through its main menu, world select, shop, settings, help and about
 * screens by pressing keys and setting canvas fields through Phone, then checks the states,
 * strings and saved values that result. Tests start from Phone.toMenu or Phone.start, so progress
 * that another test saved is deleted first. Expected texts are read from the game's own string
 * table through text. The helpers choose, toShop and buy chain key presses with waits on the state
 * field, because a check made before the game's frames handle a key would read a stale state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	/**
	 * Reads an entry of the game's string table, so assertions compare against whatever text the
	 * game itself shows.
	 */
	private static String text(int index) {
		return ((String[]) Phone.get("stringTable"))[index];
	}

	private static long cash() {
		// Going through Number turns the boxed cash field into a long that assertEquals can
		// compare with long literals.
		return ((Number) Phone.get("cash")).longValue();
	}

	/** Moves the main menu cursor to the entry and confirms it. */
	private static void choose(int entry) {
		// The loop tests the selection before each press, so an entry already under the cursor
		// gets no DOWN press at all.
		while (Phone.getInt("selection") != entry) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void everyMainMenuEntryReachesItsScreenAndComesBack() {
		Phone.toMenu();
		// Each pair is a main-menu entry and the state its screen shows: entry 2 opens state 47
		// (settings), 3 opens 23, 4 opens 24, 5 opens 43, and 6 opens 40, the yes/no state that
		// buy also handles.
		int[][] screens = { { 2, 47 }, { 3, 23 }, { 4, 24 }, { 5, 43 }, { 6, 40 } };
		for (int[] screen : screens) {
			choose(screen[0]);
			Phone.waitForState(screen[1]);
			// State 40 is answered with FIRE and every other screen goes back with the left soft
			// key. Either way the menu (20) must be showing again before choose reads the
			// selection for the next entry.
			if (screen[1] == 40) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.press(Phone.SOFT_LEFT);
			}
			Phone.waitForState(20);
		}
		// Without a saved game the second entry plays.
		assertEquals(text(1), ((String[]) Phone.get("mainMenuItems"))[1]);
		// With no saved progress, entry 1 takes the same path as a new game, through state 34.
		choose(1);
		Phone.waitForState(34);
	}

	@Test
	public void theCheatSequencesUnlockEverythingAndKeepLives() {
		Phone.toMenu();
		for (int key : new int[] { '*', '#', '1', '3' }) {
			Phone.press(key);
		}
		assertEquals(text(129), Phone.get("cheatName"));
		assertTrue(Phone.getInt("cheatMessageTimer") > 0);
		assertEquals(255, Phone.getInt("unlockedWorlds"));
		for (boolean item : (boolean[]) Phone.get("collectedItems")) {
			assertTrue(item);
		}
		for (int key : new int[] { '*', '#', '7', '9' }) {
			Phone.press(key);
		}
		assertEquals(text(130), Phone.get("cheatName"));
		assertEquals(0, Phone.getInt("livesPerDeath"));
	}

	@Test
	public void theFirstPlayShowsTheIntroAndLockedTabsIgnoreConfirm() {
		Phone.toMenu();
		// The first play goes to state 34 and not straight to world select. pressUntil keeps
		// tapping the right soft key until state 21 appears, so the number of pages in between
		// does not matter.
		choose(0);
		Phone.waitForState(34);
		Phone.pressUntil(Phone.SOFT_RIGHT, "world select", () -> Phone.state() == 21);
		// Tab 2 (world 1) is locked.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Two RIGHT presses from tab 0 reach tab 2. The state is checked right after FIRE with no
		// wait, because nothing should change.
		assertEquals(2, Phone.getInt("selectedWorld"));
		Phone.press(Phone.FIRE);
		assertEquals(21, Phone.state());
		// Tab 0 opens the world info.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// FIRE on tab 0 opens state 49. The left soft key steps back to 21, then to the menu at
		// 20.
		Phone.waitForState(49);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(21);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(20);
		// A later play goes straight to world select.
		choose(0);
		Phone.waitForState(21);

		// The world-40 tab asks $1,000,000, once.
		Phone.inGame(() -> {
			// Setting the fields inside inGame runs them between frames, and tab 6 is selected by
			// field instead of key presses.
			Phone.set("unlockedWorlds", 255);
			Phone.set("cash", 999999L);
			Phone.set("selectedWorld", 6);
		});
		// With 999999, one short of the price, FIRE shows message 247 in state 38, and FIRE again
		// returns to world select with no charge.
		Phone.press(Phone.FIRE);
		Phone.waitForState(38);
		assertEquals(text(247), Phone.get("messageText"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		Phone.inGame(() -> Phone.set("cash", 1500000L));
		// With 1500000, the message is followed by world info (49), and cash falls by the price:
		// 1500000 − 1000000 = 500000.
		Phone.press(Phone.FIRE);
		Phone.waitForState(38);
		Phone.press(Phone.FIRE);
		Phone.waitForState(49);
		assertEquals(500000L, cash());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(21);
		// Choosing the tab again goes straight to world info, and cash stays at 500000, so the
		// price is taken only once.
		Phone.press(Phone.FIRE);
		Phone.waitForState(49);
		assertEquals(500000L, cash());
	}

	/** Opens the shop (tab 1) from the main menu, with the given cash. */
	private static void toShop(long money) {
		Phone.toMenu();
		Phone.inGame(() -> {
			// Marking the intro as seen makes choose(0) land on world select. RIGHT then moves to
			// tab 1, whose FIRE opens the shop (39).
			Phone.set("hasSeenIntro", true);
			Phone.set("cash", money);
		});
		choose(0);
		Phone.waitForState(21);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitForState(39);
	}

	/** Confirms the shop entry and returns the message it gives. */
	private static String buy(boolean yes) {
		Phone.press(Phone.FIRE);
		// Some entries first ask a yes/no question in state 40. The helper relies on one LEFT
		// press flipping confirmYes, and presses it only when the current choice differs from the
		// wanted answer.
		if (Phone.state() == 40) {
			if (Phone.getBoolean("confirmYes") != yes) {
				Phone.press(Phone.LEFT);
			}
			Phone.press(Phone.FIRE);
		}
		// The game then shows a message (38), a story (41) or goes straight back to the shop (39).
		// Only a message yields text; null means none was shown.
		Phone.waitFor("a message", () -> Phone.state() == 38 || Phone.state() == 41 || Phone.state() == 39);
		String message = Phone.state() == 38 ? (String) Phone.get("messageText") : null;
		// The message is dismissed here, so the next buy starts from the shop again.
		if (Phone.state() == 38) {
			Phone.press(Phone.FIRE);
			Phone.waitFor("the shop", () -> Phone.state() == 39);
		}
		return message;
	}

	@Test
	public void theShopSellsLivesTheContinueAndItems() {
		toShop(10000L);
		int lives = Phone.getInt("lives");
		// A life needs more than $10000.
		assertEquals(text(168) + "!", buy(true));
		// At 10001 the life costs 10000, so cash ends at 1 and lives rise by one.
		Phone.inGame(() -> Phone.set("cash", 10001L));
		assertEquals(text(167), buy(true));
		assertEquals(lives + 1, Phone.getInt("lives"));
		assertEquals(1L, cash());
		// With lives at 99, buying a life is refused with message 169.
		Phone.inGame(() -> Phone.set("lives", 99));
		assertEquals(text(169), buy(true));

		// The continue, after a yes, opens tab 7.
		Phone.press(Phone.DOWN);
		// Answering no leaves hasContinue false. Yes then costs 1500000, leaving 100000, and sets
		// bit 0x80 of unlockedWorlds.
		Phone.inGame(() -> Phone.set("cash", 1600000L));
		buy(false);
		assertFalse(Phone.getBoolean("hasContinue"));
		assertEquals(text(170), buy(true));
		assertTrue(Phone.getBoolean("hasContinue"));
		assertEquals(100000L, cash());
		assertTrue((Phone.getInt("unlockedWorlds") & 0x80) != 0);
		Phone.inGame(() -> Phone.set("cash", 1600000L));
		// A second continue is refused with message 171, even with enough money.
		assertEquals(text(171), buy(true));
		Phone.inGame(() -> Phone.set("cash", 100000L));

		// Item 0 costs $1500; an item of a locked world cannot be bought.
		Phone.press(Phone.DOWN);
		// Shop index 2 sells item 0, so shop index = item + 2. The success message is the item
		// name from loadMessage(0) followed by string 180, and cash drops from 100000 to 98500.
		String name = (String) Phone.call(Phone.canvas(), "loadMessage", 0);
		assertEquals(name + text(180), buy(true));
		assertEquals(98500L, cash());
		assertTrue(((boolean[]) Phone.get("collectedItems"))[0]);
		// Buying the same item again gives message 178.
		assertEquals(text(178), buy(true));
		Phone.inGame(() -> Phone.set("shopIndex", 12));
		// Shop index 12 is item 10, refused with message 181. With no cash, index 3 (item 1) gives
		// the same message as a life that cannot be afforded.
		assertEquals(text(181), buy(true));
		Phone.inGame(() -> Phone.set("cash", 0L));
		Phone.inGame(() -> Phone.set("shopIndex", 3));
		assertEquals(text(168) + "!", buy(true));

		// The tenth item of a world tells its story.
		Phone.inGame(() -> {
			// Items 0 to 8 are marked as collected, so shop index 11 sells item 9, the tenth.
			boolean[] items = (boolean[]) Phone.get("collectedItems");
			for (int i = 0; i < 9; i++) {
				items[i] = true;
			}
			Phone.set("cash", 20000L);
			Phone.set("shopIndex", 11);
		});
		// buy stops waiting once the story appears (41), and the story's first page must be string
		// 86.
		buy(true);
		Phone.waitForState(41);
		assertEquals(text(86), ((String[]) Phone.get("storyPages"))[0]);
	}

	@Test
	public void settingsToggleSoundAndResetProgress() {
		Phone.toMenu();
		Phone.inGame(() -> Phone.set("cash", 5000L));
		choose(2);
		Phone.waitForState(47);
		boolean sound = Phone.getBoolean("soundOn");
		// FIRE on the first settings entry flips soundOn at once, with no wait.
		Phone.press(Phone.FIRE);
		assertEquals(!sound, Phone.getBoolean("soundOn"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(20);
		// restart keeps the record store, so the flipped setting is already loaded by the time the
		// sound prompt (1003) shows.
		Phone.restart();
		Phone.waitForState(1003);
		assertEquals(!sound, Phone.getBoolean("soundOn"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);

		choose(2);
		Phone.waitForState(47);
		// The second settings entry asks a question (40). LEFT then FIRE carries out the reset,
		// which shows message 238 and puts cash back to 100.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(40);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitForState(38);
		assertEquals(text(238), Phone.get("messageText"));
		assertEquals(100L, cash());
		Phone.press(Phone.FIRE);
		Phone.waitForState(47);
	}

	@Test
	public void helpAndAboutStepThroughTheirPages() {
		// Phone.start is called directly to keep the MIDlet handle for reading its application
		// property.
		javax.microedition.midlet.MIDlet midlet = Phone.start();
		Phone.waitForState(1003);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		choose(3);
		Phone.waitForState(23);
		// Help keeps its page in selection, starting from the 3 that choose left there. RIGHT
		// steps to 4, and one more RIGHT leaves for the menu.
		assertEquals(3, Phone.getInt("selection"));
		Phone.press(Phone.RIGHT);
		assertEquals(4, Phone.getInt("selection"));
		Phone.press(Phone.RIGHT);
		Phone.waitForState(20);
		choose(4);
		Phone.waitForState(24);
		assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
		// About counts pages in selection from 0, one per right soft key. The press after page 4
		// returns to the menu.
		for (int page = 1; page < 5; page++) {
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(page, Phone.getInt("selection"));
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForState(20);
	}

	@Test
	public void storiesMessagesAndConfirmsReturnWhereTheyCameFrom() {
		Phone.toMenu();
		Phone.playWorld0();
		// The world's story was shown: pages step with fire.
		Phone.inGame(() -> {
			// beginStory(2) prepares the story before its first two pages are overwritten with
			// strings 52 and 53. The story then returns to state 5 when it ends.
			Phone.call(Phone.canvas(), "beginStory", 2);
			String[] pages = (String[]) Phone.get("storyPages");
			pages[0] = text(52);
			pages[1] = text(53);
			Phone.set("storyReturnState", 5);
			Phone.set("state", 33);
		});
		// Twelve frames pass before each FIRE. The first FIRE moves storyPage to 1, and the second
		// ends the story at state 5.
		Phone.frames(12);
		Phone.press(Phone.FIRE);
		assertEquals(1, Phone.getInt("storyPage"));
		Phone.frames(12);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);

		Phone.inGame(() -> {
			Phone.set("messageText", "x");
			Phone.set("messageReturnState", 21);
			Phone.set("state", 38);
		});
		// Hiding and showing the canvas while the message is up leaves the game in the message's
		// return state, 21.
		Phone.inGame(() -> Phone.call(Phone.canvas(), "hideNotify"));
		Phone.inGame(() -> Phone.call(Phone.canvas(), "showNotify"));
		assertEquals(21, Phone.state());

		Phone.inGame(() -> {
			// The question is set to no with return state 20, so FIRE goes back to the menu.
			Phone.set("confirmYes", false);
			Phone.set("confirmReturnState", 20);
			Phone.set("state", 40);
		});
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
	}

	@Test
	public void progressSurvivesARestartAndContinueResumesTheWorld() {
		Phone.toMenu();
		Phone.inGame(() -> {
			Phone.set("cash", 123456L);
			Phone.set("lives", 7);
			Phone.set("unlockedWorlds", 0x17);
			Phone.set("world", 2);
			Phone.set("currentLevel", 23);
			Phone.set("maxLevelReached", 23);
			Phone.set("hasContinue", true);
			Phone.set("hasSeenIntro", true);
			Phone.set("playing", false);
			((boolean[]) Phone.get("collectedItems"))[21] = true;
			((boolean[]) Phone.get("worldStoryShown"))[1] = true;
			((boolean[]) Phone.get("flags"))[3] = true;
			// saveGame is static, so call gets the class name and invokes it with no target
			// object.
			Phone.call("BlockBreakerCanvas", "saveGame");
		});
		// restart keeps the record store, so every value saved above must be loaded again before
		// the sound prompt.
		Phone.restart();
		Phone.waitForState(1003);
		assertEquals(123456L, cash());
		assertEquals(7, Phone.getInt("lives"));
		assertEquals(0x17, Phone.getInt("unlockedWorlds"));
		assertEquals(2, Phone.getInt("world"));
		assertEquals(23, Phone.getInt("currentLevel"));
		assertEquals(23, Phone.getInt("maxLevelReached"));
		assertTrue(Phone.getBoolean("hasContinue"));
		assertTrue(Phone.getBoolean("hasSeenIntro"));
		assertTrue(((boolean[]) Phone.get("collectedItems"))[21]);
		assertTrue(((boolean[]) Phone.get("worldStoryShown"))[1]);
		assertTrue(((boolean[]) Phone.get("flags"))[3]);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		// With a continue saved, the second menu entry reads string 2 instead of string 1.
		// Choosing it resumes level 23 of world 2.
		assertEquals(text(2), ((String[]) Phone.get("mainMenuItems"))[1]);
		choose(1);
		Phone.untilPlaying();
		assertEquals(23, Phone.getInt("currentLevel"));
		assertEquals(2, Phone.getInt("world"));

		// A new game after a reset starts clean.
		Phone.inGame(() -> Phone.call("BlockBreakerCanvas", "resetGame"));
		Phone.restart();
		Phone.waitForState(1003);
		assertEquals(100L, cash());
		assertEquals(10, Phone.getInt("lives"));
		assertFalse(Phone.getBoolean("hasContinue"));
	}

	@Test
	public void soundNumbersReachThePlayerOnlyWithSoundOn() {
		Phone.toMenu();
		// Entering the main menu plays its tune.
		assertEquals(6, Phone.getInt("currentMusic"));
		Phone.inGame(() -> Phone.call("BlockBreakerCanvas", "stopMusic", 6));
		int requests = Phone.getInt("soundRequests");
		choose(2);
		Phone.waitForState(47);
		assertEquals(requests + 1, Phone.getInt("soundRequests"));
		assertEquals(5, Phone.getInt("currentMusic"));
		// Turning sound off sets currentMusic to -1, and opening settings afterwards adds no
		// request.
		Phone.press(Phone.FIRE);
		assertFalse(Phone.getBoolean("soundOn"));
		assertEquals(-1, Phone.getInt("currentMusic"));
		int off = Phone.getInt("soundRequests");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForState(20);
		choose(2);
		Phone.waitForState(47);
		assertEquals(off, Phone.getInt("soundRequests"));
	}
}
