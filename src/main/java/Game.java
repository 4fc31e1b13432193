/*
 * MIDlet entry point that owns the game loop and forwards Bluetooth events. startApp builds the
 * GameCanvas once and starts a loop in which run reschedules itself through display.callSerially;
 * each frame updates and ticks the canvas, pads to frameInterval and repaints. The static started
 * and paused flags stop or idle that loop, and handleEvent passes the handler calls from the
 * Bluetooth classes to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game
    extends MIDlet implements Runnable, EventHandler
{
    static boolean started = false;
    static boolean paused = false;
    static long lastFrameTime = 0L;
    /**
     * Target frame length in milliseconds.
     */
    static long frameInterval = 100L;
    static Game instance;
    static Display display;

    public Game()
    {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        GameCanvas.shutdown();
        GameCanvas.cleanup();
        // Clearing started makes the next run return without rescheduling, which ends the loop.
        started = false;
        GameCanvas.instance = null;
        notifyDestroyed();
    }

    protected void pauseApp()
    {
        if(!paused)
        {
            paused = true;
            GameCanvas.pause();
        }
    }

    protected void startApp() throws MIDletStateChangeException
    {
        display = Display.getDisplay(this);
        if(null == GameCanvas.instance)
        {
            new GameCanvas();
            GameCanvas.init();
        }
        GameCanvas.active = true;
        display.setCurrent(GameCanvas.instance);
        // started keeps a second startApp call from opening a second callSerially chain.
        if(!started)
        {
            started = true;
            display.callSerially(this);
        }
        GameCanvas.instance.showNotify();
    }

    protected void resumeApp()
    {
        if(paused)
        {
            paused = false;
            GameCanvas.resume();
        }
    }

    public void run()
    {
        // When started is false the frame neither runs nor reschedules.
        if(started)
        {
            if(!paused)
            {
                GameCanvas.update();
                synchronized(this)
                {
                    GameCanvas.tick();
                }
                long frameEnd = System.currentTimeMillis();
                // lastFrameTime is taken after the sleep, so elapsed covers the whole frame since
                // then: 30 ms of update and tick gives a 70 ms sleep for a 100 ms frame, and a
                // frame over 100 ms gets no sleep.
                long elapsed = frameEnd - lastFrameTime;
                // keep a steady frame rate
                if(elapsed < frameInterval)
                    try
                    {
                        Thread.sleep(frameInterval - elapsed);
                    }
                    catch(Exception exception) { }
                lastFrameTime = System.currentTimeMillis();
                if(GameCanvas.instance != null)
                    GameCanvas.instance.repaint();
            } else
            {
                // While paused the loop keeps going but only sleeps 500 ms per pass.
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception exception) { }
            }
            display.callSerially(this);
        }
    }

    /**
     * Called directly from dispatchEvent, on the thread that raised the event.
     */
    public void handleEvent(int what, Object data)
    {
        GameCanvas.handleEvent(what, data);
    }
}
