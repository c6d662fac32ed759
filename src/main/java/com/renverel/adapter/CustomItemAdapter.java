/*
 * Wraps a MIDP CustomItem in a Swing component and forwards painting, sizing, visibility, focus,
 * key and mouse events to the item's underscore callbacks. The constructor copies the default
 * focus traversal keys, adds the arrow keys, and turns off AWT traversal, so every key reaches
 * keyPressed and keyReleased. Those handlers first call checkTraversal, which asks the item to
 * traverse internally through traverse() and moves Swing focus only when the item declines. Key
 * codes become game actions or keypad codes, then go to the item and to any CanvasActionListeners.
 * lastKeyCode records the held key, which separates repeats from new presses and lets focusLost
 * send a release the item would otherwise never get.
 */
package com.renverel.adapter;

import java.awt.AWTKeyStroke;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class CustomItemAdapter
	extends ItemAdapter
	implements FocusListener, HierarchyListener, KeyListener, MouseListener, MouseMotionListener
{
	CustomItem item;
	/**
	 * Copies of the component's traversal key sets plus one arrow stroke each; checkTraversal
	 * matches keystrokes against them.
	 */
	Set nextFocusKeys;
	Set prevFocusKeys;
	Set upFocusKeys;
	Set downFocusKeys;
	Font font;
	/**
	 * Layout limits read by getPreferredSize; when both are 0 or less it falls back to the item's
	 * minimum size.
	 */
	int availableWidth = 0;
	int availableHeight = 0;
	/**
	 * Integer.MIN_VALUE means no key is currently held.
	 */
	private int lastKeyCode = Integer.MIN_VALUE;
	/**
	 * Created on the first add and set back to null once emptied, so fireCanvasActionEvent does
	 * nothing when no listener is registered.
	 */
	private Collection canvasActionListeners;
	static final Border emptyBorder = new EmptyBorder(0, 0, 0, 0);
	static final Border focusBorder = new CompoundBorder(new LineBorder(
				UIManager.getColor("TextField.selectionBackground"), 1, true),
			new EmptyBorder(0, 0, 0, 0));

	public CustomItemAdapter(Controller controller, CustomItem item)
	{
		super(controller);
		this.item = item;
		setBorder(emptyBorder);
		setRequestFocusEnabled(true);
		setFocusable(true);
		setOpaque(false);
		addHierarchyListener(this);
		addFocusListener(this);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		// Copied into HashSets so the arrow strokes can be added below.
		nextFocusKeys = new HashSet(getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
		prevFocusKeys = new HashSet(getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
		upFocusKeys = new HashSet(getFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS));
		downFocusKeys = new HashSet(getFocusTraversalKeys(KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS));
		// Arrow keys also move the focus.
		nextFocusKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_RIGHT, 0, false));
		prevFocusKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_LEFT, 0, false));
		upFocusKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_UP, 0, false));
		downFocusKeys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_DOWN, 0, false));
		// With AWT traversal off, Tab and the arrows arrive as ordinary key events and
		// checkTraversal decides whether focus leaves.
		setFocusTraversalKeysEnabled(false);
		// Builds the font before the first paint, because paintComponent uses it.
		didChange();
	}

	public void resized()
	{
		item._sizeChanged(getWidth(), getHeight());
	}

	public boolean isFocusable()
	{
		return true;
	}

	public int getAvailableWidth()
	{
		return availableWidth;
	}

	public void setAvailableWidth(int width)
	{
		availableWidth = width;
	}

	public int getAvailableHeight()
	{
		return availableHeight;
	}

	public void setAvailableHeight(int height)
	{
		availableHeight = height;
	}

	public void didChange()
	{
		font = Font.getDefaultFont();
		// At a scale of 1.5 the default font is derived at 1.5 times its size; at exactly 1.0 the
		// default font is used as is.
		double scale = controller.getUIItemScale();
		if (scale != 1.0)
		{
			font = font._deriveFont(font, (float) scale);
		}
		repaint();
	}

	public void repaint(int x, int y, int width, int height)
	{
		// The item paints at the component's own size, so the region is the component's at any
		// display scale.
		super.repaint(x, y, width, height);
	}

	public void paintComponent(Graphics g)
	{
		// Graphics state is reset on each paint (black, current font, solid stroke), so nothing
		// set by an earlier paint carries over.
		javax.microedition.lcdui.Graphics midpg = new javax.microedition.lcdui.Graphics((Graphics2D) g);
		midpg.setColor(0);
		midpg.setFont(font);
		midpg.setStrokeStyle(javax.microedition.lcdui.Graphics.SOLID);
		item._paint(midpg, getWidth(), getHeight());
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(item._getMinContentWidth(), item._getMinContentHeight());
	}

	public Dimension getPreferredSize()
	{
		// Each available dimension is clamped between the item's minimum and preferred size. For
		// example, available width 500, minimum 40 and preferred 120 give 120, and that width is
		// then used to ask for the preferred height. The preferred width is queried with the
		// component's current height.
		int width = availableWidth;
		int height = availableHeight;
		if (width <= 0 && height <= 0)
		{
			return new Dimension(item._getMinContentWidth(), item._getMinContentHeight());
		}
		if (width < item._getMinContentWidth())
		{
			width = item._getMinContentWidth();
		}
		else if (width > item._getPrefContentWidth(getHeight()))
		{
			width = item._getPrefContentWidth(getHeight());
		}
		if (height < item._getMinContentHeight())
		{
			height = item._getMinContentHeight();
		}
		else if (height > item._getPrefContentHeight(width))
		{
			height = item._getPrefContentHeight(width);
		}
		return new Dimension(width, height);
	}

	/**
	 * Fills view[] with the visible part of the item, lets the item move that rectangle in place,
	 * then scrolls the viewport to show it. A false result means the item cannot traverse further.
	 */
	private boolean traverse(int dir)
	{
		int viewportWidth = getWidth();
		int viewportHeight = getHeight();
		// Traverse origin is item bounds in viewport's
		// view by default.
		int view[] = new int[4];
		view[0] = 0;
		view[1] = 0;
		view[2] = getWidth();
		view[3] = getHeight();
		// Traverse origin is restricted to viewport's
		// visible rectangle intersect item bounds.
		JViewport viewport = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
		if (viewport != null)
		{
			Rectangle viewRect = viewport.getViewRect();
			viewportWidth = viewRect.width;
			viewportHeight = viewRect.height;
			Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
			rect = SwingUtilities.convertRectangle(this, rect, viewport.getView());
			// Suppose the item is 300 high at y=100 in the view and the visible rectangle spans y
			// 0 to 200. The intersection is y 100 to 200, which converts back to y=0, height 100
			// in item coordinates.
			rect = SwingUtilities.computeIntersection(viewRect.x, viewRect.y, viewRect.width, viewRect.height, rect);
			rect = SwingUtilities.convertRectangle(viewport.getView(), rect, this);
			view[0] = rect.x;
			view[1] = rect.y;
			view[2] = rect.width;
			view[3] = rect.height;
		}
		boolean res = item._traverse(dir, viewportWidth, viewportHeight, view);
		if (viewport != null)
		{
			Rectangle rect = new Rectangle(view[0], view[1], view[2], view[3]);
			rect = SwingUtilities.convertRectangle(this, rect, viewport);
			viewport.scrollRectToVisible(rect);
		}
		return res;
	}

	public static int transformGameActionKeyCode(int keyCode)
	{
		// Arrow and enter keys map to negative device key codes.
		int gameKey = 0;
		// 0 means the key is not a game action, and callers then use
		// CanvasAdapter.applyKeypadMapping.
		switch (keyCode)
		{
			case KeyEvent.VK_UP:
				gameKey = -1;
				break;
			case KeyEvent.VK_DOWN:
				gameKey = -2;
				break;
			case KeyEvent.VK_LEFT:
				gameKey = -3;
				break;
			case KeyEvent.VK_RIGHT:
				gameKey = -4;
				break;
			case KeyEvent.VK_ENTER:
				gameKey = -5;
				break;
		}
		return gameKey;
	}

	public void hierarchyChanged(HierarchyEvent e)
	{
		// Only showing changes of this component itself are forwarded, not events from other parts
		// of the hierarchy.
		if (e.getComponent() == this && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
		{
			if (isShowing())
			{
				item._showNotify();
			}
			else
			{
				item._hideNotify();
			}
		}
	}

	public void focusGained(FocusEvent e)
	{
		// Temporary focus changes, such as switching windows, leave the border and item state
		// untouched.
		if (e.isTemporary())
		{
			return;
		}
		// Set an appropriate border.
		setBorder(focusBorder);
		// Only traverse once the item is inside a container.
		Container parent = getParent();
		if (parent == null)
		{
			return;
		}
		// Enter the item without a traverse direction.
		int dir = 0;
		traverse(dir);
	}

	public void focusLost(FocusEvent e)
	{
		if (e.isTemporary())
		{
			return;
		}
		// Restore the border.
		setBorder(emptyBorder);
		// A key is still held, so a release is delivered before the item loses focus.
		if (lastKeyCode != Integer.MIN_VALUE)
		{
			// Release the last pressed key, since the item
			// no longer gets the release event once it has
			// lost the focus.
			KeyEvent ke = null;
			int c = transformGameActionKeyCode(lastKeyCode);
			if (c == 0)
			{
				// A synthetic event is built only so applyKeypadMapping can map the stored key
				// code.
				ke = new KeyEvent(this, 1,
					Calendar.getInstance().getTime().getTime(), 0, lastKeyCode, ' ', KeyEvent.KEY_LOCATION_NUMPAD);
				c = CanvasAdapter.applyKeypadMapping(ke, controller);
			}
			lastKeyCode = Integer.MIN_VALUE;
			item._keyReleased(c);
			fireCanvasActionEvent(c, false);
		}
		// Runs after any pending release, so the item sees the release before it traverses out.
		item._traverseOut();
	}

	public void keyPressed(KeyEvent e)
	{
		// Check for traversal first.
		checkTraversal(KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers()));
		int c = transformGameActionKeyCode(e.getKeyCode());
		if (c == 0)
		{
			c = CanvasAdapter.applyKeypadMapping(e, controller);
		}
		fireCanvasActionEvent(c, true);
		// The same code arriving again without a release in between is an auto-repeat of a held
		// key.
		if (lastKeyCode == e.getKeyCode())
		{
			item._keyRepeated(c);
		}
		else
		{
			lastKeyCode = e.getKeyCode();
			item._keyPressed(c);
		}
	}

	public void keyReleased(KeyEvent e)
	{
		// Cleared first, so the next press of this key counts as new rather than as a repeat.
		lastKeyCode = Integer.MIN_VALUE;
		checkTraversal(KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), true));
		int c = transformGameActionKeyCode(e.getKeyCode());
		if (c == 0)
		{
			c = CanvasAdapter.applyKeypadMapping(e, controller);
		}
		item._keyReleased(c);
		fireCanvasActionEvent(c, false);
	}

	public void keyTyped(KeyEvent ke)
	{
	}

	public boolean checkTraversal(KeyStroke ks)
	{
		// Returns true only for forward and backward keys; up and down are acted on but return
		// false.
		if (nextFocusKeys.contains(ks))
		{
			// Focus moves to the next component only when the item cannot move further right
			// itself.
			if (!traverse(Canvas.RIGHT))
			{
				transferFocus();
			}
			return true;
		}
		else if (prevFocusKeys.contains(ks))
		{
			if (!traverse(Canvas.LEFT))
			{
				transferFocusBackward();
			}
			return true;
		}
		if (upFocusKeys.contains(ks))
		{
			// Up falls back to backward focus transfer and down to forward, mirroring left and
			// right.
			if (!traverse(Canvas.UP))
			{
				transferFocusBackward();
			}
		}
		else if (downFocusKeys.contains(ks))
		{
			if (!traverse(Canvas.DOWN))
			{
				transferFocus();
			}
		}
		return false;
	}

	public void addCanvasActionListener(CanvasActionListener listener)
	{
		if (canvasActionListeners == null)
		{
			canvasActionListeners = new HashSet();
		}
		canvasActionListeners.add(listener);
	}

	public void removeCanvasActionListener(CanvasActionListener listener)
	{
		if (canvasActionListeners == null)
		{
			return;
		}
		canvasActionListeners.remove(listener);
		if (canvasActionListeners.isEmpty())
		{
			canvasActionListeners = null;
		}
	}

	public void fireCanvasActionEvent(int gameAction, boolean fire)
	{
		if (canvasActionListeners != null)
		{
			// Event type 1 is a press, 2 a release.
			CanvasActionEvent event = new CanvasActionEvent(gameAction, item,
				fire ? 1 : 2);
			for (Iterator i = canvasActionListeners.iterator(); i
				.hasNext();)
			{
				((CanvasActionListener) i.next()).canvasActionInvoked(event);
			}
		}
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void mousePressed(MouseEvent ev)
	{
		// Request the focus.
		if (!hasFocus())
		{
			requestFocus();
		}
		// Coordinates are relative to the component, which is the same pixel space paintComponent
		// gives the item.
		item._pointerPressed(ev.getX(), ev.getY());
	}

	public void mouseReleased(MouseEvent ev)
	{
		item._pointerReleased(ev.getX(), ev.getY());
	}

	public void mouseMoved(MouseEvent ev)
	{
	}

	public void mouseDragged(MouseEvent ev)
	{
		// The item paints at the component's own size, so its pixels are the component's, as for
		// press and release.
		item._pointerDragged(ev.getX(), ev.getY());
	}
}
