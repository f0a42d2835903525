// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which the phone provides and
// no registry serves: a Canvas that covers the whole screen, soft keys included (-6 and -7).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
