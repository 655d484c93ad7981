import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts HeroMIDlet in MicroEmulator's headless device, waits for the title, and plays it with
 * keys on the canvas. The game's own fields are read (and, where a state takes many days or luck
 * to reach, set) by reflection.
 */
public abstract class GameTestCase
{

	static final int SELECT = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final String NO_MORE_ORDERS = "\u4eca\u5929\u5df2\u4e0d\u80fd\u4e0b\u8fbe\u547d\u4ee4\u4e86\uff0c\u8bf7\u660e\u5929\u518d\u6765\uff01";

	interface Condition
	{
		boolean holds() throws Exception;
	}

	protected HeroCanvas canvas;
	protected MIDlet midlet;
	protected DisplayAccess keys;

	@Before
	public void startMIDlet() throws Exception
	{
		HeroMIDlet.exitRequested = false;
		HeroMIDlet.display = null;
		Headless.main(new String[] {"--appclassloader", "system", "HeroMIDlet"});
		waitFor(() -> HeroMIDlet.display != null && HeroMIDlet.display.getCurrent() instanceof HeroCanvas);
		canvas = (HeroCanvas)HeroMIDlet.display.getCurrent();
		midlet = MIDletBridge.getCurrentMIDlet();
		keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		waitFor(() -> number("screenState") == 1 && number("nextScreenState") == 1);
	}

	@After
	public void endMIDlet() throws Exception
	{
		HeroMIDlet.exitRequested = true;
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && HeroMIDlet.threadStopped);
	}

	void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out on screen " + number("screenState") + ", subState " + number("subState"));
			Thread.sleep(10);
		}
	}

	private Field field(String name) throws Exception
	{
		Field f = HeroCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object value(String name) throws Exception
	{
		return field(name).get(canvas);
	}

	int number(String name) throws Exception
	{
		return ((Number)value(name)).intValue();
	}

	int[] numbers(String name) throws Exception
	{
		return (int[])value(name);
	}

	void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	/**
	 * Waits until the device's event queue has handed on everything sent before.
	 */
	private void queueEmpty() throws Exception
	{
		final boolean[] done = new boolean[1];
		HeroMIDlet.display.callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	/**
	 * Holds the key until the game shows the outcome, then releases it.
	 */
	void hold(int key, Condition outcome) throws Exception
	{
		keys.keyPressed(key);
		queueEmpty();
		waitFor(outcome);
		keys.keyReleased(key);
		queueEmpty();
	}

	/**
	 * A press that the current screen takes once: held until a frame has used it.
	 */
	void press(int key) throws Exception
	{
		hold(key, () -> number("keyAction") == 0);
	}

	/**
	 * Lets the game thread run the given number of frames; true, so that a hold can last them.
	 */
	boolean frames(int count) throws Exception
	{
		for(int i = 0; i < count; i++)
		{
			long start = ((Long)value("frameStart")).longValue();
			waitFor(() -> ((Long)value("frameStart")).longValue() != start);
		}
		return true;
	}

	/**
	 * Holds the key a step at a time until the field reaches the value; the cursors wrap.
	 */
	void cycle(String field, int key, int value) throws Exception
	{
		for(int steps = 0; number(field) != value; steps++)
		{
			if(steps > 8)
				throw new AssertionError(field + " never reached " + value);
			int from = number(field);
			hold(key, () -> number(field) != from);
		}
	}

	/**
	 * Moves a list cursor (main or pause menu, difficulty, army, skill, building or unit list) to
	 * the item and picks it with Select.
	 */
	void choose(int item) throws Exception
	{
		cycle("menuIndex", DOWN, item);
		press(SELECT);
	}

	/**
	 * Waits for a message overlay (screens 21 to 25) that holds the text.
	 */
	@SuppressWarnings("unchecked")
	void shows(String text) throws Exception
	{
		waitFor(() -> number("screenState") >= 24 ? text.equals(value("message")) : number("screenState") >= 21 && String.join("", (Vector<String>)value("messageLines")).contains(text));
	}

	/**
	 * On the map: cycles the hotspots to the one given and opens it with Select.
	 */
	void open(int hotspot) throws Exception
	{
		cycle("mapSelect", DOWN, hotspot);
		press(SELECT);
	}

	/**
	 * Moves a grid cursor: Left and Right change the x field, Up and Down the y field.
	 */
	void moveTo(String xField, String yField, int x, int y) throws Exception
	{
		cycle(xField, RIGHT, x);
		cycle(yField, DOWN, y);
	}

	/**
	 * Army menu item 0 (explore) or 1 (attack), then Select on the grid cell at row, col.
	 */
	void gridOrder(int armyItem, int row, int col) throws Exception
	{
		open(0);
		choose(armyItem);
		waitFor(() -> number("subState") == 4 || number("subState") == 9);
		moveTo("selectedX", "selectedY", row, col);
		press(SELECT);
	}

	/**
	 * Skill list (hotspot 1) or building list (hotspot 2) item, its detail page, Select.
	 */
	void upgrade(int hotspot, int item) throws Exception
	{
		open(hotspot);
		choose(item);
		waitFor(() -> number("subState") == 5 || number("subState") == 6);
		press(SELECT);
	}

	void closeMessage() throws Exception
	{
		press(SELECT);
		waitFor(() -> number("screenState") == 20);
	}

	void openMainMenu() throws Exception
	{
		hold(RIGHT, () -> number("screenState") == 2);
	}

	/**
	 * From the title: any key, main menu item 0, confirm the difficulty row, skip the intro.
	 */
	void newGame(int difficulty) throws Exception
	{
		openMainMenu();
		choose(0);
		choose(difficulty);
		waitFor(() -> number("screenState") == 6);
		press(RIGHT_SOFT);
		waitFor(() -> number("screenState") == 20 && number("subState") == 0);
	}

}
