/*
 * Runs the in-app purchase flow, reaching the catalog's shopping cart only through reflection.
 * getShoppingCart builds the cart once and hands it this handler. checkForPurchase asks
 * isPurchasable on a worker thread and posts the result to the event thread. purchase pauses the
 * app, turns pixel doubling on, blocks keypad input, saves and clears the command panel, then
 * shows a PurchasePanel wrapping the cart's panel. transactionComplete undoes those steps unless
 * an alternate skin handler takes over, and purchasePanel, the saved command-panel state and
 * wasPixelSingled carry what it needs between the two calls.
 */
package com.renverel.adapter;

import com.renverel.adapter.skin.SkinController;
import com.renverel.adapter.skin.SkinnablePanel;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.microedition.lcdui.Displayable;
import javax.swing.JPanel;

public class PurchaseHandler {
    
    public static final String UNKNOWN_PRICE           = "Unknown Price";
    public static final String UNKNONW_PRICE_MESSAGE   = "Buy This Game";
    private static final String MPP_HANDANGO_PRODUCT_ID = "MPP-Handango-Product-ID"; 
    
    protected Controller        controller;
    /**
     * Non-null only while a purchase is on screen; purchase returns early and transactionComplete
     * does nothing unless this matches.
     */
    protected PurchasePanel     purchasePanel;
    /**
     * Soft-button setting saved by purchase and restored by transactionComplete, only when the
     * power panel is not a SkinnablePanel.
     */
    protected boolean           useSoftButtons;
    protected Displayable       commandPanelDisplayable;
    
    /**
     * Created lazily by getShoppingCart; stays null if creation fails, so every later call tries
     * again.
     */
    private   Object            theShoppingCart         = null;
    /**
     * Set when purchase had to click the pixel-doubling selector on; transactionComplete clicks it
     * again to return to single-pixel mode.
     */
    protected boolean           wasPixelSingled         = false;
    
    /**
     * Refreshed on each isPurchasable and purchase call, falling back to the demo handler's
     * properties when the controller has none.
     */
    private   Properties        appProperties;
    
    /**
     * When set, transactionComplete hands off to it and skips all of its own restore steps.
     */
    private SkinController alternateHandler; 

    public PurchaseHandler( Controller aController ) {
        this.controller = aController;
        
        appProperties = controller.getAppProperties();
        if ( appProperties == null && controller.getDemoHandler() != null ) {
            appProperties = controller.getDemoHandler().getAppProperties();
        }
        if ( appProperties == null ) {
            return;
        }
    }
    
    public PurchasePanel getPurchasePanel() {
        return this.purchasePanel;
    }
    
    public Properties getAppProperties() {
        return this.appProperties;
    }
    
    public Class getMIDletClass() {
        return controller.getMIDletClass();
    }
    
    /**
     * A failure to launch the browser is only logged to standard error; the caller is not told.
     */
    public void openURL ( String aURLString ) {
        try {
            BrowserLauncher.openURL( aURLString );
        } catch ( IOException exception ) {
            System.err.println("Failed to open up a URL using the default browser: " + exception.getMessage());
        }
    }
    
    public Object getCatalogController() {
        return controller.getCatalogController();
    }
    
    public Object getObjectFromDatabase( String objectID ) {
        return controller.getObjectFromDatabase( objectID );
    }
    
    public boolean putObjectInDatabase( String objectID, Object object ) {
        return controller.putObjectInDatabase( objectID, object );
    }
    
    public void removeObjectFromDatabase( String objectID ) {
        controller.removeObjectFromDatabase( objectID );
    }

    /**
     * Looks up a constructor taking one Object and passes this handler to it. Any failure is
     * logged and null is returned, which makes the reflective calls in isPurchasable,
     * getPurchasePrice and purchase throw inside their own catch blocks.
     */
    public final Object getShoppingCart() {
		if ( theShoppingCart == null ) {
			try {
	    	    Class    shoppingCartClass = Class.forName("com.renverel.catalog.purchase.ShoppingCart");
	    	    Constructor constructor = shoppingCartClass.getConstructor( new Class [] { Object.class } );
	    	    
	    		theShoppingCart = constructor.newInstance( new Object [] { this } );
			}
            catch(Exception e) {
    		    System.err.println("Error: Could not create a shopping cart to handle the purchase transactions.");
    		    e.printStackTrace();
            }
		}
		
		return theShoppingCart;
    }

