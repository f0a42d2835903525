// Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, which the phone provides and
// no registry serves. The emulator has no backlight, so setting the lights does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }
}
