/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int t = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : manipulation == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                        : manipulation == (FLIP_HORIZONTAL | FLIP_VERTICAL) ? Sprite.TRANS_ROT180 : -1;
                // Any other manipulation, such as Nokia's rotation codes, draws unchanged here.
                if (t < 0) {
                    g.drawImage(img, x, y, anchor);
                } else {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
                }
            }
        };
    }
}
