/*
 * Shows an LCDUI List as a Swing JList inside a scroll pane and keeps the two selections in step.
 * didChange copies the target's strings and selection into the Swing model, and valueChanged
 * copies the JList selection back into the target. Each of them detaches the selection listener,
 * and clears the listening flag where it writes the target, so neither update triggers the other.
 * A non-empty list always ends with at least one selected row, which is row 0 when nothing else is
 * selected. The adapter also renders each row through one shared panel and turns Enter or a
 * double-click into the list's select command.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Displays an LCDUI List as a JList
 */
public class ListAdapter extends ScreenAdapter implements javax.swing.ListCellRenderer, ListSelectionListener {
  /**
   * The JList that receives focus and key events; KeyController targets it rather than this
   * adapter.
   */
  MPPList component; 
  
  List target;  
  JScrollPane scrollPane;
  DefaultListModel model;  
  
  JPanel renderer;
  JLabel rendererLabel;
  JTextArea rendererText;
  JCheckBox rendererBox;
  
  Color unselectedForeground;
  Color unselectedBackground;
  Color selectedForeground;
  Color selectedBackground;
  
  /**
   * While this is false, didChange returns at once; it is cleared around the adapter's own writes
   * to the target's selection.
   */
  boolean listening;
  
  public ListAdapter(Controller inController, List inList) {
	super(inController);
	target = inList;
	
	listening = true;
	
	model = new DefaultListModel ();	
	component = new MPPList(this);
	component.setBorder(new EmptyBorder(12, 12, 12, 12));
	component.setModel(model);
	component.setOpaque(false);
	
	component.setCellRenderer(this);		
	component.addListSelectionListener(this);
	
	scrollPane = new JScrollPane(component);	
	scrollPane.setBorder(null);
	scrollPane.setOpaque(false);
	scrollPane.getViewport().setOpaque(false);
	scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
	add(scrollPane, BorderLayout.CENTER);
	
	// One panel is reused to paint every row, and getListCellRendererComponent reconfigures it on
	// each call.
	renderer = new JPanel(new BorderLayout(6, 6)) {
	  protected void paintComponent(Graphics g) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintComponent(g);
	  }  
	};
	renderer.setBorder(new EmptyBorder(1, 1, 1, 1));
	
	JPanel containerPanel = new JPanel(new BorderLayout(6, 6));
	containerPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
	
	rendererBox = new JCheckBox();
	rendererLabel = new JLabel();
	// This must come after the list and scroll pane exist, because RendererText reads the list
	// width and registers on the viewport.
	rendererText = new RendererText(this);
	containerPanel.add(rendererLabel, BorderLayout.WEST);
	containerPanel.add(rendererText, BorderLayout.CENTER);
	
	containerPanel.setOpaque(false);
	rendererText.setOpaque(false);
	rendererLabel.setOpaque(false);
	
	rendererBox.setVisible(false);
	renderer.add(containerPanel, BorderLayout.CENTER);
	
	unselectedForeground = rendererLabel.getForeground();	
	unselectedBackground = component.getBackground();
	// Unselected rows use the list background at alpha 128, which is half transparent, so whatever
	// lies behind the non-opaque list shows through.
	unselectedBackground = new Color(unselectedBackground.getRed(), unselectedBackground.getGreen(), 
		unselectedBackground.getBlue(), 128);
	// Selected rows take the look and feel's text field selection colours.
	selectedForeground = UIManager.getColor("TextField.selectionForeground");
	selectedBackground = UIManager.getColor("TextField.selectionBackground");
	
	component.addMouseListener(new MouseAdapter() {
	  public void mousePressed(MouseEvent e) {
	    // The click count reaches 2 on the second press of a double-click, so the command fires at
	    // that moment.
	    if (e.getClickCount() == 2) fireSelectCommand();
	  }  
	});
	
