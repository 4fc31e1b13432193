/*
 * Runs Bluetooth client discovery and joining on one worker thread driven by an integer command.
 * Callers post commands through setCommand (startDiscovery, queueConnections, shutdown), and the
 * DiscoveryListener callbacks post follow-ups: inquiryCompleted moves on to service searches or a
 * reset, and serviceSearchCompleted ends the round when the last search finishes. Found devices
 * wait in foundDevices, searches are capped at maxTransactions, and each matching service is
 * stored in serviceRecords by device name and reported through the handler. Connections are made
 * with BluetoothUtil.connectTo and go into the static ChannelBase.channels list that the rest of
 * the program shares.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class BluetoothDiscoverer
    implements DiscoveryListener, Runnable
{
    /**
     * Cap on service searches running at once, read in command 1 from the local property
     * bluetooth.sd.trans.max, or 7 when that property is absent.
     */
    private int maxTransactions;

    private UUID serviceUuid;

    private UUID searchUuids[];

    /**
     * Number of started service searches not yet reported complete; raised in command 3, lowered
     * in serviceSearchCompleted, zeroed by reset.
     */
    private int pendingSearches;

    /**
     * Queue of devices that passed the class filter and still await a service search; command 3
     * takes them from the front.
     */
    private Vector foundDevices;

    private Vector searchTimes;

    /**
     * Service record per device name (friendly name, else address); unlike the other search state
     * it survives reset, so a new discovery reports these names again at once, and command 5 looks
     * names up here.
     */
    private Hashtable serviceRecords;

    /**
     * Transaction IDs of running searches, used by reset to cancel them; null outside a search,
     * which serviceSearchCompleted uses to ignore late callbacks.
     */
    private Vector searchHandles;

    private DiscoveryAgent agent;

    private EventHandler handler;

    /**
     * Current command: 1 starts an inquiry, 3 starts queued searches, 4 resets, 5 connects queued
     * names, 6 shuts down; 0, 2 and 7 leave the worker waiting.
     */
    private volatile int command;

    boolean autoConnect;

    private boolean running;

    private RemoteDevice currentDevice;

    private Enumeration channelEnum;

    private Vector pendingNames;

    private byte lastData[];

    Object lock;

    /**
     * Set by setCommand so the worker skips its wait when a command arrives between clearing ready
     * and taking the lock.
     */
    volatile boolean ready;

    /**
     * True from a successful startInquiry until inquiryCompleted or reset; tells reset whether to
     * cancel the inquiry or the searches.
     */
    private boolean inquiring;

    public BluetoothDiscoverer(EventHandler h)
    {
        pendingSearches = 0;
        foundDevices = null;
        searchTimes = null;
        // Starts on 7, which run treats as idle, so the thread waits until startDiscovery posts
        // command 1.
        command = 7;
        autoConnect = false;
        currentDevice = null;
        lock = new Object();
        ready = true;
        inquiring = false;
        handler = h;
        startThread();
    }

    private void startThread()
    {
        synchronized(this)
        {
            running = true;
        }
        // If the thread cannot be started the exception is dropped and no command is ever carried
        // out.
        try
        {
            (new Thread(this)).start();
        }
        catch(Exception e) { }
    }

    private void setCommand(int c)
    {
        synchronized(this)
        {
            command = c;
        }
        synchronized(lock)
        {
            // a worker about to wait takes this command instead
            ready = true;
            lock.notify();
        }
    }

    public void run()
    {
        while(running)
        {
            // Cleared before each pass; any setCommand during the pass sets it again, so the loop
            // runs the new command without waiting.
            ready = false;
            switch(command)
            {
            // Start a new inquiry: drop any earlier search, rebuild the search UUID list and
            // device queue, and report services already known before searching.
            case 1:
                reset();
                serviceUuid = new UUID("04e7cc8769264ea18620013b50e309ea", false);
                searchUuids = new UUID[] {
                    serviceUuid
                };
                foundDevices = new Vector();
                if(serviceRecords == null)
                    serviceRecords = new Hashtable();
                else
                {
                    // report services already known from an earlier search
                    Enumeration enm = serviceRecords.elements();
                    while(enm.hasMoreElements()) 
                    {
                        ServiceRecord r = (ServiceRecord)enm.nextElement();
                        String name = null;
                        try
                        {
                            name = r.getHostDevice().getFriendlyName(false);
                        }
                        catch(Exception e) { }
                        if(name == null)
                            name = r.getHostDevice().getBluetoothAddress();
                        BluetoothUtil.dispatchEvent(handler, 11, name);
                    }
                }
                String transMax = LocalDevice.getProperty("bluetooth.sd.trans.max");
                if(transMax == null)
                    maxTransactions = 7;
                else
                    maxTransactions = Integer.parseInt(transMax);
                try
                {
                    agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                    // Devices found by the inquiry arrive in deviceDiscovered; the inquiry ends in
                    // inquiryCompleted, which posts command 3 or 4.
                    agent.startInquiry(DiscoveryAgent.GIAC, this);
                    // Command 2 only idles, so after this the worker waits for inquiryCompleted.
                    setCommand(2);
                    ready = true;
                    inquiring = true;
                    BluetoothUtil.dispatchEvent(handler, 14, null);
                }
                catch(BluetoothStateException ex)
                {
                    // If the inquiry cannot start, event 15 is sent and command 7 returns the
                    // worker to idle.
                    BluetoothUtil.dispatchEvent(handler, 15, null);
                    ready = true;
                    setCommand(7);
                }
                break;

            case 2:
            default:
                break;

            case 3:
                // Starts searches from the front of the queue until it is empty or maxTransactions
                // are running; the loop update drops the front device even when searchServices
                // throws, so a failing device is not retried. Example: 10 queued, limit 7, none
                // running gives 7 searches and 3 left queued.
                for(; (foundDevices.size() > 0) && (pendingSearches < maxTransactions); foundDevices.removeElementAt(0))
                {
                    currentDevice = (RemoteDevice)foundDevices.elementAt(0);
                    try
                    {
                        int id = agent.searchServices(null, searchUuids, currentDevice, this);
                        searchTimes.addElement(new Long(System.currentTimeMillis()));
                        searchHandles.addElement(new Integer(id));
                        synchronized(this)
                        {
                            pendingSearches++;
                        }
                    }
                    catch(Exception e) { }
                }

                // A queueConnections call made meanwhile has set command 5, which is left in
                // place; otherwise command 3 is posted again while devices remain, so the worker
                // retries at once, and command 0 idles until serviceSearchCompleted posts 4.
                if(command != 5)
                    if(foundDevices.size() > 0)
                    {
                        ready = true;
                        setCommand(3);
                    } else
                    {
                        ready = true;
                        setCommand(0);
                    }
                break;

            // Reached after the inquiry found nothing or the last search finished; resets, then
            // idles on command 0.
            case 4:
                reset();
                ready = true;
                setCommand(0);
                break;

            case 5:
                reset();
                // Stops any inquiry or search, then opens channels for the queued names only if
                // all of them fit within the local limit bluetooth.connected.devices.max; e.g. 2
                // open channels, 2 names and a limit of 3 gives 4 > 3, so none is opened.
                int maxConns = Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
                int joins = pendingNames.size();
                if(joins != 0)
                    if(ChannelBase.channels.size() + joins <= maxConns)
                    {
                        // size is read once, so channels added by this loop are not compared
                        // against later names.
                        int size = ChannelBase.channels.size();
                        StreamChannel ch = null;
                        for(int i = 0; i < joins; i++)
                        {
                            String name = (String)pendingNames.elementAt(i);
                            ServiceRecord record = (ServiceRecord)serviceRecords.get(name);
                            String device = record.getHostDevice().getBluetoothAddress();
                            boolean connected = false;
                            int j;
                            // Looks for an open channel whose service record has the same host
                            // address.
                            for(j = 0; j < size; j++)
                            {
                                ch = (StreamChannel)ChannelBase.channels.elementAt(j);
                                if(ch.record.getHostDevice().getBluetoothAddress().equals(device))
                                {
                                    connected = true;
                                    break;
                                }
                            }

                            // No channel to this device: a new one is appended; with one and
                            // autoConnect set, the old channel is closed and the new one takes its
                            // slot j; without autoConnect the name is skipped.
                            if(!connected)
                                BluetoothUtil.connectTo(record, handler, name, -1);
                            else
                            if(autoConnect)
                            {
                                // replace the existing channel to that device
                                ch.close();
                                BluetoothUtil.connectTo(record, handler, name, j);
                            }
                        }

                    }
                ready = true;
                setCommand(0);
                break;

            // Shut down: running becomes false, and because setCommand(7) sets ready the loop does
            // not wait and ends after this pass.
            case 6:
                reset();
                synchronized(this)
                {
                    running = false;
                }
                int size = ChannelBase.channels.size();
                for(int i = 0; i < size; i++)
                    ((StreamChannel)ChannelBase.channels.elementAt(i)).close();

                ChannelBase.channels.removeAllElements();
                ready = true;
                setCommand(7);
                break;
            }
            // The second check of ready under lock closes the gap between the first check and
            // wait, since setCommand sets ready and notifies while holding the same lock.
            if(!ready)
                try
                {
                    synchronized(lock)
                    {
                        if(!ready)
                            lock.wait();
                    }
                }
                catch(InterruptedException ie) { }
        }
    }

    /**
     * Copies the message once and writes it to every channel in the shared list, on the caller's
     * thread.
     */
    public void broadcast(byte o[])
    {
        lastData = new byte[o.length];
        System.arraycopy(o, 0, lastData, 0, o.length);
        channelEnum = ChannelBase.channels.elements();
        while(channelEnum.hasMoreElements())
        {
            ChannelBase ch = (ChannelBase)channelEnum.nextElement();
            ch.write(lastData);
        }
    }

    public void startDiscovery()
    {
        setCommand(1);
    }

    /**
     * The handler is cleared right after posting 6, so events raised by the shutdown itself, such
     * as channel close events, may be dropped by dispatchEvent.
     */
    public void shutdown()
    {
        setCommand(6);
        handler = null;
    }

    /**
     * The Vector is stored, not copied, and read later on the worker thread in command 5, where
     * each entry is looked up as a key of serviceRecords.
     */
    public void queueConnections(Vector list, boolean auto)
    {
        pendingNames = list;
        autoConnect = auto;
        ready = false;
        setCommand(5);
    }

    /**
     * Synchronized on this so it does not interleave with the counter updates in command 3 and
     * serviceSearchCompleted. Cancels the inquiry if one runs, else any pending searches, then
     * drops all per-search state except serviceRecords; afterwards searchHandles is null, so
     * completions still arriving are ignored.
     */
    public synchronized void reset()
    {
        if(inquiring)
        {
            agent.cancelInquiry(this);
            inquiring = false;
        } else
        if(pendingSearches > 0)
        {
            // Iterates over a copy because matching IDs are removed from searchHandles inside the
            // loop.
            Enumeration handles = ((Vector)searchHandles.clone()).elements();
            while(handles.hasMoreElements())
            {
                Integer id = (Integer)handles.nextElement();
                if(agent.cancelServiceSearch(id.intValue()))
                {
                    searchHandles.removeElement(id);
                    searchTimes.removeElement(id);
                }
            }
            pendingSearches = 0;
        }
        searchHandles = null;
        searchTimes = null;
        serviceUuid = null;
        searchUuids = null;
        foundDevices = null;
        agent = null;
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        // Only devices whose major device class equals 512 are queued and reported with event 9;
        // all others are ignored.
        if(deviceClass.getMajorDeviceClass() == 512)
        {
            foundDevices.addElement(device);
            BluetoothUtil.dispatchEvent(handler, 9, null);
        }
    }

    /**
     * Sends the number of found devices as one signed byte, so counts over 127 wrap: 200 is sent
     * as -56.
     */
    public void inquiryCompleted(int result)
    {
        inquiring = false;
        int size = 0;
        if(foundDevices != null)
            size = foundDevices.size();
        byte body[] = new byte[] {
            (byte)size
        };
        BluetoothUtil.dispatchEvent(handler, 10, body);
        // With devices queued, command 3 starts their searches; with none, command 4 resets and
        // idles.
        if(size > 0)
        {
            setCommand(3);
            searchHandles = new Vector(size);
            searchTimes = new Vector(size);
        } else
        {
            setCommand(4);
        }
    }

    /**
     * Only the last record of each batch is kept, and only the first record stored per name is
     * reported with event 11; getFriendlyName(false) does not force a new remote query, and on
     * failure or null the address is used.
     */
    public void servicesDiscovered(int tranID, ServiceRecord records[])
    {
        int i = 0;
        if(records.length > 0)
        {
            i = records.length - 1;
            // not the field currentDevice: two searches may report at once
            RemoteDevice host = records[i].getHostDevice();
            String name = null;
            try
            {
                name = host.getFriendlyName(false);
            }
            catch(Exception e) { }
            if(name == null)
                name = host.getBluetoothAddress();
            if(!serviceRecords.containsKey(name))
            {
                serviceRecords.put(name, records[i]);
                BluetoothUtil.dispatchEvent(handler, 11, name);
            }
        }
    }

    public void serviceSearchCompleted(int tranID, int responseCode)
    {
        boolean last;
        // two searches may complete at once, or after reset ended the search: only the last one ends it
        synchronized(this)
        {
            if(searchHandles == null)
                return;
            searchHandles.removeElement(new Integer(tranID));
            searchTimes.removeElement(new Integer(tranID));
            // last is true only when this was the final running search and no device waits in the
            // queue: an empty queue with pendingSearches 1 gives 0 and true.
            last = --pendingSearches == 0 && foundDevices.size() == 0;
        }
        if(last)
        {
            // That single last completion sends event 12 and posts command 4 to reset.
            BluetoothUtil.dispatchEvent(handler, 12, null);
            setCommand(4);
        }
    }
}
