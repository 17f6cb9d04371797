/*
 * Compiles a small class L with the system compiler while the test runs and checks
 * CodeFlowAnalysis against it. One test compares the live-variable sets after each instruction of
 * f with a trace worked out by hand. The other runs every method of L through JVMAbstractionSolver
 * twice, once per instruction and once with basic blocks, for a backward and a forward problem,
 * and requires the two solutions to be equal.
 */
package jopt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;

import javax.tools.ToolProvider;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.InstructionList;
import org.junit.Test;

import jopt.analysis.JVMAbstraction;
import jopt.analysis.JVMAbstractionSolver;
import jopt.analysis.LiveVariablesJVMAbstraction;
import jopt.analysis.domains.CompleteLattice;
import jopt.analysis.domains.Element;
import unnamed.ExtendedConstantPool;
import unnamed.MethodInfo;

public class CodeFlowAnalysisTest {
    // f: a loop with IINC, and x (slot 2) read only in the handler; h: switch, nested loop,
    // finally, two-slot locals; k: the entry is reached by a goto (it must still begin a block)
    static final String SOURCE = "class L {\n"
        + "  static int f(int n) {\n"
        + "    int s = 0;\n"
        + "    for (int i = 0; i < n; i++) s += i;\n"
        + "    int x = n * 2;\n"
        + "    try { g(); } catch (RuntimeException e) { return x; }\n"
        + "    return s;\n"
        + "  }\n"
        + "  static void g() {}\n"
        + "  static long h(int[] a, double d) {\n"
        + "    long t = 0;\n"
        + "    for (int v : a) {\n"
        + "      switch (v) { case 1: t += 2; break; case 5: continue; default: while (d > v) d--; }\n"
        + "      try { t += a[v]; } finally { d++; }\n"
        + "    }\n"
        + "    return t + (long) d;\n"
        + "  }\n"
        + "  static void k(int n) { while (true) { n++; if (n > 0) return; n += 2; } }\n"
        + "}\n";

    /**
     * Writes into a new temporary directory and requires compiler exit code 0;
     * getSystemJavaCompiler needs a JDK, not just a JRE.
     */
    static JavaClass compile() throws Exception {
        File dir = Files.createTempDirectory("lv").toFile();
        File src = new File(dir, "L.java");
        Files.write(src.toPath(), SOURCE.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), src.getPath()));
        return new ClassParser(new File(dir, "L.class").getPath()).parse();
    }

    // Live after each instruction of f (javac 17):
    //  0 iconst_0, 1 istore_1, 2 iconst_0, 3 istore_2, 4 iload_2, 5 iload_0, 6 if_icmpge 19,
    //  9 iload_1, 10 iload_2, 11 iadd, 12 istore_1, 13 iinc 2 1, 16 goto 4,
    //  19 iload_0, 20 iconst_2, 21 imul, 22 istore_2, 23 invokestatic g, 26 goto 32,
    //  29 astore_3 (handler of 23), 30 iload_2, 31 ireturn, 32 iload_1, 33 ireturn
    @Test
    public void liveVariableSetsAtEveryInstruction() throws Exception {
        JavaClass c = compile();
        ExtendedConstantPool pool = new ExtendedConstantPool(c.getConstantPool());
        // Index 1 is taken as f, after the constructor at index 0.
        BitSet[] live = CodeFlowAnalysis.liveVariableSets(new MethodInfo(c.getMethods()[1], "L", pool), pool);
        // One set per instruction, 24 in all. After the iload_1 at 9, slot 1 is dead until the
        // istore_1 at 12 writes it again, giving {0, 2}. After the invokestatic at 23 the set is
        // {1, 2}, because the handler reads x and the normal path reads s.
        assertEquals("[{0}, {0, 1}, {0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},"
            + " {0, 2}, {0, 2}, {0, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},"
            + " {1}, {1}, {1}, {1, 2}, {1, 2}, {1}, {2}, {}, {}, {}, {}]", Arrays.toString(live));
    }

    @Test
    public void basicBlockSolverAgreesWithFlowSolver() throws Exception {
        JavaClass c = compile();
        for (Method m : c.getMethods()) {
            int locals = m.getCode().getMaxLocals();
            JVMAbstraction backward = new LiveVariablesJVMAbstraction(locals);
            // forward, meet over all paths: the same kill/gen functions as a "must" problem
            JVMAbstraction forward = new LiveVariablesJVMAbstraction(locals) {
                public int getDirection() { return DIRECTION_FORWARD; }
                public int getQuantifier() { return QUANTIFIER_ALL; }
                public Element getInitialValue() { return ((CompleteLattice)getLattice()).top(); }
                public Element getExceptionHandlerRootValue() { return getBorderValue(); }
            };
            for (JVMAbstraction a : new JVMAbstraction[] { backward, forward }) {
                InstructionList il = new InstructionList(m.getCode().getCode());
                JVMAbstractionSolver flow = new JVMAbstractionSolver(a, m.getName(), il, m.getCode().getExceptionTable());
                // Both solvers share one instruction list; only this one is switched to basic
                // blocks.
                JVMAbstractionSolver blocks = new JVMAbstractionSolver(a, m.getName(), il, m.getCode().getExceptionTable());
                blocks.setBasicBlockSolver();
                assertEquals(m + " " + a.getDirection(), Arrays.asList(flow.getSolution()), Arrays.asList(blocks.getSolution()));
            }
        }
    }
}
