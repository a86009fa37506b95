/*
 * Starts the app, presses fire to reach the main menu, checks that menu labels come from the
 * loaded string table, then checks that the selection wraps.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughTheSoundPromptToTheMainMenu() {
		Phone.start();
		Phone.waitForState(1003);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		String[] strings = (String[]) Phone.get("stringTable");
		assertEquals(346, strings.length);
		String[] menu = (String[]) Phone.get("mainMenuItems");
		assertEquals(strings[0], menu[0]);
		assertEquals(strings[10], menu[6]);

		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.getInt("selection"));
		Phone.press(Phone.UP);
		// From selection 1, the first UP gives 0 and the second wraps to the last item, index 6.
		Phone.press(Phone.UP);
		assertEquals(6, Phone.getInt("selection"));
	}
}
