package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OptimizeThreadTest {
	static File input;
	static String expected;

	@BeforeClass
	public static void compileSample() throws Exception {
		input = Runs.sample();
		expected = Runs.java(input, "app.Main");
	}

	static JavaClass parse(File dir, String path) throws Exception {
		return new ClassParser(new File(dir, path).getPath()).parse();
	}

	@Test
	public void removesUnusedClassesMethodsAndFields() throws Exception {
		JoGa app = Runs.window();
		Runs.load(app, input);
		File out = Runs.start(app, "app.Main");
		assertEquals(expected, Runs.java(out, "app.Main"));
		assertFalse(Runs.classFiles(out).contains("app/util/Unused.class"));
		JavaClass main = parse(out, "app/Main.class");
		assertFalse(main.toString().contains("unusedMethod"));
		assertFalse(main.toString().contains("writtenOnly"));
		assertTrue(main.toString().contains("GREETING"));
	}
}
