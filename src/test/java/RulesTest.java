/*
 * Checks single rules of GameScreen on a fresh instance per test that no game thread drives, so
 * each step happens only when the test calls it. freshFirstRound builds the screen, clears the
 * splash and runs actions -7 and -15 through processAction to reach scene 1. Tests then set fields
 * by reflection, call movePlayer, updateFrame, applyItem, consumeAmmo, onStageEvent or the key
 * handlers, and read the fields back. act does what the game thread would with an action: it sets
 * the code, processes it and clears it. Map positions use the harness's standAt and cell on this
 * instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a GameScreen of its own that no game thread drives: it enters
 * round 1 through its own actions (new game, then the approach's end), and each step is one call.
 * The approach scene's rules take one that stays in that scene.
 */
public class RulesTest extends GameHarness {

	/**
	 * A GameScreen of the test's own, apart from the one the MIDlet shows.
	 */
	private GameScreen g;

	@Before
	public void freshFirstRound() {
		start();
		g = new GameScreen();
		set(g, "splashImage", null);
		// -7 starts a new game in the approach scene (scene 0, as the clipping test asserts), and
		// -15 leaves it for round one.
		act(-7);
		act(-15);
		assertEquals(1, intField(g, "scene"));
	}

	private void act(int actionCode) {
		set(g, "actionCode", (byte) actionCode);
		// processAction reads the action from actionCode, a byte field.
		call(g, "processAction");
		// the game thread clears the code once the action's slide has run
		set(g, "actionCode", (byte) -1);
	}

	private void steps(int n) {
		for (int i = 0; i < n; i++) {
			// Each movePlayer call is one step at moveSpeed.
			g.movePlayer();
		}
	}

	private void keys(int... codes) {
		for (int k : codes) {
			// Press and release straight into the canvas, not through the emulator's event thread.
			g.keyPressed(k);
			g.keyReleased(k);
		}
	}

	@Test
	public void approachFacesAreCutAtTheClipPlanesAndASpanOfNoHeightIsSkipped() {
		// The clipping rule needs scene 0, so this test builds another screen and stops after -7.
		g = new GameScreen();
		set(g, "splashImage", null);
		act(-7);
		assertEquals(0, intField(g, "scene"));
		Sprite[] planes = get(g, "clipPlanes");
		Vector clipped = get(g, "clipBuffer");
		// 4.12 units: the near plane stands 64 units ahead of the viewer, at z -64 << 12
		int near = -64 << 12;
		Sprite[] crossing = { new Sprite(-4096, 0, 0), new Sprite(4096, 0, 0), new Sprite(4096, 0, -400000),
				new Sprite(-4096, 0, -400000) };
		clipped.removeAllElements();
		// The face spans z 0 to -400000, so two of its edges cross the near plane at -262144.
		g.clipPolygon(crossing, new int[] { 0, 1, 2, 3 }, 4, planes, 40);
		assertEquals(4, clipped.size());
		int cut = 0;
		// 400000 / 4096 is 97 units, the allowed distance from the plane.
		for (int i = 0; i < 4; i++) {
			// the cut is a 4.12 fraction of the edge: within 1/4096 of its length
			cut += Math.abs(((Sprite) clipped.elementAt(i)).pos[2] - near) <= 400000 / 4096 ? 1 : 0;
		}
		assertEquals("both edges are cut where they meet the near plane", 2, cut);
		// 6000 << 12 is 24576000, still inside the far limit, since the face is kept whole.
		int far = 6000 << 12;
		Sprite[] ahead = { new Sprite(-4096, 0, far), new Sprite(4096, 0, far), new Sprite(4096, 0, far + 4096),
				new Sprite(-4096, 0, far + 4096) };
		clipped.removeAllElements();
		g.clipPolygon(ahead, new int[] { 0, 1, 2, 3 }, 4, planes, 40);
		assertEquals("a face 6000 units ahead stays whole", 4, clipped.size());
		// (0, -3, 0) projects to row 64, where a span has no height
		g.drawBillboard(Image.createImage(132, 176).getGraphics(), 0, new Sprite(0, -3, 0));
	}

