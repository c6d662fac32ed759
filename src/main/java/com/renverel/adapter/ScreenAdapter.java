package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Adapter;
import javax.microedition.lcdui.Graphics;
import javax.swing.JPanel;

/**
 * The ScreenAdapter class is abstract class that defines the default behaviors 
 * of Adapter classes in the Swing-based renderer.
 */
public abstract class ScreenAdapter extends JPanel implements Adapter
{
    /**
     * Source of the scale used by paintImmediately and getScale.
     */
    protected Controller controller;

    /**
     * The constructor of this class sets up a border layout, Swing
     * transparency, and makes the panel non-focusable.
     */
    public ScreenAdapter(Controller inController)
    {
        controller = inController;
        setLayout(new BorderLayout());
        setOpaque(false);
        // isFocusable is overridden as well, so the panel stays unfocusable even if
        // setFocusable(true) is called later.
        setFocusable(false);
    }

	public Controller getController()
	{
		return controller;
	}

    /**
     * Never focusable.
     */
    public boolean isFocusable()
    {
        return false;
    }
    
    /**
     * Makes key event processing publicly accessible.
     */
    public void processKeyEvent(KeyEvent e)
    {
        super.processKeyEvent(e);
    }

    /**
     * Default implementation is null.
     */
    public Graphics getOffscreenGraphics()
    {
        return null;
    }

    /**
     * Repaints this component immediately.
     */
    public void paintImmediately()
    {
        // The current size also goes through the scaling overload, so it is multiplied by the
        // scale too.
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    /**
     * Repaints the given region immediately, scaled by the controller's scale.
     */
    public void paintImmediately(int x, int y, int width, int height)
    {
        // Coordinates are multiplied by the scale and each result is truncated. For example, scale
        // 1.5 turns (10,10,20,20) into (15,15,30,30).
        double scale = getController().getScale();
        super.paintImmediately( (int)(x * scale), (int)(y * scale), 
                    (int)(width * scale), (int)(height * scale));
    }

    /**
     * This method does nothing, but exists here so subclasses can override it
     * to prepare for being shown.
     */
    public void showNotify()
    {
    }

    /**
     * This method does nothing, but exists here so subclasses can override it
     * to clean up after being hidden.
     */
    public void hideNotify()
    {
    }

    public double getScale()
	{
		return controller.getScale();
	}
}
