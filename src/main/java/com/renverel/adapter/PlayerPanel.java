/*
 * Builds a Swing frame around a content panel: a title on top, a command strip at the bottom, and
 * a black matte in the centre that holds the content. applySkin can replace this plain layout with
 * one ringed by image tiles loaded from a faces/<skin>/ resource folder, and can restore it when
 * given null. currentSkin records which layout is shown, so asking for the current one again
 * changes nothing. The east and west image columns act as buttons: press, release, enter and exit
 * events update shared highlight and mouse-over flags, repaint the ClickableImagePanel tiles and,
 * on release, may ask the controller to toggle a sidebar or keypad. MattePanel either lets a
 * layout manager stretch the content or places it by hand, centring it when it is smaller than the
 * matte.
 */
package com.renverel.adapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class PlayerPanel extends JPanel implements MouseListener {
    /**
     * Shared with the nested panels, which read its content panel, scale and loaded state through
     * this reference.
     */
    Controller controller;
	JComponent titleComponent;
    MattePanel mattePanel;
    CommandPanel commandPanel;
    JPanel contentPanel, componentPanel, mainPanel, eastPanel, westPanel, northPanel, southPanel, southImagePanel, titlePanel;

    /**
     * True while contentPanel sits in the matte under a BorderLayout; false when the matte has no
     * layout manager and MattePanel.setBounds places the content itself.
     */
    protected boolean resizable;
    /**
     * Name of the skin now shown, or null for the plain layout; applySkin compares against it to
     * skip repeated work.
     */
    private String currentSkin;
    /**
     * A highlight flag is true while a mouse button is held on that side column; both it and the
     * matching mouse-over flag are read when the tiles paint.
     */
    protected boolean highlightWest = false, highlightEast = false;
    protected boolean mouseOverWest = false, mouseOverEast = false;
    /**
     * Saved so the matte can return to its look-and-feel background when a skin is removed.
     */
    private Color defaultMattePanelBackground;


	public PlayerPanel(Controller inController, JComponent inTitleComponent, JPanel inContentPanel, CommandPanel inCommandPanel) {
        controller = inController;
		titleComponent = inTitleComponent;
        commandPanel = inCommandPanel;
        contentPanel = inContentPanel;
		commandPanel.setOpaque(false);
        commandPanel.setComponentsToOpaque(false);

        mattePanel = new MattePanel(this);
        mattePanel.setLayout(new BorderLayout());
        // Captured before the black background is set, otherwise the original default would be
        // lost.
        defaultMattePanelBackground = mattePanel.getBackground();
        mattePanel.setBackground(Color.black);

        // Runs last so every field assigned above is ready when the layout is built.
        configure();
    }

    /**
     * Lays out the unskinned frame: mainPanel holds the title to the north, the command strip to
     * the south and the bevelled componentPanel, which wraps the matte, in the centre.
     */
    protected void configure() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);
        mainPanel.setBorder(new EmptyBorder(0,0,0,0));

	    componentPanel = new JPanel(new BorderLayout());
	    componentPanel.setOpaque(false);
	    componentPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

        mainPanel.add(componentPanel, BorderLayout.CENTER);

        setOpaque(true);
        // The backdrop border (10 top, 34 left, 3 bottom, 36 right) is the baseline that
        // setMattePanelLocation later offsets.
        if(Controller.USING_BACKDROP)
            setBorder(new EmptyBorder(10,34,3,36));
        else
            setBorder(new EmptyBorder(3,12,3,12));
        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        mainPanel.add(commandPanel, BorderLayout.SOUTH);
        mainPanel.add(titleComponent, BorderLayout.NORTH);

        componentPanel.add(mattePanel, BorderLayout.CENTER);

        // Setting true first makes setResizable(false) see a change; otherwise its guard would
        // skip clearing the matte and dropping its layout manager.
        resizable = true;
        setResizable(false);

        if (Controller.USING_BACKDROP) {
            titleComponent.setForeground(Color.white);
            if (titleComponent instanceof JLabel) {
                ((JLabel)titleComponent).setHorizontalAlignment(JLabel.CENTER);
                ((JLabel)titleComponent).setVerticalAlignment(JLabel.BOTTOM);
            } else if (titleComponent instanceof JTextField) {
                ((JTextField)titleComponent).setHorizontalAlignment(JTextField.CENTER);
            }
            titleComponent.setOpaque(false);
        }

        currentSkin = null;
    }
    
    /**
     * Returns false when the requested skin is already shown and true when the layout was rebuilt,
     * either back to plain (null) or to a new tile set.
     */
    public boolean applySkin(String skin) {
        if ((currentSkin != null && currentSkin.equals(skin)) || (currentSkin == null && skin == null)) {
            // Repeat requests only refresh the matte colour: black under a skin, the saved default
            // under the plain layout.
            if (skin != null) mattePanel.setBackground(Color.black);
            else mattePanel.setBackground(defaultMattePanelBackground);
            return false;
        } else if (skin == null) {
            mattePanel.setBackground(defaultMattePanelBackground);
            // Detaches the command strip and title from the skin containers so they can go back
            // into mainPanel below.
            southImagePanel.remove(commandPanel);
            titlePanel.remove(titleComponent);
            mainPanel.remove(northPanel);
            mainPanel.remove(southPanel);
            remove(eastPanel);
            remove(westPanel);

            // Backdrop mode keeps transparent controls and 24-pixel side margins; plain mode
            // restores opaque controls and a left-aligned title in the system text colour.
            if (Controller.USING_BACKDROP) {
                mainPanel.setBorder(new EmptyBorder(0,24,5,24));
                commandPanel.setComponentsToOpaque(false);
            } else {
                commandPanel.setComponentsToOpaque(true);

                titleComponent.setForeground(SystemColor.textText);
                if (titleComponent instanceof JLabel) {
                    ((JLabel)titleComponent).setHorizontalAlignment(JLabel.LEFT);
                    ((JLabel)titleComponent).setVerticalAlignment(JLabel.CENTER);
                } else if (titleComponent instanceof JTextField) {
                    ((JTextField)titleComponent).setHorizontalAlignment(JTextField.LEFT);
                }
                titleComponent.setOpaque(true);

                mainPanel.setBorder(new EmptyBorder(0,0,5,0));
            }
            mainPanel.add(commandPanel, BorderLayout.SOUTH);
            mainPanel.add(titleComponent, BorderLayout.NORTH);

            currentSkin = null;
            return true;
        } else {
            mattePanel.setBackground(Color.black);

            // Title and commands leave mainPanel here; further down they move into titlePanel and
            // southImagePanel.
            mainPanel.remove(commandPanel);
            mainPanel.remove(titleComponent);
            mainPanel.setBorder(null);
            // Skipped on the first skin, when there are no skin panels to remove.
            if (currentSkin != null) {
                // Another skin is shown: its panels go before the new ones come.
                mainPanel.remove(northPanel);
                mainPanel.remove(southPanel);
                remove(eastPanel);
                remove(westPanel);
            }

            northPanel = new JPanel();
            northPanel.setOpaque(false);
            // OverlayLayout stacks its children in one area, so the title and the north image
            // strip share the top band.
            OverlayLayout overlayLayout = new OverlayLayout(northPanel);
            northPanel.setLayout(overlayLayout);

            JPanel northImageAreaPanel = new JPanel(new BorderLayout());
            northImageAreaPanel.setOpaque(false);
            southPanel = new JPanel(new BorderLayout());
            southPanel.setOpaque(false);
            eastPanel = new JPanel(new BorderLayout());
            eastPanel.setOpaque(false);
            westPanel = new JPanel(new BorderLayout());
            westPanel.setOpaque(false);

            mainPanel.add(northPanel, BorderLayout.NORTH);
            mainPanel.add(southPanel, BorderLayout.SOUTH);
            add(eastPanel, BorderLayout.EAST);
            add(westPanel, BorderLayout.WEST);

            // Every image is registered under the same id, so the single waitForID below blocks
            // until all of them finish loading or fail.
            MediaTracker mediaTracker = new MediaTracker(componentPanel);
            int trackerID = 0;

            //load images here, use mediatracker

            String imageFolder = "faces/" + skin + "/";
            // Images are class-relative resources: skin "a" reads faces/a/north-tile.png and its
            // siblings.
            Image image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "north-tile.png"));
            mediaTracker.addImage(image, trackerID);
            JPanel panel = new ImagePanel(image);
            panel.setLayout(new BorderLayout());
            northImageAreaPanel.add(panel, BorderLayout.CENTER);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "north-left.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ImagePanel(image);
            northImageAreaPanel.add(panel, BorderLayout.WEST);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "north-right.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ImagePanel(image);
            northImageAreaPanel.add(panel, BorderLayout.EAST);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "west-tile.png"));
            mediaTracker.addImage(image, trackerID);
            // Side tiles are ClickableImagePanels; the flag tells each which side's state to read
            // when painting.
            panel = new ClickableImagePanel(this, image, true);
            westPanel.add(panel, BorderLayout.CENTER);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "west-top.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ClickableImagePanel(this, image, true);
            westPanel.add(panel, BorderLayout.NORTH);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "west-bottom.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ClickableImagePanel(this, image, true);
            westPanel.add(panel, BorderLayout.SOUTH);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "east-tile.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ClickableImagePanel(this, image, false);
            eastPanel.add(panel, BorderLayout.CENTER);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "east-top.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ClickableImagePanel(this, image, false);
            eastPanel.add(panel, BorderLayout.NORTH);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "east-bottom.png"));
            mediaTracker.addImage(image, trackerID);
            panel = new ClickableImagePanel(this, image, false);
            eastPanel.add(panel, BorderLayout.SOUTH);

            image = Toolkit.getDefaultToolkit().createImage(getClass().getResource(imageFolder + "south-tile.png"));
            mediaTracker.addImage(image, trackerID);
            // Kept in a field because the null branch has to take commandPanel back out of it.
            southImagePanel = new ImagePanel(image);
            southImagePanel.setLayout(new BorderLayout());
            southPanel.add(southImagePanel, BorderLayout.CENTER);
            
            southImagePanel.add(commandPanel, BorderLayout.CENTER);

            try {
                mediaTracker.waitForID(trackerID);
            } catch (InterruptedException ie) {
                System.err.println("Interrupted exception waiting for player panel images to load");
            }

            titleComponent.setForeground(Color.white);
            if (titleComponent instanceof JLabel) {
                ((JLabel)titleComponent).setHorizontalAlignment(JLabel.CENTER);
                ((JLabel)titleComponent).setVerticalAlignment(JLabel.BOTTOM);
            } else if (titleComponent instanceof JTextField) {
                ((JTextField)titleComponent).setHorizontalAlignment(JTextField.CENTER);
            }
            titleComponent.setOpaque(false);

            titlePanel = new JPanel(new BorderLayout());
            titlePanel.setOpaque(false);
            titlePanel.add(titleComponent, BorderLayout.CENTER);
            
            // Added before the image strip, so under OverlayLayout the title is painted over the
            // north tiles.
            northPanel.add(titlePanel);
            northPanel.add(northImageAreaPanel);

            // Listeners go on the column panels, which is why the mouse handlers compare
            // event.getSource() with eastPanel and westPanel.
            eastPanel.addMouseListener(this);
            westPanel.addMouseListener(this);

            currentSkin = skin;
            return true;
        }
    }

    /**
     * Switching to true puts contentPanel back in the matte under BorderLayout; switching to false
     * empties the matte and removes its layout manager. A call that does not change the state does
     * nothing.
     */
    public void setResizable(boolean aBoolean) {
        if (aBoolean) {
            if (!resizable) {
                mattePanel.removeAll();
                mattePanel.setLayout(new BorderLayout());
                mattePanel.add(contentPanel, BorderLayout.CENTER);
                resizable = true;
            }
        } else {
            if (resizable) {
                mattePanel.removeAll();
                mattePanel.setLayout(null);
                resizable = false;
            }
        }
    }

    public void mouseClicked(MouseEvent event) {}

    /**
     * Entering or leaving repaints only while a press is held, so the overlay follows the pointer
     * when it is dragged in and out of a column.
     */
    public void mouseEntered(MouseEvent event) {
        if (event.getSource() == westPanel) {
            mouseOverWest = true;
            // paintAll on the component's Graphics paints at once instead of queueing a repaint.
            if (highlightWest) westPanel.paintAll(westPanel.getGraphics());
        } else if (event.getSource() == eastPanel) {
            mouseOverEast = true;
            if (highlightEast) eastPanel.paintAll(eastPanel.getGraphics());
        }
    }
    
    public void mouseExited(MouseEvent event) {
        if (event.getSource() == westPanel) {
            mouseOverWest = false;
            if (highlightWest) westPanel.paintAll(westPanel.getGraphics());
        } else if (event.getSource() == eastPanel) {
            mouseOverEast = false;
            if (highlightEast) eastPanel.paintAll(eastPanel.getGraphics());
        }
    }
    
    /**
     * Pressing a column sets its highlight flag and repaints it at once.
     */
    public void mousePressed(MouseEvent event) {

        if (event.getSource() == westPanel) {
            highlightWest = true;
            westPanel.paintAll(westPanel.getGraphics());
        } else if (event.getSource() == eastPanel) {
            highlightEast = true;
            eastPanel.paintAll(eastPanel.getGraphics());
        }
        
    }

    /**
     * The highlight is cleared first; the action fires only if the pointer is still over the
     * pressed column, so dragging off before release does nothing. The east column also requires
     * controller.isMIDletLoaded().
     */
    public void mouseReleased(MouseEvent event) {

        if (event.getSource() == westPanel) {
            highlightWest = false;
            westPanel.paintAll(westPanel.getGraphics());
        } else if (event.getSource() == eastPanel) {
            highlightEast = false;
            eastPanel.paintAll(eastPanel.getGraphics());
        }

        if (event.getSource() == westPanel) {
            if (mouseOverWest) controller.toggleSidebar();
        } else if (event.getSource() == eastPanel) {
            if (controller.isMIDletLoaded()) {
                if (mouseOverEast) controller.toggleKeypad();
            }
        }
    }



    /**
     * A non-null panel replaces the matte in the bevelled area; null puts the matte back.
     */
    public void displayAlternatePanel(JPanel panel) {

        if (panel != null) {
            componentPanel.removeAll();
            componentPanel.add(panel, BorderLayout.CENTER);
        } else {
            componentPanel.removeAll();
            componentPanel.add(mattePanel, BorderLayout.CENTER);
        }
    }

    /**
     * Shifts the backdrop border so the matte lines up with a w by h area at x,y. Example: x=88,
     * y=21, w=176, h=208, backdropWidth=352 gives widthOffset 88, heightOffset 208, xOffset 0 and
     * yOffset 0, so the border becomes 10, 122, 211, 124.
     */
    public void setMattePanelLocation(int x, int y, int w, int h, int backdropWidth, int backdropHeight)  {
        if(Controller.USING_BACKDROP) {
            int defaultWidth = 352;
            int defaultHeight = 416;

            int widthOffset = (defaultWidth - w)/2;
            int heightOffset = defaultHeight - h;

            int xOffset = (x + (w/2)) - (backdropWidth/2);
            int yOffset = y - 21;

         setBorder(new EmptyBorder( 10 + yOffset, 34 + widthOffset + xOffset,
                       3 + heightOffset, 36 + widthOffset - xOffset));
        }
    }

    public void setMinimumMatteSize(int width, int height) {
        // Without the backdrop the call is ignored; the stored minimum is read only by
        // getPreferredSize under web start.
        if(!Controller.USING_BACKDROP) return;
        mattePanel.setMinSize(width, height);
    }

    /**
     * Holds the content panel; when the player is not resizable it places the content by hand in
     * setBounds.
     */
    public static class MattePanel extends JPanel {


        private int minMatteWidth;
        private int minMatteHeight;
        private int oldWidth;
        private int oldHeight;
        private int oldContentWidth;
        private int oldContentHeight;
        private final PlayerPanel playerPanel;

        public MattePanel(PlayerPanel playerPanel)  {
            this.playerPanel = playerPanel;
            minMatteWidth = 176;
            minMatteHeight = 208;
            // -1 never equals a real size, so the first positive setBounds always lays out the
            // content.
            oldWidth = -1;
            oldHeight = -1;
            oldContentWidth = -1;
            oldContentHeight = -1;
        }

        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x,y,width,height);
            // With a layout manager in charge there is nothing to place by hand.
            if (playerPanel.resizable) {
                return;
            }

            // Zero or negative sizes occur before the panel is shown; laying out then would store
            // sizes that suppress the next real layout.
            if (width <= 0 || height <= 0) return;
            
            Dimension size = playerPanel.controller.getContentPanel().getPreferredSize();
            // Re-places the content only when the matte size, the content's preferred size or its
            // parent changed since the last layout.
            if (width != oldWidth || height != oldHeight || playerPanel.contentPanel.getParent() != this || size.width != oldContentWidth || size.height != oldContentHeight) {
                removeAll();
                add(playerPanel.contentPanel);

                // Content at least as large on both axes fills the matte; otherwise it is centred
                // at its preferred size. A 400x500 matte with 176x208 content puts it at
                // (112,146). If only one axis is larger, the offset on that axis is negative.
                if (size.width >= width && size.height >= height) {
                    playerPanel.contentPanel.setBounds(0, 0, width, height);
                } else {
                    playerPanel.contentPanel.setBounds((width-size.width)/2, (height-size.height)/2, size.width, size.height);
                }
                oldWidth = width;
                oldHeight = height;
                oldContentWidth = size.width;
                oldContentHeight = size.height;
            }
        }

        public Dimension getPreferredSize() {
            // Under web start the size is at least the minimum scaled by the controller's scale,
            // floored at 2. Scale 1.5 becomes 2, giving at least 352x416, or the content's
            // preferred size if that is larger on an axis.
            if (Controller.isWebStarted()) {
                Dimension size = playerPanel.controller.getContentPanel().getPreferredSize();

                double scale = playerPanel.controller.getScale();
                if (scale < 2) scale = 2d;
                return new Dimension(Math.max((int)(minMatteWidth * scale), size.width), Math.max((int)(minMatteHeight * scale), size.height));
            }
            else return playerPanel.controller.getContentPanel().getPreferredSize();
        }

        /**
         * Stores the unscaled minimum that getPreferredSize multiplies.
         */
        public void setMinSize(int width, int height) {
            minMatteWidth = width;
            minMatteHeight = height;
        }
    }
    
    /**
     * A side tile that draws a pressed overlay using the PlayerPanel's shared highlight and
     * mouse-over flags.
     */
    static public class ClickableImagePanel extends ImagePanel {

    	private boolean west;

        private final PlayerPanel playerPanel;

        public ClickableImagePanel(PlayerPanel playerPanel, Image inImage, boolean isWest) {
            super(inImage);
            this.playerPanel = playerPanel;
            west = isWest;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The highlight and mouse-over flags for this tile's side, together with
            // controller.isMIDletLoaded(), decide whether a translucent white band (alpha 80 of
            // 255) is drawn over the tile image.
            if ((playerPanel.highlightWest && playerPanel.mouseOverWest && west) || (playerPanel.highlightEast && playerPanel.mouseOverEast && !west) && playerPanel.controller.isMIDletLoaded()) {
                g.setColor(new Color(255,255,255,80));
                if (west) g.fillRect(7,0,getWidth() - 24,getHeight());
                else g.fillRect(17,0,getWidth() - 25,getHeight());
            }
        }

    }
}
