/**
 * Hintergrund-Thread, der die Dienst-Suche ausführt und das Ergebnis meldet.
 */
final class DiscoveryThread extends Thread {

    public final void run() {
        int result;
        try {
            // Blocks this thread for the whole service search, then reports under Game.lock:
            // status 0 goes on to Game.startSearch, and any other code goes to handleScanResult.
            result = BluetoothScanner.searchServices();
            synchronized (Game.lock) {
                switch (result) {
                    case 0:
                        Game.startSearch();
                        break;
                    default:
                        Game.handleScanResult(result);
                        break;
                }
            }
        } catch (Exception e) {
            // An unexpected exception is shown as scan error 1 with its text.
            synchronized (Game.lock) {
                Game.errorMessage = e.toString();
                Game.showScanError(1);
            }
        }
    }
}
