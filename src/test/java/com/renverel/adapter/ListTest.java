/*
 * Tests List screens shown through ListAdapter: keys sent through KeyController move the selection
 * and fire commands, and mouse clicks reach the adapter's Swing list component. The player is
 * started once for the class by FormTest.startPlayer. list builds a three-item list with icons
 * whose listener records each fired command in fired, as the selected string for SELECT_COMMAND or
 * else the command's label. edt runs work on the Swing thread and returns its result, so reads of
 * the Swing model and component happen there.
 */
package com.renverel.adapter;

import static com.renverel.adapter.TestPlayer.edt;
import static com.renverel.adapter.TestPlayer.show;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** List screens, through ListAdapter and the keys the player sends it. */
public class ListTest {
	@BeforeAll
	static void start() throws Exception {
		FormTest.startPlayer();
	}

	/**
	 * Shared by all tests and cleared by each list call after showing, so only commands fired
	 * afterwards are recorded.
	 */
	static ArrayList<String> fired = new ArrayList<>();

	static List list(int type) throws Exception {
		Image icon = Image.createImage(4, 4);
		List list = new List("L", type, new String[] { "a", "b", "c" }, new Image[] { icon, icon, icon });
		list.setCommandListener((c, d) -> fired.add(c == List.SELECT_COMMAND ? list.getString(list.getSelectedIndex()) : c.getLabel()));
		show(list);
		fired.clear();
		return list;
	}

	/** A key the way the keypad and the keyboard mapping send it to the current List */
	static void key(int code) throws Exception {
		edt(() -> {
			// Press then release go to the current MIDlet, the same path the keypad and keyboard
			// mapping use.
			KeyController.fireKeyEvent(KeyEvent.KEY_PRESSED, code, MIDlet._delegate);
			KeyController.fireKeyEvent(KeyEvent.KEY_RELEASED, code, MIDlet._delegate);
			return null;
		});
	}

	static void click(ListAdapter a, int row, int count, int modifiers) throws Exception {
		edt(() -> {
			// Clicking 2 pixels inside the row's cell bounds keeps the point on that row; a count
			// of 2 makes a double click.
			Rectangle r = a.component.getCellBounds(row, row);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				a.component.dispatchEvent(new MouseEvent(a.component, id, 0, modifiers, r.x + 2, r.y + 2, count, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	void implicitListFollowsArrowKeysAndFiresSelectOnEnterAndDoubleClick() throws Exception {
		List list = list(Choice.IMPLICIT);
		ListAdapter a = (ListAdapter) list._getAdapter();
		assertEquals(3, (int) edt(() -> a.model.size()));
		assertNotNull(edt(() -> a.getListCellRendererComponent(a.component, "a", 0, true, false)));
		// Two downs from the first item reach index 2.
		key(KeyEvent.VK_DOWN);
		key(KeyEvent.VK_DOWN);
		assertEquals(2, list.getSelectedIndex());
		key(KeyEvent.VK_UP);
		assertEquals(1, list.getSelectedIndex());
		assertEquals(1, (int) edt(() -> a.component.getSelectedIndex()));
		// Enter on an IMPLICIT list fires SELECT_COMMAND, recorded as the selected string "b".
		key(KeyEvent.VK_ENTER);
		assertEquals(Arrays.asList("b"), fired);
		// A single click only selects; the double click that follows fires "a".
		click(a, 0, 1, 0);
		assertEquals(0, list.getSelectedIndex());
		click(a, 0, 2, 0);
		assertEquals(Arrays.asList("b", "a"), fired);

		// another select command, or none
		Command open = new Command("Open", Command.ITEM, 1);
		list.setSelectCommand(open);
		// With another select command set, Enter fires that command; with none, Enter fires
		// nothing.
		key(KeyEvent.VK_ENTER);
		list.setSelectCommand(null);
		key(KeyEvent.VK_ENTER);
		assertEquals(Arrays.asList("b", "a", "Open"), fired);
	}

	@Test
	void exclusiveAndMultipleListsKeepTheSelectionInStepWithTheMIDlet() throws Exception {
		List exclusive = list(Choice.EXCLUSIVE);
		ListAdapter e = (ListAdapter) exclusive._getAdapter();
		exclusive.setSelectedIndex(2, true);
		// A selection made by the MIDlet reaches the Swing component.
		assertEquals(2, (int) edt(() -> e.component.getSelectedIndex()));
		key(KeyEvent.VK_UP);
		assertEquals(1, exclusive.getSelectedIndex());
		// In an EXCLUSIVE list, moving up clears the old choice.
		assertFalse(exclusive.isSelected(2));
		key(KeyEvent.VK_ENTER);
		assertTrue(fired.isEmpty(), "only an IMPLICIT list fires its select command");
		exclusive.append("d", null);
		// Selection follows the item: "b" was at index 1, and after deleting "a" it sits at index
		// 0.
		exclusive.delete(0);
		assertEquals(Arrays.asList("b", "c", "d"), edt(() -> Arrays.asList(e.model.toArray())));
		assertEquals(0, exclusive.getSelectedIndex());

		List multiple = list(Choice.MULTIPLE);
		ListAdapter m = (ListAdapter) multiple._getAdapter();
		multiple.setSelectedFlags(new boolean[] { true, false, true });
		assertArrayEquals(new int[] { 0, 2 }, edt(() -> m.component.getSelectedIndices()));
		// A ctrl-click adds row 1 to rows 0 and 2, so all three flags are set.
		click(m, 1, 1, InputEvent.CTRL_DOWN_MASK);
		boolean[] flags = new boolean[3];
		assertEquals(3, multiple.getSelectedFlags(flags));
		// A second ctrl-click removes row 0.
		click(m, 0, 1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(multiple.isSelected(0), multiple.isSelected(1), multiple.isSelected(2)));
		// A MULTIPLE list always reports -1 from getSelectedIndex.
		assertEquals(-1, multiple.getSelectedIndex());
	}
}
