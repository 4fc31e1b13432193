/*
 * Runs a two-player grid game on one canvas, with all state held in static fields. A menu lets the
 * player host a game or search for hosts and join one; in play, arrow keys move the local player's
 * cell. init loads the local SaveData from record 1 of the "save" record store, and cleanup writes
 * it back. While play is active, tick serializes the player and broadcasts it through the server
 * or the discoverer. handleEvent turns their numbered events into screen, status and other-player
 * changes, then repaints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas
{
    /**
     * Pixels per grid cell. Positions are kept in cells and drawn at position times CELL, so a
     * canvas 176 pixels wide has 22 columns, 0 to 21.
     */
    static final int CELL = 8;
    /**
     * Set by the constructor; handleEvent repaints only once it exists.
     */
    static GameCanvas instance;
    /**
     * Gates both frame counting in update and broadcasting in tick; pause clears it and resume
     * sets it.
     */
    static boolean active;
    // 0 start, 1 hosting, 2 finding, 3 playing
    static int screen;
    /**
     * Index into items(); on the finding screen, index games.size() is the trailing "Search again"
     * entry.
     */
    static int selected;
    static String status = "";
    /**
     * Game names delivered by event 11, cleared when a new search starts.
     */
    static Vector games = new Vector();
    static ServerController server;
    static BluetoothDiscoverer discoverer;
    static SaveData player;
    static SaveData other;
    static int frames;

    public GameCanvas()
    {
        instance = this;
    }

    static void init()
    {
        // player is reset with init before load, so a missing record or a failed read leaves it at
        // its initial values.
        player = new SaveData(0);
        other = new SaveData(1);
        player.init(0);
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // RMS record ids start at 1, so the first addRecord in cleanup creates the record read
            // here.
            if(store.getNumRecords() > 0)
                player.load(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    static void cleanup()
    {
        try
        {
            byte data[] = save(player);
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Overwrites record 1 once it exists, so the store keeps a single save record.
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * If data.save throws, returns whatever bytes were written before the failure.
     */
    static byte[] save(SaveData data)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            data.save(new DataOutputStream(bytes));
        }
        catch(Exception e) { }
        return bytes.toByteArray();
    }

    static void update()
    {
        if(active)
            frames++;
    }

    static void tick()
    {
        if(active && screen == 3)
        {
            byte data[] = save(player);
            // Sends through the server when hosting; otherwise through the discoverer, if one
            // exists.
            if(server != null)
                server.broadcast(data);
            else
            if(discoverer != null)
                discoverer.broadcast(data);
        }
    }

    static void pause()
    {
        active = false;
    }

    static void resume()
    {
        active = true;
    }

    static void shutdown()
    {
        if(server != null)
            server.shutdown();
        if(discoverer != null)
            discoverer.shutdown();
        // Clearing both lets choose build a new discoverer and stops tick from broadcasting.
        server = null;
        discoverer = null;
    }

    // the phone resumes a paused MIDlet through startApp, which shows the canvas again
    protected void showNotify()
    {
        Game.instance.resumeApp();
    }

    static void handleEvent(int what, Object data)
    {
        switch(what)
        {
        // Both codes enter play: the host is given 0 and the joiner 4 when they connect.
        case 0:
        case 4:
            screen = 3;
            status = "Playing";
            break;

        case 1:
            status = "Hosting failed";
            break;

        case 2:
            try
            {
                // The bytes are another party's serialized SaveData, as written by save.
                other.load(new DataInputStream(new ByteArrayInputStream((byte[])data)));
            }
            catch(Exception e) { }
            break;

        case 5:
        case 6:
            status = "Failed: " + data;
            break;

        case 7:
        case 8:
            status = "The other player left";
            break;

        case 9:
            status = "Device found";
            break;

        case 10:
            // Shows the first byte of data as the count.
            status = "Devices found: " + ((byte[])data)[0];
            break;

        case 11:
            // Only grows the list; selection is bounded by items().size() at the next key press.
            games.addElement(data);
            break;

        case 12:
            status = "Search done";
            break;

        case 14:
            status = "Searching";
            break;

        case 15:
            status = "Bluetooth is not available";
            break;
        }
        // Every event repaints, including codes not handled above.
        if(instance != null)
            instance.repaint();
    }

    /**
     * Rebuilt on each call; empty on the hosting and playing screens.
     */
    static Vector items()
    {
        Vector items = new Vector();
        if(screen == 0)
        {
            items.addElement("Host game");
            items.addElement("Find games");
        } else
        if(screen == 2)
        {
            for(int i = 0; i < games.size(); i++)
                items.addElement(games.elementAt(i));
            items.addElement("Search again");
        }
        return items;
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(screen == 3)
        {
            // Only one action applies per press, and each bound keeps the cell on screen, from 0
            // to width or height divided by CELL, minus 1.
            if(action == LEFT && player.posX > 0)
                player.posX--;
            else
            if(action == RIGHT && player.posX < getWidth() / CELL - 1)
                player.posX++;
            else
            if(action == UP && player.posY > 0)
                player.posY--;
            else
            if(action == DOWN && player.posY < getHeight() / CELL - 1)
                player.posY++;
        } else
        if(action == UP && selected > 0)
            selected--;
        else
        if(action == DOWN && selected < items().size() - 1)
            selected++;
        else
        if(action == FIRE)
            choose();
        // Repaints after every key, even when nothing moved.
        repaint();
    }

    static void choose()
    {
        // Host on the first start item; the second start item, or "Search again" on the finding
        // screen, starts a new search; any other finding-screen item joins that game.
        if(screen == 0 && selected == 0)
        {
            screen = 1;
            status = "Waiting for a player";
            server = new ServerController(Game.instance);
            server.handleStartResult(true);
        } else
        if(screen == 0 || (screen == 2 && selected == games.size()))
        {
            screen = 2;
            // Resets the selection and empties the list so that results from an earlier search are
            // not shown.
            selected = 0;
            games.removeAllElements();
            // An existing discoverer is reused for later searches.
            if(discoverer == null)
                discoverer = new BluetoothDiscoverer(Game.instance);
            discoverer.startDiscovery();
        } else
        if(screen == 2)
        {
            Vector list = new Vector();
            // A one-entry list holding just the selected game name.
            list.addElement(games.elementAt(selected));
            status = "Joining";
            discoverer.queueConnections(list, false);
        }
    }

    protected void paint(Graphics g)
    {
        // Clears to black before each frame.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if(screen == 3)
        {
            g.setColor(0x00ff00);
            g.fillRect(player.posX * CELL, player.posY * CELL, CELL, CELL);
            // The other player is drawn only while its active flag is set.
            if(other.active)
            {
                g.setColor(0xff0000);
                g.fillRect(other.posX * CELL, other.posY * CELL, CELL, CELL);
            }
        }
        g.setColor(0xffffff);
        g.drawString(status, 0, 0, Graphics.TOP | Graphics.LEFT);
        Vector items = items();
        for(int i = 0; i < items.size(); i++)
            g.drawString((i == selected ? "> " : "  ") + items.elementAt(i), 0, (i + 1) * 16, Graphics.TOP | Graphics.LEFT);
    }

    // big-endian, as the two-byte length prefix of each message
    static void putInt(byte buf[], int value, int offset, int length)
    {
        // Fills from the last byte backward, so 0x1234 with length 2 becomes 0x12, 0x34; bits
        // beyond length times 8 are dropped.
        for(int i = offset + length - 1; i >= offset; i--)
        {
            buf[i] = (byte)value;
            value >>= 8;
        }
    }

    static int getInt(byte buf[], int offset, int length)
    {
        int value = 0;
        // The inverse of putInt: the mask stops sign extension, so 0x12, 0x34 reads as 4660.
        for(int i = offset; i < offset + length; i++)
            value = (value << 8) | (buf[i] & 0xff);
        return value;
    }

    // reads until the buffer is full, the stream ends or it fails
    static void readFully(InputStream in, byte buf[], int offset, int length)
    {
        try
        {
            // read may return fewer bytes than asked for, so offset advances and length shrinks
            // until none remain; on end of stream or an exception, the rest of the range keeps its
            // old contents.
            while(length > 0)
            {
                int n = in.read(buf, offset, length);
                if(n < 0)
                    return;
                offset += n;
                length -= n;
            }
        }
        catch(Exception e) { }
    }
}