    public void setAlternateHandler(com.renverel.adapter.skin.SkinController aSkinController) {
        this.alternateHandler = aSkinController;
    }
    
    /**
     * Reverses purchase: clears the cart panel, removes the overlay, re-enables the keypad,
     * restores the command panel, resumes the app and demo timer, and re-enables the
     * pixel-doubling selector.
     */
    public void transactionComplete() {
    	if ( alternateHandler != null ) {
    		alternateHandler.transactionComplete();
    		return;
    	}
    	
        if ( purchasePanel != null ) {
            purchasePanel.setInfoPanel(null);
            this.controller.displayAlternatePanel( null );
            // Clearing the field lets a later purchase call proceed past its re-entry check.
            this.purchasePanel = null;
            this.controller.enableKeypadEvents(true);
            // Uses the same condition purchase used when it saved the command panel, so only saved
            // values are put back.
            if ( !(this.controller.getPowerPanel() instanceof com.renverel.adapter.skin.SkinnablePanel) ) {
                CommandPanel commandPanel = this.controller.getCommandPanel();
                commandPanel.setUseSoftButtons( this.useSoftButtons );
                commandPanel.setDisplayable( this.commandPanelDisplayable );
            }
            this.controller.resumeApp();
            if ( this.controller.getDemoHandler() != null ) {
                this.controller.getDemoHandler().enableDemoTimer(true);
            }
            
            this.controller.pixelDoublingSelector.setEnabled(true);
            if ( this.wasPixelSingled ) {
                // Posted to the event queue because doClick drives a Swing component; it toggles
                // doubling back off.
                EventQueue.invokeLater( new Runnable() {
                    public void run() {
                        PurchaseHandler.this.controller.pixelDoublingSelector.doClick();
                    }
                } );
            }
            this.wasPixelSingled = false;
        }
    }
    
    public void checkForPurchase() {
    	// isPurchasable may call into the catalog, so it runs off the event thread; the enable or
    	// disable is then posted back to the event thread.
    	Thread thread = new Thread() {
            public void run() {
                boolean purchasble = isPurchasable();
                if ( purchasble ) {
        	    	EventQueue.invokeLater( new Runnable() {
        	            public void run() {
                    	    controller.enablePurchase( true );
        	            }
        	    	} );
                } else {
    	    		EventQueue.invokeLater( new Runnable() {
    	    			public void run() {
    	    	    	    controller.disablePurchase();
    	    			}
    	    		} );
                }
            }
        };
        
        thread.start();    	
    }
    
    /**
     * Returns true only when app properties exist, the catalog is enabled, the app was web-started
     * and the cart's isPurchasable returns true; any reflective failure logs and yields false.
     */
    public boolean isPurchasable() {
    	this.appProperties = this.controller.getAppProperties();
        if ( this.appProperties == null && controller.getDemoHandler() != null ) {
            this.appProperties = this.controller.getDemoHandler().getAppProperties();
        }
        if ( this.appProperties == null ) {
            return false;
        }
        
        if ( Controller.isCatalogEnabled() && Controller.isWebStarted() ) {
    	    try {
    	        Object shoppingCart = this.getShoppingCart();
    	        Method method = shoppingCart.getClass().getMethod("isPurchasable", new Class [] {} );
    	        Boolean purchasable = (Boolean)method.invoke( shoppingCart, new Object [] {} );
    	        
    	        return purchasable.booleanValue();
    	    }
            catch(Exception e) {
        	    System.err.println("Error: Could not access the catalog to determine product purchasing information.");
        	    e.printStackTrace();
            }
        }
        
        return false;
    }
    
