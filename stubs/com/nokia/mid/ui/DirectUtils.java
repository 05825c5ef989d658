/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: hands out a
 * DirectGraphics that draws through the MIDP Graphics (0 = as is, 8192 = mirrored left to right,
 * 16384 = mirrored top to bottom, both = turned half round).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
                int transform = flips == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : flips == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                        : flips != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
