import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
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
	private static MIDlet	midlet;
	private static Object	canvas;

	private Phone() {
	}

	static synchronized MIDlet start() {
		if (midlet == null) {
			Thread emulator = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "target/blockbreaker.jar" }));
			emulator.setDaemon(true);
			emulator.start();
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"));
			midlet = MIDletBridge.getCurrentMIDlet();
			waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
			canvas = Display.getDisplay(midlet).getCurrent();
		}
		return midlet;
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

	/** A static field of a game class, or of the canvas when no class is named. */
	static Object get(String name) {
		try {
			int dot = name.lastIndexOf('.');
			Class<?> type = type(dot < 0 ? "BlockBreakerCanvas" : name.substring(0, dot));
			return field(type, name.substring(dot + 1)).get(null);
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
			field(type, name.substring(dot + 1)).set(null, value);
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

	/** Presses and releases a key, giving the game a few frames to see each. */
	static void press(int keyCode) {
		int bit = (Integer) call(canvas, "mapKey", keyCode);
		call(canvas, "keyPressed", keyCode);
		waitFor("a frame to see key " + keyCode, () -> (getInt("prevKeys") & bit) != 0);
		call(canvas, "keyReleased", keyCode);
		frames(2);
	}

	static void hold(int keyCode, int frameCount) {
		call(canvas, "keyPressed", keyCode);
		frames(frameCount);
		call(canvas, "keyReleased", keyCode);
		frames(2);
	}

	static void frames(int count) {
		sleep(count * 20L);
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

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
