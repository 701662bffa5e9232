/**
 * Background thread that runs Game.checkStatus and, under Game.lock, calls onConnected for 0 and
 * onConnectFailed with any other code; an exception stores its text in Game.errorMessage and
 * reports code 1.
 */
final class StatusCheckThread extends Thread
{    
    public final void run()
    {
        try
        {  
            int result = Game.checkStatus();
            
            synchronized (Game.lock)
            {
                switch (result)
                {
                    case 0: 
                        Game.onConnected(); 
                        break;

                    default: 
                        Game.onConnectFailed(result); 
                        break;
                }
            }
        }
        
        catch (Exception e)
        {
            synchronized (Game.lock)
            {
                Game.errorMessage = e.toString();
                Game.onConnectFailed(1);
            }
        }
    }
}
