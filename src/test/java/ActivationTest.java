/*
 * Drives the activation screen that new game opens from the main menu: cancelling it by a soft key
 * or a tap, and three sends that each raise the count kept in record 1 of the "sms" store. Once
 * three are counted, new game goes straight to mission select. Methods run in name order, so the
 * cancel test runs while nothing has been sent yet. The sound is switched on once so that the
 * music checks have something to stop and restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The activation screen: cancel, taps, three sends, and the count that is kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
	@BeforeClass
	public static void soundOn() throws Exception {
		Midlet.start();
		Midlet.press(-6);
	}

	@Before
	public void mainMenu() throws Exception {
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
	}

	private static GameCanvas game() {
		return Midlet.game();
	}

	private static SmsCanvas form() {
		return game().form;
	}

	private static int sent() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("sms", false);
		// The first byte of record 1 is read as the number of sends. awaitSent compares it with
		// the expected count after each send.
		int count = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return count;
	}

	private static void awaitFeeText() throws Exception {
		Midlet.await("the fee text", new Midlet.Condition() {
			public boolean holds() {
				return form().isShown() && form().state == 0;
			}
		});
	}

	private static void awaitSent(final int count) throws Exception {
		Midlet.await("the sent message", new Midlet.Condition() {
			public boolean holds() {
				return form().state == 3;
			}
		});
		assertEquals(count, sent());
	}

	/** The game screen is back and the activation screen's thread, which looks every 50 ms, has ended. */
	private static void awaitGameScreen() throws Exception {
		Midlet.await("the game screen", new Midlet.Condition() {
			public boolean holds() {
				// A live thread whose stack is inside SmsCanvas.run means the form's polling
				// thread has not ended, so the condition keeps waiting. Only after that is the
				// game screen checked.
				java.util.Iterator stacks = Thread.getAllStackTraces().values().iterator();
				while (stacks.hasNext()) {
					StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
					for (int i = 0; i < stack.length; i++) {
						if (stack[i].getClassName().equals("SmsCanvas") && stack[i].getMethodName().equals("run")) {
							return false;
						}
					}
				}
				return game().isShown();
			}
		});
	}

	@Test
	public void cancelOnTheFeeTextByRightSoftOrATapReturnsToTheMainMenuWithTheMusic() throws Exception {
		// Item 0 cancels with -7 and item 1 with a tap at (230, 315), low at the right of the 240
		// by 320 screen. Both must land on the main menu with the music playing again.
		for (int item = 0; item < 2; item++) {
			Midlet.choose(item);
			awaitFeeText();
			// Opening the form pauses the game and stops the music, and the cancel must undo both.
			Midlet.awaitState(GameCanvas.GAME_PAUSE);
			assertTrue(game().music.player.getState() != Player.STARTED);
			if (item == 0) {
				Midlet.press(-7);
			} else {
				Midlet.tap(230, 315);
			}
			awaitGameScreen();
			assertEquals(GameCanvas.GAME_MAIN_MENU, GameCanvas.state);
			assertEquals(Player.STARTED, game().music.player.getState());
		}
	}

	@Test
	public void threeSendsByTapLeftSoftFireOr5ActivateTheGame() throws Exception {
		Midlet.choose(0);
		awaitFeeText();
		// Down and up do not send, so the count is still 0 until the tap at (10, 315), low at the
		// left, makes the first send.
		Midlet.press(-2);
		Midlet.press(-1);
		Midlet.tap(10, 315);
		awaitSent(1);
		// After a send, -6 and later fire each lead back to the fee text. The sends are made by a
		// tap, by fire (-5) and by the key 5 (code 53).
		Midlet.press(-6);
		awaitFeeText();
		Midlet.press(-5);
		awaitSent(2);
		Midlet.press(-5);
		awaitFeeText();
		Midlet.press(53);
		awaitSent(3);
		// After the third send the form closes on a paused game. Right soft then returns to the
		// main menu, where new game now opens mission select instead of the form.
		Midlet.press(-6);
		awaitGameScreen();
		assertEquals(GameCanvas.GAME_PAUSE, GameCanvas.state);
		Midlet.press(-7);
		assertEquals(GameCanvas.GAME_MAIN_MENU, GameCanvas.state);
		Midlet.choose(0);
		Midlet.awaitState(GameCanvas.GAME_MISSION);
		assertTrue(game().isShown());
		// A new form on the same store gets false from startSend once three sends are recorded.
		assertFalse(new SmsCanvas(AppMidlet.midlet, game(), "sms", 240, 320).startSend(1, 3, 0, -1, null, true, false));
	}
}
