/*
 * Drives a new game's approach scene with the handset's keys, on the one MIDlet that GameHarness
 * starts per JVM. The tests run in name order, so each one starts where the last left the game.
 * The setup reaches the scene once. The first test hides and shows the canvas while walking; the
 * second walks into the boxes and then back to the end zone, which loads round one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game's approach scene, walked with the handset's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApproachTest extends GameHarness {

	@BeforeClass
	public static void approachScene() {
		start();
		newGame();
	}

	@Test
	public void job16HidingTheCanvasDropsHeldKeys() {
		// Key 56 walks toward negative x, as the wait on posX shows.
		press(56);
		waitFor("walking", 5000, () -> intField("posX") < -10);
		// start() returns the running MIDlet, so this is the display the canvas is on.
		Display display = Display.getDisplay(start());
		display.setCurrent(new Form("other"));
		waitFor("held key dropped", 5000, () -> intField("walkDir") == 0);
		int x = intField("posX");
		frames(5);
		assertEquals("no walking while the key is still down", x, intField("posX"));
		// The canvas is shown again before the key comes up, so the next test starts with it
		// current and no key held.
		display.setCurrent(game());
		release(56);
	}

	@Test
	public void job5BlockedCellsStopTheWalkAndTheEndZoneStartsRoundOne() {
		// Holds 56 until posX stays the same over two frames.
		hold(56, "stopped", GameHarness::blockedAlongX);
		int x = intField("posX");
		assertTrue("stopped by the first box before x -96: " + x, x > -96 && x < -30);
		press(50);
		// Either condition ends the walk: the scene can already be 1 by the time a poll looks at
		// the action code.
		waitFor("walked home", 30000, () -> intField("actionCode") == -15 || intField("scene") == 1);
		release(50);
		assertEquals(1740, intField("posX"));
		// currentRound 0 is round one.
		waitFor("round 1 loaded", 20000, () -> intField("scene") == 1 && intField("gameState") == 1);
		waitIdle();
		assertEquals(0, intField("currentRound"));
		assertEquals("the door slid open", 66, intField("slideOffset"));
	}
}
