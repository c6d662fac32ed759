package com.zenvario.util;

/**
 * An instance of the Muglet class which, once instantiated, represents the initial MUGLET and provides access to its
 * properties
 * <p>
 * The browser instantiates the initial Muglet and invokes its start method, that allows the MUGLET to enter its main execution loop.
 * Once the MUGLET completes the contents of its main() method and calls its exit() method, or has terminated as
 * triggered by a user-interface event, or by an action associated with its configuration upon loading, the browser invokes its
 * destroy() method.
 * Thereafter, the browser navigates to the current exit-URI; representing the next location once the MUGLET is deactivated.
 */
public class Muglet {
    
    /**
     * A reference to a Muglet.
     */
    private static Muglet instance = null;

    /**
     * Provides a reference to a Muglet for accessing its methods.
     * @return The shared instance of a Muglet, created on first use.
     */
    public static Muglet getMuglet() {
        // The instance is created only on the first call and kept in a static field, so every
        // later call returns that same object. Any state it holds is shared by all callers for as
        // long as the class stays loaded.
        if (Muglet.instance == null) {
            Muglet.instance = new Muglet();
        }

        return Muglet.instance;
    }

    /**
     * Gets the initial MUGLET's media type.
     * @return A string containing the media type of the MUGLET.
     */
    public String getMediaType() {
        return null;
    }

    /**
     * Gets the initial MUGLET's URI.
     * @return URI of the MUGLET.
     */
    public String getURI() {
        return "";
    }

    /**
     * Gets the MUGLET's referring URI.
     * @return String - URI that the browser remembers as the page that made the last request. In many cases, this will be the same as the exit URI.
     */
    public String getReferringURI() {
        return null;
    }

}
