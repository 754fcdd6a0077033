/*
 * Checks exit with openPortalOnExit set. Exit from the main menu must make the headless host show
 * a message carrying AppMidlet.url, and the MIDlet must stop being the emulator's current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ExitTest {
	@Test
	public void exitAsksTheHostToOpenThePortalThenTellsItTheMidletIsDestroyed() throws Exception {
		final String url = AppMidlet.url;
		final Vector messages = new Vector();
		// Each message the emulator's UI would show is captured here, and the portal request
		// arrives as one of them.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(title + " " + text);
			}
		});
		Midlet.start();
		Midlet.press(-6);
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		AppMidlet.openPortalOnExit = true;
		Midlet.press(-3);
		// The confirming fire key is queued on the event thread directly. Midlet.press would also
		// wait for another game frame, which may not come once the MIDlet is destroyed.
		AppMidlet.display.callSerially(new Runnable() {
			public void run() {
				Midlet.phone().keyPressed(-5);
				Midlet.phone().keyReleased(-5);
			}
		});
		Midlet.await("the MIDlet destroyed", new Midlet.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != AppMidlet.midlet;
			}
		});
		Midlet.await("the portal request", new Midlet.Condition() {
			public boolean holds() {
				return !messages.isEmpty();
			}
		});
		assertTrue(messages.elementAt(0).toString().indexOf(url) >= 0);
		// The exit leaves the url field unchanged.
		assertEquals(url, AppMidlet.url);
	}
}
