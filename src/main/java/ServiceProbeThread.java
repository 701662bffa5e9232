/**
 * Background thread that runs BluetoothScanner.runInquiry and, holding Game.lock, reports 0
 * through onInquiryDone and other codes through onInquiryFailed; an exception stores its text in
 * Game.errorMessage and calls onConnectFailed with 1.
 */
final class ServiceProbeThread extends Thread
{
    public final void run()
    {
        try
        {  
            int result = BluetoothScanner.runInquiry();
            
            synchronized (Game.lock)
            {
                switch (result)
                {
                    case 0: 
                        Game.onInquiryDone();
                        break;

                    default: 
                        Game.onInquiryFailed(result);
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
