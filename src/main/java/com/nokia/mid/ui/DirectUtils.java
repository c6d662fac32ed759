package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet's way to Nokia's DirectGraphics.
 */
public class DirectUtils
{
    /** A DirectGraphics drawing through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphicsImpl(g);
    }
}
