/*
 * Checks the renaming of packages, classes, methods and fields. The sample, or a small compiled
 * source of edge cases, is loaded into a window and run, and each output must print exactly what
 * its input prints. The results file and the log are read for their old -> new lines, and the
 * written classes are parsed with BCEL to see which names changed. Kept names are main, toString,
 * public members of a class marked api, and overrides, which must take the same new name as their
 * base. Options are static flags on JoGa and are reset after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClassRenamerTest {
	static final String CASES = "package r;\n"
			+ "public class Main {\n"
			+ "  private int secret = 4;\n"
			+ "  class In { int get() { return secret; } }\n" // a nest mate reads a private field
			+ "  public static void main(String[] a) {\n"
			+ "    Base b = new Sub(); Fn f = x -> x + 1;\n"
			+ "    System.out.println(b.v() + \" \" + f.ap(2) + \" \" + new Main().new In().get() + \" \" + new Api().keep() + b);\n"
			+ "  }\n"
			+ "}\n"
			+ "interface Fn { int ap(int x); }\n" // a lambda implements it
			+ "class Base { int v() { return 1; } public String toString() { return \"!\"; } }\n"
			+ "class Sub extends Base { int v() { return super.v() + 1; } }\n"
			+ "class Api { public int keep() { return 3 + other(); } int other() { return 0; } }\n";

	@BeforeClass
	public static void defaults() {
		// Runs keeps the options as they are when it is first used
		Runs.OPTIONS.size();
	}

	@After
	public void resetOptions() throws Exception {
		// Puts back the option values Runs captured, so flags set by one test do not leak into the
		// next.
		Runs.resetOptions();
	}

	static JavaClass parse(File dir, String path) throws Exception {
		return new ClassParser(new File(dir, path).getPath()).parse();
	}

	/**
	 * Counts only methods with the given signature, skipping <init> and <clinit>, in class-file
	 * order; i grows only on a match because of the short-circuit. Index 1 is therefore the second
	 * match, and null means fewer matched.
	 */
	static String methodName(JavaClass c, String signature, int index) {
		int i = 0;
		for (Method m : c.getMethods())
			if (m.getSignature().equals(signature) && !m.getName().startsWith("<") && i++ == index)
				return m.getName();
		return null;
	}

	/** the sample with the options on, written so that it prints what the input prints */
	static File sample(String result) throws Exception {
		File input = Runs.sample();
		// Turns on the results file, whose old -> new lines are searched below.
		JoGa.results = true;
		JoGa app = Runs.window();
		Runs.load(app, input);
		File out = Runs.start(app, "app.Main");
		assertEquals(Runs.java(input, "app.Main"), Runs.java(out, "app.Main"));
		String results = Files.readString(new File(out, JoGa.resultsFileName()).toPath());
		assertTrue(results, results.contains(result));
		return out;
	}

	@Test
	public void renamesPackages() throws Exception {
		JoGa.renPackages = true;
		List<String> files = Runs.classFiles(sample("app.util.Square -> a.Square"));
		// app/Main.class stays in place, while app.util and lib move to the single-letter packages
		// a and b.
		assertTrue(files.toString(), files.contains("app/Main.class") && files.contains("a/Square.class") && files.contains("b/Counter.class"));
	}

	@Test
	public void renamesClasses() throws Exception {
		JoGa.renClasses = true;
		List<String> files = Runs.classFiles(sample("lib.Counter -> lib.a"));
		// Counter becomes lib.a and Square becomes app/util/b, while Main keeps its name.
		assertTrue(files.toString(), files.contains("app/Main.class") && files.contains("app/util/b.class") && !files.contains("lib/Counter.class"));
	}

	@Test
	public void renamesMethods() throws Exception {
		JoGa.renMethods = true;
		File out = sample("app.util.Square.area()I -> app.util.Square.a()I");
		JavaClass square = parse(out, "app/util/Square.class");
		// Square.area and the Shape method it implements get the same new name a, so calls through
		// Shape still reach it; toString and main keep their names.
		assertEquals("a", methodName(square, "()I", 0));
		assertEquals("toString", methodName(square, "()Ljava/lang/String;", 0));
		assertEquals("a", methodName(parse(out, "app/util/Shape.class"), "()I", 0));
		assertEquals("main", methodName(parse(out, "app/Main.class"), "([Ljava/lang/String;)V", 0));
	}

	@Test
	public void renamesFields() throws Exception {
		JoGa.renFields = true;
		File out = sample("app.util.Square.side -> app.util.Square.a");
		// The first field of Counter comes out as b.
		assertEquals("private int b", parse(out, "lib/Counter.class").getFields()[0].toString());
	}

	@Test
	public void keptItemsKeepTheirNamesAndOverridesFollowTheirBase() throws Exception {
		File dir = Files.createTempDirectory("src").toFile();
		Files.writeString(new File(dir, "Main.java").toPath(), CASES);
		File input = Runs.compile(dir);
		JoGa.renPackages = JoGa.renClasses = JoGa.renMethods = JoGa.renFields = JoGa.log = true;
		JoGa app = Runs.window();
		Runs.load(app, input);
		((ClassInfo) app.classes.get("r.Api")).api = true;
		File out = Runs.start(app, "r.Main");
		assertEquals(Runs.java(input, "r.Main"), Runs.java(out, "r.Main"));
		List<String> files = Runs.classFiles(out);
		// Api and Main keep their names; the four other classes, In, Fn, Base and Sub, become a to
		// d.
		assertEquals("[r/Api.class, r/Main.class, r/a.class, r/b.class, r/c.class, r/d.class]", files.toString());
		JavaClass api = parse(out, "r/Api.class");
		assertEquals("keep", methodName(api, "()I", 0));
		assertEquals("a", methodName(api, "()I", 1));
		// The private field secret, read by the nested class In, is renamed as well.
		assertFalse(parse(out, "r/Main.class").toString().contains("secret"));
		// Base is r.a, Sub r.d: v has one new name; toString overrides a method of a class not loaded
		JavaClass base = parse(out, "r/a.class"), sub = parse(out, "r/d.class");
		assertEquals("r.a", sub.getSuperclassName());
		assertEquals("b", methodName(base, "()I", 0));
		assertEquals("b", methodName(sub, "()I", 0));
		assertEquals("toString", methodName(base, "()Ljava/lang/String;", 0));
		MemberRef main = (MemberRef) app.members.get("r.Main.main([Ljava/lang/String;)V");
		assertFalse(main.renamed);
		assertTrue(((MemberRef) app.members.get("r.Api.a()I")).renamed);
		String log = Files.readString(new File(out, JoGa.logFileName()).toPath());
		// The log lists each renaming under RENAMING: as old -> new.
		assertTrue(log, log.contains("RENAMING:") && log.contains("r.Sub -> r.") && log.contains("r.Base.v()I -> r."));
	}
}
