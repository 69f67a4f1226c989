import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs SpecnazMIDlet in MicroEmulator's headless host, in this JVM, as
 * org.microemu.app.Headless starts it, on the handset's device file. Keys go
 * through the device's input method, the path the emulator window's keyboard
 * and buttons take. The MIDlet starts once per JVM: surefire gives each test
 * class a JVM of its own (reuseForks=false).
 */
public class GameHarness {

	public static final String DEVICE = "siemens/device.xml";

	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
			SELECT = -26, STAR = 42, POUND = 35;

	private static SpecnazMIDlet midlet;

	protected GameHarness() {
	}

	/** Starts the MIDlet (once per JVM) and returns it. */
	public static synchronized SpecnazMIDlet start() {
		if (midlet == null) {
			// No "--quit": the MIDlet's notifyDestroyed makes MicroEmulator show its
			// launcher instead of calling System.exit.
			Headless.main(new String[] { "--device", DEVICE, "--appclassloader", "system", "SpecnazMIDlet" });
			if (DeviceFactory.getDevice().getDeviceDisplay().getFullWidth() != 132
					|| DeviceFactory.getDevice().getDeviceDisplay().getFullHeight() != 176) {
				throw new IllegalStateException("device " + DEVICE + " was not loaded");
			}
			midlet = SpecnazMIDlet.instance;
			if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
				throw new IllegalStateException("SpecnazMIDlet did not start");
			}
		}
		return midlet;
	}

	/** The game's canvas. */
	public static GameScreen game() {
		return start().gameView;
	}

	/** True once the MIDlet has been destroyed and MicroEmulator's launcher took over. */
	public static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != start();
	}

	/** Presses the handset key with this key code (down only), as the emulator window does. */
	public static void press(int keyCode) {
		input().buttonPressed(button(keyCode), '\0');
		flush();
	}

	/** Releases the key. The device has repeat events, so the host delivers it 50 ms later. */
	public static void release(int keyCode) {
		input().buttonReleased(button(keyCode), '\0');
		sleep(80);
		flush();
	}

	/** Presses and releases each key in turn. */
	public static void tap(int... keyCodes) {
		for (int k : keyCodes) {
			press(k);
			release(k);
		}
	}

	/** Holds a key down until what the step is for is reached, then releases it. */
	public static void hold(int keyCode, String what, BooleanSupplier reached) {
		press(keyCode);
		waitFor(what, 30000, reached);
		release(keyCode);
	}

	/** Waits until the device's event thread has handled every event queued so far. */
	public static void flush() {
		start();
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		if (ma == null || ma.getDisplayAccess() == null) {
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		ma.getDisplayAccess().getDisplay().callSerially(done::countDown);
		try {
			// A key that quits the MIDlet leaves its event queue behind.
			for (int i = 0; !done.await(100, TimeUnit.MILLISECONDS) && !destroyed(); i++) {
				if (i == 100) {
					throw new IllegalStateException("event thread is stuck");
				}
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Polls the condition until it holds; fails with the message after the timeout. */
	public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for: " + what);
			}
			sleep(20);
		}
	}

	/** Waits until the game's loop has run n more frames: it stamps the clock in lastFrameTime once a frame. */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			long stamp = (Long) field("lastFrameTime");
			waitFor("a frame", 20000, () -> (Long) field("lastFrameTime") != stamp);
		}
	}

	/** True when posX stays the same over two frames: a key that walks along x is blocked. */
	public static boolean blockedAlongX() {
		int at = intField("posX");
		frames(2);
		return at == intField("posX");
	}

	/** Waits until no action is pending and no slide runs: the game takes keys again. */
	public static void waitIdle() {
		waitFor("no pending action or slide", 20000, () -> intField("actionCode") == -1 && intField("menuSlide") == 0);
	}

	/** From the start to a new game's approach scene: title page, main menu, new game. */
	public static void newGame() {
		waitFor("title page", 5000, () -> field("splashImage") == null);
		tap(SOFT_LEFT);
		waitIdle();
		tap(SOFT_LEFT);
		waitFor("approach scene", 15000, () -> intField("scene") == 0 && intField("gameState") == 1);
		waitIdle();
	}

	/** From the start to the first round: a new game, then the approach scene's end zone. */
	public static void newGameToFirstRound() {
		newGame();
		// ApproachTest walks the scene; here the walk starts at the end zone's edge.
		set("posX", 1640);
		hold(50, "walking home", () -> intField("actionCode") == -15 || intField("scene") == 1);
		waitFor("round 1", 30000, () -> intField("scene") == 1 && intField("gameState") == 1);
		waitIdle();
	}

	/** Puts the player at the centre of a map cell, facing heading degrees (90 is north). */
	public static void standAt(int row, int col, int heading) {
		standAt(game(), row, col, heading);
	}

	public static void standAt(GameScreen g, int row, int col, int heading) {
		int w = intField(g, "mapWidth"), h = intField(g, "mapHeight");
		set(g, "posX", (col - w / 2) * 128 + 64);
		set(g, "posY", (h / 2 - row) * 128 - 64);
		set(g, "heading", heading);
	}

	/** Turns the player to face actor i. */
	public static void face(int i) {
		short[][] at = field("entityPos");
		int slot = ((short[]) field("actorSlot"))[i];
		double dx = at[0][slot] - intField("posX"), dy = at[1][slot] - intField("posY");
		set("heading", (int) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360));
	}

	/** Turns the player to face actor i and waits until the crosshair sees it there. */
	public static void aimAt(int i) {
		face(i);
		frames(2);
	}

	/** The cell value at a map cell: -1 empty, -3 item, -15 door, -20 actor, 0 or more wall. */
	public static int cell(int row, int col) {
		return cell(game(), row, col);
	}

	public static int cell(GameScreen g, int row, int col) {
		return ((int[]) get(g, "cellData"))[row * intField(g, "mapWidth") + col];
	}

	/** The colour of a screen pixel, as RGB. */
	public static int pixel(int x, int y) {
		return screen().getRGB(x, y) & 0xffffff;
	}

	/** Reads a field of the game's canvas by its name in GameScreen. */
	public static <T> T field(String name) {
		return get(game(), name);
	}

	/** Sets a field of the game's canvas. */
	public static void set(String name, Object value) {
		set(game(), name, value);
	}

	/** Reads a field of a GameScreen. */
	@SuppressWarnings("unchecked")
	public static <T> T get(GameScreen g, String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(g);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("GameScreen." + name, e);
		}
	}

	/** Sets a field of a GameScreen. */
	public static void set(GameScreen g, String name, Object value) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(g, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("GameScreen." + name, e);
		}
	}

	/** Calls a method of a GameScreen by its name and argument count. */
	public static Object call(GameScreen g, String name, Object... args) {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(g, args);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("GameScreen." + name, e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("GameScreen." + name, e);
				}
			}
		}
		throw new IllegalArgumentException("no GameScreen." + name);
	}

	/** Integer value of a numeric field (byte, short, int, long, char). */
	public static int intField(String name) {
		return intField(game(), name);
	}

	public static int intField(GameScreen g, String name) {
		Object v = get(g, name);
		return v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
	}

	/** A copy of the device screen as the host last painted it (132x176), or null before the first paint. */
	public static BufferedImage screen() {
		flush();
		MutableImage img = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		if (img == null) {
			return null;
		}
		BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static J2SEInputMethod input() {
		start();
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		throw new IllegalArgumentException("no button on " + DEVICE + " sends key code " + keyCode);
	}
}
