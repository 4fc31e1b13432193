/**
 * Reader thread body: calls channel.read while the channel is open, sleeping a full 80 ms whenever
 * the last read took under 80 ms; lastRead starts at 0, so the first pass never sleeps.
 */
public class ReadLoop
    implements Runnable
{
    ChannelBase channel;

    public ReadLoop(ChannelBase channel)
    {
        this.channel = channel;
    }

    public void run()
    {
        long lastRead = 0L;
        while(channel.open) 
        {
            channel.read();
            if(System.currentTimeMillis() - lastRead < 80L)
                try
                {
                    Thread.sleep(80L);
                }
                catch(InterruptedException exception) { }
            lastRead = System.currentTimeMillis();
        }
    }
}
