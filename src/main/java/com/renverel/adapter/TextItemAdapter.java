/*
 * Mirrors a MIDP TextField in a Swing JTextField, or a JPasswordField when the PASSWORD constraint
 * is set. A DocumentFilter builds the text each edit would produce and lets it through only if the
 * target's _validate accepts it, beeping otherwise. didChange copies the target into the component
 * and doChange copies the component back. The listening flag is cleared during each copy so the
 * document listener does not send the change straight back.
 */
package com.renverel.adapter;

import java.awt.Font;
import java.awt.Toolkit;

import javax.microedition.lcdui.TextField;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * An Adapter to contain a Swing text field emulating a TextField.
 */

public class TextItemAdapter
    extends ItemAdapter
    implements CaretListener, DocumentListener 
{
    TextField target;
    JTextComponent component;
    /**
     * False while a copy in either direction is running and during construction, so document
     * events then are ignored.
     */
    boolean listening;
    /**
     * Base font of the newest component; scaling always starts from it, so repeated didChange
     * calls do not compound the scale.
     */
    Font componentFont;
    
    public TextItemAdapter(Controller inController, TextField inItem)
    {
        super(inController);
        target = inItem;
        
        configureComponent();
        
        // Set only after the component exists, so didChange and doChange below are not skipped.
        listening = true;
        didChange();
        // Pushes the component's text back into the target and fires its state-change notification
        // once at startup.
        doChange();
    }

	/**
	 * Returns early when the password bit is set and the component is a JPasswordField, or the bit
	 * is clear and the component is a JTextField; otherwise it builds and adds a new component.
	 */
	private void configureComponent() {
		int constraints = target.getConstraints();
        
        if (((constraints & TextField.PASSWORD) == TextField.PASSWORD) &&
            (component instanceof JPasswordField))
            return;

        if (((constraints & TextField.PASSWORD) != TextField.PASSWORD) &&
            (component instanceof JTextField))
            return;

        // Restructure the component: Need a different type of Text field.
        if (component != null)
            remove(component);
        if ((constraints & TextField.PASSWORD) == TextField.PASSWORD)
            component = new JPasswordField();
        else
            component = new JTextField();

        // Set up a document whose input is "vetted" by the target.
        PlainDocument document = new PlainDocument();
        // The filter sees every insert, remove and replace before it reaches the document; the
        // listener hears only edits the filter let through.
        document.setDocumentFilter(new Filter(this));
        document.addDocumentListener(this);
        component.setDocument(document);
        component.addCaretListener(this);
        componentFont = component.getFont();

        add(component);
	}

    public void didChange() {
        if (!listening) return;
        // Example: a 12-point base font at scale 1.25 becomes 15 points.
        double scale = controller.getUIItemScale();
        listening = false;
        configureComponent();
        component.setFont(componentFont.deriveFont(componentFont.getSize2D() * (float)scale));
        int flags = target.getConstraints();
        // The field is editable unless the UNEDITABLE bit is set in the constraints.
        component.setEditable((flags & TextField.UNEDITABLE)==0);
        // The document events fired here find listening false, so they do not call doChange.
        component.setText(target.getString());
        listening = true;
    }
    
    public void doChange() {
        if (!listening) return;
        listening = false;
        target.setString(component.getText());
        target.notifyStateChanged();
        listening = true;
    }

    public void insertUpdate(DocumentEvent e) { if (listening) doChange(); }
    public void removeUpdate(DocumentEvent e) { if (listening) doChange(); }
    public void changedUpdate(DocumentEvent e) { if (listening) doChange(); }
    
    public void caretUpdate(CaretEvent e)
    {
        // Runs on every caret move, whatever the listening flag, so the target always knows the
        // caret position.
        target._setCaretPosition(component.getCaretPosition());
    }
    
    /**
     * Uses TextField._validate(String) to stop edits that aren't valid.
     */
    private static class Filter extends DocumentFilter
    {
        private final TextItemAdapter adapter;
        
        private Filter(TextItemAdapter adapter)
        {
            super();
            this.adapter = adapter;
        }
        
        public void insertString(FilterBypass fb, int offset, 
                String string, AttributeSet attr) throws BadLocationException
        {
            if (string == null) string = "";
            // Take a peek to see if it's OK to insert
            Document doc = fb.getDocument();
            // Example: document "ab", inserting "X" at 1, gives "aXb" to validate before anything
            // changes.
            String future
                = ( new StringBuffer(doc.getText(0, doc.getLength())))
                .insert(offset, string).toString();
            if (adapter.target._validate(future))
            {
                super.insertString(fb, offset, string, attr);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        public void remove(FilterBypass fb, int offset, int length)
            throws BadLocationException
        {
            // Take a peek
            Document doc = fb.getDocument();
            // Example: document "abc", removing one character at offset 1, gives "ac" to validate.
            String future
                = ( new StringBuffer(doc.getText(0, doc.getLength())))
                .delete(offset, offset+length).toString();
            if (adapter.target._validate(future))
            {
                super.remove(fb, offset, length);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
        
        public void replace(FilterBypass fb, int offset, int length,
                String string, AttributeSet attr) throws BadLocationException
        {
            // A null replacement is treated as a pure deletion of the selected range.
            if (string == null) string = "";
            // Take a peek to see if it's OK to insert
            Document doc = fb.getDocument();
            // Example: "abcd" with offset 1, length 2 and "X" gives "aXd" to validate.
            String future
                = ( new StringBuffer(doc.getText(0, doc.getLength())))
                .replace(offset, offset+length, string).toString();
            if (adapter.target._validate(future))
            {
                super.replace(fb, offset, length, string, attr);
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
