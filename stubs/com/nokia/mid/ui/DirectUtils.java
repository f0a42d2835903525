// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which the phone provides and
// no registry serves: hands out a DirectGraphics that draws through the given Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
