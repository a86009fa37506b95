import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator without a window, started once for all tests. The game's
 * classes come from the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
	static final int	UP		= -1;
	static final int	DOWN	= -2;
	static final int	LEFT	= -3;
	static final int	RIGHT	= -4;
	static final int	FIRE	= -5;
	static final int	SOFT_LEFT	= -6;
	static final int	SOFT_RIGHT	= -7;
	private static final String	JAR	= "target/blockbreaker.jar";
	private static MIDlet	midlet;
	private static Object	canvas;

	private Phone() {
	}

	/** Starts the game with no saved progress, ending the one a previous test left running. */
	static synchronized MIDlet start() {
		return launch(true);
	}

	/** Ends the running game the way its quit does and starts the MIDlet again; the record store stays. */
	static synchronized MIDlet restart() {
		return launch(false);
	}

	private static MIDlet launch(boolean fresh) {
		MIDlet old = midlet;
		if (old == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] { "--quiet", "--rms", "memory", JAR }));
			emulator.setDaemon(true);
			emulator.start();
		} else {
			if (MIDletBridge.getMIDletContext(old) != null) {
				inGame(() -> set("state", -1));
				waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(old) == null);
			}
			if (fresh) {
				MIDletBridge.getRecordStoreManager().deleteStores();
			}
			Common.openMIDletUrlSafe(new File(JAR).toURI().toString());
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"));
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
		canvas = Display.getDisplay(midlet).getCurrent();
		return midlet;
	}

	/** Starts the game and answers the sound prompt: the main menu. */
	static void toMenu() {
		start();
		waitForState(1003);
		press(FIRE);
		waitForState(20);
	}

	/** From the main menu to a running level of world 0: play, intro, tab 0, world info. */
	static void playWorld0() {
		press(FIRE);
		pressUntil(SOFT_RIGHT, "world select", () -> state() != 34);
		waitForState(21);
		press(FIRE);
		waitForState(49);
		press(FIRE);
		untilPlaying();
	}

	/** Through loading, stories and the level intro until the ball can be launched. */
	static void untilPlaying() {
		waitFor("the level", () -> state() == 5 || state() == 33);
		// The level's first frame may still open the world's story.
		frames(2);
		pressUntil(SOFT_LEFT, "the stories to end", () -> state() != 33);
		waitForState(5);
		pressUntil(FIRE, "the launch prompt", () -> getInt("introStep") >= 1);
	}

	/** Runs the action between two of the game's frames, in the emulator's event thread. */
	static void inGame(Runnable action) {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		RuntimeException[] failure = new RuntimeException[1];
		Error[] error = new Error[1];
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			} catch (Error e) {
				error[0] = e;
			} finally {
				done.countDown();
			}
		});
		waitFor("the game to run an action", () -> done.getCount() == 0);
		if (failure[0] != null) {
			throw failure[0];
		}
		if (error[0] != null) {
			throw error[0];
		}
	}

	/** A new object of a game class. */
	static Object create(String type, Object... args) {
		for (java.lang.reflect.Constructor<?> c : type(type).getConstructors()) {
			if (c.getParameterCount() == args.length) {
				try {
					return c.newInstance(args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				} catch (IllegalArgumentException e) {
					continue;
				}
			}
		}
		throw new AssertionError("no constructor for " + type);
	}

	static Object canvas() {
		return canvas;
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class, or a field of the canvas when no class is named. */
	static Object get(String name) {
		try {
			int dot = name.lastIndexOf('.');
			Class<?> type = type(dot < 0 ? "BlockBreakerCanvas" : name.substring(0, dot));
			return field(type, name.substring(dot + 1)).get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	static boolean getBoolean(String name) {
		return (Boolean) get(name);
	}

	static void set(String name, Object value) {
		try {
			int dot = name.lastIndexOf('.');
			Class<?> type = type(dot < 0 ? "BlockBreakerCanvas" : name.substring(0, dot));
			field(type, name.substring(dot + 1)).set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A field of a game object. */
	static Object member(Object target, String name) {
		try {
			return field(target.getClass(), name).get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void setMember(Object target, String name, Object value) {
		try {
			field(target.getClass(), name).set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls a method of a game object, or a static one of the canvas when target is a name. */
	static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof String ? type((String) target) : target.getClass();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	static int state() {
		return getInt("state");
	}

	/** Presses and releases a key, each seen by the game's frames. */
	static void press(int keyCode) {
		hold(keyCode, 2);
	}

	/** Holds a key for some frames; key events come between frames, as the phone delivers them. */
	static void hold(int keyCode, int frameCount) {
		inGame(() -> call(canvas, "keyPressed", keyCode));
		frames(frameCount);
		inGame(() -> call(canvas, "keyReleased", keyCode));
		frames(2);
	}

	/** Presses the key until the condition holds. */
	static void pressUntil(int keyCode, String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out pressing " + keyCode + " for " + what + " (at " + state() + ")");
			}
			press(keyCode);
		}
	}

	/** Waits until the game has drawn this many more frames. */
	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			int frame = getInt("frameCount");
			waitFor("a frame", () -> getInt("frameCount") != frame);
		}
	}

	static void waitForState(int state) {
		waitFor("state " + state + " (at " + state() + ")", () -> state() == state);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
