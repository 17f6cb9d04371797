/*
 * Checks the class table of the main window. Loading directories must fill classEntries and
 * classes, the class count and byte total, and the package tree. Checking a row marks a main
 * class, the Classes menu removes rows, and an unreadable file is logged while the others still
 * load. Swing state is changed inside invokeAndWait, so the asserts run only after the event
 * thread has done the work.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClassTableTest {
	static File input;

	@BeforeClass
	public static void compileSample() throws Exception {
		input = Runs.sample();
	}

	/**
	 * Joins the toString of each child with single spaces; a node with no children gives "".
	 */
	static String children(TreeNode node) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < node.getChildCount(); i++)
			s.append(node.getChildAt(i)).append(' ');
		return s.toString().trim();
	}

	@Test
	public void loadingDirectoriesFillsEntriesAndTree() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, new File(input, "app"));
		// app holds four classes, and lib adds three for a total of seven.
		assertEquals(4, JoGa.classCount);
		Runs.load(app, new File(input, "lib"));
		assertEquals(7, JoGa.classCount);
		assertEquals(app.classEntries.keySet(), app.classes.keySet());
		long bytes = Files.walk(input.toPath()).filter(p -> p.toString().endsWith(".class")).mapToLong(p -> p.toFile().length()).sum();
		// filesSize must equal the sum of the byte lengths of every .class file under the sample.
		assertEquals(bytes, JoGa.filesSize);
		TreeNode root = (TreeNode) JoGa.jgTreeTable.renderer.getModel().getRoot();
		assertEquals("app lib", children(root));
		assertEquals("Main util", children(root.getChildAt(0)));
		TreeNode square = root.getChildAt(0).getChildAt(1).getChildAt(1);
		assertEquals("Square", square.toString());
		// A class node lists methods as name plus parameter types, then fields as name plus
		// descriptor, as in sideI.
		assertEquals("<init>(int) area() toString() sideI noteLjava/lang/String;", children(square));
		assertTrue(JoGa.getStartButton(app).isEnabled() && JoGa.jgTreeTable.isEnabled());
		// a double click on a row opens its node
		SwingUtilities.invokeAndWait(() -> JoGa.jgTreeTable.editCellAt(1, 0,
				new java.awt.event.MouseEvent(JoGa.jgTreeTable, java.awt.event.MouseEvent.MOUSE_PRESSED, 0, 0, 30, 24, 2, false)));
		// A MouseEvent with click count 2 on row 1, column 0, stands for the double click, after
		// which the table shows five rows.
		assertEquals(5, JoGa.jgTreeTable.getRowCount());
		assertTrue(app.statusLabel.getText().startsWith("7 classes loaded"));
	}

	@Test
	public void secondMainClassClearsTheFirst() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		ClassInfo main = (ClassInfo) app.classes.get("app.Main"), counter = (ClassInfo) app.classes.get("lib.Counter");
		SwingUtilities.invokeAndWait(() -> {
			// Expands the first and last rows so both class rows exist before Runs.row looks them
			// up; fireTableDataChanged makes the table reread the tree.
			JoGa.jgTreeTable.renderer.expandRow(0);
			JoGa.jgTreeTable.renderer.expandRow(JoGa.jgTreeTable.renderer.getRowCount() - 1);
			TreeTable.model.fireTableDataChanged();
			// Column 1 is the main-class check box; checking Counter after Main must uncheck Main.
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row(main), 1);
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row(counter), 1);
		});
		assertFalse(main.isMainClass);
		assertTrue(counter.isMainClass);
		assertEquals("lib.Counter", JoGa.mainclass);
	}

	@Test
	public void removingSelectedRowsTakesClassesOutOfTheRun() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		SwingUtilities.invokeAndWait(() -> {
			// the row of package lib, the last one
			int lib = JoGa.jgTreeTable.getRowCount() - 1;
			JoGa.jgTreeTable.setRowSelectionInterval(lib, lib);
			// Item 1 is "remove selected classes"; taking out the lib row leaves the four app
			// classes.
			JoGa.getClassesMenu(app).getItem(1).doClick();
		});
		assertFalse(app.classEntries.containsKey("lib.Counter"));
		assertEquals(4, app.classEntries.size());
		// Item 2 removes all, and loading lib afterwards must keep classEntries and classes in
		// step.
		SwingUtilities.invokeAndWait(() -> JoGa.getClassesMenu(app).getItem(2).doClick());
		assertTrue(app.classEntries.isEmpty());
		Runs.load(app, new File(input, "lib"));
		assertEquals(app.classEntries.keySet(), app.classes.keySet());
	}

	@Test
	public void brokenFileIsReportedAndTheRestLoads() throws Exception {
		File dir = Runs.sample();
		// Three arbitrary bytes that are no class file.
		Files.write(new File(dir, "Broken.class").toPath(), new byte[] { 1, 2, 3 });
		JoGa app = Runs.window();
		Runs.load(app, dir);
		// The seven sample classes still load even though Broken.class fails.
		assertEquals(7, app.classEntries.size());
		assertTrue(app.logPanel.getText().contains("Broken.class"));
	}
}
