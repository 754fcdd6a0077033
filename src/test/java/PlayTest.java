/*
 * Plays level 0 through the real key path, with every random roll fixed by a Midlet.Rolls
 * installed as GameCanvas.random. Covers mission select, walking and blocking, map scrolling, crop
 * wear, snowballs, NPC hits, items, the clock and random goods. Each test begins from the main
 * menu, with the roll reset to 4 and level 0 started. Tests that raise the roll or swap in another
 * Random depend on that reset for the tests after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission select and play on level 0, whose spawn (4,4) has an obstacle on its left, a crop on
 * its right, open ground below and along row 5, a fence row 8 and an NPC at (7,2).
 */
public class PlayTest {
	/**
	 * A single Rolls serves every test. Its volatile value is what every nextInt() returns to the
	 * game's thread, so a change applies from the next draw.
	 */
	private static final Midlet.Rolls rolls = new Midlet.Rolls();

	@BeforeClass
	public static void activate() throws Exception {
		Midlet.activate();
	}

	@Before
	public void levelZero() throws Exception {
		Midlet.toMainMenu();
		rolls.value = 4;
		GameCanvas.random = rolls;
		Midlet.startLevel(0);
	}

	private static GameCanvas game() {
		return Midlet.game();
	}

	private static int tile(int col, int row) {
		return GameCanvas.mapLayer[row][col];
	}

	@Test
	public void missionSelectWrapsAmongUnlockedLevelsAndFireStartsPlay() throws Exception {
		Midlet.toMainMenu();
		Midlet.choose(0);
		Midlet.awaitState(GameCanvas.GAME_MISSION);
		// With levels 0 to 2 open, right goes to 1, then 2, then wraps to 0. Left from 0 wraps to
		// 2, then goes to 1.
		game().unlockedLevel = 2;
		int[] keys = {-4, -4, -4, -3, -3};
		int[] levels = {1, 2, 0, 2, 1};
		for (int i = 0; i < keys.length; i++) {
			Midlet.press(keys[i]);
			assertEquals(levels[i], game().selectedLevel);
		}
		Midlet.press(-5);
		Midlet.awaitState(GameCanvas.GAME_PLAYING);
		// Level 1 was started, so the map height, spawn tile and goods total must match the level
		// 1 tables.
		assertEquals(TileTables.getGroundLayer(1).length, GameCanvas.mapLayer.length);
		assertEquals(TileTables.getSpawnX(1), Midlet.col());
		assertEquals(TileTables.getSpawnY(1), Midlet.row());
		assertEquals(TileTables.bonusTable[1].length, game().totalGoods);
	}

	@Test
	public void arrowsWalkATileAtATimeFireThrowsAndTheClockRuns() throws Exception {
		// A level opens at 3:00, and 25 frames later the clock has left minute 3.
		assertEquals(3, game().minutes);
		assertEquals(0, game().seconds);
		// From the spawn (4,4), down reaches row 5, and right moves along open row 5 to column 5.
		Midlet.step(-2);
		assertEquals(5, Midlet.row());
		Midlet.step(-4);
		assertEquals(5, Midlet.col());
		// Fire adds one snowball effect.
		Midlet.press(-5);
		assertEquals(1, GameCanvas.effects.size());
		Midlet.frames(25);
		assertEquals(2, game().minutes);
	}

	@Test
	public void obstaclesAndTheMapEdgeBlock() throws Exception {
		// Left from (4,4) meets the obstacle, so the column stays 4. Four ups reach row 0, the
		// fifth is stopped by the map edge, and the view has not scrolled vertically.
		Midlet.step(-3);
		assertEquals(4, Midlet.col());
		for (int i = 0; i < 5; i++) {
			Midlet.step(-1);
		}
		assertEquals(0, Midlet.row());
		assertEquals(0, GameCanvas.scrollY);
	}

	@Test
	public void theMapScrollsPastTheMiddleAndStopsAtItsEdge() throws Exception {
		// Tiles are 24 pixels. The view holds still at column 5 and scrolls one tile at column 6.
		// At column 13 scrollX is 240 - 14 x 24, which leaves the map's right edge at the screen
		// edge.
		Midlet.step(-2);
		Midlet.step(-4);
		assertEquals(0, GameCanvas.scrollX);
		Midlet.step(-4);
		assertEquals(-24, GameCanvas.scrollX);
		for (int i = 0; i < 8; i++) {
			Midlet.step(-4);
		}
		assertEquals(13, Midlet.col());
		assertEquals(240 - 14 * 24, GameCanvas.scrollX);
		// After walkTo(11, 5), ten downs from row 5 stop at row 14. scrollY is then 320 - 48 - 15
		// x 24.
		Midlet.walkTo(11, 5);
		for (int i = 0; i < 10; i++) {
			Midlet.step(-2);
		}
		assertEquals(14, Midlet.row());
		assertEquals(320 - 48 - 15 * 24, GameCanvas.scrollY);
	}

	@Test
	public void aCropWearsEachTimeTheHeroWalksOffItAndItsHoleEndsTheGame() throws Exception {
		// Each pair of steps goes onto the crop at (5,4) and off it again, right twice, then left
		// twice, then right twice. Each time the hero walks off, the tile wears from 8 to 9 to 10.
		// Stepping left from (6,4) into the hole ends the game with the tail hidden.
		int[] wear = {8, 9, 10};
		for (int i = 0; i < 3; i++) {
			int on = i % 2 == 0 ? -4 : -3;
			Midlet.step(on);
			Midlet.step(on);
			assertEquals(wear[i], tile(5, 4));
		}
		Midlet.step(-3);
		Midlet.awaitState(GameCanvas.GAME_OVER);
		assertTrue(GameCanvas.hero.hideTail);
	}

