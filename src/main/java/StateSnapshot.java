/**
 * Keeps one snapshot of game progress so it can be rolled back. saveState records the racer
 * reference, each of the two players' wins, state and stats total, the results of Game.copyOf on
 * progress, records, inventory and options, and the selected index. restoreSnapshot switches to
 * screen 1, writes all of these back through Game.copyOf again, optionally sets the current
 * player's state to 3, and reinstalls the racer with setRacer. The restoring flag turns any
 * saveState call made during a restore into a no-op, so the snapshot is not overwritten halfway.
 * Until saveState first runs, the four array snapshots are null.
 */
abstract class StateSnapshot
{
    private static Racer savedRacer; 
    private static int[] savedWins  = new int[2]; 
    private static int[] savedMeters = new int[2];   
    private static int[] savedTotals = new int[2];   
    private static int[] savedProgress; 
    private static int[] savedRecords;  
    private static int[] savedInventory; 
    private static int[] savedOptions; 
    private static int savedSelectedIndex; 
    private static boolean restoring = false;
    
    
    public static void saveState()
    {
        if (!restoring)
        {
            savedRacer = Game.racer;
            
            int i = 2;
            
            while (--i >= 0)
            {
                savedWins[i] = Game.players[i].wins;
                savedMeters[i] = Game.players[i].state;
                savedTotals[i] = Game.players[i].getStats().total;
            }
            savedProgress = Game.copyOf(Game.progress);
            savedRecords = Game.copyOf(Game.records);
            savedInventory = Game.copyOf(Game.inventory);
            savedOptions = Game.copyOf(Game.options);
            savedSelectedIndex = Game.selectedIndex;
        }
    }

    
    public static void restoreState()
    {
        restoreSnapshot(false);
    }

    
    public static void restoreSnapshot(boolean resetMode)
    {
        restoring = true;        
        
        Game.setScreen(1);
        int i = 2;
        
        while (--i >= 0)
        {
            Game.players[i].wins = savedWins[i];
            Game.players[i].state = savedMeters[i];
            Game.players[i].getStats().total = savedTotals[i];
        }
        
        // optionally force the current player's mode back to 3
        
        if (resetMode)
        {
            Game.getCurrentPlayer().state = 3;
        }
        
        Game.progress = Game.copyOf(savedProgress);
        Game.records = Game.copyOf(savedRecords);
        Game.inventory = Game.copyOf(savedInventory);
        Game.options = Game.copyOf(savedOptions);
        Game.selectedIndex = savedSelectedIndex;        
        Game.setRacer(savedRacer);
        
        restoring = false;
    }
}
