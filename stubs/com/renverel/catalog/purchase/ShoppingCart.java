package com.renverel.catalog.purchase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Stand-in for the catalog's shopping cart (the outside store code that PurchaseHandler reaches
 * by reflection). No store exists here: the product is offered, but purchase() only shows a panel
 * saying the store is unavailable. It never completes a purchase as paid and unlocks nothing;
 * closing its panel calls the handler's transactionComplete().
 */
public class ShoppingCart {
	private final Object handler;

	public ShoppingCart(Object aHandler) {
		this.handler = aHandler;
	}

	public boolean isPurchasable() {
		return true;
	}

	/**
	 * No store answers, so no price is known.
	 */
	public String getPurchasePrice() {
		return null;
	}

	public JPanel purchase() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(new JLabel("<html><center>The store is not available.<br>No purchase was made.</center></html>",
				SwingConstants.CENTER), BorderLayout.CENTER);
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					handler.getClass().getMethod("transactionComplete").invoke(handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setOpaque(false);
		buttonPanel.add(closeButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}
}
