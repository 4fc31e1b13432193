/*
 * Static helpers used by both sides of a link. The server side opens an SPP notifier on the same
 * service UUID that BluetoothDiscoverer searches for and accepts one client per call; the client
 * side opens a connection from a found ServiceRecord. Each new StreamChannel goes into the shared
 * ChannelBase.channels list, and results are reported as numeric events through dispatchEvent.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

class BluetoothUtil
{
    static StreamConnectionNotifier notifier = null;

    /**
     * Blocks on acceptAndOpen until a client connects, then hides the device, wraps the connection
     * in a StreamChannel, which starts its own reader, and appends it with event 0; an IOException
     * gives event 1. Does nothing if no server is open.
     */
    public static void acceptClient(EventHandler h)
    {
        if(notifier != null)
            try
            {
                StreamConnection c = notifier.acceptAndOpen();
                makeNotDiscoverable();
                StreamChannel ch = new StreamChannel(h, null, c, null);
                ChannelBase.channels.addElement(ch);
                dispatchEvent(h, 0, null);
            }
            catch(IOException io)
            {
                dispatchEvent(h, 1, null);
            }
    }

    /**
     * Replaces any open notifier, makes the device discoverable, then opens the server; if either
     * step throws, event 5 carries the exception text and false is returned.
     */
    public static boolean startServer(EventHandler h)
    {
        if(notifier != null)
            stopServer(h);
        boolean running = true;
        try
        {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:04e7cc8769264ea18620013b50e309ea;name=GauntletMP");
        }
        catch(SecurityException se)
        {
            running = false;
            dispatchEvent(h, 5, se.toString());
        }
        catch(Exception e)
        {
            running = false;
            dispatchEvent(h, 5, e.toString());
        }
        return running;
    }

    public static void stopServer(EventHandler h)
    {
        if(notifier != null)
        {
            try
            {
                notifier.close();
            }
            catch(IOException ie) { }
            notifier = null;
        }
        // Discoverability is switched off even when no notifier was open.
        makeNotDiscoverable();
    }

    /**
     * index -1 appends the channel; any other value replaces that slot, and an out-of-range index
     * ends in the generic catch. Success sends event 4, a SecurityException event 6, any other
     * failure event 5, each with the name.
     */
    public static void connectTo(ServiceRecord record, EventHandler h, String name, int index)
    {
        // Asks for a URL with no authentication or encryption, and false does not require this
        // device to be master.
        String serviceURL = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        try
        {
            StreamConnection c = (StreamConnection)Connector.open(serviceURL);
            StreamChannel ch = new StreamChannel(h, record, c, name);
            if(index == -1)
                ChannelBase.channels.addElement(ch);
            else
                ChannelBase.channels.setElementAt(ch, index);
            dispatchEvent(h, 4, name);
        }
        catch(SecurityException se)
        {
            dispatchEvent(h, 6, name);
        }
        catch(Exception e)
        {
            dispatchEvent(h, 5, name);
        }
    }

    private static void makeNotDiscoverable()
    {
        try
        {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch(BluetoothStateException be) { }
        catch(Exception e) { }
    }

    /**
     * Every event passes through here, so a null handler, as after shutdown, silently drops it.
     */
    static void dispatchEvent(EventHandler handler, int what, Object data)
    {
        if(handler != null)
            handler.handleEvent(what, data);
    }
}
