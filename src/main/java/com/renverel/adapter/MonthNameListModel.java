package com.renverel.adapter;

/**
 * List model that converts from long month names to
 * abbreviated with each setValue.
 */
class MonthNameListModel
	extends DateItemAdapter.WrappableSpinnerListModel
{
	MonthNameListModel(DateItemAdapter owner, Object[] values)
	{
		// WrappableSpinnerListModel is an inner class of DateItemAdapter, so an enclosing
		// DateItemAdapter instance is required.
		owner.super(values);
	}

	/**
	 * Accepts both long and abbreviated names, always stores abbreviations.
	 */
	public void setValue(Object value)
	{
		// Values that are not strings cause a ClassCastException. A null value matches no name and
		// is passed on.
		String input = (String) value;
		for (int i = 0; i < DateItemAdapter.MONTH_NAMES.length; i++)
		{
			// first try to match against abbreviated name - case insensitive
			if (DateItemAdapter.MONTH_NAMES[i].equalsIgnoreCase(input))
			{
				super.setValue(DateItemAdapter.MONTH_NAMES[i]);
				return;
			}
			// then try to match against long (full) name - case insensitive
			if (DateItemAdapter.MONTH_NAMES_LONG[i].equalsIgnoreCase(input))
			{
				super.setValue(DateItemAdapter.MONTH_NAMES[i]);
				return;
			}
		}
		// Any other value is passed on unchanged.
		super.setValue(value);
	}
}
