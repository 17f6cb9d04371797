/*
 * Tests constant folding and propagation on classes compiled while the test runs. One test
 * optimizes every method with BytecodeOptimizer under the static JoGa switches, loads the original
 * and the optimized class in separate fresh loaders, compares their results for several arguments,
 * and checks which instructions vanish with and without optimizeForTime. Another compares the
 * analysis's top-of-stack before each return with the value the JVM really returns. The remaining
 * tests run the analysis on short hand-built instruction lists through after. defaults restores
 * some of the switches after each test.
 */
package jopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Stack;

import javax.tools.ToolProvider;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.CodeException;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.*;
import org.junit.After;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import jopt.analysis.ConstantFoldingPropagationElement;
import jopt.analysis.ConstantFoldingPropagationJVMAbstraction;
import jopt.analysis.JVMAbstractionSolver;
import jopt.analysis.domains.Element;
import unnamed.ExtendedConstantPool;
import unnamed.JoGa;
import unnamed.MethodInfo;

public class ConstantFoldingTest {
    /**
     * Each method takes one int, matching what call passes.
     */
    static final String JOB = "static int fold(int x) { int a = 3; int b = a * 4; return b + 1; }\n"
        + "static int branch(int x) { int a = 5; Object o = \"s\"; if (a > 3 && o != null) return x + 1; return x - 1; }\n"
        + "static int div(int x) { return x / 4 - x / 1 + x * 8 + x * 2 + x / 2 + x / 0x40000000; }\n"
        + "static long wide(int x) { long l = 3; double d = 1.5; float f = 2; return l * 4 + (long) (d * 2) + (long) (f / 4) + x; }\n"
        + "static int handler(int x) { try { x = 12 / x; } catch (ArithmeticException e) { int b = 2; return b * 8 + x; } return x; }\n"
        + "static int loop(int x) { int s = 0, k = 3, z = 0; for (int i = 0; i < x; i++) s += k; try { return s * k / z; } catch (ArithmeticException e) { return s; } }\n"
        + "static int big(int x) { Object o = \"s\", p = \"t\"; return x / 0x40000001 + x * 0x40000003 + (o == p ? 1 : 2); }\n";
    // method, instructions gone without and with "optimize for time", instruction kept without it
    static final String[][] GONE = { { "fold", "imul iadd", "imul iadd", "" }, { "branch", "if", "if", "" },
        { "div", "imul", "imul idiv", "idiv" }, { "wide", "", "lmul dmul fdiv d2l f2l", "lmul" }, { "handler", "imul", "imul", "" } };

    /**
     * Values are held in ordinary locals rather than constant expressions, so javac leaves the
     * arithmetic in the bytecode. The cases cover overflow, as in a++ from 0x7fffffff, and shift
     * counts above the width: 33 on an int and 65 on a long both shift by 1.
     */
    static final String RULES = "static int ints() { int a = 0x7fffffff, b = 33, c = -8, k = 200, z = a; a++; z += 5;\n"
        + "  return (a + 1) * 3 - (c << b) + (c >> 1) + (c >>> 28) + c % -3 + c / 3 + a / -1 + (a ^ 0x0f0f) + (a & c | 5)\n"
        + "    + (byte) k + (char) c + (short) (a - 70000) + -c + z; }\n"
        + "static long longs() { long a = Long.MAX_VALUE, c = -9; int s = 65; long m = a++;\n"
        + "  return a * 3 + (c << s) + (c >> 1) + (c >>> 60) + c % 4 + c / 2 + (a ^ c) + (a & c | 2) - c + (int) (a >> 20) + m + s; }\n"
        + "static float floats() { float f = 1.1f, g = -0f; double d = 0.1; long l = Long.MAX_VALUE; int i = 7;\n"
        + "  return f * 3 - 1 / f + f % 0.25f + -f / i + g + (float) d + (float) l + i; }\n"
        + "static double doubles() { double d = 1e300, e = -2.5; float f = 3.1f; long l = -3; int i = 5;\n"
        + "  return d * 10 / 1e301 + e % 1.1 + -e / 3 + f * 10.0 + l + i; }\n"
        + "static int conversions() { double n = Double.NaN, big = 1e20; float fb = -1e20f; long l = 1L << 40;\n"
        + "  return (int) n + (int) big + (int) fb + (int) (long) big + (int) (l + 5) + (int) (long) fb + (int) (float) big\n"
        + "    + (int) ((double) l / 3) + (int) (float) (l + 3); }\n";

