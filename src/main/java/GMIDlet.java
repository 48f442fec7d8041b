/*
 * Runs the game's MIDlet lifecycle. The constructor creates the canvas and starts a thread whose
 * loop repaints the canvas and paces frames to frameInterval milliseconds, until destroyApp clears
 * gameThread. Static fields expose the frame count and frame start times to other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable
{
    static Runtime      runtime = Runtime.getRuntime();
    static int          frameCount;
    static short        frameInterval = 60;
    static GMIDlet      instance;
    MainCanvas          gameCanvas;
    Thread              gameThread;
    long                frameTime;                      //上一帧到本帧经过的毫秒数
	long				lastTime;
	long				nowTime;
    static long         frameStartTime;
    static long         prevFrameStartTime;             //上一帧记录的时间

	public GMIDlet()
	{
        MenuScreen.recordEvent( "begin" );
		instance    = this;
		gameCanvas  = new MainCanvas();
		gameThread  = new Thread( this );
        gameThread.start();
        MenuScreen.logStatsSnapshot();
	}

    public void openPurchaseUrl()
    {
        try { platformRequest( gameCanvas.cache.payHelper.getPurchaseUrl() ); } catch ( Exception e ) { e.printStackTrace(); }
    }

    public void openTjUrl( int i )
    {
        // For i = 0 this reads the application property Tj1Url and hands its value to the
        // platform.
        try { platformRequest( getAppProperty( "Tj" + ( i + 1 ) + "Url" ) ); } catch ( Exception e ) { e.printStackTrace(); }
    }

	public void startApp()
	{
        Display.getDisplay( this ).setCurrent( gameCanvas );
	}

	public void pauseApp() {}
	
	/**
	 * Clearing gameThread is what makes run leave its loop after the current frame.
	 */
	public void destroyApp( boolean unconditional ) { gameThread = null; }
	
    public static void exitApp()
	{
		instance.destroyApp( true );
		instance.notifyDestroyed();
		instance = null;
	}

	public void run()
	{
        while ( gameThread != null )
        {
			try
			{
				frameCount++;
                gameCanvas.repaint();
				
					nowTime = System.currentTimeMillis();
					
					// lastTime starts at 0, so the first frame sees a very large gap and never
					// sleeps.
					frameTime = nowTime - lastTime;
					
					lastTime = nowTime;
					 if ( frameTime < frameInterval )
					 {	
						Thread.sleep( frameInterval - frameTime );
						// Moves lastTime to the expected wake time: a 20 ms frame with a 60 ms
						// interval sleeps 40 ms, and lastTime becomes now + 40.
						lastTime += frameInterval - frameTime ;
					 }

					prevFrameStartTime = frameStartTime;
					frameStartTime = lastTime;
					
            }
            catch ( Exception e ) {  }
        }
    }
}
