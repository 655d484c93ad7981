/*
 * Ends the day with the left soft key and its confirmation, then checks the report screen (state
 * 22) and the counters it rolls over. The flags set beforehand show that ending a day clears both
 * the order and the upgrade used that day.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndTurnTest extends GameTestCase
{

	void endDay() throws Exception
	{
		press(LEFT_SOFT);
		shows("\u662f\u5426\u7ed3\u675f\u56de\u5408\uff1f");
		press(SELECT);
		waitFor(() -> number("screenState") == 22);
	}

	@Test
	public void endingTheDayAddsTheIncomeAndReports() throws Exception
	{
		newGame(0);
		set("actionTaken", Integer.valueOf(1));
		set("upgradeDone", Integer.valueOf(1));
		endDay();
		shows("\u5f53\u5929\u589e\u52a0 1000 G");
		assertEquals(2, number("day"));
		assertEquals(21000, number("gold"));
		assertEquals(0, number("actionTaken"));
		assertEquals(0, number("upgradeDone"));
		press(SELECT);
		waitFor(() -> number("screenState") == 20);
	}

	@Test
	public void recruitsGrowEverySeventhDayAndTheMonthRollsAfterDay28() throws Exception
	{
		newGame(0);
		set("buildingLevels", new int[] {1, 2, 0, 0, 1});
		set("day", Integer.valueOf(6));
		set("gold", Integer.valueOf(99500));
		endDay();
		// With building levels 1, 2, 0, 0, 1, day 7 adds 10, 16, 0, 0, 1 to the empty stockpile.
		// Gold of 99500 plus 1000 income stops at 99999.
		assertArrayEquals(new int[] {10, 16, 0, 0, 1}, numbers("stockpile"));
		assertEquals(99999, number("gold"));
		press(SELECT);
		set("day", Integer.valueOf(27));
		endDay();
		assertEquals(28, number("day"));
		assertArrayEquals(new int[] {20, 32, 0, 0, 2}, numbers("stockpile"));
		press(SELECT);
		endDay();
		assertEquals(1, number("day"));
		assertEquals(2, number("month"));
		assertArrayEquals(new int[] {20, 32, 0, 0, 2}, numbers("stockpile"));
	}

}
