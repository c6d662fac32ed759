package com.renverel.adapter;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Shows a Canvas. The canvas paints into an off-screen buffer that holds the canvas at the display
 * scale, and the buffer is drawn on the screen. The adapter is the focus owner and the key and
 * mouse listener of its screen and passes keys and pointer events on to the canvas.
 */
public class CanvasAdapter extends ScreenAdapter implements KeyListener, MouseListener, MouseMotionListener
{
    /** The code of the select key */
    public static final int KEY_START = -5;

    /** The canvas shown */
    protected Canvas target;

    /** At most this many redraws a second; 0 for no cap (MPP-FPS-Cap) */
    private final int frameCap;

    /** Milliseconds a MIDlet thread waits after each redraw it asks for; 0 for none (MPP-FPS-Lag) */
    private final int frameLag;

    private final boolean mouseEvents;
    private final boolean suppressServiceRepaints;

    /** The buffer and the scale it was made at */
    private BufferedImage buffer;
    private double bufferScale;

    /** The region still to be painted by the canvas, if pendingPaint */
    private final Rectangle dirty = new Rectangle();
    private boolean pendingPaint;
    private final Object lock = new Object();

    /** When the screen was last redrawn, and the timer that redraws once the frame cap allows */
    private long lastFrame;
    private final Timer frameTimer;

    /** AWT codes of the keys held, to tell a repeat from a press */
    private final Set heldKeys = new HashSet();

    private final List canvasActionListeners = new ArrayList();

