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
		standAt(13, 7, 90);
		// 2 walks north to the closed door in row 7, is stopped 40 units short and opens it
		press(50);
		waitFor("door bumped", 5000, () -> ((byte[]) field("objectFrames"))[0] != 8);
		int y = intField("posY");
		assertTrue("stopped before the door: " + y, y > -200 && y <= -40);
		waitFor("walked through the open door", 5000, () -> intField("posY") > 128);
		release(50);
		assertEquals("the door is open", 2, ((byte[]) field("objectFrames"))[0]);
		hold(56, 1500);
		// 3 strafes east into the outer wall and stops 40 units short of it
		standAt(13, 13, 90);
		hold(51, 2500);
		int x = intField("posX");
		assertTrue("stopped at the east wall: " + x, x > 800 && x <= 856);
		// 2 and 3 together against that wall: blocked on x, it slides north
		press(51);
		hold(50, 800);
		release(51);
		assertTrue("slid along the wall", intField("posY") > -704 + 30);
		assertEquals(x, intField("posX"));
		// 4 turns left, 6 turns right
		hold(52, 300);
		int h = intField("heading");
		assertTrue("turned left: " + h, h > 90 && h <= 180);
		hold(54, 300);
		assertTrue("turned right: " + intField("heading"), intField("heading") < h);
		waitFor("the door closes again", 20000, () -> ((byte[]) field("objectFrames"))[0] == 8);
		assertEquals(64, ((byte[]) field("cellInsets"))[0]);
	}

	@Test
	public void job07PickUpAmmoWeaponsAndHealth() {
		short[][] stats = field("itemStats");
		int before = stats[0][1] + stats[0][4];
		standAt(11, 2, 90);
		hold(50, 600);
		assertEquals("ammo picked up", -1, cell(10, 2));
		assertEquals(before + 8, stats[0][1] + stats[0][4]);
		standAt(11, 11, 90);
		hold(50, 600);
		assertEquals("weapon picked up", -1, cell(10, 11));
		assertEquals("weapon 2 unlocked", 1, ((byte[]) field("colorIndex"))[2]);
		assertEquals("with its ammo", 20 + 30, stats[1][1] + stats[1][4]);
		waitFor("changes to the new weapon", 5000, () -> intField("currentLevel") == 2 && intField("pendingFlag") == 0);
		set("bonusPoints", (short) 40);
		standAt(12, 13, 90);
		hold(56, 600);
		assertEquals("health picked up", -1, cell(13, 13));
		assertEquals(100, intField("bonusPoints"));
		assertEquals("items counted", 3, intField("smokeCount"));
		tap(55);
		waitFor("7 changes to the next weapon", 5000, () -> intField("currentLevel") == 0 && intField("pendingFlag") == 0);
	}

	@Test
	public void job08ShootingKillsAnEnemyThatDropsAnItem() {
		standAt(6, 7, 90);
		int ammo = intField("ammo"), entities = intField("enemyCount");
		aimAt(0);
		tap(53);
		tap(SELECT);
		assertEquals("one shot in 700 ms", ammo - 1, intField("ammo"));
		// the enemy moves: aim again before each shot
		for (int shot = 0; shot < 20 && intField("kills") == 0; shot++) {
			set("bonusPoints", (short) 100);
			sleep(450);
			aimAt(0);
			tap(53);
		}
		assertEquals(1, intField("kills"));
		assertEquals("score", 40, intField("dustCount"));
		waitFor("dying frames played", 5000, () -> {
			for (byte mode : (byte[]) field("actorMode")) {
				if (mode == 19) {
					return true;
				}
			}
			return false;
		});
		assertEquals("dropped an item", entities + 1, intField("enemyCount"));
		short[] tiles = field("fineX");
		assertEquals(-3, ((int[]) field("cellData"))[tiles[entities]]);
	}

	@Test
	public void job10ExitGivesBlackFadeResultsThenNextRound() {
		standAt(2, 7, 90);
		press(50);
		waitFor("stage end fade", 5000, () -> intField("loadProgress") == 2);
		release(50);
		assertEquals("black fade", 1, intField("fade"));
		waitFor("results page", 5000, () -> intField("nextAction") == -3);
		assertEquals(0, intField("fillColor") & 0xffffff);
		assertEquals("kills", 1, intField("kills"));
		assertEquals("items", 3, intField("smokeCount"));
		assertEquals("score", 40, intField("dustCount"));
		assertTrue("time", intField("elapsed") > 0);
		waitIdle();
		tap(53);
		waitFor("round 2", 20000, () -> intField("currentRound") == 1 && intField("loadProgress") == 1);
		waitIdle();
		assertEquals(0, intField("kills"));
		assertEquals("game totals kept", 1, intField("enemiesDown"));
		assertEquals(3, intField("levelCounter"));
		assertEquals(40, intField("levelScore"));
	}

	@Test
	public void job12LeftSoftKeyGoesToMenuAndContinueResumes() {
		standAt(12, 4, 90);
		sleep(1500);
		tap(SOFT_LEFT);
		waitFor("main menu", 10000, () -> intField("eventState") == 0 && intField("nextAction") == -1);
		waitIdle();
		int played = intField("elapsed");
		sleep(1500);
		tap(DOWN);
		assertEquals(1, intField("menuCursor"));
		long chosen = System.currentTimeMillis();
		tap(SOFT_LEFT);
		waitFor("round again", 15000, () -> intField("loadProgress") == 1 && intField("boostTimer") == 1);
		waitIdle();
		assertEquals(1, intField("currentRound"));
		assertEquals(-448, intField("posX"));
		int now = intField("elapsed");
		long since = System.currentTimeMillis() - chosen;
		assertTrue("the clock resumes at " + played + ": " + now, now >= played && now <= played + since + 300);
	}

	@Test
	public void job13CheatCodes() {
		short[][] stats = field("itemStats");
		stats[1][1] = 1;
		tap(STAR, POUND, 57, 50, STAR);
		assertEquals("*#92* refills weapon 2", 30, stats[1][1]);
		assertEquals(90, stats[1][4]);
		assertEquals(-1, ((byte[]) field("colorIndex"))[3]);
		tap(STAR, POUND, 57, 55, STAR);
		assertEquals("*#97* unlocks weapon 3", 1, ((byte[]) field("colorIndex"))[3]);
		set("bonusPoints", (short) 10);
		tap(STAR, POUND, 57, 57, STAR);
		assertEquals("*#99* full health", 100, intField("bonusPoints"));
		tap(STAR, POUND, 48, 53, STAR);
		waitFor("*#05* jumps to round 5", 20000, () -> intField("currentRound") == 5 && intField("loadProgress") == 1);
		waitIdle();
	}

	@Test
	public void job14CrosshairAndShotSoundKeys() {
		assertEquals(0, intField("mode"));
		sleep(300);
		assertEquals("first sight", 0x508080, pixel(66, 83));
		tap(48);
		sleep(300);
		assertEquals("second sight", 0x50b0e0, pixel(66, 83));
		tap(48);
		sleep(300);
		assertEquals(2, intField("mode"));
		assertNotEquals("no sight", 0x50b0e0, pixel(66, 83));
		tap(48);
		assertEquals(0, intField("mode"));
		tap(57);
		assertEquals("shot sounds off", 1, intField("effectIndex"));
		assertTrue("with a message", intField("effectTimer") > 0);
		tap(57);
		assertEquals("and on", 0, intField("effectIndex"));
	}
}
