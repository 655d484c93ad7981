/*
 * Saves from pause item 1 and loads from pause item 2, or from main menu item 1, reading the
 * record straight from the emulator's record store. Every field set by reflection before saving is
 * asserted after a fresh difficulty 2 game is loaded over, so a field left out of the save or the
 * load shows as a mismatch. A replaced record store manager that reports no free space drives the
 * failure message.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class SaveLoadTest extends GameTestCase
{

	static final String SAVED = "\u4fdd\u5b58\u6210\u529f";

	@Test
	public void theSaveItemWritesRecordOneOfGame2() throws Exception
	{
		newGame(1);
		press(RIGHT_SOFT);
		choose(1);
		shows(SAVED);
		RecordStore store = RecordStore.openRecordStore("game2", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// A new game's record is 200 bytes long.
		assertEquals(200, record.length);
		// 10000 gold, low byte first.
		assertArrayEquals(new byte[] {0x10, 0x27, 0, 0}, java.util.Arrays.copyOf(record, 4));
		waitFor(() -> number("screenState") == 10);
		// A full record store: the save fails and the player is told so.
		((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
		{
			public int getSizeAvailable(RecordStoreImpl recordStore)
			{
				return 0;
			}
		});
		// Select on the pause menu, still on the save item, tries the save again against the full
		// store.
		press(SELECT);
		shows("\u4fdd\u5b58\u5931\u8d25");
	}

	@Test
	public void loadingWithNoSaveSaysSo() throws Exception
	{
		openMainMenu();
		choose(1);
		shows("\u6ca1\u6709\u8fdb\u5ea6");
		waitFor(() -> number("screenState") == 2);
	}

	@Test
	public void aSavedGameLoadsBackWhole() throws Exception
	{
		newGame(0);
		int[][] grid = new int[6][6];
		grid[0][1] = -1;
		grid[2][3] = 2;
		grid[5][5] = 20;
		grid[4][0] = 1;
		int[][] battle = new int[5][5];
		// Nonzero and negative cells in both grids show that each value survives the round trip,
		// not only zeros.
		battle[1][2] = 9;
		battle[3][4] = -1;
		set("gold", Integer.valueOf(54321));
		set("soldierCounts", new int[] {300, 1, 2, 3, 4});
		set("stockpile", new int[] {5, 6, 7, 8, 9});
		set("cityLevels", new int[] {3, 2, 1});
		set("buildingLevels", new int[] {2, 1, 1, 0, 0});
		set("techUnlocked", new int[] {1, 0, 1, 0, 0});
		set("terrainGrid", grid);
		set("battleMap", battle);
		set("month", Integer.valueOf(3));
		set("day", Integer.valueOf(17));
		set("actionTaken", Integer.valueOf(1));
		set("upgradeDone", Integer.valueOf(1));
		press(RIGHT_SOFT);
		choose(1);
		shows(SAVED);
		press(SELECT);
		choose(6);
		// The new game resets gold and the rest to difficulty 2 values, so only a real load can
		// bring the saved values back.
		newGame(2);
		press(RIGHT_SOFT);
		choose(2);
		// Loading goes straight to the map screen, state 20.
		waitFor(() -> number("screenState") == 20);
		assertEquals(54321, number("gold"));
		assertArrayEquals(new int[] {300, 1, 2, 3, 4}, numbers("soldierCounts"));
		assertArrayEquals(new int[] {5, 6, 7, 8, 9}, numbers("stockpile"));
		assertArrayEquals(new int[] {3, 2, 1}, numbers("cityLevels"));
		assertArrayEquals(new int[] {2, 1, 1, 0, 0}, numbers("buildingLevels"));
		assertArrayEquals(new int[] {1, 0, 1, 0, 0}, numbers("techUnlocked"));
		assertArrayEquals(grid, (int[][])value("terrainGrid"));
		assertArrayEquals(battle, (int[][])value("battleMap"));
		assertEquals(3, number("month"));
		assertEquals(17, number("day"));
		assertEquals(1, number("actionTaken"));
		assertEquals(1, number("upgradeDone"));
		// Income is not saved but recomputed: 4000 from the hall at level 3, 100 from the tavern.
		assertEquals(4100, number("income"));
	}

}