    public CanvasAdapter(Controller inController, Canvas inCanvas, int inFrameCap, int inFrameLag)
    {
        super(inController);
        target = inCanvas;
        frameCap = inFrameCap;
        frameLag = inFrameLag;
        mouseEvents = "true".equalsIgnoreCase(inController.getAppProperty(WindowController.MPP_ENABLE_MOUSE_EVENTS));
        suppressServiceRepaints = "true".equalsIgnoreCase(inController.getAppProperty(WindowController.MPP_SUPPRESS_SERVICE_REPAINTS));
        frameTimer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
            }
        });
        frameTimer.setRepeats(false);
        setFocusTraversalKeysEnabled(false);
        addKeyListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    public Canvas _getTarget()
    {
        return target;
    }

    /** Unlike other screens, a canvas takes the keyboard focus */
    public boolean isFocusable()
    {
        return true;
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(controller.getPreferredWidth(), controller.getPreferredHeight());
    }

    /**
     * A new Graphics on the off-screen buffer, in canvas coordinates. A plain canvas's buffer is
     * made again when the display scale changes; a GameCanvas keeps its buffer, since the MIDlet
     * holds Graphics on it.
     */
    public Graphics getOffscreenGraphics()
    {
        synchronized (lock) {
            double scale = controller.getScale();
            if (buffer == null || (bufferScale != scale && !(target instanceof GameCanvas))) {
                int width = target.getWidth(), height = target.getHeight();
                BufferedImage old = buffer;
                buffer = new BufferedImage((int)Math.ceil(width * scale), (int)Math.ceil(height * scale), BufferedImage.TYPE_INT_RGB);
                bufferScale = scale;
                if (old != null) {
                    java.awt.Graphics2D g = buffer.createGraphics();
                    g.drawImage(old, 0, 0, buffer.getWidth(), buffer.getHeight(), null);
                    g.dispose();
                }
            }
            return new Graphics(buffer, bufferScale);
        }
    }

    /** The scale or size changed: lay out again and paint the whole canvas */
    public void didChange()
    {
        revalidate();
        target.repaint();
    }

    public void showNotify()
    {
        requestFocusInWindow();
        target._showNotify();
        target.repaint();
    }

    public void hideNotify()
    {
        heldKeys.clear();
        target._hideNotify();
    }

    /** Canvas.repaint: adds the region to the pending paint and asks for a redraw */
    public void repaintCanvas(int x, int y, int width, int height)
    {
        synchronized (lock) {
            if (pendingPaint) {
                dirty.add(new Rectangle(x, y, width, height));
            } else {
                dirty.setBounds(x, y, width, height);
                pendingPaint = true;
            }
        }
        requestFrame();
    }

    /**
     * Canvas.serviceRepaints: the pending paint is done and shown before it returns (a no-op
     * when MPP-Suppress-Service-Repaints is true).
     */
    public void serviceRepaints()
    {
        if (suppressServiceRepaints) return;
        synchronized (lock) {
            if (!pendingPaint) return;
        }
        showFrame(0, 0, target.getWidth(), target.getHeight());
    }

    /** GameCanvas.flushGraphics: shows a region of the buffer before it returns */
    public void flushGraphics(int x, int y, int width, int height)
    {
        showFrame(x, y, width, height);
    }

    /**
     * Redraws a region on the screen now, after waiting for the frame cap; on the event thread,
     * which may not wait, a redraw that comes too soon is left to the frame timer instead.
     */
    private void showFrame(final int x, final int y, final int width, final int height)
    {
        Runnable paint = new Runnable() {
            public void run() {
                paintPending();
                lastFrame = System.currentTimeMillis();
                if (isShowing()) paintImmediately(x, y, width, height);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            if (frameDelay() > 0) {
                requestFrame();
            } else {
                paint.run();
            }
            return;
        }
        long delay = frameDelay();
        try {
            if (delay > 0) Thread.sleep(delay);
            SwingUtilities.invokeAndWait(paint);
            if (frameLag > 0) Thread.sleep(frameLag);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace();
        }
    }

    /** Milliseconds until the frame cap allows the next redraw */
    private long frameDelay()
    {
        if (frameCap <= 0) return 0;
        return lastFrame + 1000 / frameCap - System.currentTimeMillis();
    }

    /** Asks Swing for a redraw, now or when the frame cap allows */
    private void requestFrame()
    {
        long delay = frameDelay();
        if (delay <= 0) {
            repaint();
        } else if (!frameTimer.isRunning()) {
            frameTimer.setInitialDelay((int)delay);
            frameTimer.restart();
        }
    }

    /** Lets the canvas paint the pending region into the buffer (on the event thread) */
    private void paintPending()
    {
        Rectangle region;
        synchronized (lock) {
            if (!pendingPaint) return;
            region = new Rectangle(dirty);
            pendingPaint = false;
        }
        Graphics g = getOffscreenGraphics();
        try {
            g.setClip(region.x, region.y, region.width, region.height);
            target._paint(g);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            g._g2d.dispose();
        }
    }

    protected void paintComponent(java.awt.Graphics g)
    {
        super.paintComponent(g);
        paintPending();
        lastFrame = System.currentTimeMillis();
        BufferedImage image;
        synchronized (lock) {
            image = buffer;
        }
        if (image == null) return;
        double scale = controller.getScale();
        g.drawImage(image, 0, 0, (int)Math.ceil(target.getWidth() * scale), (int)Math.ceil(target.getHeight() * scale), null);
    }

    public void addCanvasActionListener(CanvasActionListener listener)
    {
        synchronized (canvasActionListeners) {
            if (!canvasActionListeners.contains(listener)) canvasActionListeners.add(listener);
        }
    }

    public void removeCanvasActionListener(CanvasActionListener listener)
    {
        synchronized (canvasActionListeners) {
            canvasActionListeners.remove(listener);
        }
    }

    private List listeners()
    {
        synchronized (canvasActionListeners) {
            return new ArrayList(canvasActionListeners);
        }
    }

    /**
     * Turns a key event into the code KeyController.applyKeypadMapping takes (after the keypad
     * inversion): numpad digits become VK_0..VK_9, VK_MULTIPLY '*' and VK_MINUS '#'. Then applies
     * the keycode overrides and the keypad mapping.
     */
    public static int applyKeypadMapping(KeyEvent e, Controller controller)
    {
        int code = KeyController.processInversion(e.getKeyCode(), controller);
        if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
            code = KeyEvent.VK_0 + code - KeyEvent.VK_NUMPAD0;
        } else if (code == KeyEvent.VK_MULTIPLY) {
            code = Canvas.KEY_STAR;
        } else if (code == KeyEvent.VK_MINUS) {
            code = Canvas.KEY_POUND;
        }
        return KeyController.applyKeypadMapping(code, controller);
    }

    public void keyPressed(KeyEvent e)
    {
        boolean repeated = !heldKeys.add(new Integer(e.getKeyCode()));
        int code = applyKeypadMapping(e, controller);
        if (offerKey(e, true)) return;
        if (repeated) {
            target._keyRepeated(code);
        } else {
            target._keyPressed(code);
        }
        fireCanvasActionEvent(code, 1);
    }

    public void keyReleased(KeyEvent e)
    {
        heldKeys.remove(new Integer(e.getKeyCode()));
        int code = applyKeypadMapping(e, controller);
        if (offerKey(e, false)) return;
        target._keyReleased(code);
        fireCanvasActionEvent(code, 2);
    }

    public void keyTyped(KeyEvent e)
    {
    }

    /** Offers a key to the key generators listening here; true when one has taken it */
    private boolean offerKey(KeyEvent e, boolean pressed)
    {
        for (Iterator i = listeners().iterator(); i.hasNext();) {
            Object listener = i.next();
            if (listener instanceof KeyGeneratorListener
                && ((KeyGeneratorListener)listener).processAction(target, e.getKeyCode(), pressed)) {
                return true;
            }
        }
        return false;
    }

    /** Tells the listeners of a key; number, star and pound keys by code, others by game action */
    private void fireCanvasActionEvent(int code, int type)
    {
        int action = code;
        boolean numberKey = (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
            || code == Canvas.KEY_STAR || code == Canvas.KEY_POUND;
        if (!numberKey && target.getGameAction(code) != 0) action = target.getGameAction(code);
        CanvasActionEvent event = new CanvasActionEvent(action, target, type);
        for (Iterator i = listeners().iterator(); i.hasNext();) {
            ((CanvasActionListener)i.next()).canvasActionInvoked(event);
        }
    }

    public void mousePressed(MouseEvent e)
    {
        requestFocusInWindow();
        if (mouseEvents) target._pointerPressed(toCanvas(e.getX()), toCanvas(e.getY()));
    }

    public void mouseDragged(MouseEvent e)
    {
        if (mouseEvents) target._pointerDragged(toCanvas(e.getX()), toCanvas(e.getY()));
    }

    public void mouseReleased(MouseEvent e)
    {
        if (mouseEvents) target._pointerReleased(toCanvas(e.getX()), toCanvas(e.getY()));
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e)
    {
    }

    /** Screen pixels to canvas pixels */
    private int toCanvas(int screen)
    {
        return (int)(screen / controller.getScale());
    }
}