	component.addKeyListener(new KeyAdapter() {
	  public void keyPressed(KeyEvent e) {	 
	    int code = e.getKeyCode();
	    if (code == KeyEvent.VK_ENTER) fireSelectCommand();
		// A lead index of -1, meaning no lead row, also counts as being at the top.
		if (code == KeyEvent.VK_UP && component.getLeadSelectionIndex() <= 0) {
		  // Up at the top forces row 0 to be selected in both the Swing model and target. The
		  // selection listener is detached and didChange silenced, so neither echoes the change back.
		  // The event is not consumed, so the JList still handles the key afterwards.
		  removeAsListener();
		  listening = false;
		  
          ListSelectionModel selectionModel = component.getSelectionModel();
          target.setSelectedIndex(0, true);
		  
          selectionModel.clearSelection();
		  selectionModel.setSelectionInterval(0, 0);		  
          
          target.setSelectedIndex(0, true);
          listening = true;
          
          addAsListener();
		}
		
		// see if we need to resend
		Integer override = (Integer)controller.getKeycodeOverrides().get(new Integer(code));
		if (override != null) {
		  // resend the event with a new keycode, but swallow an Enter
		  // that maps to start so it is not handled twice
		  if (code == KeyEvent.VK_ENTER && override.intValue() == CanvasAdapter.KEY_START) {
		    e.consume();		    
		  } else {
			// The copy keeps the id, time, modifiers and character and changes only the key code;
			// the original event is left unconsumed here.
			component.processKeyEvent(new KeyEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), 
			  override.intValue(), e.getKeyChar()));
		  }
		}		
	  }
	});
	
	// Only MULTIPLE lists allow several selected rows; every other choice type allows one.
	if (target._getChoiceType() == Choice.MULTIPLE) {
	  component.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	} else {
	  component.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
  }
  
  /**
   * Enter or a double-click chooses the selected element: an IMPLICIT list's select command goes
   * to its CommandListener.
   */
  private void fireSelectCommand() {
    Command command = target._getSelectCommand();
    CommandListener listener = target._getCommandListener();
    // If there is no select command or no listener, nothing happens.
    if (command != null && listener != null) listener.commandAction(command, target);
  }
  
  public MPPList getComponent() {
    return component;
  }
  
  private void addAsListener() {
	component.addListSelectionListener(this);
  }
  
  private void removeAsListener() {
	component.removeListSelectionListener(this);
  }
  
  /**
   * Rebuilds the model from scratch on every call, so its cost grows with the list size and is
   * paid again on each viewport change.
   */
  public void didChange() {
    if (!listening) return;
	
	// setup the list and selections
	
	// first remove this from being a selection listener
	removeAsListener();
		
	model.clear();
	
	int size = target.size();	
	
	for (int i = 0; i < size; i++) {
	  model.addElement (target.getString(i));
	}
	
	ListSelectionModel selectionModel = component.getSelectionModel();	
	
	// The selection is cleared first so that rows deselected in the target do not stay selected.
	selectionModel.clearSelection();
	
	boolean selectionMade = false;
	for (int i = 0; i < size; i++) {
	  if (target.isSelected(i)) {
	    selectionModel.addSelectionInterval(i, i); 
        selectionMade = true;
	  }
	}
    
    // For example, a three-item list with nothing selected ends with row 0 selected in both views,
    // while an empty list keeps no selection.
    if (!selectionMade && size > 0) {    
      selectionModel.setSelectionInterval(0, 0);
      
      // The target is written with listening off, so any didChange it causes does nothing.
      listening = false;
      target.setSelectedIndex(0, true);
      listening = true;
    }
	
	// re-add this thing to be a listener now that we're done
	addAsListener();
  }
  
  public void valueChanged(ListSelectionEvent e) {
	// Intermediate events during a drag are skipped, and only the final selection is copied.
	if (e.getValueIsAdjusting()) return;
	
	// remove the listener
	removeAsListener();
	
	// update the selection of the Lists
	listening = false;		
	
	boolean selectionMade = false;
	
	int size = target.size();
	
	ListSelectionModel selectionModel = component.getSelectionModel();	
        
	for (int i = 0; i < size; i++) {
	  // Each target index is set to match, so a row deselected in the JList is deselected in the
	  // target too.
	  target.setSelectedIndex(i, selectionModel.isSelectedIndex(i));
      if (selectionModel.isSelectedIndex(i)) { selectionMade = true; }
	}
    
    // If every row in the JList has been cleared, row 0 is selected again in both views.
    if (!selectionMade && size > 0) {    
      target.setSelectedIndex(0, true);
      selectionModel.setSelectionInterval(0, 0);
    }
	
	// add the listener
	addAsListener();
	
	listening = true;
  }
  
  public java.awt.Component getListCellRendererComponent(JList list, 
    Object value, 
    int index, 
    boolean isSelected, 
    boolean cellHasFocus) { 
    
    if (isSelected) {
	  renderer.setBackground(selectedBackground);
	  rendererText.setForeground(selectedForeground);
	} else {
      renderer.setBackground(unselectedBackground);
	  rendererText.setForeground(unselectedForeground);
	}
    
    double scale = controller.getUIItemScale();
    
    // update the components
    if (target.size() > index) {
      
      if (target.getImage(index) != null) {
	    Image image = (target.getImage(index))._getAWTImage();		
	    // Scale is applied only above 1.0. For example, 1.5 turns a 16x16 image into 24x24; scales
	    // at or below 1.0 keep native size. The hint 0 means the default scaling.
	    if (scale > 1.0) {
		  image = image.getScaledInstance((int)(image.getWidth(null) * scale), 
			(int)(image.getHeight(null) * scale), 
			(controller.isAntialiasing()) ? Image.SCALE_SMOOTH : 0);					
        }
        
        rendererLabel.setIcon(new ImageIcon(image));	
	  } else {
	    rendererLabel.setIcon(null);	
	  }  
    } else {
      new RuntimeException("Averted index out of bounds: " + target.size() + " : " + index).printStackTrace();
      return renderer;
    }
    
    java.awt.Font font = (target.getFont(index))._getAWTFont();
    // The font is scaled like the icon, and only above 1.0: a 12 point font at scale 1.5 becomes
    // 18 point.
    if (scale > 1.0) {
      font = font.deriveFont(font.getSize2D() * (float)scale);				
    }
    
    rendererText.setFont(font);
    
	rendererText.setText(target.getString(index));
	rendererBox.setSelected(target.isSelected(index));
	
	return renderer;
  }
  
  /**
   * A wrapping, read-only text area for a row's string, sized to the list's width so long entries
   * wrap onto several lines.
   */
  private static class RendererText extends JTextArea implements ChangeListener {
	private final ListAdapter listAdapter;
    
	int preferredWidth;
	Map stringToHeightCache;
	int lastKnownWidth;
	
	public RendererText(ListAdapter listAdapter) {
	  this.listAdapter = listAdapter;
	  setLineWrap(true);
	  setWrapStyleWord(true);
	  setEditable(false);
	  
      // A list that has not been laid out has width 0 here; getPreferredSize recomputes the width
      // when it is used.
      preferredWidth = listAdapter.component.getWidth();	  
	  
	  listAdapter.scrollPane.getViewport().addChangeListener(this);	
	  
	  stringToHeightCache = new HashMap();
	  // The value -2 matches no real width, so the first getPreferredSize call always counts as a
	  // change.
	  lastKnownWidth = -2;
	}
	
	public Dimension getPreferredSize() {
	  int width = getWidth();
	  
	  // we should purge our cache any time the width changes
	  if (width != lastKnownWidth) {
		stringToHeightCache.clear();
	  }
	  
	  lastKnownWidth = width;
	  
	  // A width below half the list's width is replaced by the full list width; with a 300 pixel
	  // list, a width of 100 becomes 300, while 200 is kept.
	  if (width != preferredWidth) {
		// reset the width if it is inordinately small
		if (width < listAdapter.component.getWidth() / 2) {
		  width = listAdapter.component.getWidth();
		}		
		
		preferredWidth = width;
	  }
	  
	  // The height is the text area's own preferred height, which depends on how the text wraps at
	  // its current width.
	  return new Dimension(preferredWidth, super.getPreferredSize().height);
	}
	
	// rebuild the list whenever the viewport changes
    public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
	  listAdapter.didChange(); 
	}
  }  
  
  public static class MPPList extends JList {
    private final ListAdapter listAdapter; 
    
    public MPPList(ListAdapter listAdapter) {
      this.listAdapter = listAdapter;
    }
    
    /**
     * Tracking the viewport width keeps the list exactly as wide as the visible area, in line with
     * the scroll pane's policy of never showing a horizontal scroll bar.
     */
    public boolean getScrollableTracksViewportWidth() {
      return true;	
    }
    
    /**
     *  This is routed in from the KeyController
     */
    public void processKeyEvent(KeyEvent event) {
      // Overridden only to make the protected method public, so events can be injected from
      // outside.
      super.processKeyEvent(event);	
    }
  }
}
