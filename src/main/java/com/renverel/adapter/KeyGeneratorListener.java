package com.renverel.adapter;

import java.awt.Component;
import java.awt.event.KeyListener;

import javax.microedition.lcdui.Canvas;

/**
 * A key source of the window (the keypad, a skin) that listens to one screen at a time (see
 * KeyController.listenForKeyEvents) and may take a canvas's keys before the canvas does.
 */
public interface KeyGeneratorListener extends KeyListener, CanvasActionListener {
	public Component getCurrentKeyGenerator();

	public void setCurrentKeyGenerator(Component aComponent);

	/**
	 * Offered each keyboard key of a canvas first. Returns true when it has handled the key, which
	 * then does not reach the canvas.
	 */
	public boolean processAction(Canvas canvas, int awtKeyCode, boolean pressed);
}
