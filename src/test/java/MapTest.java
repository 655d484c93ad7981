/*
 * Moves between the three map hotspots with Down, Right and Left, with statusText following the
 * cursor. Hotspots 0, 1 and 2 then open sub-states 1, 3 and 2, and the right soft key closes each
 * one.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest extends GameTestCase
{

	@Test
	public void theHotspotsCycleNameTheirPlaceAndOpenTheirMenus() throws Exception
	{
		newGame(0);
		waitFor(() -> "\u9B54\u6CD5\u5854".equals(value("statusText")));
		hold(DOWN, () -> number("mapSelect") == 2);
		waitFor(() -> "\u5185\u653F\u5385".equals(value("statusText")));
		hold(RIGHT, () -> number("mapSelect") == 0);
		waitFor(() -> "\u6751\u5BE8".equals(value("statusText")));
		hold(LEFT, () -> number("mapSelect") == 2);
		press(SELECT);
		assertEquals(2, number("subState"));
		press(RIGHT_SOFT);
		open(1);
		assertEquals(3, number("subState"));
		press(RIGHT_SOFT);
		open(0);
		assertEquals(1, number("subState"));
	}

}
