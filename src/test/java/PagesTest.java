/*
 * Each test walks menus by state number: 2 is the main menu, 3 and 4 the two pages, 10 the pause
 * menu and 20 the map. A page's right soft key must return to whichever of 2 or 10 opened it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Help and customer-service pages, and the pause menu they return to while a game is on.
 */
public class PagesTest extends GameTestCase
{

	@Test
	public void helpScrollsAndTheRightSoftKeyReturnsToTheMenuItCameFrom() throws Exception
	{
		openMainMenu();
		choose(3);
		waitFor(() -> number("screenState") == 3);
		hold(DOWN, () -> number("scrollOffset") > 0);
		int scrolled = number("scrollOffset");
		hold(UP, () -> number("scrollOffset") < scrolled);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 2);
		choose(0);
		choose(0);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 20);
		press(RIGHT_SOFT);
		choose(5);
		waitFor(() -> number("screenState") == 4);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 10);
	}

	@Test
	public void thePauseMenuReturnsToTheMapOrEndsTheGame() throws Exception
	{
		newGame(0);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 10);
		choose(0);
		waitFor(() -> number("screenState") == 20 && number("subState") == 0);
		press(RIGHT_SOFT);
		choose(6);
		waitFor(() -> number("screenState") == 2);
		choose(3);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 2);
	}

	@Test
	public void anIntroThatEndsByItselfLeavesAGameToPause() throws Exception
	{
		openMainMenu();
		choose(0);
		choose(0);
		waitFor(() -> number("screenState") == 6);
		set("scrollOffset", Integer.valueOf(((java.util.Vector)value("messageLines")).size() * (number("lineHeight") + 1) + 40));
		waitFor(() -> number("screenState") == 20);
		press(RIGHT_SOFT);
		choose(4);
		waitFor(() -> number("screenState") == 3);
		press(RIGHT_SOFT);
		// Waiting for any other state first makes a wrong return fail on the assertion instead of
		// timing out.
		waitFor(() -> number("screenState") != 3);
		assertEquals(10, number("screenState"));
	}

}
