// Stand-in for the handset maker's graphics helper (com.nokia.mid.ui.DirectUtils), which no
// registry serves: hands back a DirectGraphics over the given MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics() {
        };
    }
}