    /**
     * Unlike isPurchasable, checks no catalog or web-start flag; returns null when the cart or its
     * call fails.
     */
    public String getPurchasePrice() {
    	String price = null;
    	
        try {
            Object shoppingCart = this.getShoppingCart();
            Method method = shoppingCart.getClass().getMethod("getPurchasePrice", new Class [] {} );
            price = (String)method.invoke( shoppingCart, new Object []{} );
        }
        catch(Exception e) {
            System.err.println("Error: Could not access the catalog to determine product purchasing information.");
            e.printStackTrace();
        }    	
    	
    	return price;
    }

    public void purchase() {
    	this.appProperties = this.controller.getAppProperties();
        if ( this.appProperties == null && controller.getDemoHandler() != null ) {
            this.appProperties = this.controller.getDemoHandler().getAppProperties();
        }
        if ( this.appProperties == null ) {
            return;
        }
         
        if ( Controller.isCatalogEnabled() && Controller.isWebStarted() ) {
            // A purchase panel already exists, so a second request is ignored.
            if ( purchasePanel != null ) return;
            
            wasPixelSingled = false;
            // If doubling is off, a click is queued to turn it on. It runs before the setup task
            // below because both go to the same event queue in order.
            if ( !this.controller.pixelDoublingSelector.isSelected() ) {
            	EventQueue.invokeLater( new Runnable() {
                    public void run() {
                	PurchaseHandler.this.controller.pixelDoublingSelector.doClick();
                	wasPixelSingled = true;
                    }
            	} );
            }
    	    // Setup runs on the event thread: the selector is locked, the demo timer stopped and
    	    // the app paused before the overlay is built.
    	    EventQueue.invokeLater( new Runnable() {
                public void run() {
                    try {
                    	PurchaseHandler.this.controller.pixelDoublingSelector.setEnabled( false );
                        
                        if ( PurchaseHandler.this.controller.getDemoHandler() != null ) {
                            PurchaseHandler.this.controller.getDemoHandler().enableDemoTimer(false);
                        }
                        PurchaseHandler.this.controller.pauseApp();
                        // Built after pauseApp; its constructor takes a snapshot of the current
                        // screen as the overlay background.
                        PurchaseHandler.this.purchasePanel = new PurchasePanel(PurchaseHandler.this.controller);
                        PurchaseHandler.this.controller.displayAlternatePanel( PurchaseHandler.this.purchasePanel );
                        PurchaseHandler.this.controller.enableKeypadEvents(false);
                        if ( !(PurchaseHandler.this.controller.getPowerPanel() instanceof com.renverel.adapter.skin.SkinnablePanel) ) {
                            CommandPanel commandPanel = PurchaseHandler.this.controller.getCommandPanel();
                            // The current soft-button and displayable state is saved here before
                            // both are cleared for the purchase screen.
                            PurchaseHandler.this.useSoftButtons  = commandPanel.isUseSoftButtons();
                            PurchaseHandler.this.commandPanelDisplayable = commandPanel.getDisplayable();
                            commandPanel.setUseSoftButtons( false );
                            commandPanel.setDisplayable( null );
                        }
                        Object shoppingCart = PurchaseHandler.this.getShoppingCart();
                        Method method = shoppingCart.getClass().getMethod("purchase", new Class [] {} );
                        // The cart's purchase method returns the Swing panel that carries out the
                        // transaction; it becomes the overlay's content.
                        JPanel shoppingPanel = (JPanel)method.invoke( shoppingCart, new Object [] {} );
                        PurchaseHandler.this.purchasePanel.setInfoPanel( shoppingPanel );
                    }
                    catch(Exception e) {
                        System.err.println("Error: Could not access the shopping cart to start a purchase transaction.");
                        e.printStackTrace();
                    }
                }
    	    } );
        }
    }
    
    /**
     * Any price change disables the purchase command; the price passed in is not used.
     */
    public void priceChange( String aPrice ) {
        controller.enablePurchase(false);
    }
}
