/**
 * Receives numbered events, each with optional data, from ServerController and
 * BluetoothDiscoverer.
 */
public interface EventHandler
{
    void handleEvent(int what, Object data);
}
