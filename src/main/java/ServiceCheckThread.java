/*
 * Background thread that connects to the first record in BluetoothScanner.services and reports
 * under Game.lock: result 0 calls onConnected, any other code calls onConnectFailed with it, and
 * an exception stores its text in errorMessage and reports code 1.
 */
import javax.bluetooth.ServiceRecord;

final class ServiceCheckThread extends Thread
{    
    public final void run()
    {
        try
        {  
            // An empty services vector throws here, ending in the catch branch with code 1.
            int result = BluetoothScanner.connect((ServiceRecord) BluetoothScanner.services.elementAt(0));
            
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
