package com.renverel.adapter;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * BrowserLauncher opens a URL in the desktop's web browser.
 */
public class BrowserLauncher {

    private BrowserLauncher() {}

    /**
     * Opens the URL with java.awt.Desktop, or with xdg-open where the desktop cannot browse.
     *
     * @param url the URL to open
     * @throws IOException when no browser could be started
     */
    public static void openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
                return;
            } catch (URISyntaxException exception) {
                throw new IOException("Invalid URL: " + url, exception);
            }
        }
        new ProcessBuilder("xdg-open", url).start();
    }
}
