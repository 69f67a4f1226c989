/*
 * Plays from a new game to the final round, asserts the boss holds actor slot 0, fires at it until
 * a kill counts, then walks through the victory page, totals page and main menu in order,
 * asserting state at each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last round: the boss's death ends the game. */
public class VictoryTest extends GameHarness {

	@Test
	public void job15KillingTheBossShowsVictoryThenTotalsThenMenu() {
		start();
		newGameToFirstRound();
		tap(STAR, POUND, 49, 49, STAR);
		waitFor("last round", 20000, () -> intField("currentRound") == 11 && intField("gameState") == 1);
		waitIdle();
		// Actor 0 must be the boss, since the state write and aimAt(0) below both target that
		// slot.
		assertEquals("the boss", 4, ((byte[]) field("entityKind"))[((short[]) field("actorSlot"))[0]]);
		((short[][]) field("actorState"))[0][0] = 30;
		standAt(6, 7, 90);
		waitFor("the boss's death", 60000, () -> {
			set("health", (short) 100);
			aimAt(0);
			tap(53);
			return intField("kills") > 0;
		});
		waitFor("victory page", 30000, () -> intField("currentRound") == 12 && intField("gameState") == 1);
		waitIdle();
		assertEquals("press softkey", field("victoryPrompt"));
		tap(SOFT_LEFT);
		waitFor("the game's totals", 10000, () -> intField("menuPage") == -3 && intField("eventState") == 0);
		assertTrue(intField("totalKills") >= 1);
		waitIdle();
		tap(53);
		waitFor("main menu", 15000, () -> intField("menuPage") == -1);
		waitIdle();
		assertEquals(0, intField("eventState"));
	}
}
