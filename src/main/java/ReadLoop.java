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
        long timer = 0L;
        while(channel.open) 
        {
            channel.read();
            if(System.currentTimeMillis() - timer < 80L)
                try
                {
                    Thread.sleep(80L);
                }
                catch(InterruptedException exception) { }
            timer = System.currentTimeMillis();
        }
    }
}
