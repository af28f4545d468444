// Stand-in for the handset maker's extended graphics type (com.nokia.mid.ui.DirectGraphics),
// which no registry serves: the game asks for it and calls none of its members.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
