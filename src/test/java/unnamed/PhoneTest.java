/*
 * Boots the game once per test class in a headless MicroEmulator and gives subclasses shared
 * static handles to the MIDlet and its game canvas. boot waits for the second canvas and then for
 * the title, so every test class starts from a known screen. press and waitFor drive and poll the
 * game, which runs on its own thread. The reflective helpers read and write the canvas's private
 * fields by name, and record reads the first record of a named store.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import kanu.Kanu;

/**
 * Starts kanu.Kanu in MicroEmulator, once per test class (each class runs in its own JVM), and
 * waits until the splash is over and the game canvas has loaded its title.
 */
public abstract class PhoneTest {
	/**
	 * Negative values are the key codes passed for arrows, fire and soft keys; 52, 53 and 56 are
	 * the character codes of '4', '5' and '8'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_4 = 52, KEY_5 = 53,
			KEY_8 = 56, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	static Kanu midlet;
	static GameCanvas game;
	static boolean splashLoaded;

	interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void boot() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--device",
				"org/microemu/device/default/kanu.xml", "kanu.Kanu" });
		// The cast to Kanu holds only if the MIDlet's classes come from the same class loader as
		// the test's.
		midlet = (Kanu) MIDletBridge.getCurrentMIDlet();
		// The splash images are sampled at once, before the splash canvas moves on.
		splashLoaded = get(midlet.canvas, "firstImage") != null && get(midlet.canvas, "secondImage") != null
				&& get(midlet.canvas, "logoImage") != null;
		// nextCanvas stays null until the splash hands over; after that, all tests talk to game
		// directly.
		waitFor("the game canvas", () -> midlet.canvas.nextCanvas != null);
		game = midlet.canvas.nextCanvas;
		waitFor("the title", () -> game.screenState == 2 && game.stateStep == 1);
	}

	/** Presses a key and holds it for longer than a frame, as a thumb does. */
	static void press(int code) throws InterruptedException {
		game.keyPressed(code);
		Thread.sleep(200);
		game.keyReleased(code);
		// The pause after release lets the game react before the next press or assertion.
		Thread.sleep(150);
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Gives up after 20 seconds with a failed assertion naming what was awaited. The condition
		// is polled every 20 ms, and an exception inside it propagates at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Field field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own runtime class, so fields inherited from
		// a superclass are not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static Object get(String name) throws Exception {
		return get(game, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(game, name).set(game, value);
	}

	/**
	 * The first declared method with the name wins, and overloads are not told apart. Primitive
	 * arguments arrive boxed and invoke unboxes them.
	 */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		throw new NoSuchMethodException(name);
	}

	static MessageBox box() throws Exception {
		return (MessageBox) get("messageBox");
	}

	static Image image(int i) throws Exception {
		return ((Image[]) get("images"))[i];
	}

	static String text(int i) throws Exception {
		return ((String[]) get("texts"))[i];
	}

	static String record(String store) throws Exception {
		// With false, the store must already exist or openRecordStore throws; the bytes are
		// decoded with the platform charset.
		RecordStore r = RecordStore.openRecordStore(store, false);
		String s = new String(r.getRecord(1));
		r.closeRecordStore();
		return s;
	}

	/** The music player's state, or -1 when there is none. */
	static int music() throws Exception {
		Object player = get("music");
		return player == null ? -1 : ((javax.microedition.media.Player) player).getState();
	}
}
