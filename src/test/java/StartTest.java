import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameTestCase
{

	@Test
	public void anyKeyOnTheTitleOpensTheMainMenuAndTheMusic() throws Exception
	{
		openMainMenu();
		assertEquals(true, value("musicOn"));
		assertEquals(Player.STARTED, ((Player)value("bgmPlayer")).getState());
	}

	@Test
	public void theExitItemEndsTheMIDlet() throws Exception
	{
		openMainMenu();
		choose(5);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && HeroMIDlet.threadStopped);
		assertTrue(HeroMIDlet.exitRequested);
	}

}
