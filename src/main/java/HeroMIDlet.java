import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HeroMIDlet extends MIDlet implements Runnable
{

	static Display display;
	/**
	 * true while no game thread runs; HeroCanvas sets and reads it.
	 */
	static boolean threadStopped;
	/**
	 * Set by HeroCanvas.exitGame; run then ends the MIDlet.
	 */
	static boolean exitRequested;
	private HeroCanvas canvas;

	/**
	 * The first start creates the canvas, which makes itself current; later starts show it again.
	 */
	protected void startApp()
	{
		if(canvas == null)
		{
			display = Display.getDisplay(this);
			canvas = new HeroCanvas(this);
			(new Thread(this)).start();
		} else
		{
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Waits for the exit signal from the canvas, then ends the MIDlet.
	 */
	public void run()
	{
		while(!exitRequested)
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e) { }
		}
		notifyDestroyed();
	}

}
