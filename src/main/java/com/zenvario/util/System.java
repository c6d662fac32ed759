package com.zenvario.util;

/**
 * Provides methods for system management and access to system configuration.
 */
public class System {

    /**
     * Sets the URI where the browser will transfer control back to upon
     * MUGLET termination.
     * <p>
     * If called multiple times, only the last URI set (prior to calling 
     * the Muglet's exit method) is used.
     * @param uri - Exit URI
     */
    public static void setExitURI(java.lang.String uri) throws java.lang.IllegalArgumentException {
    }

    /**
     * Prompts the user for system volume level.
     */
    public static void promptMasterVolume() {
    }

}