	@Test
	public void anImageOfMoreThan128ColoursLoadsWhole() {
		int[][] image = new int[1][1];
		// Loads into a 1x1 target; the pixel must come out as palette colour 130, past the first
		// 128.
		call(g, "loadSpriteSheet", "/palette131.s", 0, 0, image, 0, 1, -1, 0, false, false);
		assertEquals("colour 130", 0xff800000, image[0][0]);
	}

	@Test
	public void wallsStopAtTheirMarginSlideAndCornersAndEnemiesBlock() {
		set(g, "moveSpeed", 30);
		// With moveSpeed 30, (13,13) is x 704, y -704.
		standAt(g, 13, 13, 90);
		set(g, "strafeDir", (byte) -1);
		// strafeDir -1 moves east; ten steps reach the stop at 856 or lie within one step of it.
		steps(10);
		int x = intField(g, "posX");
		assertTrue("40 units short of the east wall: " + x, x > 856 - 30 && x <= 856);
		set(g, "walkDir", (byte) 1);
		// walkDir 1 walks north: three steps of 30 add 90 to y while x stays pinned.
		steps(3);
		assertEquals("slides north along it", -704 + 90, intField(g, "posY"));
		assertEquals(x, intField(g, "posX"));
		// (8,14) is x 832, y -64, a corner where both moves are blocked.
		standAt(g, 8, 14, 90);
		steps(3);
		assertEquals("a corner stops both ways", 832, intField(g, "posX"));
		assertEquals(-64, intField(g, "posY"));
		set(g, "strafeDir", (byte) 0);
		// Row 5 is y 320, one cell south of the actor at (4,7).
		standAt(g, 5, 7, 90);
		assertEquals(-20, cell(g, 4, 7));
		steps(3);
		// The enemy's cell stops the walk, so y stays at 320.
		assertEquals("an enemy ahead stops the player", 320, intField(g, "posY"));
	}

	@Test
	public void pickUpsFillStockSpillToReserveAndSkipWhatIsFull() {
		short[][] stats = get(g, "weaponStats");
		// Reserve 52 with a cap of 56.
		stats[0][4] = 52;
		// The argument is the item's entity index: 0 lies at (10,2), 1 at (10,4), 3 at (10,9), 4
		// at (10,11). true means the item was taken.
		assertTrue((Boolean) call(g, "applyItem", 0));
		assertEquals("stock filled to its cap", 8, stats[0][1]);
		// Stock fills to 8 and the rest goes to the reserve, which stops at 56.
		assertEquals("the rest spills to the reserve, capped", 56, stats[0][4]);
		assertEquals(-1, cell(g, 10, 2));
		stats[1][1] = 30;
		stats[1][4] = 90;
		// With stock 30 and reserve 90 full, false is returned and the cell stays -3.
		assertFalse("full ammo is left lying", (Boolean) call(g, "applyItem", 1));
		assertEquals(-3, cell(g, 10, 4));
		assertTrue("a weapon unlocks even with its ammo full", (Boolean) call(g, "applyItem", 3));
		assertEquals(1, ((byte[]) get(g, "weaponOwned"))[1]);
		// The unlocked weapon becomes pendingWeapon, the one changed to.
		assertEquals("and is changed to", 1, intField(g, "pendingWeapon"));
		assertEquals(-1, cell(g, 10, 9));
		((byte[]) get(g, "weaponOwned"))[2] = 1;
		// Weapon 2 is already owned and its ammo is full, so item 4 stays.
		assertFalse("a known weapon with full ammo is left", (Boolean) call(g, "applyItem", 4));
		assertEquals(-3, cell(g, 10, 11));
		assertFalse("health at 100 is left", (Boolean) call(g, "applyItem", 6));
		set(g, "health", (short) 60);
		assertTrue((Boolean) call(g, "applyItem", 6));
		assertEquals(100, intField(g, "health"));
		Hashtable cache = get(g, "droppedStock");
		// droppedStock maps an entity index to the ammo it carries; entity 2 carries 2.
		cache.put(Short.valueOf((short) 2), Short.valueOf((short) 2));
		assertTrue((Boolean) call(g, "applyItem", 2));
		// Row 2's stock 125 gains the 2 from the map entry, and the entry is removed.
		assertEquals("a dropped item holds its own stock", 125 + 2, stats[2][1]);
		assertTrue(cache.isEmpty());
		// Items 0, 3, 6 and 2 were taken, and both the round and game counts show them.
		assertEquals("items counted", 4, intField(g, "pickups"));
		assertEquals(4, intField(g, "totalPickups"));
	}

