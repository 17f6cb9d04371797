/*
 * Checks that the main window wires each Classes item, the Start menu and buttons, and the
 * Continue button to their actions, puts the table, log, status, progress and cancel components in
 * the content pane, and closes through ExitOnCloseAdapter. With nothing loaded, Start stays
 * disabled, and the option items toggle their static flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JoGaTest {

	/**
	 * Returns the Action of the i-th item of the menu.
	 */
	static Object action(JMenu menu, int i) {
		return menu.getItem(i).getAction();
	}

	@Test
	public void mainWindowJoinsMenusButtonsAndTable() throws Exception {
		JoGa app = Runs.window();
		JMenuBar bar = app.getJMenuBar();
		JMenu classes = JoGa.getClassesMenu(app);
		assertTrue(action(classes, 0) instanceof AddClassesAction);
		assertEquals("remove selected classes", classes.getItem(1).getText());
		assertTrue(action(classes, 2) instanceof RemoveAllAction);
		assertTrue(action(classes, 4) instanceof NewAction);
		assertTrue(JoGa.getStartMenu(app).getAction() instanceof StartAction);
		assertTrue(JoGa.getStartButton(app).getAction() instanceof StartAction);
		assertTrue(JoGa.getContinueButton(app).getAction() instanceof ContinueAction);
		assertTrue(bar.getMenu(1) instanceof OptimizationMenu);
		assertTrue(bar.getMenu(2) instanceof OutputsMenu);
		assertTrue(action(bar.getMenu(3), 0) instanceof AboutAction);
		assertNotNull(SwingUtilities.getAncestorOfClass(JScrollPane.class, JoGa.jgTreeTable));
		for (java.awt.Component c : Arrays.asList(JoGa.jgTreeTable, app.logPanel, app.statusLabel, app.progressBar, app.cancelButton))
			assertTrue(SwingUtilities.isDescendingFrom(c, app.getContentPane()));
		assertTrue(app.getWindowListeners()[0] instanceof ExitOnCloseAdapter);

		// nothing loaded: no Start; the option items write their flags
		assertFalse(JoGa.getStartButton(app).isEnabled() || JoGa.getStartMenu(app).isEnabled());
		JMenu merge = bar.getMenu(1);
		boolean before = JoGa.mgClasses;
		// Clicking item 2 twice must flip mgClasses and then flip it back, so the test leaves the
		// flag as it found it.
		SwingUtilities.invokeAndWait(() -> merge.getItem(2).doClick());
		assertEquals(!before, JoGa.mgClasses);
		SwingUtilities.invokeAndWait(() -> merge.getItem(2).doClick());
		assertEquals(before, JoGa.mgClasses);
		// time and space stay each other's inverse, however often space is clicked
		JMenu bytecode = (JMenu) merge.getItem(9);
		// After time, space is clicked three times; after every click, time must be selected
		// exactly when optimizeForTime is set, and space exactly when it is not.
		for (int i : new int[] { 7, 8, 8, 8 }) {
			SwingUtilities.invokeAndWait(() -> bytecode.getItem(i).doClick());
			assertEquals(JoGa.optimizeForTime, bytecode.getItem(7).isSelected());
			assertEquals(!JoGa.optimizeForTime, bytecode.getItem(8).isSelected());
		}
	}
}
