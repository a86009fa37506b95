import javax.microedition.midlet.MIDlet;

/**
 * The application: creates the game canvas and passes the life-cycle calls on to it. A paused
 * MIDlet is a hidden canvas: the phone calls no hideNotify or showNotify for it.
 */
public class cMIDlet extends MIDlet {
	public static cMIDlet		instance;
	private BlockBreakerCanvas	canvas;

	protected void startApp() {
		if (canvas == null) {
			// The canvas constructor reads instance, so it is set first.
			instance = this;
			canvas = new BlockBreakerCanvas();
		} else {
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.saveOnExit();
		}
		notifyDestroyed();
	}
}
