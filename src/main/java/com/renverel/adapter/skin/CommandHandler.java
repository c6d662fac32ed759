/*
 * Maps the commands of the current Displayable onto two text labels, one for each soft key, and
 * passes key presses back to that Displayable's listener. setDisplayable stores the Displayable
 * and rebuilds two one-slot command lists from its commands; from each side only the first command
 * of a matching type is kept. The labels then show those commands' labels, and the skin controller
 * is told whether either side holds a command. fireLeftCommand and fireRightCommand read the same
 * lists, so they always fire what the labels currently show. setDrawingArea splits a given
 * rectangle into halves for the two labels.
 */
package com.renverel.adapter.skin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
* The CommandHandler is a utility class used by the skin UI object
* to implement the common logic of command processing. It handles
* the rendering of the commands in the case of a textual representation
* based on command type. And it also handles triggering the
* commandAction on the active displayable.
*/
public class CommandHandler {
    
    /**
     * Each list holds at most one command, because setCommands adds only while the size is below
     * 1.
     */
    private List leftCommands;
    private List rightCommands;
    private JLabel leftLabel;
    private JLabel rightLabel;
    private SkinController skinController;
    private Displayable displayable;
    
    /**
     * The labels have transparent backgrounds and white text. The right label is right-aligned, so
     * each text sits toward its own outer edge.
     */
    public CommandHandler(SkinController aSkinController) {
        skinController = aSkinController;
        leftCommands = new ArrayList(1);
        rightCommands = new ArrayList(1);
        leftLabel = new JLabel();
        leftLabel.setOpaque(false);
        leftLabel.setForeground(Color.white);
        rightLabel = new JLabel();
        rightLabel.setOpaque(false);
        rightLabel.setForeground(Color.white);
        rightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    }
    
    /**
     * The area is split in half with integer division. For example, a rectangle at x 10 with width
     * 101 gives two 50-wide labels, placed at x 10 and x 60.
     */
    public void setDrawingArea(JPanel aPanel, Rectangle aBounds) {
        int aWidth = (aBounds.width / 2);
        leftLabel.setBounds(aBounds.x, aBounds.y,
                            aWidth, aBounds.height);
        rightLabel.setBounds(aBounds.x + aWidth, aBounds.y,
                             aWidth, aBounds.height);
    }
    
    public Component getLeftCommandComponent() {
        return leftLabel;
    }
    
    public Component getRightCommandComponent() {
        return rightLabel;
    }

    public void setDisplayable(Displayable aDisplayable) {
        displayable = aDisplayable;
        updateCommands();
    }
    
    /**
     * The label text changes only when setCommands runs. After the Displayable's commands change,
     * this must be called again or the labels stay stale.
     */
    public void updateCommands() {
        if (displayable != null) {
            setCommands(displayable._getCommands());
        }
        else {
            setCommands(null);
        }
    }
    
    /**
     * Commands are taken in list order. For [OK "Save", BACK "Back", SCREEN "Menu"], the right
     * label is "Save" and the left is "Back"; "Menu" is dropped because the right slot is already
     * full. Types not listed in the switch are ignored. A null list clears both labels.
     */
    private void setCommands(List aCommandList) {
        leftCommands.clear();
        rightCommands.clear();
        if (aCommandList != null) {
            Iterator iterator = aCommandList.iterator();
            while (iterator.hasNext()) {
                Command command = (Command)iterator.next();
                switch (command.getCommandType()) {
                    case Command.HELP:
                    case Command.ITEM:
                    case Command.OK:
                    case Command.SCREEN:
                        if (rightCommands.size() < 1) {
                            rightCommands.add(command);
                        }
                        break;
                    case Command.CANCEL:
                    case Command.EXIT:
                    case Command.BACK:
                    case Command.STOP:
                        if (leftCommands.size() < 1) {
                            leftCommands.add(command);
                        }
                        break;
                }
            }
        }
        if (!leftCommands.isEmpty()) {
            leftLabel.setText(((Command)leftCommands.get(0)).getLabel());
        }
        else {
            leftLabel.setText("");
        }
        if (!rightCommands.isEmpty()) {
            rightLabel.setText(((Command)rightCommands.get(0)).getLabel());
        }
        else {
            rightLabel.setText("");
        }
        // The controller is told true if either side has a command, and false only when both lists
        // are empty.
        skinController.setUsingCommands(!leftCommands.isEmpty() ||
                                        !rightCommands.isEmpty());
    }
    
    /**
     * If the list is empty, nothing happens.
     */
    public void fireLeftCommand() {
        if (!leftCommands.isEmpty()) {
            fireCommand((Command)leftCommands.get(0));
        }
    }
    
    public void fireRightCommand() {
        if (!rightCommands.isEmpty()) {
            fireCommand((Command)rightCommands.get(0));
        }
    }
    
    /**
     * If there is no Displayable or it has no listener, the command is silently dropped. Otherwise
     * the listener receives the command together with the Displayable it belongs to.
     */
    private void fireCommand(Command aCommand) {
        if (displayable != null) {
            CommandListener commandListener =
                displayable._getCommandListener();
            if (commandListener != null) {
                commandListener.commandAction(aCommand, displayable);
            }
        }
    }
}