	@Test
	public void weaponKeySkipsLockedAndEmptyWeaponsAndWraps() {
		byte[] unlocked = get(g, "weaponOwned");
		short[][] stats = get(g, "weaponStats");
		unlocked[1] = 1;
		unlocked[3] = 1;
		// Weapons 1 and 3 are owned; weapon 3 has no stock.
		stats[2][1] = 0;
		for (int expected : new int[] { 1, 0 }) {
			// From weapon 0, key 55 goes to 1; from 1 it skips locked 2 and empty 3 and wraps to
			// 0.
			keys(55);
			// Up to 20 frames for the change to finish at weaponAction 0.
			for (int i = 0; i < 20 && intField(g, "weaponAction") != 0; i++) {
				g.updateFrame();
			}
			assertEquals("weapon 3 is empty, weapon 2 locked", expected, intField(g, "weapon"));
		}
		stats[2][1] = 8;
		set(g, "weapon", (byte) 3);
		set(g, "ammo", (short) 8);
		set(g, "lastShotTime", 0L);
		// lastShotTime 0 keeps the 700 ms gap from holding back this press of 5, which leaves ammo
		// at 0.
		keys(53);
		assertEquals(0, intField(g, "ammo"));
		for (int i = 0; i < 40 && intField(g, "weapon") == 3; i++) {
			set(g, "animTick", 30);
			g.updateFrame();
		}
		// With nothing loaded the weapon changes down, past locked 2, to 1.
		assertEquals("the last shot changes down", 1, intField(g, "weapon"));
	}

	@Test
	public void aWeaponPickedUpAsAChangeEndsIsStillLoadedAndRaised() {
		// Item 3 unlocks weapon 1 and starts a change to it.
		call(g, "applyItem", 3);
		// weaponAction 3 is the point where the old weapon is down.
		for (int i = 0; i < 20 && intField(g, "weaponAction") != 3; i++) {
			g.updateFrame();
		}
		assertEquals("the weapon is down", 3, intField(g, "weaponAction"));
		// Item 4, weapon 2, is taken while that change is under way.
		call(g, "applyItem", 4);
		for (int i = 0; i < 50 && intField(g, "weaponAction") != 0; i++) {
			g.updateFrame();
		}
		assertEquals("the new weapon is up", 0, intField(g, "weaponAction"));
		// The change ends on weapon 2, raised.
		assertEquals(2, intField(g, "weapon"));
	}

	@Test
	public void hitsCostTheWeaponsDamageOneDeathAtATimeAndTheDeadDropAnItem() {
		short[] slots = get(g, "actorSlot");
		short[][] actors = get(g, "actorState");
		int[][] seen = get(g, "spriteBox");
		short[] visible = get(g, "visibleEntities");
		visible[0] = slots[2];
		// Actor 2's slot is listed first among visible entities, with a box at x 66, the middle of
		// the 132-pixel screen.
		seen[slots[2]] = new int[] { 66, 20, 0, 0 };
		call(g, "consumeAmmo");
		// One shot of weapon 1 takes 30 of the actor's 60.
		assertEquals("weapon 1 takes 30", 60 - 30, actors[2][0]);
		call(g, "consumeAmmo");
		// The second shot kills: mode 18 is dying, one kill, 40 points.
		assertEquals(18, ((byte[]) get(g, "actorMode"))[2]);
		assertEquals(1, intField(g, "kills"));
		assertEquals(40, intField(g, "roundScore"));
		visible[0] = slots[0];
		seen[slots[0]] = new int[] { 66, 20, 0, 0 };
		// 10 health would fall to one shot, but actor 2 is still dying.
		actors[0][0] = 10;
		call(g, "consumeAmmo");
		assertEquals("a second death waits for the first", 1, intField(g, "kills"));
		int entities = intField(g, "entityCount");
		// Four updates play actor 2's dying into mode 19 and drop its item.
		for (int i = 0; i < 4; i++) {
			call(g, "updateEnemies");
		}
		assertEquals(19, ((byte[]) get(g, "actorMode"))[2]);
		assertEquals(entities + 1, intField(g, "entityCount"));
		assertEquals("dropped on the first free neighbour", -3, cell(g, 3, 6));
		assertEquals("ammo of the enemy's kind", 0, ((byte[]) get(g, "entityKind"))[entities]);
		// The drop carries 2 in droppedStock, the amount applyItem later adds.
		assertEquals(Short.valueOf((short) 2), ((Hashtable) get(g, "droppedStock")).get(Short.valueOf((short) entities)));
	}

