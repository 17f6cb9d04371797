package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

/**
 * Test support: compiles Java sources, opens the main window, loads classes and runs Start as the
 * user does, and runs the written program.
 */
class Runs {
	/** the options as a new program has them */
	static final java.util.Map<java.lang.reflect.Field, Object> OPTIONS = new java.util.HashMap<>();

	static {
		for (java.lang.reflect.Field f : JoGa.class.getFields())
			if (f.getType() == boolean.class)
				try {
					OPTIONS.put(f, f.get(null));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
	}

	/** back to the options of a new program */
	static void resetOptions() throws Exception {
		for (java.lang.reflect.Field f : OPTIONS.keySet())
			f.set(null, OPTIONS.get(f));
	}

	/** compiles every .java file below the directory into a new directory */
	static File compile(File sources) throws Exception {
		File out = Files.createTempDirectory("classes").toFile();
		List<String> args = new ArrayList<>(List.of("-d", out.getPath()));
		try (Stream<Path> files = Files.walk(sources.toPath())) {
			files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
			throw new AssertionError("javac failed");
		return out;
	}

	/** the sample program of src/test/resources/sample */
	static File sample() throws Exception {
		return compile(new File("src/test/resources/sample"));
	}

	static JoGa window() throws Exception {
		JoGa[] app = new JoGa[1];
		SwingUtilities.invokeAndWait(() -> app[0] = new JoGa());
		return app[0];
	}

	/** what "add classes" starts, until it has ended */
	static void load(JoGa app, File path) throws Exception {
		app.jgWorker = new ClassFileLoader(app, app, path.getPath());
		app.jgWorker.start();
		app.jgWorker.join();
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** the table row that shows the item */
	static int row(NamedItem item) {
		for (int r = 0; r < JoGa.jgTreeTable.getRowCount(); r++)
			if (((ClassTreeNode) JoGa.jgTreeTable.renderer.getPathForRow(r).getLastPathComponent()).data == item)
				return r;
		throw new AssertionError("no row for " + item.getName());
	}

	/** marks the main class (if any) in the table, then Start, Continue at the pause, and waits for the end */
	static File start(JoGa app, String mainClass) throws Exception {
		File out = Files.createTempDirectory("out").toFile();
		JoGa.setOutputDir(out.getPath());
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < JoGa.jgTreeTable.getRowCount(); r++)
				JoGa.jgTreeTable.renderer.expandRow(r);
			TreeTable.model.fireTableDataChanged();
			if (mainClass != null)
				JoGa.jgTreeTable.setValueAt(Boolean.TRUE, row((NamedItem) app.classes.get(mainClass)), 1);
			app.transformButton.doClick();
		});
		while (!JoGa.getContinueButton(app).isEnabled() && app.jgWorker.isAlive())
			Thread.sleep(20);
		SwingUtilities.invokeAndWait(() -> JoGa.getContinueButton(app).doClick());
		app.jgWorker.join();
		SwingUtilities.invokeAndWait(() -> { });
		return out;
	}

	/** what java -cp classPath mainClass prints */
	static String java(File classPath, String mainClass) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath.getPath(), mainClass)
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return output;
	}

	/** the names of the class files below the directory, as a/b/C.class */
	static List<String> classFiles(File dir) throws Exception {
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			return files.filter(p -> p.toString().endsWith(".class")).map(p -> dir.toPath().relativize(p).toString())
					.sorted().collect(Collectors.toList());
		}
	}
}
