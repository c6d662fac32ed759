package com.renverel.adapter;

/**
 * List model that maps AM/PM names given in any case to the
 * stored names with each setValue.
 */
class AmPmListModel
	extends DateItemAdapter.WrappableSpinnerListModel
{
	AmPmListModel(DateItemAdapter owner, Object[] values)
	{
		// WrappableSpinnerListModel is an inner class, so it needs an enclosing DateItemAdapter.
		owner.super(values);
	}

	/**
	 * Accepts the AM/PM names in any case, always stores the listed form.
	 */
	public void setValue(Object value)
	{
		// Values that are not strings cause a ClassCastException. A null value is passed on
		// unchanged.
		String input = (String) value;
		for (int i = 0; i < DateItemAdapter.AMPM_NAMES.length; i++)
		{
			// match against the name - case insensitive
			if (DateItemAdapter.AMPM_NAMES[i].equalsIgnoreCase(input))
			{
				super.setValue(DateItemAdapter.AMPM_NAMES[i]);
				return;
			}
		}
		// Any other value is passed on unchanged.
		super.setValue(value);
	}
}
