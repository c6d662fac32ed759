package com.renverel.adapter;

/**
 * The base of the adapters that show the items of a Form, each in its row of the FormPanel.
 */
public abstract class ItemAdapter extends ScreenAdapter
{
	public ItemAdapter( Controller inController )
	{
		super( inController );
	}

	/**
	 * The item changed: bring the component up to date. Called on the Swing thread.
	 */
	public abstract void didChange();
}