    /**
     * Wraps body in a class named name and requires compiler exit code 0.
     */
    static JavaClass compile(String name, String body) throws Exception {
        File dir = Files.createTempDirectory("cf").toFile();
        File src = new File(dir, name + ".java");
        Files.write(src.toPath(), ("class " + name + " {\n" + body + "}\n").getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        return new ClassParser(new File(dir, name + ".class").getPath()).parse();
    }

    /** Loads the class in a fresh loader, with new stack map frames. */
    static Class<?> define(JavaClass jc) {
        // Frames are rebuilt rather than copied, so the changed instruction lists still verify; a
        // new loader for each call lets two classes named C exist side by side.
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        new ClassReader(jc.getBytes()).accept(w, ClassReader.SKIP_FRAMES);
        final byte[] b = w.toByteArray();
        return new ClassLoader() { Class<?> c = defineClass(null, b, 0, b.length); }.c;
    }

    static Object call(Class<?> c, String name, Object... args) throws Exception {
        // The parameter list is either empty or one int, matching the RULES and JOB methods.
        java.lang.reflect.Method m = c.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] { int.class });
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @After
    public void defaults() {
        JoGa.optimizeForTime = false;
        JoGa.analyseLiveness = JoGa.optimizeDeadLocals = true;
    }

    @Test
    public void optimizedMethodsReturnTheSameValuesWithoutTheConstantWork() throws Exception {
        JavaClass jc = compile("C", JOB);
        Class<?> original = define(jc);
        JoGa.log = false;
        JoGa.analyseConstants = true;
        // Turns off the liveness and slot passes and leaves constant analysis on.
        JoGa.analyseLiveness = JoGa.optimizeDeadLocals = JoGa.optimizeSlotOrder = JoGa.optimizeSlotWidth = false;
        // Round 0 runs without optimizeForTime, round 1 with it.
        for (int time = 0; time < 2; time++) {
            JoGa.optimizeForTime = time == 1;
            // Each round starts from the unchanged jc with a fresh pool and ClassGen.
            ExtendedConstantPool pool = new ExtendedConstantPool(jc.getConstantPool());
            ClassGen cg = new ClassGen(jc);
            cg.setConstantPool(pool);
            java.util.Map<String, String> code = new java.util.HashMap<>();
            for (Method method : jc.getMethods()) {
                MethodInfo m = new MethodInfo(method, "C", pool);
                BytecodeOptimizer.optimizeMethod(m, pool);
                // Maximum stack and locals are recomputed after the code has changed.
                m.setMaxStack();
                m.setMaxLocals();
                cg.replaceMethod(method, m.getMethod());
                code.put(method.getName(), m.getInstructionList().toString());
            }
            Class<?> optimized = define(cg.getJavaClass());
            // The arguments include zero and negatives; handler(0) and loop both divide by zero
            // and catch the exception inside the method.
            for (Method method : jc.getMethods())
                for (int x : new int[] { Integer.MIN_VALUE, -9, -8, -1, 0, 1, 7, 100 })
                    if (!method.getName().startsWith("<"))
                        assertEquals(method.getName() + "(" + x + ")", call(original, method.getName(), x), call(optimized, method.getName(), x));
            for (String[] g : GONE) {
                // Each name in column 1 + time must be absent; splitting an empty column gives one
                // empty name, which the isEmpty test skips.
                for (String name : g[1 + time].split(" "))
                    assertFalse(g[0] + " " + time + " " + name + "\n" + code.get(g[0]), !name.isEmpty() && code.get(g[0]).contains(name));
                // In round 0 the column 3 instruction must remain, and an empty column always
                // passes; in round 1 the check always holds.
                assertTrue(g[0] + "\n" + code.get(g[0]), time == 1 || code.get(g[0]).contains(g[3]));
            }
        }
    }

