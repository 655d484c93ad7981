/*
 * Drives the building list (map hotspot 2) through the upgrade helper and checks the level, gold
 * and income fields by reflection after each order. The first test shows that a successful upgrade
 * also uses up the day's upgrade. The second sets levels, unlocked skills and gold directly to
 * reach each refusal, clearing upgradeDone between orders so that only the condition under test
 * can refuse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuildingTest extends GameTestCase
{

	static final String DONE = "\u5347\u7ea7\u6210\u529f\uff01";
	static final String NOT_MET = "\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01";

	@Test
	public void anUpgradePaysGoldRecomputesIncomeAndUsesTheDaysUpgrade() throws Exception
	{
		newGame(0);
		upgrade(2, 2);
		shows(DONE);
		assertEquals(1, numbers("cityLevels")[2]);
		// Difficulty 0 starts with 20000 gold, so the tavern took 500. Income rising from 1000 to
		// 1100 is the 100 that the tavern adds.
		assertEquals(19500, number("gold"));
		assertEquals(1100, number("income"));
		closeMessage();
		open(1);
		shows(NO_MORE_ORDERS);
	}

	@Test
	public void anUpgradeNeedsItsGoldAndItsPrerequisites() throws Exception
	{
		newGame(0);
		// The hall's level 2 needs the tavern.
		upgrade(2, 0);
		shows(NOT_MET);
		closeMessage();
		assertArrayEquals(new int[] {1, 1, 0}, numbers("cityLevels"));
		// Level 2 of the first advanced building needs skill 0.
		set("buildingLevels", new int[] {1, 0, 0, 0, 0});
		upgrade(2, 3);
		shows(NOT_MET);
		closeMessage();
		set("techUnlocked", new int[] {1, 0, 0, 0, 0});
		upgrade(2, 3);
		shows(DONE);
		closeMessage();
		assertEquals(2, numbers("buildingLevels")[0]);
		assertEquals(19000, number("gold"));
		// The tavern costs 500.
		set("upgradeDone", Integer.valueOf(0));
		set("gold", Integer.valueOf(499));
		upgrade(2, 2);
		shows(NOT_MET);
		assertEquals(0, numbers("cityLevels")[2]);
		assertEquals(499, number("gold"));
	}

}
