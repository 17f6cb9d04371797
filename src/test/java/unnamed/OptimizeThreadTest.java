/*
 * Runs the whole optimizer over the sample with one group of options at a time. It checks the
 * output against the input's printed result and the parsed classes: removal of unused code, the
 * keep-everything mode, debug info and constant-pool compaction, bytecode options, and the zip,
 * log and results files. Two tests stop at the pause that comes when used classes are missing, add
 * lib through the file chooser, and then cancel or continue. Another starts with no main class.
 * Options are static and reset after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptimizeThreadTest {
	static File input;
	static String expected;

	@BeforeClass
	public static void compileSample() throws Exception {
		// The sample is compiled once for all tests, and its printed output becomes the value
		// every run must match.
		input = Runs.sample();
		expected = Runs.java(input, "app.Main");
	}

	@After
	public void resetOptions() throws Exception {
		Runs.resetOptions();
	}

	static JavaClass parse(File dir, String path) throws Exception {
		return new ClassParser(new File(dir, path).getPath()).parse();
	}

	static File run() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		File out = Runs.start(app, "app.Main");
		assertEquals(expected, Runs.java(out, "app.Main"));
		return out;
	}

	/**
	 * Returns the first method with that name, or null when there is none.
	 */
	static Method method(JavaClass c, String name) {
		for (Method m : c.getMethods())
			if (m.getName().equals(name))
				return m;
		return null;
	}

	@Test
	public void removesUnusedClassesMethodsFieldsAndByteCode() throws Exception {
		JoGa.rmByteCode = true;
		File out = run();
		assertFalse(Runs.classFiles(out).contains("app/util/Unused.class"));
		JavaClass main = parse(out, "app/Main.class");
		assertEquals(null, method(main, "unusedMethod"));
		assertFalse(main.toString().contains("writtenOnly"));
		assertTrue(main.toString().contains("GREETING"));
		// reached, but no Never is ever made
		assertEquals(2, method(parse(out, "lib/Never.class"), "size").getCode().getCode().length);
	}

	@Test
	public void removeNothingKeepsEverything() throws Exception {
		JoGa.noRemove = true;
		// With noRemove set, the output holds the same class files as the input.
		assertEquals(Runs.classFiles(input), Runs.classFiles(run()));
	}

	@Test
	public void debugInfoAndConstantPoolCompression() throws Exception {
		JavaClass plain = parse(run(), "app/Main.class");
		JoGa.noDebugInfo = true;
		JoGa.cpcompress = true;
		JavaClass small = parse(run(), "app/Main.class");
		assertTrue(method(plain, "main").getLineNumberTable() != null);
		assertEquals(null, method(small, "main").getLineNumberTable());
		// With debug info dropped, the one class attribute left is BootstrapMethods.
		assertEquals("only what it needs to run", "BootstrapMethods", small.getAttributes()[0].getName());
		// Compaction must take away more than ten constant-pool entries.
		assertTrue(small.getConstantPool().getLength() < plain.getConstantPool().getLength() - 10);
	}

	@Test
	public void byteCodeOptions() throws Exception {
		JoGa.noCodeOpti = true;
		JavaClass same = parse(run(), "lib/Counter.class");
		// noCodeOpti must leave the code bytes of count exactly as javac wrote them.
		assertArrayEquals(method(parse(input, "lib/Counter.class"), "count").getCode().getCode(), method(same, "count").getCode().getCode());
		Runs.resetOptions();
		// Slot order, slot width and the time setting together only have to leave the output
		// printing the same.
		JoGa.optimizeSlotOrder = JoGa.optimizeSlotWidth = JoGa.optimizeForTime = true;
		run();
	}

	@Test
	public void outputsZipLogAndResults() throws Exception {
		JoGa.genZipFile = JoGa.log = JoGa.results = true;
		File out = run();
		try (ZipFile zip = new ZipFile(new File(out, JoGa.zipFileName()))) {
			// The zip is expected to hold six entries.
			assertEquals(6, zip.size());
		}
		String log = Files.readString(new File(out, JoGa.logFileName()).toPath());
		assertTrue(log.contains("remove class: app.util.Unused") && log.contains("OPTIMIZING METHOD 'main"));
		String results = Files.readString(new File(out, JoGa.resultsFileName()).toPath());
		assertTrue(results.contains("app.Main: ") && results.contains("total: "));
	}

	/** app loaded without lib, app.Main marked, Start; returns at the pause */
	static File pause(JoGa app) throws Exception {
		Runs.load(app, new File(input, "app"));
		File out = Files.createTempDirectory("out").toFile();
		JoGa.setOutputDir(out.getPath());
		SwingUtilities.invokeAndWait(() -> {
			JoGa.jgTreeTable.renderer.expandRow(0);
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row((NamedItem) app.classes.get("app.Main")), 1);
			app.transformButton.doClick();
		});
		// Waits until Cancel is enabled, which marks the pause, or until the worker thread has
		// ended.
		while (!app.cancelButton.isEnabled() && app.jgWorker.isAlive())
			Thread.sleep(20);
		return out;
	}

	/** Classes > add classes with lib chosen in the file chooser; returns when lib is loaded */
	static void addLib(JoGa app) throws Exception {
		// invokeLater, because the chooser dialog is modal and would block an invokeAndWait until
		// it closes.
		SwingUtilities.invokeLater(() -> JoGa.getClassesMenu(app).getItem(0).doClick());
		// A one-element array, so the lambda can set the flag the loop reads.
		boolean[] done = new boolean[1];
		while (!done[0]) {
			Thread.sleep(20);
			// Each pass looks for a showing dialog whose first component is a JFileChooser,
			// selects lib and approves it. The loop ends once lib.Never is loaded and Continue is
			// enabled.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
						JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
						chooser.setSelectedFile(new File(input, "lib"));
						chooser.approveSelection();
					}
				done[0] = app.classEntries.containsKey("lib.Never") && JoGa.getContinueButton(app).isEnabled();
			});
		}
	}

	@Test(timeout = 60000)
	public void cancelAtThePauseWritesNothing() throws Exception {
		JoGa app = Runs.window();
		File out = pause(app);
		Thread run = app.jgWorker;
		// lib is not loaded: its classes are listed at the pause
		assertTrue(app.logPanel.getText().contains("USED BUT NOT FOUND:\n   lib.Counter\n   lib.Never"));
		// Exactly one owned window is open at the pause.
		assertEquals(1, app.getOwnedWindows().length);
		addLib(app);
		SwingUtilities.invokeAndWait(() -> app.cancelButton.doClick());
		// join waits for the worker to end; the empty invokeAndWait then lets the event queue
		// finish, so text sent to the log is in place.
		run.join();
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(app.logPanel.getText().contains("CANCELLED"));
		// A cancelled run writes nothing into the output directory.
		assertEquals(0, out.list().length);
	}

	@Test(timeout = 60000)
	public void classesAddedAtThePauseJoinTheRun() throws Exception {
		JoGa app = Runs.window();
		File out = pause(app);
		addLib(app);
		// While the run is paused, Start stays disabled both as a button and as a menu item.
		assertFalse(JoGa.getStartButton(app).isEnabled() || JoGa.getStartMenu(app).isEnabled());
		SwingUtilities.invokeAndWait(() -> JoGa.getContinueButton(app).doClick());
		app.jgWorker.join();
		assertEquals(expected, Runs.java(out, "app.Main"));
		assertTrue(Runs.classFiles(out).contains("lib/Counter.class"));
	}

	@Test
	public void nothingKeptLetsTheUserPickTheClasses() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		// No main class is passed; one owned window then opens.
		File out = Runs.start(app, null);
		assertEquals(1, app.getOwnedWindows().length);
		// the panel keeps every class until the user unchecks one
		assertEquals(Runs.classFiles(input), Runs.classFiles(out));
	}
}
