/*
 * Canvas for full-screen use that refuses commands and works with Nokia's negative key codes.
 * getGameAction and getKeyCode translate between the arrow and soft-key-3 codes and UP, DOWN,
 * LEFT, RIGHT and FIRE, deferring to Canvas for anything else. The _key entry points first turn
 * desktop arrow and Enter codes into Nokia codes, then call the application's keyPressed,
 * keyRepeated or keyReleased.
 */
package com.nokia.mid.ui;

import java.awt.event.KeyEvent;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public abstract class FullCanvas extends Canvas{

	/**
     * Nokia key codes
     */
    public static final int KEY_SOFTKEY1   	= -6;
    public static final int KEY_SOFTKEY2   	= -7;
    public static final int KEY_SEND   		= -10;
    public static final int KEY_END   		= -11;
    public static final int KEY_SOFTKEY3   	= -5;
    public static final int KEY_UP_ARROW   	= -1;
    public static final int KEY_DOWN_ARROW   = -2;
    public static final int KEY_LEFT_ARROW  	= -3;
    public static final int KEY_RIGHT_ARROW  = -4;
    
    protected FullCanvas() {
        super();
    }
    
    /**
     * Always throws, as setCommandListener does, so no command can be added to a FullCanvas.
     */
    public void addCommand(Command cmd) {
        throw new IllegalStateException("addCommand not allowed on FullCanvas");
    }
    
    public void setCommandListener(CommandListener l) {
        throw new IllegalStateException("setCommandListener not allowed on FullCanvas");
    }
    
    /**
     * Soft key 3 (-5) is treated as FIRE; getKeyCode maps the same pairs back, so FIRE returns -5.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == KEY_UP_ARROW) {
            return UP;
        }
        if (keyCode == KEY_DOWN_ARROW) {
            return DOWN;
        }
        if (keyCode == KEY_RIGHT_ARROW) {
            return RIGHT;
        }
        if (keyCode == KEY_LEFT_ARROW) {
            return LEFT;
        }
        if (keyCode == KEY_SOFTKEY3) {
        	return Canvas.FIRE;
        }
        return super.getGameAction(keyCode);
    }
    

    public int getKeyCode(int gameAction) {
        switch (gameAction) {
            case UP:
                return KEY_UP_ARROW;
            case DOWN:
                return KEY_DOWN_ARROW;
            case RIGHT:
                return KEY_RIGHT_ARROW;
            case LEFT:
                return KEY_LEFT_ARROW;
            case Canvas.FIRE:
                return KEY_SOFTKEY3;
        }
        return super.getKeyCode(gameAction);
    }

    /**
     * Example: a desktop up arrow (VK_UP) reaches keyPressed as -1; codes not in the switch pass
     * through unchanged.
     */
    public void _keyPressed(int keyCode) {
    	keyCode = _processNokiaKeyCodes(keyCode);
    	keyPressed(keyCode);
    }
    
    public void _keyRepeated(int keyCode) {
    	keyCode = _processNokiaKeyCodes(keyCode);
    	keyRepeated(keyCode);
    }
    
    public void _keyReleased(int keyCode) {
    	keyCode = _processNokiaKeyCodes(keyCode);
    	keyReleased(keyCode);
    }

    
    // maps desktop arrow and enter keys to Nokia key codes
    private int _processNokiaKeyCodes(int keyCode) {
		switch(keyCode) {
			case KeyEvent.VK_UP:    keyCode = KEY_UP_ARROW;    break;
			case KeyEvent.VK_DOWN:  keyCode = KEY_DOWN_ARROW;  break;
			case KeyEvent.VK_LEFT:  keyCode = KEY_LEFT_ARROW;  break;
			case KeyEvent.VK_RIGHT: keyCode = KEY_RIGHT_ARROW; break;
			case KeyEvent.VK_ENTER: keyCode = KEY_SOFTKEY3;    break;
		}
		return keyCode;
	}
}
