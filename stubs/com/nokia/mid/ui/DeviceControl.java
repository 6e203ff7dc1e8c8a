/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The backlight
 * is a device of the phone; the emulator has none, so setting it changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }
}
