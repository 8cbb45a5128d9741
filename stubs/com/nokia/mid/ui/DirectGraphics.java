/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: the one drawing call
 * the game makes, with the flip codes it passes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
