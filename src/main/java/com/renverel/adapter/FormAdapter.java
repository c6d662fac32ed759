package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * Lays out the items of a Form as labeled rows in one scrolling FormPanel and forwards key events
 * to the focused custom item.
 */
public class FormAdapter extends ScreenAdapter 
{
	Form target;
	FormPanel panel;
	JScrollPane scrollPane;
	List lastLabels   = null;
	List lastAdapters = null;
	
	public FormAdapter( Controller inController, Form inForm )
	{
		super( inController );
		
		setFocusable( false );
		this.target = inForm;
		panel = new FormPanel( this );
		panel.setFocusable( false );
		panel.setOpaque(false);
		panel.setBorder( new EmptyBorder( 12, 12, 12, 12 ) );
		panel.setLabelPostfix( "" );
		scrollPane = new JScrollPane( panel );
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add( scrollPane, BorderLayout.CENTER );
	}
	
	/**
	 * Every item adapter refreshes on each call, but the rows are rebuilt only when the labels or
	 * adapters differ from the last build.
	 */
	public void didChange()
	{
		boolean shouldHaveBorder = true;
		
		int size = target.size();
		
		List labels   = new LinkedList();
		List adapters = new LinkedList();
		for ( int i=0; i<size; i++ )
		{
			Item item = target.get( i );
			labels.add( item.getLabel() );
			ItemAdapter currentAdapter = (ItemAdapter) item._getAdapter();
			currentAdapter.didChange();
			adapters.add( currentAdapter );
		}
		
		// if there is only one item of type CustomItemAdapter and its label is null or an empty string,
		// then the adapter likely wants to fill the entire container, so make the border zero by default
		if ( adapters.size() == 1 && adapters.get(0) instanceof CustomItemAdapter && labels.size() == 1 )
		{
			String label = (String) labels.get(0);
			if ( label == null || label.equals(""))
			{
				panel.setBorder( null );
				shouldHaveBorder = false;
			}
		}

		// don't mess around with the default border if it has been changed elsewhere
		if ( shouldHaveBorder && panel.getBorder() == null )
			panel.setBorder( new EmptyBorder( 12, 12, 12, 12 ) );
			
		panel.didChange( controller );
		
		// if the form was empty before, move focus to the first item once it has been added
		if ( lastAdapters != null && lastAdapters.size() == 0 )
			EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					if ( lastAdapters != null && lastAdapters.size() > 0 )
					{
						((Component)lastAdapters.get(0)).requestFocusInWindow();
				        ((Component)lastAdapters.get(0)).transferFocus();
					}
				}
			} );
		
		// List equality compares the elements in order, so the same adapters with the same labels
		// skip removeAll and keep their focus and state.
		if ( lastLabels == null || lastAdapters == null || 
			 !lastLabels.equals( labels ) || !lastAdapters.equals( adapters ) )
		{
			lastLabels   = labels;
			lastAdapters = adapters;
			panel.removeAll();
			for ( int i=0; i<size; i++ )
			{
				Item currentItem        = target.get( i );
				ItemAdapter currentAdapter = (ItemAdapter)currentItem._getAdapter();
				
				// Every item must have an adapter by this point.
				if ( currentAdapter == null )
					throw new RuntimeException( "Should never happen: null adapter for object: " + currentItem );
				
				if ( currentAdapter instanceof CustomItemAdapter )
					panel.addRow( currentItem.getLabel(), new Component[] { currentAdapter }, 0, 0 );
				else  //JLabel, JButton, etc.
					panel.addRow( currentItem.getLabel(), currentAdapter );
			} // end for
			// Called directly with no event to force the panel to lay out its new rows.
			panel.componentResized( null );
		}
		
		// revalidate on the scroll pane lets the scrollbars pick up the new content size.
		panel.repaint();
		panel.invalidate();
		scrollPane.revalidate();
	}
	
	public void showNotify()
	{
		panel.listen( true );
	}
	
	public void hideNotify()
	{
		panel.listen( false );
	}
	
	public void addCanvasActionListener( CanvasActionListener listener )
	{
		// since all content of a Form resides in the same scroll pane,
		// we need to pass the message along to all individual items.
		for ( int i=0; i<target.size(); i++ )
		{
			Item item = target.get( i );
			if ( item instanceof CustomItem )
				((CustomItemAdapter)item._getAdapter()).addCanvasActionListener( listener );
		}
	}
	
	public void removeCanvasActionListener( CanvasActionListener listener )
	{
		// since all content of a Form resides in the same scroll pane,
		// we need to pass the message along to all individual items.
		for ( int i=0; i<target.size(); i++ )
		{
			Item item = target.get( i );
			if ( item instanceof CustomItem )
				((CustomItemAdapter)item._getAdapter()).removeCanvasActionListener( listener );
		}
	}

	/**
	 * Handle keypresses by firing off the appropriate key events to custom items in the form.
	 * 
	 * @see com.renverel.adapter.ScreenAdapter#_keyPressed(int)
	 */
	public void _keyPressed( int keyCode )
	{
		// Keys reach only a custom item whose adapter is itself the focus owner; otherwise they
		// are dropped. A nonzero game action code replaces the raw key code.
		CustomItem focusedItem = getCurrentlyFocusedCustomItem();
		if ( focusedItem != null )
		{
			int gameActionKeyCode = CustomItemAdapter.transformGameActionKeyCode( keyCode );
		    if ( gameActionKeyCode != 0 )
		    	keyCode = gameActionKeyCode;
			focusedItem._keyPressed( keyCode );
		}
	}
	
	/**
	 * Handle keyreleases by firing off the appropriate key events to custom items in the form.
	 * 
	 * @see com.renverel.adapter.ScreenAdapter#_keyReleased(int)
	 */
	public void _keyReleased( int keyCode )
	{
		CustomItem focusedItem = getCurrentlyFocusedCustomItem();
		if ( focusedItem != null )
		{
			int gameActionKeyCode = CustomItemAdapter.transformGameActionKeyCode( keyCode );
		    if ( gameActionKeyCode != 0 )
		    	keyCode = gameActionKeyCode;
		    
			focusedItem._keyReleased( keyCode );
		}
	}

	/**
	 * Handle keyrepeats by firing off the appropriate key events to custom items in the form.
	 * 
	 * @see com.renverel.adapter.ScreenAdapter#_keyRepeated(int)
	 */
	public void _keyRepeated( int keyCode )
	{
		CustomItem focusedItem = getCurrentlyFocusedCustomItem();
		if ( focusedItem != null )
		{
			int gameActionKeyCode = CustomItemAdapter.transformGameActionKeyCode( keyCode );
		    if ( gameActionKeyCode != 0 )
		    	keyCode = gameActionKeyCode;
			focusedItem._keyRepeated( keyCode );
		}
	}
	
	/**
	 * Finds the custom item whose adapter currently owns the keyboard focus.
	 *
	 * @return the currently focused {@link javax.microedition.lcdui.CustomItem } or null             
	 */
	private CustomItem getCurrentlyFocusedCustomItem()
	{
		// The match is by identity, so focus held by a child inside an adapter does not count.
		Component focusedField = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		for ( int i=0; i<target.size(); i++ )
		{
			Item item = target.get( i );
			if ( item instanceof CustomItem && item._getAdapter() == focusedField )
				return (CustomItem)item;
		}
		
		return null;
	}
}
