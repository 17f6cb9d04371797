/*
 * Checks interface merging and method inlining. The first two tests make a full run over the
 * sample. The third runs MethodInliner and then ClassMerger directly over a source of
 * purpose-built cases and writes each class with OptimizeThread.classBytes. Every output must
 * print what its input prints, and the written classes are then parsed with BCEL to see which
 * interfaces and calls are gone. The two flags are saved as each test instance is built and
 * restored after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.After;
import org.junit.Test;

public class MergeInlineTest {
	/**
	 * JUnit builds a new instance for each test, so these fields hold the values as each test
	 * starts.
	 */
	final boolean mgClasses = JoGa.mgClasses, inlining = JoGa.inlining;

	@After
	public void resetFlags() {
		JoGa.mgClasses = mgClasses;
		JoGa.inlining = inlining;
	}

	static JavaClass parse(File dir, String path) throws Exception {
		return new ClassParser(new File(dir, path).getPath()).parse();
	}

	/** a class or a descriptor in use names the class */
	static boolean names(JavaClass c, String internal) {
		ConstantPool cp = c.getConstantPool();
		for (Constant k : cp.getConstantPool())
			if (k instanceof ConstantClass && ((ConstantClass) k).getBytes(cp).equals(internal)
					|| k instanceof ConstantNameAndType && ((ConstantNameAndType) k).getSignature(cp).contains("L" + internal + ";"))
				return true;
		return false;
	}

	/**
	 * BCEL prints each invoke as owner.method, so contains("app.Main.sq") finds a call. A method
	 * that does not exist fails the test through the AssertionError.
	 */
	static String code(JavaClass c, String method) {
		for (Method m : c.getMethods())
			if (m.getName().equals(method))
				return m.getCode().toString();
		throw new AssertionError(method);
	}

	@Test
	public void mergesTheInterfaceIntoItsOnlyClass() throws Exception {
		File input = Runs.sample();
		JoGa.mgClasses = true;
		JoGa app = Runs.window();
		Runs.load(app, input);
		File out = Runs.start(app, "app.Main");
		assertEquals(Runs.java(input, "app.Main"), Runs.java(out, "app.Main"));
		// Shape is gone from the output, no constant in Main still names it, and Square implements
		// no interface.
		assertFalse(Runs.classFiles(out).contains("app/util/Shape.class"));
		assertFalse(names(parse(out, "app/Main.class"), "app/util/Shape"));
		assertEquals(0, parse(out, "app/util/Square.class").getInterfaceNames().length);
		assertTrue(app.logPanel.getText().contains("merged interface: app.util.Shape into app.util.Square"));
	}

	@Test
	public void inlinesTheSmallPrivateMethod() throws Exception {
		File input = Runs.sample();
		JoGa.inlining = true;
		JoGa app = Runs.window();
		Runs.load(app, input);
		File out = Runs.start(app, "app.Main");
		assertEquals(Runs.java(input, "app.Main"), Runs.java(out, "app.Main"));
		JavaClass main = parse(out, "app/Main.class");
		// Neither a call to sq nor the method itself may remain in Main.
		assertFalse(code(main, "main").contains("app.Main.sq"));
		assertFalse(main.toString().contains(" sq("));
		assertTrue(app.logPanel.getText().contains("inlined method: app.Main.sq(I)I into app.Main.main"));
	}

	/**
	 * Each interface and each static method of T is one case. Only D and the calls to small and
	 * inst are expected to go; the others are kept because of recursion (rec), a handler (guard),
	 * synchronized (sync), size (big) or another class (O.s).
	 */
	static final String CASES = "package n;\n"
			+ "interface A { int f(); }\n" // two classes implement it
			+ "class A1 implements A { public int f() { return 1; } }\n"
			+ "class A2 implements A { public int f() { return 2; } }\n"
			+ "interface B { int f(); }\n" // a lambda implements it too
			+ "class B1 implements B { public int f() { return 3; } }\n"
			+ "interface C { default int f() { return 4; } }\n" // not only abstract methods
			+ "class C1 implements C { }\n"
			+ "interface D { int f(); }\n" // merged
			+ "class D1 implements D { public int f() { return 5; } }\n"
			+ "interface E { int f(); }\n" // kept by the user
			+ "class E1 implements E { public int f() { return 6; } }\n"
			+ "class O { static int s(int x) { return x + 1; } }\n" // another class
			+ "public class T {\n int k = 7;\n"
			+ " static int rec(int n) { return n <= 0 ? 0 : rec(n - 1); }\n"
			+ " static int guard(int x) { try { return 10 / x; } catch (ArithmeticException e) { return -1; } }\n"
			+ " static synchronized int sync(int x) { return x + 1; }\n"
			+ " static int big(int x) { return x+x*2+x*3+x*4+x*5+x*6+x*7+x*8+x*9+x*10; }\n"
			+ " static int small(int x, long y) { return x > 0 ? x : (int) y; }\n"
			+ " private int inst(D d, int x) { return x * k + d.f(); }\n"
			+ " public static void main(String[] a) {\n  B b = () -> 8;\n  A[] as = { new A1(), new A2() };\n"
			+ "  D d = new D1(); T t = new T();\n  int i = 0;\n  while (i < small(4, 1L)) i++;\n"
			+ "  System.out.println(as[0].f() + as[1].f() + b.f() + new B1().f() + new C1().f() + d.f() + new E1().f() + \" \" + rec(3)\n"
			+ "   + guard(0) + sync(1) + big(2) + small(-1, 9L) + t.inst(d, 2) + O.s(i) + \" \" + d);\n } }\n";

	@Test
	public void mergesAndInlinesOnlyWhereAllowed() throws Exception {
		File src = Files.createTempDirectory("cases").toFile();
		new File(src, "n").mkdir();
		Files.writeString(new File(src, "n/T.java").toPath(), CASES);
		File input = Runs.compile(src);
		JoGa app = Runs.window();
		Runs.load(app, input);
		((ClassInfo) app.classes.get("n.E")).api = true;
		HashMap classes = app.classEntries;
		// Here inlining runs first and merging runs on its result; both change classEntries in
		// place.
		MethodInliner.inlineMethods(app, classes);
		ClassMerger.mergeClasses(app, classes);
		File out = Files.createTempDirectory("out").toFile();
		for (Object e : classes.values()) {
			// The output path comes from the class name, with dots turned into slashes.
			File file = new File(out, ((ClassEntry) e).javaClass.getClassName().replace('.', '/') + ".class");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), OptimizeThread.classBytes((ClassEntry) e, classes));
		}
		// Printing d shows D1@ plus a hash that differs between runs, so that part is cut from
		// both outputs before comparing.
		assertEquals(Runs.java(input, "n.T").replaceAll("D1@\\w+", ""), Runs.java(out, "n.T").replaceAll("D1@\\w+", ""));
		for (String kept : new String[] { "n.A", "n.B", "n.C", "n.E" })
			assertTrue(kept, classes.containsKey(kept));
		assertFalse(classes.containsKey("n.D"));
		String main = code(parse(out, "n/T.class"), "main");
		for (String called : new String[] { "n.T.rec", "n.T.guard", "n.T.sync", "n.T.big", "n.O.s" })
			assertTrue(called, main.contains(called));
		// small, which takes a long argument, and the instance method inst, which reads a field
		// and calls through D, are the calls that must be inlined.
		assertFalse(main.contains("n.T.small"));
		assertFalse(main.contains("n.T.inst"));
	}
}
