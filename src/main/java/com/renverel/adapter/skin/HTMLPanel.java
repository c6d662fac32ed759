/*
 * Shows an HTML page fetched from a URL inside a read-only, transparent, non-focusable JTextPane,
 * styled to match the default Swing label font. Each load runs on a new background thread. The
 * thread reads the whole response into a string, then sets the document base and the text on the
 * Swing event thread. Network and other failures are reported through the controller. When a link
 * is clicked, URLs ending in .mpz, .jar or .jad go to the controller as application URLs. Any
 * other URL is reported through NetworkUtility and opened in the external browser.
 */
package com.renverel.adapter.skin;

import com.renverel.adapter.BetterHTMLEditorKit;
import com.renverel.adapter.BrowserLauncher;
import com.renverel.adapter.Controller;
import com.renverel.adapter.NetworkUtility;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
* The HTMLPanel is a component that encapsulates the logic for displaying
* an HTML page in a Swing component, using a JTextPane as the HTML
* render engine.
*/
public class HTMLPanel extends JPanel 
                       implements HyperlinkListener {
    
    protected URL url;
    protected JTextPane textPane;
    protected Controller controller;

    public HTMLPanel(URL aURL, Controller aController) {
        super();
        controller = aController;
        HTMLEditorKit htmlKit = new BetterHTMLEditorKit();
        JLabel fontSizeLabel = new JLabel();
        Font sysFont = fontSizeLabel.getFont();
        StyleSheet css = htmlKit.getStyleSheet();
        // Copies the default JLabel font into CSS. For example, a 13-point font gives the rule
        // "body { font-size : 13pt; }", so page text matches the size of Swing label text.
        css.addRule("body { font-size : "+sysFont.getSize()+"pt; }");
        css.addRule("body { font-family : "+sysFont.getFamily().toLowerCase()+"; }");
        textPane = new JTextPane();
        // A JEditorPane fires hyperlink events only while it is not editable, so the
        // setEditable(false) call below is needed for hyperlinkUpdate to receive events.
        textPane.addHyperlinkListener(this);
        textPane.setEditorKit(htmlKit);
        textPane.setEditable(false);
        textPane.setContentType("text/html");
        textPane.setFocusable(false);
        textPane.setOpaque(false);
        setOpaque(false);
        setLayout(new BorderLayout());
        add(textPane, BorderLayout.CENTER);
        setFocusable(false);
        url = aURL;
        // Loading is asynchronous, so the pane can still be empty when the constructor returns.
        loadContent(url);
    }
    
    public URL getURL() {
        return url;
    }
    
    /**
     * The field is updated before the fetch starts, so getURL and refetch see the new URL at once.
     */
    public void setURL(URL aURL) {
        url = aURL;
        loadContent(url);
    }
    
    public void refetch() {
        loadContent(url);
    }
    
    protected final void loadContent(final URL aURL) {
        new Thread(new Runnable() {
            public void run() {
                loadURL(aURL);
            }
        }).start();
    }
    
    /**
     * Returns true once the new text has been queued for the Swing thread, which is before it is
     * actually displayed.
     */
    protected final boolean loadURL(final URL aUrl) {  
        try {
            final HTMLDocument doc = (HTMLDocument)textPane.getDocument();
            URLConnection connection = aUrl.openConnection();
            InputStream stream = connection.getInputStream();
            InputStreamReader reader = new InputStreamReader(stream);
            StringBuffer sb = new StringBuffer();
            int i;
            try {
                // Reads one char at a time using InputStreamReader's platform default charset,
                // until read returns -1 at end of stream.
                while ((i = reader.read()) != -1) {
                    sb.append((char)i);
                }
            } finally {
                // Closed on a read error too.
                reader.close();
                stream.close();
            }
            final String html = sb.toString();
            // The document changes on the Swing thread only, the base before the text so that
            // relative links and images resolve against aUrl; a failed fetch changes neither.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    doc.setBase(aUrl);
                    textPane.setText(html);
                }
            });
            return true;
        }
        catch (FileNotFoundException e) {
            controller.error("Could not find the requested file.", "File Not Found");
        }
        catch (IOException e) {
            controller.error("Could not connect to the network.", 
                          "No Network Connection");
        }
        catch (Exception t) {
            t.printStackTrace();
            controller.error("There was an unexpected error during URL processing.", 
                          "Unexpected Error");
        }
        return false;
    }
    
    /**
     * Only ACTIVATED events, that is clicks, are handled. ENTERED and EXITED events fall through
     * without any effect.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            URL url = e.getURL();
            // HyperlinkEvent.getURL is null when the link's href could not be turned into a URL.
            // In that case the controller shows an error and nothing opens.
            if (url == null) {
                controller.error("The URL is invalid.", "Invalid URL");
                return;
            }
            
            String urlString = url.toString();
            // The lower-cased copy is used only for the extension test, so "Game.JAR" matches; the
            // original string is passed on.
            String tempUrlString = urlString.toLowerCase();
            
            // If the URL is one for an application, handle it here directly.
            if (tempUrlString.endsWith(".mpz") ||
                tempUrlString.endsWith(".jar") ||
                tempUrlString.endsWith(".jad")) {
                controller.openAppURL(urlString);
            }
            else {
                // Else it's for a regular web page. Launch the registered
                //  external URL launcher to handle the URL in the external
                //  web browser.

                // Report the external link
                NetworkUtility.ping(NetworkUtility.EXTERNAL_LINK_TYPE, NetworkUtility.SKIN_SUBTYPE, url.toString());
                
                // Throwable is caught here so that a launcher failure only prints to stderr and
                // does not propagate out of the listener.
                try {
                    BrowserLauncher.openURL(urlString);
                }
                catch (Throwable throwable) {
                    System.err.println("Error invoking external page: "+ throwable);
                }
            }
        }
    }
}
