/*
 * Hides the canvas behind a Form and then shows it again. Hiding stops the game thread and
 * releases the music player, and showing restarts both, keeps the map screen and cursor, and still
 * takes keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class SuspendTest extends GameTestCase
{

	@Test
	public void hidingTheCanvasStopsPlayAndShowingItResumes() throws Exception
	{
		newGame(0);
		hold(DOWN, () -> number("mapSelect") == 2);
		HeroMIDlet.display.setCurrent(new Form("call"));
		waitFor(() -> HeroMIDlet.threadStopped && value("bgmPlayer") == null);
		HeroMIDlet.display.setCurrent(canvas);
		waitFor(() -> !HeroMIDlet.threadStopped && value("bgmPlayer") != null);
		assertEquals(Player.STARTED, ((Player)value("bgmPlayer")).getState());
		frames(2);
		assertEquals(20, number("screenState"));
		assertEquals(2, number("mapSelect"));
		press(RIGHT_SOFT);
		assertEquals(10, number("screenState"));
	}

}
