package com.renverel.adapter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.UIManager;

/**
 * The rows of a Form: each row is a label above its item's component(s), one row under the other,
 * as wide as the scroll pane's viewport.
 */
public class FormPanel extends JPanel implements ComponentListener, Scrollable
{
	FormAdapter adapter;
	String labelPostfix = ":";
	/** The label components, rescaled by didChange */
	ArrayList labels = new ArrayList();
	int rows = 0;
	boolean listening = false;
	/** Tells a custom item when its size changes (CustomItem.sizeChanged) */
	private final ComponentAdapter sizeListener = new ComponentAdapter()
	{
		public void componentResized( ComponentEvent event )
		{
			((CustomItemAdapter)event.getComponent()).resized();
		}
	};

	public FormPanel( FormAdapter inAdapter )
	{
		// Rows keep their preferred heights even when a row is wider than the form: GridBagLayout
		// would otherwise fall back to every component's minimum size.
		super( new GridBagLayout()
		{
			protected java.awt.GridBagLayoutInfo getLayoutInfo( java.awt.Container parent, int sizeflag )
			{
				return super.getLayoutInfo( parent, PREFERREDSIZE );
			}
		} );
		adapter = inAdapter;
	}

	/**
	 * Text put after every label, e.g. ":".
	 */
	public void setLabelPostfix( String postfix )
	{
		labelPostfix = postfix == null ? "" : postfix;
	}

	public void addRow( String label, Component component )
	{
		addRow( label, new Component[] { component }, 4, 4 );
	}

	/**
	 * Adds the label (if any) and then the components, each on its own line; the two ints are the
	 * row's horizontal and vertical padding.
	 */
	public void addRow( String label, Component[] components, int padX, int padY )
	{
		if ( label != null && label.length() > 0 )
		{
			JLabel labelComponent = new JLabel( label + labelPostfix );
			labelComponent.setFont( scaledLabelFont( adapter.getController() ) );
			labels.add( labelComponent );
			add( labelComponent, constraints( new Insets( padY, padX, 0, padX ) ) );
		}
		for ( int i = 0; i < components.length; i++ )
		{
			GridBagConstraints c = constraints( new Insets( padY, padX, padY, padX ) );
			// a custom item keeps the size it asks for
			if ( components[i] instanceof CustomItemAdapter )
			{
				c.fill = GridBagConstraints.NONE;
				components[i].removeComponentListener( sizeListener );
				components[i].addComponentListener( sizeListener );
			}
			add( components[i], c );
		}
	}

	private GridBagConstraints constraints( Insets insets )
	{
		return new GridBagConstraints( 0, rows++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.HORIZONTAL, insets, 0, 0 );
	}

	public void removeAll()
	{
		super.removeAll();
		labels.clear();
		rows = 0;
	}

	/**
	 * Rescales the labels' fonts to the controller's item scale.
	 */
	public void didChange( Controller inController )
	{
		for ( int i = 0; i < labels.size(); i++ )
			((JLabel)labels.get( i )).setFont( scaledLabelFont( inController ) );
	}

	private java.awt.Font scaledLabelFont( Controller inController )
	{
		java.awt.Font font = UIManager.getFont( "Label.font" );
		return font.deriveFont( java.awt.Font.BOLD, (float)(font.getSize2D() * inController.getUIItemScale()) );
	}

	/**
	 * Gives each CustomItemAdapter the width and height it may take (the visible area inside the
	 * border), then lays the rows out again. The event may be null.
	 */
	public void componentResized( ComponentEvent event )
	{
		Dimension area = getParent() instanceof JViewport ? ((JViewport)getParent()).getExtentSize() : adapter.getSize();
		Insets insets = getInsets();
		for ( int i = 0; i < getComponentCount(); i++ )
		{
			Component component = getComponent( i );
			if ( component instanceof CustomItemAdapter )
			{
				CustomItemAdapter custom = (CustomItemAdapter)component;
				custom.setAvailableWidth( area.width - insets.left - insets.right );
				custom.setAvailableHeight( area.height - insets.top - insets.bottom );
			}
		}
		revalidate();
	}

	public void componentMoved( ComponentEvent event ) {}
	public void componentShown( ComponentEvent event ) {}
	public void componentHidden( ComponentEvent event ) {}

	/**
	 * Starts or stops following the size of the form's adapter.
	 */
	public void listen( boolean listen )
	{
		if ( listen == listening )
			return;
		listening = listen;
		if ( listen )
			adapter.addComponentListener( this );
		else
			adapter.removeComponentListener( this );
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction )
	{
		return 16;
	}

	public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction )
	{
		return visibleRect.height;
	}

	/** The rows are as wide as the viewport, so text wraps */
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
}
