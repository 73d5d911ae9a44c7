/*
 * Stand-in for com.nokia.mid.ui.FullCanvas, the phone maker's API that the device itself
 * provides and that no registry serves. It is only what the game calls: a Canvas in full-screen
 * mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
