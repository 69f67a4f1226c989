/*
 * Checks enemy hits, death and the continue prompt in round one, on one MIDlet started once. The
 * tests run in name order, so the second test picks up at the prompt the first one leaves.
 * waitForAHit sets health, stands the player at cell (5,7) facing north and keeps turning to actor
 * 0 until health changes or gameState leaves 1. Death is reached by setting health to 1 before a
 * hit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enemies that hurt the player, death, and the continue prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeathTest extends GameHarness {

	@BeforeClass
	public static void firstRound() {
		start();
		newGameToFirstRound();
	}

	/** Stands in the enemies' half facing the first one until an attack lands. */
	private static void waitForAHit(int health) {
		set("health", (short) health);
		standAt(5, 7, 90);
		// each poll looks at health again, so no two attacks pass unseen between them
		waitFor("an enemy attacks", 30000, () -> {
			// Re-aims on each poll because the enemy moves.
			face(0);
			// A hit that kills also takes gameState off 1, so either test ends the wait.
			return intField("health") != health || intField("gameState") != 1;
		});
	}

	@Test
	public void job09EnemyAttacksUntilDeathThenResultsAndPrompt() {
		waitForAHit(100);
		// From 100 to 80, so one hit costs 20.
		assertEquals("health falls by the enemy's hit", 80, intField("health"));
		// The mask keeps the RGB and drops the alpha byte.
		waitFor("red flash", 5000, () -> (intField("fillColor") & 0xffffff) == 0xff0000);
		waitForAHit(1);
		assertEquals(0, intField("health"));
		// fade -1 is the red fade; RoundTest's exit sees 1 for black.
		assertEquals("red fade", -1, intField("fade"));
		waitFor("results", 5000, () -> intField("menuPage") == -3);
		assertEquals(0xff0000, intField("fillColor") & 0xffffff);
		waitIdle();
		// Key 53 leaves the results page for the continue prompt.
		tap(53);
		waitFor("continue prompt", 10000, () -> intField("menuPage") == -4);
		waitIdle();
		// At the first prompt 2 tries remain.
		assertEquals("tries left", 2, intField("continuesLeft"));
	}

	@Test
	public void job11ContinueRestartsTheRoundUntilNoTriesLeft() {
		assertEquals("yes is chosen first", 0, intField("menuCursor"));
		// The left soft key takes the chosen entry, yes.
		tap(SOFT_LEFT);
		waitFor("round again", 15000, () -> intField("gameState") == 1 && intField("scene") == 1);
		waitIdle();
		assertEquals(100, intField("health"));
		// Health is back at 100 and posY is back at the round's start value.
		assertEquals(-704, intField("posY"));
		set("continuesLeft", (byte) 0);
		// continuesLeft was just set to 0, so this death spends the last try and the prompt below
		// shows -1.
		waitForAHit(1);
		waitFor("results", 5000, () -> intField("menuPage") == -3);
		waitIdle();
		tap(53);
		waitFor("continue prompt", 10000, () -> intField("menuPage") == -4);
		waitIdle();
		assertEquals("no tries left", -1, intField("continuesLeft"));
		// With no tries left any key answers no, so 50 leads to the main menu.
		tap(50);
		waitFor("main menu", 10000, () -> intField("menuPage") == -1);
		waitIdle();
		assertEquals(0, intField("eventState"));
		// Down reaches the continue entry; with the game over, choosing it queues nothing.
		tap(DOWN);
		tap(SOFT_LEFT);
		frames(3);
		assertEquals("nothing to continue", -1, intField("menuPage"));
		assertEquals(-1, intField("actionCode"));
	}
}
