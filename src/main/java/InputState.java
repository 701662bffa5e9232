/**
 * Sammelt Tastendruecke zwischen zwei Updates; der Gameloop holt sie
 * einmal pro Frame ab.
 */
abstract class InputState {

    private static int pressedFlags;
    private static int keyBuffer;

    public static final void reset() {
        pressedFlags = 0;
        keyBuffer = 0;
    }

    /**
     * Buffers each press, so a key pressed and released between two frames still counts.
     */
    public static final void accumulateKey(int keyCode) {
        keyBuffer |= GameCanvas.toGameAction(keyCode);
    }

    /**
     * Only in controlMode 1 do LEFT, RIGHT and FIRE become flags 1, 2 and 4, and star becomes 8
     * while Game.canFire is false. For example, LEFT with FIRE gives 5. Other modes return 0, and
     * both stores are cleared on every call.
     */
    public static final int consumeKeys() {
        int keys;
        keys = keyBuffer | GameCanvas.keysHeld;
        if (Game.controlMode == 1) {
            if ((keys & 4) != 0) pressedFlags |= 1;
            if ((keys & 8) != 0) pressedFlags |= 2;
            if ((keys & 16) != 0) pressedFlags |= 4;
            if (((keys & 32) != 0)
                    && !Game.canFire()) {
                pressedFlags |= 8;
            }
        }
        keys = pressedFlags;
        pressedFlags = 0;
        keyBuffer = 0;
        return keys;
    }

}
