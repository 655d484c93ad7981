/*
 * Checks that a key on the title only opens the main menu and starts the music. It also checks
 * that main menu item 5 sets HeroMIDlet.exitRequested, which that class's polling thread answers
 * by ending the MIDlet, while threadStopped shows the game thread has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestCase
{

	@Test
	public void anyKeyOnTheTitleOnlyOpensTheMainMenuAndTheMusic() throws Exception
	{
		press(SELECT);
		waitFor(() -> number("screenState") == 2);
		frames(3);
		assertEquals(2, number("screenState"));
		assertEquals(true, value("musicOn"));
		assertEquals(Player.STARTED, ((Player)value("bgmPlayer")).getState());
	}

	@Test
	public void theExitItemEndsTheMIDlet() throws Exception
	{
		openMainMenu();
		cycle("menuIndex", DOWN, 5);
		// The MIDlet may end before the device's queue serves anything more, so no queue wait.
		keys.keyPressed(SELECT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && HeroMIDlet.threadStopped);
		keys.keyReleased(SELECT);
		assertTrue(HeroMIDlet.exitRequested);
	}

}
