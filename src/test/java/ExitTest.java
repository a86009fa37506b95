/*
 * Walks from the start screen (state 1003) through the menu (state 20) to the exit confirm (state
 * 40) and answers yes. The test then checks that the MIDlet's context is gone and that state
 * becomes -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void yesOnTheExitConfirmEndsTheMidlet() {
		MIDlet midlet = Phone.start();
		Phone.waitForState(1003);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForState(40);
		Phone.press(Phone.LEFT);
		// No frame follows the confirm: the game loop ends.
		Phone.inGame(() -> Phone.call(Phone.canvas(), "keyPressed", Phone.FIRE));
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
		assertEquals(-1, Phone.state());
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
