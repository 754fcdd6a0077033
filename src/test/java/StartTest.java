/*
 * Walks the game from startup through the sound prompt and intro to the main menu, checking that
 * the left soft key turns sound on and starts the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void leftSoftLeadsFromTheSoundPromptThroughTheIntroToTheMainMenu() throws Exception {
		Midlet.start();
		assertEquals(GameCanvas.SOUND_PROMPT, GameCanvas.state);
		// -6 is the left soft key code that a full-screen canvas passes to keyPressed.
		Midlet.press(-6);
		assertTrue(GameCanvas.soundOn);
		assertEquals(Player.STARTED, AppMidlet.canvas.music.player.getState());
		Midlet.awaitState(GameCanvas.GAME_INTRO);
		Midlet.awaitState(GameCanvas.GAME_MAIN_MENU);
		assertEquals(0, AppMidlet.canvas.mainMenu.getSelectedIndex());
	}
}
