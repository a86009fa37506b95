/** Render flags shared between the canvas and the game classes. */
public final class Renderer {
	/** Cleared whenever the canvas paints a level image. */
	public static boolean fastMode;
}
