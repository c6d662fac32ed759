package com.renverel.adapter;

import java.util.EventObject;

/**
 * A key of a canvas (or custom item) was pressed (type 1) or released (type 2). The action is the
 * game action of the key, or its key code for number, star, pound and other keys.
 */
public class CanvasActionEvent extends EventObject {
	private final int action;
	private final int type;

	public CanvasActionEvent(int action, Object source, int type) {
		super(source);
		this.action = action;
		this.type = type;
	}

	public int getAction() {
		return action;
	}

	public int getType() {
		return type;
	}
}
