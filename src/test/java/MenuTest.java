/*
 * Plays the splash, title page, main menu, info pages and exit prompt on one start of the MIDlet.
 * Each test begins where the previous one stopped. job4zRight sorts after job4Exit because 'z'
 * comes after 'E', so the quitting test runs last. Checks read GameScreen fields by reflection and
 * sample pixels of the last painted screen, compared as RGB.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, title page, main menu and exit, played in order on one start of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {

	/**
	 * RGB colours sampled at fixed points: MENU and the INFO pages at (66,100), CURSOR at (16,40)
	 * beside the first entry.
	 */
	private static final int WHITE = 0xffffff, MENU = 0x208080, INFO_1 = 0x205050, INFO_2 = 0x802020, CURSOR = 0xe0e0b0;

	/** True where the title page writes the game's name, in black on white. */
	private static boolean nameWritten() {
		// screen() first waits for the event thread, then copies the last painted image.
		java.awt.image.BufferedImage shot = screen();
		// Any pure black pixel in x 20..111, y 78..91 counts as the name being drawn.
		for (int y = 78; y < 92; y++) {
			for (int x = 20; x < 112; x++) {
				if ((shot.getRGB(x, y) & 0xffffff) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static void chooseEntry(int entry, int key) {
		// Down wraps past the last entry, as job3 shows, so every entry from 0 to 4 is reached.
		while (intField("menuCursor") != entry) {
			tap(DOWN);
		}
		tap(key);
	}

	@Test
	public void job1SplashThenTitlePage() {
		start();
		long started = System.currentTimeMillis();
		assertNotNull("the splash is up first", field("splashImage"));
		waitFor("splash ends", 5000, () -> field("splashImage") == null);
		// The splash must last at least 1500 ms from start().
		assertTrue("splash stays splashDuration ms", System.currentTimeMillis() - started >= 1500);
		frames(2);
		assertEquals("title page", -2, intField("menuPage"));
		assertEquals("white page", WHITE, pixel(66, 120));
		assertEquals("black top bar", 0, pixel(1, 1));
		assertEquals("blue soft key bar", 0x0000cc, pixel(66, 170));
		assertTrue(nameWritten());
	}

	@Test
	public void job2TitleLeftSoftKeyOpensMenu() {
		long pressed = System.currentTimeMillis();
		tap(SOFT_LEFT);
		waitIdle();
		// A slide that takes more than 3 s shows the panels moved one step per frame.
		assertTrue("the panels slide 2 px a frame, a frame a tenth of a second",
				System.currentTimeMillis() - pressed > 3000);
		assertEquals(-1, intField("menuPage"));
		assertEquals("menu picture", MENU, pixel(66, 100));
		assertEquals("cursor on the first entry", CURSOR, pixel(16, 40));
	}

	@Test
	public void job3MenuMovesAndOpensInfoPages() {
		assertEquals(0, intField("menuCursor"));
		tap(DOWN);
		tap(56);
		// Key 56 moves down like DOWN: from 0 two steps give 2.
		assertEquals(2, intField("menuCursor"));
		tap(UP);
		tap(50);
		tap(50);
		// UP takes 2 to 1, key 50 takes 1 to 0, and 50 again wraps 0 to 4.
		assertEquals("2 from the first entry wraps to the last", 4, intField("menuCursor"));
		tap(DOWN);
		// Two downs go from 4 through 0 to 1, the continue entry.
		tap(DOWN);
		// continue before any game has begun does nothing
		tap(SOFT_LEFT);
		frames(3);
		assertEquals(-1, intField("actionCode"));
		assertEquals(-1, intField("menuPage"));

		// SELECT on entry 2 opens the first info page, page 2.
		chooseEntry(2, SELECT);
		waitFor("first info page", 10000, () -> intField("menuPage") == 2);
		waitIdle();
		assertEquals(INFO_1, pixel(66, 100));
		// Key 53 leaves an info page; the right soft key does too, below.
		tap(53);
		waitFor("back to the menu", 10000, () -> intField("menuPage") == -1);
		waitIdle();
		// The left soft key also opens an entry: 3 gives page 3.
		chooseEntry(3, SOFT_LEFT);
		waitFor("second info page", 10000, () -> intField("menuPage") == 3);
		waitIdle();
		assertEquals(INFO_2, pixel(66, 100));
		tap(SOFT_RIGHT);
		waitFor("back to the menu", 10000, () -> intField("menuPage") == -1);
		waitIdle();
	}

	@Test
	public void job4ExitEntryShowsTitleAsPromptAndReturns() {
		chooseEntry(4, SOFT_LEFT);
		// The exit entry shows page -2, the same page as the title, as a prompt.
		waitFor("exit prompt", 10000, () -> intField("menuPage") == -2);
		waitIdle();
		frames(2);
		assertEquals("the title page", WHITE, pixel(66, 120));
		assertTrue("with its labels", nameWritten());
		// The left soft key here returns to the menu instead of quitting.
		tap(SOFT_LEFT);
		waitIdle();
		assertEquals(-1, intField("menuPage"));
		assertEquals(MENU, pixel(66, 100));
	}

	@Test
	public void job4zRightSoftKeyOnThePromptQuits() {
		chooseEntry(4, SOFT_LEFT);
		waitFor("exit prompt", 10000, () -> intField("menuPage") == -2);
		waitIdle();
		// destroyed() is false while the emulator's current MIDlet is still the started one.
		assertFalse(destroyed());
		tap(SOFT_RIGHT);
		waitFor("the MIDlet ends", 5000, GameHarness::destroyed);
	}
}
