/*
 * Toggles the music with main menu item 2 and pause item 3, checking musicOn and bgmPlayer.
 * Turning the music off leaves bgmPlayer null, and turning it back on leaves a started player.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest extends GameTestCase
{

	boolean playing() throws Exception
	{
		Player player = (Player)value("bgmPlayer");
		return player != null && player.getState() == Player.STARTED;
	}

	@Test
	public void theSoundItemsOfBothMenusToggleTheMusic() throws Exception
	{
		openMainMenu();
		waitFor(() -> playing());
		choose(2);
		waitFor(() -> value("bgmPlayer") == null);
		assertEquals(false, value("musicOn"));
		press(SELECT);
		waitFor(() -> playing());
		assertEquals(true, value("musicOn"));
		choose(0);
		choose(0);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 20);
		press(RIGHT_SOFT);
		choose(3);
		waitFor(() -> value("bgmPlayer") == null);
		assertEquals(false, value("musicOn"));
	}

}
