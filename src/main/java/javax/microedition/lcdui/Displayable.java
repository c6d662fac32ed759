package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

/**
 * A screen: holds its commands, command listener, title and ticker, and its adapter.
 */
public abstract class Displayable {
	private final List commands = new ArrayList();
	private CommandListener commandListener;
	private String title;
	private Ticker ticker;
	private Adapter adapter;

	Displayable() {
	}

	public void addCommand(Command cmd) {
		if (cmd == null) throw new NullPointerException();
		if (commands.contains(cmd)) return;
		commands.add(cmd);
		_refresh();
	}

	public void removeCommand(Command cmd) {
		if (commands.remove(cmd)) _refresh();
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		title = s;
		_refresh();
	}

	public Ticker getTicker() {
		return ticker;
	}

	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
		_refresh();
	}

	/** The screen's width in MIDlet pixels (MPP-Width) */
	public int getWidth() {
		return (int)(MIDlet._delegate.getPreferredWidth() / MIDlet._delegate.getScale());
	}

	/** The screen's height in MIDlet pixels (MPP-Height) */
	public int getHeight() {
		return (int)(MIDlet._delegate.getPreferredHeight() / MIDlet._delegate.getScale());
	}

	public boolean isShown() {
		return MIDlet._delegate != null && MIDlet._delegate.getCurrent() == this;
	}

	/** The Swing side of this screen, made by the Controller on first use */
	public synchronized Adapter _getAdapter() {
		if (adapter == null) adapter = MIDlet._delegate.createAdapter(this);
		return adapter;
	}

	public List _getCommands() {
		return commands;
	}

	public CommandListener _getCommandListener() {
		return commandListener;
	}

	/** A change of commands, title or ticker on the current screen refreshes the window */
	private void _refresh() {
		if (isShown()) MIDlet._delegate.setCurrent(this);
	}
}
