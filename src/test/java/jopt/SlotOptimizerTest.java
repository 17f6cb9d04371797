package jopt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.LocalVariableGen;
import org.junit.After;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import unnamed.ExtendedConstantPool;
import unnamed.JoGa;
import unnamed.MethodInfo;

public class SlotOptimizerTest {
    // order: b is used most but declared last. width: an int and then a long (slots 1-2) in
    // scopes of their own, then a and u (never read); c, l, d, s, t and e each start when the one
    // before is dead, but c lives on in the handler, so t (stored in the try) must not take its slot.
    static final String SOURCE = "public class S {\n"
        + "  public static long order(int p) {\n"
        + "    long w = p; int x = p * 3; int b = 7;\n"
        + "    for (int i = 0; i < p; i++) { b += i; b ^= b << 1; b -= x; }\n"
        + "    return b + w;\n"
        + "  }\n"
        + "  public static long width(int p) {\n"
        + "    { int q = p * 2; p += q; }\n"
        + "    { long r = p; p ^= (int) (r >> 1); }\n"
        + "    int a = p + 1; int u = p; int c = a * a; long l = c * 7L; double d = l / 2.0; String s = \"v\" + d;\n"
        + "    Integer t;\n"
        + "    try { t = s.length() / p; } catch (ArithmeticException e) { return c; }\n"
        + "    return t;\n"
        + "  }\n"
        + "}\n";

    final Map<String, MethodInfo> methods = new HashMap<>();
    Class<?> original, optimized;

    // Compiles S with -g, optimizes every method, writes it with frames from ASM and loads both the
    // original and the optimized class (the JVM verifies the latter when a method is called).
    void optimize(boolean order, boolean width) throws Exception {
        JoGa.log = false;
        JoGa.analyseConstants = false;
        JoGa.optimizeDeadLocals = false;
        JoGa.analyseLiveness = true;
        JoGa.optimizeSlotOrder = order;
        JoGa.optimizeSlotWidth = width;
        File dir = Files.createTempDirectory("slot").toFile();
        File src = new File(dir, "S.java");
        Files.write(src.toPath(), SOURCE.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", dir.getPath(), src.getPath()));
        JavaClass c = new ClassParser(new File(dir, "S.class").getPath()).parse();
        original = load(c.getBytes());
        ExtendedConstantPool pool = new ExtendedConstantPool(c.getConstantPool());
        ClassGen cg = new ClassGen(c);
        cg.setConstantPool(pool);
        for (Method method : c.getMethods()) {
            MethodInfo m = new MethodInfo(method, "S", pool);
            BytecodeOptimizer.optimizeMethod(m, pool);
            m.setMaxStack();
            cg.replaceMethod(method, m.getMethod());
            methods.put(m.getName(), m);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        new ClassReader(cg.getJavaClass().getBytes()).accept(writer, ClassReader.SKIP_FRAMES);
        optimized = load(writer.toByteArray());
    }

    // The options are static: back to their defaults for the tests that follow.
    @After
    public void resetOptions() {
        JoGa.optimizeSlotOrder = JoGa.optimizeSlotWidth = false;
        JoGa.analyseConstants = JoGa.optimizeDeadLocals = true;
    }

    static Class<?> load(byte[] bytes) {
        return new ClassLoader() {
            Class<?> c = defineClass("S", bytes, 0, bytes.length);
        }.c;
    }

    void assertSameResults(String name) throws Exception {
        for (int p : new int[] {-7, 0, 1, 6, 1000})
            assertEquals(original.getMethod(name, int.class).invoke(null, p), optimized.getMethod(name, int.class).invoke(null, p));
    }

    @Test(timeout = 10000)
    public void mostUsedLocalGetsLowestFreeSlot() throws Exception {
        optimize(true, false);
        assertSameResults("order");
        assertSameResults("width");
        int slot = -1;
        for (LocalVariableGen v : methods.get("order").getLocalVariables())
            if (v.getName().equals("b")) slot = v.getIndex();
        assertEquals(1, slot);
    }

    @Test(timeout = 10000)
    public void localsWithDisjointLivesShareSlots() throws Exception {
        optimize(false, true);
        assertSameResults("order");
        assertSameResults("width");
        // p; q, r, a and c; u, l, d, s, t and e (javac: 11)
        assertEquals(4, methods.get("width").getMaxLocals());
    }
}
