/*
 * Checks which classes and members JoGa keeps, marks and removes for the sample program, driving
 * the window through Runs as a user would. The sample is compiled once before all tests, and each
 * test opens its own window, loads classes and runs Start. Results are read from the written class
 * files, from the MethodInfo flags in the class entries, or from the table cells. The record test
 * compiles its own one-line program instead, and compares what it prints before and after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class UsageAnalysisTest {
	/**
	 * Compiled sample classes, set once by compileSample and shared by every test.
	 */
	static File input;

	@BeforeClass
	public static void compileSample() throws Exception {
		input = Runs.sample();
	}

	/**
	 * Scans the methods of every class entry for an exact full signature, such as app.Main.sq(I)I;
	 * returns null when no entry lists it, which several assertions expect.
	 */
	static MethodInfo method(JoGa app, String fullSignature) {
		for (Object e : app.classEntries.values())
			for (MethodInfo m : ((ClassEntry) e).methods)
				if (m.getFullSignature().equals(fullSignature))
					return m;
		return null;
	}

	/**
	 * The member must already have a table row, or Runs.row throws; Runs.start expands all rows
	 * first, so this is called after it.
	 */
	static Object cell(JoGa app, String fullName, int column) {
		MemberRef ref = (MemberRef) app.members.get(fullName);
		return JoGa.jgTreeTable.getValueAt(Runs.row(ref), column);
	}

	@Test
	public void apiAndProtectedItemsAreTheEntryPoints() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		// Expands every row so that the member rows nested under classes exist for Runs.row.
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < JoGa.jgTreeTable.getRowCount(); r++)
				JoGa.jgTreeTable.renderer.expandRow(r);
			TreeTable.model.fireTableDataChanged();
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row((NamedItem) app.classes.get("lib.Counter")), 4);
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row((NamedItem) app.classes.get("app.util.Unused")), 3);
			JoGa.jgTreeTable.setValueAt(Boolean.TRUE, Runs.row((NamedItem) app.members.get("app.Main.unusedMethod()V")), 3);
		});
		// No main class is marked here, so only the items set above can start the reach.
		File out = Runs.start(app, null);
		List<String> written = Runs.classFiles(out);
		assertEquals(List.of("app/Main.class", "app/util/Unused.class", "lib/Counter.class", "lib/Named.class"), written);
		assertTrue(method(app, "app.Main.unusedMethod()V").marked);
		assertEquals(null, method(app, "app.Main.main([Ljava/lang/String;)V"));
		assertTrue(method(app, "lib.Counter.count(I)I").marked);
	}

	@Test
	public void overridesOfExternalMethodsAndInstantiation() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		Runs.start(app, "app.Main");
		// toString is only called by the JVM's classes: external, and active
		assertEquals(Boolean.TRUE, cell(app, "app.util.Square.toString()Ljava/lang/String;", 5));
		assertEquals(Boolean.TRUE, cell(app, "app.util.Square.toString()Ljava/lang/String;", 2));
		assertEquals(Boolean.FALSE, cell(app, "app.util.Square.area()I", 5));
		// Square is made, Never is not: a reached method of Never is never run
		assertFalse(method(app, "app.util.Square.area()I").removed);
		assertTrue(method(app, "lib.Never.size()I").used && method(app, "lib.Never.size()I").removed);
		// the lambda's body is reached through its call site
		assertTrue(method(app, "app.Main.lambda$main$0(I)I").used);
		assertEquals(null, method(app, "app.Main.unusedMethod()V"));
	}

	@Test
	public void fieldsReadOnlyThroughARecordsMethodsStay() throws Exception {
		// A record's fields are read only by its generated accessors, toString, equals and
		// hashCode. Here it prints R[a=1, b=x], so losing either field changes the output.
		File src = java.nio.file.Files.createTempDirectory("rec").toFile();
		java.nio.file.Files.writeString(new File(src, "R.java").toPath(),
				"public record R(int a, String b) { public static void main(String[] s) { System.out.println(new R(1, \"x\")); } }");
		File in = Runs.compile(src);
		JoGa app = Runs.window();
		Runs.load(app, in);
		// Both runs must print the same text, compiled classes versus written ones.
		assertEquals(Runs.java(in, "R"), Runs.java(Runs.start(app, "R"), "R"));
	}
}
