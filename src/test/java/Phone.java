import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game on MicroEmulator inside the test JVM, started as the phone starts it (the emulator's
 * Headless start on the README's device) and driven by its keys. Every start after the first
 * destroys the running MIDlet, which saves its record store, and starts a new one.
 */
final class Phone {
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static boolean running;
	private static volatile int frames;
	private static volatile int[] screen = new int[0];

	private Phone() {
	}

	/**
	 * A new run of the game; fresh empties the record store first.
	 */
	static synchronized GameBase start(boolean fresh) throws Exception {
		if (!running) {
			running = true;
			Headless.main(new String[] { "--appclassloader", "system", "-d", "phone/device.xml", "MainMidlet" });
			((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
				public void repaintInvoked(MutableImage image) {
					if (screen == null)
						screen = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 240, 297, null, 0, 240);
					frames++;
				}
			});
		} else {
			MIDlet ended = MIDletBridge.getCurrentMIDlet();
			if (ended instanceof GameMidlet && field(ended, "game") == null)
				// The game quit by itself; the emulator's launcher takes the display after it.
				until(() -> MIDletBridge.getCurrentMIDlet() != ended);
			else
				quit();
			if (fresh)
				((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
			MIDletBridge.setThreadMIDletContext(new MIDletContext());
			MIDlet midlet = new MainMidlet();
			MIDletBridge.setThreadMIDletContext(null);
			MIDletBridge.setCurrentMIDlet(midlet);
			MIDletBridge.getMIDletAccess(midlet).startApp();
		}
		frames(2);
		return (GameBase) GameScreen.instance;
	}

	/**
	 * Destroys the running MIDlet as the phone does.
	 */
	static void quit() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet != null)
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	/**
	 * Presses and releases each key, letting the game take each one.
	 */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			hold(key);
			release(key);
		}
	}

	static void hold(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		frames(2);
	}

	static void release(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		frames(2);
	}

	/**
	 * Waits until the condition holds.
	 */
	static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			Thread.sleep(2);
		}
	}

	/**
	 * Waits until the game has painted this many more frames.
	 */
	static void frames(int count) throws Exception {
		int until = frames + count;
		long deadline = System.currentTimeMillis() + 10000;
		while (frames < until) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the game stopped painting");
			Thread.sleep(2);
		}
	}

	/**
	 * The colour (0xRRGGBB) of a pixel of the next frame.
	 */
	static int pixel(int x, int y) throws Exception {
		screen = null;
		frames(2);
		return screen[y * 240 + x] & 0xffffff;
	}

	/**
	 * Reads a field the class keeps to itself.
	 */
	static Object field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(owner, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static int state(Object screen) throws Exception {
		return ((Integer) field(screen, "state")).intValue();
	}
}
