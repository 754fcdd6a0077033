/*
 * Exercises the screens reached from the main menu and the helpers they rest on: the sound prompt,
 * main menu cursor, settings, ranking, help and hotline, ListMenu grid keys and painting,
 * GameCanvas.wrapText and ScrollText scrolling. Methods run in name order, so the sound-prompt
 * test comes before any other test that presses keys. mainMenu only skips its wait for the main
 * menu while the prompt is up, so that the prompt test can press its key there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound prompt's right soft, the main menu, settings, ranking, help and hotline, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {
	@Before
	public void mainMenu() throws Exception {
		Midlet.start();
		if (GameCanvas.state != GameCanvas.SOUND_PROMPT) {
			Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		}
	}

	private static GameCanvas game() {
		return Midlet.game();
	}

	private static int music() {
		return game().music.player.getState();
	}

	@Test
	public void atTheSoundPromptRightSoftLeavesTheSoundOffOnTheWayToTheMainMenu() throws Exception {
		assertEquals(GameCanvas.SOUND_PROMPT, GameCanvas.state);
		Midlet.press(-7);
		assertFalse(GameCanvas.soundOn);
		Midlet.awaitState(GameCanvas.GAME_INTRO);
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		assertTrue(music() != Player.STARTED);
	}

	@Test
	public void leftAndRightMoveThroughTheSevenItemsWrappingAndFireTakesOne() throws Exception {
		ListMenu menu = game().mainMenu;
		// Right presses bring the cursor to item 0 from wherever an earlier test left it.
		while (menu.getSelectedIndex() != 0) {
			Midlet.press(-4);
		}
		// From item 0, left wraps to 6, the last of seven items, and right from 6 wraps back to 0.
		// Two more rights give item 2, which opens settings.
		Midlet.press(-3);
		assertEquals(6, menu.getSelectedIndex());
		Midlet.press(-4);
		assertEquals(0, menu.getSelectedIndex());
		Midlet.press(-4);
		Midlet.press(-4);
		assertEquals(2, menu.getSelectedIndex());
		Midlet.press(-5);
		assertEquals(GameCanvas.SETTINGS, GameCanvas.state);
		// Right soft leaves settings, so the next test starts on the main menu.
		Midlet.press(-7);
	}

	@Test
	public void settingsSwitchTheSoundAndPickTheLevelCount() throws Exception {
		Midlet.choose(2);
		assertEquals(GameCanvas.SETTINGS, GameCanvas.state);
		// In row 0, left turns the sound on and starts the music, and right turns both off.
		Midlet.press(-3);
		assertTrue(GameCanvas.soundOn);
		assertEquals(Player.STARTED, music());
		Midlet.press(-4);
		assertFalse(GameCanvas.soundOn);
		assertTrue(music() != Player.STARTED);
		Midlet.press(-2);
		assertEquals(1, game().setupRow);
		// Row 1 sets the level count. Each key is checked against the count it should leave: right
		// gives 7, 8, then 8 again at the top, and left gives 7, 5, then 5 again at the bottom.
		int[] keys = {-4, -4, -4, -3, -3, -3};
		int[] counts = {7, 8, 8, 7, 5, 5};
		for (int i = 0; i < keys.length; i++) {
			Midlet.press(keys[i]);
			assertEquals(counts[i], game().levelCount);
		}
		// Changing the level count leaves the sound as it was.
		assertFalse(GameCanvas.soundOn);
		Midlet.press(-1);
		assertEquals(0, game().setupRow);
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_MAIN_MENU, GameCanvas.state);
	}

	@Test
	public void rankingShowsTheBuiltInTableAndEitherSoftKeyLeaves() throws Exception {
		// Both soft keys, -6 and -7, must leave the ranking for the main menu.
		int[] soft = {-6, -7};
		for (int i = 0; i < soft.length; i++) {
			Midlet.choose(3);
			assertEquals(GameCanvas.GAME_RECORD, GameCanvas.state);
			assertFalse(game().newRecord);
			// With nothing saved, the table shows the built-in scores, and the fifth name is
			// checked.
			assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, GameCanvas.highScores);
			assertEquals("FAN", GameCanvas.highNames[4]);
			Midlet.press(soft[i]);
			assertEquals(GameCanvas.GAME_MAIN_MENU, GameCanvas.state);
		}
	}

	@Test
	public void helpAndHotlineShowTheirTextWrappedToTheScreen() throws Exception {
		for (int item = 4; item <= 5; item++) {
			Midlet.choose(item);
			assertEquals(GameCanvas.GAME_HELP_MENU, GameCanvas.state);
			// The expected lines come from the same wrapText call at the screen width less 16.
			// Item 4 shows HELP_INFO[0] and item 5 shows HELP_INFO[1].
			String[] lines = GameCanvas.wrapText(GameCanvas.HELP_INFO[item - 4], GameCanvas.screenWidth - 16);
			assertArrayEquals(lines, game().helpMenu.items);
			// Down must leave the scroll offset at 0 for these texts.
			Midlet.press(-2);
			assertEquals(0, game().helpMenu.scrollOffset);
			Midlet.press(-7);
			assertEquals(GameCanvas.GAME_MAIN_MENU, GameCanvas.state);
		}
	}

	@Test
	public void listMenuKeysMoveByRowsAndColumnsWrapAndOkReachesTheGame() throws Exception {
		// Five images, two rows in view, two columns: up and down move by a row of two, left and
		// right by one. Traced: down 0 to 2, then 2 to 4 with one row scrolled, then down wraps to
		// 0 at the top; left from 0 wraps to 4, right gives 5, up gives 3.
		ListMenu grid = new ListMenu(new Image[5], 0, 0, 2, 2);
		grid.wrapTitle();
		int[] keys = {-2, -2, -2, -3, -4, -1};
		int[] cursors = {2, 4, 0, 4, 5, 3};
		int[] offsets = {0, 1, 0, 1, 1, 1};
		for (int i = 0; i < keys.length; i++) {
			grid.handleKey(keys[i]);
			assertEquals(cursors[i], grid.cursor);
			assertEquals(offsets[i], grid.scrollOffset);
		}

		// With notifyAtEdge set, right from cursor 1 at the end of its row leaves the cursor where
		// it is.
		grid.notifyAtEdge = true;
		grid.cursor = 1;
		grid.handleKey(-4);
		assertEquals(1, grid.cursor);

		// A one-column list of five, with two downs putting the cursor on item 2. Fire is handled
		// on the event thread with this list installed as the game's selectMenu, and it must
		// switch the sound. The old value is put back on the event thread afterwards, so later
		// tests see it unchanged.
		final ListMenu list = new ListMenu(new Image[5], 0, 0, 5, 1);
		list.wrapTitle();
		list.handleKey(-2);
		list.handleKey(-2);
		final boolean sound = GameCanvas.soundOn;
		Midlet.onEventThread(new Runnable() {
			public void run() {
				game().selectMenu = list;
				list.handleKey(-5);
				game().selectMenu = null;
			}
		});
		assertEquals(!sound, GameCanvas.soundOn);
		Midlet.onEventThread(new Runnable() {
			public void run() {
				GameCanvas.soundOn = sound;
			}
		});
	}

	@Test
	public void listMenuUpOrLeftFromTheStartGoesToTheLastRowAndKeepsTheViewInTheMenu() throws Exception {
		// Up from cursor 1 in the top row goes to the same column of the last row, 1 plus two rows
		// of two, which is 5. The view scrolls one row so that the last row shows.
		ListMenu grid = new ListMenu(new Image[6], 0, 0, 2, 2);
		grid.wrapTitle();
		grid.cursor = 1;
		grid.handleKey(-1);
		assertEquals(5, grid.cursor);
		assertEquals(1, grid.scrollOffset);

		// Three rows in view hold both rows of four items, so nothing scrolls. Up from 0 lands on
		// 2, up again returns to 0, and left from 0 wraps to 3, the last item.
		ListMenu roomy = new ListMenu(new Image[4], 0, 0, 3, 2);
		roomy.wrapTitle();
		roomy.handleKey(-1);
		assertEquals(2, roomy.cursor);
		assertEquals(0, roomy.scrollOffset);
		roomy.handleKey(-1);
		roomy.handleKey(-3);
		assertEquals(3, roomy.cursor);
		assertEquals(0, roomy.scrollOffset);
	}

	@Test
	public void aCenteredTextMenuPaintsTheEmptyCellsPastItsItems() throws Exception {
		ListMenu focus = ListMenu.focused;
		// focused is saved before construction and restored after it, so building this menu leaves
		// the shared focus as it was.
		ListMenu menu = new ListMenu(null, new String[] {"a", "b", "c"}, 0, 0, 3, 2, 45);
		ListMenu.focused = focus;
		// Painting before and after an up press covers the centered cells past the three items. Up
		// keeps the offset at 0.
		menu.alignment = 1;
		menu.showBox = false;
		menu.wrapTitle();
		menu.paint(Image.createImage(240, 320).getGraphics());
		menu.handleKey(-1);
		assertEquals(0, menu.scrollOffset);
		menu.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndAtTheWidth() throws Exception {
		// Two newlines in a row yield an empty line between them.
		assertArrayEquals(new String[] {"ab", "", "cd"}, GameCanvas.wrapText("ab\n\ncd", 200));
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) {
			text.append('m');
		}
		String[] lines = GameCanvas.wrapText(text.toString(), 60);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			// Each line may pass 60 by less than one character width, and the lines joined give
			// back all 40 characters. So wrapping only splits the text and drops nothing.
			assertTrue(GameCanvas.smallFont.stringWidth(lines[i]) < 60 + GameCanvas.smallFont.charWidth('m'));
			joined.append(lines[i]);
		}
		assertEquals(text.toString(), joined.toString());
	}

	@Test
	public void scrollTextWrapsToItsWidthAndScrollsOnlyWithinItsText() throws Exception {
		Font font = Font.getFont(0, 0, 8);
		ScrollText panel = new ScrollText();
		StringBuffer text = new StringBuffer("top\r\n");
		for (int i = 0; i < 60; i++) {
			// A first line ended by CR LF, then 120 CJK characters with no spaces, which can only
			// be broken by width.
			text.append("\u519c\u573a");
		}
		panel.setText(1, 1, 100, 60, font, text.toString(), 0xFFFFFF, true, true);
		assertEquals("top", panel.lines[0]);
		for (int i = 0; i < panel.lines.length; i++) {
			assertTrue(font.stringWidth(panel.lines[i]) <= panel.maxLineWidth);
		}
		// At the top, up changes nothing. Down repeats until textY stops changing, counting the
		// moves that changed it. One up must then land at top minus (steps - 1) scrollSteps, so
		// for 5 moves that is top minus 4 steps.
		int top = panel.textY;
		panel.scroll(Canvas.UP);
		assertEquals(top, panel.textY);
		int steps = 0;
		while (steps < 100) {
			int before = panel.textY;
			panel.scroll(Canvas.DOWN);
			if (panel.textY == before) {
				break;
			}
			steps++;
		}
		assertTrue(steps > 0 && steps < 100);
		// Scrolling down stops once scrollPos reaches contentHeight.
		assertTrue(panel.scrollPos >= panel.contentHeight);
		panel.scroll(Canvas.UP);
		assertEquals(top - (steps - 1) * panel.scrollStep, panel.textY);
	}
}
