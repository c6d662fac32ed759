/*
 * Enforces demo limits read from application properties: a number of launches, a running time in
 * seconds and a count of units, updating the sidebar panels and calling the controller's demoOver
 * once a limit runs out. startDemo, or initialize on a handler from createUnititializedHandler,
 * runs the three init routines in a fixed order. With a trailing 't' a limit is kept across runs
 * in the controller's preferences, under a key that ends with the MIDlet-Version value. A time
 * limit drives a one-second Swing Timer whose ticks arrive in actionPerformed, and
 * handleDemoProtocol changes the unit count from '&'-separated parameters. Expiry notices are
 * queued through displayMessageLater and shown later as a dialog.
 */
package com.renverel.adapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DemoHandler implements ActionListener {
	/**
	 * Durations are rounded up to a multiple of this, and the countdown refreshes its display and
	 * saves the remaining time only on these multiples or when below one second.
	 */
	private static final int DEMO_TIME_INTERVAL = 5;		// show mpp demo time remaining at this interval (in seconds)
	/**
	 * savePrefDuration drops by DEMO_TIME_INTERVAL at each saved interval, so the preferences are
	 * written to storage about once per this many seconds of tracked time.
	 */
	private static final int DEMO_SAVE_PREF_INTERVAL = 45;	// in seconds
	/**
	 * Marker message: displayMessageLater swaps it for a formatted "has expired" text, and the
	 * init paths compare against it to call configureForExpiration.
	 */
	private static final String EXPIRED_DEMO_MSG = "_expiredDemo_";
	
	protected Controller controller;
	protected boolean initialized;
	
	private Timer demoTrackerTimer;
	/**
	 * Seconds left on the running countdown, reduced by one on each timer tick.
	 */
	private int demoTrackerTimeDuration;
	private boolean trackDemoDuration;
	/**
	 * Seconds until the next background write of the preferences; it stays -1 until a timer is
	 * started.
	 */
	private int savePrefDuration;
	/**
	 * -1 means no units demo; initTokensDemo only runs while this is below one.
	 */
	private int demoTokens;
	private boolean trackDemoTokens;
	private boolean expired;
	/**
	 * Fallback only, returned when the controller has no properties of its own.
	 */
	private Properties appProperties;
	
	/**
	 * Pending dialog text; null means no dialog is queued, and other messages are appended to it
	 * until it is shown.
	 */
	protected String message = null;
	protected JFrame window = null;
	protected String name = null;
	protected String version = null;
	
	protected DemoHandler(Controller aController) {
		this.controller = aController;
		this.initialized = false;
		this.trackDemoDuration = false;
		this.savePrefDuration = -1;
		this.demoTokens = -1;
		this.trackDemoTokens = false;
		this.expired = false;
		this.appProperties = null;
	}
	
	public Properties getAppProperties() {
		if (this.controller.getAppProperties() != null) {
			return this.controller.getAppProperties();
		}
		return this.appProperties;
	}
	
	public void setAppProperties(Properties properties) {
		this.appProperties = properties;
	}
	
	public boolean isExpired() {
		return this.expired;
	}
	
	public Controller getController() {
		return this.controller;
	}

	public void setTrackDemoDuration(boolean aBoolean) {
		this.trackDemoDuration = aBoolean;
	}

	public int getDemoTokens() {
		return demoTokens;
	}

	public void setDemoTokens(int numTokens) {
		this.demoTokens = numTokens;
	}

	public void setTrackDemoTokens(boolean aBoolean) {
		this.trackDemoTokens = aBoolean;
	}

	 public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean aBoolean) {
		initialized = aBoolean;
	}

	/**
	 * The init routines are not run here; initialize runs them against this instance later and
	 * leaves the initialized flag as set.
	 */
	public static DemoHandler createUnititializedHandler(Controller aController) {
		DemoHandler demoHandler = new DemoHandler(aController);
		demoHandler.setInitialized(false);
		return demoHandler;
	}
	
	public void initialize() {    	
		initNumberOfUsesDemo(this);
		initDurationDemo(this);
		initTokensDemo(this);
	  // The dialog is posted to the event queue and has not reset the message yet, so the marker
	  // still shows that a routine queued an expiry and the displays must be zeroed.
	  if (EXPIRED_DEMO_MSG.equals(this.message)) {
    	this.configureForExpiration();
    }
	}
	
	/**
	 * All three routines always run, with no short-circuit, so each limit sets up its own panel;
	 * null is returned when none of the properties yields a positive limit.
	 */
	public static DemoHandler startDemo(Controller aController) {    	
		DemoHandler demoHandler = new DemoHandler(aController);
		boolean demo = initNumberOfUsesDemo(demoHandler);
		
		if (initDurationDemo(demoHandler)) {
			demo = true;
		}
		if (initTokensDemo(demoHandler)) {
			demo = true;
		}
		if (demo) {
			demoHandler.setInitialized(true);
			if (EXPIRED_DEMO_MSG.equals(demoHandler.message)) {
				demoHandler.configureForExpiration();
			}
			return demoHandler;
		} else {
			return null;
		}
	}
	
	/**
	 * Only visible panels are zeroed, and the timer is dropped without saving the remaining time,
	 * unlike stopDemoTrackerTimer.
	 */
	private void configureForExpiration() {
    if (this.controller.getSidebarPanel().demoReplaysRemainingPanel.isVisible()) {
    	this.controller.getSidebarPanel().demoReplaysRemainingLabel.setText("0");
    }
    if (this.controller.getSidebarPanel().demoTimeRemainingPanel.isVisible()) {
    	this.controller.getDemoTimeRemainingComponent().setText("0s");
    }
    if (this.demoTrackerTimer != null && this.demoTrackerTimer.isRunning()) {
    	this.demoTrackerTimer.stop();
    	this.demoTrackerTimer = null;
    }
	}
	
	/**
	 * Example: a property of "3" with no saved value shows 3 and stores 2; the next launches show
	 * 2 and then 1; once the stored value is "0" the demo is marked expired, shows 0 and queues
	 * demoOver without storing anything. An unreadable saved value falls back to the configured
	 * count.
	 */
	private static boolean initNumberOfUsesDemo(final DemoHandler demoHandler) {
		boolean demo = false;
		String demoNumUsesProperty = demoHandler.getController().getAppProperty("MPP-Demo-Number-Of-Uses");
		if (demoNumUsesProperty != null) {
			try {
				int uses = Integer.parseInt(demoNumUsesProperty);
				if(uses > 0) {
					demo = true;
					
          // check if preference has stored value
					String runsRemainingPref = "MPP-Demo-Number-Of-Uses-Remaining-" + demoHandler.getController().getAppProperty("MIDlet-Version");
					String propRuns = (String) demoHandler.getController().getPreferences().get(runsRemainingPref);
					if (propRuns != null) {
						try {
							uses = (new Integer(propRuns.trim())).intValue();
						} catch (NumberFormatException pe) {
							System.err.println("Error parsing property '"
									+ runsRemainingPref + "' : " + propRuns);
						}
					}
					
					// check if we have any runs remaining
					int timesLeft = uses;
					if (timesLeft <= 0) {
						demoHandler.expired = true;
						demoHandler.displayMessageLater(EXPIRED_DEMO_MSG);
					}
					
					// show the remaining uses
					demoHandler.getController().getSidebarPanel().demoReplaysRemainingPanel.setVisible(true);
					demoHandler.getController().getSidebarPanel().demoReplaysRemainingLabel.setText(Integer.toString(uses));
					
					// demoOver is posted to the event queue, so it runs after the other init
					// routines have finished.
					if (uses < 1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								demoHandler.getController().demoOver(true);
							}
						});
					} else {
						// decrement count
						demoHandler.getController().getPreferences().put(runsRemainingPref, Integer.toString(uses - 1));
					}
				}
			} catch (NumberFormatException exception) {
				System.err.println("Invalid Property Setting: MPP-Demo-Number-Of-Uses: The specified value is invalid: "
								+ demoNumUsesProperty);
			}
		}
		return demo;
	}
	
	/**
	 * Example: "60" gives 60 seconds on every run with no saving; "60t" with a saved "23" gives
	 * min(60, 23) = 23, rounded up to 25. If the saved value cannot be parsed, remaining stays
	 * null and the run is timed without saving.
	 */
	private static boolean initDurationDemo(final DemoHandler demoHandler) {
		boolean demo = false;
		String demoDurationProperty = demoHandler.getController().getAppProperty("MPP-Demo-Duration");
		if (demoDurationProperty != null) {
			try {
				int duration = -1;
				Integer remaining = null;
				// a trailing 't' keeps track of the remaining time across runs
				String property = demoDurationProperty.trim().toLowerCase();
				if (property.endsWith("t")) {
					// This removes the first 't', which for a numeric value is the trailing one
					// checked above.
					property = property.replaceFirst("t", "");
					duration = Integer.parseInt(property);
					if(duration > 0) {
						// get the remaining value if we have been running before
						String durationRemainingPref = "MPP-Demo-Duration-Remaining-" + demoHandler.getController().getAppProperty("MIDlet-Version");
						String propDuration = (String) demoHandler.getController().getPreferences().get(durationRemainingPref);
						if(propDuration != null) {
							try {
								remaining = new Integer(propDuration.trim());
							} catch(NumberFormatException pe) {
								System.err.println("Error parsing property '"
										+ durationRemainingPref + "' : "
										+ propDuration);
							}
						}
						else {
							// On the first tracked run nothing is saved yet, so counting starts
							// from the full configured duration.
							remaining = new Integer(duration);
						}
					}
					else {
						duration = -1;
					}
				}
				else {
					duration = Integer.parseInt(property);
					if(duration < 1) {
						duration = -1;
					}
				}
				if(duration > 0) {
					demo = true;
					if(remaining != null) {
						// The saved remainder caps the configured time. A saved 0 leaves duration
						// at 0 here, since the check above ran before this min.
						duration = Math.min(duration, remaining.intValue());
					}
					// Negative remainders are not rounded, because Java's % gives a result of zero
					// or below for them.
					while (duration % DemoHandler.DEMO_TIME_INTERVAL > 0) {
						duration++;
					}
					if(remaining != null) {
						demoHandler.getController().getSidebarPanel().demoTimeLabel.setText(" Total Time Left:");
						int timeLeft = duration;
						String actionMessage = null;
						// A remainder of zero or below, or a null display string, leads to the
						// expired path.
						if (timeLeft > 0) {
							actionMessage = demoHandler.getController().getDurationDisplayString(timeLeft, true);
						}
						if (actionMessage == null) {
							demoHandler.expired = true;
							demoHandler.displayMessageLater(EXPIRED_DEMO_MSG);
						}
					} else {
						demoHandler.getController().getSidebarPanel().demoTimeLabel.setText(" Time Left:");
					}
					if(duration > 0) {
						if(remaining != null) {
							demoHandler.setTrackDemoDuration(true);
						}
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								demoHandler.getController().demoOver(true);
							}
						});
					}
					// With zero or below no timer is created and the display just shows "0s".
					demoHandler.startDemoTimeTracker(duration);
				}
			} catch (NumberFormatException exception) {
				System.err.println("Invalid Property Setting: MPP-Demo-Duration: The specified value is invalid: "
								+ demoDurationProperty);
				exception.printStackTrace();
			}
		}
		return demo;
	}
	
	/**
	 * Example: "10t" with a saved "4" gives min(10, 4) = 4, writes 4 back and shows " Total Units
	 * Left:"; "10" gives 10 units on each run with no saving. An unreadable saved value leaves
	 * remaining null, so the count is untracked.
	 */
	private static boolean initTokensDemo(final DemoHandler demoHandler) {
		boolean demo = false;
		String demoTokensProperty = demoHandler.getController().getAppProperty("MPP-Demo-Tokens");
		if (demoTokensProperty != null && demoHandler.getDemoTokens() < 1) {
			try {
				int demoTokens = -1;
				Integer remaining = null;
				// a trailing 't' keeps track of the remaining tokens across runs
				String property = demoTokensProperty.trim().toLowerCase();
				if (property.endsWith("t")) {
					property = property.substring(0,property.length() - 1);
					demoTokens = Integer.parseInt(property);
					if(demoTokens > 0) {
						// get the remaining value if we have been running before
						String tokensRemainingPref = "MPP-Demo-Tokens-Remaining-" + demoHandler.getController().getAppProperty("MIDlet-Version");
						String propTokens = (String) demoHandler.getController().getPreferences().get(tokensRemainingPref);
						if(propTokens != null) {
							try {
								remaining = new Integer(propTokens.trim());
							} catch(NumberFormatException pe) {
								System.err.println("Error parsing property '" + tokensRemainingPref + "' : " + propTokens);
							}
						}
						else {
							remaining = new Integer(demoTokens);
						}
					}
					else {
						demoTokens = -1;
					}
				}
				else {
					demoTokens = Integer.parseInt(property);
					if(demoTokens < 1) {
						demoTokens = -1;
					}
				}
				if(demoTokens > 0) {
					demo = true;
					if(remaining != null) {
						demoHandler.getController().getSidebarPanel().demoUnitsLabel.setText(" Total Units Left:");
						demoTokens = Math.min(demoTokens, remaining.intValue());
						demoHandler.setTrackDemoTokens(true);
						// Writing the value back at startup makes sure the key exists for later
						// protocol updates.
						demoHandler.getController().getPreferences().put("MPP-Demo-Tokens-Remaining-" + demoHandler.getController().getAppProperty("MIDlet-Version"), Integer.toString(demoTokens));
						if(demoTokens < 1) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									demoHandler.getController().demoOver(true);
								}
							});
							demoHandler.displayMessageLater(EXPIRED_DEMO_MSG);
							demoHandler.expired = true;
						}
					} else {
						demoHandler.getController().getSidebarPanel().demoUnitsLabel.setText(" Units Left:");
					}
					demoHandler.setDemoTokens(demoTokens);
					demoHandler.showDemoTokens();
				}
			} catch (NumberFormatException exception) {
				System.err.println("Invalid Property Setting: MPP-Demo-Tokens: The specified value is invalid: "
								+ demoTokensProperty);
				exception.printStackTrace();
			}
		}
		return demo;
	}
	
	/**
	 * The timer fires on the event dispatch thread with this handler as its listener, and the save
	 * countdown restarts at its full interval.
	 */
	public void startDemoTimeTracker(int duration) {
		this.controller.getSidebarPanel().demoTimeRemainingPanel.setVisible(true);
		if(duration > 0) {
			this.demoTrackerTimeDuration = duration;
			this.controller.getDemoTimeRemainingComponent().setText(this.controller.getDurationDisplayString(this.demoTrackerTimeDuration, false));
			this.demoTrackerTimer = new Timer(1000, this);
			this.demoTrackerTimer.setRepeats(true);	// make repeating
			this.demoTrackerTimer.start();
			this.savePrefDuration = DemoHandler.DEMO_SAVE_PREF_INTERVAL;
		} else {
			this.controller.getDemoTimeRemainingComponent().setText("0s");
		}
	}
	
	public void stopDemoTrackerTimer() {
		if (this.demoTrackerTimer != null && this.demoTrackerTimer.isRunning()) {
			this.demoTrackerTimer.stop();
			this.demoTrackerTimer = null;
			
			// The flag is cleared after one save so that later calls do not overwrite it. Only the
			// in-memory preferences are updated here; nothing is written to storage.
			if (this.trackDemoDuration) {
				this.trackDemoDuration = false;
				// save the demo duration remaining
				if (this.demoTrackerTimeDuration < 0 ) {
					this.demoTrackerTimeDuration = 0;
				}
				String durationRemainingPref = "MPP-Demo-Duration-Remaining-" + this.controller.getAppProperty("MIDlet-Version");
				this.controller.getPreferences().put(durationRemainingPref, new Integer(this.demoTrackerTimeDuration).toString());
			}
		}
	}
	
	/**
	 * Example: with 3 units, "useToken=2&useToken" takes the count to 1 and then to 0, marks the
	 * demo expired and queues demoOver. A parameter with no '=' counts as a change of 1, and
	 * values that are negative or not numbers are skipped.
	 */
	public void handleDemoProtocol(String parameters) {
		StringTokenizer tokenizer = new StringTokenizer(parameters, "&");

		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken().trim();
			int index = token.indexOf('=');
			String parameter;
			String value;
			int delta;
			if (index >= 0) {
				parameter = token.substring(0, index).trim();
				value = token.substring(index + 1).trim();
				try {
					delta = Integer.parseInt(value);
					if(delta < 0) {
						System.err.println("Invalid parameter in mpp demo URL (value must be postive integer): " + token);
						continue;
					}
				} catch(NumberFormatException exception) {
					System.err.println("Invalid parameter in mpp demo URL: " + token);
					continue;
				}
			} else {
				parameter = token;
				value = null;
				delta = 1;
			}
			if (parameter.equalsIgnoreCase("setTokens")) {
				// setTokens applies even when no units demo was configured, which makes the units
				// panel visible at the end.
				if(value != null) {
					this.demoTokens = delta;
					if(this.trackDemoTokens) {
						this.controller.getPreferences().put("MPP-Demo-Tokens-Remaining-" + this.controller.getAppProperty("MIDlet-Version"), Integer.toString(this.demoTokens));
					}
				} else {
					System.err.println("Missing value in parameter in mpp demo URL: " + token);
					continue;
				}
			} else if (parameter.equalsIgnoreCase("addToken")) {
				// addToken and useToken do nothing once the count is zero or below, so they cannot
				// revive a spent or absent units demo.
				if(this.demoTokens > 0) {
					this.demoTokens += delta;
					if(this.trackDemoTokens) {
						this.controller.getPreferences().put("MPP-Demo-Tokens-Remaining-" + this.controller.getAppProperty("MIDlet-Version"), Integer.toString(this.demoTokens));
					}
				}
			} else if (parameter.equalsIgnoreCase("useToken")) {
				if(this.demoTokens > 0) {
					this.demoTokens -= delta;
					this.demoTokens = Math.max(this.demoTokens, 0);
					if(this.trackDemoTokens) {
						this.controller.getPreferences().put("MPP-Demo-Tokens-Remaining-" + this.controller.getAppProperty("MIDlet-Version"), Integer.toString(this.demoTokens));
					}
					if(this.demoTokens < 1) {
						this.expired = true;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								controller.demoOver(true);
							}
						});
					}
				}
			} else {
				System.err.println("Unknown parameter in mpp demo URL: " + token);
			}
		}
		// The display is refreshed once, after all parameters, including any that were skipped.
		this.showDemoTokens();
	}
	
	/**
	 * Shows the units left in the sidebar while a tokens demo runs.
	 */
	private void showDemoTokens() {
		if (this.demoTokens >= 0) {
			this.controller.getSidebarPanel().demoUnitsRemainingPanel.setVisible(true);
			this.controller.getSidebarPanel().demoUnitsRemainingLabel.setText(Integer.toString(this.demoTokens));
		}
	}
	
	/**
	 * Pauses or resumes the countdown without changing the time left; it does nothing when there
	 * is no timer, such as an untimed demo or after stopDemoTrackerTimer cleared it.
	 */
	public void enableDemoTimer(boolean enabled) {
		if(this.demoTrackerTimer != null) {
			if (enabled) {
				this.demoTrackerTimer.start();
			} else if (this.demoTrackerTimer.isRunning()) {
				this.demoTrackerTimer.stop();
			}
		}
	}
	
	/**
	 * Example: from 25 seconds, ticks 24 to 21 change nothing else; at 20 the display updates, the
	 * remainder is saved and savePrefDuration drops from 45 to 40, so a write follows after nine
	 * saved intervals. At 0 the demo expires; stopDemoTrackerTimer saves 0 and demoOver is called
	 * directly because ticks already run on the event thread.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == this.demoTrackerTimer) {
			this.demoTrackerTimeDuration = this.demoTrackerTimeDuration - 1;
			// only check if time has expired if at interval
			if (this.demoTrackerTimeDuration < 1 ||
					this.demoTrackerTimeDuration % DemoHandler.DEMO_TIME_INTERVAL == 0) {
				this.demoTrackerTimeDuration = Math.max(0, this.demoTrackerTimeDuration);
				
				String timeLeft = this.controller.getDurationDisplayString(this.demoTrackerTimeDuration, false);
				// Setting the text is skipped when it would not change.
				if (!timeLeft.equals(this.controller.getDemoTimeRemainingComponent().getText())) {
					this.controller.getDemoTimeRemainingComponent().setText(timeLeft);
				}
				
				// check if we are done and if so shut down
				if (this.demoTrackerTimeDuration < 1) {
					this.expired = true;
					this.stopDemoTrackerTimer();
					this.controller.demoOver(true);
				} else if (this.trackDemoDuration) {
					// save option so we can keep track across runs
					String durationRemainingPref = "MPP-Demo-Duration-Remaining-" + this.controller.getAppProperty("MIDlet-Version");
					this.controller.getPreferences().put(durationRemainingPref, new Integer(this.demoTrackerTimeDuration).toString());
					this.savePrefDuration = this.savePrefDuration - DemoHandler.DEMO_TIME_INTERVAL;
					if (this.savePrefDuration < 1) {
						this.savePrefDuration = DemoHandler.DEMO_SAVE_PREF_INTERVAL;
						// Writing to storage runs on a new thread with its errors ignored, so a
						// failed write leaves the saved value only in memory.
						Thread writePrefThread = new Thread() {
							public void run() {
								try {
									controller.getPreferences().write();
								} catch (Throwable exception) {
									// don't care about the exception
								}
							}
						};
						// make sure this does not block any UI Processing
						writePrefThread.start();
					}
				}
			}
		}
	}
	
	/**
	 * Only the first call captures the window, name and version and posts the dialog. Later calls
	 * before it shows either replace the text with the expiry marker or append to it, and once the
	 * marker is pending, other text is dropped.
	 */
	private void displayMessageLater(String aMessage) {
		if (this.message == null) {
			this.window = this.getController().getWindow();
			this.name = this.getController().getAppProperty("MIDlet-Name");
			this.version = this.getController().getAppProperty("MIDlet-Version");
			this.message = aMessage;
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					// Posting twice puts the dialog after Runnables queued after this call, such
					// as the demoOver calls from the init routines.
					SwingUtilities.invokeLater( new Runnable() {
			            public void run() {
							if (EXPIRED_DEMO_MSG.equals(DemoHandler.this.message)) {
								DemoHandler.this.message = new StringBuffer()
									.append("The demo version of ")
									.append(DemoHandler.this.name).append(" ")
									.append(DemoHandler.this.version)
									.append(" has expired.").toString();
							}
			            	JOptionPane.showMessageDialog(DemoHandler.this.window,
									DemoHandler.this.message, 
									new StringBuffer().append(DemoHandler.this.name)
										.append(" Demo").toString(),
									JOptionPane.INFORMATION_MESSAGE);
			            	// The modal dialog blocks until it is closed, so the reset happens
			            	// only after the user dismisses it.
			            	DemoHandler.this.message = null; // allow for another message
			            }
					});
				}
			});
		} else if (EXPIRED_DEMO_MSG.equals(aMessage)) {
			this.message = EXPIRED_DEMO_MSG;
		} else if (!EXPIRED_DEMO_MSG.equals(this.message)) {
			// concatenate message
			this.message = new StringBuffer(this.message).append("\n").append(aMessage).toString();
		}
	}
}
