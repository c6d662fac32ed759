/*
 * Translates desktop key input into the phone-style key codes the emulated displayables expect,
 * and routes key events to them. listenForKeyEvents moves one KeyGeneratorListener from its
 * previous source to a new one, and remembers the new source on the listener so the next call can
 * detach it. fireKeyEvent applies processInversion and then builds a synthetic AWT KeyEvent for
 * the current displayable's adapter. applyKeypadMapping separately rewrites codes using the
 * controller's override table and its numbered mapping mode, and createKeyRepeatTimer supplies the
 * Swing timer used for held keys.
 */
package com.renverel.adapter;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.swing.Timer;

/**
 *  This class creates key repeat timers and fires key events to the
 *  adapter of the current displayable
 */
public class KeyController {
  /**
   * Milliseconds between repeats once repetition has started.
   */
  private final static int KEY_REPEAT_DELAY = 40;
  /**
   * Milliseconds a key must stay down before the first repeat fires.
   */
  private final static int INITIAL_KEY_REPEAT_DELAY = 500;
  
  /**
   * Character attached to each synthetic event in fireKeyEvent: arrow keys carry CHAR_UNDEFINED,
   * keypad digits carry their digit and Enter carries a newline.
   */
  private final static Map keyCodeKeyCharMap = new HashMap();
  static {
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_UP), new Character(KeyEvent.CHAR_UNDEFINED));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_DOWN), new Character(KeyEvent.CHAR_UNDEFINED));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_LEFT), new Character(KeyEvent.CHAR_UNDEFINED));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_RIGHT), new Character(KeyEvent.CHAR_UNDEFINED));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD0), new Character('0'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD1), new Character('1'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD2), new Character('2'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD3), new Character('3'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD4), new Character('4'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD5), new Character('5'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD6), new Character('6'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD7), new Character('7'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD8), new Character('8'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_NUMPAD9), new Character('9'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_MULTIPLY), new Character('*'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_MINUS), new Character('-'));
	keyCodeKeyCharMap.put(new Integer(KeyEvent.VK_ENTER), new Character('\n'));
  }  
  
  /**
   * Codes reported with KEY_LOCATION_STANDARD; fireKeyEvent reports every other code as a numpad
   * key, so VK_MULTIPLY and VK_MINUS count as numpad keys.
   */
  private final static List standardLocationKeyCodes;
  static {
	standardLocationKeyCodes = new LinkedList();
	standardLocationKeyCodes.add(new Integer(KeyEvent.VK_UP));
	standardLocationKeyCodes.add(new Integer(KeyEvent.VK_DOWN));
	standardLocationKeyCodes.add(new Integer(KeyEvent.VK_LEFT));
	standardLocationKeyCodes.add(new Integer(KeyEvent.VK_RIGHT));
	standardLocationKeyCodes.add(new Integer(KeyEvent.VK_ENTER));
  }
    
  /**
   *  Create a Key Repeat Timer and return it
   */
  public static Timer createKeyRepeatTimer(ActionListener actionListener) {
	// The timer only supplies timing, and the caller starts and stops it; with these delays a key
	// held for one second fires at 500 ms and then every 40 ms, 13 times in all.
	Timer timer = new Timer(KEY_REPEAT_DELAY, actionListener);
	timer.setInitialDelay(INITIAL_KEY_REPEAT_DELAY); 
	timer.setRepeats(true);
	return timer;
  }
  
  /**
   * Detaches the listener from whatever component it last listened to and attaches it to
   * targetComponent; canvas and form adapters take it as a canvas action listener, and anything
   * else takes it as an AWT key listener.
   */
  public static void listenForKeyEvents(KeyGeneratorListener listener, Component targetComponent) {
	// remove listener from the current component
	if (listener.getCurrentKeyGenerator() != null) {
		if (listener.getCurrentKeyGenerator() instanceof CanvasAdapter) {
			((CanvasAdapter)listener.getCurrentKeyGenerator()).removeCanvasActionListener(listener); 
		} else if (listener.getCurrentKeyGenerator() instanceof FormAdapter) {
			((FormAdapter)listener.getCurrentKeyGenerator()).removeCanvasActionListener(listener);
		} else {
			listener.getCurrentKeyGenerator().removeKeyListener(listener);
		}	
	}
	
	// attach the listener to the new component
	Component component = targetComponent;
	if (component instanceof CanvasAdapter) {
		((CanvasAdapter)component).addCanvasActionListener(listener);
	} else if (component instanceof FormAdapter) {
		((FormAdapter)component).addCanvasActionListener(listener);
	} else {		
		// A list adapter's keys arrive on its inner JList, so the listener goes there and that
		// JList becomes the remembered generator, which the removal branch above later detaches.
		if (component instanceof ListAdapter) {
			component = ((ListAdapter)targetComponent).getComponent();
		}
		
		// A null target leaves the listener unattached and sets the remembered generator to null.
		if (component != null) component.addKeyListener(listener);		
	}
	
	listener.setCurrentKeyGenerator(component);
  }
  
  /**
   *  Fires a key event at the adapter of the current displayable
   */
  public static void fireKeyEvent(int eventType, int keyCode, Controller controller) {
	// process keycode for inversion
	keyCode = KeyController.processInversion(keyCode, controller);
	
	// fire this key event
	Displayable displayable = controller.getCurrent();
	// Only screen adapters receive synthetic events; with no current displayable or any other
	// adapter type, the key is dropped.
	if (displayable != null && displayable._getAdapter() instanceof ScreenAdapter) {
	  ScreenAdapter screenAdapter = (ScreenAdapter)displayable._getAdapter();
	  char keyChar = ((Character)keyCodeKeyCharMap.get(new Integer(keyCode))).charValue();
	  int keyLocation = (standardLocationKeyCodes.contains(new Integer(keyCode))) ? KeyEvent.KEY_LOCATION_STANDARD : KeyEvent.KEY_LOCATION_NUMPAD;
	  // The event's source is the adapter, its modifiers are 0 and its timestamp is the current
	  // time.
	  KeyEvent keyEvent = new KeyEvent(screenAdapter, eventType, System.currentTimeMillis(), 0, keyCode, keyChar, keyLocation);
	  
	  // A list adapter's own key handling lives on its MPPList, whose public processKeyEvent lets
	  // the event be injected there.
	  if (screenAdapter instanceof ListAdapter) {
	    ((ListAdapter)screenAdapter).getComponent().processKeyEvent(keyEvent);		
	  } else {								
	    screenAdapter.processKeyEvent(keyEvent);	
	  }      
	}		
  }

  
  /**
   * Swaps the keypad rows 1-2-3 and 7-8-9 when the controller inverts the keypad; other codes pass
   * through unchanged, as do all codes when inversion is off.
   */
  public static int processInversion(int keyCode, Controller controller) {
	int code = keyCode;
  
	// swap the top and bottom rows of the numeric keypad
	if (controller.invertingKeypad) {
	  // Each test reads the untouched keyCode rather than code, so a swapped value is not swapped
	  // back: VK_NUMPAD1 becomes VK_NUMPAD7, and the later VK_NUMPAD7 test does not fire.
	  if (keyCode == KeyEvent.VK_NUMPAD1) code = KeyEvent.VK_NUMPAD7;
	  if (keyCode == KeyEvent.VK_NUMPAD2) code = KeyEvent.VK_NUMPAD8;
	  if (keyCode == KeyEvent.VK_NUMPAD3) code = KeyEvent.VK_NUMPAD9;						
	  if (keyCode == KeyEvent.VK_NUMPAD7) code = KeyEvent.VK_NUMPAD1;
	  if (keyCode == KeyEvent.VK_NUMPAD8) code = KeyEvent.VK_NUMPAD2;
	  if (keyCode == KeyEvent.VK_NUMPAD9) code = KeyEvent.VK_NUMPAD3;
	}  
  
	return code;
  }
  
  /** Apply any keycode override or keypad mapping */
  public static int applyKeypadMapping(int code, Controller controller) {
	// the keycode override takes precedence
	Integer override = (Integer)controller.getKeycodeOverrides().get(new Integer(code));
	
	// An override wins outright, and the mapping mode below is not applied to it.
	if (override != null) return override.intValue();
	
	// Mapping 1 turns the arrows and Enter into the digits 2, 4, 6, 8 and 5, and four modifier
	// keys into the corner digits; for example, VK_LEFT returns VK_4.
	if (controller.getKeypadMapping() == 1) {
	  // arrows and extra controls become number keys
	  switch (code) {
		case KeyEvent.VK_ENTER: code = KeyEvent.VK_5; break;
		case KeyEvent.VK_RIGHT: code = KeyEvent.VK_6; break;
		case KeyEvent.VK_UP: code = KeyEvent.VK_2; break;
		case KeyEvent.VK_DOWN: code = KeyEvent.VK_8; break;
		case KeyEvent.VK_LEFT: code = KeyEvent.VK_4; break; 
		  
		// Extra controls
		case KeyEvent.VK_CONTROL: code = KeyEvent.VK_1; break;
		case KeyEvent.VK_ALT: code = KeyEvent.VK_3; break;
		case KeyEvent.VK_SHIFT: code = KeyEvent.VK_7; break;
		case KeyEvent.VK_TAB: code = KeyEvent.VK_9; break;
	  }	
	} else if (controller.getKeypadMapping() == 2) {
	  // number keys become arrows and extra controls
	  switch (code) {
		// Mapping 2 is the reverse of mapping 1, so VK_5 returns VK_ENTER and VK_9 returns VK_TAB.
		case KeyEvent.VK_6: code = KeyEvent.VK_RIGHT; break;
		case KeyEvent.VK_2: code = KeyEvent.VK_UP; break;
		case KeyEvent.VK_8: code = KeyEvent.VK_DOWN; break;
		case KeyEvent.VK_4: code = KeyEvent.VK_LEFT; break;
		case KeyEvent.VK_1: code = KeyEvent.VK_CONTROL; break;
		case KeyEvent.VK_5: code = KeyEvent.VK_ENTER; break;
		case KeyEvent.VK_9: code = KeyEvent.VK_TAB; break;
		case KeyEvent.VK_3: code = KeyEvent.VK_ALT; break;
		case KeyEvent.VK_7: code = KeyEvent.VK_SHIFT; break;
	  }
	} else if (controller.getKeypadMapping() == 3) {
	  // arrows become negative device key codes
	  switch (code) {
		// Mapping 3 changes only the arrows: up becomes -1, down -2, left -3 and right -4.
		case KeyEvent.VK_UP: code = -1; break;
		case KeyEvent.VK_DOWN: code = -2; break;
		case KeyEvent.VK_LEFT: code = -3; break;
		case KeyEvent.VK_RIGHT: code = -4; break;
	  }
	} else if (controller.getKeypadMapping() == 4
		|| controller.getKeypadMapping() == 5) {
	  // Modes 4 and 5 share the arrow and Enter codes; they differ only in the three negative
	  // soft-key codes, which mode 5 returns unchanged.
	  switch (code) {
	    // 4-way navigation
		case KeyEvent.VK_ENTER: code = 20; break;
		case KeyEvent.VK_RIGHT: code = 5; break;
		case KeyEvent.VK_UP: code = 1; break;
		case KeyEvent.VK_DOWN: code = 6; break;
		case KeyEvent.VK_LEFT: code = 2; break;
		
		// soft keys are only remapped for mapping 4
		case -7: 
		  if (controller.getKeypadMapping() == 4) {
		    code = 22; 
		  }
		  break;
		case -6: 
		  if (controller.getKeypadMapping() == 4) {
		    code = 21; 
		  }
		  break;
		case -5: 
		  if (controller.getKeypadMapping() == 4) {
		    code = 23; 
		  }
		  break;		
	  }
	}
	
	// Any mode other than 1 to 5, and any code that no case lists, comes back unchanged.
	return code;
  }  
}
