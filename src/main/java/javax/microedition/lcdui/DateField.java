package javax.microedition.lcdui;

import java.util.Date;
import java.util.TimeZone;

/**
 * A date, a time of day, or both, edited with spinners by its adapter.
 */
public class DateField extends Item {
	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	private Date date;
	private int mode;
	private TimeZone timeZone;

	public DateField(String label, int mode) {
		this(label, mode, null);
	}

	public DateField(String label, int mode, TimeZone timeZone) {
		super(label);
		if (mode != DATE && mode != TIME && mode != DATE_TIME)
			throw new IllegalArgumentException("mode " + mode);
		this.mode = mode;
		this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
	}

	/** The date, or null when none is set */
	public Date getDate() {
		return date == null ? null : new Date(date.getTime());
	}

	public void setDate(Date date) {
		this.date = date == null ? null : new Date(date.getTime());
		_changed();
	}

	public int getInputMode() {
		return mode;
	}

	/** The zone the adapter reads the date in */
	public TimeZone _getTimeZone() {
		return timeZone;
	}
}
