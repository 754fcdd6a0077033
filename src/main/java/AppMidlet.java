import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This is the MIDlet for the game. It exports static methods to request URL
 * opening and exiting the midlet.
 */
public class AppMidlet extends MIDlet
{

	/**
	 * Whether the portal should be opened on exit
	 */
	public static boolean openPortalOnExit = false;
	public static GameCanvas canvas;

	public static AppMidlet midlet;
    
	// The portal url string
	public static String url = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";

	public static Display display;

	public AppMidlet()
	{
		// The static reference is set before anything else so openPortal and exit can reach this
		// instance from any class.
		midlet = this;
		canvas = new GameCanvas();
		display = Display.getDisplay(this);
		
	}

	public void startApp()
	{
		display.setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/** *****************portal link*********************** */
	public static void openPortal()
	{
		try
		{
			midlet.platformRequest(url);
		}
		catch (Exception e)
		{
		}
	}

	/** ******************opens the portal if requested, then exits*************************** */
	public static void exit()
	{
		// The portal request is made before notifyDestroyed, since the midlet cannot issue
		// platform requests once it has told the system it is destroyed.
		if (openPortalOnExit)
		{
			openPortal();
		}
		midlet.notifyDestroyed();

		midlet.destroyApp(true);
	}
}
