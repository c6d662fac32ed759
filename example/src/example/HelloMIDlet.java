/*
 * A MIDlet with a menu of two screens: the constructor builds the menu List, a HelloCanvas and a
 * Form once and makes this object the CommandListener of all three. startApp shows the menu, and
 * commandAction moves between screens: Exit destroys and ends the MIDlet, Back returns to the
 * menu, and choosing a menu item opens the canvas or the form by its index.
 */
package example;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * The README's example MIDlet: a menu (List) that opens a Canvas and a Form.
 */
public class HelloMIDlet extends MIDlet implements CommandListener {
    private final Display display;
    private final List menu;
    private final Command exit = new Command("Exit", Command.EXIT, 1);
    /**
     * One Back command is added to both the canvas and the form, so the single identity check in
     * commandAction serves both screens.
     */
    private final Command back = new Command("Back", Command.BACK, 1);
    private final HelloCanvas canvas = new HelloCanvas();
    private final Form form = new Form("Form");

    public HelloMIDlet() {
        display = Display.getDisplay(this);
        // In an IMPLICIT list, choosing an item sends List.SELECT_COMMAND to the listener; index 0
        // is "Canvas" and 1 is "Form", the order commandAction relies on.
        menu = new List("Hello", List.IMPLICIT, new String[] { "Canvas", "Form" }, null);
        menu.addCommand(exit);
        menu.setCommandListener(this);
        menu.setTicker(new Ticker("Hello from a MIDlet"));
        canvas.addCommand(back);
        canvas.setCommandListener(this);
        form.append(new StringItem("Greeting", "Hello, world"));
        form.append(new TextField("Name", "", 20, TextField.ANY));
        form.addCommand(back);
        form.setCommandListener(this);
    }

    protected void startApp() {
        display.setCurrent(menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            // destroyApp is called first because notifyDestroyed does not call it for the MIDlet.
            destroyApp(true);
            notifyDestroyed();
        } else if (c == back) {
            display.setCurrent(menu);
        } else if (c == List.SELECT_COMMAND) {
            // The cast gives both branches of the conditional the common type Displayable.
            display.setCurrent(menu.getSelectedIndex() == 0 ? (Displayable) canvas : form);
        }
    }

    /** Draws a greeting and the last key pressed. */
    static class HelloCanvas extends Canvas {
        /**
         * Shows "none" until the first key is pressed.
         */
        private String key = "none";

        protected void paint(Graphics g) {
            g.setColor(0x003366);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFCC00);
            // A full 360-degree arc of 60 by 60 is a disc centred horizontally; with a width of
            // 176, x is 88 - 30 = 58, so it spans 58..118 across and 20..80 down.
            g.fillArc(getWidth() / 2 - 30, 20, 60, 60, 0, 360);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // The top anchor at y 100 places the text below the disc, which ends at y 80.
            g.drawString("Hello", getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
            g.setFont(Font.getDefaultFont());
            g.drawString("Key: " + key, getWidth() / 2, 130, Graphics.TOP | Graphics.HCENTER);
        }

        protected void keyPressed(int keyCode) {
            // Stores the raw key code as decimal text; repaint then asks for paint to run again.
            key = String.valueOf(keyCode);
            repaint();
        }
    }
}
