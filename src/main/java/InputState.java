/** Input flags shared between the canvas and the game classes. */
public final class InputState {
	/** Set once when '#' is held during play. */
	public static boolean specialKeyPressed;
}
