/*
 * Starts games through the main menu, the difficulty screen (state 5) and the intro (state 6). It
 * checks the starting gold, date and army, and the grid's hidden bases, which are cells of -1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameTestCase
{

	@Test
	public void aNewGameStartsOnDayOneWithTheStartingArmyAndThreeHiddenBases() throws Exception
	{
		openMainMenu();
		choose(0);
		waitFor(() -> number("screenState") == 5);
		choose(1);
		waitFor(() -> number("screenState") == 6);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 20 && number("subState") == 0);
		assertEquals(10000, number("gold"));
		assertEquals(1, number("day"));
		assertEquals(1, number("month"));
		assertArrayEquals(new int[] {2, 2, 0, 0, 0}, numbers("soldierCounts"));
		int bases = 0;
		for(int[] column : (int[][])value("terrainGrid"))
			for(int cell : column)
				bases += cell == -1 ? 1 : 0;
		assertEquals(3, bases);
	}

	@Test
	public void theConfirmedRowSetsTheDifficulty() throws Exception
	{
		// Difficulty 2 starts with 7000 gold. The second game, begun from pause item 6 and
		// confirmed on row 0, gets 20000, so the row that Select confirms sets the difficulty.
		newGame(2);
		assertEquals(7000, number("gold"));
		press(RIGHT_SOFT);
		choose(6);
		waitFor(() -> number("screenState") == 2);
		choose(0);
		waitFor(() -> number("screenState") == 5);
		press(SELECT);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 20);
		assertEquals(20000, number("gold"));
	}

	@Test
	public void downSpeedsTheIntroToTheMap() throws Exception
	{
		openMainMenu();
		choose(0);
		choose(0);
		waitFor(() -> number("screenState") == 6);
		hold(DOWN, () -> number("screenState") == 20);
		assertEquals(true, value("gameLoaded"));
	}

}
