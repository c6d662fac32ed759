/*
 * Shows lcdui Forms through a player started once in @BeforeAll and checks their Swing adapters.
 * The tests cover item placement and labels, and MIDlet-side changes that appear at once without
 * reaching the ItemStateListener. They also cover TextField constraints enforced on the Swing
 * document, DateField spinners that wrap and parse names, and a CustomItem's painting, focus
 * traversal, keys and pointer at single and double scale. All tests share one Form and the heard
 * list. reset() swaps in a test's items, shows the form and clears heard, so each test sees only
 * its own items and edits. Assertions on Swing state run on the event thread through edt.
 */
package com.renverel.adapter;

import static com.renverel.adapter.TestPlayer.edt;
import static com.renverel.adapter.TestPlayer.show;
import static com.renverel.adapter.TestPlayer.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renverel.adapter.TestPlayer.TestMIDlet;

/** Form screens and their items, through the adapters the Controller makes. */
public class FormTest {
	/** Starts the player the way main does, on TestPlayer's MIDlet in a JAR of its own. */
	static void startPlayer() throws Exception {
		// An exit request throws instead of ending the JVM.
		TestPlayer.start(code -> { throw new IllegalStateException("exit " + code); }, TestMIDlet.class, "Form",
			"MIDlet-Vendor", "Test", "MIDlet-Version", "1.0");
	}

