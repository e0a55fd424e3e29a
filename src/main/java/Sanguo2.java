/*
 * MIDlet entry point: the constructor stores itself in mid and shows a new GameCanvas; pause
 * forwards to hideNotify, and destroy stops the canvas loop, clears a setting, releases images and
 * stops music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sanguo2 extends MIDlet
{
	private GameCanvas gameCanvas = null;
	public static Sanguo2 mid;

	public Sanguo2()
	{
		mid = this;
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
		gameCanvas.hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		gameCanvas.running = false;
		gameCanvas.settings[3] = 0;
		System.gc();
		this.notifyDestroyed();
		gameCanvas.releaseMenuImages();
		if (gameCanvas.music != null)
		{
			gameCanvas.music.stop();
		}
		gameCanvas = null;
	}

}
