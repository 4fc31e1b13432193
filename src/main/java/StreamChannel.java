/*
 * Channel over an SPP stream connection that frames each message with a two-byte length. The
 * constructor opens both streams and starts a ReadLoop thread; read takes one frame and hands its
 * body to the handler as event 2, write sends one frame, and close ends the connection through
 * ChannelBase before closing the streams. record is null for channels accepted by the server.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.StreamConnection;

public class StreamChannel extends ChannelBase
{
    public final ServiceRecord record;
    private InputStream input;
    private OutputStream output;
    byte readBuffer[];
    byte header[] = new byte[2];

    /**
     * If opening a stream fails, the connection is closed and the exception rethrown, so no reader
     * thread is started.
     */
    public StreamChannel(EventHandler h, ServiceRecord rec, StreamConnection c, String name)
        throws IOException
    {
        super(h, name);
        connection = c;
        record = rec;
        try
        {
            input = c.openInputStream();
            output = c.openOutputStream();
        }
        catch(IOException ex)
        {
            // the caller reports the failure
            c.close();
            throw ex;
        }
        startReader();
    }

    protected void startReader()
    {
        try
        {
            thread = new Thread(new ReadLoop(this));
            // Priority 3 is below the normal thread priority of 5.
            thread.setPriority(3);
            thread.start();
        }
        catch(Exception e)
        {
            // A reader that fails to start closes the channel.
            close();
        }
    }

    // each message is sent with a two-byte length prefix
    protected void write(byte[] data)
    {
        GameCanvas.putInt(header, data.length, 0, 2);
        try
        {
            // close may run at once on another thread
            synchronized(this)
            {
                if(output == null)
                    return;
                output.write(header);
                output.write(data);
                output.flush();
            }
        }
        catch(IOException e)
        {
            // Any write failure closes the channel, which also ends its reader.
            close();
        }
    }

    /**
     * Blocks in readFully until the header and then the body have arrived; a fresh array is used
     * for each frame, so a body handed to the handler is not overwritten by the next one. A length
     * of 0 or less returns false and dispatches nothing.
     */
    protected boolean read()
    {
        int len = 0;
        readBuffer = new byte[2];
        GameCanvas.readFully(input, readBuffer, 0, 2);
        len = GameCanvas.getInt(readBuffer, 0, 2);
        if(len > 0)
        {
            readBuffer = new byte[len];
            GameCanvas.readFully(input, readBuffer, 0, len);
            BluetoothUtil.dispatchEvent(handler, 2, readBuffer);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * ChannelBase closes the connection first, then each stream is closed under the lock write
     * uses, so a concurrent write finds output null and returns.
     */
    protected void close()
    {
        super.close();
        if(output != null)
            try
            {
                synchronized(this)
                {
                    output.close();
                    output = null;
                }
            }
            catch(IOException ie) { }
        if(input != null)
            try
            {
                synchronized(this)
                {
                    input.close();
                    input = null;
                }
            }
            catch(IOException ie) { }
    }
}