    @Test
    public void valuesBeforeTheReturnAreTheJvmResults() throws Exception {
        JavaClass jc = compile("R", RULES);
        Class<?> c = define(jc);
        ExtendedConstantPool pool = new ExtendedConstantPool(jc.getConstantPool());
        for (Method m : jc.getMethods()) {
            if (m.getName().startsWith("<")) continue;
            ConstantFoldingPropagationElement[] s = CodeFlowAnalysis.constantFoldingSolution(new MethodInfo(m, "R", pool), pool);
            // The last solution element is the state at the final return, so the top of its stack
            // is the value returned.
            assertEquals(m.getName(), call(c, m.getName()), s[s.length - 1].getStack().peek());
        }
    }

    static final ConstantPoolGen CP = new ConstantPoolGen();

    /** The stack after the given code: numbers and strings are pushed, instructions run. */
    static Stack<?> after(Object... code) throws Exception {
        InstructionList il = new InstructionList();
        for (Object o : code)
            il.append(o instanceof Instruction ? (Instruction) o : o instanceof String ? new PUSH(CP, (String) o).getInstruction() : new PUSH(CP, (Number) o).getInstruction());
        il.append(new RETURN());
        il.setPositions();
        Element[] s = new JVMAbstractionSolver(new ConstantFoldingPropagationJVMAbstraction(4, 8, CP), "t", il, new CodeException[0]).getSolution();
        return ((ConstantFoldingPropagationElement) s[s.length - 1]).getStack();
    }

    @Test
    public void comparisonsFollowTheJvmAndZeroDivisorsAreNotFolded() throws Exception {
        // The JVM rules apply: with NaN, fcmpl gives -1 and fcmpg gives 1, and dcmpl also gives
        // -1. dcmpg treats 0.0 and -0.0 as equal, giving 0, and lcmp of 3 and 5 gives -1.
        assertEquals("[-1, 1, -1, 0, -1]", after(Float.NaN, 1f, new FCMPL(), Float.NaN, 1f, new FCMPG(),
            1.0, Double.NaN, new DCMPL(), 0.0, -0.0, new DCMPG(), 3L, 5L, new LCMP()).toString());
        // Each division or remainder by zero stays unknown ("!"), the float one included; the long
        // remainder fills two slots, so four instructions give five entries.
        assertEquals("[!, !, !, !, !]", after(7, 0, new IDIV(), 7L, 0L, new LREM(), 1f, 0f, new FDIV(), 7, 0, new IREM()).toString());
    }

    @Test
    public void stackInstructionsMoveWordsAndReferencesAreMarked() throws Exception {
        // A long fills two entries: dup_x2 on 7L, 1 gives 1, 7L, 1, printed as [1, 7, 7, 1]; in
        // the same way dup2_x1 on 2, 9L gives 9L, 2, 9L.
        assertEquals("[1, 7, 7, 1]", after(7L, 1, new DUP_X2()).toString());
        assertEquals("[9, 9, 2, 9, 9]", after(2, 9L, new DUP2_X1()).toString());
        // swap turns 2, 3 into 3, 2, so isub gives 1.
        assertEquals("[1]", after(2, 3, new SWAP(), new ISUB()).toString());
        // References are shown as null or "<>", so the string, the new object and the new array
        // are "<>". arraylength on the duplicated array reference is unknown and shows as "!".
        assertEquals("[null, <>, <>, <>, !]", after(new ACONST_NULL(), "s", new NEW(CP.addClass("java.lang.Object")),
            3, new NEWARRAY(Const.T_INT), new DUP(), new ARRAYLENGTH()).toString());
    }
}
