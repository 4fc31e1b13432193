import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.HexFormat;

import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.emu.EmuServer;

// Test helper: one party hosting a game in a JVM of its own (ChannelBase.channels is static);
// it prints its name and events on stdout and broadcasts each hex line read on stdin, until stdin ends
public class HostParty
{
    static final String[] PROPERTIES = { "bluecove.stack", "bluecove.emu.rmiRegistryHost", "bluecove.emu.rmiRegistryPort", "java.rmi.server.hostname" };

    Process process;
    BufferedReader out;
    String name;

    // starts BlueCove's emulated radio in this JVM, on a free loopback port
    static void startRadio() throws Exception
    {
        int port;
        try(ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        EmuServer.main(new String[] { "--port", "" + port });
    }

    HostParty() throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"));
        for(String p : PROPERTIES)
            pb.command().add("-D" + p + "=" + System.getProperty(p));
        pb.command().add("HostParty");
        process = pb.redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        name = expect("name ");
    }

    // the rest of the first line that starts with prefix
    String expect(String prefix) throws Exception
    {
        for(String line; (line = out.readLine()) != null; )
            if(line.startsWith(prefix))
                return line.substring(prefix.length());
        throw new AssertionError("host ended before: " + prefix);
    }

    void send(String line)
    {
        PrintStream in = new PrintStream(process.getOutputStream(), true);
        in.println(line);
    }

    static String text(Object data)
    {
        return data instanceof byte[] ? HexFormat.of().formatHex((byte[])data) : String.valueOf(data);
    }

    public static void main(String args[]) throws Exception
    {
        ServerController server = new ServerController((what, data) -> System.out.println("event " + what + " " + text(data)));
        System.out.println("name " + LocalDevice.getLocalDevice().getFriendlyName());
        server.handleStartResult(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = in.readLine()) != null; )
            server.broadcast(HexFormat.of().parseHex(line));
        System.exit(0);
    }
}
