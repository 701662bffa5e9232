package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control: the emulator has no backlight to set.
 */
public final class DeviceControl {

    /**
     * Does nothing here; Nokia's version sets the device backlight.
     */
    public static void setLights(int light, int level) {
    }
}
