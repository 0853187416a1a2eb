/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves, so that
 * the game runs in MicroEmulator. Built on MIDP 2.0: a Canvas that fills the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
