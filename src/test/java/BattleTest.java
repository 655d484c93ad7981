import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleTest extends GameTestCase
{

	/**
	 * A new game whose grid holds a found base at 3, 2 (and the cells given as attacked), and
	 * whose army is the soldiers given.
	 */
	int[][] prepare(int[] soldiers, int attacked) throws Exception
	{
		newGame(0);
		int[][] grid = new int[6][6];
		grid[3][2] = 2;
		for(int i = 0; i < attacked; i++)
			grid[i][5] = 20;
		set("terrainGrid", grid);
		set("soldierCounts", soldiers);
		return grid;
	}

	/**
	 * Moves the battle cursor onto the enemy of the type given and fires.
	 */
	void fireAt(int enemyType) throws Exception
	{
		waitFor(() -> number("screenState") == 20 && number("subState") == 23);
		int[][] map = (int[][])value("battleMap");
		for(int row = 0; row < 5; row++)
			for(int col = 0; col < 5; col++)
				if(map[row][col] == enemyType + 5)
					moveTo("cursorX", "cursorY", row, col);
		hold(SELECT, () -> number("subState") != 23);
	}

	/**
	 * Shoots the enemy's stacks, strongest first, until the battle is won.
	 */
	void win() throws Exception
	{
		for(int type = 2; type >= 0; type--)
			fireAt(type);
		waitFor(() -> number("subState") == 41);
	}

	@Test
	public void aWonBattleMarksTheBaseAndReturnsToTheMap() throws Exception
	{
		int[][] grid = prepare(new int[] {0, 0, 50, 0, 0}, 0);
		gridOrder(1, 3, 2);
		win();
		assertEquals(20, grid[3][2]);
		waitFor(() -> number("screenState") == 20 && number("subState") == 0);
	}

	@Test
	public void winningAtTheThirdBaseWinsTheGame() throws Exception
	{
		prepare(new int[] {0, 0, 50, 0, 0}, 2);
		gridOrder(1, 3, 2);
		win();
		waitFor(() -> number("screenState") == 2);
		assertEquals(false, value("gameLoaded"));
	}

	@Test
	public void aLostBattleEndsTheGame() throws Exception
	{
		// The enemy's mage opens with 13 damage, more than one soldier's 10 hit points.
		prepare(new int[] {1, 0, 0, 0, 0}, 0);
		gridOrder(1, 3, 2);
		waitFor(() -> number("subState") == 40);
		waitFor(() -> number("screenState") == 2);
		assertEquals(false, value("gameLoaded"));
	}

	@Test
	public void lossesComeFromThisBattlesDamageOverHitPoints() throws Exception
	{
		prepare(new int[] {0, 0, 2, 0, 0}, 0);
		// Damage left over from an earlier battle.
		set("enemyDamageTaken", new int[] {0, 500, 0, 0, 0});
		set("soldierDamage", new int[] {0, 0, 500, 0, 0});
		gridOrder(1, 3, 2);
		waitFor(() -> number("subState") == 23);
		int stack = numbers("enemyCounts")[1];
		// Two mages hit for 20 a turn; type 1 has 25 hit points.
		fireAt(1);
		waitFor(() -> numbers("enemyDamageTaken")[1] == 20);
		assertEquals(stack, numbers("enemyCounts")[1]);
		fireAt(1);
		waitFor(() -> numbers("enemyDamageTaken")[1] == 40);
		assertEquals(stack - 1, numbers("enemyCounts")[1]);
		// The enemy mage's 13 damage a turn, over 60 hit points, took no mage.
		assertEquals(2, numbers("soldierCounts")[2]);
	}

	@Test
	public void aSoldierMovesOnlyWithinItsRange() throws Exception
	{
		prepare(new int[] {5, 0, 0, 0, 0}, 0);
		gridOrder(1, 3, 2);
		// The enemy's mage opens: 13 damage over 10 hit points takes one soldier.
		waitFor(() -> number("subState") == 21);
		assertEquals(4, numbers("soldierCounts")[0]);
		moveTo("cursorX", "cursorY", 2, 0);
		hold(SELECT, () -> frames(2));
		assertEquals(21, number("subState"));
		hold(LEFT, () -> number("cursorX") == 1);
		hold(SELECT, () -> number("subState") == 22);
		waitFor(() -> ((int[][])value("battleMap"))[1][0] == 0);
		assertEquals(-1, ((int[][])value("battleMap"))[0][0]);
	}

	@Test
	public void theGridAndTheBattleSayWhyNothingHappens() throws Exception
	{
		int[][] grid = prepare(new int[5], 0);
		grid[1][0] = 1;
		grid[2][0] = 20;
		gridOrder(1, 0, 0);
		shows("\u6b64\u5904\u8fd8\u6ca1\u6709\u88ab\u63a2\u7d22\uff01");
		press(SELECT);
		moveTo("selectedX", "selectedY", 1, 0);
		press(SELECT);
		shows("\u6b64\u5904\u6ca1\u6709\u53d1\u73b0\u654c\u4eba\uff01");
		press(SELECT);
		moveTo("selectedX", "selectedY", 2, 0);
		press(SELECT);
		shows("\u6b64\u5904\u5df2\u7ecf\u653b\u6253\u5b8c\u6bd5\uff01");
		press(SELECT);
		moveTo("selectedX", "selectedY", 3, 2);
		press(SELECT);
		shows("\u65e0\u5175\u653b\u6253\uff01");
		press(SELECT);
		waitFor(() -> number("screenState") == 20 && number("subState") == 0);
		set("soldierCounts", new int[] {0, 0, 50, 0, 0});
		gridOrder(1, 3, 2);
		waitFor(() -> number("subState") == 23);
		moveTo("cursorX", "cursorY", 2, 2);
		hold(SELECT, () -> number("screenState") == 24);
		shows("\u6ca1\u6709\u654c\u4eba");
		waitFor(() -> number("screenState") == 20 && number("subState") == 23);
	}

}
