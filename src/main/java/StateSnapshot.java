abstract class StateSnapshot
{
    /**
     * One snapshot slot only: each save replaces the previous one.
     */
    private static Racer savedRadio; 
    private static int[] savedValuesD  = new int[2]; 
    private static int[] savedValuesH = new int[2];   
    private static int[] savedValuesG = new int[2];   
    private static int[] savedArrayL; 
    private static int[] savedArrayM;  
    private static int[] savedArrayN; 
    private static int[] savedArrayO; 
    private static int savedK; 
    private static boolean restoring = false;
    
    
    public static void saveState()
    {
        // Skipped during a restore so restore's own calls cannot overwrite the snapshot being
        // applied.
        if (!restoring)
        {
            savedRadio = Game.racer;
            
            int i = 2;
            
            // Counts down over the two players, indices 1 then 0.
            while (--i >= 0)
            {
                savedValuesD[i] = Game.players[i].wins;
                savedValuesH[i] = Game.players[i].state;
                savedValuesG[i] = Game.players[i].getStats().total;
            }
            // Arrays are copied so later game changes do not alter the snapshot.
            savedArrayL = Game.copyOf(Game.progress);
            savedArrayM = Game.copyOf(Game.records);
            savedArrayN = Game.copyOf(Game.inventory);
            savedArrayO = Game.copyOf(Game.options);
            savedK = Game.selectedIndex;
        }
    }

    
    public static void restoreState()
    {
        restoreSnapshot(false);
    }

    
    public static void restoreSnapshot(boolean resetMode)
    {
        // Set before any game calls so saveState ignores them until the restore finishes.
        restoring = true;        
        
        Game.setScreen(1);
        int i = 2;
        
        while (--i >= 0)
        {
            Game.players[i].wins = savedValuesD[i];
            Game.players[i].state = savedValuesH[i];
            Game.players[i].getStats().total = savedValuesG[i];
        }
        
        // optionally force the current player's mode back to 3
        
        if (resetMode)
        {
            Game.getCurrentPlayer().state = 3;
        }
        
        // Copies again so the snapshot stays reusable for another restore.
        Game.progress = Game.copyOf(savedArrayL);
        Game.records = Game.copyOf(savedArrayM);
        Game.inventory = Game.copyOf(savedArrayN);
        Game.options = Game.copyOf(savedArrayO);
        Game.selectedIndex = savedK;        
        Game.setRacer(savedRadio);
        
        restoring = false;
    }
}
