/*
 * Shows a StringItem, or a plain string, as read-only HTML in a ViewerPane. ViewerPane takes its
 * colors, font, focus keys and background from a hidden JTextField so it matches real text fields.
 * A stylesheet body rule sets the font from TextField.font; didChange reloads the StringItem's
 * text and calls updateScale to add a rule scaled by the controller's UI item scale.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.microedition.lcdui.StringItem;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.text.Caret;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An Adapter to display a StringItem as read-only HTML text.
 */

public class StringItemAdapter extends ItemAdapter {
    /**
     * Null when built from a plain String, which makes didChange a no-op.
     */
    StringItem target;
    ViewerPane component;

    public StringItemAdapter(Controller inController, StringItem inItem) {
        super(inController);
        this.target = inItem;

        component = new ViewerPane(inController);
        add(component, BorderLayout.CENTER);
        
        // Loads the item's text and applies the current scale right away.
        didChange();
    }

    /**
     * Construct a displayer for a String that is not backed by a StringItem.
     * 
     * @param inController the associated Controller
     * @param inString the String to display - may be null
     */
    public StringItemAdapter(Controller inController, String inString) {
        super(inController);
        
        component = new ViewerPane(inController);
        add(component, BorderLayout.CENTER);

        // This path never calls updateScale, so the text keeps the unscaled font size set in the
        // ViewerPane constructor.
        component.setText(inString);
    }

    /* (non-Javadoc)
     * @see com.renverel.adapter.ItemAdapter#didChange()
     */
    public void didChange() {
        if (this.target != null) {
            // The caret is detached while the text is replaced, so its document listener does not
            // react to the swap, and is attached again afterwards.
            Caret caret = component.getCaret();
            caret.deinstall(component);
            component.setText( target.getText() );
            caret.install(component);
            component.updateScale( this.controller );
        }
    }

    /**
     * A non-editable HTML pane intended to share a common look and feel with
     * text components from other adapters.
     */
    static class ViewerPane extends JEditorPane
    {
        private HTMLEditorKit htmlKit;
        /**
         * Never shown; it only supplies look-and-feel values and mirrors the editable and enabled
         * state.
         */
        private JTextField plafCheat = new JTextField();

        public ViewerPane( Controller inController )
        {
            // Copies the text field's traversal keys so Tab and Shift-Tab move focus as they do in
            // a text field.
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, plafCheat.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, plafCheat.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

            htmlKit = new BetterHTMLEditorKit();
            setContentType("text/html");
            setEditorKit(htmlKit);
            setEditable(false);
            setOpaque(false);
            LookAndFeel.installColorsAndFont
                (this, "TextField.background", "TextField.foreground", "TextField.font");
            setFont(plafCheat.getFont());
            
            StyleSheet css = htmlKit.getStyleSheet();
            css.getStyle("default");
            Font fnt = UIManager.getFont("TextField.font");
            if (fnt != null) {
                // Example: a 12-point Dialog font gives "body { font-size : 12pt; font-family :
                // dialog; ... }" with all margins zero.
                css.addRule
                    ( "body { " + "font-size : " + fnt.getSize() + "pt; " + "font-family : "
                            + fnt.getFamily().toLowerCase() + "; " + "margin-top : 0; " + "margin-bottom: 0; "
                            + "margin-left: 0; " + "margin-right: 0; " + "}");
            }
            setText("");
        }
        
        /* (non-Javadoc)
         * @see javax.swing.JEditorPane#setText(java.lang.String)
         */
        public void setText(String inText) {
            // Newlines become <br> because HTML would otherwise fold them into spaces; "a\nb" is
            // shown on two lines.
            if (inText==null) {
                super.setText(null);
            } else {
                super.setText(inText.replaceAll("\n", "<br>"));
            }
        }
        
        public Dimension getPreferredSize()
        {
            Dimension result = super.getPreferredSize();
            // Width is always 75, whatever the content; the height still comes from the rendered
            // text.
            result.width = 75;
            return result;
        }
        
        public Color getBackground()
        {
            // Null only while the superclass constructor runs, before field initializers have set
            // plafCheat.
            if (plafCheat == null)
                return super.getBackground();
            return plafCheat.getBackground();
        }
        
        public void setEditable(boolean editable)
        {
            if (plafCheat != null)
                plafCheat.setEditable(editable);
            super.setEditable(editable);
        }
        
        public void setEnabled(boolean enabled)
        {
            if (plafCheat != null)
                plafCheat.setEnabled(enabled);
            super.setEnabled(enabled);
        }

        /**
         * Example: a 12-point font at scale 1.5 gives Math.round(18.0) = 18pt. Each call adds
         * another body rule to the same stylesheet.
         */
        public void updateScale( Controller inController )
        {
            double scale = inController.getUIItemScale();
            
            StyleSheet css = htmlKit.getStyleSheet();
            css.getStyle("default");
            Font fnt = UIManager.getFont("TextField.font");
            
            if (fnt != null)
            {
				int fontSize = (int)Math.round(fnt.getSize() * scale);
                css.addRule
                    ( "body { " + "font-size : " + fontSize + "pt; " + "font-family : "
                            + fnt.getFamily().toLowerCase() + "; " + "margin-top : 0; " + "margin-bottom: 0; "
                            + "margin-left: 0; " + "margin-right: 0; " + "}");
            }
        }    
    }
}
