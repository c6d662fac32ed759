package com.renverel.adapter;

import javax.microedition.lcdui.Spacer;

/**
 * An Adapter to contain a spacer.
 */

public class SpacerAdapter extends ItemAdapter {
    private Spacer target;

    /**
     * Construct an Adapter to emulate a {@link Spacer}.
     * 
     * @param inController the associated Controller
     * @param inItem the associated Spacer
     */
    public SpacerAdapter(Controller inController, Spacer inItem)
    {
        super(inController);
        target = inItem;
        // The size is 10x10 until didChange applies the spacer's minimum size.
        setSpacerSize(10, 10);
    }

    public void didChange()
    {
        setSpacerSize(target.getMinimumWidth(), target.getMinimumHeight());
    }
    
    private void setSpacerSize(int w, int h)
    {
        setSize(w, h);
        setPreferredSize(new java.awt.Dimension(w, h));
    }
}
