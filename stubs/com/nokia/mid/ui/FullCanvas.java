/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: a full-screen MIDP 2.0
 * Canvas whose soft-key codes are MicroEmulator's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
