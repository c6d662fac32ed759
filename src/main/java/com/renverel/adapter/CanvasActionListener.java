package com.renverel.adapter;

import java.util.EventListener;

/**
 * Hears the keys a canvas or a custom item receives.
 */
public interface CanvasActionListener extends EventListener {
	public void canvasActionInvoked(CanvasActionEvent event);
}
