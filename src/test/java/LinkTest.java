/*
 * Integration tests for BluetoothDiscoverer and ServerController over the emulated radio, which is
 * started once for the class. Discoverer events are queued as "code data" strings, with byte
 * arrays as hex, and expect consumes them in order, skipping other codes. Uncaught exceptions from
 * any thread are collected and must stay empty. After each test the discoverer is shut down and
 * every host process is killed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.HexFormat;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// This JVM is the joining party; each host runs in a JVM of its own
public class LinkTest
{
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Filled by the default uncaught-exception handler from any thread, hence a synchronized
     * Vector.
     */
    final Vector<Throwable> thrown = new Vector<>();
    final Vector<HostParty> hosts = new Vector<>();
    /**
     * Stays null unless the test searched, which stop checks.
     */
    BluetoothDiscoverer discoverer;

    @BeforeClass
    public static void radio() throws Exception
    {
        HostParty.startRadio();
    }

    @After
    public void stop()
    {
        if(discoverer != null)
            discoverer.shutdown();
        for(HostParty h : hosts)
            h.process.destroyForcibly();
    }

    HostParty host() throws Exception
    {
        HostParty h = new HostParty();
        hosts.add(h);
        return h;
    }

    // the data of the next event what, skipping others
    String expect(int what) throws Exception
    {
        // Waits up to 60 s per event; skipped events are lost. "11 name" yields "name".
        for(String e; (e = events.poll(60, TimeUnit.SECONDS)) != null; )
            if(e.startsWith(what + " "))
                return e.substring(e.indexOf(' ') + 1);
        throw new AssertionError("no event " + what);
    }

    void search()
    {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        discoverer = new BluetoothDiscoverer((what, data) -> events.add(what + " " + HostParty.text(data)));
        discoverer.startDiscovery();
    }

    void join(String name)
    {
        Vector list = new Vector();
        list.addElement(name);
        // queueConnections is given a list holding only the host's name.
        discoverer.queueConnections(list, false);
    }

    @Test(timeout = 120000)
    public void hostFindJoinExchangeLeave() throws Exception
    {
        HostParty host = host();
        search();
        // Event 11 carries the host's friendly name, as printed by HostParty.
        assertEquals(host.name, expect(11));
        join(host.name);
        // The joiner is given event 4 with the host's name, and the host gets event 0.
        assertEquals(host.name, expect(4));
        host.expect("event 0 ");
        // One message in each direction, compared as hex.
        discoverer.broadcast("ping".getBytes());
        assertEquals(HexFormat.of().formatHex("ping".getBytes()), host.expect("event 2 "));
        host.send(HexFormat.of().formatHex("pong".getBytes()));
        assertEquals(HexFormat.of().formatHex("pong".getBytes()), expect(2));
        discoverer.shutdown();
        // Shutting down the joining side gives event 7 with the host's name here.
        assertEquals(host.name, expect(7));
        // the search that the join ended completes a moment later
        Thread.sleep(1000);
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    @Test(timeout = 120000)
    public void searchFindsEveryHost() throws Exception
    {
        Set<String> names = new HashSet<>();
        // Two hosts in separate JVMs; comparing sets accepts either order of discovery.
        names.add(host().name);
        names.add(host().name);
        search();
        Set<String> found = new HashSet<>();
        found.add(expect(11));
        found.add(expect(11));
        assertEquals(names, found);
        expect(12);
        // the search ends once, when the last of its service searches completes
        Thread.sleep(3000);
        // A second search-done event would carry null data and show as "12 null".
        assertFalse(events.contains("12 null"));
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    // each worker takes a command set just as it is about to wait (without that, a few in 30000 wait for ever)
    @Test(timeout = 120000)
    public void aPartyThatQuitsAtOnceEndsItsWorker() throws Exception
    {
        Random random = new Random();
        for(int i = 0; i < 30000; i++)
        {
            // Each round builds both party types with no handler and shuts them down after a
            // random busy-wait of under 80 µs, which sleep cannot time, so shutdown lands at
            // varying points of worker startup.
            ServerController server = new ServerController(null);
            BluetoothDiscoverer search = new BluetoothDiscoverer(null);
            for(long end = System.nanoTime() + random.nextInt(80000); System.nanoTime() < end; );
            server.shutdown();
            search.shutdown();
        }
        Thread.sleep(2000);
        // Any thread with a ServerController or BluetoothDiscoverer frame counts as a worker that
        // never ended.
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(StackTraceElement e : stack)
                assertFalse("a worker still waits", e.getClassName().equals("ServerController") || e.getClassName().equals("BluetoothDiscoverer"));
    }

    @Test(timeout = 120000)
    public void joiningAHostThatHasGoneFails() throws Exception
    {
        HostParty host = host();
        search();
        assertEquals(host.name, expect(11));
        // The host is killed and reaped after it has been found, so the join is made to a device
        // that no longer answers.
        host.process.destroy();
        host.process.waitFor();
        join(host.name);
        // The join fails with event 5 carrying the host's name.
        assertEquals(host.name, expect(5));
    }
}
