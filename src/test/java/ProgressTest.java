/*
 * Plays whole rounds after a single activation: clearing a level, winning, running out of time,
 * naming a high score, the in-game system menu, pause, save and continue. Each test first returns
 * to the main menu and gets a fresh Rolls. What the game saved is read back through record, which
 * turns record 1 of a store into a data stream.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level clear, the win, game over and high scores, the system menu, pause, save and continue. */
public class ProgressTest {
	@BeforeClass
	public static void activate() throws Exception {
		Midlet.activate();
	}

	@Before
	public void mainMenu() throws Exception {
		Midlet.toMainMenu();
		// A fresh Rolls returns 4 on each draw and replaces whatever the last test installed.
		GameCanvas.random = new Midlet.Rolls();
	}

	private static GameCanvas game() {
		return Midlet.game();
	}

	private static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The score board after play leads back to the title and a main menu that works. */
	private static void leaveTheBoardForTheTitle(int key) throws Exception {
		Midlet.awaitState(GameCanvas.GAME_RECORD);
		Midlet.press(key);
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		assertNotNull(game().mainMenu);
		// One right press moving the cursor to item 1 shows the menu takes keys again after the
		// board.
		Midlet.press(-4);
		assertEquals(1, game().mainMenu.getSelectedIndex());
	}

	/** The clock runs out with this score. */
	private static void timeUp(int score) {
		// With zero minutes and one second left, the clock runs out almost at once.
		game().score = score;
		game().seconds = 1;
		game().minutes = 0;
	}

	@Test
	public void takingTheLastCollectibleUnlocksTheNextLevelAtMissionSelect() throws Exception {
		Midlet.startLevel(0);
		// One collectible short of the total, the walk to (1, 5) takes the last one. The game
		// passes through GAME_GONGXIN to mission select with level 1 unlocked and selected.
		game().collectedGoods = game().totalGoods - 1;
		Midlet.walkTo(1, 5);
		Midlet.awaitState(GameCanvas.GAME_GONGXIN);
		Midlet.awaitState(GameCanvas.GAME_MISSION);
		assertEquals(1, game().unlockedLevel);
		assertEquals(1, game().selectedLevel);
		Midlet.press(-5);
		Midlet.awaitState(GameCanvas.GAME_PLAYING);
	}

	@Test
	public void clearingTheLevelThatIsTheLevelCountWinsThenShowsTheBoard() throws Exception {
		Midlet.choose(4);
		Midlet.awaitState(GameCanvas.GAME_HELP_MENU);
		Midlet.press(-7);
		// Starting level levelCount and taking its last collectible on the walk to (10, 4) shows
		// GAME_WIN, then the board.
		Midlet.startLevel(game().levelCount);
		game().collectedGoods = game().totalGoods - 1;
		Midlet.walkTo(10, 4);
		Midlet.awaitState(GameCanvas.GAME_WIN);
		leaveTheBoardForTheTitle(-7);
	}

	@Test
	public void gameOverClosesTheLetterboxAndANewHighScoreIsNamedAndSaved() throws Exception {
		Midlet.startLevel(0);
		// 4500 lies between 5000 and 4000 of the built-in table, so it takes index 1.
		timeUp(4500);
		Midlet.awaitState(GameCanvas.GAME_OVER);
		Midlet.await("the letterbox", new Midlet.Condition() {
			public boolean holds() {
				return game().sequenceActive;
			}
		});
		Midlet.awaitState(GameCanvas.GAME_RECORD);
		assertTrue(game().newRecord);
		assertEquals(1, game().newRecordIndex);
		GameCanvas.nameChars = new char[] {'A', 'A', 'A'};
		// Traced from AAA: up steps back a letter, wrapping A to Z, and down steps forward. So up,
		// down, down leave the first letter B. Right moves to the second letter, and up makes it
		// Z. The last two rights stop the cursor at 2.
		Midlet.press(-1, -2, -2, -4, -1, -4, -4);
		assertEquals("BZA", new String(GameCanvas.nameChars));
		assertEquals(2, game().nameCursor);
		leaveTheBoardForTheTitle(-5);
		// The record holds the five scores as ints, then the names as UTF strings. The first two
		// names are checked: FAN, then BZA.
		DataInputStream saved = record("RLS");
		int[] scores = {5000, 4500, 4000, 3000, 2000};
		for (int i = 0; i < scores.length; i++) {
			assertEquals(scores[i], saved.readInt());
		}
		assertEquals("FAN", saved.readUTF());
		assertEquals("BZA", saved.readUTF());

		Midlet.startLevel(0);
		// 6000 takes index 0, but leaving this board by -7 rather than fire leaves the saved
		// table's first score at 5000.
		timeUp(6000);
		Midlet.awaitState(GameCanvas.GAME_RECORD);
		assertEquals(0, game().newRecordIndex);
		leaveTheBoardForTheTitle(-7);
		assertEquals(5000, record("RLS").readInt());
	}

