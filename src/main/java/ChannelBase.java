/*
 * Base for one connection: it holds the handler, name, connection and reader thread, plus the
 * static channels list that the discoverer, the server controller and BluetoothUtil add to,
 * broadcast over and clear. close ends the connection and reports event 7, or 8 if closing throws.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

public abstract class ChannelBase
{
    Vector buffer;
    protected final EventHandler handler;
    protected final String name;
    protected Connection connection;
    protected Thread thread;
    /**
     * ReadLoop uses this as its loop condition; close sets it false.
     */
    boolean open;
    protected static Vector channels = new Vector();

    protected ChannelBase(EventHandler h, String n)
    {
        buffer = new Vector();
        handler = h;
        name = n;
        open = true;
    }

    protected abstract void write(byte data[]);

    protected abstract boolean read();

    /**
     * Acts once: after a successful close open is false and connection null, so later calls do
     * nothing. If connection.close throws, the state stays as it is.
     */
    protected void close()
    {
        if(open && connection != null)
            try
            {
                connection.close();
                // Cleared under the channel's own monitor, the one StreamChannel.write also holds.
                synchronized(this)
                {
                    open = false;
                    thread = null;
                    connection = null;
                }
                BluetoothUtil.dispatchEvent(handler, 7, name);
            }
            catch(IOException ie)
            {
                BluetoothUtil.dispatchEvent(handler, 8, name);
            }
    }
}
