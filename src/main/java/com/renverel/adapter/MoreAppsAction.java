package com.renverel.adapter;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The demo-over screen's "Back to Catalog" action: restarts the application through the
 * controller, which goes through the same start path and demo checks again.
 */
public class MoreAppsAction extends AbstractAction {
	private final DemoOverPanel demoOverPanel;

	public MoreAppsAction(DemoOverPanel aDemoOverPanel) {
		this.demoOverPanel = aDemoOverPanel;
	}

	public void actionPerformed(ActionEvent event) {
		this.demoOverPanel.controller.resetApp();
	}
}