	@Test
	public void theSystemMenuContinuesSavesSwitchesSoundShowsHelpAndReturnsToTheTitle() throws Exception {
		Midlet.startLevel(0);
		// -6 opens the system menu, and fire on its first item continues play.
		Midlet.press(-6);
		assertEquals(GameCanvas.GAME_SYSTEM_MENU, GameCanvas.state);
		Midlet.press(-5);
		assertEquals(GameCanvas.GAME_PLAYING, GameCanvas.state);

		// The second item saves: the game shows GAME_SAVING, returns to play, and record "S"
		// begins with the int 0.
		Midlet.press(-6, -2, -5);
		assertEquals(GameCanvas.GAME_SAVING, GameCanvas.state);
		Midlet.awaitState(GameCanvas.GAME_PLAYING);
		assertEquals(0, record("S").readInt());

		boolean sound = GameCanvas.soundOn;
		// The third item switches the sound, and -7 leaves the menu for play.
		Midlet.press(-6, -2, -2, -5);
		assertEquals(!sound, GameCanvas.soundOn);
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_PLAYING, GameCanvas.state);

		// Two ups from the first item reach help, and -7 there returns to the system menu. Down
		// then fire returns to the main menu with every sprite removed.
		Midlet.press(-6, -1, -1, -5);
		assertEquals(GameCanvas.GAME_HELP_MENU, GameCanvas.state);
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_SYSTEM_MENU, GameCanvas.state);
		Midlet.press(-2, -5);
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		assertTrue(GameCanvas.sprites.isEmpty());
	}

	@Test
	public void rightSoftOrAHiddenCanvasPausesAndRightSoftResumes() throws Exception {
		Midlet.startLevel(0);
		// Right soft pauses and resumes. A Form shown over the game pauses it too, and showing the
		// game again leaves it paused until right soft.
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_PAUSE, GameCanvas.state);
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_PLAYING, GameCanvas.state);

		Midlet.onEventThread(new Runnable() {
			public void run() {
				AppMidlet.display.setCurrent(new Form("call"));
			}
		});
		Midlet.awaitState(GameCanvas.GAME_PAUSE);
		Midlet.onEventThread(new Runnable() {
			public void run() {
				AppMidlet.display.setCurrent(game());
			}
		});
		Midlet.await("the game screen", new Midlet.Condition() {
			public boolean holds() {
				return game().isShown();
			}
		});
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_PLAYING, GameCanvas.state);
	}

	@Test
	public void continueLoadsTheSavedGameAtMissionSelect() throws Exception {
		Midlet.startLevel(0);
		// Level 3 unlocked and score 700 are saved, and toMainMenu then resets both to 0.
		// Continue, item 1, brings them back with level count 5 and opens mission select on level
		// 0.
		game().unlockedLevel = 3;
		game().score = 700;
		Midlet.press(-6, -2, -5);
		Midlet.awaitState(GameCanvas.GAME_PLAYING);
		Midlet.toMainMenu();
		assertEquals(0, game().unlockedLevel);
		assertEquals(0, game().score);
		Midlet.choose(1);
		Midlet.awaitState(GameCanvas.GAME_MISSION);
		assertEquals(3, game().unlockedLevel);
		assertEquals(0, game().selectedLevel);
		assertEquals(5, game().levelCount);
		assertEquals(700, game().score);
	}
}
