/*
 * Runs the host side on one worker thread driven by an integer command, with the same ready and
 * lock handshake as BluetoothDiscoverer. handleStartResult(true) posts 4, which opens the server
 * and then posts 1, or 6 on failure; command 1 accepts one client and idles on 0. shutdown posts
 * 5, which stops the server, closes and clears every channel and ends the loop; 0, 2, 3 and 6 only
 * wait.
 */
import java.util.Enumeration;

public class ServerController
    implements Runnable
{
    EventHandler handler;

    private volatile int command;

    private byte lastData[];

    private Enumeration clients;

    Object lock;
    private boolean running;
    volatile boolean ready;

    public ServerController(EventHandler h)
    {
        // Starts on 6, an idle command, so nothing happens until handleStartResult or shutdown.
        command = 6;
        lock = new Object();
        ready = true;
        handler = h;
        startThread();
    }

    private void startThread()
    {
        synchronized(this)
        {
            running = true;
        }
        try
        {
            (new Thread(this)).start();
        }
        catch(Exception e) { }
    }

    public void broadcast(byte data[])
    {
        lastData = new byte[data.length];
        System.arraycopy(data, 0, lastData, 0, data.length);
        clients = ChannelBase.channels.elements();
        while(clients.hasMoreElements())
        {
            ChannelBase ch = (ChannelBase)clients.nextElement();
            ch.write(lastData);
        }
    }

    public void shutdown()
    {
        setCommand(5);
        handler = null;
    }

    /**
     * On false the server is stopped on the caller's thread, not the worker.
     */
    public void handleStartResult(boolean result)
    {
        if(result)
            setCommand(4);
        else
            BluetoothUtil.stopServer(handler);
    }

    private void setCommand(int c)
    {
        synchronized(lock)
        {
            command = c;
            // a worker about to wait takes this command instead
            ready = true;
            lock.notify();
        }
    }

    public void run()
    {
        while(running)
        {
            ready = false;
            switch(command)
            {
            // acceptAndOpen blocks this thread, so a command posted meanwhile, such as 5, is only
            // seen after a client connects or the accept fails; only one client is accepted per
            // start.
            case 1:
                BluetoothUtil.acceptClient(handler);
                ready = true;
                setCommand(0);
                break;

            case 2:
            case 3:
            case 6:
            default:
                break;

            // running is cleared first, and setCommand(6) sets ready, so the loop ends after this
            // pass without waiting.
            case 5:
                synchronized(this)
                {
                    running = false;
                }
                BluetoothUtil.stopServer(handler);
                int size = ChannelBase.channels.size();
                for(int i = 0; i < size; i++)
                    ((StreamChannel)ChannelBase.channels.elementAt(i)).close();

                ChannelBase.channels.removeAllElements();
                ready = true;
                setCommand(6);
                break;

            case 4:
                ready = true;
                if(!BluetoothUtil.startServer(handler))
                    setCommand(6);
                else
                    setCommand(1);
                break;
            }
            // The repeated check under lock pairs with setCommand, which sets command and ready
            // and notifies under the same lock, so no command is missed.
            if(!ready)
                try
                {
                    synchronized(lock)
                    {
                        if(!ready)
                            lock.wait();
                    }
                }
                catch(InterruptedException e) { }
        }
    }
}
