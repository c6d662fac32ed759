package com.renverel.adapter;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An Adapter that edits a DateField with spinners: month, day and year for its date part, hour,
 * minute and AM/PM for its time part, as its mode asks.
 */
public class DateItemAdapter extends ItemAdapter implements ChangeListener
{
	public static final String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
		"Aug", "Sep", "Oct", "Nov", "Dec" };
	public static final String[] MONTH_NAMES_LONG = { "January", "February", "March", "April", "May",
		"June", "July", "August", "September", "October", "November", "December" };
	public static final String[] AMPM_NAMES = { "AM", "PM" };

	DateField target;
	/** The date row (month, day) above the year's row and the time row */
	JPanel panel, dateRow, timeRow;
	JSpinner month, day, year, hour, minute, ampm;
	/** The mode the spinners were built for */
	int mode;
	/**
	 * False while the adapter writes to either side, so the spinner events that write causes are
	 * not sent back.
	 */
	boolean listening = true;

	public DateItemAdapter( Controller inController, DateField inItem )
	{
		super( inController );
		target = inItem;
		panel = new JPanel( new java.awt.GridLayout( 0, 1, 0, 2 ) );
		panel.setOpaque( false );
		add( panel );
		didChange();
	}

	/** Builds the spinners the mode asks for */
	private void build()
	{
		mode = target.getInputMode();
		panel.removeAll();
		month = day = year = hour = minute = ampm = null;
		if ( (mode & DateField.DATE) != 0 )
		{
			dateRow = row();
			month = spinner( dateRow, new MonthNameListModel( this, MONTH_NAMES ) );
			day = spinner( dateRow, new WrappableSpinnerListModel( numbers( 1, 31, "" ) ) );
			// the year has a row of its own, so that the rows fit the default screen width
			year = spinner( row(), new SpinnerNumberModel( 2000, 1, 9999, 1 ) );
			year.setEditor( new JSpinner.NumberEditor( year, "#" ) );
		}
		if ( (mode & DateField.TIME) != 0 )
		{
			timeRow = row();
			hour = spinner( timeRow, new WrappableSpinnerListModel( numbers( 1, 12, "" ) ) );
			minute = spinner( timeRow, new WrappableSpinnerListModel( numbers( 0, 59, "00" ) ) );
			ampm = spinner( timeRow, new AmPmListModel( this, AMPM_NAMES ) );
		}
		panel.revalidate();
	}

	private JPanel row()
	{
		JPanel row = new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
		row.setOpaque( false );
		panel.add( row );
		return row;
	}

	private JSpinner spinner( JPanel row, javax.swing.SpinnerModel model )
	{
		JSpinner spinner = new JSpinner( model );
		spinner.addChangeListener( this );
		row.add( spinner );
		return spinner;
	}

	/** The numbers from..to as strings, zero-padded to the length of pad */
	private static String[] numbers( int from, int to, String pad )
	{
		String[] result = new String[to - from + 1];
		for ( int i = from; i <= to; i++ )
		{
			String s = Integer.toString( i );
			result[i - from] = pad.length() > s.length() ? pad.substring( s.length() ) + s : s;
		}
		return result;
	}

	/** The calendar the item's date is read and written in */
	private Calendar calendar()
	{
		return Calendar.getInstance( target._getTimeZone() );
	}

	/**
	 * Shows the item's date (the current time while it has none) in the spinners.
	 */
	public void didChange()
	{
		if ( !listening ) return;
		listening = false;
		if ( month == null && hour == null || mode != target.getInputMode() )
			build();
		Calendar c = calendar();
		Date date = target.getDate();
		if ( date != null )
			c.setTime( date );
		if ( month != null )
		{
			month.setValue( MONTH_NAMES[c.get( Calendar.MONTH )] );
			day.setValue( Integer.toString( c.get( Calendar.DAY_OF_MONTH ) ) );
			year.setValue( Integer.valueOf( c.get( Calendar.YEAR ) ) );
		}
		if ( hour != null )
		{
			int h = c.get( Calendar.HOUR );
			hour.setValue( Integer.toString( h == 0 ? 12 : h ) );
			minute.setValue( numbers( 0, 59, "00" )[c.get( Calendar.MINUTE )] );
			ampm.setValue( AMPM_NAMES[c.get( Calendar.AM_PM )] );
		}
		listening = true;
	}

	/**
	 * A spinner changed: set the item's date from all the spinners (a TIME field's date is
	 * 1 Jan 1970, a DATE field's time is midnight; a day past the month's end becomes its last
	 * day) and tell the form's listener.
	 */
	public void stateChanged( ChangeEvent e )
	{
		if ( !listening ) return;
		listening = false;
		Calendar c = calendar();
		Date old = target.getDate();
		if ( old != null )
			c.setTime( old );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MILLISECOND, 0 );
		if ( month != null )
		{
			c.set( Calendar.DAY_OF_MONTH, 1 );
			c.set( Calendar.YEAR, ((Number)year.getValue()).intValue() );
			c.set( Calendar.MONTH, indexOf( MONTH_NAMES, month.getValue() ) );
			int d = Integer.parseInt( (String)day.getValue() );
			c.set( Calendar.DAY_OF_MONTH, Math.min( d, c.getActualMaximum( Calendar.DAY_OF_MONTH ) ) );
		}
		else
			c.set( 1970, Calendar.JANUARY, 1 );
		if ( hour != null )
		{
			c.set( Calendar.HOUR, Integer.parseInt( (String)hour.getValue() ) % 12 );
			c.set( Calendar.MINUTE, Integer.parseInt( (String)minute.getValue() ) );
			c.set( Calendar.AM_PM, indexOf( AMPM_NAMES, ampm.getValue() ) );
		}
		else
		{
			c.set( Calendar.HOUR_OF_DAY, 0 );
			c.set( Calendar.MINUTE, 0 );
		}
		target.setDate( c.getTime() );
		target.notifyStateChanged();
		listening = true;
		// show the day as clamped
		didChange();
	}

	private static int indexOf( String[] names, Object value )
	{
		for ( int i = 0; i < names.length; i++ )
			if ( names[i].equals( value ) )
				return i;
		return 0;
	}

	/**
	 * A list model whose next value after the last is the first, and whose previous value before
	 * the first is the last.
	 */
	class WrappableSpinnerListModel extends SpinnerListModel
	{
		WrappableSpinnerListModel( Object[] values )
		{
			super( values );
		}

		public Object getNextValue()
		{
			Object next = super.getNextValue();
			return next != null ? next : getList().get( 0 );
		}

		public Object getPreviousValue()
		{
			Object previous = super.getPreviousValue();
			return previous != null ? previous : getList().get( getList().size() - 1 );
		}
	}
}
