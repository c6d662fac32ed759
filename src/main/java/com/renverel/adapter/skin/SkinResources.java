package com.renverel.adapter.skin;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
* SkinResources is a utility class that handles the loading of skin images
* (display and overlay) from either an external skin directory or a
* class-path resource, depending on the "mpp.skin.*" system property.
* Loaded images are cached.
*/
public class SkinResources {
    
    // Valid skin image file formats.
    private static final String PNG_FORMAT = "png";
    private static final String SHORT_JPEG_FORMAT = "jpg";
    private static final String FULL_JPEG_FORMAT = "jpeg";

    // Skin component file names that we also use to load from the skin directory.
    private static final String DISPLAY_SKIN_FILE_NAME = "skin";
    private static final String OVERLAY_SKIN_FILE_NAME = "overlay";
    
    /**
     * A shared static cache. Resource keys ("/name/skin/overlay") and directory keys
     * ("name/overlay") differ, so both modes can coexist.
     */
    private static Map resources = new HashMap(5);
    
    /**
    * Retrieves the display skin image from the specified source
    * (external directory or resource).
    */
    public static Image getDisplaySkinImage(String aSkinName) {
        return getImage(aSkinName, DISPLAY_SKIN_FILE_NAME);
    }
    
    /**
    * Retrieves the overlay skin image from the specified source
    * (external directory or resource).
    */
    public static Image getOverlaySkinImage(String aSkinName) {
        return getImage(aSkinName, OVERLAY_SKIN_FILE_NAME);
    }

    /**
    * Retrieves the skin image from the specified source
    * (external directory or resource).
    */
    private static Image getImage(String aSkinName, String aSkinComponentName) {
        Image image = null;
        
        // Any value of "mpp.skin.<name>" other than "resource", or none, selects the directory
        // mode.
        if ("resource".equals(System.getProperty("mpp.skin."+aSkinName))) {
            // The skin is embedded as a class-path resource.
            String resourceLocation = "/" + aSkinName + "/skin/" + aSkinComponentName;
            image = (Image)resources.get(resourceLocation);
            if (image == null) {
                image = loadImage(resourceLocation);
                // A failed load stores null, and null reads as a cache miss, so the next call
                // tries the load again.
                resources.put(resourceLocation, image);
            }
        }
        else {
            // The skin is defined with a directory resource.
            String directoryPath = aSkinName + "/" + aSkinComponentName;
            image = (Image)resources.get(directoryPath);
            if (image == null) {
                image = loadImage(aSkinName, aSkinComponentName);
                resources.put(directoryPath, image);
            }
        }
        return image;
    }

    /**
    * Loads an embedded skin image as a resource.
    */
	private static Image loadImage(String aResourceLocation) {
        Image image = null;
        try {
            JPanel panel = new JPanel();
            MediaTracker tracker = new MediaTracker(panel);

	        URL resource = null;

		    // Lookup order is png, then jpg, then jpeg, and the first one found is used. When none
		    // exists, resource stays null.
		    resource = SkinController.class.getResource(aResourceLocation + "." + PNG_FORMAT);
	        if (resource == null) {
	            resource = SkinController.class.getResource(aResourceLocation + "." + SHORT_JPEG_FORMAT);
	        }
	        if (resource == null) {
	            resource = SkinController.class.getResource(aResourceLocation + "." + FULL_JPEG_FORMAT);
	        }
            image = Toolkit.getDefaultToolkit().createImage(resource);
            tracker.addImage(image, 0);
            try {
                // Blocks until the image has loaded, so callers get final dimensions. An interrupt
                // is only logged, and the possibly partial image is still returned.
                tracker.waitForID(0);
            }
            catch (InterruptedException exception) {
                System.err.println("Error: Interrupted exception waiting for image to load from " + aResourceLocation);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            System.err.println("Error: Failed to load the skin image: " + exception.getMessage());
        }
        return image;
	}    

    /**
    * Loads a skin image from a directory.
    */
    private static Image loadImage(String aDirectoryPath, String anImageName) {
        Image image = null;
        try {
            JPanel panel = new JPanel();
            MediaTracker tracker = new MediaTracker(panel);
            // Same order as the resource lookup. When no file exists, the .jpeg path is the one
            // used.
            File file = new File(aDirectoryPath, anImageName + "." + PNG_FORMAT);
            if (!file.exists()) {
                file = new File(aDirectoryPath, anImageName + "." + SHORT_JPEG_FORMAT);
            }
            if (!file.exists()) {
                file = new File(aDirectoryPath, anImageName + "." + FULL_JPEG_FORMAT);
            }
            image = Toolkit.getDefaultToolkit().createImage(file.toURL());
            tracker.addImage(image, 0);
            try {
                tracker.waitForID(0);
            }
            catch (InterruptedException exception) {
                System.err.println("Error: Interrupted exception waiting for image to load from " + file);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            System.err.println("Error: Failed to load the skin image: " + exception.getMessage());
        }
        return image;
    }
}
