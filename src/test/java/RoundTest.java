/*
 * Plays round one with the handset's keys on the running MIDlet: walking, turning, strafing,
 * collisions, the door, pick-ups, shooting, the exit, the pause to the menu, cheat codes, and the
 * crosshair and sound keys. The setup walks a new game into round one once. The tests run in name
 * order on that one game, so later tests start from earlier ones' state: job10 moves on a round
 * and job13 jumps to round 5. standAt puts the player at a cell centre, 128 units a cell. The
 * asserted x and y are cell edges less the 40-unit margin the player keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the first round with the handset's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends GameHarness {

	@BeforeClass
	public static void firstRound() {
		start();
		newGameToFirstRound();
	}

	@Test
	public void job06WalkTurnStrafeCollideAndTheDoor() {
		// Row 13's centre is y -704; heading 90 faces north.
		standAt(13, 7, 90);
		// 2 walks north to the closed door in row 7, is stopped 40 units short and opens it
		press(50);
		// doorStates[0] is 8 while closed, as the last wait shows, so any other value marks the
		// bump.
		waitFor("door bumped", 20000, () -> ((byte[]) field("doorStates"))[0] != 8);
		int y = intField("posY");
		// Row 8 spans y -128 to 0 and the door's row begins at 0, so the stop lands at -40 or a
		// step short of it.
		assertTrue("stopped before the door: " + y, y > -200 && y <= -40);
		// y above 128 is past the door's row, in row 6.
		waitFor("walked through the open door", 20000, () -> intField("posY") > 128);
		release(50);
		// State 2 is the open door.
		assertEquals("the door is open", 2, ((byte[]) field("doorStates"))[0]);
		// Key 56 walks back south until past row 8's centre at -64.
		hold(56, "walked back through it", () -> intField("posY") < -64);
		// 3 strafes east into the outer wall and stops 40 units short of it (row 12: the health
		// item in row 13 is job 7's)
		standAt(12, 13, 90);
		// Key 51 strafes east; the hold ends once x stops changing.
		hold(51, "stopped at the east wall", GameHarness::blockedAlongX);
		int x = intField("posX");
		// Column 14 ends and the wall begins at x 896, so 896 - 40 = 856 is the stop.
		assertTrue("stopped at the east wall: " + x, x > 800 && x <= 856);
		// 2 and 3 together against that wall: blocked on x, it slides north
		press(51);
		// Row 12's centre is -576; 30 more shows a move north while x is pinned.
		hold(50, "slid along the wall", () -> intField("posY") > -576 + 30);
		release(51);
		assertEquals(x, intField("posX"));
		// 4 turns left, 6 turns right
		hold(52, "turned left", () -> intField("heading") != 90);
		int h = intField("heading");
		assertTrue("turned left: " + h, h > 90 && h <= 180);
		// Key 54 turns right, taking heading back below h.
		hold(54, "turned right", () -> intField("heading") < h);
		// Up to 60 s for the door to close on its own once the player has left it.
		waitFor("the door closes again", 60000, () -> ((byte[]) field("doorStates"))[0] == 8);
		assertEquals(64, ((byte[]) field("doorInsets"))[0]);
	}

	@Test
	public void job07PickUpAmmoWeaponsAndHealth() {
		// These are the game's own arrays, so later reads of stats show the pick-ups. Stock in
		// column 1 plus reserve in column 4 is all the ammo of a weapon.
		short[][] stats = field("weaponStats");
		int before = stats[0][1] + stats[0][4], items = intField("pickups");
		standAt(11, 2, 90);
		// The ammo lies one cell north at (10,2); its cell turns -1 once taken.
		hold(50, "ammo picked up", () -> cell(10, 2) == -1);
		assertEquals(before + 8, stats[0][1] + stats[0][4]);
		standAt(11, 11, 90);
		hold(50, "weapon picked up", () -> cell(10, 11) == -1);
		// weaponOwned is indexed by weapon number, while weaponStats row 1 holds weapon 2, as the
		// cheat test also shows.
		assertEquals("weapon 2 unlocked", 1, ((byte[]) field("weaponOwned"))[2]);
		assertEquals("with its ammo", 20 + 30, stats[1][1] + stats[1][4]);
		// weaponAction 0 means the change has finished and the weapon is up.
		waitFor("changes to the new weapon", 20000, () -> intField("weapon") == 2 && intField("weaponAction") == 0);
		set("health", (short) 40);
		standAt(12, 13, 90);
		// Key 56 steps back south from row 12 onto the health item at (13,13).
		hold(56, "health picked up", () -> cell(13, 13) == -1);
		assertEquals(100, intField("health"));
		// Three items: ammo, weapon and health.
		assertEquals("items counted", items + 3, intField("pickups"));
		// From weapon 2, key 55 wraps to weapon 0.
		tap(55);
		waitFor("7 changes to the next weapon", 20000, () -> intField("weapon") == 0 && intField("weaponAction") == 0);
	}

	@Test
	public void job08ShootingKillsAnEnemyThatDropsAnItem() {
		standAt(6, 7, 90);
		int ammo = intField("ammo"), entities = intField("entityCount"), kills = intField("kills"),
				score = intField("roundScore");
		// aimAt waits two frames after turning.
		aimAt(0);
		tap(53);
		// Key 53 fires at once, taking one round.
		assertEquals("a shot", ammo - 1, intField("ammo"));
		long shot = (Long) field("lastShotTime");
		// centre fires too, but not within 700 ms of the last shot by the game's own clock
		waitFor("the next shot", 20000, () -> {
			tap(SELECT);
			return intField("ammo") < ammo - 1;
		});
		// lastShotTime is the game's clock, so the 700 ms gap is checked on it, not on the wall
		// clock.
		assertTrue("shots 700 ms apart", (Long) field("lastShotTime") - shot > 700);
		// the enemy moves: aim again before each shot
		waitFor("a kill", 60000, () -> {
			set("health", (short) 100);
			// Health is reset to 100 on each pass so the enemy cannot end the round during the
			// chase.
			aimAt(0);
			tap(53);
			return intField("kills") > kills;
		});
		assertEquals(kills + 1, intField("kills"));
		// A kill scores 40.
		assertEquals("score", score + 40, intField("roundScore"));
		waitFor("dying frames played", 20000, () -> {
			for (byte mode : (byte[]) field("actorMode")) {
				// Mode 19 follows the dying mode 18 (see RulesTest) once the dying frames are
				// played.
				if (mode == 19) {
					return true;
				}
			}
			return false;
		});
		assertEquals("dropped an item", entities + 1, intField("entityCount"));
		short[] tiles = field("entityTile");
		// entityTile gives the dropped entity's cell index, and that cell holds -3, an item.
		assertEquals(-3, ((int[]) field("cellData"))[tiles[entities]]);
	}

	@Test
	public void job10ExitGivesBlackFadeResultsThenNextRound() {
		// Round counters and game totals are read before the exit.
		int round = intField("currentRound"), kills = intField("kills"), items = intField("pickups"),
				score = intField("roundScore"), down = intField("totalKills"), counted = intField("totalPickups"),
				total = intField("totalScore");
		// onto the exit at (1,7) from a side that no enemy or dropped item fills
		if (cell(2, 7) == -1) {
			// Heading 90 faces north, 0 east and 180 west, so each of these positions faces the
			// exit at (1,7).
			standAt(2, 7, 90);
		} else if (cell(1, 6) == -1) {
			standAt(1, 6, 0);
		} else {
			standAt(1, 8, 180);
		}
		set("health", (short) 100);
		// gameState 2 is the stage end fade.
		hold(50, "stage end fade", () -> intField("gameState") == 2);
		assertEquals("black fade", 1, intField("fade"));
		waitFor("results page", 20000, () -> intField("menuPage") == -3);
		assertEquals(0, intField("fillColor") & 0xffffff);
		assertEquals("kills", kills, intField("kills"));
		assertEquals("items", items, intField("pickups"));
		assertEquals("score", score, intField("roundScore"));
		// elapsed counts the round's time.
		assertTrue("time", intField("elapsed") > 0);
		waitIdle();
		// Key 53 leaves the results page for the next round.
		tap(53);
		waitFor("the next round", 30000, () -> intField("currentRound") == round + 1 && intField("gameState") == 1);
		waitIdle();
		// Round counters restart, while the totals stay as they were read before the exit.
		assertEquals(0, intField("kills"));
		assertEquals("game totals kept", down, intField("totalKills"));
		assertEquals(counted, intField("totalPickups"));
		assertEquals(total, intField("totalScore"));
	}

	@Test
	public void job12LeftSoftKeyGoesToMenuAndContinueResumes() {
		int round = intField("currentRound");
		standAt(12, 4, 90);
		tap(SOFT_LEFT);
		// eventState 0 with page -1 is the main menu.
		waitFor("main menu", 30000, () -> intField("eventState") == 0 && intField("menuPage") == -1);
		waitIdle();
		int played = intField("elapsed");
		// 1.5 s spent in the menu that must not count as play.
		sleep(1500);
		tap(DOWN);
		// Down from entry 0 reaches entry 1, continue.
		assertEquals(1, intField("menuCursor"));
		long chosen = System.currentTimeMillis();
		tap(SOFT_LEFT);
		waitFor("round again", 30000, () -> intField("gameState") == 1 && intField("scene") == 1);
		waitIdle();
		assertEquals(round, intField("currentRound"));
		// -448 is column 4's centre, (4 - 8) * 128 + 64, so continue puts the player back where
		// they stood.
		assertEquals(-448, intField("posX"));
		int now = intField("elapsed");
		long since = System.currentTimeMillis() - chosen;
		// elapsed may grow only by the time since continue was chosen, plus 300 ms of slack, so
		// the menu's 1.5 s is left out.
		assertTrue("the clock resumes at " + played + ": " + now, now >= played && now <= played + since + 300);
	}

	@Test
	public void job13CheatCodes() {
		short[][] stats = field("weaponStats");
		stats[1][1] = 1;
		// A code is typed as *, #, two digits, *.
		tap(STAR, POUND, 57, 50, STAR);
		// Weapon 2 is refilled to 30 in stock and 90 in reserve.
		assertEquals("*#92* refills weapon 2", 30, stats[1][1]);
		assertEquals(90, stats[1][4]);
		assertEquals(-1, ((byte[]) field("weaponOwned"))[3]);
		tap(STAR, POUND, 57, 55, STAR);
		assertEquals("*#97* unlocks weapon 3", 1, ((byte[]) field("weaponOwned"))[3]);
		set("health", (short) 10);
		tap(STAR, POUND, 57, 57, STAR);
		assertEquals("*#99* full health", 100, intField("health"));
		tap(STAR, POUND, 48, 53, STAR);
		waitFor("*#05* jumps to round 5", 30000, () -> intField("currentRound") == 5 && intField("gameState") == 1);
		waitIdle();
	}

	@Test
	public void job14CrosshairAndShotSoundKeys() {
		assertEquals(0, intField("crosshair"));
		frames(2);
		assertEquals("first sight", 0x508080, pixel(66, 83));
		// Key 48 cycles the crosshair 0, 1, 2 and back to 0.
		tap(48);
		frames(2);
		assertEquals("second sight", 0x50b0e0, pixel(66, 83));
		tap(48);
		frames(2);
		assertEquals(2, intField("crosshair"));
		// With no sight the pixel is the scene's, so the check is only that it differs from the
		// second sight's colour.
		assertNotEquals("no sight", 0x50b0e0, pixel(66, 83));
		tap(48);
		assertEquals(0, intField("crosshair"));
		// Key 57 toggles the shot sounds and starts a message timer.
		tap(57);
		assertEquals("shot sounds off", 1, intField("shotSoundsOff"));
		assertTrue("with a message", intField("soundMessageTimer") > 0);
		tap(57);
		assertEquals("and on", 0, intField("shotSoundsOff"));
	}
}
