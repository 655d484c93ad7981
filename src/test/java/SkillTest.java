/*
 * Buys skills from the skill list (hotspot 1): item 2 is refused until item 0 is owned, and the
 * two purchases cost 500 and 2000. upgradeDone is cleared between them because an upgrade uses up
 * the day's upgrade.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SkillTest extends GameTestCase
{

	@Test
	public void aSkillIsBoughtWithGoldAndItsPrerequisiteSkill() throws Exception
	{
		newGame(0);
		upgrade(1, 2);
		shows("\u60a8\u7684\u6761\u4ef6\u4e0d\u8db3\uff01");
		closeMessage();
		upgrade(1, 0);
		shows("\u5347\u7ea7\u6210\u529f\uff01");
		closeMessage();
		set("upgradeDone", Integer.valueOf(0));
		upgrade(1, 2);
		shows("\u5347\u7ea7\u6210\u529f\uff01");
		assertArrayEquals(new int[] {1, 0, 1, 0, 0}, numbers("techUnlocked"));
		assertEquals(20000 - 500 - 2000, number("gold"));
	}

}