	@Test
	public void cheatCodesNeedARoundTheirFormAndTheStar() {
		// A # after the digits drops the code: cheatPos back to 0, no action.
		keys(STAR, POUND, 48, 57, POUND);
		assertEquals("# at the end drops the code", 0, intField(g, "cheatPos"));
		assertEquals(-1, intField(g, "actionCode"));
		// UP is passed over, so the code reads *#06*; currentRound is set to 5 and action -9
		// queued.
		keys(STAR, POUND, UP, 48, 54, STAR);
		assertEquals("a key that is no digit is passed over", 5, intField(g, "currentRound"));
		assertEquals(-9, intField(g, "actionCode"));
		set(g, "actionCode", (byte) -1);
		set(g, "scene", 0);
		// In scene 0 no code starts.
		keys(STAR, POUND);
		assertEquals("no codes outside a round", 0, intField(g, "cheatPos"));
	}

	@Test
	public void everyStageEndFadesAndTheContinuePromptCountsTries() {
		set(g, "fillColor", 0xff000000);
		// Action -9 starts the next round and clears fillColor.
		act(-9);
		assertEquals("the next round starts with no fade colour left", 0, intField(g, "fillColor"));
		set(g, "fillColor", 0xffff0000);
		// Action -10 opens the continue prompt, page -4, with 2 tries left and no fill colour.
		act(-10);
		assertEquals("nor does the continue prompt", 0, intField(g, "fillColor"));
		assertEquals(-4, intField(g, "menuPage"));
		assertEquals(2, intField(g, "continuesLeft"));
		set(g, "gameState", 0);
		// Key 56 moves to no and the left soft key takes it, queueing -11.
		keys(56, SOFT_LEFT);
		assertEquals("no", -11, intField(g, "actionCode"));
		call(g, "processAction");
		assertEquals("goes to the main menu", -1, intField(g, "menuPage"));
		// Going to the menu drops the game's weaponStats.
		assertNull(get(g, "weaponStats"));
		set(g, "menuPage", (byte) -4);
		set(g, "continuesLeft", (byte) -1);
		set(g, "actionCode", (byte) -1);
		// With continuesLeft -1 even key 53 chooses no.
		keys(53);
		assertEquals("with no tries left any key is no", 1, intField(g, "menuCursor"));
		assertEquals(-11, intField(g, "actionCode"));
	}

	@Test
	public void roundCountersRestartEachRoundWhileTheGameTotalsAdd() {
		set(g, "elapsed", 5000);
		set(g, "kills", 2);
		set(g, "pickups", 3);
		set(g, "roundScore", 80);
		set(g, "totalTime", 7000L);
		// Stage event 1 ends the round: results page, totalTime 7000 + elapsed 5000 = 12000.
		call(g, "onStageEvent", 1);
		assertEquals("results", -3, intField(g, "menuPage"));
		assertEquals(12000L, ((Long) get(g, "totalTime")).longValue());
		act(-9);
		assertEquals(1, intField(g, "currentRound"));
		// The next round zeroes the round counters but keeps totalTime.
		assertEquals(0, intField(g, "kills") + intField(g, "pickups") + intField(g, "roundScore") + intField(g, "elapsed"));
		assertEquals(12000L, ((Long) get(g, "totalTime")).longValue());
		set(g, "totalKills", 5);
		set(g, "gameState", 0);
		set(g, "eventState", 0);
		set(g, "menuPage", (byte) -1);
		set(g, "menuCursor", (byte) 0);
		// Cursor 0 on the main menu is new game, which clears the game totals.
		keys(SOFT_LEFT);
		assertEquals("a new game clears the totals", 0, intField(g, "totalKills"));
		assertEquals(0L, ((Long) get(g, "totalTime")).longValue());
	}
}
