package com.renverel.adapter;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCanvasAdapter extends CanvasAdapter
{
	/**
	 * Stays null until getOffscreenGraphics is first called, and is replaced on each later call.
	 */
	private BufferedImage backingBuffer = null;

	public GameCanvasAdapter( Controller inController, GameCanvas inGameCanvas, int inFrameCap, int inFrameLag )
	{
		super( inController, inGameCanvas, inFrameCap, inFrameLag );
	}
	
	/**
	 * Remembers the back buffer of the offscreen graphics so that it can be
	 * retrieved later through {@link #_getBackingBuffer()}.
	 *
	 * @see com.renverel.adapter.CanvasAdapter#getOffscreenGraphics()
	 */
	public Graphics getOffscreenGraphics()
	{
	    Graphics g = super.getOffscreenGraphics();
	    backingBuffer = g._getBackBuffer();
	    return g;
	}
	
	public BufferedImage _getBackingBuffer()
	{
		return backingBuffer;
	}
}
