package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * CommandPanel is the soft-button bar under the screen. It shows the current screen's commands:
 * EXIT and BACK commands on the left, the others on the right, each side ordered by priority.
 * A side with one command shows it as a button; a side with several shows a menu button.
 * Choosing a command calls the screen's CommandListener.
 */
public class CommandPanel extends JPanel implements ActionListener {

    /** The label of a soft button that opens a menu of several commands. */
    public static final String MENU_LABEL = "Menu";

    private final JButton leftButton = new JButton();
    private final JButton rightButton = new JButton();
    private final List leftCommands = new ArrayList();
    private final List rightCommands = new ArrayList();
    private Displayable displayable;
    private boolean useSoftButtons = true;

    public CommandPanel() {
        super(new BorderLayout());
        leftButton.setFocusable(false);
        rightButton.setFocusable(false);
        leftButton.addActionListener(this);
        rightButton.addActionListener(this);
        add(leftButton, BorderLayout.WEST);
        add(rightButton, BorderLayout.EAST);
        update();
    }

    public boolean isUseSoftButtons() {
        return useSoftButtons;
    }

    /** Without soft buttons the bar shows no commands. */
    public void setUseSoftButtons(boolean aBoolean) {
        useSoftButtons = aBoolean;
        update();
    }

    public Displayable getDisplayable() {
        return displayable;
    }

    /** Shows the commands of the screen; call again when they change. */
    public void setDisplayable(Displayable aDisplayable) {
        displayable = aDisplayable;
        update();
    }

    public void setComponentsToOpaque(boolean aBoolean) {
        leftButton.setOpaque(aBoolean);
        rightButton.setOpaque(aBoolean);
    }

    /** Sorts the screen's commands into the two sides and labels the buttons. */
    private void update() {
        leftCommands.clear();
        rightCommands.clear();
        if (displayable != null && useSoftButtons) {
            Iterator iterator = new ArrayList(displayable._getCommands()).iterator();
            while (iterator.hasNext()) {
                Command command = (Command) iterator.next();
                int type = command.getCommandType();
                if (type == Command.EXIT || type == Command.BACK) leftCommands.add(command);
                else rightCommands.add(command);
            }
            Comparator byPriority = new Comparator() {
                public int compare(Object a, Object b) {
                    return ((Command) a).getPriority() - ((Command) b).getPriority();
                }
            };
            Collections.sort(leftCommands, byPriority);
            Collections.sort(rightCommands, byPriority);
        }
        label(leftButton, leftCommands);
        label(rightButton, rightCommands);
        revalidate();
        repaint();
    }

    private static void label(JButton button, List commands) {
        button.setVisible(!commands.isEmpty());
        if (commands.size() == 1) button.setText(((Command) commands.get(0)).getLabel());
        else button.setText(MENU_LABEL);
    }

    public void actionPerformed(ActionEvent event) {
        List commands = (event.getSource() == leftButton) ? leftCommands : rightCommands;
        JButton button = (JButton) event.getSource();
        if (commands.size() == 1) {
            fire((Command) commands.get(0));
        } else if (commands.size() > 1) {
            // Several commands on this side: choose one from a menu above the button.
            JPopupMenu menu = new JPopupMenu();
            for (int i = 0; i < commands.size(); i++) {
                final Command command = (Command) commands.get(i);
                String text = command.getLongLabel() != null ? command.getLongLabel() : command.getLabel();
                JMenuItem item = new JMenuItem(text);
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        fire(command);
                    }
                });
                menu.add(item);
            }
            menu.show(button, 0, -menu.getPreferredSize().height);
        }
    }

    /** Calls the screen's CommandListener with the command. */
    private void fire(Command command) {
        Displayable screen = displayable;
        CommandListener listener = (screen == null) ? null : screen._getCommandListener();
        if (listener != null) listener.commandAction(command, screen);
    }
}
