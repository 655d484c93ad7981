/*
 * Opens the recruit page through army item 2. It checks the refusal while no unit building is
 * built, then the batch (stepCount) that Right and Left change, limited by gold and by waiting
 * recruits. Gold is taken as the batch grows and handed back as it shrinks or is cancelled with
 * the right soft key. Select moves the batch from the stockpile to the army and uses the day's
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecruitTest extends GameTestCase
{

	void openRecruitPage() throws Exception
	{
		open(0);
		choose(2);
		waitFor(() -> number("subState") == 7);
		press(SELECT);
	}

	@Test
	public void aBuiltUnitIsRecruitedAndAnUnbuiltOneIsRefused() throws Exception
	{
		newGame(0);
		openRecruitPage();
		shows("\u7ea7\u522b\u4e0d\u591f\uff0c\u8bf7\u5148\u5347\u7ea7\uff01");
		closeMessage();
		set("buildingLevels", new int[] {1, 0, 0, 0, 0});
		set("stockpile", new int[] {10, 0, 0, 0, 0});
		openRecruitPage();
		waitFor(() -> number("subState") == 8);
		hold(RIGHT, () -> number("stepCount") == 3);
		// A batch of 3 costs 30, 10 each at level 1: 20000 - 30 = 19970.
		assertEquals(19970, number("gold"));
		press(SELECT);
		assertEquals(0, number("subState"));
		assertArrayEquals(new int[] {5, 2, 0, 0, 0}, numbers("soldierCounts"));
		assertArrayEquals(new int[] {7, 0, 0, 0, 0}, numbers("stockpile"));
		assertEquals(1, number("actionTaken"));
	}

	@Test
	public void theBatchStaysWithinGoldAndWaitingRecruits() throws Exception
	{
		newGame(0);
		// Level 2 recruits of type 1 cost 22 each.
		set("buildingLevels", new int[] {0, 2, 0, 0, 0});
		set("stockpile", new int[] {0, 3, 0, 0, 0});
		open(0);
		choose(2);
		choose(1);
		waitFor(() -> number("subState") == 8);
		// Holding 3 more frames after reaching 3 shows that the batch stops at the 3 waiting
		// recruits.
		hold(RIGHT, () -> number("stepCount") == 3 && frames(3));
		assertEquals(3, number("stepCount"));
		assertEquals(20000 - 66, number("gold"));
		hold(LEFT, () -> number("stepCount") == 0);
		assertEquals(20000, number("gold"));
		set("gold", Integer.valueOf(50));
		// 50 gold buys 2 at 22 each (44), leaving 6; a third would need 66.
		hold(RIGHT, () -> number("stepCount") == 2 && frames(3));
		assertEquals(2, number("stepCount"));
		assertEquals(6, number("gold"));
		int[] army = numbers("soldierCounts").clone();
		press(RIGHT_SOFT);
		assertEquals(7, number("subState"));
		assertEquals(50, number("gold"));
		assertArrayEquals(army, numbers("soldierCounts"));
		assertArrayEquals(new int[] {0, 3, 0, 0, 0}, numbers("stockpile"));
	}

}
