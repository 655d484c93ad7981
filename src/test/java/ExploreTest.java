import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class ExploreTest extends GameTestCase
{

	static final String NO_MORE_ORDERS = "\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01";

	/**
	 * Army menu item 0, then Select on the grid cell at row, col.
	 */
	void explore(int row, int col) throws Exception
	{
		open(0);
		choose(0);
		waitFor(() -> number("subState") == 4);
		moveTo("selectedRow", "selectedCol", row, col);
		press(SELECT);
	}

	void closeMessage() throws Exception
	{
		press(SELECT);
		waitFor(() -> number("screenState") == 20);
	}

	@Test
	public void anUnexploredCellGivesAnEventAndUsesTheDaysOrder() throws Exception
	{
		newGame(0);
		int[][] grid = new int[6][6];
		set("terrainGrid", grid);
		// The first roll of this seed is event 0, a gold mine worth 2000.
		set("random", new Random(10));
		explore(0, 0);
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
		explore(3, 0);
		shows("\u6b64\u5730\u5df2\u88ab\u63a2\u7d22\u8fc7\u4e86\uff01");
		closeMessage();
		assertEquals(4, number("subState"));
		moveTo("selectedRow", "selectedCol", 1, 2);
		press(SELECT);
		shows("\u53d1\u73b0\u654c\u4eba\u57fa\u5730\uff01");
		assertEquals(2, grid[1][2]);
	}

	@Test
	public void aFieldArmyJoinsFleesOrChallengesByArmySize() throws Exception
	{
		newGame(0);
		// Each explore below rolls the same field army from this seed.
		set("soldierCounts", new int[] {1000, 0, 0, 0, 0});
		set("terrainGrid", new int[6][6]);
		set("random", new Random(1));
		explore(0, 0);
		shows("\u52a0\u5165\u4e86\u6211\u519b");
		int[] army = numbers("enemyCounts").clone();
		int total = army[0] + army[1] + army[2] + army[3];
		assertArrayEquals(new int[] {1000 + army[0], army[1], army[2], army[3], 0}, numbers("soldierCounts"));
		closeMessage();

		set("soldierCounts", new int[] {total * 2, 0, 0, 0, 0});
		set("terrainGrid", new int[6][6]);
		set("random", new Random(1));
		set("actionTaken", Integer.valueOf(0));
		explore(0, 0);
		shows("\u9003\u8dd1\u4e86");
		assertEquals(total * 2, numbers("soldierCounts")[0]);
		closeMessage();

		set("soldierCounts", new int[] {total * 2 - 1, 0, 0, 0, 0});
		set("terrainGrid", new int[6][6]);
		set("random", new Random(1));
		set("actionTaken", Integer.valueOf(0));
		explore(0, 0);
		shows("\u53d1\u8d77\u6765\u6311\u6218");
		press(SELECT);
		waitFor(() -> number("subState") > 20);
		assertArrayEquals(army, numbers("initialEnemies"));
	}

}
