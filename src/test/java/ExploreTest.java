/*
 * Sends the army to explore grid cells (army item 0) and checks what each cell value turns into: 0
 * becomes 1 with a random event, -1 becomes 2 as a found base, and 1 is refused. Fixed Random
 * seeds set on the canvas make the event and the field army the same on every run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class ExploreTest extends GameTestCase
{

	@Test
	public void anUnexploredCellGivesAnEventAndUsesTheDaysOrder() throws Exception
	{
		newGame(0);
		int[][] grid = new int[6][6];
		set("terrainGrid", grid);
		// The first roll of this seed is event 0, a gold mine worth 2000.
		set("random", new Random(10));
		gridOrder(0, 0, 0);
		shows("2000G");
		assertEquals(22000, number("gold"));
		assertEquals(1, grid[0][0]);
		closeMessage();
		open(0);
		shows(NO_MORE_ORDERS);
	}

	@Test
	public void aHiddenBaseIsFoundAndAnExploredCellSaysSo() throws Exception
	{
		newGame(0);
		int[][] grid = new int[6][6];
		grid[1][2] = -1;
		grid[3][0] = 1;
		set("terrainGrid", grid);
		gridOrder(0, 3, 0);
		shows("\u6b64\u5730\u5df2\u88ab\u63a2\u7d22\u8fc7\u4e86\uff01");
		closeMessage();
		// Sub-state 4 is the grid picker, so after the refusal another cell can be chosen at once.
		assertEquals(4, number("subState"));
		moveTo("selectedX", "selectedY", 1, 2);
		press(SELECT);
		shows("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01");
		assertEquals(2, grid[1][2]);
	}

	/**
	 * Explores a fresh grid with an army of the size given; the seed rolls the same field army
	 * each time.
	 */
	void meetFieldArmy(int soldiers) throws Exception
	{
		set("soldierCounts", new int[] {soldiers, 0, 0, 0, 0});
		set("terrainGrid", new int[6][6]);
		set("random", new Random(1));
		set("actionTaken", Integer.valueOf(0));
		gridOrder(0, 0, 0);
	}

	@Test
	public void aFieldArmyJoinsFleesOrChallengesByArmySize() throws Exception
	{
		newGame(0);
		meetFieldArmy(1000);
		shows("\u52a0\u5165\u4e86\u6211\u519b");
		// The array is cloned so that it keeps this roll after the later explorations.
		int[] army = numbers("enemyCounts").clone();
		int total = army[0] + army[1] + army[2] + army[3];
		assertArrayEquals(new int[] {1000 + army[0], army[1], army[2], army[3], 0}, numbers("soldierCounts"));
		closeMessage();
		// Twice the field army's total makes it flee and one less makes it challenge, so the line
		// is exactly twice its size.
		meetFieldArmy(total * 2);
		shows("\u9003\u8dd1\u4e86");
		assertEquals(total * 2, numbers("soldierCounts")[0]);
		closeMessage();
		meetFieldArmy(total * 2 - 1);
		shows("\u53d1\u8d77\u6765\u6311\u6218");
		press(SELECT);
		waitFor(() -> number("subState") > 20);
		assertArrayEquals(army, numbers("initialEnemies"));
	}

}
