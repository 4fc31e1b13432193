/*
 * End-to-end tests that run Game headless against an emulated radio started once for the class,
 * with a HostParty process as the other player. Each test drives the shared static GameCanvas
 * through keyPressed and polls its fields with waitFor. One test checks that pausing stops the
 * frame count. The other checks a full session: search, join, exchange of positions, the host
 * leaving, and the saved position after a restart.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HexFormat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// Game as the phone starts it, in MicroEmulator without a display; the other player hosts in a JVM of its own
public class GameTest
{
    @BeforeClass
    public static void phone() throws Exception
    {
        // Sets the emulated stack's system properties in this JVM before the MIDlet starts.
        HostParty.startRadio();
        // Loading Game with the system class loader lets the test read the same static GameCanvas
        // fields the game uses.
        Headless.main(new String[] { "--appclassloader", "system", "Game" });
    }

    /**
     * Polls every 50 ms and fails after 60 s, naming what never happened.
     */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception
    {
        for(long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(50))
            if(System.currentTimeMillis() > end)
                throw new AssertionError("no " + what);
    }

    static void press(int action)
    {
        // Maps the game action to a key code and calls keyPressed directly, as a real key press
        // would.
        GameCanvas.instance.keyPressed(GameCanvas.instance.getKeyCode(action));
    }

    static SaveData load(String hex) throws Exception
    {
        SaveData s = new SaveData(1);
        s.load(new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(hex))));
        return s;
    }

    @Test(timeout = 60000)
    public void frameLoopStopsWhenPausedAndRunsAgainWhenStarted() throws Exception
    {
        waitFor("canvas", () -> GameCanvas.instance != null && Display.getDisplay(Game.instance).getCurrent() == GameCanvas.instance);
        waitFor("frames", () -> GameCanvas.frames > 2);
        // The 300 ms wait lets a frame already under way finish before the count is sampled.
        Game.instance.pauseApp();
        Thread.sleep(300);
        int frames = GameCanvas.frames;
        Thread.sleep(1000);
        assertEquals(frames, GameCanvas.frames);
        Game.instance.startApp();
        waitFor("frames after start", () -> GameCanvas.frames > frames + 2);
    }

    @Test(timeout = 120000)
    public void playsWithAHostAndStartsAgainWhereItLeftOff() throws Exception
    {
        HostParty host = new HostParty();
        try
        {
            waitFor("canvas", () -> GameCanvas.instance != null);
            // DOWN selects "Find games" and FIRE starts the search.
            press(Canvas.DOWN);
            press(Canvas.FIRE);
            waitFor("game listed", () -> GameCanvas.games.contains(host.name) && GameCanvas.status.equals("Search done"));
            // A new search resets selected to 0, so FIRE joins the first listed game.
            press(Canvas.FIRE);
            waitFor("play", () -> GameCanvas.screen == 3);
            host.expect("event 0 ");
            int x = GameCanvas.player.posX;
            // Earlier broadcasts may still carry the old position, so host events are read until
            // one shows x + 1.
            press(Canvas.RIGHT);
            while(load(host.expect("event 2 ")).posX != x + 1);

            SaveData moved = new SaveData(1);
            moved.init(0);
            moved.posX = 5;
            moved.posY = 7;
            // Position 5, 7 reaches the game as event 2 through the host.
            host.send(HexFormat.of().formatHex(GameCanvas.save(moved)));
            waitFor("other player moved", () -> GameCanvas.other.posX == 5 && GameCanvas.other.posY == 7);

            // Killing the host must set the leave status while frames keep counting.
            host.process.destroy();
            waitFor("other player left", () -> GameCanvas.status.equals("The other player left"));
            int frames = GameCanvas.frames;
            waitFor("frames after the other left", () -> GameCanvas.frames > frames + 2);

            // After the app is destroyed and its channels close, init reloads the store, and posX
            // x + 1 shows the move was saved.
            Game.instance.destroyApp(true);
            waitFor("channels closed", () -> ChannelBase.channels.isEmpty());
            GameCanvas.init();
            assertEquals(x + 1, GameCanvas.player.posX);
        }
        finally
        {
            host.process.destroyForcibly();
        }
    }
}