	static Form form;
	static ArrayList<Item> heard = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		startPlayer();
		form = new Form("Form");
		// The listener adds every item it is told about; tests compare heard with the user edits
		// they made.
		form.setItemStateListener(item -> heard.add(item));
	}

	static void reset(Item... items) throws Exception {
		// Items are appended before show, so their adapters exist when the form appears. heard is
		// cleared after show, so anything heard while showing is dropped.
		form.deleteAll();
		for (Item item : items) form.append(item);
		show(form);
		heard.clear();
	}

	static Document doc(TextField field) {
		// Typing into this Swing document acts as a user edit, which the constraints filter and
		// the listener hears.
		return ((TextItemAdapter) field._getAdapter()).component.getDocument();
	}

	@Test
	void formShowsEachItemInItsRowAndMIDletChangesAtOnce() throws Exception {
		StringItem text = new StringItem("Note", "one\ntwo");
		ImageItem image = new ImageItem("Pic", Image.createImage(8, 8), Item.LAYOUT_CENTER, null);
		Spacer spacer = new Spacer(20, 30);
		TextField field = new TextField("Name", "Al", 10, TextField.ANY);
		DateField date = new DateField("When", DateField.DATE);
		reset(text, image, spacer, field, date);
		FormPanel panel = ((FormAdapter) form._getAdapter()).panel;
		edt(() -> {
			java.util.List<Component> shown = Arrays.asList(panel.getComponents());
			for (Item item : new Item[] { text, image, spacer, field, date })
				assertTrue(shown.contains(item._getAdapter()), item.getLabel());
			// Five items give four labels because a Spacer has none.
			assertEquals(4, panel.labels.size());
			assertEquals(new java.awt.Dimension(20, 30), ((Component) spacer._getAdapter()).getPreferredSize());
			// The newline in the StringItem's text becomes an HTML <br> in the adapter's
			// component.
			assertTrue(((StringItemAdapter) text._getAdapter()).component.getText().matches("(?s).*one\\s*<br>\\s*two.*"));
			return null;
		});

		// changes the MIDlet makes from its own thread show at once
		text.setText("changed");
		field.setString("Bo");
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5);
		date.setDate(c.getTime());
		StringItem extra = new StringItem("Extra", "x");
		form.append(extra);
		// Index 2 is the spacer, so its adapter must leave the panel while the appended extra
		// appears.
		form.delete(2);
		edt(() -> {
			assertTrue(((StringItemAdapter) text._getAdapter()).component.getText().contains("changed"));
			assertEquals("Bo", ((TextItemAdapter) field._getAdapter()).component.getText());
			DateItemAdapter d = (DateItemAdapter) date._getAdapter();
			// The month shows as a short name and the day as a string, while the year is an
			// Integer.
			assertEquals(Arrays.asList("Mar", "5", 2024), Arrays.asList(d.month.getValue(), d.day.getValue(), d.year.getValue()));
			java.util.List<Component> shown = Arrays.asList(panel.getComponents());
			assertTrue(shown.contains(extra._getAdapter()));
			assertFalse(shown.contains(spacer._getAdapter()));
			return null;
		});
		// setText, setString, setDate, append and delete from the MIDlet produce no listener
		// calls.
		assertTrue(heard.isEmpty(), "MIDlet changes are not user edits");
	}

	@Test
	void textFieldConstraintsHoldWhileTypingAndTheListenerHearsAcceptedEdits() throws Exception {
		TextField numeric = new TextField("N", "", 4, TextField.NUMERIC);
		TextField password = new TextField("P", "secret", 10, TextField.PASSWORD);
		TextField fixed = new TextField("U", "keep", 10, TextField.UNEDITABLE);
		reset(numeric, password, fixed);
		edt(() -> {
			// "12" is accepted. "a" is refused as a letter. "345" would make five characters
			// against a maximum of 4. The leading "-" is accepted, giving "-12" after exactly two
			// heard edits.
			doc(numeric).insertString(0, "12", null);
			doc(numeric).insertString(2, "a", null);   // refused: a letter
			doc(numeric).insertString(2, "345", null); // refused: over the maximum size
			doc(numeric).insertString(0, "-", null);
			assertTrue(((TextItemAdapter) password._getAdapter()).component instanceof JPasswordField);
			assertFalse(((TextItemAdapter) fixed._getAdapter()).component.isEditable());
			return null;
		});
		assertEquals("-12", numeric.getString());
		assertEquals(Arrays.asList(numeric, numeric), heard);

		// The minus sign counts toward the maximum size of 4: "-0042" has five characters, while
		// "-004" fits even with its leading zeros.
		assertFalse(numeric._validate("-0042"));
		assertTrue(numeric._validate("-004"));
		TextField decimal = new TextField(null, "", 8, TextField.DECIMAL);
		assertTrue(decimal._validate("-1.5") && !decimal._validate("1.2.3"));
		TextField phone = new TextField(null, "", 20, TextField.PHONENUMBER);
		// A phone number takes digits, spaces, parentheses, +, * and #, but no letters.
		assertTrue(phone._validate("+1 (555) 12*#") && !phone._validate("555x"));
		assertThrows(IllegalArgumentException.class, () -> numeric.setString("x"));
		// Switching to PASSWORD must leave an editable JPasswordField as the adapter's only
		// component.
		fixed.setConstraints(TextField.PASSWORD); // the MIDlet switches the field's kind
		edt(() -> {
			TextItemAdapter a = (TextItemAdapter) fixed._getAdapter();
			assertTrue(a.component instanceof JPasswordField && a.component.isEditable());
			assertEquals(1, a.getComponentCount());
			return null;
		});
	}

	@Test
	void dateFieldSpinnersFollowTheModeAcceptNamesWrapAndSetTheDate() throws Exception {
		DateField both = new DateField("Both", DateField.DATE_TIME);
		DateField time = new DateField("Time", DateField.TIME);
		Calendar c = Calendar.getInstance();
		c.set(2023, Calendar.DECEMBER, 31, 23, 5, 0);
		both.setDate(c.getTime());
		reset(both, time);
		DateItemAdapter d = (DateItemAdapter) both._getAdapter();
		DateItemAdapter t = (DateItemAdapter) time._getAdapter();
		edt(() -> {
			// DATE_TIME lays out a date row of two components and a time row of three. A TIME
			// field has one component and no month spinner.
			assertEquals(Arrays.asList(2, 3), Arrays.asList(d.dateRow.getComponentCount(), d.timeRow.getComponentCount()));
			assertEquals(1, t.panel.getComponentCount());
			assertNull(t.month);
			// 23:05 shows on a 12-hour clock with padded minutes: "11", "05", "PM".
			assertEquals(Arrays.asList("Dec", "31", 2023, "11", "05", "PM"), Arrays.asList(d.month.getValue(),
				d.day.getValue(), d.year.getValue(), d.hour.getValue(), d.minute.getValue(), d.ampm.getValue()));
			// wrapping at both ends
			assertEquals("Jan", d.month.getNextValue());
			d.day.setValue("1");
			assertEquals("31", d.day.getPreviousValue());
			d.minute.setValue("00");
			d.minute.setValue(d.minute.getPreviousValue());
			assertEquals("59", d.minute.getValue());
			// names long or short, AM/PM in any case
			d.month.setValue("february");
			d.ampm.setValue("am");
			d.month.setValue(d.month.getNextValue());
			assertEquals("Mar", d.month.getValue());
			return null;
		});
		c.setTime(both.getDate());
		assertEquals(Arrays.asList(2023, Calendar.MARCH, 1, 11, 59),
			Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		// Each of the six setValue calls is heard once for the field; getNextValue and
		// getPreviousValue add nothing.
		assertEquals(6, heard.size());
		assertTrue(heard.stream().allMatch(i -> i == both));

		// a day past the month's end becomes its last day; a TIME field's date is 1 Jan 1970
		edt(() -> { d.month.setValue("Jan"); d.day.setValue("31"); d.month.setValue("Feb"); t.ampm.setValue(t.ampm.getNextValue()); return null; });
		c.setTime(both.getDate());
		assertEquals(28, c.get(Calendar.DAY_OF_MONTH));
		assertEquals("28", edt(() -> d.day.getValue()));
		c.setTime(time.getDate());
		assertEquals(Arrays.asList(1970, 0, 1), Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	void dateTimeFieldShowsEverySpinnerAtTheDefaultWidth() throws Exception {
		DateField both = new DateField("Both", DateField.DATE_TIME);
		reset(both);
		DateItemAdapter d = (DateItemAdapter) both._getAdapter();
		edt(() -> {
			for (JSpinner s : new JSpinner[] { d.month, d.day, d.year, d.hour, d.minute, d.ampm }) {
				// Each spinner's bounds are taken in panel coordinates and must lie wholly inside
				// both its parent and the date panel.
				Rectangle r = SwingUtilities.convertRectangle(s.getParent(), s.getBounds(), d.panel);
				assertTrue(new Rectangle(s.getParent().getSize()).contains(s.getBounds()) && new Rectangle(d.panel.getSize()).contains(r),
					s.getValue() + " shows whole");
			}
			d.year.setValue(d.year.getNextValue());
			return null;
		});
		// Of all this, only the year change counts as an edit, and it is heard once.
		assertEquals(Arrays.asList(both), heard);
	}

	static class Probe extends CustomItem {
		StringBuilder log = new StringBuilder();
		/**
		 * traverse returns true while inside was still above 0: 2 and then 1 keep focus inside,
		 * and the third call returns false, so focus leaves and traverseOut runs.
		 */
		int inside = 2;
		Probe(String label) { super(label); }
		protected int getMinContentWidth() { return 40; }
		protected int getMinContentHeight() { return 20; }
		protected int getPrefContentWidth(int h) { return 60; }
		/**
		 * With the preferred width of 60, the preferred height is 30, which is the size checked
		 * after layout.
		 */
		protected int getPrefContentHeight(int w) { return w / 2; }
		protected void paint(Graphics g, int w, int h) { g.setColor(0xFF0000); g.fillRect(0, 0, w, h); log.append("paint ").append(w).append('x').append(h).append(';'); }
		protected void keyPressed(int k) { log.append("key ").append(getGameAction(k)).append(';'); }
		protected void pointerPressed(int x, int y) { log.append("pointer ").append(x).append(',').append(y).append(';'); }
		protected void pointerDragged(int x, int y) { log.append("drag ").append(x).append(',').append(y).append(';'); }
		protected boolean traverse(int dir, int w, int h, int[] rect) { log.append("traverse ").append(dir).append(';'); return inside-- > 0; }
		protected void traverseOut() { log.append("out;"); }
		/**
		 * The region is given in item content coordinates.
		 */
		void repaintPart() { repaint(10, 10, 40, 20); }
	}

	@Test
	void customItemPaintsGetsKeysAndPointerWhileFocusedAndTraverses() throws Exception {
		Probe first = new Probe("First"), second = new Probe("Second");
		reset(first, second);
		CustomItemAdapter a = (CustomItemAdapter) first._getAdapter();
		FormAdapter fa = (FormAdapter) form._getAdapter();
		edt(() -> {
			// Showing the window and validating the form give the adapter its laid-out 60x30 size
			// before it is painted directly.
			a.getTopLevelAncestor().setVisible(true);
			fa.validate();
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(a.getWidth(), a.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
			a.paint(img.getGraphics());
			assertTrue(first.log.indexOf("paint 60x30;") >= 0);
			assertEquals(0xFF0000, img.getRGB(a.getWidth() / 2, a.getHeight() / 2) & 0xFFFFFF);
			assertEquals(new java.awt.Dimension(60, 30), a.getSize());
			return null;
		});
		Component b = (Component) second._getAdapter();
		// Focus is put on the second item first, so that the mouse press is what moves focus into
		// the first, logging pointer and then traverse 0.
		edt(() -> { b.requestFocus(); return null; });
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == b, 3000);
		// A short pause lets pending focus events finish before the first item's log is cleared.
		Thread.sleep(100);
		edt(() -> {
			first.log.setLength(0);
			a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 6, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == a, 3000);
		edt(() -> {
			fa._keyPressed(KeyEvent.VK_UP);              // the form hands keys to the focused item
			a.keyPressed(key(a, KeyEvent.VK_DOWN));     // the item moves inside itself first
			a.keyPressed(key(a, KeyEvent.VK_DOWN));     // then focus moves on
			return null;
		});
		waitFor(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == b, 3000);
		// Paint entries can come at any point, so they are stripped before the order of the other
		// calls is compared.
		String log = first.log.toString().replaceAll("paint [^;]*;", "");
		assertEquals("pointer 5,6;traverse 0;key " + Canvas.UP + ";traverse " + Canvas.DOWN + ";key " + Canvas.DOWN
			+ ";traverse " + Canvas.DOWN + ";out;", log);
		edt(() -> { fa._keyPressed(KeyEvent.VK_LEFT); return null; });
		// Focus has moved to the second item, so LEFT must not reach the first.
		assertFalse(first.log.toString().endsWith("key " + Canvas.LEFT + ";"), "keys reach only the focused item");

		// every action listener hears a key; at double scale a repaint and a drag are where the item says
		ArrayList<Integer> heardTypes = new ArrayList<>();
		edt(() -> {
			// Two listeners each hear the press, type 1, and then the release, type 2, giving [1,
			// 1, 2, 2].
			a.addCanvasActionListener(e -> heardTypes.add(e.getType()));
			a.addCanvasActionListener(e -> heardTypes.add(e.getType()));
			a.keyPressed(key(a, KeyEvent.VK_5));
			a.keyReleased(key(a, KeyEvent.VK_5));
			MIDlet._delegate.pixelDoublingSelector.doClick();
			javax.swing.RepaintManager repaints = javax.swing.RepaintManager.currentManager(a);
			// Marking the adapter clean first leaves repaintPart's request as its only dirty
			// region.
			repaints.markCompletelyClean(a);
			first.repaintPart();
			assertEquals(new Rectangle(10, 10, 40, 20), repaints.getDirtyRegion(a));
			first.log.setLength(0);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED })
				a.dispatchEvent(new MouseEvent(a, id, 0, 0, 8, 6, 1, false, MouseEvent.BUTTON1));
			// The second click turns pixel doubling off again for the shared player.
			MIDlet._delegate.pixelDoublingSelector.doClick();
			return null;
		});
		assertEquals(Arrays.asList(1, 1, 2, 2), heardTypes);
		assertTrue(first.log.toString().contains("pointer 8,6;drag 8,6;"), first.log.toString());
	}

	/**
	 * Builds a KEY_PRESSED event with no character, for direct keyPressed and keyReleased calls on
	 * the adapter.
	 */
	static KeyEvent key(Component c, int code) {
		return new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}
}