	@Test
	public void aSnowballStopsAtAnObstacleAndFliesDownOverTheFence() throws Exception {
		Midlet.step(-3);
		// Fire facing the obstacle sets hitWall, the effect ends, and the hero is still on column
		// 4.
		Midlet.press(-5);
		final BulletManager atWall = (BulletManager) GameCanvas.effects.elementAt(0);
		Midlet.await("the hit image", new Midlet.Condition() {
			public boolean holds() {
				return atWall.hitWall;
			}
		});
		Midlet.await("the snowball to end", new Midlet.Condition() {
			public boolean holds() {
				return GameCanvas.effects.isEmpty();
			}
		});
		assertEquals(4, Midlet.col());

		// From (3,6) one down puts the hero at (3,7), above the fence row 8. The snowball must
		// reach 9 x 24 pixels, row 9, without hitWall being set.
		Midlet.walkTo(3, 6);
		Midlet.step(-2);
		Midlet.press(-5);
		final BulletManager down = (BulletManager) GameCanvas.effects.elementAt(0);
		Midlet.await("the snowball past the fence", new Midlet.Condition() {
			public boolean holds() {
				return down.sprites[0].y >= 9 * 24;
			}
		});
		assertFalse(down.hitWall);
	}

	@Test
	public void aSnowballOnAnNpcOnScreenScoresFiftyAndStunsIt() throws Exception {
		// From (7,5) one up puts the hero at (7,4) below the NPC at (7,2), which is sprites index
		// 1. Within twelve frames the snowball scores 50 and leaves the NPC on frame base 12 or
		// 16.
		Midlet.walkTo(7, 5);
		Midlet.step(-1);
		Snake npc = (Snake) GameCanvas.sprites.elementAt(1);
		Midlet.press(-5);
		Midlet.frames(12);
		assertEquals(50, game().score);
		assertTrue(npc.baseIndex == 12 || npc.baseIndex == 16);
	}

	@Test
	public void npcSnowballsAndBumpsCostLivesAndTheThirdEndsTheGame() throws Exception {
		Midlet.walkTo(7, 5);
		Midlet.step(-1);
		final Snake hero = GameCanvas.hero;
		// A roll of 9 makes the NPC's snowball reach the hero, and the roll goes back to 4 once
		// one hit lands. Stepping up into the NPC after recovery is the second hit. Play goes on
		// after two hits and still reaches game over.
		rolls.value = 9;
		Midlet.await("an NPC's snowball on the hero", new Midlet.Condition() {
			public boolean holds() {
				return hero.hits == 1;
			}
		});
		rolls.value = 4;
		Midlet.await("the hero to recover", new Midlet.Condition() {
			public boolean holds() {
				return game().canAct;
			}
		});
		Midlet.step(-1);
		assertEquals(2, hero.hits);
		assertEquals(GameCanvas.GAME_PLAYING, GameCanvas.state);
		Midlet.awaitState(GameCanvas.GAME_OVER);
	}

	@Test
	public void itemsTakenOnWalkingOntoThemScoreAndKeepTheirCaps() throws Exception {
		Midlet.step(-2);
		int[] kinds = {0, 1, 3, 5};
		for (int i = 0; i < kinds.length; i++) {
			// Four items of kinds 0, 1, 3 and 5 are placed on row 5, columns 5 to 8, in front of
			// the hero at (4,5), with the clock at 10:30, one hit taken and score 0. Walking over
			// all four must leave the minutes at 10, maxLength at 2, no hits, one good collected
			// and a score of 500.
			int slot = game().itemCount++;
			game().itemType[slot] = kinds[i];
			game().itemX[slot] = (5 + i) * 24;
			game().itemY[slot] = 5 * 24;
			game().itemActive[slot] = true;
		}
		game().seconds = 30;
		game().minutes = 10;
		GameCanvas.hero.hits = 1;
		game().score = 0;
		for (int i = 0; i < kinds.length; i++) {
			Midlet.step(-4);
		}
		assertEquals(10, game().minutes);
		assertEquals(2, GameCanvas.hero.maxLength);
		assertEquals(0, GameCanvas.hero.hits);
		assertEquals(1, game().collectedGoods);
		assertEquals(500, game().score);
	}

	@Test
	public void theClockRollsOverAMinuteAndItsEndEndsTheGame() throws Exception {
		game().minutes = 2;
		game().seconds = 0;
		Midlet.frames(25);
		assertEquals(1, game().minutes);
		assertTrue(game().seconds >= 58);
		game().minutes = 0;
		game().seconds = 1;
		Midlet.awaitState(GameCanvas.GAME_OVER);
	}

	@Test
	public void randomGoodsLandOnOpenFloor() throws Exception {
		// A seeded Random picks the spot. Seconds at 40 with spawnReady set brings a spawn, and
		// the item at index goods must lie on tile 0.
		GameCanvas.random = new java.util.Random(7);
		final int goods = game().itemCount;
		game().seconds = 40;
		game().spawnReady = true;
		Midlet.await("random goods", new Midlet.Condition() {
			public boolean holds() {
				return game().itemCount > goods;
			}
		});
		assertEquals(0, tile(game().itemX[goods] / 24, game().itemY[goods] / 24));

		// With 39 items, the next spawn fills the fortieth slot, and the hero can still walk down
		// afterwards.
		game().itemCount = 39;
		game().seconds = 40;
		game().spawnReady = true;
		Midlet.await("the fortieth item", new Midlet.Condition() {
			public boolean holds() {
				return game().itemCount == 40;
			}
		});
		Midlet.step(-2);
		assertEquals(5, Midlet.row());
	}
}
