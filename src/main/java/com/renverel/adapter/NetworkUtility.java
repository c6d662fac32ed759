package com.renverel.adapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 *  This class provides network utility functions.  Right now, this means pinging
 */
public class NetworkUtility {
  public final static String OPEN_TYPE = "open";
  public final static String EXTERNAL_LINK_TYPE = "externalLink";
  public final static String CATALOG_TYPE = "catalog";
  
  public final static String MORE_INFO_SUBTYPE = "moreInfo";
  public final static String SIDEBAR_DESCRIPTION_SUBTYPE = "sidebarDescription";
  public final static String DEMO_OVER_SUBTYPE = "demoOver";
  public final static String SKIN_SUBTYPE = "skin";
  
  public final static String CATALOG_SUBTYPE = "catalog";  
    
  private static String USER_AGENT;
  private static String pingLocation;
  
  static {
    // Converts the raw offset from milliseconds to hours, excluding daylight saving. For example,
    // -18000000 gives -5.0.
    float timeZoneOffset = TimeZone.getDefault().getRawOffset() / (1000.0F * 60.0F * 60.0F);
 
	char sign = '+';
    if (timeZoneOffset < 0) sign = '-';	
 
    // The sign goes in separately because the magnitude uses Math.abs, giving for example
    // "GMT-5.0" or "GMT+5.5".
    USER_AGENT = "Java" + "/" + System.getProperty("java.version") 
      + "/" + System.getProperty("user.language") + "_" + System.getProperty("user.country")
      + "/" + "GMT" + sign + Math.abs(timeZoneOffset) + "/" + System.getProperty("os.arch")
      + "/" + System.getProperty("os.name") + "/" + System.getProperty("os.version")
      + "/sampleplayer/" + Controller.getPowerPlayerProperties().get("implementationVersion")
      + "/" + Long.toHexString(((Long)Controller.getPowerPlayerProperties().get("uniqueIdentifier")).longValue());
    
    // set the ping location
    pingLocation = null;
  }

  /**
   * Does nothing outside webstart mode. The request runs on its own thread, so the caller never
   * waits on the network.
   */
  public static void ping(final String type, final String subType, final String url) {
    // pings are only done in webstart mode
    if (!Controller.isWebStarted()) return;
    
    // get the ping location from the resource bundle, use the default if that is not set
    if (pingLocation == null) {
      try {
        ResourceBundle resbundle = ResourceBundle.getBundle("PowerPlayer", Locale.getDefault());
        // Resolved once and cached in pingLocation. The fallback below applies when the bundle or
        // key is missing.
        pingLocation = resbundle.getString("webstartURL");
      } catch (MissingResourceException e) {
        pingLocation = null;
      }
      
      // if this is not set, use the default web site
      if (pingLocation == null) pingLocation = "http://webstart.example";
    }
    
    Thread pingThread = new Thread(new Runnable() {
      public void run() {
        _ping(type, subType, url);
      }
    });
    
    pingThread.start();
  }
  
  /**
   *  SHOULD ONLY BE CALLED FROM PING
   */
  public static void _ping(String type, String subType, String url) {
	// strip the scheme and leading slashes
	if (url != null) {
      url = url.trim();
	  int index = url.indexOf(':');
	  if (index >= 0) url = url.substring(index + 1);
	  while (url.length() > 0 && url.charAt(0) == '/') url = url.substring(1);
	}
	
	// build the URL
	String urlLocation = pingLocation + "/" + type;
	// A null subType or url simply omits that path segment.
	if (subType != null) urlLocation += "/" + subType;
	if (url != null) urlLocation += "/" + url;
	
	try {
	  // connect to the target
	  URL targetURL = new URL(urlLocation);
	  // Opening does not send the request; getContentType below triggers it. The response is
	  // otherwise unused, and failures are only logged.
	  URLConnection connection = targetURL.openConnection();
	  
      // set the user agent
      connection.addRequestProperty("User-Agent", USER_AGENT);

	  // connect the target
	  connection.getContentType();
	  // the response is not read, so its connection is closed here
	  if (connection instanceof HttpURLConnection) ((HttpURLConnection)connection).disconnect();
			
	} catch (java.net.MalformedURLException e) {
	  System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + e.getMessage());
	} catch (java.io.IOException e) {
	  System.err.println("Error: Could not connect to " + pingLocation + ", exception: " + e.getMessage());
	}
  }
}
